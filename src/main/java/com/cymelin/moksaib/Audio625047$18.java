/*
 * Shows dialog 2 for an AudioItem with only its title and description, after clearing artist,
 * album, year and the shoutcast field and closing the waiting and track-info dialogs.
 */
package com.cymelin.moksaib;

// Referenced classes of package com.cymelin.moksaib:
//            Audio625047, AudioItem

final class Audio625047$18
    implements Runnable
{
	final Audio625047 outer;
    final AudioItem item;

    Audio625047$18(Audio625047 parent, AudioItem audioitem)
    {
    	outer = parent;
        item = audioitem;
    }

    @Override
    public final void run()
    {
    	outer.removeDialog(3);
        outer.safeDismissWaitingDialog();
        // Same steps as the null-result case in Audio625047$17, except that the dialog is
        // dismissed before the fields change.
        outer.safeDismissTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoDialog();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
