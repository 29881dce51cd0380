/*
 * Fills the outer object's track-info fields from a loaded TrackInfo for one item, then removes
 * dialog 3 and shows dialog 2.
 */
package com.cymelin.moksaib;

final class Audio625044$17 implements TrackInfoListener {
	final Audio625044 outer;
    final AudioItem item;

    Audio625044$17(Audio625044 audio, AudioItem audioitem) {
		this.outer = audio;
		this.item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo) {
		outer.removeDialog(3);
		Audio625044.access$5300(outer);
		outer.trackInfoTitle = item.title;
		// A null trackinfo still shows the item, with artist, album and year set to empty strings
		// rather than null.
		if(trackinfo != null) {
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoYear = trackinfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// The shoutcast field is cleared on both paths.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio625044.access$5100(outer);
		outer.showingTrackInfo = true;
		Audio625044.access$5500(outer);
		outer.showDialog(2);
	}
}
