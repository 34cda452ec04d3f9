/*
 * Checks TextToSpeechPlugin on Robolectric's TextToSpeech shadow. start creates the engine, and
 * the test fires its init listener by hand. The plugin counts as started only if the default
 * locale is available. speak flushes the queue and passes the stored volume clamped to 1, and
 * stop, like a failed start, shuts the engine down.
 */
package com.norrino.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;

import com.norrino.UnityHost;
import com.norrino.applicationactivity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class TextToSpeechPluginTest {
    private MainActivity activity;
    private TextToSpeechPlugin plugin;

    @Before
    public void setUp() {
        activity = UnityHost.start();
        // The plugin is a shared instance, so volume and state from one test can carry into the
        // next unless stop runs.
        plugin = TextToSpeechPlugin.getInstance();
    }

    private ShadowTextToSpeech startAndInit() {
        assertTrue(plugin.start(activity));
        // The engine the plugin just created is the last TextToSpeech instance; its init listener
        // is fired with SUCCESS to finish setup.
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return engine;
    }

    @Test
    public void speaksWithTheClampedVolumeOnceStarted() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        // Set before start, the volume is kept and later clamped: 1.5 becomes 1.
        plugin.setVolume(1.5f);
        ShadowTextToSpeech engine = startAndInit();

        assertTrue(plugin.isStarted());
        assertTrue(plugin.speak("Hello sky"));
        assertEquals("Hello sky", engine.getLastSpokenText());
        // QUEUE_FLUSH drops anything still being spoken for the new text.
        assertEquals(TextToSpeech.QUEUE_FLUSH, engine.getQueueMode());
        assertEquals(1f, ShadowTextToSpeech.getLastParams().getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME), 0f);

        plugin.stop();
        assertFalse(plugin.isStarted());
        assertTrue(engine.isShutdown());
    }

    @Test
    public void aLanguageTheEngineLacksLeavesItNotStarted() {
        // Without the default locale marked available, init succeeds but the language check fails.
        ShadowTextToSpeech engine = startAndInit();

        assertFalse(plugin.isStarted());
        assertFalse(plugin.speak("Hello sky"));
        // The failed language check shuts the engine down, so speak refuses.
        assertTrue(engine.isShutdown());
    }
}
