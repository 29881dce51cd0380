/*
 * Closes dialog 3 and shows a long toast saying the track information could not be obtained.
 */
package com.cymelin.moksaib;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio625046 activity;
	TrackInfoErrorRunnable(final Audio625046 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, 
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
