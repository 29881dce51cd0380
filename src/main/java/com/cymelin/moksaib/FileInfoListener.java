/*
 * Handles a finished track-info lookup by copying the result, and the item's own title and
 * description, into the Audio625041 fields that the info dialog reads; it then closes dialog 3 and
 * opens dialog 2.
 */
package com.cymelin.moksaib;

/**
 * Fills the track-info fields from a lookup result, then swaps dialog 3 for dialog 2.
 */
final class FileInfoListener implements TrackInfoTaskListener {
	final Audio625041 audio;
	final AudioItem item;

	FileInfoListener(Audio625041 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo2 info) {
		this.audio.removeDialog(3);
		this.audio.trackInfoTask = null;
		// Title and description come from the playlist item, so they show even when the lookup
		// found no tags.
		this.audio.trackInfoTitle = this.item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings.
		if (info != null) {
			this.audio.trackInfoArtist = info.artist;
			this.audio.trackInfoAlbum = info.album;
			this.audio.trackInfoYear = info.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.trackInfoScrollY = 0;
		this.audio.showingTrackInfo = true;
		this.audio.pendingTrackItem = null;
		this.audio.showDialog(2);
	}
}
