package com.mivorio.dev137436.app311241;

/** callback listener for changes to audio focus
 *
 */
public interface AudioFocusCallback {
    /**
     * duck is true when playback may continue at lowered volume.
     */
    void onFocusLoss(boolean duck);
    void onFocusGain();
}
