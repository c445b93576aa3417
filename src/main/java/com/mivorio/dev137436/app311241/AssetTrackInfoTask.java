/*
 * Background task for asset tracks: it only closes the descriptors it was given and then hands an
 * empty status to the listener on the main thread through onPostExecute.
 */
package com.mivorio.dev137436.app311241;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Track info of a packaged asset. An asset has no stream status: the descriptor is closed and
 * the result is {@link ShoutcastStatus#empty()}.
 */
public class AssetTrackInfoTask extends AsyncTask<AssetFileDescriptor, Void, ShoutcastStatus> implements Cancelable {
    private final TrackInfoListener listener;

    public AssetTrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastStatus doInBackground(AssetFileDescriptor... descriptors) {
        // Closing happens here so the caller need not; a null array or null entry is skipped and a
        // failing close is ignored.
        if (descriptors != null) {
            for (AssetFileDescriptor fd : descriptors) {
                try {
                    if (fd != null)
                        fd.close();
                } catch (IOException e) {
                    // nothing to read from it anyway
                }
            }
        }
        return ShoutcastStatus.empty();
    }

    @Override
    protected void onPostExecute(ShoutcastStatus status) {
        if (listener != null)
            listener.onTrackInfo(status);
    }
}
