/*
 * Runnable that shows track info for one item with only title and description, leaving artist,
 * album, year and shoutcast empty.
 */
package com.cymelin.moksaib;

final class Audio625044$18 implements Runnable {
	final Audio625044 outer;
    final AudioItem item;

    Audio625044$18(Audio625044 audio, AudioItem audioitem) {
		this.outer = audio;
		this.item = audioitem;
    }

    @Override
    public final void run() {
		outer.removeDialog(3);
		Audio625044.access$5300(outer);
		// Here access$5500 runs before the fields are filled, whereas Audio625044$17 calls it
		// after them.
		Audio625044.access$5500(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio625044.access$5100(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
