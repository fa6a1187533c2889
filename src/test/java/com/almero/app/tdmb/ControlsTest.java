/*
 * Drives DMBPlayer under Robolectric to check the user's controls end to end: the volume popup
 * opened by keys and the list button, its seek bar, screen drags for brightness and volume, the
 * scan-area choice and the auto close alarms. Each test starts from scanAndPlay, which puts
 * channels on air through PlayerHost, confirms the first scan and waits for playback. Each test
 * ends with PlayerHost.close, and closeLeftOpen runs after every test. Time moves only through
 * PlayerHost.runFor and runUntil, so popup timeouts and alarms are stepped explicitly.
 */
package com.almero.app.tdmb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import com.almero.app.tdmb.Dialog.DMBDialog;
import com.almero.app.tdmb.Dialog.DMBDialogVolume;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * The user's controls on the player: volume, brightness, scan area and the auto close timer.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    /**
     * Two lines put on air through PlayerHost.onAir, giving Metro TV and City TV.
     */
    private static final String[] AIR = { "Metro DMB|Metro TV|2|4|", "City DMB|City TV|2|3|" };

    @After
    public void closeLeftOpen() {
        // Runs after every test, passed or failed, so a player still open does not carry into the
        // next test.
        PlayerHost.closeLeftOpen();
    }

    @Test
    public void volumeKeysAndButtonOpenTheVolumeDialog() throws Exception {
        ActivityController<DMBPlayer> controller = scanAndPlay(AIR);
        DMBPlayer player = controller.get();
        AudioManager audio = (AudioManager) player.getSystemService(Context.AUDIO_SERVICE);
        // Volume starts at 5 so each step can be checked as a count: the key raises it to 6, then
        // the seek bar to 7.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);

        press(player, KeyEvent.KEYCODE_VOLUME_UP);
        Dialog volume = ShadowDialog.getLatestDialog();
        assertTrue(volume.isShowing());
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // PlayerHost.screenText prints the shown dialog after a [dialog] marker, so the popup's
        // text must end with the new level.
        assertTrue(PlayerHost.screenText(player).endsWith("[dialog]6\n"));

        SeekBar bar = volume.findViewById(R.id.volume_seekbar);
        bar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // 3500 ms passes the popup's 3 s timeout with room to spare.
        PlayerHost.runFor(3500);
        assertFalse(volume.isShowing());

        // The volume button in the channel list opens the same popup, which shows the level the
        // seek bar left.
        player.findViewById(R.id.chlist_volume).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(PlayerHost.screenText(player).endsWith("[dialog]7\n"));
        // A held thumb keeps the popup open; it closes 3 s after the release.
        volume = ShadowDialog.getLatestDialog();
        bar = volume.findViewById(R.id.volume_seekbar);
        long down = SystemClock.uptimeMillis();
        // No up event follows until later, so the popup must stay open through a full 3500 ms run.
        bar.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 0, 0, 0));
        PlayerHost.runFor(3500);
        assertTrue(volume.isShowing());
        bar.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
        PlayerHost.runFor(3500);
        assertFalse(volume.isShowing());

        // A popup that has closed itself takes a new step without failing.
        DMBDialogVolume popup = new DMBDialogVolume(player);
        // Shown and closed before setVolumeStep, which must then work on a popup that is no longer
        // showing; the test fails if it throws.
        popup.show();
        popup.close();
        popup.setVolumeStep(3);
        PlayerHost.close(controller);
    }

    @Test
    public void brightnessDragAndBacklightBarAreKeptAcrossARestart() throws Exception {
        ActivityController<DMBPlayer> controller = scanAndPlay(AIR);
        DMBPlayer player = controller.get();
        // A drag at x 40 sets the window brightness, which must then be above 0.
        drag(player, 40);
        float dragged = player.getWindow().getAttributes().screenBrightness;
        assertTrue(dragged > 0);

        shadowOf(player).clickMenuItem(R.id.optionmenu_settings);
        SeekBar bar = ShadowDialog.getLatestDialog().findViewById(R.id.backlight_progress);
        // One DPAD_RIGHT step on the settings backlight bar must raise the brightness above the
        // dragged value; this is the value expected after the restart.
        bar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        float set = player.getWindow().getAttributes().screenBrightness;
        assertTrue(set > dragged);

        AudioManager audio = (AudioManager) player.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        // A drag at x 230 changes the music volume rather than the brightness, so the brightness
        // kept across the restart is still the settings bar's value.
        drag(player, 230);
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 1);
        PlayerHost.close(controller);

        controller = PlayerHost.launch();
        PlayerHost.runFor(500);
        // Half a second after a fresh launch, the window brightness must equal the settings bar's
        // value, within 0.001.
        assertEquals(set, controller.get().getWindow().getAttributes().screenBrightness, 0.001f);
        PlayerHost.close(controller);
    }

    @Test
    public void scanAreaChoiceIsKeptAndUsedByTheNextScan() throws Exception {
        // The first scan looks in the capital area, where Coast TV is not received.
        ActivityController<DMBPlayer> controller = scanAndPlay(AIR[0], AIR[1], "Coast DMB|Coast TV|2|2||outside");
        DMBPlayer player = controller.get();
        assertFalse(PlayerHost.screenText(player).contains("Coast TV"));
        shadowOf(player).clickMenuItem(R.id.optionmenu_scanarea);
        DMBDialog area = (DMBDialog) ShadowDialog.getLatestDialog();
        ListView list = area.getListView();
        // Clicks row 1 with a freshly built row view; the confirm click then stores the choice as
        // the float 1 under scanbArea, and the default -1 would show that nothing was stored.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        area.getConfirmButton().performClick();
        assertEquals(1f, player.getSharedPreferences("dmbPreference", 0).getFloat("scanbArea", -1), 0f);

        // The next scan from the menu shows the stored area in its progress text and must now find
        // Coast TV.
        shadowOf(player).clickMenuItem(R.id.optionmenu_channelscan);
        PlayerHost.runFor(100);
        assertTrue(PlayerHost.screenText(player).contains("[Whole country]"));
        assertTrue(PlayerHost.runUntil(() -> PlayerHost.screenText(player).contains("Coast TV")));
        PlayerHost.close(controller);
    }

    @Test
    public void autoCloseTimerWarnsThenFinishesThePlayer() throws Exception {
        ActivityController<DMBPlayer> controller = scanAndPlay(AIR);
        DMBPlayer player = controller.get();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = player.getComponentName();
        // The activity manager is made to list the player as the top task before the timer is set.
        shadowOf((ActivityManager) player.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));

        shadowOf(player).clickMenuItem(R.id.optionmenu_autostop);
        ListView list = ((DMBDialog) ShadowDialog.getLatestDialog()).getListView();
        // Row 3 is the 20 minute choice; it is stored as the index 3 under autoStopElapse and
        // shown by the auto close icon.
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
        assertEquals("T-DMB will close in 20 minutes.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, player.findViewById(R.id.auto_close_icon).getVisibility());
        assertEquals(3, player.getSharedPreferences("dmbPreference", 0).getInt("autoStopElapse", 0));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) player.getSystemService(Context.ALARM_SERVICE));
        // Robolectric's clock does not move between the choice and this read, so the first alarm,
        // 10 minutes ahead, compares exactly.
        long start = SystemClock.elapsedRealtime();
        assertEquals(start + 10 * 60000, alarms.peekNextScheduledAlarm().triggerAtTime);
        fire(alarms);
        assertEquals("T-DMB will close in 10 min.", ShadowToast.getTextOfLatestToast());
        fire(alarms);
        assertEquals("T-DMB will close in 1 min.", ShadowToast.getTextOfLatestToast());
        // After the 1 minute warning the player is still running; only the third alarm makes it
        // finish.
        assertFalse(player.isFinishing());
        fire(alarms);
        assertEquals("Auto close time reached. T-DMB is closing.", ShadowToast.getTextOfLatestToast());
        assertTrue(PlayerHost.runUntil(player::isFinishing));
        PlayerHost.close(controller);
    }

    /** Puts these lines on air, starts the player, confirms the first scan and lets the first channel play. */
    static ActivityController<DMBPlayer> scanAndPlay(String... air) throws Exception {
        // The air is written before launch, so the first scan finds these lines.
        PlayerHost.onAir(air);
        ActivityController<DMBPlayer> controller = PlayerHost.launch();
        // Waits for the scan area dialog, then confirms it with its preselected area.
        PlayerHost.runUntil(() -> ShadowDialog.getLatestDialog() != null);
        ((DMBDialog) ShadowDialog.getLatestDialog()).getConfirmButton().performClick();
        // City TV in the screen text shows the scan has listed the channels; the extra second lets
        // the first channel start.
        assertTrue(PlayerHost.runUntil(() -> PlayerHost.screenText(controller.get()).contains("City TV")));
        PlayerHost.runFor(1000);
        // the window system hands the focus back once the scan dialog is gone
        controller.windowFocusChanged(true);
        return controller;
    }

    /** The phone's alarm service sends the next alarm's broadcast. */
    private static void fire(ShadowAlarmManager alarms) {
        // Fires the next scheduled alarm and gives the player 100 ms to show its toast.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        PlayerHost.runFor(100);
    }

    private static void press(DMBPlayer player, int keyCode) {
        // A down followed by an up, as a real key press sends.
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    /** Drags a finger 90 px up the screen at x, above its soft keys, a frame at a time. */
    private static void drag(DMBPlayer player, float x) {
        // Starts at y 170, moves 10 px every 50 ms through nine moves to y 80, lifts there, and
        // then lets 200 ms pass for the change to apply.
        long down = SystemClock.uptimeMillis();
        player.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, 170, 0));
        for (int y = 160; y >= 80; y -= 10) {
            PlayerHost.runFor(50);
            player.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
        }
        player.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, 80, 0));
        PlayerHost.runFor(200);
    }

}
