/*
 * Parses one purchase JSON from the billing service, keeping its SKU, state and the raw text for
 * toString. A missing productId throws JSONException. A missing or non-numeric purchaseState reads
 * as 0, which isPremium counts as purchased.
 */
package com.qihoo.safe.clonemaster.util.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One owned item as the billing service reports it.
 */
public class Purchase {
    private final String itemType;
    private final String sku;
    private final int purchaseState;
    private final String originalJson;

    public Purchase(String itemType, String jsonPurchaseInfo) throws JSONException {
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        sku = o.getString("productId");
        // optInt defaults to 0 when the key is absent.
        purchaseState = o.optInt("purchaseState");
    }

    public String getSku() {
        return sku;
    }

    /** 0 purchased, 1 cancelled, 2 refunded. */
    public int getPurchaseState() {
        return purchaseState;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + itemType + "):" + originalJson;
    }
}
