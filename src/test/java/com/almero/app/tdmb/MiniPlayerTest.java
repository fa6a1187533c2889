/*
 * End-to-end Robolectric tests of the mini player service `DmbAotPlayer`, together with
 * `DMBPlayer`, driven through `PlayerHost`. Each test puts channels on air, waits for text to
 * appear in a window, and clicks or drags views. Robolectric records a started service but does
 * not create it, so `startedMiniPlayer` takes the recorded intent and builds the service itself.
 * An `@After` hook closes any player a failed test left open, so that the next test starts the app
 * anew.
 */
package com.almero.app.tdmb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.almero.app.tdmb.Dialog.DMBDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The always-on-top mini player (DmbAotPlayer), started as the phone starts it: the player's
 * go-to-mini button or the DMB_START broadcast ask the "alwaysontop" service, and the host
 * creates the service it was asked for.
 */
@RunWith(RobolectricTestRunner.class)
public class MiniPlayerTest {
    /**
     * Fields follow the `onAir` format. Only the third line has a DLS text, "Morning news", which
     * later appears under City FM in the channel info.
     */
    private static final String[] ON_AIR = {
        "Metro DMB|Metro TV|2|4|", "Metro DMB|Metro News|2|3|", "City DMB|City FM|1|4|Morning news"};

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * This runs after every test, pass or fail, and does nothing when the test has already closed
     * its player.
     */
    @After
    public void closeLeftOpen() {
        PlayerHost.closeLeftOpen();
    }

    @Test
    public void goToMiniFromThePlayer() throws Exception {
        PlayerHost.onAir(ON_AIR);
        ActivityController<DMBPlayer> controller = PlayerHost.launch();
        DMBPlayer player = controller.get();
        // The test waits for a dialog, confirms it, then waits for the first channel to appear on
        // the player screen.
        assertTrue(PlayerHost.runUntil(() -> ShadowDialog.getLatestDialog() != null));
        ((DMBDialog) ShadowDialog.getLatestDialog()).getConfirmButton().performClick();
        assertTrue(PlayerHost.runUntil(() -> PlayerHost.screenText(player).contains("Metro TV")));
        // The indicator's buttons take clicks once they have faded in.
        PlayerHost.runFor(1000);

        // After the player's go-to-mini button is clicked, the player must be finishing and the
        // mini window must show the channel title in the form "channel (service)".
        player.findViewById(R.id.go_aot).performClick();
        ServiceController<DmbAotPlayer> service = startedMiniPlayer();
        View window = service.get().getWindow().getWindow().getDecorView();
        assertTrue(PlayerHost.runUntil(() -> PlayerHost.viewText(window).contains("Metro TV (Metro DMB)")));
        assertTrue(player.isFinishing());

        // The next button moves from the first line on air to the second.
        window.findViewById(R.id.aot_channel_next).performClick();
        assertTrue(PlayerHost.runUntil(() -> PlayerHost.viewText(window).contains("Metro News (Metro DMB)")));

        window.findViewById(R.id.aot_go_list_icon).performClick();
        PlayerHost.runFor(200);
        // The list must show all three channels in the order they are on air, each channel
        // followed by its parenthesised service.
        assertTrue(PlayerHost.viewText(window), PlayerHost.viewText(window).contains("Metro TV\n(Metro DMB)\nMetro News\n(Metro DMB)\nCity FM\n(City DMB)\n"));
        ListView channels = window.findViewById(R.id.aot_channel_listview);
        // Position 2 is the third line on air, City FM. The click is passed the row's child view
        // and its item id, as a real touch would be.
        channels.performItemClick(channels.getChildAt(2), 2, channels.getItemIdAtPosition(2));
        assertTrue(PlayerHost.runUntil(() -> PlayerHost.viewText(window).contains("City FM (City DMB)\nMorning news")));
        // The saved preference holds the channel name, so "City FM" is expected here.
        assertEquals("City FM", lastChannel());

        // The close icon must both hide the window and make the service stop itself. The test then
        // destroys the service and the player's controller by hand.
        window.findViewById(R.id.aot_player_close_icon).performClick();
        PlayerHost.runFor(200);
        assertFalse(service.get().getWindow().isShowing());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        controller.pause().stop().destroy();
        PlayerHost.runFor(500);
    }

    /**
     * Nothing is on air until a scan runs here, because `onAir` deleted the channel file. So the
     * mini window first shows the no-channel message, and the scan button then brings up the first
     * channel.
     */
    @Test
    public void startBroadcastOpensTheMiniPlayerThatScansResizesAndReopensThePlayer() throws Exception {
        PlayerHost.onAir(ON_AIR);
        app.sendBroadcast(new Intent("android.intent.action.DMB_START").putExtra("AOT_START", true));
        ServiceController<DmbAotPlayer> service = startedMiniPlayer();
        View window = service.get().getWindow().getWindow().getDecorView();
        PlayerHost.runFor(500);
        assertTrue(PlayerHost.viewText(window), PlayerHost.viewText(window).contains(app.getString(R.string.tkn_msgbox_noch3)));

        window.findViewById(R.id.aot_scan_button).performClick();
        assertTrue(PlayerHost.runUntil(() -> PlayerHost.viewText(window).contains("Metro TV (Metro DMB)")));

        // Dragging the resizer 40 px right and down widens the window, kept in dp for next time.
        View frame = window.findViewById(R.id.aot_player_view);
        // The window's size is read from the layout params of the player view's parent, not from
        // the player view itself.
        int width = ((View) frame.getParent()).getLayoutParams().width;
        drag(window.findViewById(R.id.aot_resizer), 40, 30);
        assertEquals(width + 40, ((View) frame.getParent()).getLayoutParams().width);
        float density = app.getResources().getDisplayMetrics().density;
        // The width is stored in dp. With a density of 2, for example, 600 px grows to 640 px and
        // is stored as 320.0.
        assertEquals((width + 40) / density, app.getSharedPreferences("dmbPreference", 0).getFloat("aotWidth", 0), 0.01);

        // A screen too low for the window, as in a split screen, shrinks it at 4:3; back, it is restored.
        View aot = (View) frame.getParent();
        String size = aot.getLayoutParams().width + "x" + aot.getLayoutParams().height;
        String qualifiers = RuntimeEnvironment.getQualifiers();
        // With the screen set 180 dp high, the expected size is 240 by 180, that is 180 × 4 / 3
        // wide. Restoring the qualifiers must give back exactly the size recorded before.
        RuntimeEnvironment.setQualifiers("+w470dp-h180dp");
        service.get().onConfigurationChanged(app.getResources().getConfiguration());
        assertEquals(240 + "x" + 180, aot.getLayoutParams().width + "x" + aot.getLayoutParams().height);
        RuntimeEnvironment.setQualifiers(qualifiers);
        service.get().onConfigurationChanged(app.getResources().getConfiguration());
        assertEquals(size, aot.getLayoutParams().width + "x" + aot.getLayoutParams().height);

        // A straight drag moves the window and leaves the controls hidden; only a tap shows them.
        for (int i = 0; i < 2; i++) {
            drag(frame, 40, 0);
            assertEquals(View.GONE, window.findViewById(R.id.aot_channel_navigator).getVisibility());
        }

        window.findViewById(R.id.aot_player_app_icon).performClick();
        PlayerHost.runFor(200);
        // Robolectric only records the activity start, so the test launches the recorded intent
        // through `PlayerHost` to get a player with its surface.
        ActivityController<DMBPlayer> controller = PlayerHost.launch(shadowOf(app).getNextStartedActivity());
        assertTrue(PlayerHost.runUntil(() -> shadowOf(service.get()).isStoppedBySelf()));
        assertFalse(service.get().getWindow().isShowing());
        // The full player shows the title with a space before the line break, which differs from
        // the mini window's format.
        assertTrue(PlayerHost.screenText(controller.get()).contains("Metro TV \n(Metro DMB)"));
        service.destroy();
        PlayerHost.close(controller);
    }

    /** The host creates the service that the "alwaysontop" system service was asked to start. */
    private ServiceController<DmbAotPlayer> startedMiniPlayer() {
        PlayerHost.runFor(200);
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(DmbAotPlayer.class.getName(), intent.getComponent().getClassName());
        ServiceController<DmbAotPlayer> service = Robolectric.buildService(DmbAotPlayer.class, intent).create();
        PlayerHost.runFor(200);
        return service;
    }

    /**
     * The drag is one touch sequence starting at (100, 100), with a single move that carries the
     * whole offset. All three events share one timestamp.
     */
    private static void drag(View view, float dx, float dy) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100 + dx, 100 + dy, 0));
    }

    private String lastChannel() {
        // The value is null when no channel has been saved.
        return app.getSharedPreferences("dmbPreference", 0).getString("lastChannelId", null);
    }

}
