/*
 * Reads a bundled track's metadata in the background from the asset's file descriptor range, then
 * hands the result to the callback once the task finishes. Only the first descriptor passed to the
 * task is used.
 */
package com.miritix.winniemashaba;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the metadata of a bundled track. */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

   private final InfoCallback callback;

   public AssetMetadataTask(InfoCallback callback) {
      this.callback = callback;
   }

   @Override
   protected Object doInBackground(AssetFileDescriptor... files) {
      MediaMetadataRetriever retriever = new MediaMetadataRetriever();
      try {
         // An asset's data can sit inside a larger file, so the offset and length limit the
         // retriever to just this track's bytes.
         retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
      } catch(RuntimeException e) {
         // If the source cannot be set, the result of release is returned in place of reading any
         // metadata.
         return release(retriever);
      }
      return readMetadata(retriever);
   }

   @Override
   protected void onPostExecute(Object metadata) {
      // The callback gets whatever doInBackground returned, cast to TrackMetadata; the metadata
      // callbacks treat null as empty artist, album and year.
      this.callback.onTrackInfo((TrackMetadata)metadata);
   }
}
