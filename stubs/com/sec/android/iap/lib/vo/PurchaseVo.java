package com.sec.android.iap.lib.vo;

/**
 * Part of the Samsung IAP v3 stand-in (the Samsung billing service can't be had here): a
 * finished purchase; the stand-in answers unpaid, so none is made.
 */
public class PurchaseVo {
}
