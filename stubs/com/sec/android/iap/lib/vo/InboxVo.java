package com.sec.android.iap.lib.vo;

/**
 * Part of the Samsung IAP v3 stand-in (the Samsung billing service can't be had here): one item
 * the user bought; the stand-in answers unpaid, so the inbox is empty.
 */
public class InboxVo {

    private final String itemId;

    public InboxVo(String itemId) {
        this.itemId = itemId;
    }

    public String getItemId() {
        return itemId;
    }
}
