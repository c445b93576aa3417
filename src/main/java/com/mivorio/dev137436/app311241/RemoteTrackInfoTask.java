package com.mivorio.dev137436.app311241;

import android.os.AsyncTask;

/**
 * Track info of a remote file. A file has no stream status, so the result is always
 * {@link ShoutcastStatus#empty()} and the screen shows the item's own fields.
 */
public class RemoteTrackInfoTask extends AsyncTask<String, Void, ShoutcastStatus> implements Cancelable {
    private final TrackInfoListener listener;

    public RemoteTrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastStatus doInBackground(String... urls) {
        return ShoutcastStatus.empty();
    }

    @Override
    protected void onPostExecute(ShoutcastStatus status) {
        if (listener != null)
            listener.onTrackInfo(status);
    }
}
