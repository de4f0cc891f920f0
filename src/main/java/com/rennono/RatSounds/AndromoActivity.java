/*
 * Base class for the app's screens, whose subclasses answer a fixed set of questions through
 * abstract methods that onCreate and onPostCreate call in turn. onCreate has the subclass set its
 * content view first, then finds R.id.toolbar in it and installs it as the action bar when the
 * toolbar is enabled, then shows the up arrow when a parent is reachable. onPostCreate then passes
 * the theme's colorPrimary to onToolbarSwatchReady.
 */
package com.rennono.RatSounds;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: the subclass sets its content view, and its layout's Toolbar becomes
 * the action bar.
 */
abstract class AndromoActivity extends AppCompatActivity {

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Called once the screen's views exist, with the toolbar's background colour and -1 for the
     * highlight, which the screen then takes from the toolbar theme.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int highlightColor) {
    }

    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Must run before the toolbar lookup, since findViewById only finds views of content that
        // is already set.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        // Read after the toolbar step, so this is the toolbar's bar when one was installed,
        // otherwise the theme's own bar, or null when the theme has none.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle bundle) {
        super.onPostCreate(bundle);
        onToolbarSwatchReady(ThemeUtils.getColor(this, R.attr.colorPrimary), -1);
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean inflated) {
        return super.onCreateOptionsMenu(menu);
    }

    static class ParentChecker {
        /**
         * True when the activity's parent class names name another activity of this app.
         */
        boolean isReachable(AndromoActivity activity, String themeName) {
            // A parent counts only when it names a class other than this activity's and the
            // package manager knows it; the first such name returns true, and an empty array gives
            // false.
            String prefix = activity.getPackageName() + ".";
            for (String name : activity.getParentClassNamesArray()) {
                if (!activity.getClass().getName().equals(prefix + name)) {
                    try {
                        activity.getPackageManager().getActivityInfo(new ComponentName(activity, prefix + name), 0);
                        return true;
                    } catch (PackageManager.NameNotFoundException e) {
                        // not an activity of this app
                    }
                }
            }
            return false;
        }
    }
}
