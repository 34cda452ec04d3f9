/*
 * Walks ObbPermissionFragment through its storage-permission dialogs. A check without the
 * permission returns false and shows an explanation dialog. Its positive button starts the
 * permission request. A denial without rationale leads to a Settings dialog that opens the app's
 * details screen, and a denial with rationale shows a new dialog with an OK button. Once the
 * permission is granted, the check returns true and the dialog is closed.
 */
package com.norrino.common.obbaccesspermissionplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.norrino.UnityHost;
import com.norrino.applicationactivity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ObbPermissionFragmentTest {
    private static final String STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE;

    private MainActivity activity;
    private ObbPermissionFragment fragment;

    @Before
    public void setUp() {
        activity = UnityHost.start();
        fragment = ObbPermissionFragment.getInstance();
        // The shared fragment is attached through the main looper, so it runs before the fragment
        // is used.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog latestDialog() {
        // Each step checks the newest dialog, since the fragment replaces dialogs rather than
        // reusing them.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void clickPositive() {
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling after the click runs what the button queued, such as the permission request or
        // the settings launch.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void allowThenDenialLeadsToTheSettingsScreen() {
        assertFalse(fragment.checkPermissionsAndShowAlert());
        assertTrue(fragment.alertIsShowing());
        assertEquals("Plugins needs access to storage to read its data files.",
                shadowOf(latestDialog()).getMessage().toString());

        clickPositive();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(STORAGE, request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)[0]);

        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_DENIED}));
        // A plain denial, with no rationale to show, turns the dialog's positive button into
        // Settings.
        assertEquals("Settings", latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        // Clears the permission request so the next started activity read is the settings one.
        shadowOf(activity).clearNextStartedActivities();
        clickPositive();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent points at this app through a package: URI.
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
    }

    @Test
    public void aDenialWithRationaleAsksAgain() {
        fragment.checkPermissionsAndShowAlert();
        clickPositive();
        // Rationale is enabled after the request, so only the result handling sees it.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);

        AlertDialog allow = latestDialog();
        // Calls the result handler directly with the fragment's request code instead of going
        // through the activity.
        fragment.onRequestPermissionsResult(ObbPermissionFragment.RequestCode, new String[]{STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        // A new dialog must replace the allow dialog, with the system OK label on its positive
        // button.
        assertTrue(latestDialog() != allow);
        assertEquals(activity.getString(android.R.string.ok),
                latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void grantedDismissesTheDialog() {
        fragment.checkPermissionsAndShowAlert();
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);

        // A second check after the grant returns true and closes the dialog the first one opened.
        assertTrue(fragment.checkPermissionsAndShowAlert());
        assertFalse(latestDialog().isShowing());
    }
}
