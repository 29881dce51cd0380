/*
 * Sets up MainActivity and, when -Dscreen names another activity, builds that activity with an
 * intent naming its class. It then drains every started service through ScreenRun and idles the
 * main looper. Finally it prints the title and each visible non-empty text in tree order, and
 * saves the window as a PNG. ScreenRun is closed before the drawing, so the proxy properties are
 * restored even if handing on fails.
 */
package com.cymelin.moksaib;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): runs the launcher, or the screen named by -Dscreen, under
 * Robolectric with its services handed on (ScreenRun), prints the texts the screen shows and
 * writes its picture to target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        // An empty value means the launcher itself is shown, and the picture is named
        // MainActivity.png.
        String screen = System.getProperty("screen", "");
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Created after MainActivity is set up, yet the intents it started are still queued, so
        // handOn dispatches them too.
        ScreenRun run = new ScreenRun();
        try {
            if (!screen.isEmpty()) {
                // A bare class name is taken to be in the app's package: X becomes
                // com.cymelin.moksaib.X, while a name containing a dot is used as it stands.
                String name = screen.contains(".") ? screen : "com.cymelin.moksaib." + screen;
                activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class),
                        new Intent().setClassName(activity, name)).setup().get();
            }
            // the screen's services (its playlist manager, the player) answer it
            run.handOn();
        } finally {
            run.close();
        }
        // Lets results that services posted to the main looper update the views before they are
        // read.
        shadowOf(activity.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getTitle());
        print(root);
        // The window must already have a nonzero size, because createBitmap rejects a width or
        // height of zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist, since FileOutputStream does not create it.
        File png = new File("target", (screen.isEmpty() ? "MainActivity" : screen) + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    private static void print(View view) {
        // A view that is invisible or gone is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            // Walks the tree depth first in child order, so texts print in the order the layout
            // holds them.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
