package com.qihoo.safe.clonemaster.util.iab;

import java.util.HashMap;
import java.util.Map;

/**
 * The items owned at the time of one inventory query.
 */
public class Inventory {
    private final Map<String, Purchase> purchases = new HashMap<>();

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    void addPurchase(Purchase p) {
        purchases.put(p.getSku(), p);
    }
}
