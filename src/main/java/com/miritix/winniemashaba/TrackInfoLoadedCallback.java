/*
 * Shows fetched metadata for one item in an Audio546039: the title and description come from the
 * item and artist, album and year from the metadata, and then dialog 3 is replaced by dialog 2.
 */
package com.miritix.winniemashaba;

final class TrackInfoLoadedCallback implements InfoCallback {
    final Audio546039 outer;
    final AudioItem item;

    TrackInfoLoadedCallback(final Audio546039 audio546039,
                                   final AudioItem item) {
        this.outer = audio546039;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackMetadata metadata) {
        this.outer.removeDialog(3);
        this.outer.clearTrackInfo();
        this.outer.trackInfoTitle = this.item.title;
        // Null metadata still shows the dialog, with blank artist, album and year in place of an
        // error.
        if (metadata != null) {
            this.outer.trackInfoArtist = metadata.artist;
            this.outer.trackInfoAlbum = metadata.album;
            this.outer.trackInfoYear = metadata.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.refreshTrackInfoViews();
        this.outer.showingTrackInfo = true;
        // Unlike TrackInfoDefaultRunnable, prepareTrackInfo runs here only after the fields are
        // set and the views refreshed.
        this.outer.prepareTrackInfo();
        this.outer.showDialog(2);
    }
}
