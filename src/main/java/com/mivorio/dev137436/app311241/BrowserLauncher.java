/*
 * Builds a VIEW intent for a URL and hands it to ActivityLauncher.
 */
package com.mivorio.dev137436.app311241;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens a URL in the browser; ActivityNotFoundException reaches the caller.
 */
final class BrowserLauncher {
    private BrowserLauncher() {
    }

    static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // The browsable category limits matches to activities that declare they can be opened from
        // a link.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        ActivityLauncher.launch(context, intent);
    }
}
