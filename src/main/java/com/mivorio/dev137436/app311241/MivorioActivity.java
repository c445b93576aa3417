/*
 * Runs the screen lifecycle in a fixed order and calls subclass hooks along the way. onCreate
 * applies the intent's theme before super.onCreate and stores the application context for
 * NetworkState. It then calls setContentView(), installs the toolbar as the action bar, and
 * enables Up only for a detail screen whose parent is reachable. A main-thread handler reports "no
 * toolbar colour" after creation and fires the ad hook once, a second after the first resume.
 * onDestroy drops anything still queued on that handler.
 */
package com.mivorio.dev137436.app311241;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: theme from the intent, content view hook, support Toolbar, Up for reachable
 * detail screens, toolbar title, options menu helper and the delayed ad hook. Analytics is a
 * stand-in: the screen's analytics type and title are only logged.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    private static final String TAG = "MivorioActivity";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean delayedAdLoadPosted;
    private boolean homeAsUp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // The theme must be set before super.onCreate and before the content view is inflated, or
        // the views get the manifest theme.
        if (intent != null && intent.hasExtra("ThemeResourceId"))
            setTheme(intent.getIntExtra("ThemeResourceId", 0));
        super.onCreate(savedInstanceState);
        NetworkState.init(this);
        // Read only by the resume log line.
        homeAsUp = intent != null && intent.getBooleanExtra("HomeAsUp", false);

        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // Layouts without R.id.toolbar keep whatever action bar the theme provides.
            if (toolbar != null)
                setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        // Both hooks default to false, so Up appears only where a subclass opts in;
        // onOptionsItemSelected handles the press.
        if (actionBar != null && isDetailActivity() && isParentReachable())
            actionBar.setDisplayHomeAsUpEnabled(true);

        // No palette library: -1 means no colour. Runs after the subclass onCreate.
        handler.post(new Runnable() {
            @Override
            public void run() {
                onToolbarSwatchReady(-1, -1);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Analytics stand-in: the screen view is only logged.
        Log.d(TAG, "screen " + getActivityTypeForAnalytics() + " / " + getActivityTitleForAnalytics()
                + (homeAsUp ? " (up)" : ""));
        // The flag survives pause and resume, so the hook is scheduled at most once per activity
        // instance; a recreated activity schedules it again.
        if (!delayedAdLoadPosted) {
            delayedAdLoadPosted = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Skips the hook when the screen started finishing during the delay.
                    if (!isFinishing())
                        onDelayedAdLoad();
                }
            }, 1000);
        }
    }

    @Override
    protected void onDestroy() {
        // Drops pending posts so that neither the swatch call nor the ad hook runs on a destroyed
        // activity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up finishes this screen instead of starting the parent, returning to whatever is
            // below it on the back stack.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Sets the layout of the screen; called by onCreate before the toolbar is looked up. */
    protected abstract void setContentView();

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /** True asks for the status bar tinted with the swatch; there is never a swatch here. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        // No parents by default, so ParentReachabilityChecker reports false unless a subclass
        // overrides this.
        return new String[] {};
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Toolbar colours; -1 means none (there is no palette here, so always -1). */
    protected void onToolbarSwatchReady(int swatchColor, int tintColor) {
    }

    public void setToolbarTitle(String title) {
        setTitle(title);
    }

    public void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /** Ad stand-in hook: called once about a second after the first onResume; shows no ad. */
    public void onDelayedAdLoad() {
    }

    /** Finishes an options menu the subclass inflated; without preferences the item is removed. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showPreferences) {
        // Removing an id the menu lacks does nothing, so menus without a preferences item also
        // work.
        if (!showPreferences)
            menu.removeItem(R.id.preferences);
        return super.onCreateOptionsMenu(menu);
    }

    /** Tells whether one of an activity's parent screens is declared in this app. */
    public static class ParentReachabilityChecker {
        public ParentReachabilityChecker() {
        }

        /** The theme family ("material") has no effect. */
        public boolean isReachable(Activity activity, String themeFamily) {
            // Only this base class exposes parent names, so any other activity counts as
            // unreachable.
            if (!(activity instanceof MivorioActivity))
                return false;
            PackageManager pm = activity.getPackageManager();
            for (String name : ((MivorioActivity) activity).getParentClassNamesArray()) {
                // A bare name such as "Main" becomes the package name plus ".Main"; a dotted name
                // is used as given.
                String className = name.indexOf('.') < 0 ? activity.getPackageName() + "." + name : name;
                // Skipping its own class keeps a screen from counting as its own reachable parent.
                if (className.equals(activity.getClass().getName()))
                    continue;
                try {
                    // A successful lookup means the manifest declares that class; the first
                    // declared parent ends the search.
                    pm.getActivityInfo(new ComponentName(activity.getPackageName(), className), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // not declared
                }
            }
            return false;
        }
    }
}
