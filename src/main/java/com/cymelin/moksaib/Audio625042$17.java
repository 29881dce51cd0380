/*
 * Fills the track-info fields from a TrackInfo result and shows dialog 2 after removing dialog 3.
 * The title and description come from the item, and artist, album and year come from the info, or
 * empty strings when info is null.
 */
package com.cymelin.moksaib;

final class Audio625042$17 implements TrackInfoListener {
	final Audio625042 audio;
	final AudioItem item;

	Audio625042$17(Audio625042 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.audio.removeDialog(3);
		this.audio.resetTrackInfoState();
		this.audio.trackInfoTitle = this.item.title;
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
		this.audio.updateTrackInfoFields();
		this.audio.showingTrackInfo = true;
		this.audio.clearTrackInfoViews();
		this.audio.showDialog(2);
	}
}
