/*
 * Runs every shared ScreenJobsTest job against Audio625044, with no cases of its own.
 */
package com.cymelin.moksaib;

import android.app.Activity;

/** The jobs of Audio625044, run through the screen. */
public class Audio625044JobsTest extends ScreenJobsTest {
    @Override
    protected Class<? extends Activity> screen() {
        return Audio625044.class;
    }
}
