package com.rennenia.shakingsoda;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rennenia.appsserver.AppsServer;
import com.rennenia.shakingsoda.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app as its users do, from the launcher, on Robolectric's Android, with the apps
 * server stand-in up. The first start syncs the app's own record, the second the apps it offers,
 * and the third shows what the server turned on: the splash and the front offer, then the A4U box
 * on back. The labels on the screen are printed after each step, and the last screen is written
 * to target/screen.png. Not part of the test command: mvn -B test -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void start() throws Exception {
        AppsServer server = AppsServer.start();
        // Stopping in finally frees port 443 even when a step throws.
        try {
            Device.prepare(app);
            ActivityController<MainActivity> controller = null;
            for (int start = 1; start <= 3; start++) {
                // The earlier start is paused, stopped and destroyed first, as when the user
                // leaves it; the first start has none.
                if (controller != null) {
                    controller.pause().stop().destroy();
                }
                controller = Robolectric.buildActivity(MainActivity.class, Device.launcherIntent(app)).setup();
                pass(6000);
                System.out.println("Start " + start + ":");
                printScreen(controller.get());
            }
            // the player closes the offer and presses back on the menu
            ShadowDialog.getLatestDialog().onBackPressed();
            pass(1000);
            controller.get().onBackPressed();
            pass(1000);
            System.out.println("Back on the main menu:");
            printScreen(controller.get());
            System.out.println("Screen written to " + writeScreen(controller.get()).getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    /** Time passes on the screen and for the work the app does in the background. */
    private static void pass(long ms) throws InterruptedException {
        // Real waits and looper idling alternate in 100 ms steps, so background results posted
        // during a wait run before more looper time passes; 150 ms rounds up to 200.
        for (long step = 0; step < ms; step += 100) {
            new CountDownLatch(1).await(100, TimeUnit.MILLISECONDS);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed; only a showing one counts.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static void printScreen(Activity activity) {
        printLabels(activity.getWindow().getDecorView());
        Dialog dialog = shownDialog();
        if (dialog != null) {
            Class<?> kind = dialog.getClass();
            // Anonymous subclasses have an empty simple name; the nearest named superclass is
            // printed instead.
            while (kind.getSimpleName().isEmpty()) {
                kind = kind.getSuperclass();
            }
            System.out.println("  over it, " + kind.getSimpleName() + ":");
            printLabels(dialog.getWindow().getDecorView());
        }
    }

    private static void printLabels(View view) {
        // isShown is false when this view or an ancestor is hidden, so hidden subtrees print
        // nothing.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  [" + ((TextView) view).getText() + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printLabels(group.getChildAt(i));
            }
        }
    }

    /** The screen and the dialog over it, if any. */
    private static File writeScreen(Activity activity) throws Exception {
        View screen = activity.getWindow().getDecorView();
        // createBitmap throws when the decor view has zero width or height, as before layout.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        screen.draw(canvas);
        Dialog dialog = shownDialog();
        // The dialog is drawn last, on top, from the canvas's unmoved top-left corner.
        if (dialog != null) {
            dialog.getWindow().getDecorView().draw(canvas);
        }
        // Relative to the working directory; target must exist, or FileOutputStream throws.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }
}
