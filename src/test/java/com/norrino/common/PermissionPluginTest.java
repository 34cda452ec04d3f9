/*
 * Checks PermissionPlugin against the camera and audio permissions. hasPermissions is true only
 * when every permission is granted. requestPermissions starts a system permission request through
 * a fragment, reports the callback id with 1 when all are granted and 0 otherwise, and removes the
 * fragment afterwards. An empty list or a null callback starts nothing.
 */
package com.norrino.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.norrino.UnityHost;
import com.norrino.applicationactivity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionPluginTest {
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

    private MainActivity activity;
    private final PermissionPlugin plugin = new PermissionPlugin();
    private final List<String> results = new ArrayList<>();
    /**
     * Records each result as "id:result" so the order and pairing can be checked at once.
     */
    private final PermissionPlugin.IPermissionsRequestResult callback =
            (callbackId, result) -> results.add(callbackId + ":" + result);

    @Before
    public void setUp() {
        activity = UnityHost.start();
    }

    /** Answers the permission request that the fragment started. */
    private void answer(int... grants) {
        // The fragment adding and request start are queued on the main looper, so it runs before
        // the request is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.intent.getAction());
        // The request must ask for the permissions in the order given.
        assertEquals(Arrays.asList(PERMISSIONS), Arrays.asList(
                request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)));
        // The reply carries one grant code per permission, and idling afterwards delivers it to
        // the callback.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, PERMISSIONS)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, grants));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void hasPermissionsNeedsEveryPermission() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // One granted permission out of two is not enough.
        assertFalse(plugin.hasPermissions(PERMISSIONS));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(plugin.hasPermissions(PERMISSIONS));
    }

    @Test
    public void requestReportsGrantedThenDeniedWithItsCallbackId() {
        plugin.requestPermissions(PERMISSIONS, 5, callback);
        answer(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
        // The fragment is removed once the result arrives, so repeated requests do not pile up
        // fragments.
        assertEquals(0, activity.getFragmentManager().getFragments().size());

        plugin.requestPermissions(PERMISSIONS, 6, callback);
        // One denial out of two makes the whole request report 0.
        answer(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);

        assertEquals(Arrays.asList("5:1", "6:0"), results);
    }

    @Test
    public void emptyRequestOrNullCallbackGivesNoCall() {
        plugin.requestPermissions(new String[0], 1, callback);
        // A null callback stops the request before it starts, since nobody would receive the
        // result.
        plugin.requestPermissions(PERMISSIONS, 2, null);
        shadowOf(Looper.getMainLooper()).idle();

        // Neither call started a permission request.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(0, results.size());
    }
}
