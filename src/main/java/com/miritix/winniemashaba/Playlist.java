package com.miritix.winniemashaba;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with a current track, a play order and a repeat mode. Built by a Builder, which also expands
 * playlist-file entries into the tracks they list, and kept as JSON by a PlaylistFile.
 */
public class Playlist {

   public enum PlayOrder {
      SEQUENTIAL,
      SHUFFLE
   }

   public enum RepeatMode {
      OFF,
      ONE_TRACK,
      ALL_TRACKS
   }

   /** How the list came to be: AUTOMATIC is built from the screen's resource arrays. */
   public enum CreationMode {
      AUTOMATIC
   }

   /** Why the list moves on: MANUAL is the user's next, TRACK_ENDED the end of the current track. */
   public enum AdvanceReason {
      MANUAL,
      TRACK_ENDED
   }

   /** The application context, for reading the bundled playlist files that the expansion opens. */
   private static Context appContext;

   String id;
   String name;
   /** The asset folder of the list's bundled tracks. */
   String audioFolder;
   /** The class name of the screen that owns the list. */
   String ownerClassName;
   CreationMode creationMode;
   PlayOrder playOrder = PlayOrder.SEQUENTIAL;
   RepeatMode repeatMode = RepeatMode.OFF;
   AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
   String description;
   String artist;
   String category;
   String genre;

   private final List<AudioItem> items;
   /** The shuffled order: item indexes in the order they play. */
   private int[] order;
   private int currentIndex = -1;

   private Playlist(List<AudioItem> items) {
      this.items = items;
      this.order = new int[items.size()];
      for(int i = 0; i < this.order.length; i++) {
         this.order[i] = i;
      }
   }

   /** Kept for callers that touch the class before comparing lists; the class needs no setup. */
   static void ensureInitialized() {
   }

   /** Tells whether a screen's track types name a playlist file, which must be expanded off the main thread. */
   static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
      for(String type : context.getResources().getStringArray(trackTypesResId)) {
         if(AudioItem.TrackType.fromWord(type) == AudioItem.TrackType.PLAYLIST_FILE) {
            return true;
         }
      }
      return false;
   }

   public int size() {
      return this.items.size();
   }

   public AudioItem getItem(int index) {
      return this.isValidIndex(index) ? this.items.get(index) : null;
   }

   public String getUri(int index) {
      return this.isValidIndex(index) ? this.items.get(index).uri : null;
   }

   public AudioItem getCurrentItem() {
      return this.getItem(this.currentIndex);
   }

   public int getCurrentIndex() {
      return this.currentIndex;
   }

   public void setCurrentIndex(int index) {
      this.currentIndex = this.isValidIndex(index) ? index : -1;
   }

   public boolean isValidIndex(int index) {
      return index >= 0 && index < this.items.size();
   }

   public boolean isCurrentIndex(int index) {
      return index != -1 && index == this.currentIndex;
   }

   public int indexOf(AudioItem item) {
      for(int i = 0; i < this.items.size(); i++) {
         if(this.items.get(i).isSameItem(item)) {
            return i;
         }
      }
      return -1;
   }

   public int indexOfUri(String uri) {
      for(int i = 0; i < this.items.size(); i++) {
         if(this.items.get(i).uri.equals(uri)) {
            return i;
         }
      }
      return -1;
   }

   /** Draws a new shuffled order; it applies while the play order is SHUFFLE. */
   public void shuffle() {
      List<Integer> indexes = new ArrayList<Integer>();
      for(int i = 0; i < this.items.size(); i++) {
         indexes.add(i);
      }
      Collections.shuffle(indexes);
      for(int i = 0; i < this.order.length; i++) {
         this.order[i] = indexes.get(i);
      }
   }

   /** The item index at a place in the play order. */
   private int itemAt(int place) {
      return this.playOrder == PlayOrder.SHUFFLE ? this.order[place] : place;
   }

   /** The place of the current item in the play order. */
   private int currentPlace() {
      if(this.playOrder == PlayOrder.SHUFFLE) {
         for(int place = 0; place < this.order.length; place++) {
            if(this.order[place] == this.currentIndex) {
               return place;
            }
         }
      }
      return this.currentIndex;
   }

   /**
    * Moves to the next track in the play order. At the end of a track ONE_TRACK repeats it; past the last track
    * only ALL_TRACKS wraps around.
    *
    * @return whether there is a track to play
    */
   public boolean next(AdvanceReason reason) {
      if(this.items.isEmpty()) {
         return false;
      }
      if(this.currentIndex == -1) {
         this.currentIndex = this.itemAt(0);
         return true;
      }
      if(reason == AdvanceReason.TRACK_ENDED && this.repeatMode == RepeatMode.ONE_TRACK) {
         return true;
      }
      int place = this.currentPlace() + 1;
      if(place >= this.items.size()) {
         if(this.repeatMode != RepeatMode.ALL_TRACKS) {
            return false;
         }
         place = 0;
      }
      this.currentIndex = this.itemAt(place);
      return true;
   }

   /**
    * Moves to the previous track in the play order; before the first track only ALL_TRACKS wraps around.
    *
    * @return whether there is a track to play
    */
   public boolean previous() {
      if(this.items.isEmpty()) {
         return false;
      }
      int place = this.currentIndex == -1 ? 0 : this.currentPlace() - 1;
      if(place < 0) {
         if(this.repeatMode != RepeatMode.ALL_TRACKS) {
            return false;
         }
         place = this.items.size() - 1;
      }
      this.currentIndex = this.itemAt(place);
      return true;
   }

   /** The same list, though perhaps another copy of it: the ids are equal. */
   public boolean isSamePlaylist(Playlist other) {
      return other != null && this.id != null && this.id.equals(other.id);
   }

   public boolean isSameObject(Playlist other) {
      return this == other;
   }

   public boolean sharesOrderWith(Playlist other) {
      return other != null && Arrays.equals(this.order, other.order);
   }

   /** Builds a playlist from track arrays, expanding playlist files; the expansion can be cancelled. */
   public static class Builder {

      private enum State {
         PENDING,
         RUNNING,
         DONE,
         CANCELLED
      }

      String id;
      String name;
      String ownerClassName;
      CreationMode creationMode;
      PlayOrder playOrder = PlayOrder.SEQUENTIAL;
      RepeatMode repeatMode = RepeatMode.OFF;
      String description;
      String artist;
      String category;
      String genre;

      private final List<AudioItem> items = new ArrayList<AudioItem>();
      private volatile State state = State.PENDING;
      private boolean failed;

      public Builder(Context context) {
         Playlist.appContext = context.getApplicationContext();
      }

      public Builder(String id, String name) {
         this.id = id;
         this.name = name;
      }

      public Builder fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
         Resources resources = context.getResources();
         return this.addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
               resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
      }

      /** Adds the tracks of parallel arrays; a playlist file adds the tracks it lists. */
      public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
         if(this.state == State.PENDING) {
            this.state = State.RUNNING;
         }
         for(int i = 0; i < files.length && this.state != State.CANCELLED; i++) {
            AudioItem.TrackType type = AudioItem.TrackType.fromWord(trackTypes[i]);
            if(type == AudioItem.TrackType.PLAYLIST_FILE) {
               this.expand(files[i], descriptions[i]);
            } else {
               this.items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
            }
         }
         return this;
      }

      /** Reads an M3U playlist file from the audio folder: #EXTINF lines title the entries after them. */
      private void expand(String file, String description) {
         String title = null;
         try(BufferedReader reader = new BufferedReader(new InputStreamReader(
               appContext.getAssets().open(assetPath(folderOf(this.name), file)), "UTF-8"))) {
            for(String line; (line = reader.readLine()) != null && this.state != State.CANCELLED; ) {
               line = line.trim();
               if(line.startsWith("#EXTINF:")) {
                  title = line.substring(line.indexOf(',') + 1).trim();
               } else if(line.length() > 0 && !line.startsWith("#")) {
                  boolean remote = line.startsWith("http://") || line.startsWith("https://");
                  this.items.add(new AudioItem(line, title != null ? title : line, description,
                        remote ? AudioItem.TrackType.REMOTE_FILE : AudioItem.TrackType.ASSET));
                  title = null;
               }
            }
         } catch(IOException e) {
            e.printStackTrace();
            this.failed = true;
         }
      }

      public boolean isPending() {
         return this.state == State.PENDING;
      }

      public boolean isRunning() {
         return this.state == State.RUNNING;
      }

      public boolean isCancelled() {
         return this.state == State.CANCELLED;
      }

      public void cancel() {
         this.state = State.CANCELLED;
      }

      /** The playlist, or null when a playlist file could not be read. */
      public Playlist build() {
         if(this.state != State.CANCELLED) {
            this.state = State.DONE;
         }
         if(this.failed) {
            return null;
         }
         Playlist playlist = new Playlist(new ArrayList<AudioItem>(this.items));
         playlist.id = this.id != null ? this.id : this.name;
         playlist.name = this.name;
         playlist.audioFolder = folderOf(this.name);
         playlist.ownerClassName = this.ownerClassName;
         playlist.creationMode = this.creationMode;
         playlist.playOrder = this.playOrder;
         playlist.repeatMode = this.repeatMode;
         playlist.description = this.description;
         playlist.artist = this.artist;
         playlist.category = this.category;
         playlist.genre = this.genre;
         if(playlist.playOrder == PlayOrder.SHUFFLE) {
            playlist.shuffle();
         }
         return playlist;
      }
   }

   /** The asset folder a list's name starts with: "Audio546026" for "Audio546026/playlist". */
   static String folderOf(String name) {
      return name != null && name.indexOf('/') > 0 ? name.substring(0, name.lastIndexOf('/')) : "";
   }

   static String assetPath(String folder, String uri) {
      return folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
   }

   /** Reads and writes a playlist as a JSON file in the app's private storage. */
   public static class PlaylistFile {

      public enum LoadState {
         PENDING,
         RUNNING,
         DONE,
         FAILED,
         CANCELLED
      }

      /** Set to CANCELLED from another thread to drop the result. */
      volatile LoadState loadState = LoadState.PENDING;
      /** When the file was written, in ms since the epoch. */
      long timestamp;

      private final Playlist playlist;
      private JSONObject json;

      public PlaylistFile() {
         this.playlist = null;
      }

      public PlaylistFile(Playlist playlist) {
         this.playlist = playlist;
      }

      public boolean isPending() {
         return this.loadState == LoadState.PENDING;
      }

      public boolean isRunning() {
         return this.loadState == LoadState.RUNNING;
      }

      public boolean hasFailed() {
         return this.loadState == LoadState.FAILED;
      }

      public boolean isCancelled() {
         return this.loadState == LoadState.CANCELLED;
      }

      private boolean start() {
         synchronized(this) {
            if(this.loadState == LoadState.CANCELLED) {
               return false;
            }
            this.loadState = LoadState.RUNNING;
            return true;
         }
      }

      private void finish(LoadState state) {
         synchronized(this) {
            if(this.loadState != LoadState.CANCELLED) {
               this.loadState = state;
            }
         }
      }

      /**
       * Reads the file and its timestamp.
       *
       * @throws java.io.FileNotFoundException when there is no such file
       */
      public void open(Context context, String filename) throws IOException {
         if(!this.start()) {
            return;
         }
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         try(InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            for(int n; (n = in.read(buffer)) > 0; ) {
               bytes.write(buffer, 0, n);
            }
            this.json = new JSONObject(bytes.toString("UTF-8"));
            this.timestamp = this.json.getLong("timestamp");
            this.finish(LoadState.DONE);
         } catch(JSONException e) {
            this.finish(LoadState.FAILED);
            throw new IOException("Not a playlist file: " + filename, e);
         }
      }

      /** The playlist of the file that open read. */
      public Playlist readPlaylist(Context context) throws IOException {
         appContext = context.getApplicationContext();
         try {
            JSONArray array = this.json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for(int i = 0; i < array.length(); i++) {
               JSONObject o = array.getJSONObject(i);
               AudioItem item = new AudioItem(o.getString("uri"), o.getString("title"), o.getString("description"),
                     AudioItem.TrackType.valueOf(o.getString("type")));
               item.album = o.optString("album", null);
               item.artist = o.optString("artist", null);
               item.year = o.optString("year", null);
               items.add(item);
            }
            Playlist result = new Playlist(items);
            JSONArray order = this.json.getJSONArray("order");
            for(int i = 0; i < order.length() && i < result.order.length; i++) {
               result.order[i] = order.getInt(i);
            }
            result.id = this.json.getString("id");
            result.name = this.json.optString("name", null);
            result.audioFolder = this.json.optString("audioFolder", null);
            result.ownerClassName = this.json.optString("ownerClassName", null);
            result.creationMode = this.json.has("creationMode") ? CreationMode.valueOf(this.json.getString("creationMode")) : null;
            result.playOrder = PlayOrder.valueOf(this.json.getString("playOrder"));
            result.repeatMode = RepeatMode.valueOf(this.json.getString("repeatMode"));
            result.playerState = AudioService.PlaybackState.valueOf(this.json.getString("playerState"));
            result.description = this.json.optString("description", null);
            result.artist = this.json.optString("artist", null);
            result.category = this.json.optString("category", null);
            result.genre = this.json.optString("genre", null);
            result.setCurrentIndex(this.json.getInt("currentIndex"));
            return result;
         } catch(JSONException | IllegalArgumentException e) {
            throw new IOException("Not a playlist file", e);
         }
      }

      /** Writes the playlist with the time of writing. */
      public void write(Context context, String filename) throws IOException {
         if(!this.start()) {
            return;
         }
         Playlist p = this.playlist;
         try {
            JSONObject json = new JSONObject();
            this.timestamp = System.currentTimeMillis();
            json.put("timestamp", this.timestamp);
            json.put("id", p.id);
            json.put("name", p.name);
            json.put("audioFolder", p.audioFolder);
            json.put("ownerClassName", p.ownerClassName);
            json.put("creationMode", p.creationMode != null ? p.creationMode.name() : null);
            json.put("playOrder", p.playOrder.name());
            json.put("repeatMode", p.repeatMode.name());
            json.put("playerState", p.playerState.name());
            json.put("currentIndex", p.currentIndex);
            json.put("description", p.description);
            json.put("artist", p.artist);
            json.put("category", p.category);
            json.put("genre", p.genre);
            JSONArray order = new JSONArray();
            for(int index : p.order) {
               order.put(index);
            }
            json.put("order", order);
            JSONArray items = new JSONArray();
            for(AudioItem item : p.items) {
               items.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
                     .put("type", item.type.name()).put("album", item.album).put("artist", item.artist).put("year", item.year));
            }
            json.put("items", items);
            try(OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
               out.write(json.toString().getBytes("UTF-8"));
            }
            this.finish(LoadState.DONE);
         } catch(JSONException e) {
            this.finish(LoadState.FAILED);
            throw new IOException("Cannot write " + filename, e);
         }
      }
   }
}
