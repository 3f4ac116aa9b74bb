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
}
