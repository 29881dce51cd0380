/*
 * Fills the activity's track-info fields for one AudioItem from a lookup result, then replaces
 * dialog 3, the progress dialog and any track-info dialog with dialog 2.
 */
package com.cymelin.moksaib;

final class ShowTrackInfoListener implements TrackInfoListener  {
	final Audio625046 activity;
	final AudioItem audio;
	ShowTrackInfoListener(final Audio625046 activity, final AudioItem audio) {
		this.activity = activity;
		this.audio = audio;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.clearProgressDialog();
		activity.trackInfoTitle = audio.title;
		// A null result still shows the dialog, with artist, album and year left blank.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audio.description;
		// computeTrackInfoToBeShown runs only after every track-info field has been assigned.
		activity.computeTrackInfoToBeShown();
		activity.showingTrackInfo = true;
		activity.removeTrackInfoDialog();
		activity.showDialog(2);
	}
}
