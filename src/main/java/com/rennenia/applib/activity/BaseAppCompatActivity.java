/*
 * Base activity that wraps each screen's layout in a shared frame holding a splash image, an ad
 * banner area and a side-menu drawer, and adds optional services: banner and interstitial ads,
 * in-app billing for Google Play or Samsung, Google sign-in through GameHelper, background sound,
 * app-promotion dialogs and recommendation updates. Subclasses choose services by passing a bit
 * mask of FEATURE_ flags to one of the onCreate overloads, and several of these are further gated
 * by a second mask of SERVER_SETTING_ bits read from shared preferences under "Feat". onCreate
 * installs the frame, then runs appLibOnCreate, either at once or after a splash delay, to
 * register the broadcast receiver, set up billing and build the side menu. Subclass layouts pass
 * through the overridden setContentView into activityContent, which then sets up the banner, while
 * lifecycle callbacks pause and resume the banner, bind and unbind billing, and start or stop the
 * background sound depending on stop_sound.
 */
package com.rennenia.applib.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.rennenia.applib.BaseApplication;
import com.rennenia.applib.R;
import com.rennenia.applib.a4u.A4UDownloader;
import com.rennenia.applib.a4u.AdProvider;
import com.rennenia.applib.billing.BillingHelper;
import com.rennenia.applib.dialog.A4UDialog;
import com.rennenia.applib.fa4u.FA4UDataLoader;
import com.rennenia.applib.fa4u.FrontApp4YouDialog;
import com.rennenia.applib.logic.AppLibConfig;
import com.rennenia.applib.logic.AppLibTracker;
import com.rennenia.applib.logic.AppsForYouConfig;
import com.rennenia.applib.logic.BillingConfig;
import com.rennenia.applib.logic.Settings;
import com.rennenia.applib.recom.ActionReport;
import com.rennenia.applib.recom.RecomUpdater;
import com.rennenia.applib.sidemenu.ApplibSideMenuAdapter;
import com.rennenia.applib.sidemenu.ApplibSideMenuHeader;
import com.rennenia.applib.sidemenu.ApplibSideMenuHeaderViewHolder;
import com.rennenia.applib.sidemenu.ApplibSideMenuItem;
import com.rennenia.applib.utils.LocaleUtils;
import com.rennenia.applib.utils.SkuDetails;
import com.rennenia.games.basegameutils.GameHelper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.PlusOneButton;
import com.sec.android.iap.lib.helper.SamsungIapHelper;
import com.sec.android.iap.lib.listener.OnGetInboxListener;
import com.sec.android.iap.lib.listener.OnIapBindListener;
import com.sec.android.iap.lib.listener.OnPaymentListener;
import com.sec.android.iap.lib.vo.ErrorVo;
import com.sec.android.iap.lib.vo.InboxVo;
import com.sec.android.iap.lib.vo.PurchaseVo;
import com.dalvavel.adsdk.AdDisplay;
import com.dalvavel.adsdk.SetAdSize;
import com.dalvavel.adsdk.splashscreen.DalvavelError;
import com.dalvavel.adsdk.splashscreen.DalvavelSplashScreen;
import com.dalvavel.adsdk.splashscreen.DalvavelSplashScreenListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class BaseAppCompatActivity extends AppCompatActivity {

    /**
     * Client bit masks handed to GameHelper through mRequestedClients; CLIENT_ALL is 15, the low
     * four bits, so it covers both CLIENT_GAMES (1) and CLIENT_PLUS (2).
     */
    public static final int CLIENT_GAMES = 1;
    public static final int CLIENT_PLUS = 2;
    public static final int CLIENT_ALL = 15;
    protected static final String TAG = "Applib BaseActivity ";
    /**
     * Local feature bits, combined with | into the features mask and tested by isFeatureEnabled,
     * which needs every bit of its argument to be set.
     */
    protected static final int FEATURE_INIT_ADBANNER = 1;
    protected static final int FEATURE_GOOGLE_PLUS = 2;
    protected static final int FEATURE_IAP = 4;
    protected static final int FEATURE_REMOVE_ADS_ALERT = 12;
    protected static final int FEATURE_RATE_US_ALERT = 16;
    protected static final int FEATURE_A4U_ALERT = 32;
    protected static final int FEATURE_SERVER_UPDATE_A4U = 64;
    protected static final int FEATURE_AUTOMATIC_RECOM = 128;
    protected static final int FEATURE_SHOW_EXA_SPLASH = 256;
    protected static final int FEATURE_FRONT_A4U_ALERT = 512;
    protected static final int FEATURE_SIDEMENU = 1024;
    protected static final int FEATURE_IS_PREMIUM_SCREEN = 2048;
    /**
     * Inverts the premium-screen and automatic-recom bits, so every other bit of the int is set,
     * including bits that no flag uses; isFeatureEnabled then reports true for any flag except
     * those two.
     */
    @Deprecated
    protected static final int FEATURE_ALL_FEATURES_ENABLED = ~(FEATURE_IS_PREMIUM_SCREEN | FEATURE_AUTOMATIC_RECOM);
    /**
     * Evaluates to 1911. It is the usual set for a main screen and leaves out
     * FEATURE_REMOVE_ADS_ALERT, FEATURE_AUTOMATIC_RECOM and FEATURE_IS_PREMIUM_SCREEN.
     */
    protected static final int DEFAULT_MAINSCREEN_FEATURES = FEATURE_INIT_ADBANNER |
            FEATURE_GOOGLE_PLUS |
            FEATURE_IAP |
            FEATURE_RATE_US_ALERT |
            FEATURE_A4U_ALERT |
            FEATURE_SERVER_UPDATE_A4U |
            FEATURE_SHOW_EXA_SPLASH |
            FEATURE_FRONT_A4U_ALERT |
            FEATURE_SIDEMENU;
    /**
     * Request codes for the +1 and undo +1 intents started by InitGooglePlus; onActivityResult
     * maps them back to onGooglePlusClicked.
     */
    protected static final int GOOGLE_PLUS_ONE_PLUS_REQUEST_CODE = 986;
    protected static final int GOOGLE_PLUS_UNDO_PLUS_REQUEST_CODE = 987;
    /**
     * Bits of server_features, the second mask that gates features apart from the local features
     * mask; each is-enabled check below tests one of these bits, together with a local flag where
     * it has one.
     */
    protected static final int SERVER_SETTING_FEATURE_A4U = 0x2;
    protected static final int SERVER_SETTING_FEATURE_AUTO_RECOM = 0x1;
    protected static final int SERVER_SETTING_FEATURE_SPLASH = 0x8;
    protected static final int SERVER_SETTING_FEATURE_FA4U = 0x4;
    protected static final int SERVER_SETTING_FEATURE_REMOVE_ADS_ALERT = 0x10;
    protected static final int SERVER_SETTING_FEATURE_RATE_US_ALERT = 0x40;
    /**
     * Fallback for the minimum gap between A4U downloads when no "UpdateDelay" preference is
     * stored: 8,640,000 ms, which is 144 minutes.
     */
    private static final long DEFAULT_A4U_UPDATE_DELAY = 8640000L;
    private static final String A4U_LAST_UPDATE_TIME = "a4uUptime";
    /**
     * Default counter name passed to Settings.countingTrigger by the interstitial overloads that
     * take no trigger name.
     */
    private static final String INTERSTITIAL_TAG = "APPLIB_INTERSTITIAL_TRIGGER";
    /**
     * Keys of the default side menu entries, spaced by 100. The SparseArray built in
     * onCreateSideMenuList keeps its keys in ascending order, and onSideMenuItemClicked dispatches
     * on these values.
     */
    public static final int SIDEMENU_ELEM_SETTINGS = 1000;
    public static final int SIDEMENU_ELEM_REMOVE_ADS = 1100;
    public static final int SIDEMENU_ELEM_OTHERAPPS = 1200;
    public static final int SIDEMENU_ELEM_SHARE = 1300;
    public static final int SIDEMENU_ELEM_ABOUT_US = 1400;
    protected GameHelper mGameHelper;
    protected View activityContent;
    protected boolean debug;
    /**
     * When true, onPause, onStop and onDestroy stop the background sound. Code that opens another
     * screen or alert from here (share, the offline alert, the remove-ads alert, the Facebook
     * fallback) sets it to false so the sound keeps playing, and onRestart, onStart and onResume
     * set it back to true.
     */
    protected boolean stop_sound = true;
    /**
     * Back presses are ignored while this is false. onCreate clears it and sets it again once the
     * content is revealed, which on the splash path happens after 3700 ms.
     */
    protected boolean back_enabled = true;
    /**
     * Last value seen by onWindowFocusChanged; onResume starts the background sound only while the
     * window has focus.
     */
    protected boolean has_focus = true;
    // when set, the A4U and recom check runs in onPostResume
    protected boolean a4u_on_post_resume = false;
    /**
     * Set by a provider callback once an interstitial result arrives, so the timeout runnable in
     * interstitial(boolean, AdListener, long) does not also report a failure. It is reset at the
     * start of each request and shared by all requests.
     */
    protected boolean interstitial_done = false;
    protected boolean showRemoveAds = false;
    protected int mRequestedClients = CLIENT_GAMES;
    /**
     * Hides banners for the rest of this activity's life once setIsAdBlock is called, without
     * changing the stored ad-block purchase; only initAdBanner reads it.
     */
    private boolean isTempAdblock;
    private DrawerLayout mDrawerLayout;
    private ApplibSideMenuAdapter menuAdapter;
    private AppLibConfig config;
    private ProgressDialog pDialog;
    private BillingHelper billing_helper;
    private Handler handler;
    private SamsungIapHelper mIapHelper = null;
    private BaseActivityReceiver receiver;
    /**
     * Current server feature mask, reloaded from preference "Feat" in onCreate, in onStart and on
     * the "a4u_config_updated" broadcast, with default_server_features as the fallback.
     */
    private int server_features;
    /**
     * Fallback for server_features, taken from the servfeat argument of the main onCreate.
     */
    private int default_server_features;
    private SharedPreferences prefs;
    private Dialog pdialog;
    /**
     * Interstitial timeout in ms, 10000 by default. interstitial(boolean, AdListener, long)
     * overwrites it with its argument, so the last timeout used also applies to later calls that
     * pass def_timeout, and the provider callbacks compare elapsed time against it.
     */
    private long def_timeout = 10000;
    /**
     * Start time of the current interstitial request, used by the elapsed-time checks in the
     * provider callbacks.
     */
    private long ads_start_time = 0;
    /**
     * Whether the AdMob banner last loaded; it decides what a tap on the offline placeholder image
     * does.
     */
    private boolean ads_loaded;
    private int features = FEATURE_INIT_ADBANNER;


    private FrontApp4YouDialog fa4udialog = null;
    private ImageView exa;
    private long lastBackPressed;
    private View sidemenu_footer;
    private InterstitialAd interstitial;
    private ApplibSideMenuHeaderViewHolder headerViewHolder;
    private AdListener adListener;
    private SetAdSize VMBanneSize;
    private AppLibTracker tracker;
    private DalvavelSplashScreen dalvavelSplashScreen;

    /**
     * Runs LocaleUtils.updateConfig at construction, before onCreate and before any layout is
     * inflated.
     */
    public BaseAppCompatActivity() {
        LocaleUtils.updateConfig(this);
    }

    /**
     * Re-applies the locale through LocaleUtils on every configuration change, after the framework
     * has handled the change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LocaleUtils.updateConfig(getApplication(), newConfig);
    }

    /**
     * Call this method when user changed locale setting.
     */
    public void notifyLocleChanged() {
        ((BaseApplication) getApplication()).notifyLocaleChanged();
    }

    /**
     * Restarts this activity with its original intent; the zero transitions after finish and after
     * startActivity suppress the exit and enter animations, so the reload shows no transition.
     */
    public void reloadActivity() {
        finish();
        overridePendingTransition(0, 0);
        startActivity(getIntent());
        overridePendingTransition(0, 0);
    }

    /**
     * Main entry point for subclasses: features is the local mask, clients the GameHelper client
     * mask and servfeat the fallback server mask. It picks one of three start-up paths depending
     * on whether the activity came from the launcher and whether the splash and the front A4U
     * dialog are enabled. Subclasses must call setContentView only after this, because the
     * overrides inflate into activityContent.
     */
    protected void onCreate(Bundle savedInstanceState, int features, int clients, int servfeat) {
        super.onCreate(savedInstanceState);
        back_enabled = false;
        this.features = features;
        this.default_server_features = servfeat;
        handler = new Handler();
        // Read before any is-enabled check below, because isSplashScreenEnabled and
        // isFA4UOnStartupEnabled depend on the server bits.
        server_features = getPrefs().getInt("Feat", default_server_features);
        setRequestedClients(clients);
        config = AppLibConfig.getInstance(getApplicationContext());
        // Uses the base implementation because this class's override inflates into
        // activityContent, which is found in this frame on the next line.
        super.setContentView(R.layout.splash_exa);
        activityContent = findViewById(R.id.applib_activity_content);
        // Only a launcher start can get a splash. Any other start reveals the content at once and
        // leaves the A4U and recom check to onPostResume.
        if (getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)) {
            if (isSplashScreenEnabled()) {
                // Splash with front dialog: the splash image fades in over 300 ms. At 600 ms the
                // dialog starts loading without being shown and the deferred setup and billing
                // bind run. At 3000 ms the dialog is shown if it has loaded, and at 3700 ms the
                // content is revealed and back is enabled.
                if (isFA4UOnStartupEnabled()) {

                    Animation anim = new AlphaAnimation(0.0f, 1.0f);
                    anim.setDuration(300);
                    anim.setFillAfter(true);
                    findViewById(R.id.splash_image).startAnimation(anim);

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadFrontApps4YouDialog(false);
                            appLibOnCreate();
                            bindBillingService();
                        }
                    }, 600);

                    // If loading has not finished by now, fa4udialog is still null and
                    // showFrontApps4YouDialog takes its fallback branch: it reveals the content,
                    // hides the splash and runs the A4U check. A dialog that loads later is stored
                    // but not shown here.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showFrontApps4YouDialog();
                        }
                    }, 3000);
                } else {
                    // Plain splash: the A4U and recom check waits for the splash animation to end,
                    // while setup and the billing bind run after 300 ms.
                    AnimationSet anim = (AnimationSet) AnimationUtils.loadAnimation(getApplicationContext(), R.anim.splash_animation);
                    anim.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            checkA4UandRecom();
                        }
                    });
                    findViewById(R.id.splash_image).startAnimation(anim);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            appLibOnCreate();
                            bindBillingService();
                        }
                    }, 300);
                }

                // Shared by both splash variants: the content stays hidden and back presses are
                // ignored until 3700 ms. onDestroy clears the handler's callbacks, so none of
                // these runnables run after the activity is destroyed.
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        activityContent.setVisibility(View.VISIBLE);
                        back_enabled = true;
                    }
                }, 3700);

            } else {
                // Splash disabled: with the front dialog enabled, the loader shows it as soon as
                // it is ready; otherwise the A4U check waits for onPostResume.
                if (isFA4UOnStartupEnabled()) {
                    loadFrontApps4YouDialog(true);
                } else {
                    a4u_on_post_resume = true;
                }
                activityContent.setVisibility(View.VISIBLE);
                appLibOnCreate();
                back_enabled = true;
            }
        } else {
            activityContent.setVisibility(View.VISIBLE);
            appLibOnCreate();
            back_enabled = true;
            a4u_on_post_resume = true;
        }
        // Counts an entry into a premium screen; the same "Premium" event category is used for
        // purchase clicks and completed purchases.
        if (isFeatureEnabled(FEATURE_IS_PREMIUM_SCREEN))
            AppLibTracker.getInstance(this).send("Premium", "Enter", "Entered", 1);

    }

    /**
     * Passes the current default_server_features, which is still 0 on a fresh instance, so server
     * features then come only from the stored "Feat" preference.
     */
    protected void onCreate(Bundle savedInstanceState, int features, int clients) {
        onCreate(savedInstanceState, features, clients, default_server_features);
    }

    protected void setContainerBackground(int color) {
        findViewById(R.id.applib_main_container).setBackgroundColor(color);
    }


    /**
     * Deferred part of creation, run directly or from a splash runnable. Until it runs, the
     * receiver, billing_helper, the side menu and the GameHelper setup do not exist, which is why
     * onDestroy and the billing helpers check for null.
     */
    private void appLibOnCreate() {
        if (this instanceof IBackgroundSoundActivity) {
            Settings.setSoundId(((IBackgroundSoundActivity) this).getBackgroundSoundID());
        }
        stop_sound = true;
        if (this instanceof GameHelper.GameHelperListener) {
            if (mGameHelper == null) {
                getGameHelper();
            }
            // Connects automatically on start only if the user was signed in when onStop last
            // saved the state.
            mGameHelper.setConnectOnStart(getSharedPreferences(
                    "APPLIB_PREFS", MODE_PRIVATE).getBoolean("GooglePlusLoggedIN", false));
            mGameHelper.setup(((GameHelper.GameHelperListener) this));
        }
        if (isFeatureEnabled(FEATURE_IAP)) {
            initBilling();
        }
        // Actions handled by BaseActivityReceiver. Registering the receiver as not exported keeps
        // other apps from delivering them.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.rennenia.applib.activity.AlertActivity.FINISH_REQUEST");
        filter.addAction("com.rennenia.applib.activity.AlertActivity.BUY_ADBLOCK");
        filter.addAction("com.rennenia.applib.activity.AlertActivity.A4UCLOSING");
        filter.addAction("SHARE_SELECTED");
        filter.addAction("RATE_US_CLICKED");
        filter.addAction("a4u_config_updated");
        receiver = new BaseActivityReceiver();
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        initSideMenu();

    }

    protected void onCreate(Bundle savedInstanceState, int features) {
        onCreate(savedInstanceState, features, CLIENT_GAMES);
    }

    protected void onCreate(Bundle savedInstanceState) {
        onCreate(savedInstanceState, FEATURE_INIT_ADBANNER, CLIENT_GAMES);
    }

    /**
     * Subclass layouts are inflated into activityContent instead of replacing the window content,
     * which keeps the splash, banner and drawer frame in place. removeAllViewsInLayout clears the
     * previous layout without requesting a layout pass before the new one is added. Each variant
     * then calls onPostSetContentView.
     */
    @Override
    public void setContentView(int layoutResID) {
        ViewGroup vg = (ViewGroup) activityContent;
        vg.removeAllViewsInLayout();
        getLayoutInflater().inflate(layoutResID, vg, true);
        onPostSetContentView();
    }

    @Override
    public void setContentView(View view) {
        ViewGroup vg = (ViewGroup) activityContent;
        vg.removeAllViews();
        vg.addView(view);
        onPostSetContentView();
    }

    @Override
    public void setContentView(View view, android.view.ViewGroup.LayoutParams params) {
        ViewGroup vg = (ViewGroup) activityContent;
        vg.removeAllViews();
        vg.addView(view, params);
        onPostSetContentView();
    }

    /**
     * you override this to provide some additional features
     */
    protected void onPostSetContentView() {
        // Online, initAdBanner builds the banner. Offline, the registered ad listener is told of a
        // failure with code 8960, and the placeholder image gets the configured banner drawable
        // and a click listener; it is hidden if ads were bought or hideBannerOffline returns true.
        if (isFeatureEnabled(FEATURE_INIT_ADBANNER)) {
            if (isOnline()) {
                initAdBanner();
            } else {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(8960);
                }
                exa = (ImageView) findViewById(R.id.ad_image_exa);
                if (exa != null) {
                    exa.setImageResource(getBannerResID());
                    if (isAdBlocked() || hideBannerOffline()) {
                        exa.setVisibility(View.GONE);
                    }
                    exa.setOnClickListener(onCreateOfflineBannerClickListener());
                }
            }
        }
    }

    @Override
    protected void onRestart() {
        stop_sound = true;
        super.onRestart();
    }

    @Override
    protected void onStart() {
        // Billing is bound on every start and unbound in onStop. Before the deferred setup has
        // created the helper, the bind methods find it null and do nothing.
        if (isFeatureEnabled(FEATURE_IAP)) {
            bindBillingService();
        }
        if (mGameHelper != null) {
            mGameHelper.onStart(this);
        }
        stop_sound = true;
        // The tracker is kept only while analytics are on; if analytics were switched off
        // meanwhile, onStop sends a single TurnedOFF event and drops it.
        if (Settings.isAnalyticsOn(this, true)) {
            tracker = AppLibTracker.getInstance(this);
            tracker.activityStart(this);
        }

        super.onStart();
        // Re-read after super.onStart so that a mask stored while the activity was stopped takes
        // effect. The action report is sent only when auto recom is enabled both locally and by
        // the server and the device is online.
        server_features = getPrefs().getInt("Feat", default_server_features);
        if (isAutoRecomEnabled() && isOnline()) {
            new ActionReport(this).send();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isFeatureEnabled(FEATURE_GOOGLE_PLUS)) {
            // The Runnable is executed with run(), not start(), so it runs on the calling main
            // thread and the Handler it creates posts to the main looper; the +1 search happens
            // one second later.
            Thread t = new Thread(new Runnable() {

                @Override
                public void run() {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!searchForGooglePlus(getGooglePlusContainer(), Settings
                                    .isGooglePlayServicesAvailable(BaseAppCompatActivity.this))) {

                                AppLibConfig.logWarn("Google PlusOneButton not found in layout");
                            }
                        }
                    }, 1000);

                }
            });

            t.run();
        }
        // Resumes or refreshes whichever banner view occupies the ad layout; onPause does the
        // matching pause step.
        if (isFeatureEnabled(FEATURE_INIT_ADBANNER)) {
            onResumeForBanner();
        }

        // Sound starts only with window focus, with muting off, and in a subclass that supplies a
        // sound id through IBackgroundSoundActivity. onWindowFocusChanged covers the case where
        // focus arrives after onResume.
        if (has_focus && !Settings.isMute(this) && this instanceof IBackgroundSoundActivity) {
            Settings.startSoundBGIfIsON(this, ((IBackgroundSoundActivity) this).getBackgroundSoundID());
        }
        stop_sound = true;
    }

    /**
     * Root searched for the +1 placeholder; subclasses may return a smaller view to narrow the
     * search.
     */
    protected View getGooglePlusContainer() {
        return getWindow().getDecorView();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The flag is cleared before the check, so each request runs the check once and not on
        // every later resume.
        if (a4u_on_post_resume) {
            a4u_on_post_resume = false;
            checkA4UandRecom();
        }

    }

    /**
     * Depth-first search for each RelativeLayout with id googleplusonehelperlayout; it returns
     * true if at least one was found and does not stop at the first match. With Google services, a
     * +1 button is reused or added and InitGooglePlus configures it on the UI thread. Without
     * them, the layout's plusOne Button is shown instead: it is grayed when offline and, when
     * tapped, opens the getDummyGooglePlusViewLink page or the offline alert.
     */
    protected boolean searchForGooglePlus(View v, boolean initGoogleServices) {
        if (v.getId() == R.id.googleplusonehelperlayout && v instanceof RelativeLayout) {
            boolean rval = true;
            RelativeLayout rl = (RelativeLayout) v;

            PlusOneButton plusOneButton = null;
            if (initGoogleServices) {

                try {
                    // A PlusOneButton already at child index 1 is reused, so later resumes do not
                    // add another one as long as the layout holds one other child before it.
                    if (rl.getChildCount() > 1 && rl.getChildAt(1) instanceof PlusOneButton) {
                        plusOneButton = (PlusOneButton) rl.getChildAt(1);
                    } else {
                        plusOneButton = new PlusOneButton(this);
                        try {
                            rl.addView(plusOneButton);
                        } catch (Exception e) {
                        }
                    }
                } catch (Exception e) {
                }

                if (plusOneButton != null) {
                    runOnUiThread(new InitGooglePlus(plusOneButton));
                }

            } else {
                Button button = (Button) v.findViewById(R.id.plusOne);
                button.setVisibility(View.VISIBLE);

                if (isOnline()) {
                    button.setBackgroundResource(R.drawable.plus_one_normal);
                } else {
                    button.setBackgroundResource(R.drawable.plus_one_gray);
                }
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (isOnline()) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getDummyGooglePlusViewLink()));
                            startActivity(intent);
                        } else {
                            showAlertOffline();
                        }
                    }
                });

            }
            return rval;
        } else if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            boolean rval = false;
            for (int i = 0, c = vg.getChildCount(); i < c; ++i) {
                if (searchForGooglePlus(vg.getChildAt(i), initGoogleServices)) {
                    rval = true;
                }
            }
            return rval;
        }
        return false;
    }

    /**
     * Link opened by the fallback +1 button when Google services are unavailable; subclasses may
     * override it.
     */
    protected String getDummyGooglePlusViewLink() {
        return getString(R.string.applib_exa_gplink);
    }

    /**
     * The banner is paused before super.onPause, and the sound is stopped unless stop_sound was
     * cleared by a pending share or alert.
     */
    @Override
    protected void onPause() {
        if (isFeatureEnabled(FEATURE_INIT_ADBANNER)) {
            onPauseForBanner();
        }
        if (stop_sound) {
            Settings.stopSoundBG();
            logDebug("onStop - Sound");
        }
        super.onPause();

    }

    /**
     * The signed-in state is saved to APPLIB_PREFS before mGameHelper.onStop, and appLibOnCreate
     * reads it back on the next creation to decide whether to connect on start.
     */
    @Override
    protected void onStop() {
        if (isFeatureEnabled(FEATURE_IAP)) {
            unbindBillingService();
        }
        if (stop_sound) {
            Settings.stopSoundBG();
            logDebug("onStop - Sound");
        }
        if (mGameHelper != null) {
            SharedPreferences.Editor e = getSharedPreferences("APPLIB_PREFS", MODE_PRIVATE).edit();
            e.putBoolean("GooglePlusLoggedIN", mGameHelper.isSignedIn());
            e.apply();
            mGameHelper.onStop();
        }
        if (tracker != null && !Settings.isAnalyticsOn(this, true)) {
            tracker.send("ui_action", "AnalyticsOFF", "TurnedOFF", 0);
            tracker = null;
        }
        super.onStop();
    }

    /**
     * Removes every pending callback from the splash timeline and the A4U check, unregisters the
     * receiver only if the deferred setup registered it, and closes any Dalvavel interstitial
     * still held.
     */
    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        if (receiver != null) {
            unregisterReceiver(this.receiver);
        }
        if (stop_sound) {
            Settings.stopSoundBG();
        }
        if (dalvavelSplashScreen != null)
            dalvavelSplashScreen.close();
        super.onDestroy();
    }

    /**
     * Tracks focus so onResume knows whether to start the sound; gaining focus also starts it
     * here, using the application context.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        has_focus = hasFocus;
        if (has_focus && !Settings.isMute(this) && this instanceof IBackgroundSoundActivity) {
            Settings.startSoundBGIfIsON(getApplicationContext(), ((IBackgroundSoundActivity) this).getBackgroundSoundID());
        }
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Each consumer sees the result: the +1 request codes go to onGooglePlusClicked, with true
     * only for RESULT_OK, then GameHelper gets every result. For app type 0 (Google Play) the
     * billing helper also gets it, unless the intent is null.
     */
    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
        super.onActivityResult(requestCode, responseCode, intent);

        switch (requestCode) {
            case GOOGLE_PLUS_ONE_PLUS_REQUEST_CODE:
                onGooglePlusClicked(GOOGLE_PLUS_ONE_PLUS_REQUEST_CODE,
                        responseCode == RESULT_OK);
                break;
            case GOOGLE_PLUS_UNDO_PLUS_REQUEST_CODE:
                onGooglePlusClicked(GOOGLE_PLUS_UNDO_PLUS_REQUEST_CODE,
                        responseCode == RESULT_OK);
                break;
        }
        if (mGameHelper != null) {
            mGameHelper.onActivityResult(requestCode, responseCode, intent);
        }

        if (getAppType() == 0) {

            if (billing_helper != null) {
                if (intent == null) {
                    return;
                }

                billing_helper.handleActivityResult(requestCode, responseCode, intent);
            }
        }
    }

    /**
     * Back is handled in priority order: close an open drawer, show the A4U dialog (which finishes
     * the activity when closed), show a "press again" toast, or fall through to the default. With
     * the toast enabled, a press at 10,000 ms after a previous one at 0 shows the toast and
     * records 10,000; a second press at 11,500 ms is 1,500 ms later, under 2,000, so the default
     * back action runs.
     */
    @Override
    public void onBackPressed() {
        if (back_enabled) {
            if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(Gravity.START)) {
                closeSideMenu();
            } else if (isA4UOnBackPressEnabled()) {
                new A4UDialog(this) {

                    @Override
                    public void onCloseButton() {
                        BaseAppCompatActivity.this.finish();
                    }
                }.show();
            } else if (showBackPressAgainMessage() && (System.currentTimeMillis() - lastBackPressed) >= 2000) {
                lastBackPressed = System.currentTimeMillis();
                makeText(getString(R.string.back_press_again), Toast.LENGTH_SHORT);
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Subclasses return true to require a second back press within 2000 ms.
     */
    protected boolean showBackPressAgainMessage() {
        return false;
    }

    protected void makeText(String msg, int length) {
        Toast.makeText(this, msg, length).show();
    }

    /**
     * Shows the what's-new dialog only while the boolean preference named by SHOW_WHATS_NEW_DIALOG
     * is true (default true), and returns null otherwise. Both buttons store false with commit, so
     * the dialog does not show again; the negative button also starts purchase_intent. The title,
     * description and bottom text come from string resources looked up by name, so an app without
     * them gets empty text.
     */
    protected AlertDialog showWhatsNewDialog(boolean darkTheme, final String ok, final String cancel,
                                             final Intent purchase_intent, final String SHOW_WHATS_NEW_DIALOG,
                                             int okColor, int cancelColor) {
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(SHOW_WHATS_NEW_DIALOG, true)) {
            int theme = R.style.WhatsNewAlertDialogStyleDark;
            if (!darkTheme) {
                theme = R.style.WhatsNewAlertDialogStyleLight;
            }
            final AlertDialog d = new AlertDialog.Builder(this, theme).setCancelable(false).setView(R.layout.dialog_whats_new_content).setPositiveButton(ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean(SHOW_WHATS_NEW_DIALOG, false).commit();
                    dialog.dismiss();
                }
            }).setNegativeButton(cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean(SHOW_WHATS_NEW_DIALOG, false).commit();
                    dialog.dismiss();
                    startActivity(purchase_intent);

                }
            }).show();
            // The views are looked up after show(), since the dialog inflates its content view
            // when it is first shown.
            TextView title = (TextView) d.findViewById(R.id.dialog_whats_new_title_tv);
            TextView desc = (TextView) d.findViewById(R.id.dialog_whats_new_desc_tv);
            TextView premium_bottom = (TextView) d.findViewById(R.id.dialog_whats_new_premium_bottom_tv);


            if (darkTheme) {
                title.setTextColor(Color.WHITE);
                desc.setTextColor(Color.WHITE);
                View separator = d.findViewById(R.id.dialog_whats_new_separator);
                separator.setBackgroundColor(Color.WHITE);
            } else {
                title.setTextColor(Color.DKGRAY);
                desc.setTextColor(Color.DKGRAY);
                View separator = d.findViewById(R.id.dialog_whats_new_separator);
                separator.setBackgroundColor(Color.DKGRAY);
            }

            title.setText(loadString(this, "whats_new_dialog_title"));
            String txt = loadString(this, "whats_new_dialog_description");
            // The text between &&&& and %%%% becomes a clickable, underlined span, and the markers
            // are dropped. Example: "Try &&&&Premium%%%% now" splits into "Try ", "Premium" and "
            // now"; the joined text is parsed as HTML and the span covers the first occurrence of
            // "Premium" in the result. A click calls whatsNewClickableTextClicked, stores the flag
            // and dismisses the dialog.
            if (txt.contains("&&&&")) {
                int idxstart = txt.indexOf("&&&&");
                int idxend = txt.indexOf("%%%%");
                String start = txt.substring(0, idxstart);
                String clickabletxt = txt.substring(idxstart + "&&&&".length(), idxend);
                String end = txt.substring(idxend + "%%%%".length());
                SpannableString str = new SpannableString(Html.fromHtml(start + clickabletxt + end));
                ClickableSpan span = new ClickableSpan() {

                    @Override
                    public void onClick(View widget) {
                        whatsNewClickableTextClicked();
                        try {
                            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean(SHOW_WHATS_NEW_DIALOG, false).commit();
                            d.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        // Drops the default link underline while keeping the link color; the
                        // UnderlineSpan added below draws the underline instead.
                        ds.setUnderlineText(false);

                    }
                };
                int idx = str.toString().indexOf(clickabletxt);
                str.setSpan(span, idx, idx + clickabletxt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                str.setSpan(new UnderlineSpan(), idx, idx + clickabletxt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                desc.setText(str);
                desc.setMovementMethod(LinkMovementMethod.getInstance());
                // A transparent highlight hides the selection color that LinkMovementMethod draws
                // when the span is tapped.
                desc.setHighlightColor(Color.TRANSPARENT);

            } else {
                desc.setText(Html.fromHtml(txt));
            }

            premium_bottom.setText(loadString(this, "whats_new_premium_bottom_desc"));

            // Button text colors are set after show, when getButton returns the buttons; any
            // failure is only printed.
            try {
                d.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(okColor);
                d.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(cancelColor);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return d;
        }
        return null;
    }

    protected void whatsNewClickableTextClicked() {

    }

    /**
     * Looks up a string resource by name in the app package. getIdentifier yields 0 for an unknown
     * name and getString(0) throws NotFoundException, so a missing resource gives an empty string.
     */
    private String loadString(Context context, String res_name) {
        String rval = "";
        try {
            int id = context.getResources().getIdentifier(res_name, "string", context.getPackageName());
            rval = context.getString(id);
        } catch (Resources.NotFoundException e) {

        }
        return rval;
    }

    /**
     * Returns true only when the server enables the remove-ads alert and ads have not been bought;
     * the sound keeps playing while Settings.removeAds runs.
     */
    protected boolean showRemoveAdsAlert() {
        if (isRemoveAdsAlertEnabled()) {
            stop_sound = false;
            Settings.removeAds(this);
            return true;
        }
        return false;
    }

    /**
     * Loads the front dialog asynchronously through FA4UDataLoader, only when online and without
     * the ad-block purchase. The callback stores the dialog in fa4udialog and shows it at once
     * when show is true; otherwise any dialog loaded earlier is dropped.
     */
    private void loadFrontApps4YouDialog(final boolean show) {
        if (isOnline() && !isAdBlocked()) {
            new FA4UDataLoader(this, show) {

                @Override
                public void onDialogLoaded(FrontApp4YouDialog dialog, boolean show) {
                    fa4udialog = dialog;
                    if (show) {
                        BaseAppCompatActivity.this.showFrontApps4YouDialog();
                    }
                }
            }.execute();
        } else {
            fa4udialog = null;
        }

    }

    /**
     * With a loaded dialog, dismissing it hides the splash image and runs the A4U and recom check.
     * The dialog is shown only if the activity is not finishing, and the field is then cleared so
     * it shows once; the splash image's drawable is released right away. Without a dialog (not
     * loaded yet, or ads bought), the content is revealed, the splash hidden and the check run
     * directly.
     */
    private void showFrontApps4YouDialog() {
        if (fa4udialog != null && !isAdBlocked()) {
            fa4udialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    View v = findViewById(R.id.splash_image);
                    if (v != null) {
                        v.clearAnimation();
                        v.setVisibility(View.GONE);
                        checkA4UandRecom();
                    }

                }
            });
            if (!isFinishing()) {
                fa4udialog.show();
                fa4udialog = null;
            }
            View v = findViewById(R.id.splash_image);
            if (v != null) {
                v.clearAnimation();
                ((ImageView) v).setImageDrawable(null);
            }
        } else {
            activityContent.setVisibility(View.VISIBLE);
            View v = findViewById(R.id.splash_image);
            if (v != null) {
                v.clearAnimation();
                v.setVisibility(View.GONE);
            }
            checkA4UandRecom();
        }
    }

    /**
     * Runs 500 ms later on the activity handler. A4U data is downloaded at most once per
     * UpdateDelay (default DEFAULT_A4U_UPDATE_DELAY), and only for app types below
     * APP_TYPE_AMAZON. With no stored timestamp lastUpdate is 0, so the first online check always
     * downloads. The timestamp is written whenever updateA4U is called online, whatever it
     * returns. Auto recom then runs if it is enabled and its own interval has passed.
     */
    private void checkA4UandRecom() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isFeatureEnabled(FEATURE_SERVER_UPDATE_A4U) && getAppType() < AppLibConfig.APP_TYPE_AMAZON) {
                    long lastUpdate = Settings.getPrefs(BaseAppCompatActivity.this).getLong(A4U_LAST_UPDATE_TIME, 0);
                    long now = System.currentTimeMillis();
                    long updateDelay = getPrefs().getLong("UpdateDelay", DEFAULT_A4U_UPDATE_DELAY);
                    if (now - lastUpdate > updateDelay) {
                        if (isOnline()) {
                            updateA4U();
                            SharedPreferences.Editor e = Settings.getPrefs(BaseAppCompatActivity.this).edit();
                            e.putLong(A4U_LAST_UPDATE_TIME, System.currentTimeMillis());
                            e.apply();
                        }
                    }
                }
                if (isAutoRecomEnabled()) {
                    if (isOnline()) {
                        if (shouldGenerateRecom())
                            generateRecom();
                    }
                }
            }
        }, 500);
    }

    /**
     * Starts A4UDownloader for this app type unless the device is offline or a download is already
     * loading; returns whether a download was started.
     */
    protected boolean updateA4U() {
        if (Settings.isOnline(this) && !A4UDownloader.isLoading()) {
            A4UDownloader dl = new A4UDownloader(getAppType());
            dl.execute(this);
            return true;
        }
        return false;
    }

    /**
     * Each check needs its server bit, plus the local flag where it names one; the A4U, front A4U
     * and remove-ads checks also fail once ads are bought. Example: with features =
     * DEFAULT_MAINSCREEN_FEATURES and server_features = 0x8, isSplashScreenEnabled is true but
     * isA4UEnabled is false, because bit 0x2 is missing.
     */
    protected final boolean isAutoRecomEnabled() {
        return isFeatureEnabled(FEATURE_AUTOMATIC_RECOM) && (server_features & SERVER_SETTING_FEATURE_AUTO_RECOM) == SERVER_SETTING_FEATURE_AUTO_RECOM;
    }

    protected final boolean isSplashScreenEnabled() {
        return isFeatureEnabled(FEATURE_SHOW_EXA_SPLASH) && (server_features & SERVER_SETTING_FEATURE_SPLASH) == SERVER_SETTING_FEATURE_SPLASH;
    }

    private boolean isFA4UOnStartupEnabled() {
        return isFeatureEnabled(FEATURE_FRONT_A4U_ALERT) && isFA4UEnabled();
    }

    private boolean isFA4UEnabled() {
        return ((server_features & SERVER_SETTING_FEATURE_FA4U) == SERVER_SETTING_FEATURE_FA4U) && (!isAdBlocked());
    }

    private boolean isA4UOnBackPressEnabled() {
        return isFeatureEnabled(FEATURE_A4U_ALERT)
                && isA4UEnabled();
    }

    protected final boolean isA4UEnabled() {
        return ((server_features & SERVER_SETTING_FEATURE_A4U) == SERVER_SETTING_FEATURE_A4U) && (!isAdBlocked());
    }

    protected final boolean isRemoveAdsAlertEnabled() {
        return (server_features & SERVER_SETTING_FEATURE_REMOVE_ADS_ALERT) == SERVER_SETTING_FEATURE_REMOVE_ADS_ALERT && (!isAdBlocked());
    }

    protected final boolean isRateUsAlertEnabled() {
        return isFeatureEnabled(FEATURE_RATE_US_ALERT) && (server_features & SERVER_SETTING_FEATURE_RATE_US_ALERT) == SERVER_SETTING_FEATURE_RATE_US_ALERT;
    }


    /**
     * Builds the drawer only when FEATURE_SIDEMENU is on; otherwise it locks the drawer closed so
     * it cannot be swiped open. A footer with portal buttons is added unless the layout already
     * has one, and the header row is inflated only once. The adapter is filled from
     * onCreateSideMenuList and forwards clicks to onSideMenuItemClicked.
     */
    protected void initSideMenu() {


        mDrawerLayout = (DrawerLayout) findViewById(R.id.applib_drawer_layout);

        if (isFeatureEnabled(FEATURE_SIDEMENU)) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

            ListView drawer = (ListView) findViewById(R.id.applib_sidemenu_list);
            sidemenu_footer = findViewById(R.id.applib_listview_portals);
            if (sidemenu_footer == null) {
                sidemenu_footer = getLayoutInflater().inflate(R.layout.applib_portals_layout, drawer, false);
                drawer.addFooterView(sidemenu_footer);

            }
            if (sidemenu_footer != null) {
                View fb_button = findViewById(R.id.button_facebook);
                if (fb_button != null) {
                    fb_button.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            fblike();
                        }
                    });
                }
            }


            if (headerViewHolder == null) {
                View header = getLayoutInflater().inflate(R.layout.applib_title_element, drawer, false);

                if (header != null) {
                    headerViewHolder = new ApplibSideMenuHeaderViewHolder();
                    headerViewHolder.headerContainer = header.findViewById(R.id.applib_sidemenu_header_container);
                    headerViewHolder.headerLabel = (TextView) header.findViewById(R.id.applib_sidemenu_header_text);
                    headerViewHolder.headerImage = (ImageView) header.findViewById(R.id.applib_sidemenu_header_img);
                }
                if (drawer.getHeaderViewsCount() == 0) {
                    drawer.addHeaderView(header);
                }

            }
            ApplibSideMenuHeader headerItem = onCreateSideMenuHeader();
            if (headerItem != null) {
                setSideMenuHeaderContent(headerItem);
            }
            menuAdapter = new ApplibSideMenuAdapter(this, onCreateSideMenuList()) {

                @Override
                public void onItemSideMenuClicked(int item_id) {
                    super.onItemSideMenuClicked(item_id);
                    BaseAppCompatActivity.this.onSideMenuItemClicked(item_id);
                }
            };
            drawer.setAdapter(menuAdapter);
        } else {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    /**
     * A text size of -1 keeps the layout's size; any other value is taken as pixels. This needs
     * headerViewHolder, so it works only after initSideMenu has inflated the header.
     */
    private void setSideMenuHeaderContent(ApplibSideMenuHeader headerItem) {
        headerViewHolder.headerContainer.setBackgroundColor(headerItem.getBackgroundColor());
        headerViewHolder.headerLabel.setText(headerItem.getItemText());
        headerViewHolder.headerLabel.setTextColor(headerItem.getItemTextColor());
        headerViewHolder.headerImage.setImageDrawable(headerItem.getItemIcon());
        if (headerItem.getTextSize() != -1) {
            headerViewHolder.headerLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerItem.getTextSize());
        }
        Log.d("AppLib230", "Set side menu header contentt");
        headerViewHolder.headerContainer.invalidate();
    }

    /**
     * Lets subclasses change the header later. It throws IllegalStateException before the side
     * menu exists (deferred setup not yet run, or FEATURE_SIDEMENU off) and
     * IllegalArgumentException on null.
     */
    protected void updateSideMenuHeader(ApplibSideMenuHeader headerItem) {
        if (headerViewHolder == null) {
            Log.d("AppLib230", "headerViewHolder == null Set side menu header contentt");
            throw new IllegalStateException("updateSideMenuHeader(ApplibSideMenuHeader headerItem) called before side menu initialisation");
        }
        if (headerItem == null) {
            Log.d("AppLib230", "headerItem == null Set side menu header contentt");
            throw new IllegalArgumentException("argument: ApplibSideMenuHeader headerItem can not be null");
        }
        setSideMenuHeaderContent(headerItem);
    }

    public void setIsAdBlock() {
        isTempAdblock = true;
    }

    /**
     * Handles the built-in entries that need nothing from a subclass; settings and about-us only
     * close the drawer here. Subclasses override this for those entries and any added items, and
     * should call through so the drawer still closes.
     */
    protected void onSideMenuItemClicked(int item_id) {

        switch (item_id) {
            case SIDEMENU_ELEM_REMOVE_ADS:
                buyAdblock();
                break;
            case SIDEMENU_ELEM_OTHERAPPS:
                otherApps();
                break;
            case SIDEMENU_ELEM_SHARE:
                share();
                break;
        }
        closeSideMenu();
    }

    protected DrawerLayout getSideMenuDrawer() {
        return mDrawerLayout;
    }

    /**
     * The remove-ads entry appears only with billing enabled and ads not yet bought; the settings
     * entry has a separator below it.
     */
    protected SparseArray<ApplibSideMenuItem> onCreateSideMenuList() {
        SparseArray<ApplibSideMenuItem> items = new SparseArray<ApplibSideMenuItem>();

        items.put(SIDEMENU_ELEM_SETTINGS, createBasicItem(R.drawable.applib_ic_settings,
                R.string.applib_sidemenu_settings_button, true));

        if (isFeatureEnabled(FEATURE_IAP) && !Settings.isAdBlocked(this)) {
            items.put(SIDEMENU_ELEM_REMOVE_ADS, createBasicItem(R.drawable.applib_ic_shop,
                    R.string.applib_sidemenu_remove_ads_button));
        }

        items.put(SIDEMENU_ELEM_OTHERAPPS, createBasicItem(R.drawable.applib_ic_other_apps,
                R.string.applib_sidemenu_otherapps_button));

        items.put(SIDEMENU_ELEM_SHARE, createBasicItem(R.drawable.applib_ic_share_menu,
                R.string.applib_sidemenu_share_button));

        items.put(SIDEMENU_ELEM_ABOUT_US, createBasicItem(R.drawable.applib_ic_about_us,
                R.string.applib_sidemenu_about_us_button));

        return items;
    }

    protected ApplibSideMenuItem createBasicItem(int drawable_id, int text_id) {
        return createBasicItem(drawable_id, text_id, false);
    }

    protected ApplibSideMenuItem createBasicItem(int drawable_id, int text_id, boolean has_separator_below) {
        return new ApplibSideMenuItem.Builder(this, drawable_id, text_id).
                setHasSeparatorBelow(has_separator_below).build();
    }

    /**
     * Default header from the library's launcher icon and sample text; subclasses override it, and
     * returning null leaves the header unfilled.
     */
    protected ApplibSideMenuHeader onCreateSideMenuHeader() {
        return new ApplibSideMenuHeader.Builder(this, R.drawable.ic_launcher, R.string.applib_sample).build();
    }

    /**
     * These side menu edits do nothing before the adapter exists.
     */
    protected void removeSideMenuItem(int item_id) {
        if (menuAdapter != null)
            menuAdapter.removeMenuItem(item_id);
    }

    protected void addSideMenuItem(int position, ApplibSideMenuItem item) {
        if (menuAdapter != null)
            menuAdapter.addMenuItem(position, item);
    }

    protected void openSideMenu() {
        if (mDrawerLayout != null)
            mDrawerLayout.openDrawer(Gravity.START);
    }

    protected void closeSideMenu() {
        if (mDrawerLayout != null)
            mDrawerLayout.closeDrawer(Gravity.START);
    }

    protected void toggleSideMenu() {
        if (mDrawerLayout != null) {
            if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
                closeSideMenu();
            } else {
                openSideMenu();
            }
        }
    }

    /**
     * Mask edits take effect at the next check only; banners or billing already set up are neither
     * created nor removed here.
     */
    protected void enableFeature(int feature) {
        features |= feature;
    }

    protected void disableFeature(int feature) {
        features &= ~feature;
    }

    /**
     * @param feature feature flag or combination of flags
     * @return true if feature is enebled in this activity
     */
    protected boolean isFeatureEnabled(int feature) {
        // Example: with features = 5 (INIT_ADBANNER | IAP), isFeatureEnabled(4) is true, but
        // isFeatureEnabled(6) is false because bit 2 is missing.
        return (features & feature) == feature;
    }

    /**
     * Config-backed getters with fallbacks used while config is null, that is before the main
     * onCreate runs; app type 0 then selects the Google Play paths. getBillingConfig and
     * getAppsForYouConfig have no fallback and need onCreate to have run first.
     */
    protected byte getAppType() {
        return (config == null) ? (byte) 0 : config.getAppType();
    }

    protected int getAppIconID() {
        return (config == null) ? R.drawable.ic_launcher : config.getAppIconID();
    }

    protected int getBannerResID() {
        return (config == null) ? R.drawable.banner : config.getBannerResID();
    }

    protected AdProvider getBannerProvider() {
        return (config == null) ? new AdProvider("AM", "BN",
                "0", def_timeout) : config.getBannerProvider();
    }

    protected AdProvider getInterstitialProvider() {
        return (config == null) ? new AdProvider("AM", "IN",
                "0", def_timeout) : config.getInterstitialProvider();
    }

    protected String getMarketUri() {
        return (config == null) ? getString(R.string.applib_exa_marketlink) : config.getMarketUri();
    }

    protected String appName() {
        return (config == null) ? "Sample App" : config.appName();
    }

    protected String getDeveloperMail() {
        return (config == null) ? "help@support.example" : config.getDeveloperEmail();
    }

    protected String getGooglePlayLink() {
        return (config == null) ? "nolink" : config.getGooglePlayLink();
    }

    protected String getSamsungAppsLink() {
        return (config == null) ? "nolink" : config.getSamsungAppsLink();
    }

    protected String getWindowsPhoneLink() {
        return (config == null) ? "nolink" : config.getWindowsPhoneLink();
    }

    protected String getAppStoreLink() {
        return (config == null) ? "nolink" : config.getAppStoreLink();
    }

    protected String getGooglePlusLink() {
        return (config == null) ? getString(R.string.applib_exa_gplink) : config.getGooglePlusLink();
    }

    protected String getMarketLink() {
        return (config == null) ? getString(R.string.applib_exa_marketlink) : config.getMarketLink();
    }

    protected String getSamsungAdblockGroupID() {
        return (config == null) ? "" : config.getSamsungAdblockGroupID();
    }

    protected String getSamsungAdblockItemID() {
        return (config == null) ? "" : config.getSamsungAdblockItemID();
    }

    public BillingConfig getBillingConfig() {
        return config.getBillingConfig();
    }

    protected AppsForYouConfig getAppsForYouConfig() {
        return config.getAppsForYouConfig();
    }

    /**
     * Forwards the flag to config when it exists; before onCreate only the local flag changes.
     */
    protected void setDebug(boolean b) {
        debug = b;
        if (config != null) {
            config.setDebug(b);
        }
    }

    protected boolean isSamsungApp() {
        return (config != null && config.isSamsungApp());

    }

    protected boolean isAmazonApp() {
        return (config != null && config.isAmazonApp());

    }

    protected void logDebug(String msg) {
        if (debug) {
            Log.d(TAG, msg);
        }
    }

    protected static void logWarn(String msg) {
        Log.w(TAG, "AppLib Warning: " + msg);
    }

    //==============================================================================================
        /*==============================*
         *   Implementacja IAP
		 *==============================*/

    protected void initBilling() {

        // App type 0 uses Google Play billing and 1 uses Samsung IAP; other types get no billing.
        // The bind, unbind and purchase switches below follow the same mapping.
        switch (getAppType()) {
            case 0:
                initGooglePlayBilling();
                break;
            case 1:
                initSamsungAppsBilling();
                break;
            default:
                break;
        }
    }

    /**
     * Does nothing offline; onStart tries again at the next start.
     */
    protected void bindBillingService() {
        if (!isOnline()) {
            return;
        }
        switch (getAppType()) {

            case 0:
                bindGooglePlayIAP();
                break;
            case 1:
                bindSamsungIAP();
                break;
            default:
                break;
        }
    }

    protected void unbindBillingService() {

        switch (getAppType()) {
            case 0:
                unbindGooglePlayIAP();
                break;
            case 1:
                unbindSamsungIAP();
                break;
            default:
                break;
        }
    }

    /**
     * When offline, shows the offline alert. If ads were already bought, a simple dialog says so;
     * otherwise the store purchase flow starts. buyPremium and buyPremiumPromo follow the same
     * pattern with their own flags.
     */
    protected void buyAdblock() {

        if (!isOnline()) {
            showAlertOffline();
            return;
        }

        if (Settings.isAdBlocked(getApplicationContext())) {
            android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(BaseAppCompatActivity.this).create();
            dialog.setTitle(R.string.applib_billing_already_purchased_title);
            dialog.setMessage(getResources().getString(R.string.applib_billing_already_purchased_message));
            dialog.show();
            return;
        }
        switch (getAppType()) {

            case 0:
                purchaseGoogle();
                break;
            case 1:
                purchaseSamsung();
                break;
            default:
                break;
        }

    }


    protected void buyPremium() {

        if (!isOnline()) {
            showAlertOffline();
            return;
        }

        if (Settings.isPremiumVersion(getApplicationContext())) {
            android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(BaseAppCompatActivity.this).create();
            dialog.setTitle(R.string.applib_billing_already_purchased_title);
            dialog.setMessage(getResources().getString(R.string.applib_billing_already_purchased_message));
            dialog.show();
            return;
        }
        purchasePremium();

    }

    protected void buyPremiumPromo() {

        if (!isOnline()) {
            showAlertOffline();
            return;
        }

        if (Settings.isPremiumVersionPromo(getApplicationContext())) {
            android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(BaseAppCompatActivity.this).create();
            dialog.setTitle(R.string.applib_billing_already_purchased_title);
            dialog.setMessage(getResources().getString(R.string.applib_billing_already_purchased_message));
            dialog.show();
            return;
        }
        purchasePremiumPromo();

    }

    /**
     * The listener ties BillingHelper events to stored flags and to hooks. A synchronous
     * connection request shows a non-cancelable progress dialog while binding, which is cancelled
     * at once when offline and otherwise dismissed by onFinishSynchronousConnection.
     */
    private void initGooglePlayBilling() {
        billing_helper = new BillingHelper(this, getBillingConfig(), new BillingHelper.BillingListener() {

            @Override
            public void onRequestSynchronousConnection() {
                pDialog = new ProgressDialog(BaseAppCompatActivity.this);
                pDialog.setMessage(getString(R.string.applib_alert_connecting_title));
                pDialog.setIndeterminate(false);
                pDialog.setCancelable(false);
                pDialog.show();

                if (isOnline()) {
                    billing_helper.bindService();
                } else {
                    pDialog.cancel();
                    showAlertOffline();
                }
            }

            // Maps each SKU to its stored flag and rebuilds the banner so it shows or hides to
            // match, then calls the matching hook on a purchase; unknown SKUs are ignored.
            @Override
            public void onPurchaseStateChange(String sku, boolean isPurchased) {
                if (sku.equals(getBillingConfig().getAdBlockSKU())) {
                    Settings.setAdBlocked(getApplicationContext(), isPurchased);
                    initAdBanner();
                    if (isPurchased) {
                        adBlockBought();
                    }
                } else if (sku.equals(getBillingConfig().getPremiumVersionSKU())) {
                    Settings.setPremiumVersion(getApplicationContext(), isPurchased);
                    initAdBanner();
                    if (isPurchased) {
                        premiumVersionBought();
                        if (isFeatureEnabled(FEATURE_IS_PREMIUM_SCREEN))
                            AppLibTracker.getInstance(BaseAppCompatActivity.this).send("Premium", "PAID", "purchased", 1);
                    }
                } else if (sku.equals(getBillingConfig().getPremiumVersionPromoSKU())) {
                    Settings.setPremiumVersionPromo(getApplicationContext(), isPurchased);
                    initAdBanner();
                    if (isPurchased) {
                        premiumVersionPromoBought();
                        if (isFeatureEnabled(FEATURE_IS_PREMIUM_SCREEN))
                            AppLibTracker.getInstance(BaseAppCompatActivity.this).send("Premium", "PAID_PROMO", "purchased", 1);
                    }

                }
            }

            // SKU details are routed to the empty hooks below, which subclasses override to show
            // prices.
            @Override
            public void onObtainedSkuDetails(SkuDetails skuDetails) {
                if (skuDetails.getSku().equals(getBillingConfig().getAdBlockSKU())) {
                    obtainedRemoveAdsSkuDetails(skuDetails);
                } else if (skuDetails.getSku().equals(getBillingConfig().getPremiumVersionSKU())) {
                    obtainedPremiumVersionSkuDetails(skuDetails);

                } else if (skuDetails.getSku().equals(getBillingConfig().getPremiumVersionPromoSKU())) {
                    obtainedPremiumPromoVersionSkuDetails(skuDetails);
                }
            }

            @Override
            public void onFinishSynchronousConnection(boolean success) {
                if (pDialog != null) {
                    pDialog.dismiss();
                }
            }
        });
    }

    protected void obtainedRemoveAdsSkuDetails(SkuDetails skuDetails) {

    }

    protected void obtainedPremiumVersionSkuDetails(SkuDetails skuDetails) {

    }

    protected void obtainedPremiumPromoVersionSkuDetails(SkuDetails skuDetails) {

    }

    protected void premiumVersionBought() {

    }

    protected void premiumVersionPromoBought() {

    }

    /**
     * Besides being a hook, this drops the remove-ads side menu entry; overriding subclasses
     * should call through.
     */
    protected void adBlockBought() {
        removeSideMenuItem(SIDEMENU_ELEM_REMOVE_ADS);
    }

    private void bindGooglePlayIAP() {
        if (billing_helper != null) {
            billing_helper.bindService();
        }
    }

    private void unbindGooglePlayIAP() {
        if (billing_helper != null) {
            billing_helper.unbindService();
        }
    }

    private void purchaseGoogle() {
        if (billing_helper != null) {
            billing_helper.flagEndAsync();
            billing_helper.launchPurchaseFlowAdBlock();
        }
    }

    protected void purchasePremium() {
        if (billing_helper != null) {
            billing_helper.flagEndAsync();
            billing_helper.launchPurchaseFlowPremiumVersion();
        }

        // Premium purchase clicks are tracked even when no Google Play helper exists.
        if (isFeatureEnabled(FEATURE_IS_PREMIUM_SCREEN))
            AppLibTracker.getInstance(this).send("Premium", "PAID", "clicked", 1);
    }

    protected void purchasePremiumPromo() {
        if (billing_helper != null) {
            billing_helper.flagEndAsync();
            billing_helper.launchPurchaseFlowPremiumPromoVersion();
        }

        if (isFeatureEnabled(FEATURE_IS_PREMIUM_SCREEN))
            AppLibTracker.getInstance(this).send("Premium", "PAID_PROMO", "clicked", 1);
    }

    /**
     * Creates the Samsung helper; the service is bound in bindSamsungIAP on each start and
     * released in unbindSamsungIAP on each stop.
     */
    private void initSamsungAppsBilling() {
        mIapHelper = SamsungIapHelper.getInstance(this, 0);
    }

    /**
     * After binding, restores an earlier ad-block purchase once. The inbox of the ad-block group
     * is queried from a fixed start date up to today (yyyyMMdd), first page only, up to 15 items;
     * any entry matching the ad-block item id sets the flag and rebuilds the banner. The restored
     * flag is stored only on error code 0, so a failed query runs again at the next bind.
     */
    private void bindSamsungIAP() {
        if (mIapHelper != null) {
            mIapHelper.bindIapService(new OnIapBindListener() {
                @Override
                public void onBindIapFinished(int errorCode) {

                    if (!Settings.arePurchasesRestored(getApplicationContext())) {
                        String groupId = getSamsungAdblockGroupID();
                        Date currentTime = new Date();
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                        String dateString = formatter.format(currentTime);
                        int pageNum = 1;
                        int numOfItems = 15;
                        mIapHelper.getItemInboxList(groupId, pageNum, numOfItems, "20130101", dateString, new OnGetInboxListener() {
                            @Override
                            public void onGetItemInbox(ErrorVo errorVo, ArrayList<InboxVo> inboxVoList) {
                                final String sid = getSamsungAdblockItemID();
                                if (errorVo.getErrorCode() == 0) {
                                    for (InboxVo i : inboxVoList) {
                                        if (i.getItemId().equals(sid)) {
                                            Settings.setAdBlocked(getApplicationContext(), true);
                                            initAdBanner();
                                        }
                                    }
                                    Settings.setPurchasesRestored(getApplicationContext(), true);
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    private void unbindSamsungIAP() {
        if (mIapHelper != null) {
            mIapHelper.dispose();
        }
    }

    /**
     * Buys the Samsung ad-block item. An empty group or item id, which is the fallback without
     * config, aborts before payment; a result with error code 0 stores the purchase and rebuilds
     * the banner.
     */
    private void purchaseSamsung() {
        if (mIapHelper != null) {
            String groupId = getSamsungAdblockGroupID();
            String itemId = getSamsungAdblockItemID();

            Log.d("DUMP", "buying: \n groupID:" + groupId + " \nItemID:" + itemId);
            if (groupId.equals("") || itemId.equals(""))
                return;

            mIapHelper.startPayment(groupId, itemId, true, new OnPaymentListener() {
                @Override
                public void onPayment(ErrorVo errorVo, PurchaseVo purchaseVo) {
                    if (errorVo.getErrorCode() == 0) {
                        Settings.setAdBlocked(getApplicationContext(), true);
                        initAdBanner();
                    }
                }
            });
        }
    }

    public void onFreePremiumDialogOk() {

        AppLibTracker.getInstance(this).send("Premium", "FREE", "TurnedOn", 1);
    }

    public void onFreePremiumDialogCancel() {
        AppLibTracker.getInstance(this).send("Premium", "FREE", "Cancelled", 1);
    }

    public void onFreePremiumDeactivated() {
        AppLibTracker.getInstance(this).send("Premium", "FREE", "TurnedOFF", 1);
    }

    //==============================================================================================
    protected void setRequestedClients(int clients) {
        mRequestedClients = clients;
    }

    /**
     * Creates the helper lazily with mRequestedClients, and only for subclasses implementing
     * GameHelperListener; setRequestedClients must come before the first call, because the mask is
     * used only at creation. Other classes get null and a warning.
     */
    public GameHelper getGameHelper() {
        if (this instanceof GameHelper.GameHelperListener) {
            if (mGameHelper == null) {
                mGameHelper = new GameHelper(this, mRequestedClients);
                mGameHelper.enableDebugLog(debug);
            }
        } else {
            logWarn("This Class is not implementing GameHelperListener the method getGameHelper will always return null");
            return null;
        }
        return mGameHelper;
    }

    /**
     * These sign-in wrappers do nothing, or return null, false or an empty string, while there is
     * no helper.
     */
    protected GoogleApiClient getApiClient() {
        if (mGameHelper == null) {
            return null;
        }
        return mGameHelper.getApiClient();
    }

    protected boolean isSignedIn() {
        return mGameHelper != null && mGameHelper.isSignedIn();
    }

    protected void beginUserInitiatedSignIn() {
        if (mGameHelper != null) {
            mGameHelper.beginUserInitiatedSignIn();
        }
    }

    protected void signOut() {
        if (mGameHelper != null) {
            mGameHelper.signOut();
        }
    }

    protected void showAlert(String message) {
        if (mGameHelper != null) {
            mGameHelper.makeSimpleDialog(message).show();
        }
    }

    protected void showAlert(String title, String message) {
        logDebug(title + " " + message);
        if (mGameHelper != null) {
            mGameHelper.makeSimpleDialog(title, message).show();
        }
    }

    /**
     * Sets the same debug flag as setDebug and forwards it to GameHelper; the deprecated overload
     * ignores its tag.
     */
    protected void enableDebugLog(boolean enabled) {
        debug = enabled;
        if (mGameHelper != null) {
            mGameHelper.enableDebugLog(enabled);
        }
    }

    @Deprecated
    protected void enableDebugLog(boolean enabled, String tag) {
        Log.w(TAG, "BaseGameActivity.enabledDebugLog(bool,String) is deprecated. Use enableDebugLog(boolean)");
        enableDebugLog(enabled);
    }

    protected String getInvitationId() {
        return mGameHelper == null ? "" : mGameHelper.getInvitationId();
    }

    protected void reconnectClient() {
        if (mGameHelper != null) {
            mGameHelper.reconnectClient();
        }
    }

    protected boolean hasSignInError() {
        return mGameHelper != null && mGameHelper.hasSignInError();
    }

    protected GameHelper.SignInFailureReason getSignInError() {
        return mGameHelper == null ? null : mGameHelper.getSignInError();
    }

    /**
     * Auto recom
     */

    private boolean shouldGenerateRecom() {

        // Example: with the default timeout of 86,400,000 ms (24 h) and a last generation stored
        // at 1,000,000, a check at 90,000,000 sees 89,000,000 ms elapsed and generates; a check at
        // 80,000,000 does not.
        return isAutoRecomEnabled()
                && (System.currentTimeMillis() - getPrefs().getLong("LAST_RECOM_GENERATION", 0) > getAutoRecomTimeut());


    }

    private long getAutoRecomTimeut() {
        return getPrefs().getLong("AutoRecomTimeout", 1000 * 60 * 60 * 24);
    }


    /**
     * The time is committed synchronously before RecomUpdater starts, so a quick second check
     * already sees the new timestamp.
     */
    private void generateRecom() {
        getPrefs().edit().putLong("LAST_RECOM_GENERATION", System.currentTimeMillis()).commit();
        Intent i = new Intent(this, RecomUpdater.class);
        startService(i);
    }


    /**
     * Before an ad has loaded, the placeholder acts as a link to the market page, or shows the
     * offline alert when offline. After a load it only alerts when offline, and keeps the sound
     * playing.
     */
    protected View.OnClickListener onCreateOfflineBannerClickListener() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (!ads_loaded) {
                    if (!Settings.isOnline(getApplicationContext())) {
                        Settings.showAlertOffline(BaseAppCompatActivity.this);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(getMarketUri()));
                        startActivity(intent);
                    }
                } else {
                    if (!Settings.isOnline(getApplicationContext())) {
                        stop_sound = false;
                        Settings.showAlertOffline(BaseAppCompatActivity.this);
                    }
                }
            }
        };

    }

    /**
     * Called after setContentView and after every purchase change. With ads allowed, a Dalvavel
     * AdDisplay is used when the provider is "VM" and an AdMob AdView otherwise. An existing child
     * of the other type is replaced, a child of the same type is left as is, and an empty layout
     * gets a new banner. With ads bought or blocked for this activity, the layout is emptied and
     * the placeholder hidden.
     */
    protected void initAdBanner() {

        if (!isFeatureEnabled(FEATURE_INIT_ADBANNER)) {
            return;
        }

        RelativeLayout rlLayout = (RelativeLayout) findViewById(R.id.ad_view_layout);
        exa = (ImageView) findViewById(R.id.ad_image_exa);
        if (exa != null) {
            exa.setImageResource(getBannerResID());
        }
        if (!(isAdBlocked() || isTempAdblock)) {

            AdProvider bannerProv = getBannerProvider();

            if (rlLayout != null) {

                if (bannerProv.prov.equals("VM")) {
                    if (rlLayout.getChildCount() > 0) {
                        if (rlLayout.getChildAt(0) instanceof AdView) {
                            rlLayout.removeAllViews();
                            addDalvavelBanner(rlLayout, bannerProv.pubid);
                        }
                    } else {
                        addDalvavelBanner(rlLayout, bannerProv.pubid);
                    }
                } else {
                    if (rlLayout.getChildCount() > 0) {
                        if (rlLayout.getChildAt(0) instanceof AdDisplay) {
                            rlLayout.removeAllViews();
                            addAdmobBanner(rlLayout, bannerProv.pubid);
                        }
                    } else {
                        addAdmobBanner(rlLayout, bannerProv.pubid);
                    }
                }
            }
            if (exa != null) {
                exa.setOnClickListener(	onCreateOfflineBannerClickListener());
            }

        } else {
            if (rlLayout != null && rlLayout.getChildCount() > 0) {
                rlLayout.removeAllViews();
            }
            if (exa != null) {
                exa.setVisibility(View.GONE);
            }

        }
        // When hideBannerOffline returns true the placeholder is hidden whatever the network
        // state.
        if (hideBannerOffline()) {
            if (exa != null) {
                exa.setVisibility(View.GONE);
            }

        }

    }

    /**
     * Outside listener that receives the banner's AdMob events after the internal handling; it
     * also gets the offline failure sent from onPostSetContentView.
     */
    protected void setAdMobBannerListener(AdListener listener) {
        adListener = listener;
    }

    /**
     * @return default settings for {@link AdRequest} builder.
     */
    protected AdRequest createDefaultAdMobReques() {
        return new AdRequest.Builder().build();
    }

    /**
     * @return default settings for {@link AdRequest} builder. You can override it in subclasses to
     * modify AdRequest used for admob banners.
     */
    protected AdRequest createAdMobBannerRequest() {
        return createDefaultAdMobReques();
    }

    /**
     * @return default settings for {@link AdRequest} builder. You can override it in subclasses to
     * modify AdRequest used for admob interstitials.
     */
    protected AdRequest createAdMobInterstitialRequest() {
        return createDefaultAdMobReques();
    }

    /**
     * SMART_BANNER sizes the ad to the screen width. On load the placeholder is hidden and
     * ads_loaded set; on failure the placeholder returns unless hideBannerOffline is true.
     * Exceptions from loadAd are dropped, leaving the view without an ad.
     */
    private void addAdmobBanner(RelativeLayout rl, String pubid) {
        AdView av = new AdView(this);
        av.setAdUnitId(pubid);
        av.setAdSize(AdSize.SMART_BANNER);
        av.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                ads_loaded = true;
                if (exa != null) {
                    exa.setVisibility(View.GONE);
                }
                super.onAdLoaded();
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {

                ads_loaded = false;
                logWarn("FAILED TO LOAD ADS: " + errorCode);
                if (exa != null && !hideBannerOffline()) {
                    exa.setVisibility(View.VISIBLE);

                }
                super.onAdFailedToLoad(errorCode);
                if (adListener != null) {
                    adListener.onAdFailedToLoad(errorCode);
                }
            }

            @Override
            public void onAdOpened() {
                if (adListener != null) {
                    adListener.onAdOpened();
                }
                super.onAdOpened();
            }

            @Override
            public void onAdClosed() {
                if (adListener != null) {
                    adListener.onAdClosed();
                }
                super.onAdClosed();
            }

            @Override
            public void onAdLeftApplication() {
                if (adListener != null) {
                    adListener.onAdLeftApplication();
                }
                super.onAdLeftApplication();
            }
        });
        rl.addView(av);
        try {
            av.loadAd(createAdMobBannerRequest());
        } catch (Exception e) {
        }
    }

    private void addDalvavelBanner(RelativeLayout rl, String pubid) {
        rl.addView(new AdDisplay(this, pubid, getVMAdSize()));
    }

    /**
     * Computed once and cached. The 90 dp dimension becomes pixels through the display density; at
     * density 2.0 that is 180 px. Portrait passes the screen width and then 180, landscape passes
     * 180 and then the width.
     */
    private SetAdSize getVMAdSize() {
        if (VMBanneSize == null) {
            Display display = getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                VMBanneSize = new SetAdSize((int) (90 * getResources().getDisplayMetrics().density), outMetrics.widthPixels);
            } else {
                VMBanneSize = new SetAdSize(outMetrics.widthPixels, (int) (90 * getResources().getDisplayMetrics().density));
            }
        }
        return VMBanneSize;
    }

    /**
     * A Dalvavel display is refreshed and an AdView resumed. If the layout has no ad container, rl
     * is null, and the resulting exception is caught and printed.
     */
    protected void onResumeForBanner() {
        try {
            RelativeLayout rl = (RelativeLayout) findViewById(R.id.ad_view_layout);
            if (rl.getChildCount() > 0) {
                if (rl.getChildAt(0) instanceof AdDisplay) {

                    ((AdDisplay) rl.getChildAt(0)).refreshAd();
                } else if (rl.getChildAt(0) instanceof AdView) {
                    ((AdView) rl.getChildAt(0)).resume();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads a fresh AdMob request into an existing AdView; Dalvavel banners are left alone.
     */
    protected void refreshAdBanner() {
        try {
            RelativeLayout rl = (RelativeLayout) findViewById(R.id.ad_view_layout);
            if (rl.getChildCount() > 0) {
                if (!(rl.getChildAt(0) instanceof AdDisplay) && rl.getChildAt(0) instanceof AdView) {

                    ((AdView) rl.getChildAt(0)).loadAd(createAdMobBannerRequest());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * On pause a Dalvavel display is refreshed too, while an AdView is paused.
     */
    private void onPauseForBanner() {
        try {
            RelativeLayout rl = (RelativeLayout) findViewById(R.id.ad_view_layout);
            if (rl.getChildCount() > 0) {
                if (rl.getChildAt(0) instanceof AdDisplay) {
                    ((AdDisplay) rl.getChildAt(0)).refreshAd();
                } else if (rl.getChildAt(0) instanceof AdView) {
                    ((AdView) rl.getChildAt(0)).pause();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The trigger overloads pass the named counter and triggerValue to Settings.countingTrigger
     * and request an ad only if it returns true, returning false otherwise; INTERSTITIAL_TAG is
     * the counter when no name is given.
     */
    protected boolean interstitial(int triggerValue, boolean showLoader) {
        return interstitial(triggerValue, INTERSTITIAL_TAG, showLoader);
    }

    protected boolean interstitial(int triggerValue, boolean showLoader, long def_timeout) {
        if (Settings.countingTrigger(getApplicationContext(), INTERSTITIAL_TAG, triggerValue)) {
            return interstitial(showLoader, null, def_timeout);
        }
        return false;

    }

    protected boolean interstitial(int triggerValue) {
        return interstitial(triggerValue, INTERSTITIAL_TAG, false);
    }

    protected boolean interstitial(int triggerValue, String triggerName) {
        return interstitial(triggerValue, triggerName, false);
    }

    protected boolean interstitial(int triggerValue, String triggerName, boolean showLoader) {
        if (Settings.countingTrigger(getApplicationContext(), triggerName, triggerValue)) {
            return interstitial(showLoader);
        }
        return false;
    }

    protected boolean interstitial(boolean showLoader) {
        return interstitial(showLoader, null, def_timeout);

    }

    protected boolean interstitial(int triggerValue, boolean showLoader, String triggerName, final AdListener l) {
        if (Settings.countingTrigger(getApplicationContext(), triggerName, triggerValue)) {
            return interstitial(showLoader, l, def_timeout);
        }
        return false;

    }

    protected boolean interstitial(int triggerValue, boolean showLoader, final AdListener l) {
        return interstitial(triggerValue, showLoader, INTERSTITIAL_TAG, l);
    }

    /**
     * Requests a full-screen ad unless ads are bought or the device is offline, and returns
     * whether a request was made. A watchdog posted for timeout ms hides the loader and, if no
     * provider result has arrived by then, reports failure 7864 to l. The provider is chosen in a
     * runnable posted to the current thread's handler: "VM" uses Dalvavel, anything else AdMob.
     */
    protected boolean interstitial(boolean showLoader, final AdListener l, long timeout) {
        if (!Settings.isAdBlocked(getApplicationContext()) && isOnline()) {
            def_timeout = timeout;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideLoader();
                    if (l != null && !interstitial_done) {
                        l.onAdFailedToLoad(7864);
                    }
                }
            }, timeout);
            if (showLoader) {
                showLoader();
            }
            ads_start_time = System.currentTimeMillis();
            interstitial_done = false;
            new Handler().post(new Runnable() {

                @Override
                public void run() {


                    AdProvider provider = getInterstitialProvider();

                    if (provider.prov.equals("VM")) {
                        onDalvavelInerstitial(provider.pubid, l);
                    } else {
                        onAdMobInterstitial(provider.pubid, l);
                    }
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Results that arrive after def_timeout are not shown: a late error callback does nothing, and
     * a late completion reports failure 7864 instead of showing. The splash object is kept so
     * onDestroy can close it.
     */
    private void onDalvavelInerstitial(String pub, final AdListener vm_l) {
        dalvavelSplashScreen = new DalvavelSplashScreen(this, pub, new DalvavelSplashScreenListener() {

            @Override
            public void onLoadRequestError(DalvavelSplashScreen splash, DalvavelError e) {
                if (System.currentTimeMillis() - BaseAppCompatActivity.this.ads_start_time < BaseAppCompatActivity.this.def_timeout) {
                    interstitial_done = true;
                    logWarn("Interstitial Failed To Load ErrocCode:" + e.name());
                    if (vm_l != null) {
                        vm_l.onAdFailedToLoad(5555);
                    }
                    hideLoader();
                }
            }

            @Override
            public void onLoadRequestComplete(DalvavelSplashScreen splash) {
                interstitial_done = true;
                if (System.currentTimeMillis() - ads_start_time < def_timeout) {
                    splash.show();
                    if (vm_l != null) {
                        vm_l.onAdLoaded();
                    }
                    hideLoader();
                } else {
                    Log.w("Ads Failed", "timeout: " + def_timeout);

                    if (vm_l != null) {
                        vm_l.onAdFailedToLoad(7864);
                    }
                    hideLoader();
                }
            }
        }, false, false, false);
        dalvavelSplashScreen.requestAd();
    }

    /**
     * Example with def_timeout 10,000: a load at 4,000 ms shows the ad and calls l.onAdLoaded. A
     * load at 12,000 ms skips showing and calls this listener's own onAdFailedToLoad, whose
     * elapsed check also fails, so l learns of the failure only through the watchdog. Close and
     * leave-app events always reach l and hide the loader.
     */
    private void onAdMobInterstitial(String pub, final AdListener l) {
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId(pub);
        AdRequest adRequest = createAdMobInterstitialRequest();
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                interstitial_done = true;
                if (System.currentTimeMillis() - ads_start_time < def_timeout) {
                    interstitial.show();
                    if (l != null) {
                        l.onAdLoaded();
                    }
                } else {
                    Log.w("Ads Failed", "timeout: " + def_timeout);
                    onAdFailedToLoad(7864);
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                if (System.currentTimeMillis() - ads_start_time < def_timeout) {
                    interstitial_done = true;
                    logWarn("Interstitial Failed To Load ErrocCode:" + errorCode);
                    if (l != null) {
                        l.onAdFailedToLoad(errorCode);
                    }
                    hideLoader();
                }
            }

            @Override
            public void onAdLeftApplication() {
                logWarn("Interstitial Left Application");
                if (l != null) {
                    l.onAdLeftApplication();
                }
                hideLoader();
            }

            @Override
            public void onAdClosed() {
                logWarn("Interstitial Closed");
                if (l != null) {
                    l.onAdClosed();
                }
                hideLoader();
            }
        });
        interstitial.loadAd(adRequest);
    }

    protected boolean interstitial() {
        return interstitial(false);
    }

    protected void otherApps() {
        if (Settings.isOnline(getApplicationContext())) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(getMarketUri()));
            try {
                startActivity(intent);
            } catch (Exception e) {
                String e_str = e.getMessage() + "";

                android.app.AlertDialog.Builder b = new android.app.AlertDialog.Builder(this);
                String msg;
                if (e_str.contains("samsungapps")) {
                    msg = getString(R.string.other_apps_failed_samsung);
                } else if (e_str.contains("amzn://")) {
                    msg = getString(R.string.other_apps_failed_amazon);
                } else {
                    msg = getString(R.string.other_apps_failed_gplay);
                }
                b.setMessage(msg);
                b.setTitle(R.string.other_apps_failed_title);
                b.setNeutralButton("OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                });
                b.setCancelable(false);
                b.show();
            }
        } else {
            Settings.showAlertOffline(this);
        }
    }

    protected boolean isAdBlocked() {
        return Settings.isAdBlocked(getApplicationContext());
    }

    public void rateUs() {
        Settings.rateUs(this, getApplicationName(), getMarketLink(), getGooglePlayLink(), getDeveloperMail());
    }

    /**
     * labelRes is 0 when the manifest label is a literal string, and nonLocalizedLabel then holds
     * it.
     */
    public String getApplicationName() {
        ApplicationInfo applicationInfo = getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : getString(stringId);
    }

    /**
     * Called when rate_us alert dialog clicked
     */
    protected void onRateUsClicked() {

    }

    /**
     * Called when share is selected by user.
     */
    protected void onShareAppSelected() {
    }

    protected void share() {
        stop_sound = false;
        Settings.shareAll(this, appName(), getGooglePlayLink(),
                getSamsungAppsLink(), getAppStoreLink(), getWindowsPhoneLink());
    }

    protected void onFacebookEntered() {

    }

    /**
     * Opens the library's Facebook link and then calls onFacebookEntered. With no app to view the
     * link a toast explains; offline, the alert is shown and the sound keeps playing.
     */
    protected void fblike() {
        if (isOnline()) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.applib_exa_fblink)));
                startActivity(intent);
                onFacebookEntered();
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, R.string.no_browser_message, Toast.LENGTH_LONG).show();
            }
        } else {
            stop_sound = false;
            showAlertOffline();
        }
    }

    /**
     * Called on Google plus button clicked in an activity.
     *
     * @param requestCode google_plus_one_request_code or google_plus_undo_request_code constant declared in this class
     * @param clicked     true if user agreed for sharing app or false if user canceled the dialog
     */
    protected void onGooglePlusClicked(int requestCode, boolean clicked) {

    }

    protected boolean isOnline() {
        return Settings.isOnline(getApplicationContext());
    }

    protected void showAlertOffline() {
        stop_sound = false;
        Settings.showAlertOffline(this);
    }

    /**
     * Only one loader at a time: one already showing is kept. It is a full-screen, non-cancelable
     * dialog with a transparent background, so it blocks input until hideLoader dismisses it.
     */
    protected void showLoader() {
        if (pdialog != null && pdialog.isShowing()) {
            return;
        }
        pdialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        pdialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        pdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        pdialog.setCancelable(false);
        pdialog.setContentView(R.layout.loader_layout);
        pdialog.show();
    }

    /**
     * Clears pdialog after dismissing it, so later calls do nothing until showLoader runs again;
     * dismiss exceptions are swallowed.
     */
    protected void hideLoader() {
        if (pdialog != null) {
            if (pdialog.isShowing()) {
                try {
                    pdialog.dismiss();
                } catch (Exception e) {

                }
            }
            pdialog = null;
        }
    }

    /**
     * Cached after first use; Settings.getPrefs decides which preference file backs it.
     */
    protected SharedPreferences getPrefs() {
        if (prefs == null) {
            prefs = Settings.getPrefs(getApplicationContext());
        }
        return prefs;
    }

    /**
     * Subclasses return true to keep the placeholder image hidden.
     */
    protected boolean hideBannerOffline() {
        return false;
    }

    /**
     * Inner receiver that calls this activity's methods directly. It translates each registered
     * action to a small code and then dispatches: finish for the finish and A4U-closing requests,
     * the ad-block purchase flow, the rate-us and share hooks, or a reload of server_features
     * after an A4U config change. An action outside the list keeps -1 and is ignored.
     */
    public class BaseActivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            int action = -1;
            switch (intent.getAction()) {
                case "com.rennenia.applib.activity.AlertActivity.FINISH_REQUEST":
                    action = 0;
                    break;
                case "com.rennenia.applib.activity.AlertActivity.BUY_ADBLOCK":
                    action = 1;
                    break;
                case "RATE_US_CLICKED":
                    action = 2;
                    break;
                case "SHARE_SELECTED":
                    action = 3;
                    break;
                case "com.rennenia.applib.activity.AlertActivity.A4UCLOSING":
                    action = 4;
                    break;
                case "a4u_config_updated":
                    action = 5;
                    break;
            }
            switch (action) {
                case 0:
                    finish();
                    break;
                case 1:
                    buyAdblock();
                    break;
                case 2:
                    onRateUsClicked();
                    break;
                case 3:
                    onShareAppSelected();
                    break;
                case 4:
                    finish();
                    break;
                case 5:
                    server_features = getPrefs().getInt("Feat", default_server_features);
                    break;
            }

        }

    }

    /**
     * Initializes a +1 button with the configured Google+ link, run on the UI thread. A click
     * starts the +1 or undo intent for a result so onActivityResult can report it; intents with
     * any other action, or none, are ignored.
     */
    protected class InitGooglePlus implements Runnable {
        PlusOneButton plus;

        public InitGooglePlus(PlusOneButton b) {
            plus = b;
        }

        @Override
        public void run() {
            plus.initialize(getGooglePlusLink(), new PlusOneButton.OnPlusOneClickListener() {

                @Override
                public void onPlusOneClick(Intent intent) {
                    if (intent != null && intent.getAction() != null) {
                        if (intent.getAction().equals("com.google.android.gms.plus.action.PLUS_ONE")) {
                            startActivityForResult(intent, GOOGLE_PLUS_ONE_PLUS_REQUEST_CODE);
                        } else if (intent.getAction().equals("com.google.android.gms.plus.action.UNDO_PLUS_ONE")) {
                            startActivityForResult(intent, GOOGLE_PLUS_UNDO_PLUS_REQUEST_CODE);
                        }
                    }
                }
            });

        }

    }

}
