/*
 * Drives each alert kind that Settings can request through a real AlertActivity under Robolectric.
 * The host activity makes the request, alert() takes the intent it started and builds the alert
 * from it, and the test clicks the alert's buttons. Assertions then read the title, the next
 * started activity, the library preferences and the application's sent broadcasts, which are how
 * an alert reports back to the screen that opened it. Each test starts from a reset library and a
 * fresh host activity.
 */
package com.rennenia.applib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennenia.applib.R;
import com.rennenia.applib.TestSupport;
import com.rennenia.applib.billing.BillingHelper;
import com.rennenia.applib.logic.AppLibConfig;
import com.rennenia.applib.logic.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlertActivityTest {

    private Application app;
    private Activity host;

    @Before
    public void setUp() {
        TestSupport.resetLibrary();
        app = RuntimeEnvironment.getApplication();
        host = Robolectric.setupActivity(Activity.class);
    }

    /** Opens the alert the last Settings call asked for. */
    private ActivityController<AlertActivity> alert() {
        // Takes the next intent off the host's started-activity queue, so each call uses up one
        // request; the class-name check fails early if Settings started something other than the
        // alert.
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(AlertActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs create, start and resume, so the alert's views exist before the caller
        // looks them up.
        return Robolectric.buildActivity(AlertActivity.class, intent).setup();
    }

    private static String title(Activity alert) {
        return ((TextView) alert.findViewById(R.id.alert_applib_title_label)).getText().toString();
    }

    private List<String> broadcasts() {
        List<String> actions = new ArrayList<String>();
        // Collects every broadcast the application sent during this test, in order, so tests can
        // compare against an exact list.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    @Test
    public void offlineAlertClosesOrOpensTheNetworkSettings() {
        Settings.showAlertOffline(host);
        AlertActivity alert = alert().get();
        assertEquals("You are offline", title(alert));
        alert.findViewById(R.id.applib_alert_offline_positive_button).performClick();
        // One click on the positive button opens the system wireless settings and finishes the
        // alert.
        assertEquals("android.settings.WIRELESS_SETTINGS", shadowOf(alert).getNextStartedActivity().getAction());
        assertTrue(alert.isFinishing());

        // the offline alert opens over any other, as often as it is asked for
        Settings.removeAds(host);
        // Drains the remove-ads request from the queue, so the next alert() call reads the offline
        // request that follows.
        shadowOf(host).getNextStartedActivity();
        Settings.showAlertOffline(host);
        alert = alert().get();
        alert.findViewById(R.id.applib_alert_close_button).performClick();
        assertTrue(alert.isFinishing());
    }

    @Test
    public void removeAdsBuyAsksTheOpenScreenToBuy() {
        Settings.removeAds(host);
        ActivityController<AlertActivity> controller = alert();
        assertEquals("Remove ads", title(controller.get()));
        controller.get().findViewById(R.id.alert_buy_button).performClick();
        assertEquals(List.of(AlertActivity.BUY_ADBLOCK), broadcasts());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void rateUsRatesLaterOrThanks() {
        AppLibConfig config = AppLibConfig.getInstance(app);
        Settings.rateUs(host, "Shaking Soda", config.getMarketLink(), config.getGooglePlayLink(), config.getDeveloperEmail());
        ActivityController<AlertActivity> controller = alert();
        AlertActivity alert = controller.get();
        assertEquals("Rate us", title(alert));
        assertEquals(View.VISIBLE, alert.findViewById(R.id.alert_applib_title_icon).getVisibility());
        // A rate click stores RateAlertState 1, broadcasts RATE_US_CLICKED and opens the market
        // link. The default of -1 keeps a missing key apart from a stored 0.
        alert.findViewById(R.id.applib_rateus_button).performClick();
        assertEquals(1, Settings.getPrefs(app).getInt("RateAlertState", -1));
        assertEquals(List.of(AlertActivity.RATE_US_CLICKED), broadcasts());
        assertEquals("market://details?id=com.rennenia.shakingsoda", shadowOf(alert).getNextStartedActivity().getDataString());
        // Taking the alert through destroy is what lets the next rate-us request start a new
        // alert, as the following block shows.
        controller.pause().stop().destroy();

        // a second rate-us waits until the first is gone
        Settings.rateUs(host, "Shaking Soda", "", "nolink", "");
        controller = alert();
        // While the earlier rate-us alert is still alive, a second request starts nothing, so the
        // host's queue is empty.
        Settings.rateUs(host, "Shaking Soda", "", "nolink", "");
        assertNull(shadowOf(host).getNextStartedActivity());
        // Later resets RateAlertState to 0 and finishes only the alert, without a FINISH_ACTIVITY
        // broadcast to the screen behind it.
        controller.get().findViewById(R.id.applib_rateus_later).performClick();
        assertEquals(0, Settings.getPrefs(app).getInt("RateAlertState", -1));
        assertTrue("the asking screen stays", !broadcasts().contains(AlertActivity.FINISH_ACTIVITY));
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();

        Settings.rateUs(host, "Shaking Soda", "", "nolink", "");
        alert = alert().get();
        // No also stores 1 and then starts a further alert, which is built by hand from its intent
        // so its title and dismiss button can be checked.
        alert.findViewById(R.id.applib_rateus_no).performClick();
        assertEquals(1, Settings.getPrefs(app).getInt("RateAlertState", -1));
        Intent thanks = shadowOf(alert).getNextStartedActivity();
        AlertActivity thanksAlert = Robolectric.buildActivity(AlertActivity.class, thanks).setup().get();
        assertEquals("Thank you!", title(thanksAlert));
        thanksAlert.findViewById(R.id.applib_alert_offline_negative_button).performClick();
        assertTrue(thanksAlert.isFinishing());
    }

    @Test
    public void updatePlayAsksSoftlyOrOnActionAndNoStopsTheReminder() {
        // false gives the soft message; the true call below gives the message that asks the user
        // to update before going on.
        Settings.updatePlay(host, false);
        ActivityController<AlertActivity> controller = alert();
        TextView message = controller.get().findViewById(R.id.applib_rateus_message);
        assertEquals("A newer version of Google Play services is available.", message.getText().toString());
        // The update button opens the market page of the services package.
        controller.get().findViewById(R.id.applib_rateus_button).performClick();
        assertEquals("market://details?id=com.google.android.gms", shadowOf(controller.get()).getNextStartedActivity().getDataString());
        controller.pause().stop().destroy();

        Settings.updatePlay(host, true);
        AlertActivity alert = alert().get();
        message = alert.findViewById(R.id.applib_rateus_message);
        assertEquals("Update Google Play services to go on.", message.getText().toString());
        alert.findViewById(R.id.applib_rateus_no).performClick();
        // After No, countingTrigger on BILLING_NOT_SUPPORTED_TRIGGER answers false, which is how
        // the test observes that the reminder has stopped.
        assertFalse(Settings.countingTrigger(app, BillingHelper.BILLING_NOT_SUPPORTED_TRIGGER, 1));
    }

    private ListView shareList(Activity alert) {
        RelativeLayout content = alert.findViewById(R.id.applib_alert_content);
        // The share list is taken as the first child of the alert's content layout, so this lookup
        // breaks if the layout puts another view before it.
        return (ListView) content.getChildAt(0);
    }

    private void shareTargets() {
        // Registers two activities that accept ACTION_SEND with text/plain, so the share alert has
        // exactly two targets to list.
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        try {
            filter.addDataType("text/plain");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            // The MIME type is a fixed valid string, so the checked exception is rethrown as an
            // assertion and the helper needs no throws clause.
            throw new AssertionError(e);
        }
        for (ComponentName target : new ComponentName[]{new ComponentName("com.example.chat", "com.example.chat.Send"),
                new ComponentName("com.example.mail", "com.example.mail.Compose")}) {
            packages.addActivityIfNotPresent(target);
            packages.addIntentFilterForActivity(target, filter);
        }
    }

    private Intent pick(Activity alert, String packageName) {
        ListView list = shareList(alert);
        // Finds the row by package name rather than by position, so the test does not depend on
        // the order the targets come back in.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((ResolveInfo) list.getAdapter().getItem(i)).activityInfo.packageName.equals(packageName)) {
                // The row view is freshly inflated, and position and id are both i; the click
                // should start the target, which is then read from the alert's queue.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return shadowOf(alert).getNextStartedActivity();
            }
        }
        throw new AssertionError("no share target " + packageName);
    }

    @Test
    public void standardShareListsTheTargetsAndSendsTheStoreLinks() {
        shareTargets();
        AppLibConfig config = AppLibConfig.getInstance(app);
        Settings.shareAll(host, "Shaking Soda", config.getGooglePlayLink(), config.getSamsungAppsLink(),
                config.getAppStoreLink(), config.getWindowsPhoneLink());
        AlertActivity alert = alert().get();
        assertEquals("Share", title(alert));
        // Two rows, one for each target that shareTargets registered.
        assertEquals(2, shareList(alert).getAdapter().getCount());

        Intent sent = pick(alert, "com.example.chat");
        assertEquals("com.example.chat.Send", sent.getComponent().getClassName());
        String text = sent.getStringExtra(Intent.EXTRA_TEXT);
        // The text must start with the invitation and include the store line built from the
        // config's link, while the other store's line is absent.
        assertTrue(text, text.startsWith("Try Shaking Soda, a great app!")
                && text.contains("Google Play: https://play.google.com/store/apps/details?id=com.rennenia.shakingsoda")
                && !text.contains("Samsung"));
        assertEquals(List.of(AlertActivity.SHARE_APP_SELECTED), broadcasts());
    }

    @Test
    public void customShareSendsTheMessageOrTheMail() {
        shareTargets();
        // share takes a title, a message, a mail subject and an HTML body. The chat target gets
        // the plain message, and the mail target gets the subject and the body.
        Settings.share(host, "Share your time", "I did it in 00:12:34", "Shaking Soda", "My <b>time</b>");
        ActivityController<AlertActivity> controller = alert();
        assertEquals("Share your time", title(controller.get()));
        assertEquals("I did it in 00:12:34", pick(controller.get(), "com.example.chat").getStringExtra(Intent.EXTRA_TEXT));
        Intent mail = pick(controller.get(), "com.example.mail");
        assertEquals("Shaking Soda", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The mail body is read as a CharSequence, and its string form holds the words without the
        // HTML tags.
        assertEquals("My time", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
    }
}
