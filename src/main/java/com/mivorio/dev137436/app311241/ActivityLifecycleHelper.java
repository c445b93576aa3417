/*
 * Ad hooks the screens call when they load and stop; every method body is empty, so calls may come
 * in any order and nothing on screen changes.
 */
package com.mivorio.dev137436.app311241;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network: loads no ad, the ad container is left empty.
 */
final class ActivityLifecycleHelper {
    private ActivityLifecycleHelper() {
    }

    static void loadAd(Activity activity, LinearLayout container) {
    }

    static void loadAdWithOptions(Activity activity, LinearLayout container, AdConfig.AdAlignment alignment, boolean suppressAdMob) {
    }

    static void onActivityStop(Activity activity) {
    }
}
