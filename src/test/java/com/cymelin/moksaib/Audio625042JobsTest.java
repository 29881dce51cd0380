/*
 * Runs every shared ScreenJobsTest job against Audio625042, with no cases of its own.
 */
package com.cymelin.moksaib;

import android.app.Activity;

/** The jobs of Audio625042, run through the screen. */
public class Audio625042JobsTest extends ScreenJobsTest {
    @Override
    protected Class<? extends Activity> screen() {
        return Audio625042.class;
    }
}
