/*
 * Plays rounds through GameActivity, using a Player helper to shake, tilt, wait and fill the can,
 * then checks the bar, clock, score form, saved high scores, dialogs and started activities. setUp
 * prepares the device before the activity is built and keeps the shadow of the media player
 * created, so the fizz sound's state can be checked. High scores live in SCORES1 as playerN and
 * scoreN pairs, with times in hundredths of a second and the best in slot 1. Several tests end by
 * counting clock threads, which shows that restarting, resuming or playing on leaves a single
 * clock running.
 */
package com.rennenia.shakingsoda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.view.View;

import com.rennenia.applib.TestSupport;
import com.rennenia.applib.activity.AlertActivity;
import com.rennenia.shakingsoda.activity.GameActivity;
import com.rennenia.shakingsoda.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameRoundTest {

    private ActivityController<GameActivity> controller;
    private GameActivity game;
    private Player player;
    /**
     * Shadow of the latest MediaPlayer created, set by the create listener in setUp.
     */
    private ShadowMediaPlayer fizz;

    @Before
    public void setUp() {
        TestSupport.resetLibrary();
        TestSupport.holdAsyncTasks();
        Application app = RuntimeEnvironment.getApplication();
        Device.prepare(app);
        // Registered before the activity is built, so the player the activity creates during setup
        // is caught.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> fizz = shadow);
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        game = controller.get();
        player = new Player(game);
    }

    private int bar() {
        // The bar's fill is its layout height in pixels; 0 means empty.
        return game.findViewById(R.id.progressbar).getLayoutParams().height;
    }

    @Test
    public void aRoundFromShakeToScoreForm() throws Exception {
        // Shaking hides the prompt and raises the bar; waiting 100 ms lets the clock move off
        // zero.
        player.shake(11);
        int raised = bar();
        assertTrue(raised > 0);
        assertEquals(View.INVISIBLE, game.findViewById(R.id.shaketext).getVisibility());
        player.waitMs(100);
        String clock = player.text(R.id.text);
        assertNotEquals("00:00:00", clock);

        // calm readings let the bar fall
        player.tilt(0, 0);
        player.tilt(0, 0);
        assertTrue(bar() < raised);

        // Filling the can ends the round: the explosion shows, the fizz plays through and the
        // score form comes up; with no stored scores the round takes place 1.
        player.fillTheCan();
        assertEquals(View.VISIBLE, game.findViewById(R.id.explosion).getVisibility());
        assertEquals("the fizz played to its end", ShadowMediaPlayer.State.PLAYBACK_COMPLETED, fizz.getState());
        assertEquals(View.VISIBLE, game.findViewById(R.id.scorelayout).getVisibility());
        assertEquals("New high score!", player.text(R.id.score));
        assertEquals("Place 1", player.text(R.id.score2));
        // the clock stopped at the round's time; it shows the tick before its count
        assertEquals(Player.hundredths(player.text(R.id.text)) + 1, Player.hundredths(player.text(R.id.score3)));
    }

    private SharedPreferences scores() {
        return game.getSharedPreferences("SCORES1", Context.MODE_PRIVATE);
    }

    private void storeScores(float... times) {
        // Fills slots 1 to n with names p1 to pn and the given times, committed synchronously so
        // the activity reads them at once.
        SharedPreferences.Editor editor = scores().edit();
        for (int i = 0; i < times.length; i++) {
            editor.putString("player" + (i + 1), "p" + (i + 1)).putFloat("score" + (i + 1), times[i]);
        }
        editor.commit();
    }

    private void type(String name) {
        ((EditText) game.findViewById(R.id.name)).setText(name);
    }

    @Test
    public void aPlacedRoundIsSavedAtItsRankUnderTheNameGiven() throws Exception {
        // Slot 1 at 1 hundredth beats any round, while the others at about 1000 s lose to it, so
        // the round lands in place 2.
        storeScores(1, 100000, 100001, 100002, 100003);
        player.fillTheCan();
        int round = Player.hundredths(player.text(R.id.score3));
        assertEquals("Place 2", player.text(R.id.score2));

        // Submitting with an empty name only shows a toast, and the stored board is unchanged.
        game.findViewById(R.id.submit).performClick();
        assertEquals("Enter your name", ShadowToast.getTextOfLatestToast());
        assertEquals("p2", scores().getString("player2", ""));

        // With a name, the round goes in at place 2 and the entries below shift down one slot; p5
        // drops off and slot 5 holds p4's 100002.
        type("Zed");
        game.findViewById(R.id.submit).performClick();
        assertEquals(List.of("p1", "Zed", "p2", "p3", "p4"), List.of(scores().getString("player1", ""),
                scores().getString("player2", ""), scores().getString("player3", ""), scores().getString("player4", ""),
                scores().getString("player5", "")));
        // The saved time equals the shown round time in hundredths, and the zero delta demands an
        // exact float match.
        assertEquals(round, scores().getFloat("score2", 0), 0);
        assertEquals(100002, scores().getFloat("score5", 0), 0);
        // the round placed, so the board shows, and the game is ready for the next round
        Dialog board = ShadowDialog.getLatestDialog();
        assertTrue(board.isShowing());
        assertEquals("2.Zed", ((TextView) board.findViewById(R.id.score_2)).getText().toString());
        assertEquals(View.INVISIBLE, game.findViewById(R.id.scorelayout).getVisibility());
        assertEquals(0, bar());
    }

    @Test
    public void aSlowerRoundThanTheFiveBestSavesNothingAndRestarts() throws Exception {
        // Times of 1 to 5 hundredths beat any real round, so the form offers Restart and hides the
        // name field.
        storeScores(1, 2, 3, 4, 5);
        player.fillTheCan();
        assertEquals("No high score this time", player.text(R.id.score));
        assertEquals("Restart", ((Button) game.findViewById(R.id.submit)).getText().toString());
        assertEquals(View.GONE, game.findViewById(R.id.name).getVisibility());

        // Restart clears the form, shows the shake prompt and resets the clock, and leaves the
        // stored board as it was.
        game.findViewById(R.id.submit).performClick();
        assertEquals(View.INVISIBLE, game.findViewById(R.id.scorelayout).getVisibility());
        assertEquals(View.VISIBLE, game.findViewById(R.id.shaketext).getVisibility());
        assertEquals("00:00:00", player.text(R.id.text));
        assertEquals("p2", scores().getString("player2", ""));
        assertEquals(5, scores().getFloat("score5", 0), 0);
        player.shake(30);
        player.waitMs(50);
        assertEquals("the next round keeps one clock", 1, player.clockThreads());
    }

    @Test
    public void shareSavesTheRoundThenOpensTheShareAlertWithItsTime() throws Exception {
        // Sharing first saves the round under the typed name, here into slot 1 of an empty board,
        // and only then starts the alert.
        player.fillTheCan();
        String time = player.text(R.id.score3);
        type("Ann");
        game.findViewById(R.id.sharebutton).performClick();
        assertEquals("Ann", scores().getString("player1", ""));

        Intent alert = shadowOf(game).getNextStartedActivity();
        assertEquals(AlertActivity.class.getName(), alert.getComponent().getClassName());
        assertEquals(AlertActivity.ALERT_TYPE_SHARE_CUSTOM, alert.getByteExtra(AlertActivity.ALERT_TYPE, (byte) -1));
        // The share message embeds the round time exactly as the score form showed it.
        assertEquals("Shaking Soda\nI filled the soda can in\n\n" + time + " (min:s:1/100 s) - can you beat me?",
                alert.getStringExtra(AlertActivity.SHARE_DEF_MESSAGE));
        assertTrue(alert.getStringExtra(AlertActivity.SHARE_GMAIL_MESSAGE).contains(time));

        // back out of the alert, resume and play the next round: one clock runs
        controller.pause().resume();
        click(ShadowDialog.getLatestDialog(), R.id.resume);
        player.shake(30);
        player.waitMs(50);
        assertEquals(1, player.clockThreads());
    }

    @Test
    public void theHighScoreButtonShowsTheBoardAndHoldsTheClock() throws Exception {
        // A single stored score of 1234 hundredths, which the board shows as 00:12:34.
        storeScores(1234);
        player.shake(20);
        player.waitMs(1000);
        String shown = player.text(R.id.text);
        game.findViewById(R.id.high_score).performClick();
        Player.idleFor(0);
        Dialog board = ShadowDialog.getLatestDialog();
        assertTrue(board.isShowing());
        assertEquals("00:12:34", ((TextView) board.findViewById(R.id.acualscore_1)).getText().toString());
        int bar = bar();
        String held = player.text(R.id.text);
        // While the board is open, shaking changes neither the clock text nor the bar, so the
        // round is held.
        player.shake(20);
        player.waitMs(50);
        assertEquals(held, player.text(R.id.text));
        assertEquals(bar, bar());

        // The same button closes the board; the clock is checked only after a new shake.
        game.findViewById(R.id.high_score).performClick();
        Player.idleFor(0);
        assertFalse(board.isShowing());
        player.shake(2);
        // Runs main-looper tasks one by one until the clock leaves zero, bounded by 2 s of
        // wall-clock time, so a stuck clock fails the assertion instead of hanging.
        for (long deadline = System.currentTimeMillis() + 2000; player.text(R.id.text).equals("00:00:00")
                && System.currentTimeMillis() < deadline; ) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // the clock goes on from where it stood when the board was asked for (one tick past the
        // time shown), not from zero; the ticks that reached the screen while the board was being
        // built are taken back
        assertEquals(Player.hundredths(shown) + 1, Player.hundredths(player.text(R.id.text)));
    }

    /**
     * Clicks a dialog button, then calls Player.idleFor(0), and returns the same dialog so callers
     * can check isShowing.
     */
    private Dialog click(Dialog dialog, int button) {
        dialog.findViewById(button).performClick();
        Player.idleFor(0);
        return dialog;
    }

    @Test
    public void restartAsksFirstAndQuitAsksFirst() throws Exception {
        player.shake(30);
        player.waitMs(50);
        // Restart asks first: No closes the question and the round goes on from its time.
        game.findViewById(R.id.restartbutton).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertFalse(click(ask, R.id.no).isShowing());
        player.shake(2);
        player.waitMs(50);
        assertNotEquals("no resumes the round", "00:00:00", player.text(R.id.text));

        game.findViewById(R.id.restartbutton).performClick();
        // Yes restarts the round, with the clock back at 00:00:00 and the bar empty.
        click(ShadowDialog.getLatestDialog(), R.id.yes);
        assertEquals("00:00:00", player.text(R.id.text));
        assertEquals(0, bar());

        player.shake(30);
        // Back mid-round asks to quit; No keeps the activity running, and Yes finishes it.
        game.onBackPressed();
        Dialog quit = ShadowDialog.getLatestDialog();
        assertTrue(quit.isShowing());
        click(quit, R.id.no);
        assertFalse(game.isFinishing());
        player.shake(2);
        player.waitMs(50);
        assertEquals("play on keeps one clock", 1, player.clockThreads());
        game.onBackPressed();
        click(ShadowDialog.getLatestDialog(), R.id.yes);
        assertTrue(game.isFinishing());
    }

    @Test
    public void comingBackMidRoundOffersResumeRestartAndQuit() throws Exception {
        player.shake(30);
        int bar = bar();

        // Each pause and resume mid-round brings up a dialog; resume keeps the bar where it stood.
        controller.pause().resume();
        click(ShadowDialog.getLatestDialog(), R.id.resume);
        assertEquals(bar, bar());
        player.shake(2);
        player.waitMs(50);
        assertEquals("resuming keeps one clock", 1, player.clockThreads());

        controller.pause().resume();
        // Restart from that dialog zeroes the bar and the clock.
        click(ShadowDialog.getLatestDialog(), R.id.restart);
        assertEquals(0, bar());
        assertEquals("00:00:00", player.text(R.id.text));

        controller.pause().resume();
        // Quit starts MainActivity and finishes the game.
        click(ShadowDialog.getLatestDialog(), R.id.quit);
        assertEquals(MainActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        assertTrue(game.isFinishing());
    }

    @Test
    public void everySecondGameOverAsksForAnInterstitialWithTheLoader() throws Exception {
        View loader = game.findViewById(R.id.loader_view);
        player.fillTheCan();
        // The first game over leaves the loader hidden, because the ad is asked for only on the
        // second.
        assertEquals(View.GONE, loader.getVisibility());
        type("Ann");
        game.findViewById(R.id.submit).performClick();
        // a touch on the board puts it away
        ShadowDialog.getLatestDialog().findViewById(R.id.scorelayout)
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        Player.idleFor(0);

        // Four strong shakes and a smaller one end a second round.
        for (int i = 0; i < 4; i++) {
            player.shake(100);
            player.waitMs(30);
        }
        player.shake(5);
        // when the score form comes up, the interstitial is asked for with the loader up...
        for (long deadline = System.currentTimeMillis() + 10000; loader.getVisibility() != View.VISIBLE
                && System.currentTimeMillis() < deadline; ) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(View.VISIBLE, loader.getVisibility());
        // ...and the ad network's answer, no ad, closes it
        Player.idleFor(0);
        assertEquals(View.GONE, loader.getVisibility());
        assertEquals(View.VISIBLE, game.findViewById(R.id.scorelayout).getVisibility());
    }
}
