/*
 * Wraps a subclass's layout in a library frame that holds an optional launch splash, an ad banner
 * slot and a side-menu drawer, and ties in billing, games sign-in, background sound, interstitial
 * ads and app-recommendation dialogs. Two bit masks drive it: client features passed to onCreate,
 * and server features read from the "Feat" preference. Most helpers check both masks. On a
 * launcher start, onCreate schedules splash steps on a shared Handler; these run appLibOnCreate
 * (billing, games helper, broadcast receiver, side menu) and later reveal the content. Other
 * starts run that setup at once. Lifecycle overrides bind and unbind billing, pause and resume the
 * banner, and stop the background sound unless stop_sound was cleared first.
 */
package com.rennenia.applib.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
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
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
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
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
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

/**
 * Base Activity. Main activity of AppLib. This is base class of all activities inside application. Extending this
 * activity allows to use all functionalities form AppLib lib. Class integrates handling of billings, checking Ads blocks
 * detection of Number of App launching.
 */
public class BaseActivity extends Activity {

    /**
     * Log tag used by logDebug, logWarn and the deprecated enableDebugLog overload.
     */
    protected static final String TAG = "Applib BaseActivity ";

    /**
     * Client bits for GameHelper. CLIENT_ALL (0xF) covers both CLIENT_GAMES (0x1) and CLIENT_PLUS
     * (0x2), and the chosen value reaches the GameHelper constructor through setRequestedClients.
     */
    public static final int CLIENT_GAMES = 0x1;
    public static final int CLIENT_PLUS = 0x2;
    public static final int CLIENT_ALL = 0xF;

    /**
     * Codes for onActivityResult to identify if PlusOne button was clicked.
     */
    protected static final int GOOGLE_PLUS_ONE_PLUS_REQUEST_CODE = 986;
    /**
     * Both codes are matched in onActivityResult and passed to onGooglePlusClicked, with RESULT_OK
     * as the connected flag.
     */
    protected static final int GOOGLE_PLUS_UNDO_PLUS_REQUEST_CODE = 987;
    /**
     * Server bits, tested against server_features, which is loaded from the "Feat" preference.
     * Several of them gate a feature together with a client bit below.
     */
    protected final static int SERVER_SETTING_FEATURE_AUTO_RECOM = 0x1;
    protected final static int SERVER_SETTING_FEATURE_A4U = 0x2;
    protected final static int SERVER_SETTING_FEATURE_FA4U = 0x4;
    protected final static int SERVER_SETTING_FEATURE_SPLASH = 0x8;
    protected final static int SERVER_SETTING_FEATURE_REMOVE_ADS_ALERT = 0x10;
    protected final static int SERVER_SETTING_FEATURE_RATE_US_ALERT = 0x40;

    /**
     * Client bits held in features. isFeatureEnabled needs every bit of a mask to be set, so a
     * mask with several bits counts only when all of them are present.
     */
    protected final static int FEATURE_INIT_ADBANNER = 0x1;
    protected final static int FEATURE_GOOGLE_PLUS = 0x2;
    protected final static int FEATURE_IAP = 0x4;
    protected final static int FEATURE_A4U_ALERT = 0x20;
    protected final static int FEATURE_AUTOMATIC_RECOM = 0x80;
    protected final static int FEATURE_SERVER_UPDATE_A4U = 0x40;
    protected final static int FEATURE_SHOW_EXA_SPLASH = 0x100;
    protected final static int FEATURE_SIDEMENU = 0x400;
    protected final static int FEATURE_IS_PREMIUM_SCREEN = 0x800;

    protected final static int FEATURE_RATE_US_ALERT = 0x10;
    protected final static int FEATURE_FRONT_A4U_ALERT = 0x200;
    /**
     * This feature is not recommended any more in favor of launching activity without this feature.
     */
    @Deprecated
    protected final static int FEATURE_ALL_FEATURES_ENABLED = ~(FEATURE_IS_PREMIUM_SCREEN | FEATURE_AUTOMATIC_RECOM);

    protected final static int FEATURE_REMOVE_ADS_ALERT = 0xC;

    /**
     * Evaluates to 0x777: every client bit above except FEATURE_AUTOMATIC_RECOM (0x80) and
     * FEATURE_IS_PREMIUM_SCREEN (0x800).
     */
    protected final static int DEFAULT_MAINSCREEN_FEATURES = FEATURE_INIT_ADBANNER | FEATURE_GOOGLE_PLUS | FEATURE_IAP
            | FEATURE_A4U_ALERT | FEATURE_SIDEMENU | FEATURE_SERVER_UPDATE_A4U | FEATURE_RATE_US_ALERT
            | FEATURE_SHOW_EXA_SPLASH | FEATURE_FRONT_A4U_ALERT;

    /**
     * Interstitial timeout in milliseconds, 10 s at start. The overload that takes a timeout
     * writes it here, so that value becomes the default for later calls.
     */
    private long def_timeout = 10000;

    /**
     * Start time of the latest interstitial request. The load callbacks subtract it from the
     * current time to decide whether they arrived within def_timeout.
     */
    private long ads_start_time = 0;

    public static final int SIDEMENU_ELEM_SETTINGS = 1000;
    public static final int SIDEMENU_ELEM_REMOVE_ADS = 1100;
    public static final int SIDEMENU_ELEM_OTHERAPPS = 1200;
    public static final int SIDEMENU_ELEM_SHARE = 1300;
    public static final int SIDEMENU_ELEM_ABOUT_US = 1400;

    private AppLibTracker tracker;

    private static final String INTERSTITIAL_TAG = "APPLIB_INTERSTITIAL_TRIGGER";

    /**
     * While true, onPause, onStop and onDestroy stop the background sound. It is cleared before
     * share, offline alerts and similar flows so the music keeps playing, and set back to true in
     * onRestart, onStart and onResume.
     */
    protected boolean stop_sound = true;

    /**
     * Back presses are ignored while this is false. onCreate clears it and sets it again once the
     * content is visible; in the splash paths that happens 3700 ms after start.
     */
    protected boolean back_enabled = true;

    /**
     * Mirrors window focus; onResume starts the background sound only while the window has focus.
     */
    protected boolean has_focus = true;

    /**
     * Set when the A4U and recommendation check should run from onPostResume rather than from the
     * splash. onPostResume clears it, so the check runs once.
     */
    protected boolean a4u_on_post_resume = false;

    /**
     * Set by the first interstitial load or error callback that arrives in time. The timeout step
     * reports a failure only while this is still false.
     */
    protected boolean interstitial_done = false;

    protected boolean debug;

    /**
     * Client feature mask. It holds FEATURE_INIT_ADBANNER alone until onCreate replaces it with
     * the mask passed in.
     */
    private int features = FEATURE_INIT_ADBANNER;
    /**
     * Fallback for server_features when no "Feat" preference is stored.
     */
    private int default_server_features;
    /**
     * Reloaded from preferences in onCreate, in onStart, and when the receiver gets
     * "a4u_config_updated".
     */
    private int server_features;

    /**
     * Dialog delivered by FA4UDataLoader. It is kept until showFrontApps4YouDialog shows it, then
     * set to null so it is shown once.
     */
    private FrontApp4YouDialog fa4udialog = null;

    /**
     * Preference key for the time of the last A4U download, in milliseconds since the epoch.
     */
    private static final String A4U_LAST_UPDATE_TIME = "a4uUptime";

    /**
     * Default minimum gap between A4U downloads: 8,640,000 ms, which is 144 minutes. It applies
     * when no "UpdateDelay" preference is stored.
     */
    private static final long DEFAULT_A4U_UPDATE_DELAY = 8640000;

    /**
     * Banner size for AdDisplay; computed once by getVMAdSize and then reused.
     */
    private SetAdSize VMBanneSize;

    /**
     * Holder inside the splash_exa layout that receives the subclass layout through the
     * setContentView overrides; it stays hidden while the splash runs.
     */
    protected View activityContent;

    private InterstitialAd interstitial;

    protected boolean showRemoveAds = false;

    private AppLibConfig config;

    private Handler handler;

    /**
     * Placeholder banner image, shown when no ad is loaded and hidden once an AdMob banner loads.
     */
    private ImageView exa;

    /**
     * True after the AdMob banner loads. The placeholder's click handler uses it to choose between
     * opening the market and reacting only when offline.
     */
    private boolean ads_loaded;

    /**
     * Subclass listener that receives the AdMob banner events forwarded by addAdmobBanner, plus
     * the offline code from onPostSetContentView.
     */
    private AdListener adListener;

    /**
     * Last interstitial object created by onDalvavelInerstitial; onDestroy closes it.
     */
    private DalvavelSplashScreen dalvavelSplashScreen;

    private ApplibSideMenuAdapter menuAdapter;

    private DrawerLayout mDrawerLayout;

    private View sidemenu_footer;

    /**
     * Registered in appLibOnCreate, so it is null until that step has run.
     */
    private BaseActivityReceiver receiver;

    /**
     * Set by setIsTempAdBlock. It removes the banner for this activity instance without changing
     * the stored ad-free flag.
     */
    private boolean isTempAdblock;

    /**
     * Time of the back press that last showed the "press again" toast.
     */
    private long lastBackPressed;

    /**
     * Calls LocaleUtils.updateConfig during construction, before onCreate runs.
     */
    public BaseActivity() {
        LocaleUtils.updateConfig(this);
    }

    /**
     * Created lazily by getGameHelper, and only for subclasses that implement
     * GameHelper.GameHelperListener.
     */
    protected GameHelper mGameHelper;

    /**
     * Must be set before getGameHelper first runs. onCreate does this through setRequestedClients
     * before appLibOnCreate creates the helper.
     */
    protected int mRequestedClients = CLIENT_GAMES;

    /**
     * Holds the side-menu header views. initSideMenu builds it once, so updateSideMenuHeader
     * throws if called before that.
     */
    private ApplibSideMenuHeaderViewHolder headerViewHolder;

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Passes the new configuration to LocaleUtils together with the application object.
        LocaleUtils.updateConfig(getApplication(), newConfig);
    }

    /**
     * Casts the application, so this throws ClassCastException unless the app's Application class
     * extends BaseApplication.
     */
    public void notifyLocleChanged() {
        ((BaseApplication) getApplication()).notifyLocaleChanged();
    }

    /**
     * Restarts this activity with its own intent. The zero transitions make both the finish and
     * the restart happen without animation.
     */
    public void reloadActivity() {
        finish();
        overridePendingTransition(0, 0);
        startActivity(getIntent());
        overridePendingTransition(0, 0);
    }

    /**
     * Main setup path; every shorter overload ends here. The order matters: features and
     * server_features must be known before the splash checks, setRequestedClients must come before
     * GameHelper is created in appLibOnCreate, and config must be loaded before the getters stop
     * using their fallbacks.
     */
    protected void onCreate(Bundle savedInstanceState, int enabledFeatures, int client_type, int default_server_features) {
        super.onCreate(savedInstanceState);
        // Blocks back presses until the content is visible. Every branch below sets it to true
        // again; the splash branches do so only after 3700 ms.
        back_enabled = false;

        features = enabledFeatures;
        this.default_server_features = default_server_features;
        handler = new Handler();

        // Stored server mask, falling back to the default passed in when no "Feat" preference
        // exists.
        server_features = getPrefs().getInt("Feat", this.default_server_features);
        setRequestedClients(client_type);

        config = AppLibConfig.getInstance(this.getApplicationContext());
        // The frame goes to the super method because this class's setContentView overrides insert
        // into activityContent, which does not exist yet.
        super.setContentView(R.layout.splash_exa);
        activityContent = findViewById(R.id.applib_activity_content);
        // The splash and startup dialogs are used only when the activity was launched from the
        // launcher; any other start skips straight to setup.
        if (getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)) {
            if (isSplashScreenEnabled()) {
                if (isFA4UOnStartupEnabled()) {
                    // Startup-dialog path: the splash fades in over 300 ms, the dialog is loaded
                    // without being shown at 600 ms, and it is shown at 3000 ms if it has arrived
                    // by then.
                    AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
                    anim.setDuration(300);
                    anim.setFillAfter(true);
                    findViewById(R.id.splash_image).startAnimation(anim);

                    // Setup runs after the fade starts. bindBillingService is called here because
                    // onStart ran while billing_helper was still null, so its bind did nothing.
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            BaseActivity.this.loadFrontApps4YouDialog(false);
                            appLibOnCreate();
                            bindBillingService();
                        }
                    }, 600);

                    // If the dialog has not loaded by now, showFrontApps4YouDialog takes its
                    // fallback branch: it hides the splash and runs the A4U check directly.
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            showFrontApps4YouDialog();
                        }
                    }, 3000);

                } else {
                    // Plain splash path: the end of the animation triggers the A4U and
                    // recommendation check, and setup runs 300 ms in.
                    AnimationSet anim_set = (AnimationSet) AnimationUtils.loadAnimation(getApplicationContext(),
                            R.anim.splash_animation);
                    anim_set.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation a) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation a) {
                        }

                        @Override
                        public void onAnimationEnd(Animation a) {
                            checkA4UandRecom();
                        }

                    });

                    findViewById(R.id.splash_image).startAnimation(anim_set);

                    handler.postDelayed(new Runnable() {
                        public void run() {
                            appLibOnCreate();
                            bindBillingService();
                        }
                    }, 300);
                }

                // In both splash paths this reveals the content and enables back at 3700 ms,
                // whatever the dialog or animation did.
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        activityContent.setVisibility(View.VISIBLE);
                        back_enabled = true;
                    }
                }, 3700);
            } else {
                // Without the splash: if the startup dialog is enabled it is shown as soon as it
                // loads; otherwise the A4U check waits for onPostResume.
                if (isFA4UOnStartupEnabled()) {
                    BaseActivity.this.loadFrontApps4YouDialog(true);
                } else {
                    this.a4u_on_post_resume = true;
                }
                activityContent.setVisibility(View.VISIBLE);
                appLibOnCreate();
                back_enabled = true;
            }

        } else {
            // Non-launcher start: setup runs immediately and the A4U check is deferred to
            // onPostResume.
            activityContent.setVisibility(View.VISIBLE);
            appLibOnCreate();
            back_enabled = true;
            a4u_on_post_resume = true;
        }

        if(isFeatureEnabled(FEATURE_IS_PREMIUM_SCREEN)) {
            AppLibTracker.getInstance(this).send("Premium", "Enter", "Entered", 1);
        }
    }

    /**
     * On a first onCreate the default_server_features field is still 0 here, so this overload
     * treats every server feature as off until a "Feat" preference is stored.
     */
    protected void onCreate(final Bundle savedInstanceState, final int enabledFeatures, final int client_type) {
        onCreate(savedInstanceState, enabledFeatures, client_type, default_server_features);
    }

    /**
     * Looks up applib_main_container in the frame, so it can only be called after onCreate.
     */
    protected void setContainerBackground(int color) {
        View rl = findViewById(R.id.applib_main_container);
        rl.setBackgroundColor(color);
    }

    /**
     * Shared setup, run from onCreate either immediately or after the splash delay. It sets the
     * sound id, connects the games helper, initialises billing, registers the broadcast receiver
     * and builds the side menu.
     */
    private void appLibOnCreate() {

        if (this instanceof IBackgroundSoundActivity) {
            Settings.setSoundId(((IBackgroundSoundActivity) this).getBackgroundSoundID());
        }
        stop_sound = true;

        if (this instanceof GameHelper.GameHelperListener) {
            if (mGameHelper == null)
                getGameHelper();

            // The stored flag records whether the user was signed in when the activity last
            // stopped (onStop writes it), so sign-in restarts on its own only for users who were
            // signed in.
            final SharedPreferences mSharedPreferences = getSharedPreferences("APPLIB_PREFS", MODE_PRIVATE);

            boolean connet_playservices = mSharedPreferences.getBoolean("GooglePlusLoggedIN", false);

            mGameHelper.setConnectOnStart(connet_playservices);

            mGameHelper.setup(((GameHelper.GameHelperListener) this));
        }

        // Only creates the billing helper; binding happens in onStart or in the splash step.
        if (isFeatureEnabled(FEATURE_IAP)) {
            initBilling();
        }

        // BaseActivityReceiver maps each of these actions to a reaction on this activity.
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.rennenia.applib.activity.AlertActivity.FINISH_REQUEST");
        filter.addAction("com.rennenia.applib.activity.AlertActivity.BUY_ADBLOCK");
        filter.addAction("com.rennenia.applib.activity.AlertActivity.A4UCLOSING");
        filter.addAction("SHARE_SELECTED");
        filter.addAction("RATE_US_CLICKED");
        filter.addAction("a4u_config_updated");
        receiver = new BaseActivityReceiver();
        // The receiver is registered as not exported, so it only receives broadcasts sent from
        // this app.
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        initSideMenu();
    }

    protected void onCreate(final Bundle savedInstanceState, final int enabledFeatures) {
        onCreate(savedInstanceState, enabledFeatures, CLIENT_GAMES);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // A plain onCreate gives only the ad-banner feature, the CLIENT_GAMES client and the
        // field's default server mask.
        this.onCreate(savedInstanceState, FEATURE_INIT_ADBANNER);
    }

    /**
     * Replaces only the holder's children, keeping the splash, banner slot and drawer in place.
     * activityContent is null before onCreate, so calling this earlier throws.
     */
    public void setContentView(int layoutResId) {
        ViewGroup vg = (ViewGroup) activityContent;
        vg.removeAllViewsInLayout();
        getLayoutInflater().inflate(layoutResId, vg, true);
        onPostSetContentView();
    }

    public void setContentView(View view) {
        ViewGroup vg = (ViewGroup) activityContent;
        vg.removeAllViews();
        vg.addView(view);
        onPostSetContentView();
    }

    public void setContentView(View view, ViewGroup.LayoutParams params) {
        ViewGroup vg = (ViewGroup) activityContent;
        vg.removeAllViews();
        vg.addView(view, params);
        onPostSetContentView();
    }

    /**
     * Wires the banner after each content change, since the banner views are looked up by id in
     * the current layout.
     */
    protected void onPostSetContentView() {

        if (isFeatureEnabled(FEATURE_INIT_ADBANNER)) {

            if (isOnline()) {
                initAdBanner();
            } else {
                if (adListener != null) {
                    // Reports the offline case to the subclass listener with the fixed code 8960,
                    // as though a load had failed.
                    adListener.onAdFailedToLoad(8960);
                }

                // Offline placeholder: shows the configured banner image unless the user is
                // ad-free or the subclass hides it offline. Its click shows the offline alert or
                // opens the market.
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
        // When the splash delays appLibOnCreate, billing_helper is still null here, which is why
        // the splash step repeats the bind.
        if (isFeatureEnabled(BaseActivity.FEATURE_IAP)) {
            bindBillingService();
        }

        if (mGameHelper != null) {
            mGameHelper.onStart(this);
        }

        stop_sound = true;
        // A tracker is kept only while analytics are on; onStop drops it if they are turned off.
        if (Settings.isAnalyticsOn(this, true)) {
            tracker = AppLibTracker.getInstance(this);
            tracker.activityStart(this);
        }
        super.onStart();

        // Re-read on every start so that values written while the activity was stopped take
        // effect.
        server_features = getPrefs().getInt("Feat", default_server_features);

        // An ActionReport is sent on every start while auto recom is enabled and the device is
        // online.
        if (isAutoRecomEnabled() && isOnline()) {
            new ActionReport(this).send();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isFeatureEnabled(FEATURE_GOOGLE_PLUS)) {
            /*
             * The Google Plus One button is looked up one second after resuming.
             */
            new Thread(new Runnable() {

                public void run() {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            // Play services availability decides whether the search installs a
                            // real PlusOneButton or shows the fallback button.
                            if (!searchForGooglePlus(getGooglePlusContainer(), Settings.isGooglePlayServicesAvailable(BaseActivity.this))) {
                                AppLibConfig.logWarn("Google PlusOneButton not found in layout");
                            }
                        }
                    }, 1000);
                }
            }).run();

        }

        if (isFeatureEnabled(FEATURE_INIT_ADBANNER)) {
            onResumeForBanner();
        }
        // Background sound starts here only when the window has focus; otherwise
        // onWindowFocusChanged starts it when focus returns.
        if (has_focus && !Settings.isMute(this) && this instanceof IBackgroundSoundActivity) {
            Settings.startSoundBGIfIsON(this, ((IBackgroundSoundActivity) this).getBackgroundSoundID());
        }
        stop_sound = true;
    }

    /**
     * Override to limit the PlusOne search to a smaller view tree.
     */
    protected View getGooglePlusContainer() {
        return this.getWindow().getDecorView();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The flag is cleared before the check so a later resume does not run it again.
        if (this.a4u_on_post_resume) {
            this.a4u_on_post_resume = false;
            checkA4UandRecom();
        }
    }

    /**
     * Depth-first search for RelativeLayouts with id googleplusonehelperlayout. With Play services
     * it reuses or adds a PlusOneButton and initialises it on the UI thread; without them it
     * reveals the layout's plusOne Button. It keeps scanning after a match, so every such
     * container is set up. It does not look inside a matched container, and returns true if at
     * least one was found.
     */
    protected boolean searchForGooglePlus(View view, boolean initGoogleServices) {
        if (view.getId() == R.id.googleplusonehelperlayout && view instanceof RelativeLayout) {
            final RelativeLayout rl = (RelativeLayout) view;
            if (initGoogleServices) {
                PlusOneButton plusOneButton = null;
                try {
                    // A container that already holds a PlusOneButton at child index 1 is reused,
                    // so repeated resumes do not keep adding buttons.
                    if (rl.getChildCount() > 1 && rl.getChildAt(1) instanceof PlusOneButton) {
                        plusOneButton = (PlusOneButton) rl.getChildAt(1);
                    } else {
                        plusOneButton = new PlusOneButton(this);
                        try {
                            rl.addView(plusOneButton);
                        } catch (final Exception e) {
                        }
                    }

                } catch (final Exception e) {
                }

                if (plusOneButton != null) {
                    runOnUiThread(new InitGooglePlus(plusOneButton));
                }
            } else {
                // The container must hold a Button with id plusOne. The button is grey when
                // offline, and a click opens getDummyGooglePlusViewLink or the offline alert.
                Button button = (Button) view.findViewById(R.id.plusOne);
                button.setVisibility(View.VISIBLE);
                if (isOnline()) {
                    button.setBackgroundResource(R.drawable.plus_one_normal);
                } else {
                    button.setBackgroundResource(R.drawable.plus_one_gray);
                }

                button.setOnClickListener(new View.OnClickListener() {

                    public void onClick(final View v) {
                        if (BaseActivity.this.isOnline()) {
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getDummyGooglePlusViewLink()));
                            startActivity(i);
                        } else {
                            showAlertOffline();
                        }
                    }
                });
            }

            return true;
        } else if (view instanceof ViewGroup) {
            boolean ret = false;

            final ViewGroup vg = (ViewGroup) view;
            final int size = vg.getChildCount();
            for (int i = 0; i < size; i++) {
                if (searchForGooglePlus(vg.getChildAt(i), initGoogleServices)) {
                    ret = true;
                }
            }
            return ret;
        }

        return false;
    }

    /**
     * Link opened by the fallback button; override to open a different page.
     */
    protected String getDummyGooglePlusViewLink() {
        return getString(R.string.applib_exa_gplink);
    }

    @Override
    protected void onPause() {
        if (isFeatureEnabled(FEATURE_INIT_ADBANNER)) {
            onPauseForBanner();
        }
        // Skipped when stop_sound was cleared, so sound keeps playing behind a share flow or an
        // alert opened from here.
        if (stop_sound) {
            Settings.stopSoundBG();
            logDebug("onStop - Sound");
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Pairs with the bind in onStart.
        if (isFeatureEnabled(FEATURE_IAP)) {
            unbindBillingService();
        }
        
        if (stop_sound) {
            Settings.stopSoundBG();
            logDebug("onStop - Sound");
        }

        if (mGameHelper != null) {
            // Saves the sign-in state that appLibOnCreate reads on the next start.
            SharedPreferences.Editor ed = getSharedPreferences("APPLIB_PREFS", MODE_PRIVATE).edit();
            ed.putBoolean("GooglePlusLoggedIN", mGameHelper.isSignedIn());
            ed.apply();

            mGameHelper.onStop();
        }

        // If analytics were switched off during this session, sends one event and then drops the
        // tracker so nothing more is sent.
        if (tracker != null && !Settings.isAnalyticsOn(this, true)) {
            tracker.send("ui_action", "AnalyticsOFF", "TurnedOFF", 0);
            tracker = null;
        }

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The splash's posted steps are dropped, so none runs on a destroyed activity; receiver
        // is null if appLibOnCreate had not run yet.
        handler.removeCallbacksAndMessages(null);
        if (receiver != null)
            unregisterReceiver(receiver);

        if (stop_sound) {
            Settings.stopSoundBG();
        }
        if (dalvavelSplashScreen != null) {
            dalvavelSplashScreen.close();
        }
        super.onDestroy();
    }

    /**
     * Restarts the background sound when focus returns, for example after a dialog closes, unless
     * the sound is muted.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        has_focus = hasFocus;
        if (has_focus && !Settings.isMute(this) && this instanceof IBackgroundSoundActivity) {
            Settings.startSoundBGIfIsON(this.getApplicationContext(), ((IBackgroundSoundActivity) this).getBackgroundSoundID());
        }
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
        super.onActivityResult(requestCode, responseCode, intent);

        if (requestCode == GOOGLE_PLUS_ONE_PLUS_REQUEST_CODE || requestCode == GOOGLE_PLUS_UNDO_PLUS_REQUEST_CODE) {
            onGooglePlusClicked(requestCode, responseCode == RESULT_OK);
        }
        if (mGameHelper != null)
            mGameHelper.onActivityResult(requestCode, responseCode, intent);

        // Only the Google Play helper (app type 0) receives purchase results; a null intent is not
        // passed on.
        if (getAppType() == 0 && billing_helper != null && intent != null) {
                billing_helper.handleActivityResult(requestCode, responseCode, intent);
        }
    }

    public void onBackPressed() {
        if (back_enabled) {
            // Back handling, in order: close an open drawer; otherwise show the A4U dialog, whose
            // close button finishes the activity; otherwise show the optional "press again" toast;
            // otherwise do the default back action.
            if(mDrawerLayout != null && mDrawerLayout.isDrawerOpen(Gravity.START|GravityCompat.START)) {
                closeSideMenu();
            }else if (isA4UOnBackPressEnabled()) {
                A4UDialog dialog = new A4UDialog(this) {
                    @Override
                    public void onCloseButton() {
                        BaseActivity.this.finish();
                    }
                };
                dialog.show();
            } else if (showBackPressAgainMessage() && System.currentTimeMillis() - lastBackPressed >= 2000) {
                lastBackPressed = System.currentTimeMillis();
                makeText(getString(R.string.back_press_again), Toast.LENGTH_SHORT);
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Override to return true if a second back press within 2 seconds should be needed to leave.
     */
    protected boolean showBackPressAgainMessage() {
        return false;
    }

    /**
     * Hides ads for this activity instance only; initAdBanner then empties the banner slot and
     * hides the placeholder.
     */
    public void setIsTempAdBlock() {
        isTempAdblock = true;

        initAdBanner();
    }
    protected void makeText(final String message, final int duration) {
        Toast.makeText(BaseActivity.this, message, duration).show();
    }

    /**
     * Use this method to show an AlertDialog that presents the player a "what's new" dialog.
     *
     * @param darkTheme                   if set to true, dark themes will be used
     * @param positiveIcon                text of the positive button
     * @param negativeIcon                text of the negative button
     * @param buyPremiumIntent            intent started by the negative button, e.g. the Premium screen
     * @param showDialogPrfName           name pref for showing dialog
     * @param dialogPositiveButtonColor   positive button color
     * @param dialogNegativeButtonColor   negative button color
     */
    protected void showWhatsNewDialog(boolean darkTheme, String positiveIcon,
                                      String negativeIcon,final Intent buyPremiumIntent, final String showDialogPrfName, int dialogPositiveButtonColor, int dialogNegativeButtonColor) {

        // The dialog keeps appearing until either button is pressed, since both write false under
        // the given preference name. A preference that was never written reads as true, so a new
        // name shows the dialog again.
        if (PreferenceManager.getDefaultSharedPreferences(BaseActivity.this).getBoolean(showDialogPrfName, true)) {
            final int theme = darkTheme ? R.style.WhatsNewAlertDialogStyleDark : R.style.WhatsNewAlertDialogStyleLight;
            // show() is called inside the builder chain because the custom views and buttons are
            // looked up on the shown dialog below.
            final AlertDialog dialog = new AlertDialog.Builder(BaseActivity.this, theme)
                    .setCancelable(false)
                    .setView(R.layout.dialog_whats_new_content)
                    .setPositiveButton(positiveIcon, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean(showDialogPrfName, false).commit();
                        }
                    })
                    .setNegativeButton(negativeIcon, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(buyPremiumIntent);
                            dialog.dismiss();
                            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean(showDialogPrfName, false).commit();

                        }
                    }).show();


            // The dialog_whats_new_content layout must contain these views. The dark flag only
            // switches the text and separator colours between white and dark grey.
            final TextView dialog_whats_new_title_tv = (TextView) dialog.findViewById(R.id.dialog_whats_new_title_tv);
            final TextView dialog_whats_new_desc_tv = (TextView) dialog.findViewById(R.id.dialog_whats_new_desc_tv);
            final TextView dialog_whats_new_premium_bottom_tv = (TextView) dialog.findViewById(R.id.dialog_whats_new_premium_bottom_tv);

            if (darkTheme) {
                dialog_whats_new_title_tv.setTextColor(Color.WHITE);
                dialog_whats_new_desc_tv.setTextColor(Color.WHITE);
                dialog.findViewById(R.id.dialog_whats_new_separator).setBackgroundColor(Color.WHITE);
            } else {
                dialog_whats_new_title_tv.setTextColor(Color.DKGRAY);
                dialog_whats_new_desc_tv.setTextColor(Color.DKGRAY);
                dialog.findViewById(R.id.dialog_whats_new_separator).setBackgroundColor(Color.DKGRAY);
            }

            dialog_whats_new_title_tv.setText(loadString(this, "whats_new_dialog_title"));
            // Strings are looked up by name; a missing one gives empty text
            dialog_whats_new_desc_tv.setText(Html.fromHtml(loadString(this, "whats_new_dialog_description")));
            dialog_whats_new_premium_bottom_tv.setText(loadString(this, "whats_new_premium_bottom_desc"));

            // Any failure while colouring the buttons only prints a stack trace.
            try {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(dialogPositiveButtonColor);
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(dialogNegativeButtonColor);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * getIdentifier returns 0 for an unknown name, and getString(0) then throws
     * Resources.NotFoundException, which is turned into an empty string.
     */
    private String loadString(Context context, String name) {
        try {
            final int stringId = context.getResources().getIdentifier(name, "string", context.getPackageName());
            return context.getString(stringId);
        } catch (final Resources.NotFoundException e) {
            return "";
        }
    }

    /**
     * 
     * @return True - if alert was shown. False- otherwise.
     */
    protected boolean showRemoveAdsAlert() {
        // Needs only the server bit (there is no client-feature check) and a user who is not
        // ad-free. stop_sound is cleared so the background sound is not stopped if this activity
        // pauses meanwhile.
        if (isRemoveAdsAlertEnabled() == true) {
            this.stop_sound = false;
            Settings.removeAds(this);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Loads the startup dialog in the background. Offline or ad-free users get no dialog, which
     * sends showFrontApps4YouDialog down its fallback path.
     */
    private void loadFrontApps4YouDialog(final boolean show) {
        if (BaseActivity.this.isOnline() && !isAdBlocked()) {
            new FA4UDataLoader(BaseActivity.this, show) {
                @Override
                public void onDialogLoaded(FrontApp4YouDialog dialog, boolean show) {
                    BaseActivity.this.fa4udialog = dialog;
                    if (show)
                        showFrontApps4YouDialog();
                }
            }.execute();
        } else {
            fa4udialog = null;
        }
    }

    /**
     * A loaded dialog is shown, and its dismissal hides the splash and runs the A4U check. Without
     * a dialog, the content is revealed, the splash hidden and the check run straight away.
     */
    private void showFrontApps4YouDialog() {
        if (fa4udialog != null && !isAdBlocked()) {
            fa4udialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                    View v = findViewById(R.id.splash_image);
                    if (v != null) {
                        v.clearAnimation();
                        v.setVisibility(View.GONE);
                        checkA4UandRecom();
                    }
                }
            });
            // A finishing activity does not show the dialog; the reference is cleared only after
            // showing, so the dialog is never shown twice.
            if (!isFinishing()) {
                fa4udialog.show();
                fa4udialog = null;
            }

            // The splash image is emptied while the dialog covers it; the view itself is hidden
            // only when the dialog is dismissed.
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
     * Runs 500 ms later on the shared handler, so onDestroy cancels it. It downloads A4U data when
     * due, then starts recommendation generation when due.
     */
    private void checkA4UandRecom() {
        handler.postDelayed(new Runnable() {
            public void run() {
                // Limited to app types below AppLibConfig.APP_TYPE_AMAZON and to activities with
                // FEATURE_SERVER_UPDATE_A4U.
                if (isFeatureEnabled(FEATURE_SERVER_UPDATE_A4U) && getAppType() < AppLibConfig.APP_TYPE_AMAZON) {
                    // Example with the default gap of 8,640,000 ms: last update at T, now T +
                    // 9,000,000. Since 9,000,000 > 8,640,000, an online device downloads. The time
                    // is saved only on the online branch, so an offline attempt is retried at the
                    // next check.
                    final long updateTime = Settings.getPrefs(BaseActivity.this).getLong(A4U_LAST_UPDATE_TIME, 0);
                    if (System.currentTimeMillis() - updateTime > getPrefs().getLong("UpdateDelay",
                            DEFAULT_A4U_UPDATE_DELAY)) {

                        if (isOnline()) {
                            updateA4U();

                            SharedPreferences.Editor ed = Settings.getPrefs(BaseActivity.this).edit();
                            ed.putLong(A4U_LAST_UPDATE_TIME, System.currentTimeMillis());
                            ed.apply();
                        }

                    }
                }

                if (isAutoRecomEnabled()) {
                    if (isOnline() && shouldGenerateRecom()) {
                        generateRecom();
                    }
                }
            }
        }, 500);
    }

    /**
     * Starts at most one download at a time; returns false when offline or when a download is
     * already running.
     */
    protected boolean updateA4U() {
        if (Settings.isOnline(this) && !A4UDownloader.isLoading()) {
            A4UDownloader ld = new A4UDownloader(getAppType());
            ld.execute(this);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Each check here pairs a client bit with a server bit. The A4U, startup-dialog and remove-ads
     * checks also require that ads are not blocked. isFA4UEnabled, isA4UEnabled and
     * isRemoveAdsAlertEnabled test no client bit.
     */
    protected final boolean isAutoRecomEnabled() {
        return this.isFeatureEnabled(FEATURE_AUTOMATIC_RECOM)
                && (this.server_features & SERVER_SETTING_FEATURE_AUTO_RECOM) == SERVER_SETTING_FEATURE_AUTO_RECOM;
    }

    protected final boolean isSplashScreenEnabled() {
        return this.isFeatureEnabled(FEATURE_SHOW_EXA_SPLASH)
                && (this.server_features & SERVER_SETTING_FEATURE_SPLASH) == SERVER_SETTING_FEATURE_SPLASH;
    }

    /**
     * The startup dialog needs the client bit FEATURE_FRONT_A4U_ALERT, the server FA4U bit and a
     * user who is not ad-free.
     */
    private boolean isFA4UOnStartupEnabled() {
        return this.isFeatureEnabled(FEATURE_FRONT_A4U_ALERT) && isFA4UEnabled();
    }

    private boolean isFA4UEnabled() {
        return (this.server_features & SERVER_SETTING_FEATURE_FA4U) == SERVER_SETTING_FEATURE_FA4U
                && !isAdBlocked();

    }

	private boolean isA4UOnBackPressEnabled() {
		return this.isFeatureEnabled(FEATURE_A4U_ALERT) && isA4UEnabled();
	}

    protected final boolean isA4UEnabled() {
        return (this.server_features & SERVER_SETTING_FEATURE_A4U) == SERVER_SETTING_FEATURE_A4U
                && !isAdBlocked();
    }

    protected final boolean isRemoveAdsAlertEnabled() {
        return (this.server_features & SERVER_SETTING_FEATURE_REMOVE_ADS_ALERT) == SERVER_SETTING_FEATURE_REMOVE_ADS_ALERT
                && !isAdBlocked();
    }

    protected final boolean isRateUsAlertEnabled() {
        return this.isFeatureEnabled(FEATURE_RATE_US_ALERT)
                && (this.server_features & SERVER_SETTING_FEATURE_RATE_US_ALERT) == SERVER_SETTING_FEATURE_RATE_US_ALERT;
    }

    /**
     * Needs applib_drawer_layout in the frame. With FEATURE_SIDEMENU off the drawer is locked
     * closed; otherwise it is unlocked and the list footer, header and adapter are set up.
     */
    protected void initSideMenu() {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.applib_drawer_layout);
        if (isFeatureEnabled(BaseActivity.FEATURE_SIDEMENU)) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            ListView listView = (ListView) findViewById(R.id.applib_sidemenu_list);

            // Reuses a portals view already in the layout, or inflates one and adds it as the list
            // footer.
            sidemenu_footer = findViewById(R.id.applib_listview_portals);
            if (sidemenu_footer == null) {
                final LayoutInflater layoutInflater = getLayoutInflater();
                sidemenu_footer = layoutInflater.inflate(R.layout.applib_portals_layout, listView, false);
                listView.addFooterView(sidemenu_footer);
            }

            if (sidemenu_footer != null) {
                View facebook_button = findViewById(R.id.button_facebook);
                if (facebook_button != null) {
                    facebook_button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            fblike();
                        }
                    });
                }
            }

            // The header is inflated only on the first call and added only when the list has no
            // header yet, so repeated calls do not stack headers.
            if (headerViewHolder == null) {
                View headerView = getLayoutInflater().inflate(R.layout.applib_title_element, listView, false);
                if (headerView != null) {
                    headerViewHolder = new ApplibSideMenuHeaderViewHolder();
                    headerViewHolder.headerContainer = headerView.findViewById(R.id.applib_sidemenu_header_container);
                    headerViewHolder.headerLabel = (TextView) headerView.findViewById(R.id.applib_sidemenu_header_text);
                    headerViewHolder.headerImage = (ImageView) headerView.findViewById(R.id.applib_sidemenu_header_img);
                }

                if (listView.getHeaderViewsCount() == 0)
                    listView.addHeaderView(headerView);
            }
            // If onCreateSideMenuHeader returns null, the inflated header keeps its layout
            // defaults.
            ApplibSideMenuHeader headerItem = onCreateSideMenuHeader();
            if (headerItem != null) {
                setSideMenuHeaderContent(headerItem);
            }

            // The anonymous subclass passes each click, after the adapter's own handling, to
            // onSideMenuItemClicked.
            menuAdapter = new ApplibSideMenuAdapter(this, onCreateSideMenuList()) {

                @Override
                public void onItemSideMenuClicked(int id) {
                    super.onItemSideMenuClicked(id);
                    onSideMenuItemClicked(id);
                }
            };
            listView.setAdapter(menuAdapter);
        } else {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    /**
     * Copies the background colour, text, text colour and icon into the header views. A text size
     * of -1 keeps the layout's size; any other value is applied in pixels.
     */
    private void setSideMenuHeaderContent(final ApplibSideMenuHeader headerItem) {
        headerViewHolder.headerContainer.setBackgroundColor(headerItem.getBackgroundColor());
        headerViewHolder.headerLabel.setText(headerItem.getItemText());
        headerViewHolder.headerLabel.setTextColor(headerItem.getItemTextColor());
        headerViewHolder.headerImage.setImageDrawable(headerItem.getItemIcon());

        if (headerItem.getTextSize() != -1) {
            headerViewHolder.headerLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) headerItem.getTextSize());
        }
    }

    /**
     * Preconditions: initSideMenu must have built the header, which needs FEATURE_SIDEMENU, and
     * the item must not be null.
     */
    protected void updateSideMenuHeader(final ApplibSideMenuHeader headerItem) {
        if (headerViewHolder == null)
            throw new IllegalStateException("updateSideMenuHeader(ApplibSideMenuHeader headerItem) called before side menu initialisation");
        else if (headerItem == null)
            throw new IllegalArgumentException("argument: ApplibSideMenuHeader headerItem can not be null");

        setSideMenuHeaderContent(headerItem);
    }

    /**
     * Only remove ads, other apps and share have built-in actions; settings and about only close
     * the menu. Subclasses override this for those and for their own ids, calling super to keep
     * the close.
     */
    protected void onSideMenuItemClicked(int id) {
        switch (id) {
            case BaseActivity.SIDEMENU_ELEM_REMOVE_ADS:
                buyAdblock();
                break;
            case BaseActivity.SIDEMENU_ELEM_OTHERAPPS:
                otherApps();
                break;
            case BaseActivity.SIDEMENU_ELEM_SHARE:
                share();
                break;
        }
        closeSideMenu();
    }

    protected DrawerLayout getSideMenuDrawer() {
        return mDrawerLayout;
    }

    /**
     * Entries are keyed by the SIDEMENU_ELEM ids, and SparseArray keeps its keys in ascending
     * order. Remove ads is added only with FEATURE_IAP and while ads are not blocked; settings
     * carries a separator below it.
     */
    protected SparseArray<ApplibSideMenuItem> onCreateSideMenuList() {
        SparseArray<ApplibSideMenuItem> applibSideMenuItems = new SparseArray<ApplibSideMenuItem>();

        ApplibSideMenuItem settingsMenuItem = createBasicItem(R.drawable.applib_ic_settings,
                R.string.applib_sidemenu_settings_button, true);
        applibSideMenuItems.put(SIDEMENU_ELEM_SETTINGS, settingsMenuItem);

        if (isFeatureEnabled(BaseActivity.FEATURE_IAP) && !Settings.isAdBlocked(this)) {
            ApplibSideMenuItem item = createBasicItem(R.drawable.applib_ic_shop, R.string.applib_sidemenu_remove_ads_button);

            applibSideMenuItems.put(SIDEMENU_ELEM_REMOVE_ADS, item);
        }

        ApplibSideMenuItem appMenuItem = createBasicItem(R.drawable.applib_ic_other_apps,
                R.string.applib_sidemenu_otherapps_button);
        applibSideMenuItems.put(SIDEMENU_ELEM_OTHERAPPS, appMenuItem);

        ApplibSideMenuItem menuItem = createBasicItem(R.drawable.applib_ic_share_menu, R.string.applib_sidemenu_share_button);
        applibSideMenuItems.put(SIDEMENU_ELEM_SHARE, menuItem);

        ApplibSideMenuItem appMenuItem1 = createBasicItem(R.drawable.applib_ic_about_us, R.string.applib_sidemenu_about_us_button);
        applibSideMenuItems.put(SIDEMENU_ELEM_ABOUT_US, appMenuItem1);
        return applibSideMenuItems;
    }

    protected ApplibSideMenuItem createBasicItem(int drawableRes, int strRes) {
        return createBasicItem(drawableRes, strRes, false);
    }

    protected ApplibSideMenuItem createBasicItem(int drawableRes, int strRes, boolean hasSeparatorBelow) {
        return new ApplibSideMenuItem.Builder(this, drawableRes, strRes)
                .setHasSeparatorBelow(hasSeparatorBelow).build();
    }

    /**
     * The default header uses the library's sample icon and text; override to brand it, or return
     * null to keep the layout defaults.
     */
    protected ApplibSideMenuHeader onCreateSideMenuHeader() {
        return new ApplibSideMenuHeader.Builder(this, R.drawable.ic_launcher, R.string.applib_sample).build();
    }

    /**
     * Both methods do nothing until the side menu has been built with FEATURE_SIDEMENU.
     */
    protected void removeSideMenuItem(int id) {
        if(menuAdapter != null) {
            menuAdapter.removeMenuItem(id);
        }
    }

    protected void addSideMenuItem(int id, ApplibSideMenuItem item) {
        if(menuAdapter != null) {
            menuAdapter.addMenuItem(id, item);
        }
    }

    protected void openSideMenu() {
        if(mDrawerLayout != null) {
            mDrawerLayout.openDrawer(Gravity.START|GravityCompat.START);
        }
    }

    protected void closeSideMenu() {
        if(mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(Gravity.START|GravityCompat.START);
        }
    }

    protected void toggleSideMenu() {
        if (mDrawerLayout != null) {
            if (mDrawerLayout.isDrawerOpen(Gravity.START | GravityCompat.START)) {
                closeSideMenu();
            } else {
                openSideMenu();
            }
        }
    }

    /**
     * Example: with features at 0x1, enableFeature(0x4) gives 0x5; disableFeature(0x1) then leaves
     * 0x4.
     */
    protected void enableFeature(int feature) {
        features = features | feature;
    }

    protected void disableFeature(int feature) {
        features = features & (~feature);
    }

    /**
     * True only when every bit of the mask is set. With features at 0x5, a check for 0x4 is true
     * but a check for 0x6 is false.
     */
    protected boolean isFeatureEnabled(int feature) {
        return (features & feature) == feature;
    }

    /**
     * The getters below fall back to built-in defaults while config is null, as it is before
     * onCreate. For billing, type 0 uses the Google Play helper, type 1 uses Samsung IAP, and any
     * other type has no billing.
     */
    protected byte getAppType() {
        return config == null ? (byte) 0 : config.getAppType();
    }

    protected int getAppIconID() {
        return config == null ? R.drawable.ic_launcher : config.getAppIconID();
    }

    protected int getBannerResID() {
        return config == null ? R.drawable.banner : config.getBannerResID();
    }

    /**
     * Without config, both providers default to "AM", which selects AdMob, with publisher id "0"
     * and the current def_timeout.
     */
    protected AdProvider getBannerProvider() {
        return config == null ? new AdProvider("AM", "BN", "0", def_timeout) : config.getBannerProvider();
    }

    protected AdProvider getInterstitialProvider() {
        return config == null ? new AdProvider("AM", "IN", "0", def_timeout) : config.getInterstitialProvider();
    }

    protected String getMarketUri() {
        return config == null ? getString(R.string.applib_exa_marketlink) : config.getMarketUri();
    }

    protected String appName() {
        return config == null ? "Sample Apps" : config.appName();
    }

    protected String getDeveloperMail() {
        return config == null ? "help@sample-apps.example" : config.getDeveloperEmail();
    }

    protected String getGooglePlayLink() {
        return config == null ? "nolink" : config.getGooglePlayLink();
    }

    protected String getSamsungAppsLink() {
        return config == null ? "nolink" : config.getSamsungAppsLink();
    }

    protected String getWindowsPhoneLink() {
        return config == null ? "nolink" : config.getWindowsPhoneLink();
    }

    protected String getAppStoreLink() {
        return config == null ? "nolink" : config.getAppStoreLink();
    }

    protected String getGooglePlusLink() {
        return config == null ? getString(R.string.applib_exa_gplink) : config.getGooglePlusLink();
    }

    protected String getMarketLink() {
        return config == null ? getString(R.string.applib_exa_marketlink) : config.getMarketLink();
    }

    protected String getSamsungAdblockGroupID() {
        return config == null ? "" : config.getSamsungAdblockGroupID();
    }

    protected String getSamsungAdblockItemID() {
        return config == null ? "" : config.getSamsungAdblockItemID();
    }

    /**
     * Unlike the getters above, these have no null guard, so they need onCreate to have run.
     */
    public BillingConfig getBillingConfig() {
        return config.getBillingConfig();
    }

    protected AppsForYouConfig getAppsForYouConfig() {
        return config.getAppsForYouConfig();
    }

    /**
     * The flag is forwarded only to an existing config, so a value set before onCreate does not
     * reach it.
     */
    protected void setDebug(final boolean enable) {
        this.debug = enable;
        if (this.config != null) {
            this.config.setDebug(debug);
        }
    }

    protected boolean isSamsungApp() {
        return config == null ? false : config.isSamsungApp();
    }

    protected boolean isAmazonApp() {
        return config == null ? false : config.isAmazonApp();
    }

    /**
     * Debug logs print only after debug has been enabled through setDebug or enableDebugLog.
     */
    protected void logDebug(String log) {
        if (this.debug)
            Log.d(TAG, log);
    }

    protected static void logWarn(String log) {
        Log.w(TAG, "AppLib Warning: " + log);
    }

    // *************** gplay billing ***************
    private BillingHelper billing_helper;

    private ProgressDialog pDialog;

    private SharedPreferences prefs;

    /**
     * Creates the store-specific helper for the app type; appLibOnCreate calls it when FEATURE_IAP
     * is on.
     */
    protected void initBilling() {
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
     * Skipped when offline. Otherwise it binds the helper created by initBilling, and does nothing
     * while that helper is still null.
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

    /**
     * Called on every stop when FEATURE_IAP is on, releasing what onStart bound.
     */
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

    // ************** IAP Billing **************

    protected void buyAdblock() {
        // Order of checks: the offline alert first, then an "already purchased" dialog for ad-free
        // users, then the store purchase for app types 0 and 1.
        if (!isOnline()) {
            showAlertOffline();
            return;
        }
        if (Settings.isAdBlocked(this.getApplicationContext())) {
            android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(BaseActivity.this).create();
            alertDialog.setTitle(R.string.applib_billing_already_purchased_title);
            alertDialog.setMessage(getResources().getString(R.string.applib_billing_already_purchased_message));
            alertDialog.show();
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

    /**
     * Unlike buyAdblock, this does not switch on the app type. purchasePremium acts only through
     * the Google Play helper, so with other app types nothing is bought.
     */
    protected void buyPremium() {
        if (!isOnline()) {
            showAlertOffline();
            return;
        }
        if (Settings.isPremiumVersion(this.getApplicationContext())) {
            android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(BaseActivity.this).create();
            alertDialog.setTitle(R.string.applib_billing_already_purchased_title);
            alertDialog.setMessage(getResources().getString(R.string.applib_billing_already_purchased_message));
            alertDialog.show();
            return;
        }
        purchasePremium();
    }

    protected void buyPremiumPromo() {
        if (!isOnline()) {
            showAlertOffline();
            return;
        }
        if (Settings.isPremiumVersionPromo(this.getApplicationContext())) {
            android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(BaseActivity.this).create();
            alertDialog.setTitle(R.string.applib_billing_already_purchased_title);
            alertDialog.setMessage(getResources().getString(R.string.applib_billing_already_purchased_message));
            alertDialog.show();
            return;
        }
        purchasePremiumPromo();
    }

    /**
     * The listener connects BillingHelper to this activity. It shows a blocking progress dialog
     * during a synchronous connection, maps purchase changes and SKU details to the three
     * configured SKUs, and dismisses the dialog when the connection finishes.
     */
    private void initGooglePlayBilling() {
        billing_helper = new BillingHelper(this, getBillingConfig(), new BillingHelper.BillingListener() {

            @Override
            public void onRequestSynchronousConnection() {

                // Not cancelable, so it stays until onFinishSynchronousConnection or the offline
                // branch removes it.
                pDialog = new ProgressDialog(BaseActivity.this);
                pDialog.setMessage(getString(R.string.applib_alert_connecting_title));
                pDialog.setIndeterminate(false);
                pDialog.setCancelable(false);
                pDialog.show();

                if(isOnline()) {
                    billing_helper.bindService();
                } else {
                    pDialog.cancel();
                    showAlertOffline();
                }
            }

            @Override
            public void onPurchaseStateChange(String sku, boolean bought) {
                // Each SKU stores its own flag, then initAdBanner re-evaluates the banner. An SKU
                // that matches none of the three is ignored.
                if (sku.equals(getBillingConfig().getAdBlockSKU())) {
                    Settings.setAdBlocked(BaseActivity.this.getApplicationContext(), bought);
                    initAdBanner();
                    if (bought) {
                        adBlockBought();
                    }
                } else if (sku.equals(getBillingConfig().getPremiumVersionSKU())) {
                    Settings.setPremiumVersion(BaseActivity.this.getApplicationContext(), bought);
                    initAdBanner();
                    if (bought) {
                        premiumVersionBought();
                        if(isFeatureEnabled(FEATURE_IS_PREMIUM_SCREEN)) {
                            AppLibTracker.getInstance(BaseActivity.this).send("Premium", "PAID", "purchased", 1);
                        }
                    }
                } else if (sku.equals(getBillingConfig().getPremiumVersionPromoSKU())) {
                    Settings.setPremiumVersionPromo(BaseActivity.this.getApplicationContext(), bought);
                    initAdBanner();
                    if (bought) {
                        premiumVersionPromoBought();
                        if(isFeatureEnabled(FEATURE_IS_PREMIUM_SCREEN)) {
                            AppLibTracker.getInstance(BaseActivity.this).send("Premium", "PAID_PROMO", "purchased", 1);
                        }
                    }
                }
            }

			@Override
			public void onObtainedSkuDetails(SkuDetails skuDetails) {
				// SKU details are routed to the empty hooks below, which subclasses override.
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
                if(pDialog != null) {
                    pDialog.dismiss();
                }
            }
        });
    }

    /**
     * The default reaction removes the remove-ads entry from the side menu; overrides should call
     * super to keep that.
     */
    protected void adBlockBought() {
        removeSideMenuItem(SIDEMENU_ELEM_REMOVE_ADS);
    }

    private void bindGooglePlayIAP() {
        if (billing_helper != null)
            billing_helper.bindService();
    }

    private void unbindGooglePlayIAP() {
        if (billing_helper != null)
            billing_helper.unbindService();
    }

    /**
     * Does nothing when billing_helper is null, as it is for app types other than 0 or without
     * FEATURE_IAP.
     */
    private void purchaseGoogle() {

        if (billing_helper != null) {
            billing_helper.flagEndAsync();
            billing_helper.launchPurchaseFlowAdBlock();
        }
    }

    /**
     * With FEATURE_IS_PREMIUM_SCREEN, the click is tracked even when no purchase flow was started.
     */
    protected void purchasePremium() {

        if (billing_helper != null) {
            billing_helper.flagEndAsync();
            billing_helper.launchPurchaseFlowPremiumVersion();
        }

        if(isFeatureEnabled(FEATURE_IS_PREMIUM_SCREEN)) {
            AppLibTracker.getInstance(BaseActivity.this).send("Premium", "PAID", "clicked", 1);
        }
    }

    protected void purchasePremiumPromo() {
        if(billing_helper != null) {
            billing_helper.flagEndAsync();
            billing_helper.launchPurchaseFlowPremiumPromoVersion();
        }
        if(isFeatureEnabled(FEATURE_IS_PREMIUM_SCREEN)) {
            AppLibTracker.getInstance(BaseActivity.this).send("Premium", "PAID_PROMO", "clicked", 1);
        }
    }

    protected void obtainedRemoveAdsSkuDetails(SkuDetails skuDetails){}
	
    protected void obtainedPremiumVersionSkuDetails(SkuDetails skuDetails){}
    protected void obtainedPremiumPromoVersionSkuDetails(SkuDetails skuDetails){}

    protected void premiumVersionBought(){}

    protected void premiumVersionPromoBought(){}

    // *************** samsung ***************

    private SamsungIapHelper mIapHelper = null;

    /**
     * Helper for app type 1; it is bound on start and disposed on stop.
     */
    private void initSamsungAppsBilling() {
        mIapHelper = SamsungIapHelper.getInstance(this, 0);
    }

    private void bindSamsungIAP() {
        if (mIapHelper != null)
            mIapHelper.bindIapService(new OnIapBindListener() {

                @Override
                public void onBindIapFinished(int errorCode) {
                    // Purchases are restored until one query succeeds. Any inbox item with the
                    // configured ad-block item id marks the user ad-free. The restored flag is
                    // written only for error code 0, so a failed query is retried on the next
                    // bind.
                    if (!Settings.arePurchasesRestored(getApplicationContext())) {

                        String groupID = getSamsungAdblockGroupID();
                        Date date = new Date();
                        // The end of the queried range is today, formatted yyyyMMdd in the default
                        // locale.
                        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                        String endDateStr = sdf1.format(date);

                        mIapHelper.getItemInboxList(groupID, 1, 15, "20130101", endDateStr, new OnGetInboxListener() {

                            @Override
                            public void onGetItemInbox(ErrorVo errorVo, ArrayList<InboxVo> list) {
                                String itemID = getSamsungAdblockItemID();

                                if (errorVo.getErrorCode() == 0) {
                                    for (InboxVo o : list) {
                                        if (o.getItemId().equals(itemID)) {
                                            Settings.setAdBlocked(BaseActivity.this.getApplicationContext(), true);
                                            initAdBanner();
                                        }
                                    }
                                    Settings.setPurchasesRestored(BaseActivity.this.getApplicationContext(), true);
                                }
                            }

                        });

                    }

                }

            });

    }

    private void unbindSamsungIAP() {
        if (mIapHelper != null)
            mIapHelper.dispose();
    }

    private void purchaseSamsung() {
        if (mIapHelper != null) {

            String groupID = getSamsungAdblockGroupID();
            String itemID = getSamsungAdblockItemID();

            Log.d("DUMP", "buying: \n" + "groupID:" + groupID + " \n" + "ItemID:" + itemID);

            // Without config both ids are empty, so no payment starts.
            if (!groupID.equals("") && !itemID.equals("")) {
                mIapHelper.startPayment(groupID, itemID, true, new OnPaymentListener() {

                    public void onPayment(ErrorVo errorVo, PurchaseVo purchaseVo) {
                        // Only error code 0 counts as success; any other result leaves the ad
                        // state unchanged.
                        if (errorVo.getErrorCode() == 0) {
                            // purchase ok
                            Settings.setAdBlocked(BaseActivity.this.getApplicationContext(), true);
                            initAdBanner();
                        }
                    }
                });
            }
        }
    }

    // ***************************************

    public void onFreePremiumDialogOk() {
        // Each of these three callbacks sends one "Premium"/"FREE" tracking event.
        AppLibTracker.getInstance(this).send("Premium", "FREE", "TurnedOn", 1);
    }

    public void onFreePremiumDialogCancel() {
        AppLibTracker.getInstance(this).send("Premium", "FREE", "Cancelled", 1);
    }

    public void onFreePremiumDeactivated() {
        AppLibTracker.getInstance(this).send("Premium", "FREE", "TurnedOFF", 1);
    }

    /**
     * Each GameHelper wrapper does nothing, or returns null, false or "", when the activity has no
     * GameHelper.
     */
    protected GoogleApiClient getApiClient() {
        return mGameHelper == null ? null : mGameHelper.getApiClient();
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

    protected void setRequestedClients(int requestedClients) {
        this.mRequestedClients = requestedClients;
    }

    /**
     * Creates the helper on the first call, using mRequestedClients and the current debug flag.
     * Activities that do not implement GameHelperListener get null and a warning on every call.
     */
    public GameHelper getGameHelper() {
        if (this instanceof GameHelper.GameHelperListener) {
            if (mGameHelper == null) {
                mGameHelper = new GameHelper(this, mRequestedClients);
                mGameHelper.enableDebugLog(this.debug);
            }

            return mGameHelper;
        }

        logWarn("This Class is not implementing GameHelperListener the method getGameHelper will always return null");
        return null;
    }

    /**
     * Turns the library's debug logging and GameHelper's on or off.
     */
    protected void enableDebugLog(final boolean enabled) {
        this.debug = enabled;
        if (mGameHelper != null) {
            mGameHelper.enableDebugLog(enabled);
        }
    }

    /**
     * The tag argument is ignored.
     */
    @Deprecated
    protected void enableDebugLog(final boolean enabled, final String tag) {
        Log.w(TAG, "BaseGameActivity.enabledDebugLog(bool,String) is deprecated. Use enableDebugLog(boolean)");
        this.enableDebugLog(enabled);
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

    /** Rate US - Methodes for geting results of actions */

    protected void onShareAppSelected() {
        /* Called when Share was clicked in dialog */
    }

    protected void onRateUsClicked() {
        /* Called when Rate Us was clicked in dialog */
    }

    protected void onFacebookEntered() {
        /* Called when user click FB label app offer */
    }

    /**
     * These hooks have empty bodies; override them to react.
     */
    protected void onGooglePlusClicked(int requestCode, boolean connected) {
        /* This is called when PlusOne button is clicked */
    }

    /**
     * Runnable posted to the UI thread by searchForGooglePlus. It initialises the button with
     * getGooglePlusLink and maps its plus and undo intents to the two request codes.
     */
    protected class InitGooglePlus implements Runnable {

        PlusOneButton plus;

        public InitGooglePlus(final PlusOneButton plus) {
            this.plus = plus;
        }

        public void run() {
            plus.initialize(getGooglePlusLink(), new PlusOneButton.OnPlusOneClickListener() {

                public void onPlusOneClick(final Intent intent) {
                    // Intents with another action, or with none, are ignored.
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

    /**
     * Due when more than getAutoRecomTimeut milliseconds have passed since the stored generation
     * time. A missing time reads as 0, so the first check is normally due.
     */
    private boolean shouldGenerateRecom() {
        return this.isAutoRecomEnabled()
                && System.currentTimeMillis() - getPrefs().getLong("LAST_RECOM_GENERATION", 0) > getAutoRecomTimeut();
    }

    private long getAutoRecomTimeut() {
        // Default is 24h
        return getPrefs().getLong("AutoRecomTimeout", 86400000);
    }

    /**
     * The time is committed before the service starts, so a check right afterwards sees it and
     * does not start a second run.
     */
    private void generateRecom() {
        getPrefs().edit().putLong("LAST_RECOM_GENERATION", System.currentTimeMillis()).commit();

        final Intent i = new Intent(this, RecomUpdater.class);
        this.startService(i);
    }

    /**
     * With no ad loaded, a click opens the market page, or the offline alert when offline. With an
     * ad loaded, it reacts only when offline, showing the alert with stop_sound cleared.
     */
    protected View.OnClickListener onCreateOfflineBannerClickListener() {
        return new View.OnClickListener() {

            public void onClick(View v) {

                if (!ads_loaded) {
                    if (!Settings.isOnline(getApplicationContext())) {
                        Settings.showAlertOffline(BaseActivity.this);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(getMarketUri()));
                        startActivity(intent);
                    }
                } else {
                    if (!Settings.isOnline(getApplicationContext())) {
                        stop_sound = false;
                        Settings.showAlertOffline(BaseActivity.this);
                    }
                }
            }
        };

    }

    /**
     * Rebuilds the banner slot from the current ad state. For users who see ads, provider "VM"
     * uses AdDisplay and any other provider uses an AdMob AdView. An empty slot gets a new view,
     * and a slot whose first child is the other provider's view is cleared and refilled. A slot
     * that already holds the right type is left alone, so repeated calls add nothing. Ad-free or
     * temporarily blocked users get an empty slot and a hidden placeholder.
     */
    protected void initAdBanner() {
        if (!isFeatureEnabled(FEATURE_INIT_ADBANNER))
            return;

        RelativeLayout adViewLayout = (RelativeLayout) findViewById(R.id.ad_view_layout);

        exa = (ImageView) findViewById(R.id.ad_image_exa);
        if (exa != null) {
            exa.setImageResource(getBannerResID());
        }

        if (!isAdBlocked() && !isTempAdblock) {
            AdProvider p = getBannerProvider();
            if (adViewLayout != null) {
                if (p.prov.equals("VM")) {
                    if (adViewLayout.getChildCount() > 0) {
                        if (adViewLayout.getChildAt(0) instanceof AdView) {
                            adViewLayout.removeAllViews();
                            addDalvavelBanner(adViewLayout, p.pubid);
                        }
                    } else {
                        addDalvavelBanner(adViewLayout, p.pubid);
                    }
                } else {
                    if (adViewLayout.getChildCount() > 0) {
                        if (adViewLayout.getChildAt(0) instanceof AdDisplay) {
                            adViewLayout.removeAllViews();
                            addAdmobBanner(adViewLayout, p.pubid);
                        }
                    } else {
                        addAdmobBanner(adViewLayout, p.pubid);
                    }
                }
            }
            if (exa != null) {
                exa.setOnClickListener(onCreateOfflineBannerClickListener());
            }
        } else {
            if (adViewLayout != null) {
                if (adViewLayout.getChildCount() > 0) {
                    adViewLayout.removeAllViews();
                }
            }
            if (exa != null) {
                exa.setVisibility(View.GONE);
            }
        }

        // When hideBannerOffline returns true, the placeholder is hidden in every case.
        if (hideBannerOffline()) {
            if (exa != null) {
                exa.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Set it before setContentView to also receive the offline code sent by onPostSetContentView.
     */
    protected void setAdMobBannerListener(AdListener listener) {
        this.adListener = listener;
    }

    /**
     * Both request builders return a plain request; override createAdMobBannerRequest or
     * createAdMobInterstitialRequest to customise one kind.
     */
    protected AdRequest createDefaultAdMobReques() {
        return new AdRequest.Builder().build();
    }

    protected AdRequest createAdMobBannerRequest() {
        return createDefaultAdMobReques();
    }

    protected AdRequest createAdMobInterstitialRequest() {
        return createDefaultAdMobReques();
    }

    private void addAdmobBanner(RelativeLayout adViewLayout, String pubId) {
        AdView adViewBanner = new AdView(this);
        adViewBanner.setAdUnitId(pubId);
        adViewBanner.setAdSize(AdSize.SMART_BANNER);

        // Wraps the subclass listener. A loaded ad hides the placeholder; a failed one shows it
        // again unless it is hidden offline. Every event is forwarded to adListener.
        adViewBanner.setAdListener(new AdListener() {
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

            public void onAdFailedToLoad(int errorCode) {
                ads_loaded = false;
                logWarn("FAILED TO LOAD ADS: " + errorCode);
                if (exa != null) {
                    if (!hideBannerOffline()) {
                        exa.setVisibility(View.VISIBLE);
                    }
                }
                super.onAdFailedToLoad(errorCode);

                if (adListener != null) {
                    adListener.onAdFailedToLoad(errorCode);
                }
            }

            public void onAdOpened() {
                if (adListener != null) {
                    adListener.onAdOpened();
                }
                super.onAdOpened();
            }

            public void onAdClosed() {
                if (adListener != null) {
                    adListener.onAdClosed();
                }
                super.onAdClosed();
            }

            public void onAdLeftApplication() {
                if (adListener != null) {
                    adListener.onAdLeftApplication();
                }
                super.onAdLeftApplication();
            }
        });
        adViewLayout.addView(adViewBanner);

        // Errors while requesting the ad are ignored, and the placeholder stays as it was.
        try {
            adViewBanner.loadAd(createAdMobBannerRequest());
        } catch (Exception e) {
        }
    }

    private void addDalvavelBanner(RelativeLayout adViewLayout, String pubId) {
        adViewLayout.addView(new AdDisplay(this, pubId, getVMAdSize()));
    }

    /**
     * Computed on first use and cached, so the size follows the orientation at that moment. The
     * height is 90 dp in pixels (density 2.0 gives 180 px), and the width is the full display
     * width.
     */
    private SetAdSize getVMAdSize() {
        if (VMBanneSize == null) {
            Display d = getWindowManager().getDefaultDisplay();
            DisplayMetrics dm = new DisplayMetrics();
            d.getMetrics(dm);
            final int orientation = getResources().getConfiguration().orientation;

            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                int height = (int) (90 * this.getResources().getDisplayMetrics().density);
                int width = dm.widthPixels;
                VMBanneSize = new SetAdSize(height, width);
            } else {
                int height = (int) (90 * this.getResources().getDisplayMetrics().density);
                int width = dm.widthPixels;
                VMBanneSize = new SetAdSize(width, height);
            }
        }

        return VMBanneSize;
    }

    /**
     * Refreshes an AdDisplay or resumes an AdView found in the slot. Any error, such as a missing
     * slot, is caught and printed.
     */
    private void onResumeForBanner() {
        try {

            RelativeLayout adViewLayout = (RelativeLayout) findViewById(R.id.ad_view_layout);
            if (adViewLayout.getChildCount() > 0) {
                if(adViewLayout.getChildAt(0) instanceof AdDisplay) {
                    ((AdDisplay) adViewLayout.getChildAt(0)).refreshAd();
                } else  if(adViewLayout.getChildAt(0) instanceof AdView) {
                    ((AdView) adViewLayout.getChildAt(0)).resume();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same lookup on pause; an AdView is paused.
     */
    private void onPauseForBanner() {
        try {
            RelativeLayout adViewLayout = (RelativeLayout) findViewById(R.id.ad_view_layout);
            if (adViewLayout.getChildCount() > 0) {
                if(adViewLayout.getChildAt(0) instanceof AdDisplay) {
                    ((AdDisplay) adViewLayout.getChildAt(0)).refreshAd();
                } else if(adViewLayout.getChildAt(0) instanceof AdView) {
                    ((AdView) adViewLayout.getChildAt(0)).pause();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tries to load interstitial advertisement from Dalvavel or AdMob. Whether it is loaded depends on the trigger
     * parameter, which is checked against the counter kept under the default trigger tag.
     * 
     * Loading performs with or without loader <b>showLoader()</b> and depends on the time out defined in
     * <b>def_timeout</b> in milliseconds.
     * 
     * @param trigger
     *            Calling interstitial triggering value
     * @param withLoader
     *            Should load with or without loader
     * @return True - if loading was started. False - otherwise.
     * @see #interstitial()
     */
    protected boolean interstitial(final int trigger, final boolean withLoader) {
        return interstitial(trigger, INTERSTITIAL_TAG, withLoader);
    }

    /**
     * Same as <b>interstitial</b> but having time out parameter.
     */
    protected boolean interstitial(final int trigger, final boolean withLoader, final long timeout) {
        // The call is counted under the default tag. Only calls that Settings.countingTrigger
        // allows start loading, with no listener and the given timeout, which then stays as
        // def_timeout.
        if (Settings.countingTrigger(getApplicationContext(), INTERSTITIAL_TAG, trigger)) {
            return interstitial(withLoader, null, timeout);
        } else {
            return false;
        }
    }

    /**
     * Tells to load interstitial.
     * 
     * @param trigger
     *            Triggering value
     * @return True if loading was started. Otherwise False.
     * @see #interstitial(int, boolean)
     */
    protected boolean interstitial(final int trigger) {
        return interstitial(trigger, INTERSTITIAL_TAG, false);
    }

    /**
     * Calling interstitial with custom trigger counter tag.
     */
    protected boolean interstitial(int trigger, String tag) {
        return interstitial(trigger, tag, false);
    }

    /**
     * Calling interstitial with custom trigger tag and loader.
     */
    protected boolean interstitial(int trigger, String tag, boolean withLoader) {
        // Settings.countingTrigger, given the tag and the trigger, decides whether this call loads
        // an ad.
        if (Settings.countingTrigger(getApplicationContext(), tag, trigger)) {
            return interstitial(withLoader);
        }
        return false;
    }

    /**
     * Load interstitial with or without loader.
     * 
     * @param withLoader
     *            If set to true then interstitial is loaded with loader. Loader peforms with default timeout parameter
     *            defined in <b>def_timeout</b>. When loading interstitial is longer than timeout, loading failed.
     * @return False when ads are blocked or there is no connection. True - means, loading performs.
     * @see #interstitial(int, boolean)
     * @see #hideLoader()
     */
    protected boolean interstitial(boolean withLoader) {
        return interstitial(withLoader, null, def_timeout);
    }

    /**
     * Same as <b>interstitial</b> but having all parameters.
     */
    protected boolean interstitial(int trigger, boolean withLoader, String tag, AdListener listener) {
        if (Settings.countingTrigger(getApplicationContext(), tag, trigger)) {
            return interstitial(withLoader, listener, def_timeout);
        }
        return false;
    }

    /**
     * Same as <b>interstitial</b> but having listener parameter.
     */
    protected boolean interstitial(int trigger, boolean withLoader, AdListener listener) {
        return interstitial(trigger, withLoader, INTERSTITIAL_TAG, listener);
    }

    /**
     * Calling interstitial with defined timeout and listener.
     */
    protected boolean interstitial(boolean withLoader, final AdListener listener, long timeout) {
        // Core loader. It returns false for ad-free users or when offline. Otherwise it schedules
        // the timeout step, optionally shows the loader, resets the shared timing state, posts the
        // provider request and returns true.
        if (Settings.isAdBlocked(this.getApplicationContext()) || !isOnline()) {
            return false;
        }

        // Kept in the field so the load callbacks compare against the same limit; it also becomes
        // the timeout of later calls that use def_timeout.
        this.def_timeout = timeout;

        // Timeout step: after timeout ms it hides the loader and, if no callback has marked the
        // request done, reports code 7864. Example with 10,000 ms: an ad that loads at 4,000 ms is
        // shown and this step reports nothing. An ad that loads at 12,000 ms is reported as failed
        // here and is not shown.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                hideLoader();
                if (listener != null && !interstitial_done) {
                    listener.onAdFailedToLoad(7864);
                }
            }
        }, timeout);

        if (withLoader)
            showLoader();
        ads_start_time = System.currentTimeMillis();
        interstitial_done = false;
        // Posted, so the request starts after this method returns and the loader is already on
        // screen.
        new Handler().post(new Runnable() {
            public void run() {
                // Provider "VM" uses DalvavelSplashScreen; every other value uses AdMob.
                AdProvider p = getInterstitialProvider();
                if (p.prov.equals("VM")) {
                    onDalvavelInerstitial(p.pubid, listener);
                } else {
                    onAdMobInterstitial(p.pubid, listener);
                }
            }
        });
        return true;
    }

    /**
     * Calling to load interstitial via Dalvavel AdSDK.
     * 
     * Interstitial is shown when it loads before the time out expires.
     * 
     * @param pubid
     *            Dalvavel publisher id
     * @param listener
     *            Events listener and status code of loading interstitial.
     */
    private void onDalvavelInerstitial(String pubid, final AdListener listener) {
        // A late load is dropped and reported with code 7864. An error in time reports 5555; an
        // error after the limit is ignored, since the timeout step has already reported.
        dalvavelSplashScreen = new DalvavelSplashScreen(this, pubid, new DalvavelSplashScreenListener() {

            @Override
            public void onLoadRequestComplete(DalvavelSplashScreen sender) {
                interstitial_done = true;
                // ads_start_time is shared, so a newer request started in the meantime moves the
                // limit for this callback as well.
                if (System.currentTimeMillis() - ads_start_time < def_timeout) {
                    sender.show();
                    if (listener != null) {
                        listener.onAdLoaded();
                    }
                    hideLoader();
                } else {
                    Log.w("Ads Failed", "timeout: " + def_timeout);
                    if (listener != null) {
                        listener.onAdFailedToLoad(7864);
                    }
                    hideLoader();
                }
            }

            @Override
            public void onLoadRequestError(DalvavelSplashScreen sender, DalvavelError error) {
                if (System.currentTimeMillis() - ads_start_time < def_timeout) {
                    interstitial_done = true;
                    BaseActivity.logWarn("Interstitial Failed To Load ErrocCode:" + error.name());
                    if (listener != null) {
                        listener.onAdFailedToLoad(5555);
                    }
                    hideLoader();
                }
            }

        }, false, false, false);

        dalvavelSplashScreen.requestAd();
    }

    /**
     * A new InterstitialAd is created for each request and kept in the field so the listener can
     * show it.
     */
    private void onAdMobInterstitial(String pubid, final AdListener listener) {
        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId(pubid);
        final AdRequest interAd = createAdMobInterstitialRequest();
        interstitial.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                interstitial_done = true;
                // A load past the limit calls onAdFailedToLoad, which also finds itself past the
                // limit and reports nothing; the timeout step has already reported. A timely load
                // does not hide the loader: it goes when the ad closes, when it leaves the app, or
                // when the timeout step runs.
                if (System.currentTimeMillis() - ads_start_time < def_timeout) {
                    interstitial.show();
                    if (listener != null) {
                        listener.onAdLoaded();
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
                    BaseActivity.logWarn("Interstitial Failed To Load ErrocCode:" + errorCode);
                    if (listener != null) {
                        listener.onAdFailedToLoad(errorCode);
                    }
                    hideLoader();
                }
            }

            @Override
            public void onAdLeftApplication() {
                BaseActivity.logWarn("Interstitial Left Application");
                if (listener != null) {
                    listener.onAdLeftApplication();
                }
                hideLoader();
            }

            @Override
            public void onAdClosed() {
                BaseActivity.logWarn("Interstitial Closed");
                if (listener != null) {
                    listener.onAdClosed();
                }
                hideLoader();
            }

        });

        interstitial.loadAd(interAd);
    }

    /**
     * Loading interstitial without a trigger value and without loader.
     * 
     * @return False - ads blocked or no connection. True if loading performs without loader.
     * @see #interstitial(boolean)
     */
    protected boolean interstitial() {
        return interstitial(false);
    }

    /**
     * Opens the market URI. If starting the activity throws, the exception message picks the alert
     * text: two store-specific substrings select their own messages, and anything else gets the
     * default message.
     */
    protected void otherApps() {
        if (Settings.isOnline(getApplicationContext())) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(getMarketUri()));
            try {
                startActivity(intent);
            } catch (Exception e) {
                // Prefixing "" turns a null message into the text "null", so contains() cannot
                // throw.
                String message = "" + e.getMessage();
                android.app.AlertDialog.Builder b = new android.app.AlertDialog.Builder(this);
                String other_apps_failed_title = getString(R.string.other_apps_failed_gplay);

                if (message.contains("samsungapps")) {
                    other_apps_failed_title = getString(R.string.other_apps_failed_samsung);
                } else if (message.contains("amzn://")) {
                    other_apps_failed_title = getString(R.string.other_apps_failed_amazon);
                }

                b.setMessage(other_apps_failed_title);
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

    protected void rateUs() {
        Settings.rateUs(this, this.getApplicationName(), this.getMarketLink(), this.getGooglePlayLink(), this.getDeveloperMail());
    }

    /**
     * Uses the label resource when there is one; apps with a plain-text label (labelRes 0) get
     * nonLocalizedLabel.
     */
    public String getApplicationName() {
        final ApplicationInfo applicationInfo = getApplicationInfo();
        final int stringId = applicationInfo.labelRes;
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : getString(stringId);
    }

    protected void share() {
        // Cleared so that leaving for the share flow does not stop the background sound.
        this.stop_sound = false;
        Settings.shareAll(this, appName(), getGooglePlayLink(), getSamsungAppsLink(),
                getAppStoreLink(), getWindowsPhoneLink());
    }

    /**
     * Opens the applib_exa_fblink page and then calls the onFacebookEntered hook; when offline it
     * shows the alert and keeps the sound playing.
     */
    protected void fblike() {
        if (isOnline()) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.applib_exa_fblink)));
            startActivity(i);
            onFacebookEntered();
        } else {
            this.stop_sound = false;
            showAlertOffline();
        }
    }

    protected boolean isOnline() {
        return Settings.isOnline(getApplicationContext());
    }

    private Dialog pdialog;

    /**
     * Clears stop_sound so the alert does not stop the background sound if it pauses this
     * activity.
     */
    protected void showAlertOffline() {
        this.stop_sound = false;
        Settings.showAlertOffline(this);
    }

    /**
     * Keeps at most one loader: a fullscreen, transparent, non-cancelable dialog. A second call
     * while it is showing does nothing.
     */
    protected void showLoader() {

        if (pdialog != null && pdialog.isShowing()) {
            return;
        }

        pdialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        pdialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        pdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        pdialog.setCancelable(false);
        pdialog.setContentView(R.layout.loader_layout);
        pdialog.show();
    }

    /**
     * Both the timeout step and the ad callbacks call this, so it may run several times. Dismiss
     * errors are ignored and the reference is always cleared.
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
     * Cached after the first call; it is the store read for "Feat", "UpdateDelay" and the
     * recommendation keys.
     */
    protected SharedPreferences getPrefs() {
        if (prefs == null) {
            prefs = Settings.getPrefs(getApplicationContext());
        }

        return prefs;
    }

    /**
     * Override to return true to hide the placeholder whenever no ad is shown; initAdBanner then
     * hides it in all cases.
     */
    protected boolean hideBannerOffline() {
        return false;
    }

    /**
     * Handles the broadcasts registered in appLibOnCreate. The finish and A4U-closing actions
     * finish the activity, buy-adblock starts the purchase, rate-us and share call their hooks,
     * and a config update reloads server_features.
     */
    public class BaseActivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Unknown actions keep -1 and pass through both switches without effect.
            int messageType = -1;
            final String action = intent.getAction();
            switch (action) {
                case "com.rennenia.applib.activity.AlertActivity.FINISH_REQUEST":
                    messageType = 0;
                    break;
                case "com.rennenia.applib.activity.AlertActivity.BUY_ADBLOCK":
                    messageType = 1;
                    break;
                case "RATE_US_CLICKED":
                    messageType = 2;
                    break;
                case "SHARE_SELECTED":
                    messageType = 3;
                    break;
                case "com.rennenia.applib.activity.AlertActivity.A4UCLOSING":
                    messageType = 4;
                    break;
                case "a4u_config_updated":
                    messageType = 5;
                    break;
            }

            switch (messageType) {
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
                    // Picks up the server features written by the A4U update so that later checks
                    // see them.
                    server_features = getPrefs().getInt("Feat", default_server_features);
                    break;
            }
        }
    }
}
