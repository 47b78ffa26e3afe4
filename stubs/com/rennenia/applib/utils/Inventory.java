package com.rennenia.applib.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Part of the Google Play billing stand-in (the in-app billing service can't be had here): the
 * user's purchases and the products' details, by product id.
 */
public class Inventory {

    private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();
    private final Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    public SkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }
}
