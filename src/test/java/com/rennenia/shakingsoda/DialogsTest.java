package com.rennenia.shakingsoda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.rennenia.shakingsoda.dialog.AboutUsDialog;
import com.rennenia.shakingsoda.dialog.HiScoresDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    private final Activity activity = Robolectric.setupActivity(Activity.class);

    @Test
    public void highScoreBoardShowsRankedFormattedTimesAndBlankEmptySlots() {
        activity.getSharedPreferences("SCORES1", Context.MODE_PRIVATE).edit()
                .putString("player1", "Ann").putFloat("score1", 1234f)
                .putString("player2", "Bob").putFloat("score2", 654321f)
                .apply();

        HiScoresDialog dialog = new HiScoresDialog(activity);
        dialog.show();

        assertEquals("1.Ann", text(dialog, R.id.score_1));
        assertEquals("00:12:34", text(dialog, R.id.acualscore_1));
        // 6543.21 s: the hour is dropped, 49 minutes 3.21 s remain
        assertEquals("49:03:21", text(dialog, R.id.acualscore_2));
        assertEquals("3.", text(dialog, R.id.score_3));
        assertEquals("", text(dialog, R.id.acualscore_3));
    }

    @Test
    public void aboutUsShowsVersionMailsTheDeveloperAndCloses() {
        AboutUsDialog dialog = new AboutUsDialog(activity);
        dialog.show();

        assertEquals("Version 1.0.1", text(dialog, R.id.about_version));

        dialog.findViewById(R.id.about_email_exa).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertEquals(activity.getString(R.string.mail_addr), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains("APP: Shaking Soda v.1.0\nVersion: ") && body.contains("\nModel: "));

        dialog.findViewById(R.id.about_us_close).performClick();
        assertFalse(dialog.isShowing());
    }

    private static String text(android.app.Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
