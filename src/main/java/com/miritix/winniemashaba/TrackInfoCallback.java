package com.miritix.winniemashaba;

/**
 * When metadata is null, artist, album and year are blanked rather than left from an earlier item.
 */
final class TrackInfoCallback implements InfoCallback {

    private final AudioItem item;
    private final Audio546035 audio;

    TrackInfoCallback(final Audio546035 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onTrackInfo(final TrackMetadata metadata) {
        // The progress dialog is removed first. All fields are set before refresh and view update,
        // and showingTrackInfo is set before the track info dialog is shown.
        audio.removeDialog(Audio546035.DIALOG_GET_TRACK_INFO);
        audio.clearTrackInfo();
        audio.trackInfoTitle = item.title;
        if (metadata != null) {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfo();
        audio.showDialog(Audio546035.DIALOG_SHOW_TRACK_INFO);
    }
}
