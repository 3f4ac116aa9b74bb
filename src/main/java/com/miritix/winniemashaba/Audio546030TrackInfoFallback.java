package com.miritix.winniemashaba;

/** Shows the track info of an item without any fetched metadata. */
final class Audio546030TrackInfoFallback implements Runnable {
	
	/** The outer activity. */ 
	final Audio546030 activity;
	/** The current item. */
	final AudioItem item;

	/** Constructs the task. */
	Audio546030TrackInfoFallback(final Audio546030 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	/* (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		activity.removeDialog(Audio546030.DIALOG_GETTING_TRACK_INFO);
		activity.clearTrackInfo();
		// Unlike Audio546030MetadataCallback, prepareTrackInfo runs here before the fields are set.
		activity.prepareTrackInfo();
		activity.trackInfoTitle = item.title;
		// With no fetched metadata, these fields are set to empty strings rather than left unset.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(Audio546030.DIALOG_TRACK_INFO);
	}
}
