package com.miritix.winniemashaba;

import com.miritix.winniemashaba.CacheItem.CacheState;

/** What the screens ask of the audio cache. */
public interface AudioCacheController {

   /** Hears each change of an item's state. */
   interface StatusListener {
      void onStatusChanged(String key, CacheState state);
   }

   void setItemProgress(String key, int progress);

   void setItemStatus(String key, CacheState state);

   void setItemSaved(String key, boolean saved);

   /** Merges the entries of another cache file into the current one, then deletes that file. */
   void mergeAndDeleteCache(String filename);

   /** Makes the named cache file the current one, saving the previous one. */
   void switchToFile(String filename);

   boolean downloadItem(String key);

   void cancelDownload(String key);

   boolean deleteItem(String key);

   CacheItem getCacheItem(String key);

   boolean isItemDownloaded(String key);

   boolean hasItem(String key);

   String getItemPath(String key);
}
