package com.norrino.common;

import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

/**
 * Headless fragment that requests the permissions once it is added, reports 1 to the callback when
 * all of them are granted and 0 otherwise, then removes itself.
 */
public class PermissionFragment extends Fragment {

    private static final int RequestCode = 334;

    private final String[] permissions;
    private final int callbackId;
    private final PermissionPlugin.IPermissionsRequestResult callback;

    public PermissionFragment(String[] permissions, int callbackId, PermissionPlugin.IPermissionsRequestResult callback) {
        this.permissions = permissions;
        this.callbackId = callbackId;
        this.callback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestPermissions(permissions, RequestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result, as after an interrupted request, counts as not granted.
        boolean granted = grantResults.length >= 1;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        Log.i(PermissionPlugin.TAG, "permissions granted: " + granted);
        callback.OnPermissionsResult(callbackId, granted ? 1 : 0);
        getFragmentManager().beginTransaction().remove(this).commit();
    }
}
