/*
 * Runnable that removes dialog 3 from the given Audio546039 and then shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.miritix.winniemashaba;

import android.widget.Toast;

final class ErrorToastRunnable implements Runnable {
    final Audio546039 outer;

    ErrorToastRunnable(final Audio546039 audio546039) {
        this.outer = audio546039;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer,
                    R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
    }
}
