package com.miritix.winniemashaba;

/** A SHOUTcast server's figures, as its 7.html page gives them. */
public class ShoutcastStats {

   private static final ShoutcastStats EMPTY = new ShoutcastStats();

   int currentListeners;
   /** 1 while a source is streaming, 0 when the stream is down. */
   int streamStatus;
   int peakListeners;
   int maxListeners;
   int uniqueListeners;
   int bitrate;
   private String songTitle = "";

   /** The one empty value: no figures could be had. */
   public static ShoutcastStats empty() {
      return EMPTY;
   }

   public String getSongTitle() {
      return this.songTitle;
   }

   /**
    * Parses a 7.html page: "current,status,peak,max,unique,bitrate,song title" inside HTML tags.
    *
    * @return the figures, or null when the page is not a stats line
    */
   static ShoutcastStats parse(String page) {
      String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
      if(fields.length < 7) {
         return null;
      }
      try {
         ShoutcastStats stats = new ShoutcastStats();
         stats.currentListeners = Integer.parseInt(fields[0].trim());
         stats.streamStatus = Integer.parseInt(fields[1].trim());
         stats.peakListeners = Integer.parseInt(fields[2].trim());
         stats.maxListeners = Integer.parseInt(fields[3].trim());
         stats.uniqueListeners = Integer.parseInt(fields[4].trim());
         stats.bitrate = Integer.parseInt(fields[5].trim());
         stats.songTitle = fields[6];
         return stats;
      } catch(NumberFormatException e) {
         return null;
      }
   }
}
