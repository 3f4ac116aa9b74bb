package com.miritix.winniemashaba;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast. It neither shows dialog 2 nor changes the track info
 * fields.
 */
final class TrackInfoErrorTask implements Runnable {

    private final Audio546035 audio;

    TrackInfoErrorTask(final Audio546035 audio) {
        this.audio = audio;
    }

    @Override
    public void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
