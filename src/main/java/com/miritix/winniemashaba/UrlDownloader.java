package com.miritix.winniemashaba;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/** Downloads a URL into a file over HTTP. */
public final class UrlDownloader {

   /** Hears of the download's size and progress, and may cancel it. */
   public interface ProgressListener {
      /** How many bytes pass between two progress reports. */
      int getProgressInterval();

      /** @return true to cancel the download */
      boolean onProgress(long progressBytes);

      void setTotalBytes(long totalBytes);
   }

   private UrlDownloader() {
   }

   /**
    * Downloads into a partial file that becomes the target once complete; a cancelled download leaves no file.
    *
    * @throws IOException on an HTTP error, an unacceptable MIME type or a failed transfer
    */
   public static void download(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes,
         ProgressListener listener) throws IOException {
      HttpURLConnection connection = (HttpURLConnection)new URL(fromUri).openConnection();
      connection.setConnectTimeout(30000);
      connection.setReadTimeout(30000);
      if(acceptHeader != null) {
         connection.setRequestProperty("Accept", acceptHeader);
      }
      File partial = new File(toFile.getPath() + ".part");
      try {
         int status = connection.getResponseCode();
         if(status >= 400) {
            throw new IOException("HTTP " + status + " for " + fromUri);
         }
         String contentType = connection.getContentType();
         String mimeType = contentType != null ? contentType.split(";")[0].trim().toLowerCase() : "";
         if(unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
            throw new IOException("Unacceptable MIME type " + mimeType + " for " + fromUri);
         }
         listener.setTotalBytes(connection.getContentLength());
         long bytes = 0;
         long nextReport = listener.getProgressInterval();
         boolean cancelled = false;
         try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
            byte[] buffer = new byte[16384];
            for(int n; !cancelled && (n = in.read(buffer)) > 0; ) {
               out.write(buffer, 0, n);
               bytes += n;
               if(bytes >= nextReport) {
                  nextReport = bytes + listener.getProgressInterval();
                  cancelled = listener.onProgress(bytes);
               }
            }
         }
         if(!cancelled) {
            cancelled = listener.onProgress(bytes);
         }
         if(!cancelled && !partial.renameTo(toFile)) {
            throw new IOException("Cannot write " + toFile);
         }
      } finally {
         partial.delete();
         connection.disconnect();
      }
   }
}
