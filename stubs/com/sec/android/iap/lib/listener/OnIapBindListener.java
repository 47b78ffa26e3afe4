package com.sec.android.iap.lib.listener;

/**
 * Part of the Samsung IAP v3 stand-in (the Samsung billing service can't be had here).
 */
public interface OnIapBindListener {
    void onBindIapFinished(int errorCode);
}
