/*
 * Shows track-info dialog 2 with only the item's title and description, leaving artist, album,
 * year and Shoutcast empty. Unlike the TrackInfo listener, it clears the views before filling the
 * fields.
 */
package com.cymelin.moksaib;

final class Audio625042$18 implements Runnable {
	final Audio625042 audio;
	final AudioItem item;

	Audio625042$18(Audio625042 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.resetTrackInfoState();
		this.audio.clearTrackInfoViews();
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.updateTrackInfoFields();
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
