// Stand-in for the Play Store's billing service: a billing service is not rebuilt here. It keeps
// its own in-memory store, which is unpaid: it owns nothing and knows no product until a test's
// own call adds one.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InAppBillingStandIn extends IInAppBillingService.Stub {
    public static final int RESULT_OK = 0;
    public static final int RESULT_ITEM_UNAVAILABLE = 4;
    public static final int RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Context context;
    /** sku to its type and details JSON */
    private final Map<String, String[]> products = new HashMap<>();
    /** owned purchases: sku, type, purchase data, signature */
    private final List<String[]> purchases = new ArrayList<>();

    public InAppBillingStandIn(Context context) {
        this.context = context;
    }

    public synchronized void addProduct(String sku, String type, String price, long priceMicros) throws JSONException {
        String details = new JSONObject().put("productId", sku).put("type", type).put("price", price)
                .put("price_amount_micros", priceMicros).toString();
        products.put(sku, new String[]{type, details});
    }

    public synchronized void addPurchase(String sku, String type, String purchaseData, String signature) {
        purchases.add(new String[]{sku, type, purchaseData, signature});
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Answers OK for any API version and type, whereas the Play service answers an error code
        // for a version or type it does not support.
        return RESULT_OK;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            String[] product = products.get(sku);
            if (product != null && product[0].equals(type)) {
                details.add(product[1]);
            }
        }
        Bundle result = response(RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        for (String[] purchase : purchases) {
            if (purchase[0].equals(sku)) {
                return response(RESULT_ITEM_ALREADY_OWNED);
            }
        }
        String[] product = products.get(sku);
        if (product == null || !product[0].equals(type)) {
            return response(RESULT_ITEM_UNAVAILABLE);
        }
        Intent buy = new Intent("com.android.vending.billing.PURCHASE")
                .putExtra("packageName", packageName).putExtra("sku", sku).putExtra("type", type);
        Bundle result = response(RESULT_OK);
        result.putParcelable("BUY_INTENT",
                PendingIntent.getActivity(context, sku.hashCode(), buy, PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku, String type, String developerPayload) {
        // oldSkus is ignored, so this acts as a plain purchase of newSku.
        return getBuyIntent(apiVersion, packageName, newSku, type, developerPayload);
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String[] purchase : purchases) {
            if (purchase[1].equals(type)) {
                skus.add(purchase[0]);
                data.add(purchase[2]);
                signatures.add(purchase[3]);
            }
        }
        Bundle result = response(RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (String[] purchase : purchases) {
            if (purchaseToken.equals(tokenOf(purchase[2]))) {
                purchases.remove(purchase);
                return RESULT_OK;
            }
        }
        return RESULT_ITEM_NOT_OWNED;
    }

    private static String tokenOf(String purchaseData) {
        try {
            return new JSONObject(purchaseData).optString("purchaseToken");
        } catch (JSONException e) {
            return null;
        }
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}
