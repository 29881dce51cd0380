/*
 * Passes metadata-fetch results for one AudioItem to the Audio625046 activity: metadata goes to
 * showTrackInfo, error IDs -3 and -1 store the raw HTML in lastBadHtml, and other errors are
 * ignored.
 */
package com.cymelin.moksaib;

final class AudioItemTrackListener implements MetadataFetcher.TrackListener {
	final Audio625046 activity;
	final AudioItem audio;
	AudioItemTrackListener(final Audio625046 activity, final AudioItem audio) {
		this.activity = activity;
		this.audio = audio;
	}

	@Override
	public final void onMetadata(final ShoutcastMetadata metadata) {
		activity.showTrackInfo(audio, metadata);
	}

	@Override
	public final void onError(final String html, final int errorId) {
		if (errorId == -3 || errorId == -1) {
			activity.lastBadHtml = html;
		}
	}
}
