/*
 * Shows a full-screen ad inside a dialog, either as a web page in a WebView or as an AdMob
 * interstitial, depending on the ad type that comes back from the request. requestAd builds the ad
 * description on a background thread. loadAd then works on the main thread: it either loads an
 * interstitial or loads the landing URL into the WebView. The WebViewClient and AdListener report
 * the result through the listener and clear isRequestingAdNow. show opens the interstitial or the
 * dialog and fires a hit report. close dismisses the dialog and tears down the WebView, setting
 * isDestroyed so that pending retries and page polls stop. Each failure posts a retry on the main
 * looper after inCaseErrorNextLoadTime.
 */
package com.dalvavel.adsdk.splashscreen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.dalvavel.adsdk.Assets;
import com.dalvavel.adsdk.SetAdSize;
import com.dalvavel.adsdk.DalvavelAd;
import com.dalvavel.adsdk.DalvavelAdRequest;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Date;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DalvavelSplashScreen {
	/**
	 * Request code passed to startActivityForResult when a link is handed to an external app.
	 */
	protected static final int REQUEST_CODE_FOR_BROWSER = 1111;
	/**
	 * Sentinel for no forced show time; getShowTime falls back past it, and show skips the
	 * auto-close timer when the result still equals it.
	 */
	public  static final int	DEFAULT_TIME		 	= -1;
	protected static final String 			TAG 			= "Dalvavel Splash Screen";

	/**
	 * Keeps requestAd from starting a second fetch while one is in flight; cleared when the page
	 * or interstitial finishes or fails, or just before a retry.
	 */
	private boolean 						isRequestingAdNow = false;
	/**
	 * Set while an offline retry is pending, so repeated offline calls report the error and
	 * schedule only one retry.
	 */
	private boolean 						isRequestInQueueAfterError = false;
	/**
	 * Set only by onPageFinished; the WebView branch of show opens the dialog only when this is
	 * true.
	 */
	private boolean 						isLoaded 		= false;
	private boolean 						debugMode;
	/**
	 * Set by destroyWebView and checked by delayed retries and the JavaScript polling loop, so
	 * they stop once close has run.
	 */
	private boolean 						isDestroyed 	= false;

	private Dialog 							dialog;

	private InterstitialAd					interstitialAd;
	
	private DalvavelAd 						dalvavelAd;
	private DalvavelAdRequest 				dalvavelAdRequest;
	private DalvavelSplashScreenListener	listener;

	/**
	 * Caller override, in seconds, for how long the dialog stays open; DEFAULT_TIME means use the
	 * ad's own value.
	 */
	private int forceShowTime 			= DEFAULT_TIME;
	/**
	 * Retry delay in milliseconds after any error: 30*1000 is 30 seconds, which the logs show as
	 * inCaseErrorNextLoadTime/1000.
	 */
	private int inCaseErrorNextLoadTime = 30*1000;
	
	protected RelativeLayout 		mainLayout;
	protected WebView 				webView;
	protected ImageButton 			closeButton;
	protected Context 				context;

	/**
	 * Uses an ad the caller already has. dalvavelAdRequest stays null, so loadAd skips the AdMob
	 * test-device setup.
	 */
	public DalvavelSplashScreen(Context context, DalvavelAd dalvavelAd, DalvavelSplashScreenListener listener, boolean debugMode) {
		this.context 		= context;
		this.listener 		= listener;
		this.debugMode 		= debugMode;
		this.dalvavelAd 	= dalvavelAd;

		createAd();
	}

	/**
	 * Sets up the fetch path: builds a request for vid with a zero size, while dalvavelAd stays
	 * null until requestAd creates it.
	 */
	public DalvavelSplashScreen(Context context, String vid, DalvavelSplashScreenListener listener,
			boolean lightMode, boolean adMobDemoMode, boolean debugMode) {
		this.context = context;
		this.listener = listener;

		this.dalvavelAdRequest = new DalvavelAdRequest(vid, new SetAdSize(0,0), lightMode,
				adMobDemoMode, debugMode, false);
		this.debugMode = debugMode;

		createAd();
	}

	/**
	 * Builds the full-screen, non-cancelable dialog with the WebView filling it and a close button
	 * at the top right. Both constructors call this, so the views exist before any load.
	 */
	private void createAd() {
		dialog = new Dialog(context, android.R.style.Theme_NoTitleBar_Fullscreen);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00FFFFFF));
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Turning off cancel stops the system from dismissing the dialog on back; the key listener
		// below handles back itself.
		dialog.setCancelable(false);
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Acting only on ACTION_UP handles one press once rather than on both down and up.
				// Back first walks the WebView history and closes only when there is none.
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
					if(webView != null && webView.canGoBack()) {
						webView.goBack();
					} else {
						close();
					}
				}
				return false;
			}
		});

		mainLayout = new RelativeLayout(context);
		mainLayout.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));

		closeButton = new ImageButton(context);
		setBackgroundToImageButton(closeButton, Assets.closeButtonDrawable());
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DalvavelSplashScreen.this.close();
			}
		});

		webView = createWebView();

		RelativeLayout.LayoutParams mainLayoutWebViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		mainLayout.addView(webView, mainLayoutWebViewParams);

		// The 30 is treated as dp and scaled by pxToDp; at density 2.0 the button is 60 by 60
		// pixels.
		RelativeLayout.LayoutParams closeButtonParams = new RelativeLayout.LayoutParams( pxToDp(30) , pxToDp(30));
		closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		mainLayout.addView(closeButton, closeButtonParams);

		RelativeLayout.LayoutParams mainLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		dialog.setContentView(mainLayout, mainLayoutParams);

		if(debugMode) Log.i(TAG, "Splash screen created");
	}

	/**
	 * Creates the WebView with JavaScript on and the dalvavelSDK bridge. Its touch listener polls
	 * the page after each tap to see whether the ad's element has been hidden.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private WebView createWebView() {
		WebView webView = new WebView(context);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(false);
		webView.getSettings().setSupportZoom(false);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setSupportMultipleWindows(false);
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		webView.addJavascriptInterface(new JSInterface(), "dalvavelSDK");
		webView.setWebViewClient(createWebViewClient());
		// ARGB color: a translucent black shows behind the page while the layout behind it stays
		// transparent.
		webView.setBackgroundColor(Color.parseColor("#BB000000"));

		webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// After a tap ends, polls every 100 ms on the main thread. Each poll reads the
				// display style of the element whose id is "adrad" plus the ad hash and passes it
				// to JSInterface.get, which closes the splash on "none".
				if (event.getAction() == MotionEvent.ACTION_UP) {
					final long startTimestamp = new Date().getTime();
					final Handler checkCloseHandler = new Handler();
					checkCloseHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									if (!isDestroyed && webView != null && webView instanceof WebView && dalvavelAd.getHash() != null) {
										webView.loadUrl("javascript:window.dalvavelSDK.get(document.getElementById('adrad"+dalvavelAd.getHash()+"').style.display);");

										// Polling goes on only while under a second has passed
										// since the tap. For example, a check at 950 ms posts one
										// more, while one at 1050 ms stops, giving roughly ten
										// checks.
										long spentTime = new Date().getTime() - startTimestamp;

										// Reschedule only if time between first javascript check didn't exceed a second
										if (spentTime < 1000) {
											checkCloseHandler.postDelayed(this, 100);
										}
									}
								}
							});
						}
					}, 100);
				}
				// Returning false leaves the touch to the WebView, so taps and links still work.
				return false;
			}
		});

		return webView;
	}

	private WebViewClient createWebViewClient() {
		return new WebViewClient() {
			
			// Delegates to the outer protected method so that link handling can be overridden in
			// one place.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if(debugMode) Log.i(TAG, "Should override url: "+ url);
				return DalvavelSplashScreen.this.shouldOverrideUrlLoading(view, url);
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				// Marks the ad ready for show and frees the in-flight guard before the listener
				// hears of it.
				isLoaded = true;
				isRequestingAdNow = false;
				listener.onLoadRequestComplete(DalvavelSplashScreen.this);
				super.onPageFinished(view, url);
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// A load error clears the ready flag and schedules loadAd again after the delay,
				// unless close has run by then.
				isLoaded = false;
				isRequestingAdNow = false;
				listener.onLoadRequestError(DalvavelSplashScreen.this, DalvavelError.ERROR_CREATING_VISUAL_AD);
				if(dalvavelAd != null && dalvavelAd.isDebugMode()) Log.e(TAG, "Error: " + DalvavelError.ERROR_CREATING_VISUAL_AD + ". Scheduling re-download after " + inCaseErrorNextLoadTime/1000 + " seconds.");

                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isDestroyed) loadAd();
                    }
                }, inCaseErrorNextLoadTime);

				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		};
	}

	/**
	 * Decides whether a navigation stays in the WebView. A link whose host differs from the
	 * landing URL's host (ignoring case), or a link that URL cannot parse, goes to an external app
	 * and the splash closes. A link on the same host loads inside.
	 */
	protected boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (dalvavelAd.getLandingUrl() != null) {
			boolean openInBrowser;
			try {
				String landingUrlHost = new URL(dalvavelAd.getLandingUrl()).getHost();
				String newPageUrlHost = new URL(url).getHost();
				if(debugMode) Log.i(TAG, "New page url "+ url);
				// A null host on either side counts as no mismatch, so the page stays inside.
				openInBrowser = landingUrlHost != null && newPageUrlHost != null && !landingUrlHost.equalsIgnoreCase(newPageUrlHost);
			} catch (MalformedURLException e) {
				// a link of another scheme, such as market://, is handed to the app that opens it
				openInBrowser = true;
			}
			if (openInBrowser) {
				if(debugMode) Log.i(TAG, "Open page url in browser.");
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

				((Activity)context).startActivityForResult(browserIntent, REQUEST_CODE_FOR_BROWSER);
				close();
				return true;
			} else {
				if(debugMode) Log.i(TAG, "Open page url inside.");
				return false;
			}
		}
		// Without a landing URL every navigation stays inside the WebView.
		return false;
	}

	/**
	 * Entry point for the fetch path. When online and idle, it builds DalvavelAd on a new thread
	 * and calls loadAd if parsing succeeded, or otherwise reports which error occurred. When
	 * offline, it reports once and retries after the delay.
	 */
	public final void requestAd() {
		if(debugMode) Log.i("Admob interstitial", "Call requestAd");

		if (isDeviceOnline()) {
			if(debugMode) Log.i("Admob interstitial", "Device online");

			if (!isRequestingAdNow) {
				if(debugMode) Log.i("Admob interstitial", "Start requesting ad");
                isRequestInQueueAfterError = false;
				isRequestingAdNow = true;
				new Thread(new Runnable() {
					@Override
					public void run() {
						// Built off the main thread; the parse flags it sets choose among the
						// three branches below.
						dalvavelAd = new DalvavelAd(context, dalvavelAdRequest);

						// Success parsing server answer
						if(dalvavelAd != null
								&& dalvavelAd.isParseCompletedSuccessfully
								&& webView != null) {
							// Calling from this worker thread is fine, because loadAd posts its
							// work to the main looper.
							loadAd();
						} else if (dalvavelAd != null && dalvavelAd.isJsonEqualsNullOrEmpty) {
                            // Error parsing server answer
							isLoaded = false;
							listener.onLoadRequestError(DalvavelSplashScreen.this, DalvavelError.SERVER_ANSWER_IS_INCORRECT);
							if(dalvavelAd != null && dalvavelAd.isDebugMode()) Log.e(TAG, "Error: " + DalvavelError.SERVER_ANSWER_IS_INCORRECT + ". Scheduling re-download after " + inCaseErrorNextLoadTime/1000 +" seconds.");
						} else {
							isLoaded = false;
							listener.onLoadRequestError(DalvavelSplashScreen.this, DalvavelError.RECEIVED_DATA_IS_INCORRECT);
							if(dalvavelAd != null && dalvavelAd.isDebugMode()) Log.e(TAG, "Error: " + DalvavelError.RECEIVED_DATA_IS_INCORRECT + ". Scheduling re-download after " + inCaseErrorNextLoadTime/1000 +" seconds.");
						}

						// Retries only for the splash-screen type. Clearing isRequestingAdNow
						// first lets the delayed requestAd get past its guard.
						if (!isLoaded && dalvavelAd.getAdType() == DalvavelAd.DALVAVEL_SPLASHSCREEN_TYPE) {
                            Log.i("Admob interstitial", "Ad not loaded requesting another");
						    isRequestingAdNow = false;
							new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
								@Override
								public void run() {
									requestAd();
								}
							}, inCaseErrorNextLoadTime);
						}
					}
				}).start();
			}
		} else {
			if(debugMode) Log.i("Admob interstitial", "Device offline");
			// Only the first offline call in a window reports and schedules a retry; later calls
			// before it fires do nothing.
			if (!isRequestInQueueAfterError) {

				isRequestInQueueAfterError = true;
                listener.onLoadRequestError(DalvavelSplashScreen.this, DalvavelError.NO_INTERNET_CONNECTION);

                if (dalvavelAd != null && dalvavelAd.isDebugMode()) {
                    Log.e(TAG, "Error: " + DalvavelError.NO_INTERNET_CONNECTION + ". Scheduling re-download after " + inCaseErrorNextLoadTime / 1000 + " seconds.");
                }

                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared before the call so that, if the device is still offline, the
                        // retry can queue another one.
                        isRequestInQueueAfterError = false;
                        requestAd();
                    }
                }, inCaseErrorNextLoadTime);
			}
		}
	}
	
	/**
	 * Starts loading the chosen ad on the main thread. For the interstitial type it builds an
	 * InterstitialAd from the ad's publisher id, and the AdListener reports the result. For other
	 * types it may hide the close button, then loads the landing URL, and the WebViewClient
	 * reports the result. When offline it reports and retries after the delay unless closed.
	 */
	public final void loadAd() {
		// loadAd should run on UiThread
		if (isDeviceOnline()) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					if(dalvavelAd.getAdType() == DalvavelAd.ADMOB_INTERSTITIAL_TYPE) {
						// if admob interstitial banner
						if(dalvavelAd != null && dalvavelAd.isDebugMode()) Log.i("Admob interstitial", "Loading ad");
						
						interstitialAd = new InterstitialAd(context);
						interstitialAd.setAdUnitId(dalvavelAd.getPublisherId());
						AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

						// In AdMob test mode, the emulator and two fixed device ids are registered
						// as test devices.
						if (dalvavelAdRequest != null && dalvavelAdRequest.isAdMobTestMode()) {
							// AdMob interstitial demo ads
							adRequestBuilder.addTestDevice(
									AdRequest.DEVICE_ID_EMULATOR);
							adRequestBuilder.addTestDevice(
									"6E122032716023F76794E287947FA1E7");
							adRequestBuilder.addTestDevice(
									"44A853DA4C3DD89E6B4847FCF519EC67");
						}
						
						interstitialAd.setAdListener(new AdListener() {
							@Override
							public void onAdLoaded() {
								super.onAdLoaded();
								// A loaded interstitial counts as success only while the app is in
								// the foreground; otherwise it is reported as an error.
								if (interstitialAd.isLoaded() && isAppOnForeground(context)) {
									if(dalvavelAd != null && dalvavelAd.isDebugMode()) Log.i("Admob interstitial", "Ad lodded");
									listener.onLoadRequestComplete(DalvavelSplashScreen.this);
								} else {
									listener.onLoadRequestError(DalvavelSplashScreen.this, DalvavelError.ERROR_CREATING_VISUAL_AD);
								}
								// Cleared in both outcomes so that a later requestAd can start.
								isRequestingAdNow = false;
							}
							
							@Override
							public void onAdFailedToLoad(int errorCode) {
								super.onAdFailedToLoad(errorCode);
								if(dalvavelAd != null && dalvavelAd.isDebugMode()) Log.i("Admob interstitial", "Ad filed to load: "+errorCode);
								
								listener.onLoadRequestError(DalvavelSplashScreen.this, DalvavelError.ERROR_CREATING_VISUAL_AD);
								isRequestingAdNow = false;
							}
						});

						AdRequest adRequest = adRequestBuilder.build();
						
						interstitialAd.loadAd(adRequest);
					} else {
						// if usual splash screen
						
						if (dalvavelAd != null && !dalvavelAd.isShowCloseButton() && closeButton != null) {
							closeButton.setVisibility(View.GONE);
						}

						// The result comes back through onPageFinished or onReceivedError in the
						// WebViewClient.
						webView.loadUrl(dalvavelAd.getLandingUrl());
					}
				}
			});
		} else {
			listener.onLoadRequestError(DalvavelSplashScreen.this, DalvavelError.NO_INTERNET_CONNECTION);
			
			if(dalvavelAd != null && dalvavelAd.isDebugMode()) Log.e(TAG, "Error: " + DalvavelError.NO_INTERNET_CONNECTION + ". Scheduling re-download after " + inCaseErrorNextLoadTime/1000 +" seconds.");
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!isDestroyed) loadAd();
				}
			}, inCaseErrorNextLoadTime);
		}
	}

	/**
	 * Bridge exposed to page scripts as window.dalvavelSDK; the polling script calls its get with
	 * the element's display style.
	 */
	private class JSInterface {

		@JavascriptInterface
		public void get(String result) {
			// JavascriptInterface methods run off the UI thread, so close is posted to the main
			// looper rather than called directly.
			if(result.equals("none")) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						close();
					}
				});
			}
		}
	}
	
	/**
	 * Resolves the show time in seconds, in order: forced value, then the ad's value, then
	 * DEFAULT_TIME. With forceShowTime 5 it returns 5; when unforced and the ad says 10 it returns
	 * 10.
	 */
	public final int getShowTime() {
		int showTime;
		if (forceShowTime != DEFAULT_TIME) {
			showTime = forceShowTime;
		} else if(dalvavelAd != null) {
			showTime = dalvavelAd.getShow();
		} else {
			showTime = DEFAULT_TIME;
		}
		return showTime;
	}
	
	public final void setShowTime(int showTime) {
		this.forceShowTime = showTime;
	}

	/**
	 * The interstitial path needs an Activity context and a created interstitial. The WebView path
	 * needs isLoaded, a dialog that is not yet showing, and an activity that is not finishing.
	 * Both send the hit report before showing.
	 */
	public final void show() {
		if(dalvavelAd != null && dalvavelAd.isDebugMode()) Log.i("SplashTest", "Show started");
		if(dalvavelAd != null && dalvavelAd.getAdType() == DalvavelAd.ADMOB_INTERSTITIAL_TYPE && interstitialAd != null && context instanceof Activity) {
			sendHitReportInThread();
			interstitialAd.show();
		} else if(isLoaded) {
			if (dialog != null && !dialog.isShowing() && context instanceof Activity) {
				WeakReference<Activity> activityContext = new WeakReference<Activity>((Activity)context);
				if (activityContext.get() != null
						&& !(activityContext.get()).isFinishing()) {
					if(debugMode) Log.i(TAG, "Show splash screen");

					sendHitReportInThread();

					dialog.show();
					// A show time of 5 closes the dialog after 5000 ms.
					if(getShowTime() != DEFAULT_TIME) {
						// new Handler() binds to the calling thread's looper, so show must run on
						// a looper thread such as the main thread.
						new Handler().postDelayed(new Runnable() {
							public void run() {
								close();
							}
						}, getShowTime()*1000);
					}
				}
			}
		}
	}
	
	/**
	 * Dismisses the dialog only while the activity is alive, then tears down the WebView in every
	 * case. The dialog reference is nulled after the dismiss attempt, so show cannot reopen it.
	 */
	public final void close() {
		WeakReference<Activity> activityContext = new WeakReference<Activity>((Activity)context);
		if (dialog != null && activityContext.get() != null
				&& !(activityContext.get()).isFinishing()) {
			try {
				dialog.dismiss();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				dialog = null;
			}
		}
		destroyWebView(webView);
	}

	/**
	 * Stops and clears the WebView, detaches it from its parent and destroys it, and sets
	 * isDestroyed so pending callbacks return early. The field is nulled only when the argument is
	 * the current WebView.
	 */
	private final void destroyWebView(WebView webView) {
		// Stop webView updates and prevent from additional js calls
		isDestroyed = true;

		if (webView != null) {
			webView.stopLoading();
			webView.clearView();
			webView.clearCache(true);
			webView.clearHistory();
			// Loading a blank page replaces the ad page so its scripts stop running before
			// destroy.
			webView.loadUrl("about:blank");
			webView.freeMemory();

			// The WebView is detached from its parent before destroy.
			if (webView.getParent() != null && 
					webView.getParent() instanceof ViewGroup) {
				((ViewGroup)webView.getParent()).removeView(webView);
			}
			webView.destroy();
			if (webView.equals(this.webView)) {
				this.webView = null;
			}
		}
	}
	
	/**
	 * Fires the ad's hit URL on a new thread with the stored cookie header, only while the app is
	 * in the foreground. Any exception is printed and ignored.
	 */
	private final void sendHitReportInThread() {
		new Thread() {
			public void run() {
				try {
					if (isAppOnForeground(context)) {
						HttpClient httpClient = new DefaultHttpClient();
						HttpGet httpGet = new HttpGet();
						httpGet.addHeader("Cookie", getCookie());
						if(debugMode) Log.i("Dalvavel", "Sending cookie");
						httpGet.setURI(new URI(dalvavelAd.getHit()));
						httpClient.execute(httpGet);
						if(debugMode) Log.i("Dalvavel", "Hit fired up");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		}.start();
	}

	/**
	 * Returns true when there is an active network that is connected or connecting; no active
	 * network gives false.
	 */
	public final boolean isDeviceOnline() {
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnectedOrConnecting();
   }

   /**
    * Looks for a running process named like this package with foreground importance; a null
    * process list counts as background.
    */
   private boolean isAppOnForeground(Context context) {
	   ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	   List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
	   if (appProcesses == null) {
		   return false;
	   }
	   final String packageName = context.getPackageName();
	   for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
	      if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
	         return true;
	      }
	   }
	   return false;
	}

   private String getCookie() {
		SharedPreferences prefs = context.getSharedPreferences("dalvavelCookie", Context.MODE_PRIVATE);
		return prefs.getString("cookie", "");
	}

	/**
	 * Despite its name, scales a dp value up to pixels by the display density. With a null context
	 * it returns the input unchanged.
	 */
	protected int pxToDp(int px) {
		int pixel = px;
		if(context != null) {
			DisplayMetrics metrics = context.getApplicationContext().getResources().getDisplayMetrics();
			pixel = (int)(px * metrics.density);
		}
		return pixel;
	}
	
	public final boolean isLoaded() {
		return isLoaded;
	}

	/**
	 * setBackground exists from API 16 onward; older devices use the older setBackgroundDrawable
	 * call.
	 */
	protected void setBackgroundToImageButton(ImageButton button, Drawable drawable) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			button.setBackground(drawable);
		} else {
			button.setBackgroundDrawable(drawable);
		}
	}

	/**
	 * Same version switch as for ImageButton, here for a plain Button.
	 */
	protected void setBackgroundToButton(Button button, Drawable drawable) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			button.setBackground(drawable);
		} else {
			button.setBackgroundDrawable(drawable);
		}
	}
}
