/*
 * Builds an ad from a request and turns it into a view or ad object matching the ad's type,
 * reporting each outcome through overridable callback methods. The flow is one pass through run():
 * the app must be in the foreground, then the ad must parse, then its type picks a branch. The
 * own-format view is built on the thread that calls run(); splash screens, AdMob banners and
 * interstitials are built in tasks posted to the main looper. Those tasks read the dalvavelAd and
 * adView fields when they execute, not when they are posted.
 */
package com.dalvavel.adsdk.runnables;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.dalvavel.adsdk.DalvavelAd;
import com.dalvavel.adsdk.DalvavelAdRequest;
import com.dalvavel.adsdk.DalvavelAdView;
import com.dalvavel.adsdk.DalvavelLandingHtml;
import com.dalvavel.adsdk.splashscreen.DalvavelError;
import com.dalvavel.adsdk.splashscreen.DalvavelSplashScreen;
import com.dalvavel.adsdk.splashscreen.DalvavelSplashScreenListener;
import com.dalvavel.adsdk.splashscreen.DalvavelSplashScreenWithNavigationBar;

import java.util.Iterator;
import java.util.List;

/**
 * Runnable that creates a {@link DalvavelAd} object and the ad view matching its type,
 * posting view creation to the main thread where needed.
 *
 */

public class CreateDalvavelAdAndAdViewRunnable implements Runnable {
    private Context context;
    private DalvavelAdRequest dalvavelAdRequest;
    private DalvavelLandingHtml forceLandingHtml;
    /**
     * Set on every foreground run(); posted tasks read this field when they execute, so a later
     * run() that replaces it before they execute changes what they see.
     */
    private DalvavelAd dalvavelAd;


    /**
     * Set synchronously for the own-format type and from the main thread for AdMob banners; never
     * set for splash screens or interstitials, and stays null until one of those two branches
     * assigns it.
     */
    private View adView;

    private static final String TAG = "Dalvavel - Create Thread";

    /**
     * Stores the arguments without checks; forceLandingHtml must be non-null if a splash-screen ad
     * arrives, because equals is called on it.
     */
    public CreateDalvavelAdAndAdViewRunnable(Context _context, DalvavelAdRequest _dalvavelAdRequest, DalvavelLandingHtml _forceLandingHtml) {
        context = _context;
        dalvavelAdRequest = _dalvavelAdRequest;
        forceLandingHtml = _forceLandingHtml;
    }

    /**
     * Empty hook, called on the calling thread right after a successful parse and before any
     * type-specific view is made.
     */
    public void onDalvavelAdCreated(DalvavelAd dalvavelAd) {
    }

    /**
     * Called on the calling thread for own-format ads but on the main thread for AdMob banners, so
     * overrides must not assume either thread.
     */
    public void onAdViewCreated(View adView) {
        if (dalvavelAdRequest.isDebugMode()) {
            Log.i(TAG, "AdView created");
        }
    }

    public void onInterstitialAdCreated(InterstitialAd interstitialAd) {
        if (dalvavelAdRequest.isDebugMode()) {
            Log.i(TAG, "AdView created");
        }
    }

    public void onDalvavelSplashScreenCreated(DalvavelSplashScreen dalvavelSplashScreen) {
        if (dalvavelAdRequest.isDebugMode()) {
            Log.i(TAG, "Dalvavel splash screen created");
        }
    }

    /**
     * Logs whether or not debug mode is on, unlike the other hooks.
     */
    public void onDalvavelAdParseError() {
        Log.e(TAG, "Parse Error! Scheduling re-download after 30 seconds.");
    }

    public void onDalvavelAdInBackground() {
        if (dalvavelAdRequest.isDebugMode()) {
            Log.i(TAG, "App in background. Scheduling re-download after 30 seconds.");
        }
    }

    @Override
    public void run() {
        // Checked before parsing, so nothing is constructed while the app is in the background.
        if (isAppOnForeground()) {
            dalvavelAd = new
                    DalvavelAd(context, dalvavelAdRequest);

            // Reads the flag directly; on false no type branch runs, even if a type was set.
            if (dalvavelAd.isParseCompletedSuccessfully) {
                onDalvavelAdCreated(dalvavelAd);


                // An ad type matching none of the four constants produces no view and no further
                // callback beyond onDalvavelAdCreated.
                if (dalvavelAd.getAdType() == DalvavelAd.DALVAVEL_AD_TYPE) {
                    if (dalvavelAdRequest.isDebugMode()) {
                        Log.i(TAG, "Ad type: DalvavelAd");

                    }
                    adView = new DalvavelAdView(context, dalvavelAd
                            .getPortraitUrl(), dalvavelAd.getLandscapeUrl(),
                            dalvavelAd.getPrelandinglandscapeUrl(), dalvavelAd.getPrelandingportraitUrl(), dalvavelAd.getLandingHtml(),
                            dalvavelAd.isDebugMode());
                    onAdViewCreated(adView);

                } else if (dalvavelAd.getAdType() == DalvavelAd.DALVAVEL_SPLASHSCREEN_TYPE) {
                    if (dalvavelAdRequest.isDebugMode()) {
                        Log.i(TAG, "Ad type: Dalvavel Splash Screen Ad");
                    }

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            DalvavelSplashScreenListener listener = new DalvavelSplashScreenListener() {
                                @Override
                                public void onLoadRequestComplete(DalvavelSplashScreen dalvavelSplashScreen) {
                                    onDalvavelSplashScreenCreated(dalvavelSplashScreen);
                                }

                                // Load errors are not forwarded. onDalvavelSplashScreenCreated is
                                // called only on success.
                                @Override
                                public void onLoadRequestError(DalvavelSplashScreen instance, DalvavelError dalvavelError) {

                                }
                            };

                            // Picks the navigation-bar splash when the forced setting is
                            // SHOW_INSIDE_APP_BROWSER, or when it is SHOW_DEFAULT and the ad's own
                            // landing value equals SHOW_INSIDE_APP_BROWSER's value. For example,
                            // SHOW_DEFAULT with the ad asking for the in-app browser gives the
                            // navigation-bar variant, while any other forced setting gives the
                            // plain splash.
                            if (!forceLandingHtml.equals(DalvavelLandingHtml.SHOW_DEFAULT) && forceLandingHtml.equals(DalvavelLandingHtml.SHOW_INSIDE_APP_BROWSER)
                                    ||
                                    (forceLandingHtml.equals(DalvavelLandingHtml.SHOW_DEFAULT) && dalvavelAd.getLandingHtml() == DalvavelLandingHtml.SHOW_INSIDE_APP_BROWSER.getValue())) {
                                DalvavelSplashScreenWithNavigationBar dalvavelSplashScreenWithNavigationBar = new DalvavelSplashScreenWithNavigationBar(context, dalvavelAd, listener, dalvavelAdRequest.isDebugMode());
                                dalvavelSplashScreenWithNavigationBar.loadAd();
                            } else {
                                DalvavelSplashScreen dalvavelSplashScreen = new DalvavelSplashScreen(context, dalvavelAd, listener, dalvavelAdRequest.isDebugMode());
                                dalvavelSplashScreen.loadAd();
                            }
                        }
                    });

                } else if (dalvavelAd.getAdType() == DalvavelAd.ADMOB_AD_TYPE) {
                    if (dalvavelAdRequest.isDebugMode()) {
                        Log.i(TAG, "Ad type: AdMob");
                    }
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // The cast requires the stored context to be an Activity; any other
                            // Context throws ClassCastException inside the posted task.
                            AdView adMobAdView = new AdView((Activity) context);
                            adMobAdView.setAdSize(dalvavelAdRequest.getAdSize().getAdmobSize());
                            adMobAdView.setAdUnitId(dalvavelAd.getPublisherId());
                            // Because assignment happens in the posted task, adView is still unset
                            // for this type when run() returns.
                            adView = adMobAdView;
                            onAdViewCreated(adView);
                        }
                    });
                } else if (dalvavelAd.getAdType() == DalvavelAd.ADMOB_INTERSTITIAL_TYPE) {
                    if (dalvavelAdRequest.isDebugMode()) {
                        Log.i(TAG, "Ad type: AdMob Interstitial");
                    }
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // Only the ad unit id is configured here; the request built below
                            // carries no extra options.
                            InterstitialAd mInterstitialAd = new InterstitialAd(context);
                            mInterstitialAd.setAdUnitId(dalvavelAd.getPublisherId());
                            AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
                            AdRequest mrequest;
                            dalvavelAdRequest.isAdMobTestMode();
                            mrequest = adRequestBuilder.build();
                            // loadAd starts an asynchronous load, so the callback below receives
                            // the interstitial before its ad has necessarily finished loading.
                            mInterstitialAd.loadAd(mrequest);

                            onInterstitialAdCreated(mInterstitialAd);
                        }
                    });
                }


            } else {
                onDalvavelAdParseError();
            }


        } else {
            onDalvavelAdInBackground();
        }
    }

    /**
     * @return whether the current application is in foreground
     */
    private boolean isAppOnForeground() {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // The system may return null here, which is treated as not in the foreground.
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // Matches only a process whose name equals the package name, so components running in
            // a separately named process do not count as foreground.
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {

                return true;
            }
        }
        return false;
    }
}
