package com.miritix.winniemashaba;

/**
 * Fills the same fields as TrackInfoCallback but without metadata.
 */
final class TrackInfoFallback implements Runnable {

    private final AudioItem item;
    private final Audio546035 audio;

    TrackInfoFallback(final Audio546035 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void run() {
        // Show the item info immediately
        audio.removeDialog(3);
        audio.resetTrackInfo();
        // Views update here, right after the reset and before the fields below are assigned. Only
        // refreshTrackInfo runs after they are set.
        audio.updateTrackInfoViews();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
