/*
 * Shared billing helper. create binds the billing service once per process and checks support for
 * both in-app and subscription items. That check never runs again, so isReady stays false if
 * either type is unsupported. Purchases start in launchPurchaseFlow and end when the host forwards
 * its activity result to handleActivityResult. queryInventoryAsync queries both item types on the
 * calling thread, keeps the inventory when both succeed, then posts the end of the operation and
 * the callback to the main looper. A single busy flag allows one operation at a time; a second
 * throws IabAsyncInProgressException, and calls before setup throw IllegalStateException.
 */
package com.qihoo.safe.clonemaster.util.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;

/**
 * The app's billing helper. One shared instance (create and getInstance) talks to the store's
 * billing service, runs one async operation at a time and keeps the purchase state of the last
 * successful inventory query: premium means any of the subscriptions or the one-time purchase.
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * The helper's own result codes are negative.
     */
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";
    /** The subscription plans and the one-time purchase; owning any of them removes the ads. */
    static final String[] PREMIUM_SKUS = {"1month", "3months", "6months", "alllife"};
    private static final int API_VERSION = 3;

    private static IabHelper instance;

    private final Context context;
    private final InAppBillingService service;
    /**
     * Bound to the main looper, so callbacks land there whichever thread started the query.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Computed once in the constructor and kept by the cached instance for the life of the
     * process.
     */
    private final boolean setupDone;
    /**
     * Read and written only inside the synchronized flag methods.
     */
    private boolean asyncInProgress;
    private String asyncOperation = "";
    /**
     * Holds the code of the last purchase flow and is never reset. It starts at 0 before any flow.
     */
    private int requestCode;
    private String purchasingItemType;
    private OnIabPurchaseFinishedListener purchaseListener;
    /**
     * Volatile because a query writes it on its calling thread while isPremium may read it on
     * another.
     */
    private volatile Inventory inventory;

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /**
     * Lazily creates the one instance from the first caller's application context; contexts passed
     * later are ignored.
     */
    public static synchronized IabHelper create(Context context) {
        if (instance == null) {
            instance = new IabHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Returns the same instance as create and builds it if needed.
     */
    public static IabHelper getInstance(Context context) {
        return create(context);
    }

    private IabHelper(Context context) {
        this.context = context;
        service = InAppBillingService.bind(context);
        String pkg = context.getPackageName();
        // Both item types must answer OK; if either does not, setupDone is false.
        setupDone = service.isBillingSupported(API_VERSION, pkg, ITEM_TYPE_INAPP) == BILLING_RESPONSE_RESULT_OK
                && service.isBillingSupported(API_VERSION, pkg, ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isReady() {
        return setupDone;
    }

    /**
     * False until a query succeeds. After that, it answers from the most recent successful
     * inventory only.
     */
    public boolean isPremium() {
        Inventory inv = inventory;
        if (inv == null) {
            return false;
        }
        for (String sku : PREMIUM_SKUS) {
            // Only state 0 (purchased) counts. For example, "3months" in state 0 gives true, while
            // "alllife" in state 2 (refunded) is skipped.
            if (inv.hasPurchase(sku) && inv.getPurchase(sku).getPurchaseState() == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gives the same answer as isPremium, so the one-time "alllife" purchase also counts as
     * subscribed.
     */
    public boolean isSubscribed() {
        return isPremium();
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener) throws IabAsyncInProgressException {
        launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
                                               OnIabPurchaseFinishedListener listener) throws IabAsyncInProgressException {
        launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener);
    }

    /**
     * Opens the store's buy screen for result; the async operation ends in handleActivityResult.
     */
    private void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
                                    OnIabPurchaseFinishedListener listener) throws IabAsyncInProgressException {
        // Setup is checked before the busy flag is set, so a not-ready helper throws without being
        // left busy.
        checkSetupDone("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");
        Bundle buyIntentBundle = service.getBuyIntent(act, API_VERSION, sku, itemType, "");
        int response = getResponseCode(buyIntentBundle);
        // On an error response the busy flag is cleared at once and the listener hears the failure
        // synchronously; no activity is started.
        if (response != BILLING_RESPONSE_RESULT_OK) {
            flagEndAsync();
            if (listener != null) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
            }
            return;
        }
        this.requestCode = requestCode;
        purchaseListener = listener;
        purchasingItemType = itemType;
        // From here the helper stays busy until handleActivityResult runs. If the host never
        // forwards the result, every later operation throws IabAsyncInProgressException.
        act.startActivityForResult((Intent) buyIntentBundle.getParcelable("BUY_INTENT"), requestCode);
    }

    /**
     * Ends the purchase flow and reports it to its listener. It returns false for another request
     * code. The purchase state itself changes only through the next inventory query.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A different code leaves the busy flag and the stored listener untouched.
        if (requestCode != this.requestCode) {
            return false;
        }
        checkSetupDone("handleActivityResult");
        // The flag is cleared before the listener is called, so the listener may start a new
        // operation.
        flagEndAsync();

        IabResult result;
        Purchase purchase = null;
        if (data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
        } else {
            int responseCode = getResponseCode(data.getExtras());
            // Outcomes: OK with store OK parses the purchase; OK with a store error reports that
            // code; cancel gives -1005; any other result code gives -1006.
            if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
                try {
                    purchase = new Purchase(purchasingItemType, data.getStringExtra("INAPP_PURCHASE_DATA"));
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                } catch (JSONException | NullPointerException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                }
            } else if (resultCode == Activity.RESULT_OK) {
                result = new IabResult(responseCode, "Problem purchashing item.");
            } else if (resultCode == Activity.RESULT_CANCELED) {
                result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
            } else {
                result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
            }
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        // The listener is cleared before it is called, so a repeated result cannot report to it
        // twice.
        purchaseListener = null;
        if (listener != null) {
            listener.onIabPurchaseFinished(result, purchase);
        }
        return true;
    }

    /**
     * Asks the service for the owned items of both types. The listener hears the result on the
     * main thread, after this returns; a failed query keeps the previous purchase state.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        // Subscriptions are queried only if the in-app query succeeded, and both fill the same
        // inventory.
        Inventory inv = new Inventory();
        IabResult result = queryPurchases(inv, ITEM_TYPE_INAPP);
        if (result.isSuccess()) {
            result = queryPurchases(inv, ITEM_TYPE_SUBS);
        }
        if (result.isSuccess()) {
            // The new inventory is kept only when both queries succeed. A failure keeps the
            // previous one and gives the listener null.
            inventory = inv;
        } else {
            inv = null;
        }
        final IabResult finalResult = result;
        final Inventory finalInventory = inv;
        // The service calls above block the calling thread. Only the end of the busy state and the
        // callback wait for the main loop, so the helper stays busy until this post runs.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                flagEndAsync();
                if (listener != null) {
                    listener.onQueryInventoryFinished(finalResult, finalInventory);
                }
            }
        });
    }

    private IabResult queryPurchases(Inventory inv, String itemType) {
        Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), itemType, null);
        int response = getResponseCode(owned);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            return new IabResult(response, "Error refreshing inventory (querying owned items).");
        }
        ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        if (dataList == null) {
            return new IabResult(IABHELPER_BAD_RESPONSE, "Bundle returned from getPurchases() doesn't contain required fields.");
        }
        try {
            for (String data : dataList) {
                // Purchases are keyed by SKU, so one that appears under both types keeps the later
                // entry.
                inv.addPurchase(new Purchase(itemType, data));
            }
        } catch (JSONException e) {
            return new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    private static int getResponseCode(Bundle b) {
        // A null bundle gives -1002, but a bundle without RESPONSE_CODE counts as 0 (OK).
        return b == null ? IABHELPER_BAD_RESPONSE : b.getInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
    }

    private void checkSetupDone(String operation) {
        if (!setupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    /**
     * Synchronized check-and-set, so two threads can never both start an operation.
     */
    private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (asyncInProgress) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + asyncOperation + ") is in progress.");
        }
        asyncOperation = operation;
        asyncInProgress = true;
    }

    private synchronized void flagEndAsync() {
        asyncOperation = "";
        asyncInProgress = false;
    }
}
