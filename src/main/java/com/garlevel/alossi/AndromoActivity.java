/*
 * Base screen that subclasses set up through abstract hooks. onCreate calls the setContentView()
 * hook first. Then, when the toolbar is enabled, it makes R.id.toolbar the action bar and shows
 * the up arrow only if isParentReachable(). onPostCreate reports the theme's colorPrimary with
 * text colour -1 and posts onDelayedAdLoad to the thread's message queue. Pressing up starts the
 * first loadable class from getParentClassNamesArray and finishes this screen.
 */
package com.garlevel.alossi;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toolbar;

/**
 * The base of the app's screens: sets the screen's layout through the setContentView() hook,
 * makes the layout's toolbar the action bar, leads the up button to the parent screen and tells
 * the screen when its toolbar colours are known and when ads may be loaded.
 */
public abstract class AndromoActivity extends FragmentActivity {

    /** Tells whether one of a screen's parent screens exists in this app. */
    public static class ParentReachability {

        /**
         * The style argument is not read; the result depends only on whether some listed class
         * name loads.
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            return getParentClass(activity) != null;
        }

        /**
         * Walks the names in array order and returns the first that Class.forName can load,
         * skipping names that have no class. For names {X, Y} where X has no class, Y's class is
         * returned. The result is null when none loads or the array is empty.
         */
        static Class<?> getParentClass(AndromoActivity activity) {
            for (String name : activity.getParentClassNamesArray()) {
                try {
                    return Class.forName(name);
                } catch (ClassNotFoundException e) {
                    // try the next one
                }
            }
            return null;
        }
    }

    protected abstract boolean isDetailActivity();

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /** Called with the toolbar's colour and text colour; -1 means none is known. */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    /** Called once the screen has started, when ads may be loaded. */
    public void onDelayedAdLoad() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place before findViewById below, or the toolbar lookup finds
        // nothing.
        setContentView();
        if (isToolbarEnabled()) {
            // If there is no toolbar, the window's own action bar, if any, stays in place, and the
            // up setting below still applies to it.
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setActionBar(toolbar);
            }
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
        // Posting defers onDelayedAdLoad until the messages already queued have run. The
        // isFinishing check skips it if the screen was closed in the meantime.
        new Handler().post(new Runnable() {
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    public void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * The inflater and flag are not used; this only forwards the menu to the framework's default.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled here only when isParentReachable() is true; any other item, or up without a
        // parent, goes to the framework.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Class<?> parent = ParentReachability.getParentClass(this);
            Intent intent = new Intent(this, parent);
            // CLEAR_TOP brings back a parent instance already in the task and drops the screens
            // above it instead of stacking a new copy. finish() also removes this screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
