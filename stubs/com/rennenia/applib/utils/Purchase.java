package com.rennenia.applib.utils;

/**
 * Part of the Google Play billing stand-in (the in-app billing service can't be had here): one
 * purchase of a product, state 0 meaning bought. The stand-in answers unpaid, so none is made.
 */
public class Purchase {

    private final String sku;
    private final int purchaseState;

    public Purchase(String sku, int purchaseState) {
        this.sku = sku;
        this.purchaseState = purchaseState;
    }

    public String getSku() {
        return sku;
    }

    public int getPurchaseState() {
        return purchaseState;
    }
}
