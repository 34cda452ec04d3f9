/*
 * Declares the Java side of the native CalendarPluginJNI library, which the static initializer
 * loads when the class is first initialized, before any native method here can be called.
 */
package com.norrino.calendarplugin;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class CalendarPlugin {
    static  {
        System.loadLibrary("CalendarPluginJNI");
    }

    public static native void initialize(Context applicationContext);
    public static native void testPlatformMethods();
    public static native void testPlatformAsyncMethods();
    public static native void testLocalizationMethods();
    public static native void initializeCalculator(String locale, String languageCode, String latitude, String longitude);

    private static native void updateNotifications();
    public static void requestNotifications()
    {
        // The handler is bound to the main looper, so updateNotifications runs later on the main
        // thread, whatever thread calls this.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                updateNotifications();
            }
        });
    }
}
