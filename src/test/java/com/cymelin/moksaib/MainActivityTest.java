/*
 * Registers a made-up activity in the shadow package manager, starts MainActivity and looks at its
 * ListView, found as the first child of the content view. The list must show the new activity's
 * label, never the launcher's own "Moksaib", and a click on that row must start the activity by
 * its component name.
 */
package com.cymelin.moksaib;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void listsTheDeclaredScreensAndOpensTheChosenOne() {
        ActivityInfo screen = new ActivityInfo();
        screen.packageName = RuntimeEnvironment.getApplication().getPackageName();
        // No such class is needed: only the component of the started intent is compared.
        screen.name = "com.cymelin.moksaib.SomeScreen";
        screen.nonLocalizedLabel = "Some screen";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(screen);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Stays -1 when no row carries the label, which the assertTrue below rejects.
        int position = -1;
        for (int i = 0; i < list.getCount(); i++) {
            assertNotEquals("the launcher lists itself", "Moksaib", list.getItemAtPosition(i));
            if ("Some screen".equals(list.getItemAtPosition(i))) position = i;
        }
        assertTrue(position >= 0);

        // No row view is passed; position and id are given as the same number.
        list.performItemClick(null, position, position);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName(activity, "com.cymelin.moksaib.SomeScreen"), started.getComponent());
    }
}
