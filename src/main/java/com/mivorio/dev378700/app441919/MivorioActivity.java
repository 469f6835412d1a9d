/*
 * Abstract base activity. onCreate lets the subclass set its layout first. If the subclass enables
 * a toolbar and the layout contains R.id.toolbar, it installs that toolbar as the support action
 * bar. It then shows the Up arrow for detail screens or screens with a reachable parent. Up is
 * handled by finishing the screen. The abstract methods are answered by each subclass, while
 * onDelayedAdLoad and onToolbarSwatchReady are empty hooks to override.
 */
package com.mivorio.dev378700.app441919;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the player screens: it sets the screen's content view, puts the toolbar in place of the
 * action bar and loads the ad banner once the screen is up.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    /** Tells whether any of a screen's parent classes is an activity of this app. */
    public static class ParentChecker {
        /**
         * Null until the first isReachable call, then holds the cached answer.
         */
        private Boolean reachable;

        public ParentChecker() {
        }

        /** The answer is computed once, since a screen class keeps one checker. */
        public boolean isReachable(MivorioActivity activity, String tag) {
            if (reachable == null) {
                boolean found = false;
                for (String name : activity.getParentClassNamesArray()) {
                    try {
                        // getActivityInfo throws NameNotFoundException when no such component is
                        // declared for this app, so the first declared name ends the search.
                        activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                        found = true;
                        break;
                    } catch (PackageManager.NameNotFoundException e) {
                        // not an activity of this app
                    }
                }
                reachable = found;
            }
            return reachable;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before findViewById, which searches the layout set here.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar bar = getSupportActionBar();
                // Detail screens get the Up arrow even when no parent activity is reachable.
                if (bar != null && (isParentReachable() || isDetailActivity())) {
                    bar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
        // The posted Runnable runs on the main thread only after onCreate and the current
        // lifecycle work have returned. The isFinishing check skips the hook when finish() was
        // called in the meantime.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected void setToolbarTitle(int titleResId) {
        // Falls back to the window title when no support action bar was installed, for example
        // with the toolbar disabled.
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setTitle(titleResId);
        } else {
            setTitle(titleResId);
        }
    }

    /** Ends a screen's own menu set-up; the base adds no items of its own. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean onlyDelta) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's Up arrow arrives as android.R.id.home. Finishing returns to whatever
        // screen lies below in the task.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Called once after creation, when the screen is laid out. */
    public void onDelayedAdLoad() {
    }

    /** The toolbar colour once known; -1 means no colour. */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Class names that ParentChecker looks up as components of this app's package, in order.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();
}
