/*
 * Closes dialog 3 on the owner and shows a long toast saying track info could not be fetched.
 */
package com.cymelin.moksaib;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
	final Audio625048 owner;

	TrackInfoFailedRunnable(Audio625048 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
