package com.cymelin.moksaib;

/**
 * Passes fetched stream metadata to the owning screen, together with the item captured at
 * creation.
 */
final class Audio625041$16 implements MetadataFetchTask.TrackListener {
	final Audio625041 this$0;
	final AudioItem val$item;

	Audio625041$16(Audio625041 audio, AudioItem item) {
		this.this$0 = audio;
		this.val$item = item;
	}

	@Override
	public final void onMetadata(ShoutcastMetadata metadata) {
		this.this$0.showTrackInfo(this.val$item, metadata);
	}

	@Override
	public final void onError(String content, int code) {
		// Only codes -3 and -1 store the returned content. Any other error leaves lastInfoHtml as
		// it was.
		if (code == -3 || code == -1) {
			this.this$0.lastInfoHtml = content;
		}
	}
}
