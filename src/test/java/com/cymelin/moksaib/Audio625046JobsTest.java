/*
 * Runs the shared ScreenJobsTest jobs against Audio625046. It adds one case where the saved
 * playlist is edited between two screen lifetimes so that it points at an asset the app lacks.
 */
package com.cymelin.moksaib;

import android.app.Activity;
import android.view.View;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;

/** The jobs of Audio625046, run through the screen. */
public class Audio625046JobsTest extends ScreenJobsTest {
    @Override
    protected Class<? extends Activity> screen() {
        return Audio625046.class;
    }

    /** The saved playlist names an asset the app does not hold: the info shows without a lookup. */
    @Test
    public void trackInfoOfAMissingAsset() throws Exception {
        openLoaded();
        controller.pause().stop().destroy();
        handOn();
        File saved = new File(app.getFilesDir(), name() + "_playlist.json");
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        // Only the asset URL is rewritten and the title is left as it was, so the info must still
        // show title(ASSET) alongside the saved description.
        Files.write(saved.toPath(), json.replace(trackUrl(ASSET), "gone.wav").getBytes(StandardCharsets.UTF_8));
        openLoaded();
        chooseRowMenu(ASSET, R.string.audio_context_menu_track_info);
        View info = awaitTrackInfo();
        assertEquals(title(ASSET), textIn(info, R.id.title_text));
        assertEquals(description(ASSET), textIn(info, R.id.description_text));
    }
}
