/*
 * Fills the owner's track-info fields from the item alone, leaving artist, album, year and the
 * Shoutcast field empty, then replaces dialog 3 with dialog 2; it clears the pending request
 * before preparing the dialog.
 */
package com.cymelin.moksaib;

final class TrackInfoRunnable implements Runnable {
	final Audio625048 owner;
	final AudioItem item;

	TrackInfoRunnable(Audio625048 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.unlockScreenOrientation();
		owner.clearPendingTrackInfoRequest();
		owner.trackInfoTitle = item.c;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.d;
		owner.prepareTrackInfoDialog();
		owner.trackInfoReady = true;
		owner.showDialog(2);
	}
}
