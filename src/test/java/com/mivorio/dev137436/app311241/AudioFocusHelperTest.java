/*
 * Checks, under Robolectric's shadow AudioManager, that AudioFocusHelper registers itself as the
 * focus listener on the music stream and turns focus changes into calls on its callback. The
 * recording callback appends one string per call to a shared list, so a test compares the whole
 * sequence of losses and gains in one assertion. The second test sets the shadow's next request
 * response to show which results the helper counts as success, and how it answers null requests.
 */
package com.mivorio.dev137436.app311241;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;

@RunWith(RobolectricTestRunner.class)
public class AudioFocusHelperTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final ShadowAudioManager audio =
            shadowOf((AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE));
    /**
     * Filled by the callback below in call order; JUnit makes a new instance per test, so each
     * test starts with an empty list.
     */
    private final List<String> calls = new ArrayList<>();
    private final AudioFocusCallback callback = new AudioFocusCallback() {
        @Override
        public void onFocusLoss(boolean duck) {
            calls.add("loss duck=" + duck);
        }

        @Override
        public void onFocusGain() {
            calls.add("gain");
        }
    };

    @Test
    public void focusChangesReachTheCallbackWithTheDuckFlag() {
        AudioFocusHelper helper = new AudioFocusHelper(ctx, callback);
        assertTrue(helper.requestFocus(AudioManager.AUDIOFOCUS_GAIN));
        // The shadow keeps the last request made, so the listener read here is the one
        // requestFocus passed to AudioManager.
        AudioManager.OnAudioFocusChangeListener listener = audio.getLastAudioFocusRequest().listener;
        assertSame(helper, listener);
        assertEquals(AudioManager.STREAM_MUSIC, audio.getLastAudioFocusRequest().streamType);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        // AUDIOFOCUS_LOSS and LOSS_TRANSIENT both give duck=false, only LOSS_TRANSIENT_CAN_DUCK
        // gives true, and GAIN_TRANSIENT adds nothing: only AUDIOFOCUS_GAIN is reported as a gain.
        assertEquals(List.of("loss duck=false", "loss duck=false", "loss duck=true", "gain"), calls);
        assertTrue(helper.abandonFocus());
        assertSame(helper, audio.getLastAbandonedAudioFocusListener());
        // A helper built with a null callback must take a focus change without throwing; the test
        // passes as long as nothing is raised.
        new AudioFocusHelper(ctx, null).onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
    }

    @Test
    public void requestResultsCountGrantedAndDelayedAsSuccess() {
        AudioFocusHelper helper = new AudioFocusHelper(ctx, callback);
        AudioFocusRequest request = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setOnAudioFocusChangeListener(helper).build();
        // The same request answered first DELAYED, then FAILED: the helper returns true for the
        // first and false for the second.
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_DELAYED);
        assertTrue(helper.requestFocusRequest(request));
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        assertFalse(helper.requestFocusRequest(request));
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_DELAYED);
        // Through requestFocus a DELAYED response is expected to give false, unlike
        // requestFocusRequest above.
        assertFalse(helper.requestFocus(AudioManager.AUDIOFOCUS_GAIN));
        // Null requests return false for both request and abandon rather than throwing.
        assertFalse(helper.requestFocusRequest(null));
        assertFalse(helper.abandonFocusRequest(null));
    }
}
