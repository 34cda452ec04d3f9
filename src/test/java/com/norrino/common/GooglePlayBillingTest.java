/*
 * Runs GooglePlayBilling against a local in-app billing store bound through Robolectric's package
 * manager, with one product, gem. Purchases are signed with an RSA key pair whose public half is
 * given to Init. The billing work runs on background threads and reaches Unity as Shop.On…
 * messages, which awaitMessages polls and clears. A purchase goes through the store's buy intent,
 * which the purchase helper answers as the store's purchase screen would.
 */
package com.norrino.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.InAppBillingStandIn;
import com.norrino.UnityHost;
import com.norrino.applicationactivity.MainActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayBillingTest {
    /**
     * Static so the RSA pair is generated once for the whole class rather than before every test.
     */
    private static KeyPair keys;

    private MainActivity activity;
    private InAppBillingStandIn store;
    private GooglePlayBilling billing;

    @Before
    public void setUp() throws Exception {
        if (keys == null) {
            keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        }
        activity = UnityHost.start();
        store = new InAppBillingStandIn(activity);
        // 990000 comes back in the details message as 0.99, that is, divided by a million.
        store.addProduct("gem", GooglePlayBilling.ITEM_TYPE_INAPP, "$0.99", 990000);
        ComponentName service = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        shadowOf(activity.getPackageManager()).addServiceIfNotPresent(service);
        // The service and its BIND intent filter must both be registered for the bind to resolve
        // to the store.
        shadowOf(activity.getPackageManager()).addIntentFilterForService(service,
                new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(service, store);

        billing = GooglePlayBilling.getInstance();
        billing.SetDetailsCallback("Shop", "OnDetails");
        billing.SetPurchaseCallback("Shop", "OnPurchase");
        billing.SetRestoreCallback("Shop", "OnRestore");
        // The key is passed as Base64 without line breaks, the same form sign uses for signatures.
        billing.Init(activity, Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
        shadowOf(Looper.getMainLooper()).idle();
        // Setup restores in-app items and subscriptions on their own threads.
        assertEquals(Arrays.asList("Shop.OnRestore()", "Shop.OnRestore()"), awaitMessages(2));
    }

    /** Waits for the restore threads' messages, and clears them once read. */
    private static List<String> awaitMessages(int count) throws InterruptedException {
        // Polls up to 500 times at 10 ms, idling the main looper each round so messages posted
        // there reach the log.
        for (int i = 0; i < 500 && UnityHost.logs(UnityPlayer.TAG).size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<String> messages = UnityHost.logs(UnityPlayer.TAG);
        // Clearing the log makes the next wait count only new messages.
        ShadowLog.clear();
        return messages;
    }

    private static String purchaseData(String sku, String token) {
        // Minimal purchase JSON: sku, token, a package name and purchase state 0.
        return "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + token
                + "\",\"packageName\":\"com.norrino.common.obbaccesspermissionplugin\",\"purchaseState\":0}";
    }

    private static String sign(String data) throws Exception {
        // SHA1withRSA over the data bytes, Base64 without wrapping; signing a different string
        // gives a signature that cannot match.
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(keys.getPrivate());
        signature.update(data.getBytes());
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }

    /** Waits for the purchase thread to open the store's purchase screen. */
    private Intent awaitBuyIntent() throws InterruptedException {
        // Waits up to about five seconds for the purchase thread to start the store's purchase
        // screen.
        for (int i = 0; i < 500 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
            Thread.sleep(10);
        }
        // The purchase must start through an IntentSender, not a plain startActivity.
        assertTrue(shadowOf(activity).getLastIntentSenderRequest() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Buys the sku, and answers the buy intent as the store's purchase screen would. */
    private List<String> purchase(String sku, String data, String signature) throws Exception {
        billing.purchaseItem(sku);
        Intent buyIntent = awaitBuyIntent();
        shadowOf(activity).receiveResult(buyIntent, Activity.RESULT_OK, new Intent()
                .putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
                .putExtra("INAPP_DATA_SIGNATURE", signature));
        return awaitMessages(1);
    }

    @Test
    public void readyQueriesAndBuysAKnownItem() throws Exception {
        // getReady is true once the service is bound and the setup restores are done.
        assertTrue(billing.getReady());
        // Only gem exists, so coins adds nothing to the details message.
        billing.queryDetailsForItem("gem coins");
        // The query runs on its own thread, so nothing reaches Unity before the main looper runs.
        assertTrue(UnityHost.logs(UnityPlayer.TAG).isEmpty());
        assertEquals(Arrays.asList("Shop.OnDetails(1 gem 1 $0.99 1 0.99)"), awaitMessages(1));

        String data = purchaseData("gem", "t1");
        assertEquals(Arrays.asList("Shop.OnPurchase(1 gem 1 0)"), purchase("gem", data, sign(data)));
    }

    @Test
    public void aBadSignatureIsAnError() throws Exception {
        String data = purchaseData("gem", "t1");
        // A signature over other data fails to verify, so the purchase reports code 2 instead of
        // 0.
        assertEquals(Arrays.asList("Shop.OnPurchase(1 gem 1 2)"), purchase("gem", data, sign("other")));
    }

    @Test
    public void aConsumableItemIsConsumed() throws Exception {
        billing.setItemsConsumable("gem");
        String data = purchaseData("gem", "t2");
        billing.purchaseItem("gem");
        Intent buyIntent = awaitBuyIntent();
        // The purchase is added to the store before the result arrives, so there is a stored
        // purchase for consumption to remove.
        store.addPurchase("gem", GooglePlayBilling.ITEM_TYPE_INAPP, data, sign(data));
        shadowOf(activity).receiveResult(buyIntent, Activity.RESULT_OK,
                new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
                        .putExtra("INAPP_DATA_SIGNATURE", sign(data)));

        assertEquals(Arrays.asList("Shop.OnPurchase(1 gem 1 0)"), awaitMessages(1));
        // An empty owned-items list shows the consumable gem was consumed after the purchase
        // message.
        assertEquals(0, store.getPurchases(3, "", GooglePlayBilling.ITEM_TYPE_INAPP, null)
                .getStringArrayList("INAPP_PURCHASE_ITEM_LIST").size());
    }

    @Test
    public void restoreSendsOwnedSignedItems() throws Exception {
        String data = purchaseData("gem", "t3");
        store.addPurchase("gem", GooglePlayBilling.ITEM_TYPE_INAPP, data, sign(data));
        billing.restoreItems(GooglePlayBilling.ITEM_TYPE_INAPP);
        // The restore message lists each owned sku whose signature verifies.
        assertEquals(Arrays.asList("Shop.OnRestore(1 gem )"), awaitMessages(1));
    }

    @Test
    public void unknownOrOwnedItemsAreNotBought() throws Exception {
        billing.purchaseItem("nothing");
        // An unknown sku fails with code 2 without opening a purchase screen.
        assertEquals(Arrays.asList("Shop.OnPurchase(1 nothing 1 2)"), awaitMessages(1));
        String data = purchaseData("gem", "t4");
        store.addPurchase("gem", GooglePlayBilling.ITEM_TYPE_INAPP, data, sign(data));
        billing.purchaseItem("gem");
        // A gem already owned in the store reports code 7 and is not bought again.
        assertEquals(Arrays.asList("Shop.OnPurchase(1 gem 1 7)"), awaitMessages(1));
    }
}
