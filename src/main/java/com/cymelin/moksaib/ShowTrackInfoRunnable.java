/*
 * Shows dialog 2 for an AudioItem using only its title and description, with the other fields
 * blanked. The steps match ShowTrackInfoListener's null-result path, except that the track-info
 * dialog is removed before the fields are set.
 */
package com.cymelin.moksaib;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio625046 activity;
	final AudioItem audio;
	ShowTrackInfoRunnable(final Audio625046 activity, final AudioItem audio) {
		this.activity = activity;
		this.audio = audio;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.clearProgressDialog();
		activity.removeTrackInfoDialog();
		activity.trackInfoTitle = audio.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audio.description;
		activity.computeTrackInfoToBeShown();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
