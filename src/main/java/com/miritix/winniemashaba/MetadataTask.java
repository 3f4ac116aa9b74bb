package com.miritix.winniemashaba;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/** A track-info lookup: it reads in the background and reports on the main thread, unless cancelled first. */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, Object> {

   /** Reads the metadata of the retriever's source; null when the source cannot be read. */
   static TrackMetadata readMetadata(MediaMetadataRetriever retriever) {
      try {
         TrackMetadata metadata = new TrackMetadata();
         metadata.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
         metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
         metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
         metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
         return metadata;
      } catch(RuntimeException e) {
         return null;
      } finally {
         release(retriever);
      }
   }

   static TrackMetadata release(MediaMetadataRetriever retriever) {
      try {
         retriever.release();
      } catch(Exception e) {
         // Nothing is left to free.
      }
      return null;
   }
}
