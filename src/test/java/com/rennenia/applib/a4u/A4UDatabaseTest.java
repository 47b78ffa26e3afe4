/*
 * Checks A4UDatabase end to end, using JSON sync answers stored through TestSupport: availability,
 * localized app cards, action reports, and replacement by a newer sync. It also checks the
 * three-hex-digit id encoding of AppDescription. Records with id plus 4096 (4114 for 18, 4116 for
 * 20) carry an app's store link in their description. A card is built only for an app whose
 * picture is stored.
 */
package com.rennenia.applib.a4u;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.rennenia.applib.TestSupport;
import com.rennenia.applib.recom.Action;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


@RunWith(RobolectricTestRunner.class)
public class A4UDatabaseTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private void sync(String json) throws Exception {
        TestSupport.storeSync(context, json);
    }

    private void picture(int id) throws Exception {
        TestSupport.storePicture(context, id);
    }

    @Test
    public void keepsWhatASyncStoresAndGivesItBackAsTheScreensReadIt() throws Exception {
        // App 18 arrives with two ad rows and its link record 4114, which is 18 + 4096.
        sync("{\"app\":{\"AppId\":18,\"Package\":\"com.rennenia.shakingsoda\",\"Version\":\"3\"},"
                + "\"ads\":[{\"AdProvider\":\"AM\",\"AdType\":\"BA\",\"PubId\":\"ca-app-pub-1\",\"timeout\":9000},"
                + "{\"AdProvider\":\"VM\",\"AdType\":\"IN\",\"PubId\":\"vm-2\",\"timeout\":5000}],"
                + "\"trans\":[{\"AppId\":18,\"Lang\":\"EN\",\"Title\":\"Soda\",\"Description\":\"Shake\",\"AppList\":\"01401f012\"},"
                + "{\"AppId\":4114,\"Lang\":\"EN\",\"Title\":\"\",\"Description\":\"\",\"AppList\":\"014\"}]}");
        sync("{\"app\":{\"AppId\":20,\"Package\":\"com.example.ruler\",\"Version\":\"2\"},"
                + "\"trans\":[{\"AppId\":20,\"Lang\":\"EN\",\"Title\":\"Ruler\",\"Description\":\"Measure\",\"AppList\":\"\"},"
                + "{\"AppId\":20,\"Lang\":\"PL\",\"Title\":\"Linijka ł\",\"Description\":\"Mierz\",\"AppList\":\"\"},"
                + "{\"AppId\":4116,\"Lang\":\"EN\",\"Title\":\"\",\"Description\":\"market://details?id=com.example.ruler\",\"AppList\":\"\"}]}");
        picture(20);
        picture(20 + 4096);

        // True only when every id asked for has data; 31 was never synced, so {20, 31} gives
        // false.
        assertEquals(true, A4UDatabase.isAppsDataAvailable(context, new int[]{20}));
        assertEquals(false, A4UDatabase.isAppsDataAvailable(context, new int[]{20, 31}));

        // The locale pl_PL picks the PL translation, and the link comes from the description of
        // record 4116.
        App4You polish = A4UDatabase.getApp(context, 20, (byte) 0, "pl_PL");
        assertEquals("Linijka ł", polish.appName);
        assertEquals("market://details?id=com.example.ruler", polish.appLink);
        assertEquals("com.example.ruler", polish.getPackageFromLink());
        // There is no DE translation, so the EN one is used.
        assertEquals("Ruler", A4UDatabase.getApp(context, 20, (byte) 0, "de").appName);
        // Store flag 1 rewrites the market link into the samsungapps form for the same package.
        assertEquals("samsungapps://ProductDetail/com.example.ruler", A4UDatabase.getApp(context, 20, (byte) 1, "EN").appLink);
        assertNull("no picture, no card", A4UDatabase.getApp(context, 18, (byte) 0, "EN"));

        A4UDatabase.report(context, 11, "DISPLAY", "com.example.ruler");
        Action[] actions = A4UDatabase.getActionReport(context);
        assertEquals(1, actions.length);
        assertEquals(11, actions[0].method);
        assertEquals("DISPLAY", actions[0].action);
        assertEquals("com.example.ruler", actions[0].packa);
        A4UDatabase.clearReports(context);
        // With no reports left, the result is null, not an empty array.
        assertNull(A4UDatabase.getActionReport(context));

        // a newer sync of the same app replaces its row and its translations
        sync("{\"app\":{\"AppId\":20,\"Package\":\"com.example.ruler\",\"Version\":\"4\"},"
                + "\"trans\":[{\"AppId\":20,\"Lang\":\"EN\",\"Title\":\"Ruler 2\",\"Description\":\"d\",\"AppList\":\"\"}]}");
        // Version 4 replaces 2. The PL title is gone, so PL now falls back to the new EN title.
        assertEquals(4, A4UDatabase.getAppVersion(context, 20));
        assertEquals("Ruler 2", A4UDatabase.getApp(context, 20, (byte) 0, "PL").appName);
    }

    @Test
    public void appIdsTravelAsThreeHexDigits() {
        // Lowercase hex padded to three digits: 20 is 0x14, written as 014.
        assertEquals("014", AppDescription.getID(20));
        assertEquals("00f", AppDescription.getID(15));
        assertEquals("fff", AppDescription.getID(4095));
        // Parsing reads only the first three characters; a shorter string gives 0.
        assertEquals(4095, AppDescription.getID("fffabc"));
        assertEquals(0, AppDescription.getID("ff"));
        // The string is cut into three-digit ids, and the given id (here 20) is left out; an empty
        // result or an empty string gives null.
        assertArrayEquals(new int[]{15, 4095}, AppDescription.getIDs("00f014fff", 20));
        assertNull(AppDescription.getIDs("014", 20));
        assertNull(AppDescription.getIDs("", 20));
    }
}
