package com.miritix.winniemashaba;

/** Shows the track info of an item once its metadata has been fetched. */
final class Audio546026MetadataCallback implements InfoCallback {
	
	/** The outer activity. */ 
	final Audio546026 activity;
	/** The current item. */
	final AudioItem item;

	/** Constructs the callback. */
	Audio546026MetadataCallback(final Audio546026 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	/* (non-Javadoc)
	 * @see InfoCallback#onTrackInfo(TrackMetadata)
	 */
	@Override
	public final void onTrackInfo(final TrackMetadata metadata) {
		activity.removeDialog(3);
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
		// Audio546026TrackInfoFallback runs it before setting them.
		activity.prepareTrackInfo();
		activity.showDialog(2);
	}
}
