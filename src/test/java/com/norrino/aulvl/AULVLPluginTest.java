/*
 * Tests the licence plugin with the library as it behaves in tests. Without Init, checkLicense
 * reports code 1 with an empty message. After Init, the library refuses: an alert shows the
 * refusal text, and pressing OK reports code 2 with that text.
 */
package com.norrino.aulvl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.kddi.market.alml.lib.ALMLClient;
import com.norrino.UnityHost;
import com.norrino.applicationactivity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AULVLPluginTest {
    /**
     * The alert's exact message, which is also passed to OnLVLResult.
     */
    private static final String REFUSAL = "アプリケーションを終了します。(AL -4)";

    private MainActivity activity;
    private AULVLPlugin plugin;

    @Before
    public void setUp() {
        activity = UnityHost.start();
        plugin = AULVLPlugin.getInstance(activity);
    }

    /** Checks the licence, and presses OK on the alert that the refusal shows. */
    private void checkAndConfirm() {
        plugin.checkLicense();
        // Idling lets the refusal's alert be shown before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(REFUSAL, shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void checkBeforeInitAsksToTryAgain() {
        plugin.checkLicense();
        assertEquals(Arrays.asList("OnLVLResult(1, )"), UnityHost.calls);
    }

    @Test
    public void theLicenceIsRefusedAfterTheAlert() {
        plugin.Init(activity, "");
        checkAndConfirm();
        assertEquals(Arrays.asList("OnLVLResult(2, " + REFUSAL + ")"), UnityHost.calls);
        // With the default cache time, the library's first log line ends with 86400.
        assertTrue(UnityHost.logs(ALMLClient.TAG).get(0).endsWith("with cache time 86400"));
    }

    @Test
    public void noCacheTimeUsesTheOtherRequestAndIsRefusedToo() {
        plugin.Init(activity, "");
        // A cache time of 0 makes the library log authorizeLicense with the package name instead
        // of the cached request.
        plugin.setCacheTime(0);
        checkAndConfirm();
        assertEquals(Arrays.asList("OnLVLResult(2, " + REFUSAL + ")"), UnityHost.calls);
        assertEquals(Arrays.asList("authorizeLicense " + activity.getPackageName()), UnityHost.logs(ALMLClient.TAG));
    }
}
