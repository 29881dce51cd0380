/*
 * Runs every shared ScreenJobsTest job against Audio625048, with no cases of its own.
 */
package com.cymelin.moksaib;

import android.app.Activity;

/** The jobs of Audio625048, run through the screen. */
public class Audio625048JobsTest extends ScreenJobsTest {
    @Override
    protected Class<? extends Activity> screen() {
        return Audio625048.class;
    }
}
