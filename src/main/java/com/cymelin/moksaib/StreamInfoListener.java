/*
 * Receives a finished track-info lookup for one item and hands the result to the Audio625041
 * screen that started it.
 */
package com.cymelin.moksaib;

/**
 * Passes fetched stream metadata to the owning screen, together with the item captured at
 * creation. A failed lookup (null) stores the item's uri in lastInfoHtml, so the screen does not
 * fetch that stream again.
 */
final class StreamInfoListener implements TrackInfoTaskListener {
	final Audio625041 audio;
	final AudioItem item;

	StreamInfoListener(Audio625041 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo2 metadata) {
		// The uri is recorded before showTrackInfo runs, so the screen sees the failure marker
		// while it handles the null result.
		if (metadata == null) {
			this.audio.lastInfoHtml = this.item.uri;
		}
		this.audio.showTrackInfo(this.item, metadata);
	}
}
