/*
 * Saves a cache map from memory to disk on the IntentService's worker thread, in the foreground
 * for the duration of the write. Only a map that AudioCacheService holds under the requested file
 * name can be saved. The file is written where AudioCacheLoader reads it, so a save followed by a
 * load round-trips the map.
 */
package com.miritix.winniemashaba;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/** Writes the cache map registered under a file name to that file; broadcasts SAVED or ERROR. */
public class AudioCacheSaver extends IntentService {

   private static final String PREFIX = "com.miritix.winniemashaba.";

   public AudioCacheSaver() {
      super("AudioCacheSaver");
   }

   /** Started as a foreground service: shows the cache's notification while it works. */
   static void startForeground(IntentService service) {
      // AudioCacheUpdater shares this helper, so both services show the same notification id and
      // the same downloading text on the "audio_cache" channel.
      service.startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(service, "audio_cache")
            .setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle(service.getString(R.string.status_downloading)).build());
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      startForeground(this);
      String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
      // If no map is registered under the name, nothing is written and ERROR is broadcast.
      AudioCacheMap map = AudioCacheService.lookup(filename);
      String result = "ERROR";
      if(map != null) {
         try {
            // getFileStreamPath resolves the bare name inside the app's private files folder, the
            // same place AudioCacheLoader reads from.
            map.write(this.getFileStreamPath(filename));
            result = "SAVED";
         } catch(IOException e) {
            e.printStackTrace();
         }
      }
      LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + "AudioCacheSaver.broadcast." + result)
            .addCategory(Intent.CATEGORY_DEFAULT).putExtra(PREFIX + "extra.FILENAME", filename));
      // Every exception is caught above, so the notification is removed on both the SAVED and the
      // ERROR paths.
      this.stopForeground(true);
   }
}
