package com.sec.android.iap.lib.helper;

import android.content.Context;

import com.sec.android.iap.lib.listener.OnGetInboxListener;
import com.sec.android.iap.lib.listener.OnIapBindListener;
import com.sec.android.iap.lib.listener.OnPaymentListener;
import com.sec.android.iap.lib.vo.ErrorVo;
import com.sec.android.iap.lib.vo.InboxVo;

import java.util.ArrayList;

/**
 * Stand-in for the Samsung IAP v3 helper (the Samsung billing service can't be had here). It
 * answers unpaid: binding finishes, the inbox holds nothing, and every payment fails.
 */
public class SamsungIapHelper {

    /** The service's codes: success, and a payment the user did not finish. */
    private static final int IAP_ERROR_NONE = 0;
    private static final int IAP_PAYMENT_IS_CANCELED = 1;

    private SamsungIapHelper() {
    }

    public static SamsungIapHelper getInstance(Context context, int mode) {
        return new SamsungIapHelper();
    }

    public void bindIapService(OnIapBindListener listener) {
        listener.onBindIapFinished(IAP_ERROR_NONE);
    }

    /**
     * Ignores all filters and answers at once with an empty inbox; the real helper queries the
     * service.
     */
    public void getItemInboxList(String itemGroupId, int startNum, int endNum, String startDate, String endDate, OnGetInboxListener listener) {
        listener.onGetItemInbox(new ErrorVo(IAP_ERROR_NONE), new ArrayList<InboxVo>());
    }

    public void startPayment(String itemGroupId, String itemId, boolean showSuccessDialog, OnPaymentListener listener) {
        listener.onPayment(new ErrorVo(IAP_PAYMENT_IS_CANCELED), null);
    }

    public void dispose() {
    }
}
