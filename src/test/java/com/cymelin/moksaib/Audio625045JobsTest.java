/*
 * Runs every shared ScreenJobsTest job against Audio625045, with no cases of its own.
 */
package com.cymelin.moksaib;

import android.app.Activity;

/** The jobs of Audio625045, run through the screen. */
public class Audio625045JobsTest extends ScreenJobsTest {
    @Override
    protected Class<? extends Activity> screen() {
        return Audio625045.class;
    }
}
