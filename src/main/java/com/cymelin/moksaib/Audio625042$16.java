/*
 * Passes Shoutcast metadata for one item to showTrackInfo; for error codes -3 or -1 it stores the
 * returned content in lastBadHtml.
 */
package com.cymelin.moksaib;

final class Audio625042$16 implements MetadataFetchTask.TrackListener {
	final Audio625042 audio;
	final AudioItem item;

	Audio625042$16(Audio625042 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(ShoutcastMetadata metadata) {
		this.audio.showTrackInfo(this.item, metadata);
	}

	@Override
	public final void onError(String content, int code) {
		if (code == -3 || code == -1) {
			this.audio.lastBadHtml = content;
		}
	}
}
