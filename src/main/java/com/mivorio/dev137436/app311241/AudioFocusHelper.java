/*
 * Wraps the system AudioManager so a player can request and give up audio focus and hear about
 * focus changes through an AudioFocusCallback. There are two request styles: the stream-based
 * calls, which pass this helper as the focus listener, and the AudioFocusRequest calls for API 26
 * and later. Each style returns true on success. onAudioFocusChange turns the system's focus codes
 * into gain or loss calls on the callback.
 */
package com.mivorio.dev137436.app311241;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.support.annotation.RequiresApi;

public final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    AudioManager audioManager;
    AudioFocusCallback callback;

    public AudioFocusHelper(final Context ctx, AudioFocusCallback callback) {
        audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        this.callback = callback;
    }

    public boolean abandonFocus() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
                audioManager.abandonAudioFocus(this);
    }

    /**
     * Asks for focus on the music stream with the given duration hint. Only an immediate grant
     * counts as success.
     */
    public boolean requestFocus(int flags) {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.requestAudioFocus(this,
                AudioManager.STREAM_MUSIC, flags);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public boolean requestFocusRequest(AudioFocusRequest focusRequest) {
        if (focusRequest != null) {
            final int res = audioManager.requestAudioFocus(focusRequest);
            // A delayed grant also counts as success, because the system gives focus later through
            // the request's own listener.
            return res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
                    || res == AudioManager.AUDIOFOCUS_REQUEST_DELAYED;
        }
        return false;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public boolean abandonFocusRequest(AudioFocusRequest focusRequest) {
        if (focusRequest != null) {
            return AudioManager.AUDIOFOCUS_REQUEST_GRANTED
                    == audioManager.abandonAudioFocusRequest(focusRequest);
        }
        return false;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // With no callback, focus changes are dropped quietly.
        if (callback == null)
            return;
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                callback.onFocusGain();
                break;
            // Permanent and transient losses both report duck=false. Only CAN_DUCK reports true.
            // Other codes, such as transient gains, fall to the default and are ignored.
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                callback.onFocusLoss(false);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                callback.onFocusLoss(true);
                break;
            default:
                break;
        }
    }
}
