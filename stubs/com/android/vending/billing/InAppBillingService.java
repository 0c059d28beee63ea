// Stand-in for the Play Store's in-app billing service (IInAppBillingService; billing service, not
// rebuilt). There is no store here: nothing is owned and the buy screen ends unpaid. Only a test's own
// call to addPurchase records a purchase.
package com.android.vending.billing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public final class InAppBillingService {
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_ITEM_UNAVAILABLE = 4;
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    private static final InAppBillingService instance = new InAppBillingService();

    /** Owned sku to its item type. */
    private final Map<String, String> owned = new LinkedHashMap<>();

    public static InAppBillingService bind(Context context) {
        return instance;
    }

    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return ITEM_TYPE_INAPP.equals(type) || ITEM_TYPE_SUBS.equals(type) ? RESULT_OK : RESULT_ITEM_UNAVAILABLE;
    }

    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        for (Map.Entry<String, String> e : owned.entrySet()) {
            if (e.getValue().equals(type)) {
                skus.add(e.getKey());
                data.add(purchaseJson(packageName, e.getKey()));
            }
        }
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", isBillingSupported(apiVersion, packageName, type));
        b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        return b;
    }

    /** The buy intent opens the stand-in store screen, which ends without a purchase. */
    public Bundle getBuyIntent(Context context, int apiVersion, String sku, String type, String payload) {
        Bundle b = new Bundle();
        int code = isBillingSupported(apiVersion, context.getPackageName(), type);
        b.putInt("RESPONSE_CODE", code);
        if (code == RESULT_OK) {
            b.putParcelable("BUY_INTENT", new Intent(context, PurchaseActivity.class)
                    .putExtra("sku", sku).putExtra("type", type));
        }
        return b;
    }

    /** For tests only: records a purchase of sku as if the user had paid in the store. */
    public synchronized void addPurchase(String sku, String type) {
        owned.put(sku, type);
    }

    /** For tests only: forgets every purchase. */
    public synchronized void clearPurchases() {
        owned.clear();
    }

    private static String purchaseJson(String packageName, String sku) {
        try {
            return new JSONObject().put("packageName", packageName).put("productId", sku)
                    .put("purchaseState", 0).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
