package com.miritix.winniemashaba;

import android.widget.Toast;

/** Dismisses the progress dialog and reports that the track info could not be fetched. */
final class Audio546026TrackInfoErrorTask implements Runnable {
	
	/** The outer activity. */ 
	final Audio546026 activity;

	/** Constructs the task. */
	Audio546026TrackInfoErrorTask(final Audio546026 activity) {
		this.activity = activity;
	}
	
	/* (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		// Dialog 3 is removed first so it does not stay open behind the failure toast.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
