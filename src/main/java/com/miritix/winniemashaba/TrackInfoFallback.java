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
        audio.removeDialog(Audio546035.DIALOG_GET_TRACK_INFO);
        audio.clearTrackInfo();
        // Views are prepared here, right after the reset and before the fields below are assigned. Only
        // refreshTrackInfoViews runs after they are set.
        audio.prepareTrackInfo();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(Audio546035.DIALOG_SHOW_TRACK_INFO);
    }
}
