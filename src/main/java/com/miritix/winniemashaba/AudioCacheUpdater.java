/*
 * Works on the IntentService's worker thread, in the foreground with the notification shared with
 * AudioCacheSaver. It prefers the map AudioCacheService already holds for the file, so the
 * in-memory copy gets the change too. Otherwise it reads the file, or starts an empty map when the
 * file is missing. The whole map is then written back over the file.
 */
package com.miritix.winniemashaba;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.miritix.winniemashaba.CacheItem.CacheState;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a download as done in a cache file other than the service's current one: SET_DOWNLOADED loads that file,
 * sets KEY downloaded at PATH and saves it, then broadcasts SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

   private static final String PREFIX = "com.miritix.winniemashaba.";

   public AudioCacheUpdater() {
      super("AudioCacheUpdater");
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      AudioCacheSaver.startForeground(this);
      String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
      String key = intent.getStringExtra(PREFIX + "extra.KEY");
      String result = "ERROR";
      // Any other action leaves the file untouched and broadcasts ERROR.
      if((PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction())) {
         File file = this.getFileStreamPath(filename);
         try {
            // A registered map may have a StatusListener, which setStatus below notifies; maps
            // that are read or newly made have none.
            AudioCacheMap map = AudioCacheService.lookup(filename);
            if(map == null) {
               try {
                  map = AudioCacheMap.read(file);
               } catch(FileNotFoundException e) {
                  // A missing file starts an empty map, so the file written below holds only this
                  // key.
                  map = new AudioCacheMap(null);
               }
            }
            // The status is set last, so a listener told of DOWNLOADED already finds the path and
            // the saved flag in place.
            map.setPath(key, intent.getStringExtra(PREFIX + "extra.PATH"));
            map.setSaved(key, true);
            map.setStatus(key, CacheState.DOWNLOADED);
            map.write(file);
            result = "SAVED";
         } catch(IOException e) {
            // A corrupt file surfaces from read as IOException and ends as ERROR without writing.
            e.printStackTrace();
         }
      }
      // putExtras copies every extra of the request, including KEY, PATH and the file name, so a
      // receiver can tell which download the result is for.
      LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result)
            .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
      this.stopForeground(true);
   }
}
