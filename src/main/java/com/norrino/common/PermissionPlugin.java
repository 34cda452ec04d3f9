/*
 * Checks and requests Android runtime permissions for the Unity player's current activity. A
 * request is handed to a PermissionFragment, which gets the permissions, the callbackId and the
 * callback and is added to that activity's fragment manager.
 */
package com.norrino.common;

import android.app.Activity;
import android.app.FragmentManager;
import android.util.Log;

import com.example.android.system.runtimepermissions.PermissionUtil;
import com.unity3d.player.UnityPlayer;

@SuppressWarnings("unused")
public class PermissionPlugin  {

    public static final String TAG = "Permission";

    public boolean hasPermissions(String[] permissions) {
        return PermissionUtil.checkPermissions(UnityPlayer.currentActivity, permissions);
    }

    public void requestPermissions(String[] permissions, int callbackId, IPermissionsRequestResult callback) {
        // An empty array or a null callback returns at once, and the caller gets no callback at
        // all.
        if (permissions.length < 1) {
            return;
        }
        if (callback == null) {
            return;
        }
        try {
            Activity activity = UnityPlayer.currentActivity;
            FragmentManager manager = activity.getFragmentManager();
            PermissionFragment permissionFragment = new PermissionFragment(permissions, callbackId, callback);
            manager.beginTransaction().add(0, permissionFragment).commit();
        } catch(Exception e) {
            Log.i(TAG, (String.format("unable to request permission: %s", e.getMessage())));
            // If the fragment cannot be added, the callback still fires with result 0 and the
            // caller's callbackId.
            callback.OnPermissionsResult(callbackId, 0);
        }
    }

    interface IPermissionsRequestResult {
        void OnPermissionsResult(int callbackId, int result);
    }
}
