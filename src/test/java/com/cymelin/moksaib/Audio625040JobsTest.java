/*
 * Runs the shared ScreenJobsTest jobs against Audio625040 and adds two track-info cases. Tags
 * registered with Robolectric's ShadowMediaMetadataRetriever must appear in the info view. A
 * retriever that throws must end in a toast, with the progress dialog gone and no info dialog
 * shown.
 */
package com.cymelin.moksaib;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The jobs of Audio625040, run through the screen. */
public class Audio625040JobsTest extends ScreenJobsTest {
    @Override
    protected Class<? extends Activity> screen() {
        return Audio625040.class;
    }

    /** 40's track info shows a file's own title tag, or its location when it has none. */
    @Override
    protected String infoTitle(int position) {
        // Returning the URL rather than the playlist title makes the shared track-info checks
        // expect the location, because the shared jobs register no title tag.
        return trackUrl(position);
    }

    @Test
    public void trackInfoOfATaggedFileShowsItsTags() throws Exception {
        String url = trackUrl(FILE);
        // Metadata is keyed by the exact track URL string, so the retriever only returns these
        // values when the screen opens that same URL.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Morning");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Quartet");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Days");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        openLoaded();
        chooseRowMenu(FILE, R.string.audio_context_menu_track_info);
        View info = awaitTrackInfo();
        assertEquals("Morning", textIn(info, R.id.title_text));
        assertEquals("Quartet", textIn(info, R.id.artist_text));
        assertEquals("Days", textIn(info, R.id.album_text));
        assertEquals("2001", textIn(info, R.id.year_text));
        // The description is not a tag. It still has to match the playlist's description, so tags
        // and playlist data are merged in one view.
        assertEquals(description(FILE), textIn(info, R.id.description_text));
    }

    @Test
    public void unreadableTagsShowTheError() throws Exception {
        // Registering an exception for the URL's DataSource makes setDataSource throw, which
        // drives the failure path instead of the tag path.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(trackUrl(FILE)),
                new IllegalArgumentException("unreadable"));
        openLoaded();
        chooseRowMenu(FILE, R.string.audio_context_menu_track_info);
        // The lookup finishes asynchronously, so the test polls until the latest toast carries the
        // unable_to_get_track_info text.
        await(() -> activity.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
        // the progress dialog is removed (Robolectric's removeDialog forgets it without closing it)
        // and no track info opens
        assertNull(shadowOf(activity).getDialogById(Audio625040.DIALOG_GETTING_TRACK_INFO));
        // The info view is shown as an AlertDialog, so a different latest dialog means no info was
        // opened after the failure.
        assertFalse(latestDialog() instanceof android.support.v7.app.AlertDialog);
    }
}
