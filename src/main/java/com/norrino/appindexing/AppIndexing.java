/*
 * Reports user actions to Firebase App Indexing. startAction and endAction each build a fresh
 * Action from a type plus a nameSpace and path object, pass it to the shared FirebaseUserActions
 * instance, then log the three strings under the AppIndexing tag.
 */
package com.norrino.appindexing;

import android.util.Log;

import com.google.firebase.appindexing.Action;
import com.google.firebase.appindexing.FirebaseUserActions;

public class AppIndexing {
    private String TAG = "AppIndexing";
    private Action getAction(
            String type, String nameSpace,
            String path) {
        // The metadata sets upload to false on every action built here.
        return new Action.Builder(type)
                .setObject(nameSpace, path)
                .setMetadata(new Action.Metadata.Builder().setUpload(false))
                .build();
    }

    public void endAction(
            String type, String nameSpace,
            String path) {
        FirebaseUserActions.getInstance().end(getAction(type, nameSpace, path));
        Log.d(TAG, "endAction: " + type + " " + nameSpace + " " + path);
    }

    public void startAction(
            String type, String nameSpace,
            String path) {
        FirebaseUserActions.getInstance().start(getAction(type, nameSpace, path));

        Log.d(TAG, "startAction: " + type + " " + nameSpace + " " + path);
    }
}
