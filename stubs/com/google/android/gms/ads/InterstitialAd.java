package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the Google Mobile Ads interstitial (play-services-ads is not served here): a load
 * is answered "no fill", so it is never loaded and show() shows nothing.
 */
public class InterstitialAd {

    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    /**
     * Ignored here; the library needs it.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        NoFill.answer(adListener);
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
