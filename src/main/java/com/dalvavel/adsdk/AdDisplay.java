/*
 * Builds an ad view that loads ads on a background thread, shows them inside itself or as a splash
 * screen or interstitial, and cycles through them on a chain of timers. Construction builds a
 * DalvavelAdRequest, either from the arguments or from XML attributes, and starts a load whose
 * callbacks store results in the temp* fields. requestShowAd moves those results into the live
 * fields and calls placeAd. From there, delay, show and interval timers run in turn, while a
 * preload timer fetches the next ad once the current one has used up its repeats. The isDestroying
 * flag, set once by destroyAd, stops every scheduled step. Clicks send a report and open the
 * landing page in one of three ways.
 */
package com.dalvavel.adsdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.dalvavel.adsdk.runnables.CreateDalvavelAdAndAdViewRunnable;
import com.dalvavel.adsdk.splashscreen.DalvavelError;
import com.dalvavel.adsdk.splashscreen.DalvavelSplashScreen;
import com.dalvavel.adsdk.splashscreen.DalvavelSplashScreenListener;
import com.dalvavel.adsdk.splashscreen.DalvavelSplashScreenWithNavigationBar;

import java.net.URI;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

/**
 * Keeps two generations of ad state: the live fields (adView, dalvavelAd, dalvavelSplashScreen,
 * interstitialAd) and their temp* counterparts, which the background loader fills. Only
 * copyAndClearTempObjects moves temp values into the live fields.
 */
public class AdDisplay extends RelativeLayout {
	/**
	 * Sentinel for the force* fields: a value of -1 means "use the ad's own value", so -1 itself
	 * can never be forced.
	 */
	public static final int DEFAULT_TIME = -1;
	/**
	 * Seconds before the end of the show time at which the next ad is fetched; for example, a 60 s
	 * show preloads at 45 s.
	 */
	private static final int PRELOAD_AD_VIEW_TIME_IN_SEC = 15;
	private View adView;
	private View tempAdView;
	private DalvavelAd dalvavelAd;
	private DalvavelAd tempDalvavelAd;
	/**
	 * Built again in each createAd as WRAP_CONTENT centred in this layout, then reused for every
	 * addView of the ad view.
	 */
	private RelativeLayout.LayoutParams relativeLayoutParams;
	/**
	 * Recognised values are "defaultAnimation", "alpha" and "translate"; any other string falls
	 * back to the alpha fade in both the show and hide animations.
	 */
	private String animationType = "defaultAnimation";
	private DalvavelAdRequest dalvavelAdRequest;
	/**
	 * init accepts only BANNER, DRAWER and SLIDER, but setAdType stores any string; requestShowAd
	 * compares it only with "DRAWER".
	 */
	private String adType = "BANNER";
	private WebView drawerWebView;
	private WebView landingWebView;
	private WebView webView;
	/**
	 * The "url" value read from the hidden web view's JSON body; it is appended after "&" to the
	 * click URL and stays null until a page has been parsed.
	 */
	private String webViewParams;
	/**
	 * Shows of the current ad: reset to 0 each time requestShowAd swaps in a new ad, raised by one
	 * after each interval, and compared with getRepeat.
	 */
	private int adShowCounter;
	private Dialog landingHtmlDialog;
	/**
	 * Count of pending landing page loads in the in-app dialog; when it falls to 0 the preloading
	 * image is removed.
	 */
	private int running = 0;
	/**
	 * Set only in destroyAd and never cleared, so once set every delayed step and loader callback
	 * that checks it does nothing further.
	 */
	private boolean isDestroying = false;
	private DalvavelLandingHtml forceLandingHtml = DalvavelLandingHtml.SHOW_DEFAULT;
	/**
	 * Forced times are in seconds; each stays -1 unless set by an attribute or a setter.
	 */
	private int forceDelayTime = -1;
	private int forceShowTime = -1;
	private int forceIntervalTime = -1;
	private DalvavelSplashScreen dalvavelSplashScreen;
	private DalvavelSplashScreen tempDalvavelSplashScreen;
	/**
	 * Non-null while the standby timer started after a missing preload is pending; requestShowAd
	 * then cancels it and hides the current ad instead of swapping.
	 */
	private Timer timerForInCaseError;
	/**
	 * Set by each loader callback and cleared when requestShowAd consumes the temp objects;
	 * startShowTimer uses it to tell "next ad ready" from "nothing loaded".
	 */
	private boolean isTempAdViewCreated = false;
	/**
	 * When true, the next loader callback calls requestShowAd at once; when false, a loaded ad
	 * waits in the temp fields until the show timer ends.
	 */
	private boolean isRequestShowAd = false;
	private InterstitialAd interstitialAd;
	private InterstitialAd tempInterstitialAd;
	
	/**
	 * Starts loading at once. The context must be an Activity, because the loader callbacks and
	 * timers cast getContext() to Activity to reach runOnUiThread.
	 */
	public AdDisplay(Context context, String hash, SetAdSize dalvavelAdSize,
			boolean sendNumber, boolean sendCellId, boolean isDebugMode, boolean isAdMobTestMode) {
		super(context);
		dalvavelAdRequest = new DalvavelAdRequest(hash, dalvavelAdSize, sendNumber, sendCellId, isDebugMode, isAdMobTestMode);
		createAd();
	}

	public AdDisplay(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * init must run before createAd, because createAd and the loader read dalvavelAdRequest and
	 * the force* values that init sets.
	 */
	public AdDisplay(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
		createAd();
	}

	/**
	 * The shorter constructors pass false for every flag they omit.
	 */
	public AdDisplay(Context context, String hash, SetAdSize dalvavelAdSize) {
		this(context, hash, dalvavelAdSize, false, false, false, false);
	}

	public AdDisplay(Context context, String hash, SetAdSize dalvavelAdSize, boolean isDebugMode) {
		this(context, hash, dalvavelAdSize, false, false, isDebugMode, false);
	}

	public AdDisplay(Context context, String hash, SetAdSize dalvavelAdSize, boolean sendNumber, boolean sendCellId) {
		this(context, hash, dalvavelAdSize, sendNumber, sendCellId, false, false);
	}

	public AdDisplay(Context context, String hash, SetAdSize dalvavelAdSize, boolean sendNumber, boolean sendCellId, boolean isDebugMode) {
		this(context, hash, dalvavelAdSize, sendNumber, sendCellId, isDebugMode, false);
	}

	/**
	 * Detaching runs destroyAd, which is final because of isDestroying, so attaching the same
	 * instance again does not restart ads.
	 */
	@Override
	protected void onDetachedFromWindow() {
		destroyAd();
		super.onDetachedFromWindow();
	}
	
	public DalvavelLandingHtml getForceLandingHtml() {
		return forceLandingHtml;
	}

	public void setForceLandingHtml(DalvavelLandingHtml forceLandingHtml) {
		this.forceLandingHtml = forceLandingHtml;
	}

	/**
	 * Order of precedence: forced value, then the live ad's delay, then 0. For example,
	 * forceDelayTime 5 returns 5 even when the ad says 10, and with nothing forced and no ad
	 * loaded it returns 0.
	 */
	public int getDelayTime() {
		if (forceDelayTime != DEFAULT_TIME) { return forceDelayTime; }
		if (dalvavelAd != null) { return dalvavelAd.getDelay(); }
		
		return 0;
	}

	public void setDelayTime(int forceDelayTime) {
		this.forceDelayTime = forceDelayTime;
	}

	/**
	 * Same order of precedence as getDelayTime: forced show time, then the live ad's value, then
	 * 0.
	 */
	public int getShowTime() {
		if (forceShowTime != DEFAULT_TIME) { return forceShowTime; }
		if (dalvavelAd != null) { return dalvavelAd.getShow(); }
		
		return 0;
	}

	public void setShowTime(int forceShowTime) {
		this.forceShowTime = forceShowTime;
	}

	/**
	 * Same order of precedence: forced interval, then the live ad's value, then 0.
	 */
	public int getIntervalTime() {
		if (forceIntervalTime != DEFAULT_TIME) { return forceIntervalTime; }
		if (dalvavelAd != null) { return dalvavelAd.getInterval(); }
		
		return 0;
	}

	public void setIntervalTime(int forceIntervalTime) {
		this.forceIntervalTime = forceIntervalTime;
	}

	/**
	 * Forwards to both the live and the preloaded view when they are AdMob AdViews; other view
	 * types are left alone.
	 */
	public void resume() {
		if (adView != null && adView instanceof AdView) {
			((AdView) adView).resume();
		}
		
		if (tempAdView != null && tempAdView instanceof AdView) {
			((AdView) tempAdView).resume();
		}
	}
	
	/**
	 * Pauses both AdMob generations so a preloaded AdView does not keep running while the host is
	 * paused.
	 */
	public void pause() {
		if (adView != null && adView instanceof AdView) {
			((AdView) adView).pause();
		}
		
		if (tempAdView != null && tempAdView instanceof AdView) {
			((AdView) tempAdView).pause();
		}
	}
	
	/**
	 * Releases AdMob views and closes splash screens, but leaves the fields, isDestroying and the
	 * pending timers untouched; destroyAd is the full teardown.
	 */
	public void destroy() {
		if (adView != null && adView instanceof AdView) {
			// Detaches the view from whatever parent holds it before pausing and destroying it.
			ViewParent vp = adView.getParent();
			if(vp != null && vp instanceof ViewGroup) {
				((ViewGroup) vp).removeView(adView);
			}
			((AdView) adView).pause();
			adView.destroyDrawingCache();
			((AdView) adView).removeAllViews();
			((AdView) adView).destroy();
		}
		
		if (tempAdView != null && tempAdView instanceof AdView) {
			ViewParent vp = tempAdView.getParent();
			if(vp != null && vp instanceof ViewGroup) {
				((ViewGroup) vp).removeView(tempAdView);
			}
			((AdView) tempAdView).pause();
			tempAdView.destroyDrawingCache();
			((AdView) tempAdView).removeAllViews();
			((AdView) tempAdView).destroy();
		}
		
		if (dalvavelSplashScreen != null) {
			dalvavelSplashScreen.close();
		}
		
		if (tempDalvavelSplashScreen != null) {
			tempDalvavelSplashScreen.close();
		}
	}
	
	/**
	 * Reads the layout attributes into the force* fields, animationType, adType and a new request;
	 * when attrs is null nothing is set.
	 */
	private void init(AttributeSet attrs) {
		if (attrs != null) {
			SetAdSize dalvavelAdSize = new SetAdSize(100, 100);
			// Attributes are looked up under the resource namespace built from the app's own
			// package name.
			final String namespace = "http://schemas.android.com/apk/res/"
					+ getContext().getPackageName();
			final String publisherHash = attrs.getAttributeValue(namespace, "hash");
			final String adType = attrs.getAttributeValue(namespace, "adType");
			final String animationTypeAttr = attrs.getAttributeValue(namespace, "animationType");
			final String dalvavelAdSizeAttr = attrs.getAttributeValue(namespace, "dalvavelAdSize");
			final int customAdPortraitWidthAttr = attrs.getAttributeIntValue(namespace, "customAdPortraitWidth", 0);
			final int customAdLandscapeWidthAttr = attrs.getAttributeIntValue(namespace, "customAdLandscapeWidth", 0);
			final boolean fillScreenWidthAttr = attrs.getAttributeBooleanValue(namespace, "fillScreenWidth", false);
			// The stored int is mapped back to the enum; a value that matches none of the checked
			// constants leaves forceLandingHtml at SHOW_DEFAULT.
			final int forceLandingHtmlAttr = attrs.getAttributeIntValue(namespace, "forceLandingHtml", DalvavelLandingHtml.SHOW_DEFAULT.getValue());
			forceDelayTime = attrs.getAttributeIntValue(namespace, "delayTime", DEFAULT_TIME);
			forceShowTime = attrs.getAttributeIntValue(namespace, "showTime", DEFAULT_TIME);
			forceIntervalTime = attrs.getAttributeIntValue(namespace, "intervalTime", DEFAULT_TIME);
			
			if (forceLandingHtmlAttr == DalvavelLandingHtml.SHOW_DEFAULT.getValue()) {
				forceLandingHtml = DalvavelLandingHtml.SHOW_DEFAULT;
			} else if (forceLandingHtmlAttr == DalvavelLandingHtml.SHOW_INSIDE_APP.getValue()) {
				forceLandingHtml = DalvavelLandingHtml.SHOW_INSIDE_APP;
			} else if (forceLandingHtmlAttr == DalvavelLandingHtml.SHOW_INSIDE_APP.getValue()) {
				forceLandingHtml = DalvavelLandingHtml.SHOW_INSIDE_APP;
			} else if (forceLandingHtmlAttr == DalvavelLandingHtml.SHOW_INSIDE_APP_BROWSER.getValue()) {
				forceLandingHtml = DalvavelLandingHtml.SHOW_INSIDE_APP_BROWSER;
			}
			
			// Size precedence: fillScreenWidth first, then a pair of non-zero custom widths, then
			// a named size, then LARGE when nothing is given.
			if (fillScreenWidthAttr) {
				Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
				int width;
				int height;
				
				// Below API 13 the older Display getters are used; from API 13 on, getSize fills a
				// Point.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
					width = display.getWidth();
					height = display.getHeight();
				} else {
					Point size = new Point();
					display.getSize(size);
					width = size.x;
					height = size.y;
				}
				
				// The pair comes out as (short side, long side) in both orientations, the same
				// (portrait width, landscape width) order used for the custom sizes. For example,
				// a 720x1280 portrait screen gives (720, 1280), and in landscape the swap turns
				// 1280x720 back into (720, 1280).
				dalvavelAdSize = new SetAdSize(width, height);
				
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					dalvavelAdSize = new SetAdSize(height, width);
				}
			} else if (customAdPortraitWidthAttr != 0 && customAdLandscapeWidthAttr != 0) {
				// Both custom widths must be non-zero; a single one is ignored and the named size
				// is used instead.
				dalvavelAdSize = new SetAdSize(customAdPortraitWidthAttr, customAdLandscapeWidthAttr);
			} else if (dalvavelAdSizeAttr != null) {
				if (dalvavelAdSizeAttr.equals("XX_LARGE")) {
					dalvavelAdSize = SetAdSize.XX_LARGE;
				} else if (dalvavelAdSizeAttr.equals("X_LARGE")) {
					dalvavelAdSize = SetAdSize.X_LARGE;
				} else if (dalvavelAdSizeAttr.equals("LARGE")) {
					dalvavelAdSize = SetAdSize.LARGE;
				} else if (dalvavelAdSizeAttr.equals("LARGE_HIGH")) {
					dalvavelAdSize = SetAdSize.LARGE_HIGH;
				} else if (dalvavelAdSizeAttr.equals("MEDIUM")) {
					dalvavelAdSize = SetAdSize.MEDIUM;
				} else if (dalvavelAdSizeAttr.equals("MEDIUM_HIGH")) {
					dalvavelAdSize = SetAdSize.MEDIUM_HIGH;
				} else if (dalvavelAdSizeAttr.equals("SMALL")) {
					dalvavelAdSize = SetAdSize.SMALL;
				} else if (dalvavelAdSizeAttr.equals("SMALL_HIGH")) {
					dalvavelAdSize = SetAdSize.SMALL_HIGH;
				} else if (dalvavelAdSizeAttr.equals("HANDLE")) {
					dalvavelAdSize = SetAdSize.HANDLE;
				} else if (dalvavelAdSizeAttr.equals("TOWER")) {
					dalvavelAdSize = SetAdSize.TOWER;
				} else if (dalvavelAdSizeAttr.equals("TOWER_LARGE")) {
					dalvavelAdSize = SetAdSize.TOWER_LARGE;
				} else if (dalvavelAdSizeAttr.equals("XX_LARGE_HIGH")) {
					dalvavelAdSize = SetAdSize.XX_LARGE_HIGH;
				} else {
					// An unrecognised size name falls back to MEDIUM.
					dalvavelAdSize = SetAdSize.MEDIUM;
				}
			} else {
				dalvavelAdSize = SetAdSize.LARGE;
			}
			
			final boolean sendNumber = attrs.getAttributeBooleanValue(
					namespace, "sendNumber", false);
			final boolean sendCellId = attrs.getAttributeBooleanValue(
					namespace, "sendCellId", false);
			final boolean isDebugMode = attrs.getAttributeBooleanValue(
						namespace, "debugMode", false);
			final boolean isAdMobTestMode = attrs.getAttributeBooleanValue(
					namespace, "adMobTestMode", false);
			
			if (animationTypeAttr != null) {
				animationType = animationTypeAttr;
			}
			
			// A missing hash attribute becomes an empty string, not null.
			String hash = "";
			
			if (publisherHash != null) {
				hash = publisherHash;
			}
			
			dalvavelAdRequest = new DalvavelAdRequest(hash, dalvavelAdSize, sendNumber, sendCellId, isDebugMode, isAdMobTestMode);
			
			if (dalvavelAdRequest.getAdSize() != null) {
				if (isDebugMode) {
					Log.i("Dalvavel", "Ad size is not null");
				}
			} else {
				if (isDebugMode) {
					Log.i("Dalvavel", "Ad size is null");
				}
			}
			
			// Anything other than the three supported types, or no attribute at all, becomes
			// BANNER.
			if (adType != null) {
				if (adType.equals("BANNER") || adType.equals("DRAWER") || adType.equals("SLIDER")) {
					this.adType = adType;
				} else {
					this.adType = "BANNER";
				}
			} else {
				this.adType = "BANNER";
			}
		}
	}

	/**
	 * Called from the constructors, from refreshAd and when drawer repeats run out. Setting
	 * isRequestShowAd means the loaded ad is shown as soon as it arrives rather than waiting for a
	 * show timer.
	 */
	private void createAd() {
		relativeLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		relativeLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		
		isRequestShowAd = true;
		createDalvavelAdAndAdView();
	}

	/**
	 * Reloads only when CheckNetwork reports a network; otherwise the call does nothing.
	 */
	public void refreshAd() {
		CheckNetwork checkNetwork = new CheckNetwork();
		
		if (checkNetwork.isAvaiable(getContext())) {
			if (dalvavelAdRequest.isDebugMode()) {
				Log.i("Dalvavel", "manual refresh started");
			}
			
			createAd();
		}	
	}

	/**
	 * Posts to the main looper so it can be called from any thread. The teardown runs only once
	 * because of isDestroying.
	 */
	public void destroyAd() {
		Handler handler = new Handler(Looper.getMainLooper());
		
		handler.post(new Runnable() {

			@Override
			public void run() {
				if (isDestroying) { return; }
				
				isDestroying = true;
				
				// Web views are stopped and freed before this layout's children are removed.
				destroyWebView(drawerWebView);
				destroyWebView(landingWebView);
				destroyWebView(webView);
				
				if (landingHtmlDialog != null) {
					landingHtmlDialog.dismiss();
				}
				
				// The splash screen is closed here only when no banner view is live.
				if (adView == null && dalvavelSplashScreen != null) {
					dalvavelSplashScreen.close();
					dalvavelSplashScreen = null;
				}
				
				// Empties this layout and then removes the layout itself from its parent.
				removeAllViews();
				
				if (getParent() != null && getParent() instanceof ViewGroup) {
					((ViewGroup) getParent()).removeView(AdDisplay.this);
				}
				
				if (adView != null && adView instanceof AdView) {
					if (dalvavelAd != null) {
						if (dalvavelAd.isDebugMode()) {
							Log.i("Dalvavel", "Destroy admob");
						}
					}
					
					ViewParent vp = adView.getParent();
					if(vp != null && vp instanceof ViewGroup) {
						((ViewGroup) vp).removeView(adView);
					}
					((AdView) adView).pause();
					adView.destroyDrawingCache();
					((AdView) adView).removeAllViews();
					((AdView) adView).destroy();
				}
				
				if (tempAdView != null && tempAdView instanceof AdView) {
					if (dalvavelAd != null) {
						if (dalvavelAd.isDebugMode()) {
							Log.i("Dalvavel", "Destroy admob");
						}
					}
					
					ViewParent vp = tempAdView.getParent();
					if(vp != null && vp instanceof ViewGroup) {
						((ViewGroup) vp).removeView(tempAdView);
					}
					((AdView) tempAdView).pause();
					tempAdView.destroyDrawingCache();
					((AdView) tempAdView).removeAllViews();
					((AdView) tempAdView).destroy();
				}
				
				// Drops both generations so nothing refers to the destroyed views afterwards.
				tempAdView = null;
				tempDalvavelAd = null;
				adView = null;
				dalvavelAd = null;
			}
		});
	}

	/**
	 * Stops and clears the page, loads a blank page, detaches the view and destroys it. A null
	 * argument does nothing, and a NullPointerException inside is swallowed.
	 */
	private void destroyWebView(WebView webView) {
		try {
			if (webView != null) {
				webView.stopLoading();
				webView.clearView();
				webView.clearCache(true);
				webView.clearHistory();
				webView.loadUrl("about:blank");
				webView.freeMemory();
				
				if (webView.getParent() != null && webView.getParent() instanceof ViewGroup) {
					((ViewGroup) webView.getParent()).removeView(webView);
				}
				
				webView.destroy();
			}
		} catch (NullPointerException e) {}
	}

	/**
	 * Runs the loader on a new thread; the callbacks below only store results, and they switch to
	 * the UI thread through runOnUiThread before calling requestShowAd, which touches views.
	 */
	private void createDalvavelAdAndAdView() {
		if (dalvavelAdRequest.isDebugMode()) {
			Log.i("Dalvavel", "Start create dalvavel ad and adView");
		}
		
		CreateDalvavelAdAndAdViewRunnable createDalvavelAdAndAdViewRunnable = new CreateDalvavelAdAndAdViewRunnable(getContext(), dalvavelAdRequest, forceLandingHtml) {
			@Override
			public void onDalvavelAdCreated(DalvavelAd dalvavelAd) {
				super.onDalvavelAdCreated(dalvavelAd);
				tempDalvavelAd = dalvavelAd;
			}
			
			@Override
			public void onAdViewCreated(View adView) {
				super.onAdViewCreated(adView);
				
				// Results that arrive after destroyAd are dropped.
				if (!isDestroying) {
					tempAdView = adView;
					isTempAdViewCreated = true;
						
					if (dalvavelAdRequest.isDebugMode()) {
						Log.i("Dalvavel", "isRequestShowAd: " + isRequestShowAd);
					}
					
					// Without a pending show request, the loaded view stays in tempAdView until
					// startShowTimer or startIntervalTimer asks for it.
					if (isRequestShowAd) {
						((Activity) getContext()).runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								requestShowAd();
							}
						});
					}
				}
			}
			
			@Override
			public void onInterstitialAdCreated(InterstitialAd interstitialAd) {
				super.onInterstitialAdCreated(interstitialAd);
				
				if (!isDestroying) {
					// An interstitial also sets isTempAdViewCreated, although neither tempAdView
					// nor tempDalvavelSplashScreen is filled.
					tempInterstitialAd = interstitialAd;
					isTempAdViewCreated = true;
						
					if (dalvavelAdRequest.isDebugMode()) {
						Log.i("Dalvavel", "isRequestShowAd: " + isRequestShowAd);
					}
					
					if (isRequestShowAd) {
						((Activity) getContext()).runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								requestShowAd();
							}
						});
					}
				}
			}
			
			@Override
			public void onDalvavelSplashScreenCreated(DalvavelSplashScreen dalvavelSplashScreen) {
				super.onDalvavelSplashScreenCreated(dalvavelSplashScreen);
				
				if (!isDestroying) {
					// Clearing tempAdView makes requestShowAd take the splash branch, because it
					// checks tempAdView first.
					tempAdView = null;
					tempDalvavelSplashScreen = dalvavelSplashScreen;
					isTempAdViewCreated = true;
					
					if (dalvavelAdRequest.isDebugMode()) {
						Log.i("Dalvavel", "isRequestShowAd: " + isRequestShowAd);
					}
					
					if (isRequestShowAd) {
						((Activity) getContext()).runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								requestShowAd();
							}
						});
					}
				}
			}
			
			@Override
			public void onDalvavelAdParseError() {
				super.onDalvavelAdParseError();
				// Both failure callbacks retry through the same 30 s delayed reload.
				createDalvavelAdAndAdViewLater();
			}
			
			@Override
			public void onDalvavelAdInBackground() {
				super.onDalvavelAdInBackground();
				createDalvavelAdAndAdViewLater();
			}
		};
		
		Thread createDalvavelAdAndAdViewThread = new Thread(createDalvavelAdAndAdViewRunnable);
		createDalvavelAdAndAdViewThread.start();
	}

	/**
	 * After a parse error or a request made in the background, the ad is asked for again in 30 s,
	 * unless the view is being destroyed by then.
	 */
	private void createDalvavelAdAndAdViewLater() {
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				// Cancelling inside run ends the Timer's thread after this one shot.
				timer.cancel();
				((Activity) getContext()).runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// isDestroying is checked on the UI thread when the timer fires, not when
						// it was scheduled.
						if (!isDestroying) createDalvavelAdAndAdView();
					}
				} );
			}
		}, 30000);
	}

	/**
	 * The Handler is bound to the calling thread's looper; placeAd calls this on the UI thread.
	 * The wait is 0 when no ad is live or the delay is not positive.
	 */
	private void startDelayTimer() {
		if (dalvavelAdRequest.isDebugMode()) {
			Log.i("Dalvavel", "Start delay timer");
		}
		
		int delaySec = 0;
		if (dalvavelAd != null && getDelayTime() > 0) {
			delaySec = getDelayTime();
		}
		
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if (!isDestroying) {
					if (dalvavelAdRequest.isDebugMode()) {
						Log.i("Dalvavel", "Run after delay");
					}
					
					// A hit report is sent on every pass, whatever kind of ad follows and even
					// when nothing is shown.
					sendHitReportInThread();
					
					// A show time of 0 or a close value of 0 skips showing anything, though the
					// show timer below still starts.
					if (dalvavelAd != null && getShowTime() != 0) {
						if (adView != null && dalvavelAd.getClose() != 0) {
							int adTypeVal = dalvavelAd.getAdType();
							
							// AdMob path: the view is made visible, faded in over 1 ms, which is
							// effectively instant, and then asked to load a fresh AdRequest.
							if (adTypeVal == DalvavelAd.ADMOB_AD_TYPE && adView instanceof AdView && dalvavelAd.getPublisherId() != null) {
								if (dalvavelAd != null) {
									if (dalvavelAd.isDebugMode()) {
										Log.i("Dalvavel", "Request admob");
									}
								}
								
								adView.setVisibility(View.VISIBLE);
								
								Animation animation = new AlphaAnimation(0.0f, 1.0f);
								animation.setDuration(1);
								adView.startAnimation(animation);

								AdRequest adRequest;
								AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

								// In test mode the emulator and two fixed device IDs are
								// registered as test devices.
								if (dalvavelAdRequest.isAdMobTestMode()) {
									adRequestBuilder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
									adRequestBuilder.addTestDevice("6EBF40FE67575DF319A749EACE9EB081");
									adRequestBuilder.addTestDevice("4478E2F44F4ADF56516DA9273D968091");
								}
								
								adRequest = adRequestBuilder.build();
								
								// The requested size is applied only when the AdView has none yet;
								// otherwise the existing size is logged in debug mode.
								if (((AdView) adView).getAdSize() == null) {
									((AdView) adView).setAdSize(dalvavelAdRequest.getAdSize().getAdmobSize());
								} else {
									if (dalvavelAd != null) {
										if (dalvavelAd.isDebugMode()) {
											Log.i("View", "Admob size " + ((AdView) adView).getAdSize());
										}
									}
								}
								
								((AdView) adView).loadAd(adRequest);
							} else if (adTypeVal == DalvavelAd.DALVAVEL_AD_TYPE) {
								if (dalvavelAd != null) {
									if (dalvavelAd.isDebugMode()) {
										Log.i("Dalvavel", "Show dalvavel ad");
									}
								}
								
								adView.setVisibility(View.VISIBLE);
								
								// The SDK's own ads become visible and fade in through
								// setStartAnimation.
								setStartAnimation();
							} else {
								((Activity) getContext()).runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										createDalvavelAdAndAdView();
									}
								} );
							}
						} else if (dalvavelSplashScreen != null && dalvavelAd.getClose() != 0) {
							// The splash screen is shown only while the app is in the foreground;
							// in the background that show is skipped.
							if (isAppOnForeground(getContext())) {
								if (dalvavelAd != null) {
									if (dalvavelAd.isDebugMode()) {
										Log.i("Dalvavel", "Show Dalvavel Splash Screen");
									}
								}
								
								dalvavelSplashScreen.show();
							} else {
								if (dalvavelAd != null) {
									if (dalvavelAd.isDebugMode()) {
										Log.i("DalvavelSDK", "App in Background. Splash Screen not show.");
									}
								}
							}
						} else if (interstitialAd != null && dalvavelAd.getClose() != 0) {
							if (isAppOnForeground(getContext())) {
								// A loaded interstitial shows now; otherwise a listener shows it
								// once loading finishes. Nothing happens while the app is in the
								// background.
								if (interstitialAd.isLoaded()) {
									interstitialAd.show();
								} else {
									interstitialAd.setAdListener(new AdListener() {
										@Override
										public void onAdLoaded() {
											interstitialAd.show();
										}
									});
								}
							}
						}
					}
					
					startShowTimer();
					
					// Preloading is considered only when an ad was actually eligible to show;
					// startPreloadNextAdTimer applies the repeat check on top.
					if (dalvavelAd != null && getShowTime() != 0 && dalvavelAd.getClose() != 0) {
						startPreloadNextAdTimer();
					}
				}
			}
		}, (delaySec * 1000));
	}

	private void startPreloadNextAdTimer() {
		// The next ad is only preloaded once the current ad has used up its repeats.
		if (dalvavelAd == null || dalvavelAd.getRepeat() == -1 || dalvavelAd.getRepeat() > adShowCounter) {
			return;
		}
		
		if (dalvavelAdRequest.isDebugMode()) {
			Log.i("Dalvavel", "Start preload next ad timer");
		}
		
		// Example: a show time of 60 gives 60-15 = 45 s, while a show time of 10 gives -5, which
		// falls back to round(10 * 0.8) = 8 s.
		int showTimeSub = 0;
		
		if (dalvavelAd != null) {
			showTimeSub = getShowTime() - PRELOAD_AD_VIEW_TIME_IN_SEC;
			
			if (showTimeSub <= 0) {
				showTimeSub = (int) Math.round(getShowTime() * 0.8);
			}
		}
		
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if (!isDestroying) {
					// isRequestShowAd is false by now, so the preloaded result waits in the temp
					// fields until the show or interval timer consumes it.
					createDalvavelAdAndAdView();
				}
			}
		}, (showTimeSub * 1000));
	}
	
	/**
	 * Ends the show period. If the next ad is preloaded, the current one is hidden and the
	 * interval chain continues. If only an interstitial was loaded, a new load starts with showing
	 * requested. If nothing was loaded, the standby timer starts.
	 */
	private void startShowTimer() {
		if (dalvavelAdRequest.isDebugMode()) {
			Log.i("Dalvavel", "Start show timer");
		}
		
		int showSec = 0;
		if (dalvavelAd != null && getShowTime() > 0) {
			showSec = getShowTime();
		}
		
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if (!isDestroying) {
					if (dalvavelAdRequest.isDebugMode()) {
						Log.i("Dalvavel", "Run after show");
					}
					
					if (dalvavelAd != null && getShowTime() != 0 && dalvavelAd.getClose() != 0) {
						if ( (tempAdView != null || tempDalvavelSplashScreen != null) && isTempAdViewCreated) {
							// An AdMob banner is hidden instantly with a 1 ms fade and goes
							// straight to the interval; other views go through setHideAnimation,
							// which also ends in startIntervalTimer.
							if (dalvavelAd.getAdType() == DalvavelAd.ADMOB_AD_TYPE && adView != null) {
								adView.setVisibility(View.GONE);
								
								Animation animation = new AlphaAnimation(1.0f, 0.0f);
								animation.setDuration(1);
								adView.startAnimation(animation);
								
								startIntervalTimer();
							} else {
								setHideAnimation();
							}
						} else if (isTempAdViewCreated) {
							isRequestShowAd = true;
							createDalvavelAdAndAdView();
						} else if (!isTempAdViewCreated) {
							// This is also the path taken while repeats remain, because preloading
							// only starts after the repeats are used up. With a standby value of
							// -1, no further step is scheduled from here.
							startCountTimeInCaseError();
						}
					}
				}
			}
		}, (showSec * 1000));
	}
	
	/**
	 * After the interval, the counter rises by one. A repeat value of -1 replays the same ad
	 * forever, a value still at or above the counter replays it, and otherwise requestShowAd swaps
	 * in the next one. Example with repeat 2: counters 1 and 2 replay the ad, and at 3 the ad
	 * preloaded during the second replay is shown.
	 */
	private void startIntervalTimer() {
		int intervalSec = 0;
		
		if (dalvavelAd != null && getIntervalTime() > 0) {
			intervalSec = getIntervalTime();
		}
		
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if (!isDestroying) {
					adShowCounter++;
						
					if (dalvavelAdRequest.isDebugMode()) {
						Log.i("Dalvavel", "Run after interval, adShowCounter = " + adShowCounter);
					}
						
					if (dalvavelAd != null && dalvavelAd.getRepeat() == -1) {
						placeAd();
					} else if (dalvavelAd != null && dalvavelAd.getRepeat() >= adShowCounter) {
						placeAd();
					} else if (dalvavelAd != null) {
						// If the preload has not finished yet, requestShowAd only sets
						// isRequestShowAd, so the loader callback shows the ad when it arrives.
						requestShowAd();
					}
				}
			}
		}, (intervalSec * 1000));
	}

	/**
	 * Destroys the outgoing AdMob view and moves all four temp fields into the live fields. The
	 * only caller is requestShowAd.
	 */
	private void copyAndClearTempObjects() {
		if (dalvavelAd != null) {
			if (dalvavelAd.isDebugMode()) {
				Log.i("Dalvavel", "adView class: " + adView);
			}
		}
		
		if (adView != null) {
			// Removes the view from this layout first; the parent check below covers any other
			// parent.
			removeView(adView);
			
			if (adView instanceof AdView) {
				if (dalvavelAd != null) {
					if (dalvavelAd.isDebugMode()) {
						Log.i("Dalvavel", "Destroy admob");
					}
				}
				
				ViewParent vp = adView.getParent();
				if(vp != null && vp instanceof ViewGroup) {
					((ViewGroup) vp).removeView(adView);
				}
				((AdView) adView).pause();
				adView.destroyDrawingCache();
				((AdView) adView).removeAllViews();
				((AdView) adView).destroy();
			}
			
			adView = null;
		}
		
		// All four pairs are copied even when a temp value is null, so live items of a different
		// kind from the previous ad are dropped.
		adView = tempAdView;
		tempAdView = null;
		dalvavelAd = tempDalvavelAd;
		tempDalvavelAd = null;
		
		dalvavelSplashScreen = tempDalvavelSplashScreen;
		tempDalvavelSplashScreen = null;
		
		interstitialAd = tempInterstitialAd;
		tempInterstitialAd = null;
	}

	/**
	 * Consumes whichever temp result exists, checking tempAdView, then the splash screen, then the
	 * interstitial. A pending standby timer means an ad is still up, so that ad is hidden first;
	 * the interval that follows calls back here once the timer is null.
	 */
	private void requestShowAd() {
		if (dalvavelAdRequest.isDebugMode()) {
			Log.i("Dalvavel", "Request show ad");
		}
		
		if (tempAdView != null) {
			if (dalvavelAdRequest.isDebugMode()) {
				Log.i("Dalvavel", "Request normal ad");
			}
			
			if (timerForInCaseError != null) {
				timerForInCaseError.cancel();
				timerForInCaseError = null;
				
				setHideAnimation();
			} else {
				isRequestShowAd = false;
				isTempAdViewCreated = false;
				// The repeat counter restarts for the new ad, and clearing both flags makes the
				// next load wait for the timers.
				adShowCounter = 0;
				
				copyAndClearTempObjects();
	
				// Loads the ad's script into the hidden web view so that webViewParams is ready
				// before any click.
				runJavascriptInWebview();
				
				if (adType.equals("DRAWER")) {
					setupDrawerAd();
				} else {
					if (adView != null) {
						if (dalvavelAd != null) {
							// Splash-screen-type ads are not added to the layout; placeAd still
							// runs their timers.
							if (dalvavelAd.getAdType() != DalvavelAd.DALVAVEL_SPLASHSCREEN_TYPE) {
								addView(adView, relativeLayoutParams);
							}
						}
						
						placeAd();
						
						if (dalvavelAd != null) {
							if (dalvavelAd.getAdType() ==  DalvavelAd.DALVAVEL_AD_TYPE) {
								// The click listener is installed only for the SDK's own ad type.
								setListener();
							}
						}
					}
				}
			}
		} else if (tempDalvavelSplashScreen != null) {
			if (dalvavelAdRequest.isDebugMode()) {
				Log.i("Dalvavel", "Request splash screen ad");
			}
			
			if (timerForInCaseError != null) {
				timerForInCaseError.cancel();
				timerForInCaseError = null;
				
				setHideAnimation();
			} else {
				isRequestShowAd = false;
				isTempAdViewCreated = false;
				adShowCounter = 0;
				
				copyAndClearTempObjects();
	
				runJavascriptInWebview();
				
				placeAd();
			}
		} else if (tempInterstitialAd != null) {
			if (dalvavelAdRequest.isDebugMode()) {
				Log.i("Dalvavel", "Request interstitial ad");
			}
			
			if (timerForInCaseError != null) {
				timerForInCaseError.cancel();
				timerForInCaseError = null;
				
				setHideAnimation();
			} else {
				isRequestShowAd = false;
				isTempAdViewCreated = false;
				adShowCounter = 0;
				
				copyAndClearTempObjects();
	
				runJavascriptInWebview();
				
				placeAd();
			}
		} else {
			// Nothing is loaded yet, so the next loader callback is asked to call back here.
			isRequestShowAd = true;
		}
	}

	/**
	 * Waits the ad's standby minutes and then hides the current ad, which restarts the interval
	 * chain; a value of -1 disables the wait. For example, 2 minutes gives 2 * 60 * 1000 = 120000
	 * ms.
	 */
	private void startCountTimeInCaseError() {
		if (dalvavelAd.getInCaseErrorStandbyTimeInMin() != -1) {
			if (dalvavelAdRequest.isDebugMode()) {
				Log.i("Dalvavel", "Start count time in case error");
			}
			
			// Set so that an ad arriving during the wait goes through requestShowAd, which cancels
			// this timer.
			isRequestShowAd = true;
			
			timerForInCaseError = new Timer();
			timerForInCaseError.schedule(new TimerTask() {
				
				@Override
				public void run() {
					((Activity) getContext()).runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							if (dalvavelAdRequest.isDebugMode()) {
								Log.i("Dalvavel", "Run after in case error timer end");
							}
							
							isRequestShowAd = true;
							timerForInCaseError = null;
							setHideAnimation();
						}
					});
				}
			}, (dalvavelAd.getInCaseErrorStandbyTimeInMin() * 60) * 1000);
		}
	}

	/**
	 * The drawer skips the delay and show timers. It sends a hit, shows either the landing page in
	 * an embedded web view (landingHtml 2) or the ad view, and then starts refreshDrawerAd after
	 * delay + show + interval seconds. For example, 2 + 30 + 10 gives 42 s.
	 */
	private void setupDrawerAd() {
		sendHitReportInThread();
		
		if (dalvavelAd.getLandingHtml() == 2) {
			try {
				if (drawerWebView == null) {
					drawerWebView = new WebView(getContext());
	  			}
				
				drawerWebView.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						if (dalvavelAdRequest.isDebugMode()) {
							Log.i("Page start", "on page start");
						}
						
						// Links marked target=_blank open outside the app through ACTION_VIEW; all
						// other links load inside the same web view.
						if (url.contains("target=_blank")) {
			                Intent intent = new Intent(Intent.ACTION_VIEW);
			                intent.setData(Uri.parse(url));
			                view.getContext().startActivity(intent);
			                return true;
			            }
						
						view.loadUrl(url);
						return true;
					}
				});
				
				drawerWebView.getSettings().setJavaScriptEnabled(true);
				drawerWebView.loadUrl(dalvavelAd.getLandingUrl());
				
				addView(drawerWebView);
				
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						if (!isDestroying) {
							// dalvavelAd is read when the timer fires, not when it was scheduled.
							refreshDrawerAd(dalvavelAd, dalvavelAd.getRepeat());
						}
					}
				}, ((getIntervalTime() + getShowTime() + getDelayTime()) * 1000));
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			addView(adView, relativeLayoutParams);
			setListener();
			
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if (!isDestroying) {
						refreshDrawerAd(dalvavelAd, dalvavelAd.getRepeat());
					}
				}
			}, ((getIntervalTime() + getShowTime() + getDelayTime()) * 1000));
		}
	}

	/**
	 * The listener is set on this whole layout. Each click sends a click report and then opens the
	 * landing page; the forced mode wins unless it is SHOW_DEFAULT, in which case the ad's own
	 * landingHtml setting decides.
	 */
	private void setListener() {
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendClickReport();
				
				if (dalvavelAdRequest.isDebugMode()) {
					Log.i("Dalvavel - redirect", dalvavelAd.getLandingUrl());
				}
				
				int landingHtmlSetting = dalvavelAd.getLandingHtml();
				
				if (!forceLandingHtml.equals(DalvavelLandingHtml.SHOW_DEFAULT)) {
					landingHtmlSetting = forceLandingHtml.getValue();
				}
				
				if (landingHtmlSetting == DalvavelLandingHtml.SHOW_INSIDE_APP_BROWSER.getValue()) {
					// Opens the in-app browser screen for this ad and starts its load; the
					// listener calls show from the error callback, and the complete callback does
					// nothing here.
					DalvavelSplashScreenListener dalvavelSplashScreenListener = new DalvavelSplashScreenListener() {
						@Override
						public void onLoadRequestError(DalvavelSplashScreen dalvavelSplashScreen,
								DalvavelError dalvavelError) {
							dalvavelSplashScreen.show();
						}
						
						@Override
						public void onLoadRequestComplete(DalvavelSplashScreen dalvavelSplashScreen) {
						}
					};
					
					DalvavelSplashScreenWithNavigationBar dalvavelSplashScreenWithNavigationBar = new DalvavelSplashScreenWithNavigationBar(getContext(), dalvavelAd, dalvavelSplashScreenListener, dalvavelAdRequest.isDebugMode());
					dalvavelSplashScreenWithNavigationBar.loadAd();
				} else if (landingHtmlSetting == DalvavelLandingHtml.SHOW_INSIDE_APP.getValue()) {
					try {
						final FrameLayout frame;
						final RelativeLayout rl;
						final RelativeLayout.LayoutParams relativeLayoutParamsX;
						final RelativeLayout.LayoutParams relativeLayoutParamsFrame;
						final ImageView imageView;
						final LinearLayout.LayoutParams headerImageViewParams;
						final Button closeButton;
						
						// The dialog is created once and reused, while its content is rebuilt on
						// every click.
						if (landingHtmlDialog == null) {
							landingHtmlDialog = new Dialog(getContext());
							landingHtmlDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						}
						
						frame = new FrameLayout(getContext());
						rl = new RelativeLayout(getContext());
						relativeLayoutParamsX = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						relativeLayoutParamsX.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
						relativeLayoutParamsX.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
						relativeLayoutParamsFrame = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
						headerImageViewParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
						headerImageViewParams.gravity = Gravity.CENTER;
						imageView = new ImageView(getContext());
						imageView.setId(102);
						// The ad view's preloading bitmap is the placeholder until the page
						// finishes loading; if adView is not a DalvavelAdView, the cast throws and
						// the catch below handles it.
						imageView.setImageBitmap(((DalvavelAdView) adView).getPreloadingBitmap());
						imageView.setLayoutParams(headerImageViewParams);
						closeButton = new Button(getContext());
						closeButton.setBackgroundColor(Color.parseColor("#70000000"));
						closeButton.setTextColor(Color.parseColor("#ffffff"));
						closeButton.setHeight(50);
						closeButton.setWidth(50);
						closeButton.setText("X");
						closeButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								landingHtmlDialog.cancel();
							}
						});

						// Each click gets a fresh landing web view, and the previous one is
						// destroyed first.
						if (landingWebView != null) {
							destroyWebView(landingWebView);
						}
						
						landingWebView = new WebView(getContext());
						landingWebView.setId(101);
						landingWebView.getSettings().setJavaScriptEnabled(true);
						landingWebView.setWebViewClient(new WebViewClient() {
							@Override
							public void onPageFinished(WebView view, String url) {
								// Trace: the first load sets running to max(0, 1) = 1 on start and
								// back to 0 on finish, which removes the image. A followed link
								// does ++ to 1, stays at 1 on start, and finishes at 0.
								running--;

								// Remove the preloading image once all pending loads are done
								if (running == 0) {
									rl.removeView(imageView);
								}

								super.onPageFinished(view, url);
							}

							@Override
							public void onPageStarted(WebView view, String url, Bitmap favicon) {
								running = Math.max(running, 1);

								super.onPageStarted(view, url, favicon);
							}

							@Override
							public boolean shouldOverrideUrlLoading(WebView view, String url) {
								running++;

								if (url.contains("target=_blank")) {
					                Intent intent = new Intent(Intent.ACTION_VIEW);
					                intent.setData(Uri.parse(url));
					                view.getContext().startActivity(intent);
					                return true;
					            }
								
								view.loadUrl(url);
								return true;
							}
						});
						landingWebView.loadUrl(dalvavelAd.getLandingUrl());

						// Stacking order: the image at index 0 under the web view at 1, with the
						// close button on top at 2 in the top-right corner.
						rl.addView(imageView, 0);

						if (landingWebView.getParent() != null && landingWebView.getParent() instanceof ViewGroup) {
							((ViewGroup) landingWebView.getParent()).removeView(landingWebView);
						}
						rl.addView(landingWebView, 1);
						rl.addView(closeButton, 2, relativeLayoutParamsX);
						frame.addView(rl, relativeLayoutParamsFrame);
						landingHtmlDialog.setContentView(frame);
						landingHtmlDialog.show();

						imageView.setVisibility(View.VISIBLE);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					// The default mode hands the landing URL to whatever app handles ACTION_VIEW.
					final String landingUrl = dalvavelAd.getLandingUrl();
					final Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(landingUrl));
					getContext().startActivity(intent);
				}
			}
		});
	}

	/**
	 * With no view, a splash screen is shown if the app is in the foreground. Otherwise the view
	 * fades in over 3 s or, for "translate", slides up from twice its height below; for example, a
	 * height of 50 starts at an offset of 100 px.
	 */
	private void setStartAnimation() {
		if (adView == null && dalvavelSplashScreen != null) {
			if (isAppOnForeground(getContext())) {
				dalvavelSplashScreen.show();
			}
		} else if (adView != null) {
			Animation animation;
			
			if (animationType.equals("defaultAnimation") || animationType.equals("alpha")) {
				animation = new AlphaAnimation(0.0f, 1.0f);
				animation.setDuration(3000);
				animation.setInterpolator(new AccelerateDecelerateInterpolator());
				adView.startAnimation(animation);
			} else if (animationType.equals("translate")) {
				animation = new TranslateAnimation(0, 0, adView.getHeight() * 2, 0);
				animation.setDuration(3000);
				animation.setInterpolator(new AccelerateDecelerateInterpolator());
				adView.startAnimation(animation);
			} else {
				animation = new AlphaAnimation(0.0f, 1.0f);
				animation.setDuration(3000);
				animation.setInterpolator(new AccelerateDecelerateInterpolator());
				adView.startAnimation(animation);
			}
		}
	}

	/**
	 * Each of the three branches ends in startIntervalTimer. A splash screen is closed and an
	 * interstitial reference dropped, both followed by a 500 ms wait, while a view is animated out
	 * for 3 s and then removed.
	 */
	private void setHideAnimation() {
		if (adView == null && dalvavelSplashScreen != null) {
			dalvavelSplashScreen.close();
			dalvavelSplashScreen = null;
			
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					startIntervalTimer();
				}
			}, 500);
		} else if (adView == null && interstitialAd != null) {
			interstitialAd = null;
			
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					startIntervalTimer();
				}
			}, 500);
		} else if (adView != null) {
			Animation animation;
			
			AnimationListener animationListener = new AnimationListener() {
	            public void onAnimationEnd(Animation animation)
	            {
	            	if (dalvavelAd != null) {
						if (dalvavelAd.isDebugMode()) {
							Log.i("Dalvavel", "Animation finished, hiding ad banner.");
						}
					}
	            	
	            	// Posting to the main looper makes the removal run after the animation
	            	// callback has returned rather than inside it.
	            	Handler handler = new Handler(Looper.getMainLooper());
	            	handler.post(new Runnable() {
						
						@Override
						public void run() {
			            	if (adView != null) {
								adView.setVisibility(View.GONE);
								// adView is nulled, so later steps no longer see a live banner.
								removeView(adView);
								adView = null;
			            	}
			            	
			            	startIntervalTimer();
						}
					});
	            }
	            public void onAnimationRepeat(Animation animation) {}
	            public void onAnimationStart(Animation animation) {}
	        };
	        
			if (animationType.equals("defaultAnimation") || animationType.equals("alpha")) {
				animation = new AlphaAnimation(1.0f, 0.0f);
				animation.setAnimationListener(animationListener);
				animation.setDuration(3000);
				animation.setInterpolator(new AccelerateDecelerateInterpolator());
				adView.startAnimation(animation);
			} else if (animationType.equals("translate")) {
				animation = new TranslateAnimation(0, 0, 0, adView.getHeight() * 2);
				animation.setAnimationListener(animationListener);
				animation.setDuration(3000);
				animation.setInterpolator(new AccelerateDecelerateInterpolator());
				adView.startAnimation(animation);
			} else {
				animation = new AlphaAnimation(1.0f, 0.0f);
				animation.setAnimationListener(animationListener);
				animation.setDuration(3000);
				animation.setInterpolator(new AccelerateDecelerateInterpolator());
				adView.startAnimation(animation);
			}
		}
	}

	/**
	 * Each call waits one period of delay + show + interval, read again each time, then counts
	 * down. At 0 it reloads through createAd, and at -1 it stops. Example with repeat 2 and a 42 s
	 * period: setup waits 42 s, then calls at 2, 1 and 0 each wait 42 s, so createAd runs after
	 * 168 s.
	 */
	private void refreshDrawerAd(final DalvavelAd currentAd, final int nrOfRepeats) {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (!isDestroying) {
					if (nrOfRepeats != -1) {
						if (nrOfRepeats > 0) {
							refreshDrawerAd(currentAd, nrOfRepeats - 1);
						} else {
							createAd();
						}
					}
				}
			}
		}, (getIntervalTime() + getShowTime() + getDelayTime()) * 1000);
	}

	// True if this app's process is currently in the foreground.
	private boolean isAppOnForeground(Context context) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		
		if (appProcesses == null) {
			return false;
		}
		
		final String packageName = context.getPackageName();
		
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
					&& appProcess.processName.equals(packageName)) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Hides the view first so nothing is visible during the delay period.
	 */
	private void placeAd() {
		if (adView != null) {
			adView.setVisibility(View.GONE);
		}
		
		startDelayTimer();
	}

	/**
	 * Takes effect at the next show or hide animation.
	 */
	public void setAnimationType(String animationType) {
		this.animationType = animationType;
	}

	/**
	 * Unlike init, any string is accepted; it is read the next time requestShowAd swaps in an ad.
	 */
	public void setAdType(String adType) {
		this.adType = adType;
	}

	private String getCookie() {
		// Reads the "cookie" entry from private preferences, or an empty string when it is absent;
		// it is sent as the Cookie header with hit and click requests.
		SharedPreferences sp = getContext().getSharedPreferences("dalvavelCookie", Context.MODE_PRIVATE);
		return sp.getString("cookie", "");
	}

	/**
	 * Reuses one hidden web view that is never added to the layout, resetting its clients on each
	 * call. The ad's script is loaded as HTML with no base URL; after the page loads, a prompt
	 * returns the body text, which the chrome client passes to processHTML.
	 */
	private void runJavascriptInWebview() {
		if (webView == null) {
			webView = new WebView(getContext());
		}
		
		final DalvavelJavaScriptInterface dalvavelJavaScriptInterface = new DalvavelJavaScriptInterface();
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
				// Only prompts with the HTMLOUT message are used. Cancelling the result and
				// returning true means no prompt dialog is shown.
				if ("HTMLOUT".equals(message)) {
					dalvavelJavaScriptInterface.processHTML(defaultValue);
				}
				result.cancel();
				return true;
			}
		});
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		DalvavelWebViewClient dalvavelWebViewClient = new DalvavelWebViewClient();
		webView.setWebViewClient(dalvavelWebViewClient);
		
		if (dalvavelAd != null && !isDestroying) {
			webView.loadDataWithBaseURL(null, dalvavelAd.getJavascriptSource(), "text/html", "utf-8", null);
		}
	}
	
	
	/**
	 * Returning false from shouldOverrideUrlLoading lets the web view load every navigation
	 * itself.
	 */
	private class DalvavelWebViewClient extends WebViewClient {
		@Override
	    public void onPageFinished(WebView view, String url) {
			// Hand the page body to processHTML through a prompt to read the click parameters
			view.loadUrl("javascript:void(prompt('HTMLOUT', document.getElementsByTagName('body')[0].innerHTML))");
	        super.onPageFinished(view, url);
	    }

	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        return false;
	    }
	}
	
	/**
	 * Expects the page body to be a JSON object. Only a "url" key changes webViewParams, and parse
	 * errors are ignored, which leaves the previous value in place.
	 */
	private class DalvavelJavaScriptInterface {
	    public void processHTML(String htmlCode) {
	    	try {
		    	if (htmlCode != "" && htmlCode != null) {
		    		JSONObject jsonObject = new JSONObject(htmlCode);
		    		
		    		if (jsonObject.has("url")) {
		    			webViewParams = jsonObject.getString("url");
		    		}
		    	}
	    	} catch (Exception e) {
	    	}
	    }
	}

	/**
	 * Sends a GET on a new thread with the stored cookie. The URL is the click URL, then "&", then
	 * webViewParams; for example, "a?b=1" and "c=2" give "a?b=1&c=2". The response is not read,
	 * and errors are only printed.
	 */
	private void sendClickReport() {
		Thread clickReportThread = new Thread() {
			public void run() {
				try {
					if (dalvavelAd != null) {
						if (dalvavelAd.isDebugMode()) {
							Log.i("DalvavelClick", "Sending click url: " + dalvavelAd.getClick() + "&" + webViewParams);
						}
					}
					
					HttpClient httpClient = new DefaultHttpClient();
					HttpGet get = new HttpGet();
					get.addHeader("Cookie", getCookie());
					get.setURI(new URI(dalvavelAd.getClick() + "&" + webViewParams));
					httpClient.execute(get);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		clickReportThread.start();
	}

	/**
	 * Sends the hit URL with the cookie on a new thread, but only while the app is in the
	 * foreground. The response is not read, and errors are only printed.
	 */
	private void sendHitReportInThread() {
		Thread hitReportThread = new Thread() {
			public void run() {
				try {
					if (isAppOnForeground(getContext())) {
						HttpClient httpClient = new DefaultHttpClient();
						HttpGet get = new HttpGet();
						get.addHeader("Cookie", getCookie());
						
						if (dalvavelAdRequest.isDebugMode()) {
							Log.i("Dalvavel", "Sending cookie");
						}
						
						get.setURI(new URI(dalvavelAd.getHit()));
						httpClient.execute(get);
						
						if (dalvavelAdRequest.isDebugMode()) {
							Log.i("DalvavelClick", "Sending hit: " + dalvavelAd.getHit());
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		hitReportThread.start();
	}
	
}
