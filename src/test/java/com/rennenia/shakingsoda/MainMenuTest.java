/*
 * Launches MainActivity from the launcher intent and checks the main menu: launch counting, the
 * start button, back to leave, the rate-us and share alerts, the like page, the shop and the
 * banner. launch() builds the activity and advances the main looper four seconds, so the splash is
 * over before any check. Alerts are AlertActivity starts told apart by their ALERT_TYPE byte
 * extra. Going offline turns the like and shop buttons into the offline alert.
 */
package com.rennenia.shakingsoda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.rennenia.applib.TestSupport;
import com.rennenia.applib.activity.AlertActivity;
import com.rennenia.applib.logic.Settings;
import com.rennenia.shakingsoda.activity.GameActivity;
import com.rennenia.shakingsoda.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    private Application app;

    @Before
    public void setUp() {
        TestSupport.resetLibrary();
        TestSupport.holdAsyncTasks();
        app = RuntimeEnvironment.getApplication();
        Device.prepare(app);
    }

    private MainActivity launch() {
        MainActivity menu = Robolectric.buildActivity(MainActivity.class, Device.launcherIntent(app)).setup().get();
        // Four seconds of looper time lets the splash delays run out, so the menu is shown when
        // launch returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        return menu;
    }

    @Test
    public void aLauncherStartShowsTheMainMenuAndCountsTheLaunch() {
        MainActivity menu = launch();
        assertTrue(menu.findViewById(R.id.start).isShown());
        assertTrue(menu.findViewById(R.id.shop).isShown());
        // The first launch counts one open and records a first-enter time.
        assertEquals(1, Settings.getPrefs(app).getInt(MainActivity.APP_OPEN_TIME, 0));
        long firstEnter = Settings.getPrefs(app).getLong(MainActivity.APP_FIRST_ENTER_TIME, 0);
        assertTrue(firstEnter > 0);

        // A second launch raises the count but keeps the first-enter time.
        launch();
        assertEquals(2, Settings.getPrefs(app).getInt(MainActivity.APP_OPEN_TIME, 0));
        assertEquals(firstEnter, Settings.getPrefs(app).getLong(MainActivity.APP_FIRST_ENTER_TIME, 0));

        // closed during the splash the server turned on: what the splash had posted never runs
        Settings.getPrefs(app).edit().putInt("Feat", 0x8).commit();
        // Counted before the launch that is destroyed during the splash; an equal count afterwards
        // shows that launch left no receiver registered.
        int receivers = shadowOf(app).getRegisteredReceivers().size();
        Robolectric.buildActivity(MainActivity.class, Device.launcherIntent(app)).create().start().resume().pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(receivers, shadowOf(app).getRegisteredReceivers().size());
    }

    @Test
    public void startOpensTheGameWithItsClockAtZeroAndItsBarEmpty() {
        MainActivity menu = launch();
        menu.findViewById(R.id.start).performClick();
        Intent game = shadowOf(menu).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());

        // The intent the menu started is built into a real GameActivity so its starting state can
        // be checked.
        GameActivity round = Robolectric.buildActivity(GameActivity.class, game).setup().get();
        assertEquals("00:00:00", ((TextView) round.findViewById(R.id.text)).getText().toString());
        assertEquals(0, round.findViewById(R.id.progressbar).getLayoutParams().height);
        assertEquals(View.VISIBLE, round.findViewById(R.id.shaketext).getVisibility());
    }

    @Test
    public void backOnTheMainMenuAsksToPressAgainThenLeaves() {
        MainActivity menu = launch();
        // The first back only shows a toast; the second one finishes the activity.
        menu.onBackPressed();
        assertEquals("Press back again to leave", ShadowToast.getTextOfLatestToast());
        assertFalse(menu.isFinishing());
        menu.onBackPressed();
        assertTrue(menu.isFinishing());
    }

    private void goOffline() {
        // With no active network, the menu's online checks see the device as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private static void assertAlert(byte type, Intent intent) {
        assertEquals(AlertActivity.class.getName(), intent.getComponent().getClassName());
        // A default of -1 makes a missing ALERT_TYPE extra fail the check.
        assertEquals(type, intent.getByteExtra(AlertActivity.ALERT_TYPE, (byte) -1));
    }

    @Test
    public void rateUsIsAskedOnceTwentyHoursAfterTheFirstLaunchWhenTheServerSaysSo() {
        // A first launch 21 hours back is past the 20-hour wait, so this launch asks for a rating.
        Settings.getPrefs(app).edit().putInt("Feat", 0x40)
                .putLong(MainActivity.APP_FIRST_ENTER_TIME, System.currentTimeMillis() - TimeUnit.HOURS.toMillis(21)).commit();
        MainActivity menu = launch();
        Intent alert = shadowOf(menu).getNextStartedActivity();
        assertAlert(AlertActivity.ALERT_TYPE_RATE_US, alert);
        assertEquals("market://details?id=com.rennenia.shakingsoda", alert.getStringExtra(AlertActivity.RATE_US_APP_LINK));
        assertFalse("the menu stays after the alert", alert.getBooleanExtra(AlertActivity.FINISH_AFTER, true));

        TestSupport.resetLibrary();
        assertNull(shadowOf(launch()).getNextStartedActivity());
    }

    @Test
    public void shareOpensTheStandardShareAlertWithTheStoreLinks() {
        MainActivity menu = launch();
        menu.findViewById(R.id.share).performClick();
        Intent alert = shadowOf(menu).getNextStartedActivity();
        assertAlert(AlertActivity.ALERT_TYPE_SHARE_STANDARD, alert);
        assertEquals("Shaking Soda", alert.getStringExtra(AlertActivity.SHARE_ALERT_APP_NAME));
        assertEquals("https://play.google.com/store/apps/details?id=com.rennenia.shakingsoda",
                alert.getStringExtra(AlertActivity.SHARE_ALERT_GOOGLE_PLAY_APP_LINK));
        // No link is given for the other store, so the extra holds the literal nolink.
        assertEquals("nolink", alert.getStringExtra(AlertActivity.SHARE_ALERT_SAMSUNG_APPS_APP_LINK));

        // an app whose label is plain text, not a string resource, shares under it too
        Settings.setAlertType(AlertActivity.ALERT_TYPE_NO_ALERT);
        // A zero labelRes forces the label to come from nonLocalizedLabel.
        app.getApplicationInfo().labelRes = 0;
        app.getApplicationInfo().nonLocalizedLabel = "Soda";
        menu.findViewById(R.id.share).performClick();
        assertEquals("Soda", shadowOf(menu).getNextStartedActivity().getStringExtra(AlertActivity.SHARE_ALERT_APP_NAME));
    }

    @Test
    public void likeOpensThePageOnlineAndTheOfflineAlertOffline() {
        MainActivity menu = launch();
        // Online, like starts a view intent on the page; offline, it starts the offline alert
        // instead.
        menu.findViewById(R.id.like).performClick();
        Intent page = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://www.facebook.com/", page.getDataString());

        goOffline();
        menu.findViewById(R.id.like).performClick();
        assertAlert(AlertActivity.ALERT_TYPE_OFFLINE, shadowOf(menu).getNextStartedActivity());
    }

    @Test
    public void shopBuysTheAdBlockWhenItCan() {
        MainActivity menu = launch();
        // no Google Play services on this host: the billing-off path shows nothing
        menu.findViewById(R.id.shop).performClick();
        assertNull(shadowOf(menu).getNextStartedActivity());
        assertNull(ShadowDialog.getLatestDialog());

        goOffline();
        // Offline, the shop starts the offline alert.
        menu.findViewById(R.id.shop).performClick();
        assertAlert(AlertActivity.ALERT_TYPE_OFFLINE, shadowOf(menu).getNextStartedActivity());

        // bought already: the remove-ads alert's buy gets the "already purchased" answer...
        TestSupport.resetLibrary();
        // With the ad block flagged as bought, a BUY_ADBLOCK broadcast gets the already-purchased
        // dialog, and a later launch hides the shop.
        Settings.setAdBlocked(app, true);
        app.sendBroadcast(new Intent(AlertActivity.BUY_ADBLOCK));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Already purchased", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // ...and the menu has no shop any more
        assertEquals(View.GONE, launch().findViewById(R.id.shop).getVisibility());
    }

    @Test
    public void theBannerAsksTheAdNetworkAndWithoutAnAdKeepsItsPlaceholderHidden() {
        MainActivity menu = launch();
        ViewGroup banner = menu.findViewById(R.id.ad_view_layout);
        // The banner layout holds a single AdView; with no ad, the placeholder image stays gone
        // while the advert area keeps a positive height.
        assertEquals(1, banner.getChildCount());
        assertTrue(banner.getChildAt(0) instanceof AdView);
        assertEquals(View.GONE, menu.findViewById(R.id.ad_image_exa).getVisibility());
        assertTrue(menu.findViewById(R.id.advert).getLayoutParams().height > 0);
    }
}
