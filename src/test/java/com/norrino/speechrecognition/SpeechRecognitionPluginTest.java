/*
 * Robolectric tests for SpeechRecognitionPlugin, run against an activity from UnityHost.start().
 * One test checks that Available becomes true once the package manager lists a service whose
 * intent filter names RecognitionService.SERVICE_INTERFACE. The other starts recognition and fires
 * partial results, results and an error through Robolectric's ShadowSpeechRecognizer. It then
 * compares UnityHost.calls with the expected list of strings, in the order the events were fired.
 */
package com.norrino.speechrecognition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.norrino.UnityHost;
import com.norrino.applicationactivity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SpeechRecognitionPluginTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        // Each test gets its activity from UnityHost.start() before it runs.
        activity = UnityHost.start();
    }

    /**
     * Puts the texts as a string list under RESULTS_RECOGNITION, the key the recognizer's results
     * are read from. For example, matches("hello", "yellow") carries [hello, yellow], and
     * matches() with no texts carries an empty list.
     */
    private static Bundle matches(String... texts) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(texts)));
        return bundle;
    }

    @Test
    public void availableOnlyWithARecognitionService() throws Exception {
        // Robolectric's package manager starts with no recognition service, so Available must be
        // false here.
        assertFalse(SpeechRecognitionPlugin.Available(activity));

        ComponentName service = new ComponentName("com.example.recognizer", "com.example.recognizer.Service");
        // Both steps are needed: the service must be known to the package manager, and its intent
        // filter must name the recognition interface, or the lookup still finds nothing.
        shadowOf(activity.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(activity.getPackageManager()).addIntentFilterForService(service,
                new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        assertTrue(SpeechRecognitionPlugin.Available(activity));
    }

    @Test
    public void recognitionReachesTheNativeCallbacks() {
        SpeechRecognitionPlugin plugin = SpeechRecognitionPlugin.getInstance(activity);
        plugin.Start("en-US");
        // The latest recognizer is the one the plugin created in Start, so this line only works
        // after Start. The language passed to Start is expected in the intent's EXTRA_LANGUAGE.
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertEquals("en-US", recognizer.getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));

        recognizer.triggerOnPartialResults(matches("hel"));
        recognizer.triggerOnResults(matches("hello", "yellow"));
        // A Bundle without the results key is expected to arrive as an empty result list,
        // OnRecognitionResult[], and not as a failure.
        recognizer.triggerOnResults(new Bundle());
        // ERROR_NO_MATCH has the value 7 in Android, which is why the expected entry reads
        // OnRecognitionError(7).
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        plugin.Stop();

        // The list follows the trigger order, and Stop adds no entry of its own.
        assertEquals(Arrays.asList("OnPartialRecognitionResult[hel]", "OnRecognitionResult[hello, yellow]",
                "OnRecognitionResult[]", "OnRecognitionError(7)"), UnityHost.calls);
    }
}
