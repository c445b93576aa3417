/*
 * Receives broadcasts and ignores them, since onReceive returns at once without reading the
 * context or intent.
 */
package com.mivorio.dev137436.app311241;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
