package com.exatools.samsungbillinglib.interfaces;

/**
 * Part of the stand-in for the Samsung billing library (it can't be had here): told how a
 * Samsung purchase ended.
 */
public interface ProductPurchaseListener {
    void onSamsungPurchaseSucessfull();

    void onSamsungPurchaseFailed();
}
