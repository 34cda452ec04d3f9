// Stand-in for the au Market licensing client (ALMLClient), which no registry serves. It stands in
// for a licence server and always refuses: every authorization answers ALML_AUTH_ERROR.
package com.kddi.market.alml.lib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Map;

public class ALMLClient {
    public static final String TAG = "ALMLClient";
    public static final int ALML_AUTH_ERROR = -4;

    public interface IALMLClientCallback {
        void onAuthorizeLicenseResult(int resultCode, String signature, String signedDate, Map<String, Object> extra);
    }

    /** Answers 0, bound. */
    public int bind(Context context) {
        return 0;
    }

    public void unbind() {
    }

    public void clearCache(Context context) {
    }

    /**
     * The seed and cacheTime only reach the log, and no licence check is made. The callback
     * therefore always receives null for the signature, the signed date and the extras.
     */
    public void authorizeLicense(String packageName, IALMLClientCallback callback, long cacheTime, String seed) {
        Log.i(TAG, "authorizeLicense " + packageName + " with cache time " + cacheTime);
        refuse(callback);
    }

    public void authorizeLicense(String packageName, IALMLClientCallback callback, String seed) {
        Log.i(TAG, "authorizeLicense " + packageName);
        refuse(callback);
    }

    private void refuse(final IALMLClientCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onAuthorizeLicenseResult(ALML_AUTH_ERROR, null, null, null);
            }
        });
    }
}
