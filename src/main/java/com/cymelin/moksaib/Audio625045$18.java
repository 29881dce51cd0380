/*
 * Runnable that shows the track info dialog for one item without extra details. It removes dialog
 * 3 and calls access$5300 and access$5500, keeping only the item's title and description. It then
 * calls access$5100 and shows dialog 2.
 */
package com.cymelin.moksaib;

final class Audio625045$18
        implements Runnable {
    final Audio625045 outer;
    final AudioItem item;

    Audio625045$18(final Audio625045 audio6250451, final AudioItem audioitem) {
        outer = audio6250451;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);

        Audio625045.access$5300(outer);

        //Clear TrackInfo properties
        Audio625045.access$5500(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio625045.access$5100(outer);

        //Display dialog.
        outer.showingTrackInfo = true;
        outer.showDialog(2);

    }
}
