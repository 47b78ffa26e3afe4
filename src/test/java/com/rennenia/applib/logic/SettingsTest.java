package com.rennenia.applib.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.rennenia.applib.TestSupport;
import com.rennenia.applib.billing.BillingHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Application app;
    private Activity host;

    @Before
    public void setUp() {
        TestSupport.resetLibrary();
        app = RuntimeEnvironment.getApplication();
        host = Robolectric.setupActivity(Activity.class);
    }

    @Test
    public void countingTriggerFiresOnEveryNthCallUntilSwitchedOff() {
        List<Boolean> fired = new ArrayList<Boolean>();
        for (int i = 0; i < 6; i++) {
            fired.add(Settings.countingTrigger(app, "tag", 3));
        }
        assertEquals(List.of(false, false, true, false, false, true), fired);
        assertTrue("tags count apart", Settings.countingTrigger(app, "other", 1));
        Settings.setCountingTriggerOn(app, "tag", false);
        for (int i = 0; i < 3; i++) {
            assertFalse(Settings.countingTrigger(app, "tag", 3));
        }
    }

    @Test
    public void billingOnThisHostTakesItsBillingOffPath() {
        BillingHelper billing = new BillingHelper(host, AppLibConfig.getInstance(app).getBillingConfig());
        assertFalse(billing.isBillingSupported());
        billing.bindService();
        billing.launchPurchaseFlowAdBlock();
        billing.flagEndAsync();
        assertFalse(billing.handleActivityResult(10001, Activity.RESULT_OK, new Intent()));
        billing.unbindService();
        assertNull("no alert: Google Play services are missing here, not outdated", shadowOf(host).getNextStartedActivity());
    }
}
