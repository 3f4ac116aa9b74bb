package com.miritix.winniemashaba;

/** One track of the audio cache, by its URL. */
public class CacheItem {

   public enum CacheState {
      NONE,
      READY,
      QUEUED,
      DOWNLOADING,
      DOWNLOADED,
      CANCELLED,
      ERROR,
      PLAYING,
      STREAMING,
      STOPPED,
      PAUSED
   }

   private static final CacheItem EMPTY = new CacheItem("");

   final String uri;
   CacheState state = CacheState.NONE;
   /** Whether the downloaded file is in place. */
   boolean downloaded;
   /** The path of the downloaded file. */
   String saveFileName;
   /** The playback position in the track, in ms. */
   int progress;

   CacheItem(String uri) {
      this.uri = uri;
   }

   public static CacheItem empty() {
      return EMPTY;
   }
}
