/*
 * Fills the track-info fields of Audio625047 from a lookup result for one AudioItem, after closing
 * dialog 3 and the waiting dialog, then shows dialog 2.
 */
package com.cymelin.moksaib;

// Referenced classes of package com.cymelin.moksaib:
//            Audio625047, TrackInfo, AudioItem

final class Audio625047$17
    implements TrackInfoListener
{
	final Audio625047 outer;
    final AudioItem item;

    Audio625047$17(Audio625047 parent, AudioItem audioitem)
    {
    	outer = parent;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
    	outer.removeDialog(3);
    	outer.safeDismissWaitingDialog();
    	outer.trackInfoTitle = item.title;
        // A null result still shows the dialog, with the item's own title and description and with
        // empty artist, album and year.
        if(trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
        	outer.trackInfoArtist = "";
        	outer.trackInfoAlbum = "";
        	outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoDialog();
        outer.showingTrackInfo = true;
        // Here the old track-info dialog is dismissed only after its fields are updated.
        outer.safeDismissTrackInfoDialog();
        outer.showDialog(2);
    }
}
