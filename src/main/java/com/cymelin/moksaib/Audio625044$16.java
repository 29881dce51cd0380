/*
 * Forwards track-info fetch results for one item to the outer object and keeps selected status
 * text.
 */
package com.cymelin.moksaib;

final class Audio625044$16 implements TrackInfoFetcher.ProgressListener {
	final Audio625044 outer;
    final AudioItem item;

    Audio625044$16(Audio625044 audio, AudioItem audioitem) {
		this.outer = audio;
		this.item = audioitem;
    }

    @Override
    public final void onResult(TrackInfo2 trackinfo2) {
		Audio625044.access$3300(outer, item, trackinfo2);
	}

    @Override
    public final void onStatus(String s, int index) {
		// Only status indexes -3 and -1 overwrite lastHtml; any other status is dropped.
		if(index == -3 || index == -1) {
			outer.lastHtml = s;
		}
	}
}
