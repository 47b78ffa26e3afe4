/*
 * Runs the A4U features the way a user meets them: the free apps box, the front A4U dialog, the
 * install check alarm and the recommendation updater. Each test starts from a reset library with
 * AsyncTasks held in a paused executor. Apps 20 (com.example.ruler) and 21 (com.example.compass)
 * are stored, so background loading happens only when finishBackgroundWork runs it. Install checks
 * are followed through the shadow AlarmManager: a click schedules an alarm for A4UInstallVerifier,
 * and fireInstallCheck delivers that alarm and returns its intent.
 */
package com.rennenia.applib.a4u;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rennenia.applib.R;
import com.rennenia.applib.TestSupport;
import com.rennenia.applib.dialog.A4UDialog;
import com.rennenia.applib.fa4u.FA4UDataLoader;
import com.rennenia.applib.fa4u.FrontApp4YouDialog;
import com.rennenia.applib.logic.Settings;
import com.rennenia.applib.recom.Action;
import com.rennenia.applib.recom.RecomDB;
import com.rennenia.applib.recom.RecomUpdater;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class A4UJobsTest {

    private Application app;
    private Activity host;
    private PausedExecutorService tasks;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetLibrary();
        app = RuntimeEnvironment.getApplication();
        host = Robolectric.setupActivity(Activity.class);
        // The executor is held before any dialog or loader is built, so their AsyncTasks queue up
        // instead of running at once.
        tasks = TestSupport.holdAsyncTasks();
        TestSupport.storeA4U(app);
    }

    private void finishBackgroundWork() {
        // The background halves run first, then the main looper delivers their results to the UI.
        tasks.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fires the alarm of the next install check to the receiver; gives the check it carried. */
    private Intent fireInstallCheck() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Takes the earliest pending alarm, which must target A4UInstallVerifier; its saved intent
        // holds the APP_PACKAGE and FIRST_TIME extras the tests read.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        Intent check = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(A4UInstallVerifier.class.getName(), check.getComponent().getClassName());
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        return check;
    }

    @Test
    public void a4uDialogListsTheStoredAppsAndAClickOpensTheStoreAndChecksTheInstall() {
        A4UDialog dialog = new A4UDialog(host);
        dialog.show();
        finishBackgroundWork();

        ListAdapter list = ((ListView) dialog.findViewById(R.id.applib_free_apps_list_view)).getAdapter();
        // Ruler and Compass, the two apps that storeA4U stores.
        assertEquals(2, list.getCount());
        ViewGroup row = (ViewGroup) list.getView(0, null, new ListView(host));
        assertEquals("Ruler", ((TextView) row.findViewById(R.id.applib_free_apps_appname1)).getText().toString());
        row.performClick();
        // A row click opens the store link held in the app's 4096-offset record.
        assertEquals("market://details?id=com.example.ruler", shadowOf(host).getNextStartedActivity().getDataString());

        // put away with Back: once the app is installed, the next box offers it no more
        dialog.onBackPressed();
        // Installing ruler after the box is put away makes Compass the first row of the next box.
        TestSupport.install(app, "com.example.ruler", 0);
        A4UDialog again = new A4UDialog(host);
        again.show();
        finishBackgroundWork();
        list = ((ListView) again.findViewById(R.id.applib_free_apps_list_view)).getAdapter();
        row = (ViewGroup) list.getView(0, null, new ListView(host));
        assertEquals("Compass", ((TextView) row.findViewById(R.id.applib_free_apps_appname1)).getText().toString());

        // the alarm fires: with recommendations on, INSTALLED is kept for the report
        Settings.getPrefs(app).edit().putInt("Feat", 15).putInt("APPSFORYOUMETHOD", 3).commit();
        fireInstallCheck();
        Action[] actions = A4UDatabase.getActionReport(app);
        assertEquals(1, actions.length);
        assertEquals("INSTALLED", actions[0].action);
        assertEquals("com.example.ruler", actions[0].packa);
        assertEquals(3, actions[0].method);

        // with nothing synced, the box lists the app's two bundled apps
        again.findViewById(R.id.applib_alert_close_button).performClick();
        // Deleting the A4U database leaves no synced apps, so the box falls back to the library's
        // bundled entries; these still show an image and open a market link.
        app.deleteDatabase("applib_a4u.db");
        A4UDialog bundled = new A4UDialog(host);
        bundled.show();
        finishBackgroundWork();
        list = ((ListView) bundled.findViewById(R.id.applib_free_apps_list_view)).getAdapter();
        assertEquals(2, list.getCount());
        row = (ViewGroup) list.getView(1, null, new ListView(host));
        assertEquals("Sample App Two", ((TextView) row.findViewById(R.id.applib_free_apps_appname1)).getText().toString());
        assertNotNull(((ImageView) row.findViewById(R.id.applib_free_apps_img1)).getDrawable());
        row.performClick();
        assertEquals("market://details?id=com.example.sampletwo", shadowOf(host).getNextStartedActivity().getDataString());
    }

    @Test
    public void installCheckLooksOnceMoreLaterWhenTheAppIsNotThereYet() {
        Settings.getPrefs(app).edit().putInt("Feat", 15).putInt("APPSFORYOUMETHOD", 3).commit();
        // Compass was never installed. The first alarm carries FIRST_TIME, and firing it schedules
        // one more that carries NOT. After that nothing is scheduled and no action is reported.
        A4UInstallVerifier.checkInstalled(app, "com.example.compass", A4UInstallVerifier.METHOD_A4U);
        assertEquals("FIRST_TIME", fireInstallCheck().getStringExtra("FIRST_TIME"));
        assertEquals("NOT", fireInstallCheck().getStringExtra("FIRST_TIME"));
        assertEquals(null, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
        assertEquals(null, A4UDatabase.getActionReport(app));
    }

    @Test
    public void frontA4UOffersTheNextAppNotInstalledAndOpensItsLink() {
        // With ruler installed, the front dialog picks compass. Clicking its content view opens
        // compass's link, schedules its install check and dismisses the dialog.
        TestSupport.install(app, "com.example.ruler", 0);
        final FrontApp4YouDialog[] loaded = new FrontApp4YouDialog[1];
        // An anonymous loader keeps the dialog its callback receives, so the test can show it once
        // the held task has run.
        new FA4UDataLoader(host, true) {
            @Override
            public void onDialogLoaded(FrontApp4YouDialog dialog, boolean display) {
                loaded[0] = dialog;
            }
        }.execute();
        finishBackgroundWork();

        assertNotNull(loaded[0]);
        loaded[0].show();
        ((ViewGroup) loaded[0].findViewById(android.R.id.content)).getChildAt(0).performClick();
        assertEquals("market://details?id=com.example.compass", shadowOf(host).getNextStartedActivity().getDataString());
        assertEquals("com.example.compass", fireInstallCheck().getStringExtra("APP_PACKAGE"));
        assertFalse(loaded[0].isShowing());
    }

    private void storeCatalogue(int from, int to) {
        // Ids run from the inclusive start to the exclusive end and are stored as text:
        // storeCatalogue(100, 103) adds ids 100, 101 and 102, with packages com.example.app100 and
        // so on.
        ContentValues[] catalogue = new ContentValues[to - from];
        for (int i = 0; i < catalogue.length; i++) {
            catalogue[i] = new ContentValues();
            catalogue[i].put("AppId", String.valueOf(from + i));
            catalogue[i].put("AppPackage", "com.example.app" + (from + i));
        }
        RecomDB.insert(app, "ExaAppPackages", catalogue);
    }

    @Test
    public void randomRecommendationPicksTenCatalogueApps() {
        // a catalogue of fewer than ten gives all of them
        storeCatalogue(100, 103);
        // With method 0 and three catalogue apps, all three are listed: 3 ids of 3 hex digits make
        // 9 characters.
        Settings.getPrefs(app).edit().putInt("method", 0).commit();
        Robolectric.buildIntentService(RecomUpdater.class).create().handleIntent();
        assertEquals(9, Settings.getPrefs(app).getString("APPSFORYOULIST", "").length());

        // There are now 12 apps, 100 to 111. The list holds ten of them in 30 characters, each
        // decoded id in range and all of them distinct.
        storeCatalogue(103, 112);
        Robolectric.buildIntentService(RecomUpdater.class).create().handleIntent();

        String list = Settings.getPrefs(app).getString("APPSFORYOULIST", "");
        assertEquals(30, list.length());
        Set<Integer> ids = new HashSet<Integer>();
        for (int i = 0; i < 30; i += 3) {
            int id = AppDescription.getID(list.substring(i));
            assertTrue(list, id >= 100 && id < 112);
            ids.add(id);
        }
        assertEquals(10, ids.size());
        // The updater stores the method it used, 0.
        assertEquals(0, Settings.getPrefs(app).getInt("APPSFORYOUMETHOD", -1));
    }
}
