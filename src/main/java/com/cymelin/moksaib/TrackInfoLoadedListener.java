/*
 * Receives fetched track info, copies the item and info fields into the owner's track-info fields,
 * using empty strings for artist, album and year when info is null, then closes dialog 3, marks
 * the info ready and shows dialog 2.
 */
package com.cymelin.moksaib;

final class TrackInfoLoadedListener implements TrackInfoListener {
	final Audio625048 owner;
	final AudioItem item;

	TrackInfoLoadedListener(Audio625048 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.unlockScreenOrientation();
		owner.trackInfoTitle = item.c;
		if (info != null) {
			owner.trackInfoArtist = info.c;
			owner.trackInfoAlbum = info.d;
			owner.trackInfoYear = info.e;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.d;
		owner.prepareTrackInfoDialog();
		owner.trackInfoReady = true;
		owner.clearPendingTrackInfoRequest();
		owner.showDialog(2);
	}
}
