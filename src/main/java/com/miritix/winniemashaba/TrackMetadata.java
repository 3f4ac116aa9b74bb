package com.miritix.winniemashaba;

/** The title, artist, album and year embedded in a track, each null when absent. */
public class TrackMetadata {
   public String title;
   public String artist;
   public String album;
   public String year;
}
