/*
 * Forwards screenshot events to native code on Android 14 (UPSIDE_DOWN_CAKE) and later. One shared
 * instance holds a context and a screen-capture callback that calls the native OnTakeScreenshot
 * with an empty string. register and unregister attach and detach that callback on the context,
 * which must be an Activity. On older versions no callback is created, and register and unregister
 * do nothing.
 */
package com.norrino.applicationactivity;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

public class ApplicationActivity {

    private Context mContext;
    private Activity.ScreenCaptureCallback screenCaptureCallback;

    private static ApplicationActivity mInstance;

    private ApplicationActivity(Context context) {
        mContext = context;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            screenCaptureCallback = () -> {
                OnTakeScreenshot("");
            };
        }
    }

    /**
     * The instance is created on the first call only, so later calls get the first caller's
     * context and ignore their own.
     */
    static public ApplicationActivity getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new ApplicationActivity(context);
        }
        return mInstance;
    }

    native void OnTakeScreenshot(String button);

    void register() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // This cast throws ClassCastException if the instance was made with a non-Activity
            // context.
            Activity activity = (Activity) mContext;
            activity.registerScreenCaptureCallback(activity.getMainExecutor(),
                    screenCaptureCallback);
        }
    }

    void unregister() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            Activity activity = (Activity) mContext;
            // This needs the same callback object given to register, which is why it is kept in a
            // field.
            activity.unregisterScreenCaptureCallback(screenCaptureCallback);
        }
    }

}
