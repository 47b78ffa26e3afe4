package com.rennenia.shakingsoda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.rennenia.applib.TestSupport;
import com.rennenia.applib.logic.Settings;
import com.rennenia.shakingsoda.activity.GameActivity;
import com.rennenia.shakingsoda.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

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
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        return menu;
    }

    @Test
    public void aLauncherStartShowsTheMainMenuAndCountsTheLaunch() {
        MainActivity menu = launch();
        assertTrue(menu.findViewById(R.id.start).isShown());
        assertTrue(menu.findViewById(R.id.shop).isShown());
        assertEquals(1, Settings.getPrefs(app).getInt(MainActivity.APP_OPEN_TIME, 0));
        long firstEnter = Settings.getPrefs(app).getLong(MainActivity.APP_FIRST_ENTER_TIME, 0);
        assertTrue(firstEnter > 0);

        launch();
        assertEquals(2, Settings.getPrefs(app).getInt(MainActivity.APP_OPEN_TIME, 0));
        assertEquals(firstEnter, Settings.getPrefs(app).getLong(MainActivity.APP_FIRST_ENTER_TIME, 0));
    }

    @Test
    public void startOpensTheGameWithItsClockAtZeroAndItsBarEmpty() {
        MainActivity menu = launch();
        menu.findViewById(R.id.start).performClick();
        Intent game = shadowOf(menu).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());

        GameActivity round = Robolectric.buildActivity(GameActivity.class, game).setup().get();
        assertEquals("00:00:00", ((TextView) round.findViewById(R.id.text)).getText().toString());
        assertEquals(0, round.findViewById(R.id.progressbar).getLayoutParams().height);
        assertEquals(View.VISIBLE, round.findViewById(R.id.shaketext).getVisibility());
    }

    @Test
    public void backOnTheMainMenuAsksToPressAgainThenLeaves() {
        MainActivity menu = launch();
        menu.onBackPressed();
        assertEquals("Press back again to leave", ShadowToast.getTextOfLatestToast());
        assertFalse(menu.isFinishing());
        menu.onBackPressed();
        assertTrue(menu.isFinishing());
    }
}
