/*
 * Runs every shared ScreenJobsTest job against Audio625043, with no cases of its own.
 */
package com.cymelin.moksaib;

import android.app.Activity;

/** The jobs of Audio625043, run through the screen. */
public class Audio625043JobsTest extends ScreenJobsTest {
    @Override
    protected Class<? extends Activity> screen() {
        return Audio625043.class;
    }
}
