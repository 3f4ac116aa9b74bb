package com.miritix.winniemashaba;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist. */
public class AudioItem implements Parcelable {

   /** What a track's file entry is; the word is the one the track-types arrays use. */
   public enum TrackType {
      ASSET("bundled asset"),
      REMOTE_FILE("remote file"),
      LIVE_STREAM("live stream"),
      PLAYLIST_FILE("playlist file");

      final String word;

      TrackType(String word) {
         this.word = word;
      }

      static TrackType fromWord(String word) {
         for(TrackType type : values()) {
            if(type.word.equalsIgnoreCase(word.trim())) {
               return type;
            }
         }
         throw new IllegalArgumentException("Unknown track type: " + word);
      }

      public boolean isLiveStream() {
         return this == LIVE_STREAM;
      }
   }

   /** For an asset, the path inside the playlist's audio folder; otherwise a URL or file path. */
   public String uri;
   public String title;
   public String description;
   public String album;
   public String artist;
   public String year;
   public TrackType type;

   public AudioItem(String uri, String title, String description, TrackType type) {
      this.uri = uri;
      this.title = title;
      this.description = description;
      this.type = type;
   }

   public static AudioItem createEmpty() {
      return new AudioItem("", "", "", TrackType.ASSET);
   }

   /** Tells whether two items, either of which may be null, are the same track. */
   public static boolean areSame(AudioItem a, AudioItem b) {
      return a == b || a != null && a.isSameItem(b);
   }

   public boolean isSameItem(AudioItem other) {
      return other != null && this.type == other.type && this.uri.equals(other.uri);
   }

   public boolean isAsset() {
      return this.type == TrackType.ASSET;
   }

   /** A remote file can be downloaded into the cache. */
   public boolean isCacheable() {
      return this.type == TrackType.REMOTE_FILE;
   }

   /** A web address can go into a share's text. */
   public boolean hasShareableUri() {
      return !this.isAsset() && (this.uri.startsWith("http://") || this.uri.startsWith("https://"));
   }

   @Override
   public int describeContents() {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel out, int flags) {
      out.writeString(this.uri);
      out.writeString(this.title);
      out.writeString(this.description);
      out.writeString(this.album);
      out.writeString(this.artist);
      out.writeString(this.year);
      out.writeString(this.type.name());
   }

   public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
      @Override
      public AudioItem createFromParcel(Parcel in) {
         AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
         item.album = in.readString();
         item.artist = in.readString();
         item.year = in.readString();
         item.type = TrackType.valueOf(in.readString());
         return item;
      }

      @Override
      public AudioItem[] newArray(int size) {
         return new AudioItem[size];
      }
   };
}
