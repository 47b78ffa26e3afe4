package com.rennenia.shakingsoda;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.rennenia.shakingsoda.activity.MainActivity;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

/**
 * The device's part under Robolectric: what a phone has and the test host lacks.
 */
public final class Device {

    private Device() {
    }

    /** An accelerometer, and the length of the fizz sound for the media player. */
    public static void prepare(Context context) {
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // The sensor is added only when it is missing, so calling prepare twice never gives two
        // accelerometers.
        if (sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        }
        // ShadowMediaPlayer needs info registered for a data source before that source is used.
        // Here it is 300 ms long with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + context.getPackageName() + "/" + R.raw.fizz),
                new ShadowMediaPlayer.MediaInfo(300, 0));
    }

    /** What the home screen sends when the app's icon is tapped. */
    public static Intent launcherIntent(Context context) {
        // setClass makes the intent explicit, so it resolves to MainActivity without a manifest
        // lookup.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(context, MainActivity.class);
    }
}
