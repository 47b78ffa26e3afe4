/*
 * Exercises the library's base activities by subclassing them as small screens whose onCreate
 * switches features on through flag masks. The tests then check the side menu, analytics shutdown,
 * the what's-new dialog, the locale reload, background music, the plus-one fallback, the splash
 * and banner, and a store purchase. MenuScreen reads its flags from a static field, so a test that
 * changes them relies on setUp to restore the default mask. The main looper is advanced by hand,
 * so delayed work such as the drawer slide or the splash only runs when a test moves the clock.
 */
package com.rennenia.applib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.exatools.samsungbillinglib.interfaces.ProductPurchaseListener;
import com.rennenia.applib.R;
import com.rennenia.applib.TestSupport;
import com.rennenia.applib.dialog.A4UDialog;
import com.rennenia.applib.logic.AppLibTracker;
import com.rennenia.applib.logic.Settings;
import com.rennenia.applib.utils.LocaleUtils;
import com.rennenia.games.basegameutils.GameHelper;
import com.rennenia.shakingsoda.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/**
 * The library's base jobs that this app leaves off, driven through small screens of an app that
 * turns them on.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryScreensTest {

    /** A screen with the side menu, the +1 button and sign-in. */
    public static class MenuScreen extends BaseActivity implements GameHelper.GameHelperListener {
        /**
         * Static so that a test can choose the features before the activity is built; setUp puts
         * this default back for each test.
         */
        static int features = FEATURE_INIT_ADBANNER | FEATURE_IAP | FEATURE_SIDEMENU;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The feature mask goes to super first. The content set afterwards is a frame holding
            // a hidden +1 button with the ids that the plus-one test looks up.
            super.onCreate(savedInstanceState, features);
            RelativeLayout plusFrame = new RelativeLayout(this);
            plusFrame.setId(R.id.googleplusonehelperlayout);
            Button plusOne = new Button(this);
            plusOne.setId(R.id.plusOne);
            // Starts GONE; with FEATURE_GOOGLE_PLUS the plus-one test expects it to end up
            // VISIBLE.
            plusOne.setVisibility(View.GONE);
            plusFrame.addView(plusOne);
            setContentView(plusFrame);
        }

        void whatsNew(Intent premium) {
            showWhatsNewDialog(false, "OK", "Premium", premium, "whats_new_1", 0xFF000000, 0xFF0000FF);
        }
    }

    /** A screen with background music. */
    public static class MusicScreen extends BaseActivity implements IBackgroundSoundActivity {
        @Override
        public int getBackgroundSoundID() {
            return R.raw.fizz;
        }
    }

    /** The same library on AppCompat, as a launcher screen with the splash. */
    public static class CompatScreen extends BaseAppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The AppCompat theme must be set before super.onCreate, because AppCompat activities
            // refuse a non-AppCompat theme when they build their window.
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
            super.onCreate(savedInstanceState, FEATURE_INIT_ADBANNER | FEATURE_SHOW_EXA_SPLASH, CLIENT_GAMES);
            setContentView(R.layout.activity_main);
        }
    }

    /** A Samsung build's screen. */
    public static class SamsungScreen extends SamsungBaseBillingActivity {
        /**
         * Records each purchase callback in order, so a test can check both which callback ran and
         * how often.
         */
        final List<String> purchases = new ArrayList<String>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
            super.onCreate(savedInstanceState, R.layout.activity_main, 0, new ProductPurchaseListener() {
                @Override
                public void onSamsungPurchaseSucessfull() {
                    purchases.add("bought");
                }

                @Override
                public void onSamsungPurchaseFailed() {
                    purchases.add("failed");
                }
            }, R.string.app_name, R.string.title, R.string.message);
        }

        void buy(String productKey) {
            doPurchase(productKey);
        }
    }

    private Application app;
    private Locale defaultLocale;

    @Before
    public void setUp() {
        TestSupport.resetLibrary();
        TestSupport.holdAsyncTasks();
        app = RuntimeEnvironment.getApplication();
        Device.prepare(app);
        defaultLocale = Locale.getDefault();
        // Restores the default mask, since several tests change the static flags.
        MenuScreen.features = BaseActivity.FEATURE_INIT_ADBANNER | BaseActivity.FEATURE_IAP | BaseActivity.FEATURE_SIDEMENU;
    }

    @After
    public void tearDown() {
        // Clears the library's forced locale and restores the JVM default, both of which the
        // locale test changes.
        LocaleUtils.setLocale(null);
        Locale.setDefault(defaultLocale);
    }

    private static void idle() {
        // Moves the main looper's clock on by one second, running posted and delayed tasks that
        // fall due in that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static List<String> menuItems(ListView list) {
        List<String> labels = new ArrayList<String>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows without a menu_elem_tv are skipped, so the result holds only the action labels.
            TextView label = adapter.getView(i, null, list).findViewById(R.id.menu_elem_tv);
            if (label != null) {
                labels.add(label.getText().toString());
            }
        }
        return labels;
    }

    /** The frames a screen would draw while the drawer slides. */
    private static void slide(DrawerLayout drawer) {
        // 30 steps of 20 ms move the clock 600 ms. computeScroll is called by hand because nothing
        // is drawn under Robolectric, and the drawer's slide only moves when it is called.
        for (int frame = 0; frame < 30; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
    }

    @Test
    public void sideMenuListsTheLibrarysActionsAndAClickRunsOneAndClosesIt() {
        MenuScreen screen = Robolectric.buildActivity(MenuScreen.class).setup().get();
        ListView list = screen.findViewById(R.id.applib_sidemenu_list);
        // With the banner, IAP and side-menu flags five actions are listed; the block after the
        // purchase shows that Remove ads is dropped once ads are bought.
        assertEquals(List.of("Settings", "Remove ads", "Other apps", "Share", "About us"), menuItems(list));
        assertEquals("Menu", ((TextView) screen.findViewById(R.id.applib_sidemenu_header_text)).getText().toString());

        DrawerLayout drawer = screen.findViewById(R.id.applib_drawer_layout);
        screen.openSideMenu();
        slide(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // Adapter index 4 is Share although Share is third in the label list, because the adapter
        // has one row without a label before the actions.
        View share = list.getAdapter().getView(4, null, list).findViewById(R.id.menu_elem_tv);
        share.performClick();
        slide(drawer);
        // The click starts the standard share alert, and after the slide the drawer is closed.
        Intent alert = shadowOf(screen).getNextStartedActivity();
        assertEquals(AlertActivity.ALERT_TYPE_SHARE_STANDARD, alert.getByteExtra(AlertActivity.ALERT_TYPE, (byte) -1));
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // the footer's facebook button opens the page
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
        assertEquals("https://www.facebook.com/", shadowOf(screen).getNextStartedActivity().getDataString());

        Settings.setAdBlocked(app, true);
        MenuScreen bought = Robolectric.buildActivity(MenuScreen.class).setup().get();
        assertFalse(menuItems(bought.findViewById(R.id.applib_sidemenu_list)).contains("Remove ads"));

        // Without FEATURE_SIDEMENU the drawer layout still exists, but it is locked closed.
        MenuScreen.features = BaseActivity.FEATURE_INIT_ADBANNER;
        MenuScreen plain = Robolectric.buildActivity(MenuScreen.class).setup().get();
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
                ((DrawerLayout) plain.findViewById(R.id.applib_drawer_layout)).getDrawerLockMode(GravityCompat.START));
    }

    @Test
    public void turningAnalyticsOffSendsOneLastEventAndNoneAfterIt() {
        final List<String> events = new ArrayList<String>();
        // Swaps the tracker singleton by reflection for one that only records each action, so the
        // test sees every event the screen sends.
        ReflectionHelpers.setStaticField(AppLibTracker.class, "INSTANCE", new AppLibTracker(app) {
            @Override
            public void send(String category, String action, String info, long value) {
                events.add(action);
            }
        });
        ActivityController<MenuScreen> controller = Robolectric.buildActivity(MenuScreen.class).setup();
        Settings.getPrefs(app).edit().putBoolean("AnalyticsOn", false).commit();
        // Over startup, then two pause and stop cycles with the pref off, exactly one event is
        // recorded: AnalyticsOFF.
        controller.pause().stop().restart().resume().pause().stop();
        assertEquals(List.of("AnalyticsOFF"), events);
    }

    @Test
    public void whatsNewShowsUntilAButtonIsPressed() {
        MenuScreen screen = Robolectric.buildActivity(MenuScreen.class).setup().get();
        Intent premium = new Intent("com.example.PREMIUM");
        screen.whatsNew(premium);
        // getLatestDialog returns the last dialog shown, so comparing by identity tells whether a
        // call showed a new one.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("What's new", ((TextView) dialog.findViewById(R.id.dialog_whats_new_title_tv)).getText().toString());
        assertEquals("A faster can to shake.", ((TextView) dialog.findViewById(R.id.dialog_whats_new_desc_tv)).getText().toString());
        assertEquals("Premium", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

        screen.whatsNew(premium);
        // Without a button press, the second call shows a fresh dialog.
        assertTrue("it shows again while no button was pressed", ShadowDialog.getLatestDialog() != dialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("com.example.PREMIUM", shadowOf(screen).getNextStartedActivity().getAction());

        // Once a button has been pressed, a further call shows nothing, so the latest dialog is
        // still the same object.
        Object last = ShadowDialog.getLatestDialog();
        screen.whatsNew(premium);
        assertTrue(ShadowDialog.getLatestDialog() == last);
    }

    @Test
    public void aLocaleChangeReloadsTheOpenScreensInIt() {
        MenuScreen screen = Robolectric.buildActivity(MenuScreen.class).setup().get();
        LocaleUtils.setLocale(new Locale("pl", "PL"));
        // The call switches the app's resource locale and restarts the screen: it finishes, and it
        // starts a new intent for its own class.
        screen.notifyLocleChanged();
        assertEquals("pl", app.getResources().getConfiguration().locale.getLanguage());
        assertTrue(screen.isFinishing());
        assertEquals(MenuScreen.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void musicLoopsWhileTheScreenIsInFrontUnlessMuted() {
        final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
        // The create listener captures every MediaPlayer that is built, so players can be counted
        // across lifecycle steps.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ActivityController<MusicScreen> controller = Robolectric.buildActivity(MusicScreen.class).setup();
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
        assertTrue(players.get(0).isLooping());
        // Pausing releases the looping player, which leaves it in the END state.
        controller.pause();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());

        Settings.getPrefs(app).edit().putBoolean("Mute", true).commit();
        // With Mute set, resuming builds no new player, so the count stays at 1.
        controller.resume();
        assertEquals(1, players.size());
    }

    @Test
    public void withoutPlayServicesTheFallbackPlusOneOpensTheLinkAndSignInNeverSignsIn() {
        MenuScreen.features = BaseActivity.FEATURE_INIT_ADBANNER | BaseActivity.FEATURE_GOOGLE_PLUS;
        ActivityController<MenuScreen> controller = Robolectric.buildActivity(MenuScreen.class).setup();
        MenuScreen screen = controller.get();
        // One second on the looper lets delayed setup run before the button's visibility is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Button plusOne = screen.findViewById(R.id.plusOne);
        assertEquals(View.VISIBLE, plusOne.getVisibility());
        plusOne.performClick();
        assertEquals("https://plus.google.com/", shadowOf(screen).getNextStartedActivity().getDataString());
        // With no active network, the same click opens the offline alert instead of the link.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        plusOne.performClick();
        assertEquals(AlertActivity.ALERT_TYPE_OFFLINE,
                shadowOf(screen).getNextStartedActivity().getByteExtra(AlertActivity.ALERT_TYPE, (byte) -1));

        controller.pause().stop();
        // The default of true makes the assertion fail if the key is missing, so stopping must
        // have written false.
        assertFalse(app.getSharedPreferences("APPLIB_PREFS", 0).getBoolean("GooglePlusLoggedIN", true));
    }

    @Test
    public void anAppCompatScreenStartsThroughTheSplashAndTheBanner() {
        Settings.getPrefs(app).edit().putInt("Feat", 0x8).commit();
        // An ACTION_MAIN intent in CATEGORY_LAUNCHER makes the screen start as the app's entry
        // point, which is the case this test checks with the splash.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, CompatScreen.class);
        CompatScreen screen = Robolectric.buildActivity(CompatScreen.class, launcher).setup().get();
        // While the splash runs, the content is INVISIBLE; 3.7 s later on the looper it is VISIBLE
        // and the banner layout holds one view.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.applib_activity_content).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3700));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.applib_activity_content).getVisibility());
        assertEquals(1, ((RelativeLayout) screen.findViewById(R.id.ad_view_layout)).getChildCount());
        // its receiver takes this app's broadcasts only
        assertEquals(List.of(Context.RECEIVER_NOT_EXPORTED), shadowOf(app).getRegisteredReceivers().stream()
                .filter(r -> r.broadcastReceiver instanceof BaseAppCompatActivity.BaseActivityReceiver).map(r -> r.flags).collect(Collectors.toList()));
    }

    @Test
    public void aSamsungPurchaseAnswersUnpaid() {
        SamsungScreen screen = Robolectric.buildActivity(SamsungScreen.class).setup().get();
        // The banner layout holds one view as soon as setup finishes.
        assertEquals(1, ((RelativeLayout) screen.findViewById(R.id.ad_view_layout)).getChildCount());
        // The purchase reaches the failure callback, so ads stay on and no activity is started.
        screen.buy("remove_ads");
        assertEquals(List.of("failed"), screen.purchases);
        assertFalse(Settings.isAdBlocked(app));
        assertNull(shadowOf(screen).getNextStartedActivity());
        // the server turned no A4U box on, so Back shows none
        screen.onBackPressed();
        assertFalse(ShadowDialog.getLatestDialog() instanceof A4UDialog);
    }
}
