package com.miritix.winniemashaba;

import android.widget.Toast;

/**
 * Removes the progress dialog and shows a long toast. It neither shows the track info dialog nor
 * changes the track info fields.
 */
final class TrackInfoErrorTask implements Runnable {

    private final Audio546035 audio;

    TrackInfoErrorTask(final Audio546035 audio) {
        this.audio = audio;
    }

    @Override
    public void run() {
        audio.removeDialog(Audio546035.DIALOG_GET_TRACK_INFO);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
