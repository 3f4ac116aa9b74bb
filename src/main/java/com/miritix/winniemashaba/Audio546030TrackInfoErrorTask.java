package com.miritix.winniemashaba;

import android.widget.Toast;

/** Dismisses the progress dialog and reports that the track info could not be fetched. */
final class Audio546030TrackInfoErrorTask implements Runnable {
	
	/** The outer activity. */ 
	final Audio546030 activity;

	/** Constructs the task. */
	Audio546030TrackInfoErrorTask(final Audio546030 activity) {
		this.activity = activity;
	}
	
	/* (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		// The progress dialog is removed first so it does not stay open behind the failure toast.
		activity.removeDialog(Audio546030.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
