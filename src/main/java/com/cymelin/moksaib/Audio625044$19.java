/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.cymelin.moksaib;

import android.widget.Toast;

final class Audio625044$19 implements Runnable {
	final Audio625044 outer;

    Audio625044$19(Audio625044 audio) {
		this.outer = audio;
    }

    @Override
    public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
