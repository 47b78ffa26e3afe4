package com.samsung.android.sdk.iap.lib.vo;

/**
 * Part of the Samsung IAP v4 stand-in (the Samsung billing service can't be had here): a
 * finished purchase; the stand-in answers unpaid, so none is made.
 */
public class PurchaseVo {

    private final String itemId;

    public PurchaseVo(String itemId) {
        this.itemId = itemId;
    }

    public String dump() {
        return "itemId: " + itemId;
    }
}
