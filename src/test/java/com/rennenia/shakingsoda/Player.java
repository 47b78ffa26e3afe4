package com.rennenia.shakingsoda;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Looper;
import android.widget.TextView;

import com.rennenia.shakingsoda.activity.GameActivity;

import org.robolectric.shadows.SensorEventBuilder;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Plays GameActivity the way a player does: the phone's accelerometer readings go to the
 * listener the game registered, and time passes on the clock the game's thread keeps.
 */
public class Player {

    private final GameActivity game;
    private final SensorManager sensors;
    private final Sensor accelerometer;
    /**
     * Flips sign on each reading, so readings go -8, 8, -8, each 16 from the last, across shake
     * calls too.
     */
    private float x = 8;
    /**
     * Threads in GameActivity code when this Player is made; a clock started earlier is never
     * counted by clockThreads.
     */
    private final List<Thread> earlierClocks = clocks();

    public Player(GameActivity game) {
        this.game = game;
        this.sensors = (SensorManager) game.getSystemService(Context.SENSOR_SERVICE);
        this.accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    public void tilt(float x, float y) {
        SensorEvent event = SensorEventBuilder.newBuilder(accelerometer, new float[]{x, y, 9.81f}).build();
        shadowOf(sensors).sendSensorEventToListeners(event);
    }

    /** Swings from side to side: every reading after the first moves 16 from the last. */
    public void shake(int readings) {
        for (int i = 0; i < readings; i++) {
            x = -x;
            tilt(x, 0);
        }
    }

    /** Real time passes for the game's clock thread, then its ticks reach the screen. */
    public void waitMs(long ms) throws InterruptedException {
        // Nobody counts this latch down, so await is a plain wait of ms of real time.
        new CountDownLatch(1).await(ms, TimeUnit.MILLISECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long ms) {
        // Moves only the main looper's clock: posts due within ms run, and no real time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Shakes the bar full (400 units) and waits out the explosion; the score form is up. */
    public void fillTheCan() throws InterruptedException {
        for (int i = 0; i < 4; i++) {
            shake(100);
            waitMs(30);
        }
        shake(5);
        idleFor(3500);
    }

    public String text(int id) {
        return ((TextView) game.findViewById(id)).getText().toString();
    }

    private static List<Thread> clocks() {
        // Matching by prefix also catches GameActivity's inner and anonymous classes, such as
        // GameActivity$1.
        return Thread.getAllStackTraces().entrySet().stream().filter(thread -> Arrays.stream(thread.getValue())
                .anyMatch(frame -> frame.getClassName().startsWith(GameActivity.class.getName())))
                .map(Map.Entry::getKey).collect(Collectors.toList());
    }

    /** The live threads that run this game's clock loop; clocks of earlier games are left out. */
    public long clockThreads() {
        return clocks().stream().filter(thread -> !earlierClocks.contains(thread)).count();
    }

    /** "mm:ss:hh" as hundredths of a second. */
    public static int hundredths(String clock) {
        String[] parts = clock.split(":");
        // "01:02:03" gives (1 * 60 + 2) * 100 + 3 = 6203; missing parts or non-numbers throw.
        return (Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1])) * 100 + Integer.parseInt(parts[2]);
    }
}
