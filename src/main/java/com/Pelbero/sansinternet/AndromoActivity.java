package com.Pelbero.sansinternet;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content through the subclass's hook, sets up the action bar
 * (title, Up when a parent screen exists), hands the toolbar color to the subclass and loads the
 * content ad a moment after the screen is created.
 */
public abstract class AndromoActivity extends Activity {
    /**
     * The ad load runs this long after onCreate posts it, and only if the screen has not been
     * destroyed by then.
     */
    private static final long AD_LOAD_DELAY_MILLIS = 500;

    /**
     * The handler is tied to the main looper, so the delayed ad load always runs on the UI thread,
     * where views may be touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The content is set before the action bar is read and before the subclass's own onCreate
        // goes on, so its findViewById calls find the views.
        setContentView();

        ActionBar actionBar = isToolbarEnabled() ? getActionBar() : null;
        if (actionBar != null && isParentReachable())
            actionBar.setDisplayHomeAsUpEnabled(true);

        // Posting instead of calling lets the subclass finish its onCreate before onDelayedAdLoad
        // looks up its ad view.
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The toolbar color is the theme's colorPrimary; it is known once the subclass has built
        // its views, so the subclass can tint them now.
        int toolbarColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
        // A colour of 0 is folded into -1, so subclasses test for only one "no colour" value.
        if (toolbarColor == 0)
            toolbarColor = -1;
        if (toolbarColor != -1 && getHandleCustomWindowColor())
            getWindow().setStatusBarColor(toolbarColor);
        // The body colour is always -1 here, so each subclass derives its own icon and text
        // colours.
        onToolbarSwatchReady(toolbarColor, -1);
    }

    @Override
    protected void onDestroy() {
        // Without this, a screen closed within the delay would still run onDelayedAdLoad after it
        // was destroyed.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /** Sets the screen's content view; called inside onCreate, before the subclass looks up views. */
    protected abstract void setContentView();

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
        ActionBar actionBar = getActionBar();
        if (actionBar != null)
            actionBar.setTitle(resId);
    }

    /**
     * Finishes a subclass's menu, which it has inflated with the inflater. The app has no menu items
     * common to all screens, so addCommonItems has nothing to add; the menu is always shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up leaves the screen for the parent screen beneath it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called with the toolbar color (the controls' background) and the color for icons and text;
     * -1 means none, and the subclass keeps its own or the theme's.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int swatchBodyColor) {
    }

    /** Called once, shortly after onCreate, to load the content ad. */
    public void onDelayedAdLoad() {
    }

    /** What the screen keeps across a configuration change; the base keeps nothing. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    @SuppressWarnings("deprecation")
    public Object onRetainNonConfigurationInstance() {
        // The platform hook forwards to onRetainCustomNonConfigurationInstance, which is the one
        // subclasses override.
        return onRetainCustomNonConfigurationInstance();
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** True when the screen wants the status bar in its toolbar color. */
    protected abstract boolean getHandleCustomWindowColor();

    /** Class names of the screens this one may go up to. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    /** True when Up is shown; see ParentHelper. */
    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Decides whether a screen has a parent to go up to.
     */
    public static class ParentHelper {
        /**
         * True when one of the screen's parent class names is a class of this app other than the
         * screen itself. The style names the theme family; every family goes up the same way.
         */
        public boolean isParentReachable(AndromoActivity activity, String style) {
            // Names are tried in array order, and the first class that loads and is not the
            // screen's own decides. An empty array gives false.
            for (String name : activity.getParentClassNamesArray()) {
                try {
                    // A screen that lists itself as a parent does not count as having one.
                    if (Class.forName(name) != activity.getClass())
                        return true;
                } catch (ClassNotFoundException e) {
                    // Not part of this build; try the next one.
                }
            }
            return false;
        }
    }
}
