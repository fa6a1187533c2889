/*
 * Test helpers that play the device's part around the app. `onAir` writes the channels on air to a
 * temporary file, publishes its path as the system property `tdmb.air`, and deletes the saved
 * channel file. `launch` starts `DMBPlayer` with the choreographer paused and a created video
 * surface. `runUntil` and `runFor` advance the main looper in 50 ms steps and also sleep for real,
 * so that another thread can run in between. `last` links `launch` to `closeLeftOpen`.
 */
package com.almero.app.tdmb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

/**
 * The phone's part around the app in tests: what is on air, the launcher's start, the video
 * surface that the window system creates, and time passing while the tuner's thread reports.
 */
final class PlayerHost {
    /**
     * This is an absolute path on the file system the tests run on. `onAir` deletes the file so
     * that the app starts with no earlier scan.
     */
    static final File CHANNEL_FILE = new File("/data/misc/dmb/fic_info.db");

    /** The player that the test started last, for closeLeftOpen. */
    private static ActivityController<DMBPlayer> last;

    /**
     * The class has only static helpers, so it is never instantiated.
     */
    private PlayerHost() {
    }

    /** Puts these lines (service|channel|type|level|DLS) on air, and forgets the last scan. */
    static void onAir(String... lines) throws IOException {
        // Each call writes a new file and replaces the property, so only the latest lines are on
        // air. Each line ends with a newline.
        File air = File.createTempFile("air", ".txt");
        air.deleteOnExit();
        try (FileWriter out = new FileWriter(air)) {
            for (String line : lines)
                out.write(line + "\n");
        }
        System.setProperty("tdmb.air", air.getPath());
        // The result of the delete is ignored, so a missing file is simply left missing.
        CHANNEL_FILE.delete();
    }

    /** Starts DMBPlayer from the launcher, as the phone's home screen does, with its surface. */
    static ActivityController<DMBPlayer> launch(Intent intent) {
        // Frames run as time passes, so the app's endless animations take no more than that.
        ShadowChoreographer.setPaused(true);
        ActivityController<DMBPlayer> controller = Robolectric.buildActivity(DMBPlayer.class, intent).setup();
        // The looper is idled for 20 ms so that work posted during setup runs before the window is
        // made visible and the surface is created.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        // The window is marked visible before the surface callbacks run.
        controller.get().getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        createSurface(controller.get());
        return last = controller;
    }

    static ActivityController<DMBPlayer> launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /**
     * Closes the player its own way: finish exits the tuner's controller, whose end finishes the
     * activity; only then does Android destroy it, so the next start gets a new controller.
     */
    static void close(ActivityController<DMBPlayer> controller) {
        DMBPlayer player = controller.get();
        // If the player is already finishing, `finish` is not called again. The `runUntil` result
        // is ignored, so teardown goes on even after its ten seconds run out.
        if (!player.isFinishing())
            player.finish();
        runUntil(player::isFinishing);
        // The controller is destroyed only after the player is finishing, and the 1000 ms that
        // follow let the app's remaining work run.
        controller.pause().stop().destroy();
        runFor(1000);
    }

    /**
     * Closes the player that a failed test left open, with its tuner's controller, so that the
     * next test starts the app anew.
     */
    static void closeLeftOpen() {
        // A player that is already destroyed is not closed again, and `last` is cleared either
        // way.
        if (last != null && !last.get().isDestroyed())
            close(last);
        last = null;
    }

    /** The window system creates the video surface once the screen is shown. */
    static void createSurface(Activity activity) {
        SurfaceView surface = activity.findViewById(R.id.screensurfview);
        // Each registered callback gets `surfaceCreated` exactly once. No `surfaceChanged` call
        // follows.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceCreated(surface.getHolder());
    }

    /** Lets the main looper and the tuner's thread run until the condition holds or 10 s pass. */
    static boolean runUntil(BooleanSupplier condition) {
        // Each of the 200 rounds advances the looper clock by 50 ms and then sleeps 50 ms for
        // real. That gives about 10 s of each, and the condition is tested after every idle.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean())
                return true;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // The interrupt flag is restored, so later sleeps throw at once and the loop keeps
                // running without real waiting.
                Thread.currentThread().interrupt();
            }
        }
        return false;
    }

    static void runFor(long millis) {
        // Time moves in steps of 50 ms, so a duration that is not a multiple of 50 rounds up, for
        // example 20 gives one 50 ms step, and 0 runs nothing.
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** The texts of the shown views, in screen order, then those of the dialog on top. */
    static String screenText(Activity activity) {
        StringBuilder text = new StringBuilder();
        collect(activity.getWindow().getDecorView(), text);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog is checked, and only while it is showing. Its texts follow a
        // "[dialog]" marker.
        if (dialog != null && dialog.isShowing())
            collect(dialog.getWindow().getDecorView(), text.append("[dialog]"));
        return text.toString();
    }

    /** The texts of the shown views under view, in screen order. */
    static String viewText(View view) {
        StringBuilder text = new StringBuilder();
        collect(view, text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        // An invisible or gone view hides its whole subtree. The visibility of the starting view's
        // own ancestors is not checked.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Buttons and edit fields are `TextView` subclasses, so their texts are collected too,
        // each followed by a newline in child-index order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            text.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), text);
    }
}
