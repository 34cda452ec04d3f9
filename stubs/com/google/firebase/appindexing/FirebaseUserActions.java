// Stand-in for Firebase App Indexing's FirebaseUserActions, a Google service not served here: it
// logs each action it receives.
package com.google.firebase.appindexing;

import android.util.Log;

public class FirebaseUserActions {
    public static final String TAG = "FirebaseUserActions";
    private static FirebaseUserActions instance;

    public static synchronized FirebaseUserActions getInstance() {
        if (instance == null) {
            instance = new FirebaseUserActions();
        }
        return instance;
    }

    public void start(Action action) {
        Log.i(TAG, "start " + action);
    }

    public void end(Action action) {
        Log.i(TAG, "end " + action);
    }
}
