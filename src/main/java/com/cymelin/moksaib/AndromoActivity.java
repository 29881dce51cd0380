/*
 * Gives every screen the same lifecycle. onCreate calls the screen's setContentView hook, installs
 * the R.id.toolbar view when it is a Toolbar, and shows the Up arrow for detail screens or screens
 * whose parent can be reached. onPostCreate tints the status bar from the toolbar's plain
 * background colour, passes that colour to onToolbarSwatchReady, and schedules onDelayedAdLoad one
 * second later on a Handler that onDestroy clears. Pressing Up resolves the first parent name that
 * is a declared activity of this package, brings that activity forward and finishes this screen.
 */
package com.cymelin.moksaib;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * Base of the audio screens: sets the screen's content, installs its toolbar with Up to the first
 * reachable entry of getParentClassNamesArray(), and calls the screen's hooks.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    private static final String TAG = "AndromoActivity";
    private static final long DELAYED_AD_LOAD_MILLIS = 1000L;
    /**
     * Created while the activity is constructed on the main thread, so delayedAdLoad runs on the
     * UI thread.
     */
    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            // Skips the hook when the screen is already closing but onDestroy has not yet removed
            // the callback.
            if (!isFinishing()) {
                onDelayedAdLoad();
            }
        }
    };

    public static class ActivityHelper {
        public ActivityHelper() {
        }

        /* Whether the Up arrow of the given style leads to a declared parent screen */
        public boolean isReachable(AndromoActivity activity, String style) {
            // Only the "material" style counts; any other style, or a screen for which
            // findParentComponent finds nothing, gives false.
            return "material".equals(style) && activity.findParentComponent() != null;
        }
    }

    /* Called from onCreate, right after super.onCreate and before the toolbar is installed */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * findParentComponent tries these names in order; a null or empty array means the screen has
     * no parent.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /* Called once from onPostCreate, after the screen's onCreate, with the toolbar colour and -1 */
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }

    /* Called once, a second after onPostCreate; this app shows no ads */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content comes first because R.id.toolbar can only be found once the layout is
        // inflated.
        setContentView();
        if (isToolbarEnabled()) {
            View toolbar = findViewById(R.id.toolbar);
            // The instanceof check also rejects a null result, so a layout without a toolbar keeps
            // whatever action bar the theme gives.
            if (toolbar instanceof Toolbar) {
                setSupportActionBar((Toolbar) toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Up can show even when navigateToParent later finds no parent; in that case the home
            // item falls through to the default handling in onOptionsItemSelected.
            actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int background = getToolbarColor();
        // A value of -1 is what getToolbarColor returns when the background is not a plain colour;
        // Window.setStatusBarColor exists only from Lollipop on.
        if (getHandleCustomWindowColor() && background != -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(background);
        }
        onToolbarSwatchReady(background, -1);
        // Posted once per onPostCreate and removed in onDestroy, so it cannot run after the screen
        // is gone.
        handler.postDelayed(delayedAdLoad, DELAYED_AD_LOAD_MILLIS);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // stand-in for the screen view that analytics recorded
        Log.d(TAG, "screen view: " + getActivityTypeForAnalytics() + " / " + getActivityTitleForAnalytics());
    }

    @Override
    protected void onDestroy() {
        // The callback is removed before super.onDestroy so the Handler stops holding a reference
        // to the activity.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /**
     * Sets the activity title and, when an action bar exists, the bar's title too, so both show
     * the resource.
     */
    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        }
    }

    /* Would add the app-wide menu items; this app has none */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up is consumed here only when a parent was found and started; otherwise the item goes to
        // super.
        if (item.getItemId() == android.R.id.home && navigateToParent()) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private boolean navigateToParent() {
        ComponentName parent = findParentComponent();
        if (parent == null) {
            return false;
        }
        // CLEAR_TOP with SINGLE_TOP brings back an existing parent instance and closes the screens
        // above it, instead of stacking a new copy; finish() closes this screen even when the
        // parent was not below it.
        startActivity(new Intent().setComponent(parent)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        finish();
        return true;
    }

    /* First entry of getParentClassNamesArray() that is an activity of this package, or null */
    private ComponentName findParentComponent() {
        String[] names = getParentClassNamesArray();
        if (names == null) {
            return null;
        }
        for (String name : names) {
            // Empty names and this screen's own class are skipped, so a screen is not used as its
            // own parent; for example {"", "com.cymelin.moksaib.MainActivity"} gives MainActivity
            // if that activity is declared.
            if (name == null || name.length() == 0 || name.equals(getClass().getName())) {
                continue;
            }
            ComponentName component = new ComponentName(this, name);
            try {
                // Used only as an existence check: a name that is not a declared activity of this
                // package throws, and the loop moves on to the next name.
                getPackageManager().getActivityInfo(component, 0);
                return component;
            } catch (PackageManager.NameNotFoundException e) {
                // try the next one
            }
        }
        return null;
    }

    /**
     * Only a ColorDrawable background yields a colour; a gradient, an image or a missing toolbar
     * all give -1.
     */
    private int getToolbarColor() {
        View toolbar = findViewById(R.id.toolbar);
        Drawable background = toolbar != null ? toolbar.getBackground() : null;
        return background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1;
    }
}
