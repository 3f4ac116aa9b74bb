/*
 * Shows track info for an item without fetched metadata: it fills the title and description from
 * the item, blanks artist, album, year and shoutcast, then refreshes the views, marks the info as
 * showing and swaps dialog 3 for dialog 2.
 */
package com.miritix.winniemashaba;

final class TrackInfoDefaultRunnable implements Runnable {
    final Audio546039 outer;
    final AudioItem item;

    TrackInfoDefaultRunnable(
            final Audio546039 audio546039,
            final AudioItem item) {
        this.outer = audio546039;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.clearTrackInfo();
        this.outer.prepareTrackInfo();
        // These assignments follow clearTrackInfo and prepareTrackInfo, so they override anything
        // those calls left in these fields.
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.refreshTrackInfoViews();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
