/*
 * Runs the library's server jobs end to end under Robolectric: A4U sync, action reports,
 * recommendation ranking, and a launch that shows what the syncs stored. Each test resets the
 * library, holds async tasks on a paused executor and starts an AppsServer, which tearDown stops.
 * runBackgroundWork then releases the held tasks and drains the main looper, so results posted
 * back arrive before the assertions. The assertions read stored preferences, the A4U database,
 * files under the private apps4u directory, sent broadcasts, and the request bodies the server
 * recorded for each endpoint.
 */
package com.rennenia.appsserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.rennenia.applib.R;
import com.rennenia.applib.TestSupport;
import com.rennenia.applib.a4u.A4UDatabase;
import com.rennenia.applib.a4u.A4UDownloader;
import com.rennenia.applib.a4u.A4UInstallVerifier;
import com.rennenia.applib.a4u.App4You;
import com.rennenia.applib.dialog.A4UDialog;
import com.rennenia.applib.fa4u.FrontApp4YouDialog;
import com.rennenia.applib.logic.Settings;
import com.rennenia.applib.recom.ActionReport;
import com.rennenia.applib.recom.RecomUpdater;
import com.rennenia.shakingsoda.Device;
import com.rennenia.shakingsoda.activity.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.List;

/**
 * The jobs that talk to the apps server, against its stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AppsServerJobsTest {

    private AppsServer server;
    private Application app;
    /**
     * Executor that queues AsyncTask work instead of running it, so each test decides when
     * background jobs happen.
     */
    private PausedExecutorService tasks;

    @Before
    public void setUp() throws Exception {
        // Clears library state left by an earlier test, so no earlier test's settings or data leak
        // in.
        TestSupport.resetLibrary();
        tasks = TestSupport.holdAsyncTasks();
        app = RuntimeEnvironment.getApplication();
        // A fresh server for each test; the @After method stops it even when an assertion fails.
        server = AppsServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void runBackgroundWork() {
        // Order matters: the held tasks run first, so their completion callbacks are posted to the
        // main looper, and idling the looper afterwards delivers them.
        tasks.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A4U sync as BaseActivity starts it. */
    private void sync() {
        // Only queues the download on the held executor; nothing reaches the server until
        // runBackgroundWork.
        new A4UDownloader((byte) 0).execute(app);
        runBackgroundWork();
    }

    private long configBroadcasts() {
        // Counts every a4u_config_updated intent sent so far in the test; the count is cumulative,
        // so asserting 1 after later syncs shows those syncs sent none.
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> "a4u_config_updated".equals(i.getAction())).count();
    }

    private File picture(int appId) {
        // Pictures are stored as pic followed by the id in the app-private apps4u directory; the
        // sync test looks for front-offer pictures under the app id plus 4096.
        return new File(app.getDir("apps4u", Context.MODE_PRIVATE), "pic" + appId);
    }

    @Test
    public void syncStoresThisAppThenTheAppsOfItsListsThenNothingWhenNothingIsNewer() throws Exception {
        // The first sync stores this app's settings, ad units and app lists, but no other app's
        // details yet.
        sync();
        SharedPreferences prefs = Settings.getPrefs(app);
        assertEquals(95, prefs.getInt("Feat", 0));
        assertEquals(1000, prefs.getLong("UpdateDelay", 0));
        // 86400000 ms is one day.
        assertEquals(86400000, prefs.getLong("AutoRecomTimeout", 0));
        // Lists are then looked up under this app's id, 18, and a country, here PL.
        assertEquals(18, A4UDatabase.getAppIdFromPackage(app));
        assertEquals("ca-app-pub-0000000000000000/0000000001", A4UDatabase.getBannerProviders(app)[0].pubid);
        assertEquals("ca-app-pub-0000000000000000/0000000002", A4UDatabase.getInterstitialProviders(app)[0].pubid);
        assertArrayEquals(new int[]{20, 21, 22}, A4UDatabase.getApps4Ulist(app, 18, "PL"));
        assertEquals(1, configBroadcasts());
        assertNull("the other apps come with the next update", A4UDatabase.getApp(app, 20, (byte) 0, "EN"));

        // The second sync fills in the listed apps, with names in the requested locale, plus
        // front-offer data kept under the id plus 4096, along with its picture file.
        sync();
        App4You ruler = A4UDatabase.getApp(app, 20, (byte) 0, "pl_PL");
        assertEquals("Linijka", ruler.appName);
        assertEquals("Zmierz wszystko.", ruler.appDescr);
        assertEquals("Kompas", A4UDatabase.getApp(app, 21, (byte) 0, "pl_PL").appName);
        assertTrue(A4UDatabase.isAppsDataAvailable(app, new int[]{20, 21, 22}));
        assertEquals("market://details?id=com.example.compass", A4UDatabase.getFrontApp4You(app, 21 + 4096).getLink());
        assertTrue(picture(21 + 4096).exists());
        // The count stays 1, so the second sync sent no config broadcast.
        assertEquals(1, configBroadcasts());

        // Third sync with nothing newer: an unchanged modification time and stored version show
        // the picture was not rewritten and the record was not replaced.
        long pictureTime = picture(20).lastModified();
        int storedVersion = A4UDatabase.getAppVersion(app, 20);
        sync();
        assertEquals(pictureTime, picture(20).lastModified());
        assertEquals(storedVersion, A4UDatabase.getAppVersion(app, 20));
        assertEquals(1, configBroadcasts());
    }

    @Test
    public void actionReportSendsTheStoredActionsAndClearsThemOnTheServersAnswer() throws Exception {
        // Two actions are queued locally with method 11; the send carries both in stored order, so
        // index 1 is the click.
        A4UDatabase.report(app, 11, "DISPLAY", "com.example.ruler");
        A4UDatabase.report(app, 11, "CLICK_WHEN_ONLINE", "com.example.ruler");
        new ActionReport(app).send();
        runBackgroundWork();

        List<JSONObject> reports = server.received("action_report.php");
        assertEquals(1, reports.size());
        JSONObject second = reports.get(0).getJSONObject("report").getJSONArray("actions").getJSONObject(1);
        assertEquals("CLICK_WHEN_ONLINE", second.getString("Action"));
        assertEquals(11, second.getInt("Method"));
        // A null stored report after the server's answer shows the actions were cleared.
        assertNull(A4UDatabase.getActionReport(app));

        // an install check that finds the app sends its report in the background, not from the receiver
        Settings.getPrefs(app).edit().putInt("Feat", 15).putInt("APPSFORYOUMETHOD", 3).commit();
        // The check is requested before the package exists, then TestSupport installs it, so the
        // alarm the check scheduled is what finds it.
        A4UInstallVerifier.checkInstalled(app, "com.example.compass", A4UInstallVerifier.METHOD_A4U);
        TestSupport.install(app, "com.example.compass", 0);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Firing the next scheduled alarm runs the install check; idling the main looper delivers
        // it.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        // Still one report after the alarm: the receiver only queued its send on the held
        // executor.
        assertEquals(1, server.received("action_report.php").size());
        // Releasing the held tasks sends the INSTALLED report as the second recorded request.
        runBackgroundWork();
        JSONObject installed = server.received("action_report.php").get(1).getJSONObject("report").getJSONArray("actions").getJSONObject(0);
        assertEquals("INSTALLED", installed.getString("Action"));
        assertEquals("com.example.compass", installed.getString("Package"));
        // the receiver's own ActionReport is read after that send, when the server's answer has cleared the actions
        runBackgroundWork();
        assertEquals(2, server.received("action_report.php").size());
    }

    @Test
    public void recommendationsRankTheCatalogueByTheConceptsOfTheUsersApps() throws Exception {
        // Five packages with rising install times, so their install order is fixed for the
        // latest-five method.
        String[] userApps = {"com.example.notes", "com.example.weather", "com.example.chess", "com.example.music", "com.example.hiking"};
        for (int i = 0; i < userApps.length; i++) {
            // Adding i keeps each install time distinct even when the loop runs within one
            // millisecond.
            TestSupport.install(app, userApps[i], System.currentTimeMillis() + i);
        }
        // the five apps installed last make the user's profile
        Settings.getPrefs(app).edit().putInt("method", RecomUpdater.METHOD_LASTEST_5).commit();

        // The sync starts RecomUpdater as a service, but Robolectric only records the start, so
        // the test builds the IntentService and runs handleIntent itself.
        sync();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RecomUpdater.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(RecomUpdater.class, started).create().handleIntent();

        // compass (outdoor, maps), barometer (weather, outdoor), sudoku (puzzle, games), piano, solitaire, ...
        assertEquals("01501a01701d01c01801e01401901601b", Settings.getPrefs(app).getString("APPSFORYOULIST", ""));
        // The method used is stored with the list, and the report posted to recom_report.php
        // repeats it.
        assertEquals(RecomUpdater.METHOD_LASTEST_5, Settings.getPrefs(app).getInt("APPSFORYOUMETHOD", -1));
        runBackgroundWork();
        JSONObject report = server.received("recom_report.php").get(0).getJSONObject("report");
        assertEquals(RecomUpdater.METHOD_LASTEST_5, report.getInt("Method"));
        assertEquals(11, report.getJSONArray("AppsRanks").length());
    }

    @Test
    public void aLaunchAfterTheSyncsShowsTheSplashTheFrontOfferAndTheA4UBoxOnBack() {
        // Two syncs: the first stores the lists, the second the apps and the front offer that the
        // launch then shows.
        sync();
        sync();
        Device.prepare(app);
        MainActivity menu = Robolectric.buildActivity(MainActivity.class, Device.launcherIntent(app)).setup().get();
        // The content view starts invisible while the splash is up.
        assertEquals(View.INVISIBLE, menu.findViewById(R.id.applib_activity_content).getVisibility());
        // idleFor advances the looper's clock: 600 ms, then the held tasks, then 2400 ms more
        // bring up the front offer dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        runBackgroundWork();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2400));
        Dialog front = ShadowDialog.getLatestDialog();
        assertTrue(front instanceof FrontApp4YouDialog);
        assertTrue(front.isShowing());
        // Backing out of the front offer and waiting 700 ms reveals the menu content.
        front.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals(View.VISIBLE, menu.findViewById(R.id.applib_activity_content).getVisibility());

        // Back on the menu opens the A4U box; its list gets an adapter only after the held tasks
        // run, with 2 rows from the synced data.
        menu.onBackPressed();
        runBackgroundWork();
        Dialog box = ShadowDialog.getLatestDialog();
        assertTrue(box instanceof A4UDialog);
        ListView apps = box.findViewById(R.id.applib_free_apps_list_view);
        assertNotNull(apps.getAdapter());
        assertEquals(2, apps.getAdapter().getCount());
    }
}
