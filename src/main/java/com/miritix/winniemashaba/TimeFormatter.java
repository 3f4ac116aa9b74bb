package com.miritix.winniemashaba;

import java.util.Locale;

/** Formats a track position for the time labels. */
public final class TimeFormatter {

   private TimeFormatter() {
   }

   /** "m:ss", or "h:mm:ss" from an hour on, of a time in ms. */
   public static String format(int milliseconds) {
      int seconds = Math.max(milliseconds, 0) / 1000;
      return seconds >= 3600 ? String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
            : String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
   }
}
