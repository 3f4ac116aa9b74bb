package com.miritix.winniemashaba;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Fetches the SHOUTcast figures of a live stream from its server's 7.html page. */
public class ShoutcastStatsFetcher extends MetadataTask<String> {

   /** The page was no stats line; the html is handed on. */
   static final int NOT_STATS = -1;
   /** The server could not be reached or read. */
   static final int NO_ANSWER = -2;
   /** The server answered with an HTTP error; its page is handed on. */
   static final int HTTP_ERROR = -3;

   /** Receives the figures on the main thread; a failure is told first, then the empty figures follow. */
   public interface ResultCallback {
      void onResult(ShoutcastStats stats);

      void onError(String html, int resultCode);
   }

   private final ResultCallback callback;
   private String errorHtml;
   private int errorCode;

   public ShoutcastStatsFetcher(ResultCallback callback) {
      this.callback = callback;
   }

   @Override
   protected Object doInBackground(String... streamUris) {
      Uri stream = Uri.parse(streamUris[0]);
      try {
         URL page = new URL(stream.getScheme() + "://" + stream.getEncodedAuthority() + "/7.html");
         HttpURLConnection connection = (HttpURLConnection)page.openConnection();
         // Servers answer with the stream itself unless the client looks like a browser.
         connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
         connection.setConnectTimeout(10000);
         connection.setReadTimeout(10000);
         try {
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            this.errorHtml = in != null ? read(in) : "";
            if(status >= 400) {
               this.errorCode = HTTP_ERROR;
               return null;
            }
         } finally {
            connection.disconnect();
         }
         ShoutcastStats stats = ShoutcastStats.parse(this.errorHtml);
         this.errorCode = NOT_STATS;
         return stats;
      } catch(IOException | RuntimeException e) {
         this.errorHtml = null;
         this.errorCode = NO_ANSWER;
         return null;
      }
   }

   private static String read(InputStream in) throws IOException {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         byte[] buffer = new byte[4096];
         for(int n; (n = in.read(buffer)) > 0 && bytes.size() < 65536; ) {
            bytes.write(buffer, 0, n);
         }
         return bytes.toString("UTF-8");
      } finally {
         in.close();
      }
   }

   @Override
   protected void onPostExecute(Object stats) {
      if(stats != null) {
         this.callback.onResult((ShoutcastStats)stats);
      } else {
         this.callback.onError(this.errorHtml, this.errorCode);
         this.callback.onResult(ShoutcastStats.empty());
      }
   }
}
