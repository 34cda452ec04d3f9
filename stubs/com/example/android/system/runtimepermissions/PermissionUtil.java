// Small working replacement for the runtime-permissions sample's PermissionUtil, which no registry serves.
package com.example.android.system.runtimepermissions;

import android.app.Activity;
import android.content.pm.PackageManager;

public abstract class PermissionUtil {

    /**
     * True only when the activity holds every listed permission.
     */
    public static boolean checkPermissions(Activity activity, String[] permissions) {
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
