/*
 * Runs the shared ScreenJobsTest jobs against Audio625041, then covers how its track-info
 * listeners handle failures. A file whose tags cannot be read still shows its playlist title, with
 * the empty tag rows hidden. A stream whose status page failed once is not fetched again. A saved
 * asset the app lacks still shows the saved title and description.
 */
package com.cymelin.moksaib;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The jobs of Audio625041, run through the screen, and the paths of its own track-info listeners. */
public class Audio625041JobsTest extends ScreenJobsTest {
    @Override
    protected Class<? extends Activity> screen() {
        return Audio625041.class;
    }

    @Test
    public void trackInfoOfAFileShowsItsTags() throws Exception {
        // No title tag is registered, so only artist, album and year are asserted. The title shown
        // depends on the screen's own fallback.
        ShadowMediaMetadataRetriever.addMetadata(trackUrl(FILE), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Quartet");
        ShadowMediaMetadataRetriever.addMetadata(trackUrl(FILE), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Days");
        ShadowMediaMetadataRetriever.addMetadata(trackUrl(FILE), MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        openLoaded();
        chooseRowMenu(FILE, R.string.audio_context_menu_track_info);
        View info = awaitTrackInfo();
        assertEquals("Quartet", textIn(info, R.id.artist_text));
        assertEquals("Days", textIn(info, R.id.album_text));
        assertEquals("2001", textIn(info, R.id.year_text));
    }

    // Error paths of its own track-info listeners

    @Test
    public void aFileWhoseTagsCannotBeReadStillShowsItsInfo() throws Exception {
        // The retriever throws for this file, yet the info view must still open rather than report
        // an error.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(trackUrl(FILE)), new IllegalArgumentException());
        openLoaded();
        chooseRowMenu(FILE, R.string.audio_context_menu_track_info);
        View info = awaitTrackInfo();
        // With no tags read, the title falls back to the playlist title, and the rows with nothing
        // to show are set to GONE.
        assertEquals(title(FILE), textIn(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_heading).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.year_text).getVisibility());
    }

    @Test
    public void aStreamWhoseInfoFailedIsNotFetchedAgain() throws Exception {
        // A page that is not a status page makes the stream lookup fail. The info then shows only
        // the playlist title.
        run.statusPage = "<html><body>Not a status page</body></html>";
        openLoaded();
        chooseRowMenu(STREAM, R.string.audio_context_menu_track_info);
        assertEquals(title(STREAM), textIn(awaitTrackInfo(), R.id.title_text));
        // closed by removal: Robolectric prepares a managed dialog only when it creates it
        activity.removeDialog(2);
        // Restoring the valid status page would give stream details if it were fetched again. The
        // GONE shoutcast row below proves the earlier failure is remembered instead.
        run.statusPage = ScreenRun.STATUS_PAGE;
        chooseRowMenu(STREAM, R.string.audio_context_menu_track_info);
        View info = awaitTrackInfo();
        assertEquals(title(STREAM), textIn(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfAnAssetTheAppLacksShowsTitleAndDescription() throws Exception {
        openLoaded();
        // Tearing the screen down leaves the saved playlist on disk, where it is edited before
        // openLoaded rebuilds the screen from it.
        controller.pause().stop().destroy();
        handOn();
        // the saved playlist names an asset that is not in the app
        File saved = new File(app.getFilesDir(), name() + "_playlist.json");
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        // Guards the replacement below: if the quoted asset URL were absent, the edit would
        // silently do nothing and the test would prove nothing.
        assertTrue(json.contains("\"" + trackUrl(ASSET) + "\""));
        // The title is renamed as well, so seeing Lost bell in the info proves the view reads the
        // reloaded file, not state that outlived the screen.
        json = json.replace("\"" + trackUrl(ASSET) + "\"", "\"missing.wav\"").replace(title(ASSET), "Lost bell");
        Files.write(saved.toPath(), json.getBytes(StandardCharsets.UTF_8));
        openLoaded();
        chooseRowMenu(ASSET, R.string.audio_context_menu_track_info);
        View info = awaitTrackInfo();
        assertEquals("Lost bell", textIn(info, R.id.title_text));
        assertEquals(description(ASSET), textIn(info, R.id.description_text));
    }
}
