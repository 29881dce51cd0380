/*
 * Forwards fetched metadata for one item to the owner; on error codes -3 or -1 it stores the bad
 * metadata text in the owner's lastBadHtml, and any other code is ignored.
 */
package com.cymelin.moksaib;

final class TrackMetadataListener implements MetadataFetchTask.TrackListener {
	final Audio625048 owner;
	final AudioItem item;

	TrackMetadataListener(Audio625048 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(ShoutcastMetadata metadata) {
		owner.updateTrackInfoFromMetadata(item, metadata);
	}

	@Override
	public final void onError(String badMetadata, int errCode) {
		if (errCode == -3 || errCode == -1) {
			owner.lastBadHtml = badMetadata;
		}
	}
}
