package com.cymelin.moksaib;

import android.app.Activity;

/** The jobs of Audio625041, run through the screen. */
public class Audio625041JobsTest extends ScreenJobsTest {
    @Override
    protected Class<? extends Activity> screen() {
        return Audio625041.class;
    }
}
