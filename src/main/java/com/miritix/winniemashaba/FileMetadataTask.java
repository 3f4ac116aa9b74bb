/*
 * Reads a track's title, artist, album and year in the background and hands them to the callback
 * on the main thread, or null when the source cannot be opened or read.
 */
package com.miritix.winniemashaba;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the metadata of a track file, local or at a URL. */
public class FileMetadataTask extends MetadataTask<String> {

   private final InfoCallback callback;

   public FileMetadataTask(InfoCallback callback) {
      this.callback = callback;
   }

   @Override
   protected Object doInBackground(String... uris) {
      MediaMetadataRetriever retriever = new MediaMetadataRetriever();
      try {
         // URLs go through the overload that takes request headers, here an empty map; anything
         // else is opened as a local path.
         if(uris[0].startsWith("http://") || uris[0].startsWith("https://")) {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
         } else {
            retriever.setDataSource(uris[0]);
         }
      } catch(RuntimeException e) {
         // A source that cannot be set frees the retriever at once and yields null.
         return release(retriever);
      }
      return readMetadata(retriever);
   }

   @Override
   protected void onPostExecute(Object metadata) {
      this.callback.onTrackInfo((TrackMetadata)metadata);
   }
}
