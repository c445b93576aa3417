/*
 * Starts an activity from any context, adding FLAG_ACTIVITY_NEW_TASK when the context is not an
 * Activity, because a non-activity context has no task to start into.
 */
package com.mivorio.dev137436.app311241;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Starts an activity from any context; ActivityNotFoundException reaches the caller.
 */
final class ActivityLauncher {
    private ActivityLauncher() {
    }

    static void launch(Context context, Intent intent) {
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
