package com.rennenia.applib.logic;

/**
 * The Google Play billing setup of an app: its public key and product ids ("" for none).
 */
public interface BillingConfig {

    String getPublicKey();

    /**
     * Each SKU must match a product set up for the app in Google Play.
     */
    String getAdBlockSKU();

    String getPremiumVersionSKU();

    String getPremiumVersionPromoSKU();
}
