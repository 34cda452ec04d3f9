/*
 * Keeps asking for READ_EXTERNAL_STORAGE through one headless fragment attached to the Unity
 * player's current activity. checkPermissionsAndShowAlert reports a grant, or it shows a dialog
 * whose OK button issues the system request. The answer comes to onRequestPermissionsResult, and
 * onResume checks again when the user returns, for example from the settings screen. Each of these
 * paths dismisses the dialog once the permission is granted. Otherwise it shows the OK dialog
 * again while the system will still prompt, and the settings dialog when it will not. Cancelling
 * either dialog finishes the activity.
 */
package com.norrino.common.obbaccesspermissionplugin;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.unity3d.player.UnityPlayer;

public class ObbPermissionFragment
        extends Fragment {

    /**
     * Request code sent with the permission request from the OK dialog.
     */
    public static final int RequestCode = 333;
    public static final String TAG = "ObbPermission";
    /**
     * Single instance, used by getInstance and by the OK button's handler, which requests the
     * permission through it.
     */
    static ObbPermissionFragment instance;
    public static ObbPermissionFragment getInstance() {
        if (instance == null) {
            instance = new ObbPermissionFragment();
            // Attaching happens only when the instance is first created. If no activity exists
            // then, the instance is still returned unattached and mActivity stays null.
            instance.InitObbPermissionFragment();
        }
        return instance;
    }

    private Activity mActivity;
    /**
     * The last dialog built. It is kept so that a grant found in onResume, in the permission
     * result or by a fresh check can dismiss it.
     */
    AlertDialog alert;

    /**
     * Set before a dialog is posted to the UI thread and cleared by its button or by cancelling.
     * While it is set, no further dialog is shown.
     */
    private boolean alertIsShowing = false;
    /**
     * Marks that the permission was found missing, so onResume reopens a dialog.
     */
    private boolean shouldShowAlert = false;

    public void InitObbPermissionFragment() {
        mActivity = UnityPlayer.currentActivity;
        if (mActivity != null) {
            android.app.FragmentManager manager = mActivity.getFragmentManager();
            // Added by tag with no container, so the fragment has no view and only receives
            // lifecycle and permission-result callbacks.
            manager.beginTransaction().add(this, "PermissionFragment").commit();
        } else {
            Log.e(TAG, "InitPermissionFragment failed. Context is null");
        }
    }

    void ShowAlertAllow() {
        try {
            Resources resources = getResources();

            // The app's name is looked up by resource name in the activity's package and inserted
            // into the message's format string.
            int stringId = resources.getIdentifier("app_name", "string", mActivity.getPackageName());
            final String app_name = resources.getString(stringId);
            final String message = String.format(resources.getString(R.string.ObbAccessPermissionMessage), app_name);
            final String buttonTitle = resources.getString(android.R.string.ok);

            // Checked and set on the calling thread before posting, so repeated calls made before
            // the UI thread runs still queue only one dialog.
            if (!alertIsShowing) {
                alertIsShowing = true;

                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                        builder.setMessage(message)
                                .setCancelable(true)
                                .setPositiveButton(buttonTitle, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        Log.i(TAG, "shouldShowAlert = false");
                                        shouldShowAlert = false;
                                        alertIsShowing = false;
                                        // The request goes through the shared instance, and its
                                        // answer arrives in onRequestPermissionsResult.
                                        instance.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, RequestCode);
                                    }
                                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Log.i(TAG, "Cancel dialog.");
                                if (alert != null) {
                                    alert.dismiss();
                                }
                                // Cancelling, for example with back, ends the activity instead of
                                // letting it continue without the permission.
                                mActivity.finish();
                                alertIsShowing = false;
                            }
                        });
                        alert = builder.create();
                        alert.show();
                        Log.i(TAG, "Show dialog with ok.");
                    }
                });
            }

        } catch (Exception e) {
            Log.e(TAG, e.getStackTrace() + " " + e.getMessage());
        }
    }

    void ShowAlertSettings() {
        try {
            Resources resources = getResources();

            int stringId = resources.getIdentifier("app_name", "string", mActivity.getPackageName());
            final String app_name = resources.getString(stringId);
            final String message = String.format(resources.getString(R.string.ObbAccessPermissionMessage), app_name);
            // Same message as the OK dialog. Only the button differs: it opens this app's system
            // settings page, where the permission can be granted by hand.
            final String buttonTitle = resources.getString(R.string.ObbAccessPermissionSettingsButton);

            if (!alertIsShowing) {
                alertIsShowing = true;

                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                        builder.setMessage(message)
                                .setCancelable(true)
                                .setPositiveButton(buttonTitle, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        alertIsShowing = false;
                                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        Uri uri = Uri.parse("package:" + mActivity.getPackageName());
                                        intent.setData(uri);
                                        // Started from the fragment. When the user comes back,
                                        // onResume checks the permission again.
                                        startActivity(intent);
                                    }
                                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Log.i(TAG, "Cancel dialog.");
                                if (alert != null) {
                                    alert.dismiss();
                                }
                                mActivity.finish();
                                alertIsShowing = false;
                            }
                        });
                        alert = builder.create();
                        alert.show();
                        Log.i(TAG, "Show dialog with settings.");
                    }
                });
            }
        } catch (Exception e) {
            Log.e(TAG, e.getStackTrace() + " " + e.getMessage());
        }
    }

    public boolean alertIsShowing() {
        return alertIsShowing;
    }

    public boolean checkPermissionsAndShowAlert() {
        // If granted, any dialog is dismissed and the method returns true. Otherwise it shows the
        // OK dialog and returns false.
        if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            if (alert != null) {
                Log.i(TAG, "Dismiss dialog. Permission granted.");
                alert.dismiss();
            }
            return true;
        }
        shouldShowAlert = true;
        Log.i(TAG, "shouldShowAlert == " + shouldShowAlert);
        if(shouldShowAlert) {
            ShowAlertAllow();
        }
        return false;
    }

    @Override
    public void onDetach() {
        Log.i(TAG, "onDetach");
        super.onDetach();
    }

    @Override
    public void onPause() {
        Log.i(TAG, "onPause");
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.e(TAG, "onRequestPermissionsResult" + requestCode);
        // A grant needs at least one result, with every result granted. An empty array, as the
        // system passes when a request is interrupted, counts as denied.
        boolean granted = grantResults.length >= 1;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }

        if (granted) {
            Log.i(TAG, "Permission granted.");
            if (alert != null) {
                Log.i(TAG, "Dismiss dialog on Resume. Permission granted.");
                alert.dismiss();
            }
        } else {
            // Set so that onResume shows a dialog again if the permission is still missing.
            shouldShowAlert = true;
            Log.i(TAG, "Permission NOT granted.");

            // without a rationale the user chose "don't ask again", so only the settings screen helps
            if (shouldShowRequestPermissionRationale(mActivity, permissions)) {
                Log.i(TAG, "shouldShowRequestPermissionRationale");
                ShowAlertAllow();
            } else {
                Log.i(TAG, "not shouldShowRequestPermissionRationale");
                ShowAlertSettings();
            }

        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        Log.i(TAG, "onResume");
        if (mActivity != null) {
            Log.i(TAG, "mActivity != null");
            if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {

                if (alert != null) {
                    Log.i(TAG, "Dismiss dialog on Resume. Permission granted.");
                    alert.dismiss();
                }
            } else if (shouldShowAlert) {
                Log.i(TAG, "no permissions shouldShowAlert");
                // Same choice as after a denial: the OK dialog while the system will still prompt,
                // the settings dialog otherwise.
                if (shouldShowRequestPermissionRationale(mActivity, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE})) {
                    ShowAlertAllow();
                } else {
                    ShowAlertSettings();
                }
            }
        } else {
            Log.i(TAG, "mActivity == null");
        }

        super.onResume();
    }

    @Override
    public void onStop() {
        Log.i(TAG, "onStop");
        super.onStop();
    }

    public boolean shouldShowRequestPermissionRationale(@NonNull Activity activity, @NonNull String[] permissions){
        // An empty array gives false, which both callers turn into the settings dialog.
        if (permissions.length < 1) {
            return false;
        }
        for (String permission : permissions) {
            // Returns true as soon as any one permission would show a rationale, and false only
            // when none does.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                continue;
            }
            return true;
        }
        return false;
    }
}
