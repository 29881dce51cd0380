package com.cymelin.moksaib;

/**
 * Fills the track-info fields from a lookup result, then swaps dialog 3 for dialog 2.
 */
final class FileInfoListener implements TrackInfoTaskListener {
	final Audio625041 this$0;
	final AudioItem val$item;

	FileInfoListener(Audio625041 audio, AudioItem item) {
		this.this$0 = audio;
		this.val$item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo2 info) {
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTask = null;
		this.this$0.trackInfoTitle = this.val$item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings.
		if (info != null) {
			this.this$0.trackInfoArtist = info.artist;
			this.this$0.trackInfoAlbum = info.album;
			this.this$0.trackInfoYear = info.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.pendingTrackItem = null;
		this.this$0.showDialog(2);
	}
}
