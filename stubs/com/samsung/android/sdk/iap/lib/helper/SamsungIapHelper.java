package com.samsung.android.sdk.iap.lib.helper;

import android.content.Context;

import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;

/**
 * Stand-in for the Samsung IAP v4 helper (the Samsung billing service can't be had here). It
 * answers unpaid: every payment fails.
 */
public class SamsungIapHelper {

    /** The service's code for a payment the user did not finish. */
    private static final int IAP_PAYMENT_IS_CANCELED = 1;

    private SamsungIapHelper() {
    }

    public static SamsungIapHelper getInstance(Context context, int mode) {
        return new SamsungIapHelper();
    }

    public boolean startPayment(String itemId, boolean showSuccessDialog, OnPaymentListener listener) {
        // The listener runs synchronously here; the real helper answers later.
        listener.onPayment(new ErrorVo(IAP_PAYMENT_IS_CANCELED, "Payment canceled: " + itemId), null);
        return true;
    }
}
