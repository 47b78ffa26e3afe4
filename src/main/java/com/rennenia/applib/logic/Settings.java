/*
 * Holds the library's app-wide state behind static methods: flags and counters in one
 * SharedPreferences store, one looping MediaPlayer for background music, and a record of the
 * primary alert open in AlertActivity. Every preference read and write goes through getPrefs, and
 * writes use apply, so they return before reaching disk. Alerts start through showAlert, which
 * lets only one primary alert open at a time, while offline and on-action update alerts open over
 * it.
 */
package com.rennenia.applib.logic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.rennenia.applib.activity.AlertActivity;

import java.util.List;

/**
 * The library's app-wide state: one preferences store, the purchase flags, counting triggers,
 * the background music, and the calls that open AlertActivity.
 */
public class Settings {

    /**
     * All keys below live in this one private file. The trigger keys get the caller's tag
     * appended, so each tag has its own counter and switch.
     */
    private static final String PREFS_NAME = "APPLIB_PREFS";
    private static final String AD_BLOCKED = "AdBlocked";
    private static final String PREMIUM_VERSION = "PremiumVersion";
    private static final String PREMIUM_VERSION_PROMO = "PremiumVersionPromo";
    private static final String PURCHASES_RESTORED = "PurchasesRestored";
    private static final String RATE_ALERT_STATE = "RateAlertState";
    private static final String ANALYTICS_ON = "AnalyticsOn";
    private static final String MUTE = "Mute";
    private static final String TRIGGER_COUNT = "TriggerCount_";
    private static final String TRIGGER_ON = "TriggerOn_";

    /** The primary alert that is open; offline and forced-update alerts open over it. */
    private static byte alertType = AlertActivity.ALERT_TYPE_NO_ALERT;

    /**
     * Static, so one player is shared by every screen and survives between them. soundBGId is the
     * sound it plays; soundId is the one startSoundBGifIsSet starts.
     */
    private static MediaPlayer soundBG;
    private static int soundBGId;
    private static int soundId;

    public static SharedPreferences getPrefs(Context context) {
        // The application context makes every caller, whether an activity or a service, reach the
        // same store.
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Only a connected network counts; one still connecting answers false.
        return info != null && info.isConnected();
    }

    public static boolean isAdBlocked(Context context) {
        return getPrefs(context).getBoolean(AD_BLOCKED, false);
    }

    public static void setAdBlocked(Context context, boolean adBlocked) {
        // apply writes to memory at once and to disk later, so a read right after sees the new
        // value.
        getPrefs(context).edit().putBoolean(AD_BLOCKED, adBlocked).apply();
    }

    public static boolean isPremiumVersion(Context context) {
        return getPrefs(context).getBoolean(PREMIUM_VERSION, false);
    }

    public static void setPremiumVersion(Context context, boolean premium) {
        getPrefs(context).edit().putBoolean(PREMIUM_VERSION, premium).apply();
    }

    public static boolean isPremiumVersionPromo(Context context) {
        return getPrefs(context).getBoolean(PREMIUM_VERSION_PROMO, false);
    }

    public static void setPremiumVersionPromo(Context context, boolean premium) {
        getPrefs(context).edit().putBoolean(PREMIUM_VERSION_PROMO, premium).apply();
    }

    public static boolean arePurchasesRestored(Context context) {
        return getPrefs(context).getBoolean(PURCHASES_RESTORED, false);
    }

    public static void setPurchasesRestored(Context context, boolean restored) {
        getPrefs(context).edit().putBoolean(PURCHASES_RESTORED, restored).apply();
    }

    /**
     * 0: asked to rate later; 1: rated or declined.
     */
    public static void setRateAlertState(Context context, int state) {
        getPrefs(context).edit().putInt(RATE_ALERT_STATE, state).apply();
    }

    /**
     * True on every trigger-th call for this tag (on every call for 1 or less), never once the
     * tag is switched off.
     */
    public static boolean countingTrigger(Context context, String tag, int trigger) {
        SharedPreferences prefs = getPrefs(context);
        // A switched-off tag answers false without counting, so its count stays frozen until it is
        // switched on again.
        if (!prefs.getBoolean(TRIGGER_ON + tag, true)) {
            return false;
        }
        int count = prefs.getInt(TRIGGER_COUNT + tag, 0) + 1;
        // With trigger 3, the first two calls store 1 and 2 and answer false. The third reaches 3,
        // fires and stores 0, so the cycle starts over.
        boolean fire = count >= trigger;
        prefs.edit().putInt(TRIGGER_COUNT + tag, fire ? 0 : count).apply();
        return fire;
    }

    public static void setCountingTriggerOn(Context context, String tag, boolean on) {
        getPrefs(context).edit().putBoolean(TRIGGER_ON + tag, on).apply();
    }

    public static boolean isAnalyticsOn(Context context, boolean defaultValue) {
        return getPrefs(context).getBoolean(ANALYTICS_ON, defaultValue);
    }

    public static boolean isGooglePlayServicesAvailable(Context context) {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    public static List<ApplicationInfo> getInstalledPackages(Context context, int flags) {
        return context.getPackageManager().getInstalledApplications(flags);
    }

    // *************** background sound ***************

    public static boolean isMute(Context context) {
        return getPrefs(context).getBoolean(MUTE, false);
    }

    public static void setSoundId(int rawResId) {
        soundId = rawResId;
    }

    /**
     * Loops the raw sound unless muted; a sound already playing goes on.
     */
    public static void startSoundBGIfIsON(Context context, int rawResId) {
        // Returns when there is no sound, the sound is muted, or this same sound is already in the
        // player, so repeated calls from screen to screen do not restart it.
        if (rawResId == 0 || isMute(context) || (soundBG != null && soundBGId == rawResId)) {
            return;
        }
        // Any other sound is stopped and released first, so only one player exists.
        stopSoundBG();
        // MediaPlayer.create answers null when it cannot prepare the sound. The player then stays
        // null and soundBGId keeps its old value.
        soundBG = MediaPlayer.create(context.getApplicationContext(), rawResId);
        if (soundBG != null) {
            soundBGId = rawResId;
            soundBG.setLooping(true);
            soundBG.start();
        }
    }

    public static void startSoundBGifIsSet(Context context) {
        // Starts the sound given to setSoundId. While none has been set, soundId is 0 and nothing
        // plays.
        startSoundBGIfIsON(context, soundId);
    }

    public static void stopSoundBG() {
        if (soundBG != null) {
            // Release frees the native player, and setting null lets the next start build a new
            // one.
            soundBG.stop();
            soundBG.release();
            soundBG = null;
        }
    }

    // *************** alerts ***************

    public static void setAlertType(byte type) {
        // Setting ALERT_TYPE_NO_ALERT here is what lets the next primary alert open.
        alertType = type;
    }

    public static void showAlertOffline(Context context) {
        showAlert(context, AlertActivity.ALERT_TYPE_OFFLINE, new Bundle());
    }

    public static void removeAds(Context context) {
        showAlert(context, AlertActivity.ALERT_TYPE_REMOVE_ADS, new Bundle());
    }

    /**
     * The link to rate is the market link. The caller stays open after the alert.
     */
    public static void rateUs(Context context, String appName, String marketLink, String googlePlayLink, String developerMail) {
        Bundle extras = new Bundle();
        extras.putInt(AlertActivity.RATE_US_APP_ICON, AppLibConfig.getInstance(context).getAppIconID());
        extras.putString(AlertActivity.RATE_US_APP_LINK, marketLink);
        extras.putBoolean(AlertActivity.FINISH_AFTER, false);
        showAlert(context, AlertActivity.ALERT_TYPE_RATE_US, extras);
    }

    public static void shareAll(Context context, String appName, String googlePlayLink, String samsungAppsLink,
                                String appStoreLink, String windowsPhoneLink) {
        Bundle extras = new Bundle();
        extras.putString(AlertActivity.SHARE_ALERT_APP_NAME, appName);
        extras.putString(AlertActivity.SHARE_ALERT_GOOGLE_PLAY_APP_LINK, googlePlayLink);
        extras.putString(AlertActivity.SHARE_ALERT_SAMSUNG_APPS_APP_LINK, samsungAppsLink);
        extras.putString(AlertActivity.SHARE_ALERT_APP_APPSTORE_LINK, appStoreLink);
        extras.putString(AlertActivity.SHARE_ALERT_WINDOWSPHONE_LINK, windowsPhoneLink);
        showAlert(context, AlertActivity.ALERT_TYPE_SHARE_STANDARD, extras);
    }

    public static void share(Context context, String alertTitle, String message, String mailSubject, String mailBody) {
        Bundle extras = new Bundle();
        extras.putString(AlertActivity.SHARE_ALERT_TITLE, alertTitle);
        extras.putString(AlertActivity.SHARE_DEF_MESSAGE, message);
        extras.putString(AlertActivity.SHARE_GMAIL_TITLE, mailSubject);
        extras.putString(AlertActivity.SHARE_GMAIL_MESSAGE, mailBody);
        showAlert(context, AlertActivity.ALERT_TYPE_SHARE_CUSTOM, extras);
    }

    public static void updatePlay(Activity activity, boolean onAction) {
        // onAction picks the update alert that opens over other alerts. The other update alert is
        // dropped while another primary alert is open.
        showAlert(activity, onAction ? AlertActivity.ALERT_TYPE_UPDATE_PLAY_ON_ACTION : AlertActivity.ALERT_TYPE_UPDATE_PLAY, new Bundle());
    }

    /**
     * A primary alert opens only when no other is open and stays the open one until AlertActivity
     * clears it; the offline and forced-update alerts open over any.
     */
    private static void showAlert(Context context, byte type, Bundle extras) {
        // These two types skip the check and leave alertType unchanged, so the primary alert stays
        // recorded underneath them.
        boolean overlay = type == AlertActivity.ALERT_TYPE_OFFLINE || type == AlertActivity.ALERT_TYPE_UPDATE_PLAY_ON_ACTION;
        if (!overlay) {
            if (alertType != AlertActivity.ALERT_TYPE_NO_ALERT) {
                return;
            }
            // Recorded before the activity starts, so a second call in the meantime is dropped.
            // For example, rateUs called while the share alert is open starts nothing.
            alertType = type;
        }
        extras.putByte(AlertActivity.ALERT_TYPE, type);
        Intent intent = new Intent(context, AlertActivity.class).putExtras(extras);
        if (!(context instanceof Activity)) {
            // Starting an activity from a context that is not an Activity, such as the application
            // or a service, needs a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
