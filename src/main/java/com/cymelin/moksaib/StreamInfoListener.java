package com.cymelin.moksaib;

/**
 * Passes fetched stream metadata to the owning screen, together with the item captured at
 * creation. A failed lookup (null) stores the item's uri in lastInfoHtml, so the screen does not
 * fetch that stream again.
 */
final class StreamInfoListener implements TrackInfoTaskListener {
	final Audio625041 this$0;
	final AudioItem val$item;

	StreamInfoListener(Audio625041 audio, AudioItem item) {
		this.this$0 = audio;
		this.val$item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo2 metadata) {
		if (metadata == null) {
			this.this$0.lastInfoHtml = this.val$item.uri;
		}
		this.this$0.showTrackInfo(this.val$item, metadata);
	}
}
