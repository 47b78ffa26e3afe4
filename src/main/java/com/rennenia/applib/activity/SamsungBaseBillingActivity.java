/*
 * Activity base that routes ad-removal purchases either through Samsung in-app purchase or through
 * the inherited buyAdblock flow, depending on which onCreate overload the subclass calls. The
 * seven-argument overload marks the app as a Samsung build, stores the payment mode and listener,
 * and creates the IAP helper. onPayment records the outcome in two settings stores and tells the
 * listener.
 */
package com.rennenia.applib.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.exatools.samsungbillinglib.interfaces.ProductPurchaseListener;
import com.exatools.samsungbillinglib.utils.Settings;
import com.samsung.android.sdk.iap.lib.helper.SamsungIapHelper;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

public class SamsungBaseBillingActivity extends BaseAppCompatActivity implements OnPaymentListener {

    private SamsungIapHelper samsungIapHelper;
    private boolean isSamsungApp;
    private int mode;
    private ProductPurchaseListener productPurchaseListener;

    /**
     * isSamsungApp stays false here, so doPurchase uses buyAdblock even though a helper is
     * created; mode is still its default 0 when initSamsungBilling runs.
     */
    protected void onCreate(Bundle savedInstanceState, int mainLayout, int appName, int appDescription, int appLongDescription) {
        super.onCreate(savedInstanceState);

        setContentView(mainLayout);
        isSamsungApp = false;
        initSamsungBilling();

    }

    /**
     * mode and the listener must be stored before initSamsungBilling, because it passes mode to
     * SamsungIapHelper.getInstance.
     */
    protected void onCreate(Bundle savedInstanceState, int mainLayout, int mode, ProductPurchaseListener productPurchaseListener, int appName, int appDesc, int appLongDesc) {
        super.onCreate(savedInstanceState);
        disableFeature(4);

        setContentView(mainLayout);
        isSamsungApp = true;
        this.mode = mode;
        this.productPurchaseListener = productPurchaseListener;
        initSamsungBilling();

    }


    @Override
    protected void onCreate(Bundle savedInstanceState, int mainLayout) {
        super.onCreate(savedInstanceState);
        setContentView(mainLayout);

    }

    @Override
    protected void adBlockBought() {
        super.adBlockBought();
        initAdBanner();
    }

    @Override
    public void onPayment(ErrorVo errorVo, PurchaseVo purchaseVo) {

        if (errorVo != null) {
            if (errorVo.getErrorCode() == 0) {
                //SUCCESS
                Settings.setAdBlocked(this, true);
                com.rennenia.applib.logic.Settings.setAdBlocked(this, true);
                adBlockBought();

                if (productPurchaseListener != null)
                    productPurchaseListener.onSamsungPurchaseSucessfull();
            } else {
                Settings.setAdBlocked(this, false);
                com.rennenia.applib.logic.Settings.setAdBlocked(this, false);
                if (productPurchaseListener != null)
                    productPurchaseListener.onSamsungPurchaseFailed();
            }
        } else {
            Settings.setAdBlocked(this, false);
            com.rennenia.applib.logic.Settings.setAdBlocked(this, false);
            if (productPurchaseListener != null)
                productPurchaseListener.onSamsungPurchaseFailed();
        }

    }

    /**
     * Passes this activity as the payment listener, so the outcome arrives in onPayment.
     */
    protected void doPurchase(String productKey) {
        if (isSamsungApp) {
            samsungIapHelper.startPayment(productKey, true, this);
        } else {
            buyAdblock();
        }
    }

    private void initSamsungBilling() {

        samsungIapHelper = SamsungIapHelper.getInstance(this, mode);

    }

    /**
     * On error code 0 it uses the error string as the title and the purchase dump as the message;
     * otherwise it shows an Error title with the error string or a generic message.
     */
    private void showPaymentResultDialog(ErrorVo errorVo, PurchaseVo purchaseVo) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });

        if (errorVo != null) {
            if (errorVo.getErrorCode() == 0) {
                alert.setTitle(errorVo.getErrorString());
                alert.setMessage(purchaseVo.dump());
            } else {
                alert.setTitle("Error");
                alert.setMessage(errorVo.getErrorString());
            }
        } else {
            alert.setTitle("Error");
            alert.setMessage("Unknown error");
        }

        alert.show();
    }

}
