package com.sec.android.iap.lib.vo;

/**
 * Part of the Samsung IAP v3 stand-in (the Samsung billing service can't be had here): the
 * outcome of one call, 0 meaning success.
 */
public class ErrorVo {

    private final int errorCode;

    public ErrorVo(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
