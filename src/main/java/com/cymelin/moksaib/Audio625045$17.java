/*
 * Shows the track info dialog for one item: removes dialog 3, calls access$5300, and fills the
 * outer object's track info fields from the item and the TrackInfo. It then calls access$5100 and
 * access$5500 and shows dialog 2.
 */
package com.cymelin.moksaib;

final class Audio625045$17
        implements TrackInfoListener {
    final Audio625045 outer;
    final AudioItem item;

    Audio625045$17(final Audio625045 audio6250451, final AudioItem audioitem) {
        outer = audio6250451;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo ti) {
        outer.removeDialog(3);

        Audio625045.access$5300(outer);

        //Fill TrackInfo properties
        outer.trackInfoTitle = item.title;
        // A null TrackInfo still opens the dialog, with artist, album and year blank.
        if (ti != null) {
            outer.trackInfoArtist = ti.artist;
            outer.trackInfoAlbum = ti.album;
            outer.trackInfoYear = ti.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio625045.access$5100(outer);

        // Display dialog.
        outer.showingTrackInfo = true;
        Audio625045.access$5500(outer);
        outer.showDialog(2);

    }
}
