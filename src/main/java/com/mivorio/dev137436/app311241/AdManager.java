/*
 * Ad calls the audio screens make: the banner and restart hooks do nothing, while showInterstitial
 * runs the callback on the caller's thread before it returns.
 */
package com.mivorio.dev137436.app311241;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in of the ad library used by the audio screens: shows no ad. Banner containers stay
 * empty and an interstitial runs its callback at once, so the screen it guards opens.
 */
public final class AdManager {
    private AdManager() {
    }

    static void loadBanner(Activity activity, LinearLayout container) {
    }

    static void showInterstitial(Activity activity, StartActivityCallback callback) {
        callback.run();
    }

    static void onRestart() {
    }
}
