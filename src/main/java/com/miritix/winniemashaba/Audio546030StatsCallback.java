package com.miritix.winniemashaba;

/** Receives the result of fetching the track info of an item. */
final class Audio546030StatsCallback implements ShoutcastStatsFetcher.ResultCallback {
	
	/** The outer activity. */ 
	final Audio546030 activity;
	/** The current item. */
	final AudioItem item;

	/** Constructs the callback. */
	Audio546030StatsCallback(final Audio546030 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	/* (non-Javadoc)
	 * @see ShoutcastStatsFetcher.ResultCallback#onResult(ShoutcastStats)
	 */
	@Override
	public final void onResult(final ShoutcastStats results) {
		activity.showTrackInfo(item, results);
	}

	/* (non-Javadoc)
	 * @see ShoutcastStatsFetcher.ResultCallback#onError(String, int)
	 */
	@Override
	public final void onError(final String html, final int resultCode) {
		// Only an HTTP error or a page that is no stats line keeps the returned HTML on the activity.
		// Every other error is dropped without any feedback.
		switch (resultCode) {
		case ShoutcastStatsFetcher.HTTP_ERROR:
		case ShoutcastStatsFetcher.NOT_STATS:
			activity.lastFetchedHtml = html;
			break;
		default:
			// ignore
		}
	}
}
