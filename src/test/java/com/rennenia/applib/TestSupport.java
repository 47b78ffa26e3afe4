package com.rennenia.applib;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.rennenia.applib.a4u.A4UDatabase;
import com.rennenia.applib.a4u.AdProvider;
import com.rennenia.applib.a4u.AppDescription;
import com.rennenia.applib.activity.AlertActivity;
import com.rennenia.applib.dialog.A4UDialog;
import com.rennenia.applib.logic.AppLibConfig;
import com.rennenia.applib.logic.AppLibTracker;
import com.rennenia.applib.logic.Settings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Robolectric keeps static fields, and the network a test took away, from one test to the next:
 * each test starts online with the library's process-wide state cleared, as a new process.
 */
public final class TestSupport {

    private TestSupport() {
    }

    public static void resetLibrary() {
        // Static fields are reset by name through reflection. A renamed field fails here at run
        // time, not at compile time.
        ReflectionHelpers.setStaticField(AppLibConfig.class, "instance", null);
        ReflectionHelpers.setStaticField(AppLibTracker.class, "INSTANCE", null);
        ReflectionHelpers.setStaticField(A4UDialog.class, "adapter", null);
        ReflectionHelpers.setStaticField(A4UDialog.class, "config", null);
        // Settings keeps alert and sound state of its own. It is set back to no alert and silence.
        Settings.setAlertType(AlertActivity.ALERT_TYPE_NO_ALERT);
        Settings.stopSoundBG();
        Settings.setSoundId(0);
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Connected Wi-Fi, subtype 0, available: the network a new process would start with.
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** AsyncTask work waits in the returned executor until the test runs it. */
    public static PausedExecutorService holdAsyncTasks() {
        PausedExecutorService executor = new PausedExecutorService();
        // Call this before any task is started. Tasks then run only when the test calls runAll on
        // the executor.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        return executor;
    }

    /**
     * Stores one app of a sync answer the way A4UDownloader does; the text arrives as JSONParser
     * reads it, byte for byte.
     */
    public static void storeSync(Context context, String json) throws Exception {
        // Encoding as UTF-8 and decoding as ISO-8859-1 makes each byte one char. For example, "ł"
        // arrives as two chars.
        JSONObject answer = new JSONObject(new String(json.getBytes("UTF-8"), "ISO-8859-1"));
        AppDescription ad = AppDescription.otherApp(answer.getJSONObject("app"));
        // The old row is deleted first, so a newer sync of the same app replaces it rather than
        // adding a second.
        A4UDatabase.execSQL(context, ad.getDeleteAppQuerry());
        A4UDatabase.insert(context, "Apps", ad.getContentValues());
        // "ads" is optional. "trans" is required: getJSONArray throws when it is missing.
        if (answer.has("ads")) {
            JSONArray ads = answer.getJSONArray("ads");
            for (int i = 0; i < ads.length(); i++) {
                A4UDatabase.insert(context, "Advertisments", new AdProvider(ads.getJSONObject(i)).getContentValues());
            }
        }
        JSONArray trans = answer.getJSONArray("trans");
        for (int i = 0; i < trans.length(); i++) {
            ad.addTranslations(trans.getJSONObject(i));
        }
        // The old translations are removed just before the new ones are written.
        A4UDatabase.execSQL(context, ad.getDeleteTranslationsQuerry());
        A4UDatabase.insert(context, "Translations", ad.getTranslationcContentValues());
    }

    /** A downloaded picture of an app, as A4UDownloader keeps it. */
    public static void storePicture(Context context, int appId) throws Exception {
        File pic = new File(context.getDir("apps4u", Context.MODE_PRIVATE), "pic" + appId);
        FileOutputStream out = new FileOutputStream(pic);
        // 4x4 pixels is enough for a PNG that decodes.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    /** This app (18) lists apps 20 and 21 in its A4U box and in its front A4U, each with a picture. */
    public static void storeA4U(Context context) throws Exception {
        // 4114 = 18 + 4096. Both rows list "014015", which is ids 20 and 21 in three hex digits
        // each.
        storeSync(context, "{\"app\":{\"AppId\":18,\"Package\":\"com.rennenia.shakingsoda\",\"Version\":\"3\"},"
                + "\"trans\":[{\"AppId\":18,\"Lang\":\"EN\",\"Title\":\"Soda\",\"Description\":\"Shake\",\"AppList\":\"014015\"},"
                + "{\"AppId\":4114,\"Lang\":\"EN\",\"Title\":\"\",\"Description\":\"\",\"AppList\":\"014015\"}]}");
        String[] names = {"Ruler", "Compass"};
        for (int i = 0; i < 2; i++) {
            int id = 20 + i;
            String pkg = "com.example." + names[i].toLowerCase();
            storeSync(context, "{\"app\":{\"AppId\":" + id + ",\"Package\":\"" + pkg + "\",\"Version\":\"1\"},"
                    + "\"trans\":[{\"AppId\":" + id + ",\"Lang\":\"EN\",\"Title\":\"" + names[i] + "\",\"Description\":\"Free\",\"AppList\":\"\"},"
                    + "{\"AppId\":" + (id + 4096) + ",\"Lang\":\"EN\",\"Title\":\"\",\"Description\":\"market://details?id=" + pkg + "\",\"AppList\":\"\"}]}");
            storePicture(context, id);
            // Pictures are stored under both the app's id and its id + 4096.
            storePicture(context, id + 4096);
        }
    }

    /** A user's app (not a system one), installed at the given time. */
    public static void install(Context context, String packageName, long firstInstallTime) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.firstInstallTime = firstInstallTime;
        // No flags are set on applicationInfo, so the app counts as the user's and not a system
        // one.
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(context.getPackageManager()).installPackage(info);
    }
}
