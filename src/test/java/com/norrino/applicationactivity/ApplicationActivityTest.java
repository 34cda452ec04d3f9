/*
 * Checks that the plugin's registered screen-capture callback sends OnTakeScreenshot with an empty
 * argument to native code, and that nothing is sent after unregister.
 */
package com.norrino.applicationactivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.norrino.UnityHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ApplicationActivityTest {

    /** Plays the system reporting a screen capture to the activity's registered callbacks. */
    private static void reportScreenCapture(Activity activity) throws Exception {
        // Reaches the activity's private screen-capture handler and its observer by reflection,
        // calls onScreenCaptured, and idles the main looper so that posted callbacks run before
        // the assertions.
        Field handlerField = Activity.class.getDeclaredField("mScreenCaptureCallbackHandler");
        handlerField.setAccessible(true);
        Object handler = handlerField.get(activity);
        Field observerField = handler.getClass().getDeclaredField("mObserver");
        observerField.setAccessible(true);
        Object observer = observerField.get(handler);
        observer.getClass().getMethod("onScreenCaptured").invoke(observer);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void screenshotReachesNativeUntilUnregistered() throws Exception {
        MainActivity activity = UnityHost.start();
        ApplicationActivity plugin = ApplicationActivity.getInstance(activity);

        plugin.register();
        reportScreenCapture(activity);
        // The shadow wraps the argument in parentheses, so the empty argument shows as ().
        assertEquals(Arrays.asList("OnTakeScreenshot()"), UnityHost.calls);

        plugin.unregister();
        // Cleared so that the second assertion sees only calls made after unregister.
        UnityHost.calls.clear();
        reportScreenCapture(activity);
        assertEquals(Collections.emptyList(), UnityHost.calls);
    }
}
