/*
 * Drives the ad SDK's interstitial and banner under Robolectric when no ad is available, and
 * checks the errors and logs they produce. Errors from every interstitial go into one shared
 * queue. The tests poll it with a timeout when the answer comes from off the main thread, and with
 * zero when the error must already be there. Network loss is faked by clearing the shadow
 * ConnectivityManager's active network. The SDK's delayed retries are run by advancing the main
 * looper's clock.
 */
package com.dalvavel.adsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.RelativeLayout;

import com.dalvavel.adsdk.splashscreen.DalvavelError;
import com.dalvavel.adsdk.splashscreen.DalvavelSplashScreen;
import com.dalvavel.adsdk.splashscreen.DalvavelSplashScreenListener;
import com.rennenia.applib.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DalvavelSdkTest {

    private Activity activity;

    @Before
    public void setUp() {
        // Clears the library's statics and restores the network before the activity is built.
        TestSupport.resetLibrary();
        activity = Robolectric.setupActivity(Activity.class);
    }

    private final BlockingQueue<DalvavelError> errors = new LinkedBlockingQueue<DalvavelError>();

    /** An interstitial as BaseActivity makes it; the errors reported to its listener go to errors. */
    private DalvavelSplashScreen interstitial() {
        // Any success fails the test; every request here must end in an error.
        return new DalvavelSplashScreen(activity, "vm-pub", new DalvavelSplashScreenListener() {
            @Override
            public void onLoadRequestComplete(DalvavelSplashScreen sender) {
                fail("the server has no ad");
            }

            @Override
            public void onLoadRequestError(DalvavelSplashScreen sender, DalvavelError error) {
                errors.add(error);
            }
        }, false, false, false);
    }

    @Test
    public void interstitialReportsTheServersMissingAdAndAMissingNetwork() throws Exception {
        // shown before it has an ad, it shows nothing
        interstitial().show();
        // No ad has been loaded yet, so no dialog was created.
        assertNull(ShadowDialog.getLatestDialog());

        interstitial().requestAd();
        // Waits up to 10 s, since the server answer arrives from background work.
        assertEquals(DalvavelError.SERVER_ANSWER_IS_INCORRECT, errors.poll(10, TimeUnit.SECONDS));

        ConnectivityManager network = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        interstitial().requestAd();
        // Zero wait: the offline error must already be queued when requestAd returns.
        assertEquals(DalvavelError.NO_INTERNET_CONNECTION, errors.poll(0, TimeUnit.SECONDS));
        // it asks again every 30 s while offline, and once the network is back the server answers
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(DalvavelError.NO_INTERNET_CONNECTION, errors.poll(0, TimeUnit.SECONDS));
        shadowOf(network).setActiveNetworkInfo(online);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(DalvavelError.SERVER_ANSWER_IS_INCORRECT, errors.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void bannerAsksForAnAdAndShowsNothingWithoutOne() throws Exception {
        RelativeLayout layout = new RelativeLayout(activity);
        activity.setContentView(layout);
        AdDisplay banner = new AdDisplay(activity, "vm-pub", SetAdSize.XX_LARGE);
        layout.addView(banner);

        // The banner's request runs on another thread, so the test polls the SDK's log for up to
        // 10 s instead of idling a looper.
        long deadline = System.currentTimeMillis() + 10000;
        while (ShadowLog.getLogsForTag("Dalvavel - Create Thread").isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals("Parse Error! Scheduling re-download after 30 seconds.",
                ShadowLog.getLogsForTag("Dalvavel - Create Thread").get(0).msg);
        // Runs whatever the SDK posted to the main thread, so that a view added there would be
        // counted below.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, banner.getChildCount());
    }
}
