/*
 * Closes dialog 3 on the Audio625041 instance and shows a long toast saying the track info could
 * not be fetched.
 */
package com.cymelin.moksaib;

import android.widget.Toast;

final class DismissDialogRunnable implements Runnable {
	final Audio625041 audio;

	DismissDialogRunnable(Audio625041 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
