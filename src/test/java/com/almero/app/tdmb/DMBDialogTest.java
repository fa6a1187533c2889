/*
 * Tests DMBDialog through the real dialogs DMBPlayer opens, under Robolectric. Each test puts
 * channels on air with PlayerHost, launches the player and advances the main looper with runFor or
 * runUntil. It then takes the newest dialog from ShadowDialog and acts on its list, its confirm
 * button or the back key. Finally it checks what the dialog's listener left behind: the
 * "dmbPreference" shared preferences, the latest toast or the player's screen text. closeLeftOpen
 * runs after every test, so an activity that a failed test left open does not carry into the next
 * one.
 */
package com.almero.app.tdmb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.view.KeyEvent;
import android.widget.LinearLayout;

import com.almero.app.tdmb.Dialog.DMBDialog;
import com.almero.app.tdmb.Dialog.DMBDialogCaptureSel;
import com.almero.app.tdmb.Dialog.DMBDialogVcHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** DMBDialog through the dialogs DMBPlayer opens with it. */
@RunWith(RobolectricTestRunner.class)
public class DMBDialogTest {

    @After
    public void closeLeftOpen() {
        PlayerHost.closeLeftOpen();
    }

    @Test
    public void confirmRunsItsListenerAndCloses() throws Exception {
        PlayerHost.onAir("Metro DMB|Metro TV|2|4|", "Metro DMB|Metro FM|1|4|");
        ActivityController<DMBPlayer> controller = PlayerHost.launch();
        DMBPlayer player = controller.get();
        // 300 ms lets the first-start dialog appear; it is the newest dialog, so
        // ShadowDialog.getLatestDialog returns it.
        PlayerHost.runFor(300);
        DMBDialog scanArea = (DMBDialog) ShadowDialog.getLatestDialog();
        shadowOf(scanArea.getListView()).performItemClick(1);
        scanArea.getConfirmButton().performClick();

        assertFalse(scanArea.isShowing());
        // Choosing row 1 must store exactly 1.0f (delta 0); the default -1 makes a missing key
        // fail.
        assertEquals(1.0f, prefs(player).getFloat("scanbArea", -1), 0);
        // runUntil polls the looper until the scan plays the row-1 choice, shown as "Metro FM" on
        // screen.
        assertTrue(PlayerHost.runUntil(() -> PlayerHost.screenText(player).contains("Metro FM")));
        PlayerHost.close(controller);
    }

    @Test
    public void autoCloseReportsTheChosenItemAndBackReportsNone() throws Exception {
        ActivityController<DMBPlayer> controller = launchWithChannels();
        DMBPlayer player = controller.get();

        shadowOf(player).clickMenuItem(R.id.optionmenu_autostop);
        DMBDialog autoClose = (DMBDialog) ShadowDialog.getLatestDialog();
        // Row 2 maps to the 10-minute toast and is stored as index 2 under "autoStopElapse".
        shadowOf(autoClose.getListView()).performItemClick(2);
        PlayerHost.runFor(100);
        assertFalse(autoClose.isShowing());
        assertEquals("T-DMB will close in 10 minutes.", ShadowToast.getTextOfLatestToast());
        assertEquals(2, prefs(player).getInt("autoStopElapse", -1));

        // Clearing toasts makes the null check below prove that the back press showed no toast of
        // its own.
        ShadowToast.reset();
        shadowOf(player).clickMenuItem(R.id.optionmenu_autostop);
        DMBDialog second = (DMBDialog) ShadowDialog.getLatestDialog();
        // Each menu click builds a new dialog object rather than reshowing the old one.
        assertNotSame(autoClose, second);
        PlayerHost.runFor(100);
        // Both halves are sent because a dialog handles back on key up, and only after it has
        // tracked the matching key down.
        second.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        second.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        PlayerHost.runFor(100);
        assertFalse(second.isShowing());
        assertNull(ShadowToast.getTextOfLatestToast());
        // Still 2: back is not a choice, so the earlier stored value stays.
        assertEquals(2, prefs(player).getInt("autoStopElapse", -1));
        // The back press was reported, so the menu opens the dialog again.
        shadowOf(player).clickMenuItem(R.id.optionmenu_autostop);
        assertNotSame(second, ShadowDialog.getLatestDialog());
        PlayerHost.close(controller);
    }

    @Test
    public void infoDialogClosesItselfAfterItsDurationAndReportsIt() throws Exception {
        ActivityController<DMBPlayer> controller = launchWithChannels();
        DMBPlayer player = controller.get();

        // The phone reports a low battery; the app tells so for 3 s, then closes.
        player.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 3));
        PlayerHost.runFor(100);
        DMBDialog info = (DMBDialog) ShadowDialog.getLatestDialog();
        // The screen text's last line carries the open dialog's message, prefixed with "[dialog]".
        assertTrue(PlayerHost.screenText(player).endsWith("[dialog]Battery low. T-DMB is closing.\n"));
        // 100 + 2600 = 2700 ms after the broadcast the notice is still up; after 500 ms more (3200
        // ms) it is gone, so it closes between those times.
        PlayerHost.runFor(2600);
        assertTrue(info.isShowing());
        assertFalse(player.isFinishing());
        PlayerHost.runFor(500);
        assertFalse(info.isShowing());
        // Its dismiss listener closes the app.
        assertTrue(PlayerHost.runUntil(player::isFinishing));
        PlayerHost.close(controller);
    }

    @Test
    public void popupsShownASecondTimeWorkAsTheFirstTime() throws Exception {
        ActivityController<DMBPlayer> controller = launchWithChannels();
        DMBPlayer player = controller.get();

        // The same instance is shown, closed and shown again; index -1 on the second showing
        // proves the first showing left no selection behind.
        DMBDialogCaptureSel capture = new DMBDialogCaptureSel(player);
        capture.show();
        capture.close(DMBDialogCaptureSel.RESULT_CANCELED);
        capture.show();
        assertEquals(-1, capture.getSelectedButtonIndex());
        capture.close(DMBDialogCaptureSel.RESULT_CANCELED);

        DMBDialogVcHelper helper = new DMBDialogVcHelper(player);
        helper.setDimissListener(() -> { });
        helper.show();
        helper.close();
        helper.show();
        // The play row is looked up in the second showing. It must then turn from vertical to
        // horizontal on a landscape configuration change, so the reshown helper still follows
        // rotation.
        LinearLayout play = ShadowDialog.getLatestDialog().findViewById(R.id.play_helper);
        assertEquals(LinearLayout.VERTICAL, play.getOrientation());
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertEquals(LinearLayout.HORIZONTAL, play.getOrientation());
        helper.close();
        PlayerHost.close(controller);
    }

    /** Starts the app with two channels on air and scans them from the first start's dialog. */
    private static ActivityController<DMBPlayer> launchWithChannels() throws Exception {
        PlayerHost.onAir("Metro DMB|Metro TV|2|4|", "Metro DMB|Metro FM|1|4|");
        ActivityController<DMBPlayer> controller = PlayerHost.launch();
        PlayerHost.runFor(300);
        ((DMBDialog) ShadowDialog.getLatestDialog()).getConfirmButton().performClick();
        // Seeing "Metro FM" on screen means the scan finished and playback started.
        assertTrue(PlayerHost.runUntil(() -> PlayerHost.screenText(controller.get()).contains("Metro FM")));
        return controller;
    }

    private static SharedPreferences prefs(DMBPlayer player) {
        // Mode 0 is Context.MODE_PRIVATE, the same file the player writes its settings to.
        return player.getSharedPreferences("dmbPreference", 0);
    }

}
