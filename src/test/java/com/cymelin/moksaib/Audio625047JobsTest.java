/*
 * Runs every shared ScreenJobsTest job against Audio625047, with no cases of its own.
 */
package com.cymelin.moksaib;

import android.app.Activity;

/** The jobs of Audio625047, run through the screen. */
public class Audio625047JobsTest extends ScreenJobsTest {
    @Override
    protected Class<? extends Activity> screen() {
        return Audio625047.class;
    }
}
