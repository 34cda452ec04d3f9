/*
 * Checks that requestNotifications, called from a plain background thread, ends with
 * updateNotifications running on the main thread. UnityHost records each call it receives as a
 * string in its calls list.
 */
package com.norrino.calendarplugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.norrino.UnityHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CalendarPluginTest {

    @Test
    public void notificationsUpdateOnTheMainThread() throws Exception {
        UnityHost.start();
        // The caller is a separate thread, so the plugin is not already on the main looper when
        // the request starts.
        Thread caller = new Thread(CalendarPlugin::requestNotifications);
        caller.start();
        caller.join();
        // Joining only waits for the caller thread. Idling the main looper runs whatever that
        // thread left queued there, before the recorded calls are compared.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("updateNotifications on main: true"), UnityHost.calls);
    }
}
