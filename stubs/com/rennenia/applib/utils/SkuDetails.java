package com.rennenia.applib.utils;

/**
 * Part of the Google Play billing stand-in (the in-app billing service can't be had here): the
 * store's details of one product.
 */
public class SkuDetails {

    private final String sku;

    public SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
