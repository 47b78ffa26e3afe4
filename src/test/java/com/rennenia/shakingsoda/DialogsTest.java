/*
 * Opens two of the main menu's dialogs by clicking their buttons and checks what they show. One is
 * the high-score board, read from the SCORES1 preferences. The other is the about box, with its
 * version, a mail composer started through a chooser, and its close button. setUp resets the
 * library and holds async tasks, so background work queued by the launch stays held during these
 * checks.
 */
package com.rennenia.shakingsoda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.rennenia.applib.TestSupport;
import com.rennenia.shakingsoda.activity.MainActivity;
import com.rennenia.shakingsoda.dialog.AboutUsDialog;
import com.rennenia.shakingsoda.dialog.HiScoresDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    private MainActivity activity;

    @Before
    public void setUp() {
        TestSupport.resetLibrary();
        TestSupport.holdAsyncTasks();
        activity = Robolectric.buildActivity(MainActivity.class, Device.launcherIntent(RuntimeEnvironment.getApplication()))
                .setup().get();
    }

    private Dialog open(int button) {
        // Returns the most recently shown dialog, which assumes the click opens one at once; if
        // the click opened none, an older dialog or null comes back.
        activity.findViewById(button).performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void highScoreBoardShowsRankedFormattedTimesAndBlankEmptySlots() {
        // Only two slots are filled, so slot 3 must show a bare rank and an empty time.
        activity.getSharedPreferences("SCORES1", Context.MODE_PRIVATE).edit()
                .putString("player1", "Ann").putFloat("score1", 1234f)
                .putString("player2", "Bob").putFloat("score2", 654321f)
                .apply();

        Dialog dialog = open(R.id.high_score);
        assertTrue(dialog instanceof HiScoresDialog);

        assertEquals("1.Ann", text(dialog, R.id.score_1));
        // Scores are stored in hundredths of a second: 1234 is 12.34 s, shown as 00:12:34.
        assertEquals("00:12:34", text(dialog, R.id.acualscore_1));
        // 6543.21 s: the hour is dropped, 49 minutes 3.21 s remain
        assertEquals("49:03:21", text(dialog, R.id.acualscore_2));
        assertEquals("3.", text(dialog, R.id.score_3));
        assertEquals("", text(dialog, R.id.acualscore_3));
    }

    @Test
    public void aboutUsShowsVersionMailsTheDeveloperAndCloses() {
        Dialog dialog = open(R.id.about_us);
        assertTrue(dialog instanceof AboutUsDialog);

        assertEquals("Version 1.0.1", text(dialog, R.id.about_version));

        // The mail goes through a chooser, so the started intent wraps the ACTION_SEND intent in
        // EXTRA_INTENT.
        dialog.findViewById(R.id.about_email_exa).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertEquals(activity.getString(R.string.mail_addr), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // Only the fixed labels of the body are checked, because the values after Version and
        // Model vary.
        assertTrue(body, body.contains("APP: Shaking Soda v.1.0\nVersion: ") && body.contains("\nModel: "));

        dialog.findViewById(R.id.about_us_close).performClick();
        assertFalse(dialog.isShowing());
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
