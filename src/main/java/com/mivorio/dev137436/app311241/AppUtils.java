/*
 * Looks up display labels for the app and its screens through PackageManager. getActivityTitle
 * resolves a screen listed by simple class name in the activity_000_classes array, then falls back
 * to the calling activity's title and finally to the application label; getDefaultIconRes and
 * getAppName read the ApplicationInfo directly.
 */
package com.mivorio.dev137436.app311241;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Names and icons of the app and of its screens.
 */
final class AppUtils {
    private AppUtils() {
    }

    /** Label of the screen at index in activity_000_classes; else this activity's title or the app name. */
    static String getActivityTitle(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classes.length) {
            PackageManager pm = context.getPackageManager();
            try {
                // The array holds class names relative to the package, so the component is the
                // package name, a dot and the entry; its manifest label is loaded and returned.
                return pm.getActivityInfo(new ComponentName(context.getPackageName(),
                        context.getPackageName() + "." + classes[index]), 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // fall through
            }
        }
        // Reached when the index is out of range or no such component is declared; a context that
        // is not an Activity goes straight to the app label.
        if (context instanceof Activity && ((Activity) context).getTitle() != null)
            return ((Activity) context).getTitle().toString();
        return getAppName(context, 0);
    }

    static int getDefaultIconRes(Context context) {
        return context.getApplicationInfo().icon;
    }

    /** The application label; the icon id is accepted and not used. */
    static String getAppName(Context context, int iconRes) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
