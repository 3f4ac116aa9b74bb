package com.miritix.winniemashaba;

/** Shows the track info of an item once its metadata has been fetched. */
final class Audio546030MetadataCallback implements InfoCallback {
	
	/** The outer activity. */ 
	final Audio546030 activity;
	/** The current item. */
	final AudioItem item;

	/** Constructs the callback. */
	Audio546030MetadataCallback(final Audio546030 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	/* (non-Javadoc)
	 * @see InfoCallback#onTrackInfo(TrackMetadata)
	 */
	@Override
	public final void onTrackInfo(final TrackMetadata metadata) {
		activity.removeDialog(Audio546030.DIALOG_GETTING_TRACK_INFO);
		// Clearing first stops fields from a previously shown track from carrying over.
		activity.clearTrackInfo();
		activity.trackInfoTitle = item.title;
		// Null metadata leaves empty strings rather than nulls in the artist, album and year
		// fields.
		if (metadata != null) {
			activity.trackInfoArtist = metadata.artist;
			activity.trackInfoAlbum = metadata.album;
			activity.trackInfoYear = metadata.year;	
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoViews();
		activity.showingTrackInfo = true;
		// Here prepareTrackInfo runs after the fields are set and refreshed.
		// Audio546030TrackInfoFallback runs it before setting them.
		activity.prepareTrackInfo();
		activity.showDialog(Audio546030.DIALOG_TRACK_INFO);
	}
}
