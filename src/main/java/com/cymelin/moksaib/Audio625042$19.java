/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.cymelin.moksaib;

import android.widget.Toast;

final class Audio625042$19 implements Runnable {
	final Audio625042 audio;

	Audio625042$19(Audio625042 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
