/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string,
 * using the outer object as context.
 */
package com.cymelin.moksaib;

import android.widget.Toast;

final class Audio625045$19
        implements Runnable {
    final Audio625045 outer;

    Audio625045$19(final Audio625045 audio6250451) {
        outer = audio6250451;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
