package com.miritix.winniemashaba;

import android.os.Environment;

/** When the audio cache may store tracks. */
public final class CachePolicy {

   private CachePolicy() {
   }

   /** Whether the external storage, where the cache keeps its files, can be written. */
   public static boolean isStorageAvailable() {
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
   }

   /** Whether downloaded tracks can be kept. */
   public static boolean isCachingEnabled() {
      return isStorageAvailable();
   }

   /** Whether queued downloads may go on now. */
   public static boolean isAutoDownloadEnabled() {
      return isStorageAvailable();
   }
}
