package com.miritix.winniemashaba;

/** Receives a track's embedded metadata on the main thread; null when it could not be read. */
interface InfoCallback {
   void onTrackInfo(TrackMetadata metadata);
}
