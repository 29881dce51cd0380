/*
 * Passes metadata results from a stream metadata task for one AudioItem back to the owning
 * Audio625047.
 */
package com.cymelin.moksaib;

// Referenced classes of package com.cymelin.moksaib:
//            Audio625047, AudioItem, StreamMetadataTask

final class Audio625047$16
    implements StreamMetadataTask.ProgressListener
{
	final Audio625047 outer;
    final AudioItem item;

    Audio625047$16(Audio625047 parent, AudioItem audioitem)
    {
    	outer = parent;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackInfo2 trackinfo2)
    {
        outer.handleTrackInfoIfReady(item, trackinfo2);
    }

    @Override
    public final void onHtmlResult(String s, int i)
    {
        // HTML text is kept only for result codes -3 and -1; any other code leaves lastBadHtml
        // unchanged.
        if(i == -3 || i == -1)
        	outer.lastBadHtml = s;
    }
}
