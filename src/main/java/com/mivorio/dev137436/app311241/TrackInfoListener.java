/*
 * ShoutcastStatusTask delivers its result through this callback; a failed lookup arrives as
 * ShoutcastStatus.empty().
 */
package com.mivorio.dev137436.app311241;

/**
 * Receives the result of a track-info task on the main thread.
 */
public interface TrackInfoListener {
    void onTrackInfo(ShoutcastStatus status);
}
