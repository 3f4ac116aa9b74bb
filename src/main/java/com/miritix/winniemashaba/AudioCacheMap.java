package com.miritix.winniemashaba;

import android.os.Environment;

import com.miritix.winniemashaba.CacheItem.CacheState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/** The cache's items by URL, kept in a file in the app's storage. */
public class AudioCacheMap {

   /** Hears of a cached file that the map deleted. */
   public interface DeleteCallback {
      void onFileDeleted(String key, String path, boolean deleted);
   }

   static final AudioCacheMap EMPTY = new AudioCacheMap(null);

   public DeleteCallback deleteCallback;
   public AudioCacheController.StatusListener statusListener;
   private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

   public AudioCacheMap(DeleteCallback deleteCallback) {
      this.deleteCallback = deleteCallback;
   }

   private synchronized CacheItem item(String key) {
      CacheItem item = this.items.get(key);
      if(item == null) {
         item = new CacheItem(key);
         this.items.put(key, item);
      }
      return item;
   }

   public synchronized boolean contains(String key) {
      return this.items.containsKey(key);
   }

   public synchronized CacheItem getItem(String key) {
      CacheItem item = this.items.get(key);
      return item != null ? item : CacheItem.empty();
   }

   public CacheState getStatus(String key) {
      return this.getItem(key).state;
   }

   public void setStatus(String key, CacheState state) {
      this.item(key).state = state;
      if(this.statusListener != null) {
         this.statusListener.onStatusChanged(key, state);
      }
   }

   public void setSaved(String key, boolean saved) {
      this.item(key).downloaded = saved;
   }

   public void setProgress(String key, int progress) {
      this.item(key).progress = progress;
   }

   /** Whether the item's file was downloaded. */
   public boolean isDownloaded(String key) {
      return this.getItem(key).downloaded;
   }

   public void setPath(String key, String path) {
      this.item(key).saveFileName = path;
   }

   /** The path of a key's file; a path or file name that is no key resolves as itself or inside the cache folder. */
   public String getPath(String key) {
      String path = this.contains(key) ? this.getItem(key).saveFileName : null;
      if(path != null) {
         return path;
      }
      return new File(key).isAbsolute() ? key : new File(this.getCacheDir(), key).getPath();
   }

   /** The folder of the downloaded tracks, in the app's own part of the external storage. */
   public String getCacheDir() {
      return new File(Environment.getExternalStorageDirectory(), "Android/data/com.miritix.winniemashaba/files/audio").getPath();
   }

   /** A file path for a URL: its file name, made unique by the URL's hash. */
   public String generatePath(String key) {
      String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
      return new File(this.getCacheDir(), Integer.toHexString(key.hashCode()) + "_" + name).getPath();
   }

   /** Takes the other map's items that this one lacks; where both hold a file for a key, the other's copy is deleted. */
   public void mergeFrom(AudioCacheMap other) {
      Map<String, CacheItem> others;
      synchronized(other) {
         others = new LinkedHashMap<String, CacheItem>(other.items);
      }
      for(CacheItem item : others.values()) {
         CacheItem mine;
         synchronized(this) {
            mine = this.items.get(item.uri);
            if(mine == null) {
               this.items.put(item.uri, item);
            }
         }
         if(mine != null && item.saveFileName != null && !item.saveFileName.equals(mine.saveFileName) && new File(item.saveFileName).exists()) {
            boolean deleted = new File(item.saveFileName).delete();
            if(this.deleteCallback != null) {
               this.deleteCallback.onFileDeleted(item.uri, item.saveFileName, deleted);
            }
         }
      }
   }

   /** Reads a map that write saved; a missing file is FileNotFoundException. */
   static AudioCacheMap read(File file) throws IOException {
      try(InputStream in = new FileInputStream(file)) {
         byte[] bytes = new byte[(int)file.length()];
         int length = 0;
         for(int n; length < bytes.length && (n = in.read(bytes, length, bytes.length - length)) > 0; ) {
            length += n;
         }
         JSONArray array = new JSONArray(new String(bytes, 0, length, "UTF-8"));
         AudioCacheMap map = new AudioCacheMap(null);
         for(int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            CacheItem item = map.item(o.getString("uri"));
            item.state = CacheState.valueOf(o.getString("state"));
            item.downloaded = o.getBoolean("downloaded");
            item.saveFileName = o.optString("saveFileName", null);
            item.progress = o.getInt("progress");
         }
         return map;
      } catch(JSONException | IllegalArgumentException e) {
         throw new IOException("Not a cache file: " + file, e);
      }
   }

   synchronized void write(File file) throws IOException {
      try {
         JSONArray array = new JSONArray();
         for(CacheItem item : this.items.values()) {
            array.put(new JSONObject().put("uri", item.uri).put("state", item.state.name()).put("downloaded", item.downloaded)
                  .put("saveFileName", item.saveFileName).put("progress", item.progress));
         }
         try(OutputStream out = new FileOutputStream(file)) {
            out.write(array.toString().getBytes("UTF-8"));
         }
      } catch(JSONException e) {
         throw new IOException("Cannot write " + file, e);
      }
   }
}
