/*
 * Wraps IabHelper to sell and check up to three products, ad removal, premium and promo premium,
 * whose SKUs come from BillingConfig. Support is checked once in the constructor through Play
 * Services availability. bindService then sets up the helper asynchronously and queries the
 * inventory, mirroring each owned product into Settings and reporting state and SKU details to an
 * optional BillingListener. The hosting activity must forward onActivityResult to
 * handleActivityResult for a purchase flow to complete. After unbindService, a purchase attempt
 * asks the listener to reconnect.
 */
package com.rennenia.applib.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.rennenia.applib.logic.BillingConfig;
import com.rennenia.applib.logic.Settings;
import com.rennenia.applib.utils.IabHelper;
import com.rennenia.applib.utils.IabResult;
import com.rennenia.applib.utils.Inventory;
import com.rennenia.applib.utils.Purchase;
import com.rennenia.applib.utils.SkuDetails;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;

public class BillingHelper {

    public static String BILLING_NOT_SUPPORTED_TRIGGER = "billing_trigger";

    private final String TAG = "BillingHelper";
    /**
     * Request code given to the purchase flow; IabHelper matches it when handleActivityResult
     * forwards the activity result.
     */
    private static final int RC_REQUEST = 10001;

    /**
     * Callbacks fire for four events: a purchase requested without a bound helper, the end of an
     * inventory query, SKU details for each configured product, and the owned state of a product.
     */
    public interface BillingListener {
        void onRequestSynchronousConnection();

        void onFinishSynchronousConnection(boolean success);

        void onObtainedSkuDetails(SkuDetails skuDetails);

        void onPurchaseStateChange(String product, boolean value);
    }

    private BillingListener listener;
    private boolean debug;
    private IabHelper iabHelper;
    /**
     * Set true only when asynchronous setup succeeds; purchase launch, result handling, disposal
     * and flagEndAsync are skipped while it is false.
     */
    protected boolean isSetup;
    private Context context;

    private String skuRemoveAds;
    private String skuPremiumVersion;
    private String skuPremiumVersionPromo;
    private String publicKey;
    private boolean billing_supported = false;

    private ArrayList<String> additionalSkuList;

    public BillingHelper(Context context, BillingConfig billingConfig) {
        this(context, billingConfig, null);
    }

    /**
     * Stores SKUs and key, then runs the support check, whose stored billing_supported value
     * bindService, unbindService and launchPurchaseFlow consult later.
     */
    public BillingHelper(Context c, BillingConfig billingConfig, BillingListener listener) {
        this.context = c;
        this.skuRemoveAds = billingConfig.getAdBlockSKU();
        this.skuPremiumVersion = billingConfig.getPremiumVersionSKU();
        this.skuPremiumVersionPromo = billingConfig.getPremiumVersionPromoSKU();
        this.publicKey = billingConfig.getPublicKey();
        this.listener = listener;
        Log.d("AppLibBilling", "skuPremiumVersion: " + skuPremiumVersion);
        isBillingSupported();
        if (!billing_supported)
        {
            if (debug) {
                Log.d(TAG, "Billing not supported!");
            }
        }
    }

    /**
     * Does nothing when Play Services were unavailable at construction. Setup finishes on a
     * callback, so isSetup stays false until then, and a purchase launched before it completes is
     * skipped without notice.
     */
    public void bindService() {

        try {
            if (!billing_supported) {
                if (debug) {
                    Log.d(TAG, "Billing not supported!");
                }
                return;
            }

            if (debug)
                if (debug) {
                    Log.d(TAG, "initGooglePlayBillingService()");
                }

            iabHelper = new IabHelper(context, publicKey);

            iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    if (!result.isSuccess()) {
                        if (debug) {
                            Log.d(TAG, "Problem setting up In-app Billing: " + result);
                        }
                        isSetup = false;
                        return;
                    }

                    isSetup = true;

                    // Rebuilt on each successful setup and holding only non-empty SKUs, so a
                    // config with just an ad-block SKU queries one product.
                    additionalSkuList = new ArrayList<>();


                    if (skuRemoveAds != null && !skuRemoveAds.isEmpty())
                        additionalSkuList.add(skuRemoveAds);

                    if (skuPremiumVersion != null && !skuPremiumVersion.isEmpty()) {
                        additionalSkuList.add(skuPremiumVersion);
                        Log.d("AppLibBilling", "Adding premium to sku list");
                    }

                    if (skuPremiumVersionPromo != null && !skuPremiumVersionPromo.isEmpty()) {
                        additionalSkuList.add(skuPremiumVersionPromo);
                        Log.d("AppLibBilling", "Adding premium to sku list");
                    }

                    try {
                        // The true argument asks for SKU details as well as purchases, which
                        // obtainSkuDetails later reads from the inventory.
                        iabHelper.queryInventoryAsync(true, additionalSkuList, queryInventoryFinishedListener);
                    } catch (Exception e) {
                        Log.d("AppLibBilling", "Query inventory failed: " + e.toString());
                        if (debug) {
                            Log.d(TAG, "Sth's null - query Inventory failed");
                        }
                    }
                }
            });
        } catch (Exception e) {
            isSetup = false;
            e.printStackTrace();
        }
    }

    public void unbindService() {

        try {
            if (!billing_supported) {
                if (debug) {
                    Log.d(TAG, "Billing not supported!");
                }
                return;
            }

            // Disposes only a helper whose setup succeeded, but clears the reference either way,
            // so launchPurchaseFlow then falls back to onRequestSynchronousConnection.
            if (iabHelper != null) {
                if (isSetup)
                    iabHelper.dispose();
            }
            iabHelper = null;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    public void launchPurchaseFlowAdBlock() {
        launchPurchaseFlow(this.skuRemoveAds);
    }

    public void launchPurchaseFlowPremiumVersion() {
        launchPurchaseFlow(this.skuPremiumVersion);
    }

    public void launchPurchaseFlowPremiumPromoVersion() {
        launchPurchaseFlow(this.skuPremiumVersionPromo);
    }

    /**
     * Has three outcomes: unsupported billing may prompt a Play Services update, a missing helper
     * asks the listener to connect, and otherwise the flow starts only once setup has finished.
     * context must be an Activity; a failed cast or a helper error is caught and ignored.
     */
    private void launchPurchaseFlow(String sku) {
        if (!billing_supported) {
            if (debug) {
                Log.d(TAG, "Billing not supported!");
            }
            showBillingNotSupported();
        } else if (iabHelper == null) {
            if (listener != null)
                listener.onRequestSynchronousConnection();
        } else {
            try {

                if (isSetup)
                    iabHelper.launchPurchaseFlow((Activity) context, sku, RC_REQUEST, purchaseProductFinishedListener, "kjghuig");
            } catch (Exception e) {

            }

        }
    }


    /**
     * Purchase state 0 is the purchased state, so a product absent from the inventory or in any
     * other state is reported as not owned. Null or empty ids and a null inventory are ignored.
     */
    private void obtainPurchaseState(String productId, Inventory inventory) {
        if (productId == null || productId.isEmpty() || inventory == null) return;

        Purchase purchase = inventory.getPurchase(productId);

        onPurchaseStateChange(productId, (purchase != null && purchase.getPurchaseState() == 0));
    }

    private void obtainSkuDetails(String productId, Inventory inventory) {
        if (productId == null || productId.isEmpty() || inventory == null) return;

        SkuDetails details = inventory.getSkuDetails(productId);
        if (details != null && this.listener != null) {
            this.listener.onObtainedSkuDetails(details);
        }
    }

    private IabHelper.OnIabPurchaseFinishedListener purchaseProductFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase info) {
            // A failed or cancelled purchase changes no flag; only a returned Purchase updates
            // Settings and the listener.
            if (result == null || result.isFailure() || info == null) return;

            onPurchaseStateChange(info.getSku(), info.getPurchaseState() == 0);
        }
    };

    /**
     * SKUs are compared in order, so if two configured SKUs are equal only the first matching flag
     * is written. The listener is notified even for a SKU that matches none of them.
     */
    private void onPurchaseStateChange(String productId, boolean value) {
        if (productId == null || productId.isEmpty()) return;


        if (this.context != null) {

            if (productId.equals(skuRemoveAds))
                Settings.setAdBlocked(this.context, value);
            else if (productId.equals(skuPremiumVersion))
                Settings.setPremiumVersion(this.context, value);
            else if (productId.equals(skuPremiumVersionPromo)) {
                Settings.setPremiumVersionPromo(this.context, value);
            }
        }

        if (listener != null)
            listener.onPurchaseStateChange(productId, value);
    }

    private IabHelper.QueryInventoryFinishedListener queryInventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
            // A failed query leaves the stored flags as they were and does not call
            // onFinishSynchronousConnection.
            if (result == null || result.isFailure() || inv == null) {
                if (debug) {
                    Log.d(TAG, "query inventory failed" + result.getMessage());
                }
                return;
            }
            // Owned states are written before details are reported, and each group has its own
            // catch, so an exception in one still lets the other group and the final callback run.
            try {
                obtainPurchaseState(skuRemoveAds, inv);
                obtainPurchaseState(skuPremiumVersion, inv);
                obtainPurchaseState(skuPremiumVersionPromo, inv);
            } catch (Exception e) {

            }

            try {
                obtainSkuDetails(skuRemoveAds, inv);
                obtainSkuDetails(skuPremiumVersion, inv);
                obtainSkuDetails(skuPremiumVersionPromo, inv);
            } catch (Exception e) {

            }

            if (listener != null)
                listener.onFinishSynchronousConnection(result.isSuccess());
        }
    };

    /**
     * Returns false when the helper is missing or not set up, so the activity must then handle the
     * result itself.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        boolean result = false;
        try {
            if (iabHelper == null || !isSetup)
                result = false;
            else
                result = iabHelper.handleActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {

        }

        return result;
    }

    public void flagEndAsync() {

        if (iabHelper != null)
            if (isSetup)
                iabHelper.flagEndAsync();

    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    private int result_code;

    /**
     * result_code is kept for showBillingNotSupported. Only SUCCESS enables billing. For missing,
     * outdated or disabled services, Settings.countingTrigger with this key and 3 decides whether
     * updatePlay is called now with false. context is cast to Activity on that path.
     */
    public boolean isBillingSupported() {
        if (context == null) return false;

        result_code = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (result_code == ConnectionResult.SUCCESS) {
            billing_supported = true;
            return true;
        }

        if (result_code == ConnectionResult.SERVICE_MISSING || result_code == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED || result_code == ConnectionResult.SERVICE_DISABLED) {
            if (Settings.countingTrigger(context, BILLING_NOT_SUPPORTED_TRIGGER, 3)) {
                Settings.updatePlay((Activity) context, false);
            }

        }
        billing_supported = false;
        return false;
    }

    /**
     * Prompts for Play Services only for the three result codes stored by the last
     * isBillingSupported call; any other code shows nothing.
     */
    private void showBillingNotSupported() {

        if (result_code == ConnectionResult.SERVICE_MISSING ||
                result_code == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED ||
                result_code == ConnectionResult.SERVICE_DISABLED) {
            Settings.updatePlay((Activity) context, true);
        }

    }

}
