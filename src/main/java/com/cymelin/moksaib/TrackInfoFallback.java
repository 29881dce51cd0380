/*
 * Runs on the Audio625041 screen to show an item's basic details when no full track info is used.
 * It drops the pending lookup, fills the info fields from the item's own title and description
 * with the other fields empty, and opens the info dialog.
 */
package com.cymelin.moksaib;

final class TrackInfoFallback implements Runnable {
	final Audio625041 audio;
	final AudioItem item;

	TrackInfoFallback(Audio625041 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		// The task and pending item are cleared before the dialog opens, so a late lookup result
		// does not count as pending.
		this.audio.trackInfoTask = null;
		this.audio.pendingTrackItem = null;
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		// Resets the scroll so the dialog opens at the top.
		this.audio.trackInfoScrollY = 0;
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
