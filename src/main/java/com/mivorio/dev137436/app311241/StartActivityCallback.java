/*
 * Fixes an activity and an intent at construction so code that accepts only a Runnable can launch
 * that intent later.
 */
package com.mivorio.dev137436.app311241;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an activity when run (the callback an interstitial ad runs when it closes).
 */
public class StartActivityCallback implements Runnable {
    private final Activity activity;
    private final Intent intent;

    public StartActivityCallback(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        // Runs on whichever thread calls run; the activity is held strongly until then.
        activity.startActivity(intent);
    }
}
