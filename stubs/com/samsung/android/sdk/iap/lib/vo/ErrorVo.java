package com.samsung.android.sdk.iap.lib.vo;

/**
 * Part of the Samsung IAP v4 stand-in (the Samsung billing service can't be had here): the
 * outcome of one call, 0 meaning success.
 */
public class ErrorVo {

    private final int errorCode;
    private final String errorString;

    public ErrorVo(int errorCode, String errorString) {
        this.errorCode = errorCode;
        this.errorString = errorString;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorString() {
        return errorString;
    }
}
