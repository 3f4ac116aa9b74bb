/*
 * Loads a saved cache map on the IntentService's worker thread, one request at a time. The file
 * named by FILENAME is read from the app's private files, and the map is registered with
 * AudioCacheService under that name. The outcome is then broadcast locally, with FILENAME and
 * MERGE_AND_DELETE echoed back.
 */
package com.miritix.winniemashaba;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Reads a cache file, registers its map with AudioCacheService and broadcasts LOADED, FILE_NOT_FOUND or ERROR. */
public class AudioCacheLoader extends IntentService {

   private static final String PREFIX = "com.miritix.winniemashaba.";

   public AudioCacheLoader() {
      super("AudioCacheLoader");
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
      String result;
      try {
         AudioCacheService.register(filename, AudioCacheMap.read(this.getFileStreamPath(filename)));
         result = "LOADED";
      } catch(FileNotFoundException e) {
         result = "FILE_NOT_FOUND";
      } catch(IOException | RuntimeException e) {
         e.printStackTrace();
         result = "ERROR";
      }
      // The action is the prefix plus the result, for example
      // "com.miritix.winniemashaba.AudioCacheLoader.broadcast.LOADED". MERGE_AND_DELETE is passed
      // through and is false when the request did not set it.
      LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + "AudioCacheLoader.broadcast." + result)
            .addCategory(Intent.CATEGORY_DEFAULT).putExtra(PREFIX + "extra.FILENAME", filename)
            .putExtra(PREFIX + "extra.MERGE_AND_DELETE", intent.getBooleanExtra(PREFIX + "extra.MERGE_AND_DELETE", false)));
   }
}
