/*
 * Constants and a guard for banner display: slide directions, and a check that an activity exists
 * and is not finishing.
 */
package com.mivorio.dev137436.app311241;

import android.app.Activity;

/**
 * Stand-in for the banner/ad library's constants: slide directions and the activity check
 * that SlideBanner uses before it schedules a hide. Shows no ad itself.
 */
public final class Banners {
    public enum AdStyle { DOWN, UP }

    public static final class ActivityCheck {
        static boolean check(Activity a) {
            return a != null && !a.isFinishing();
        }
    }
}
