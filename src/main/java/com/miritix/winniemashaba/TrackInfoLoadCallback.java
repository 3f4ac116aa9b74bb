package com.miritix.winniemashaba;

/**
 * Shows the loaded stats for the item this callback was created with.
 */
final class TrackInfoLoadCallback implements ShoutcastStatsFetcher.ResultCallback {

    private final AudioItem item;
    private final Audio546035 audio;

    TrackInfoLoadCallback(final Audio546035 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onResult(final ShoutcastStats stats) {
        audio.showTrackInfo(item, stats);
    }

    @Override
    public void onError(final String text, final int resultCode) {
        // Keep the response text for an HTTP error or a page that is no stats line only
        if (resultCode == ShoutcastStatsFetcher.HTTP_ERROR || resultCode == ShoutcastStatsFetcher.NOT_STATS) {
            // Any other result code leaves the previous lastFetchedHtml unchanged.
            audio.lastFetchedHtml = text;
        }
    }
}
