/*
 * Runs DMBPlayer under Robolectric through its main jobs: the first scan, a cancelled scan and a
 * rescan, picking TV and radio channels, and channel changes by buttons, media keys, flings, the
 * rear pad and a voice word. It also covers rotation and the hold lock. putOnAir writes the four
 * AIR lines before each test and close shuts the player after it; tests start through launch or
 * scanned. Checks read the screen through PlayerHost.screenText or the shown views via nowPlaying.
 * They wait with PlayerHost.runUntil or assertShows, which step the main looper. After a scan,
 * channel 0 (Metro TV) plays, and changes wrap round at both ends of the list.
 */
package com.almero.app.tdmb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.oem.OemFramework;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.almero.app.tdmb.Controller.TDMBController;
import com.almero.app.tdmb.Controller.TDMBControllerObservers;
import com.almero.app.tdmb.DataType.DMBEvent;
import com.almero.app.tdmb.DataType.DMBRadioInfo;
import com.almero.app.tdmb.Dialog.DMBDialog;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/**
 * The core jobs through DMBPlayer: scan, watch, listen, change channel (buttons, media keys,
 * screen flings, the rear pad, the voice), rotate and hold. The list puts TV before radio, so the
 * air below lists Metro TV, City TV, Coast TV, Metro FM.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreJobsTest {
    /**
     * Four lines put on air before every test; with TV listed first, the list order is Metro TV 0,
     * City TV 1, Coast TV 2, Metro FM 3, the positions that pick uses.
     */
    private static final String[] AIR = {
        "Metro DMB|Metro TV|2|4|",
        "Metro DMB|Metro FM|1|4|Now playing: Morning Classics",
        "City DMB|City TV|2|3|",
        "Coast DMB|Coast TV|2|2|",
    };

    /**
     * Set by launch and shut by close after each test.
     */
    private ActivityController<DMBPlayer> controller;

    @Before
    public void putOnAir() throws IOException {
        PlayerHost.onAir(AIR);
    }

    @After
    public void close() {
        PlayerHost.close(controller);
    }

    @Test
    public void firstStartScansTheChosenAreaAndPlaysChannelZero() throws Exception {
        // Rewrites the air with two more TV lines, so the scan must find six channels.
        PlayerHost.onAir(AIR[0], AIR[1], AIR[2], AIR[3], "Bay DMB|Bay TV|2|4|", "Hill DMB|Hill TV|2|4|");
        DMBPlayer player = launch();
        // The first start shows the scan area dialog, with two rows, before any scanning.
        assertShows(player, "\\[dialog\\]Scan area\nCapital area\nWhole country\n");
        // Picks row 1, Whole country, by position; that label then appears under the scan
        // progress.
        scanDialog().getListView().performItemClick(null, 1, 1);
        scanDialog().getConfirmButton().performClick();

        assertShows(player, "Scanning channels : 0 % \n\\[Whole country\\]");
        // [1-9][0-9]? matches 1 to 99, so a progress value between start and end must reach the
        // screen.
        assertShows(player, "Scanning channels : [1-9][0-9]? % \n\\[Whole country\\]");
        assertPlays(player, "Metro TV (Metro DMB)");
        // All five TV channels come before the one radio channel.
        assertEquals("[Metro TV, City TV, Coast TV, Bay TV, Hill TV, Metro FM]", channels(player));
    }

    @Test
    public void aCancelledScanKeepsTheLastChannelsAndARescanFromTheMenuFindsNewOnes() throws Exception {
        DMBPlayer player = scanned();
        // City TV is chosen first so the cancelled scan can be seen to keep playing it.
        pick(player, 1);
        assertPlays(player, "City TV (City DMB)");
        // Adds Bay TV to the air after the first scan.
        changeAir(AIR[0], AIR[1], AIR[2], AIR[3], "Bay DMB|Bay TV|2|4|");

        shadowOf(player).clickMenuItem(R.id.optionmenu_channelscan);
        assertShows(player, "Scanning channels : 0 %");
        // A second menu click while the scan runs cancels it, and the player goes back to City TV.
        shadowOf(player).clickMenuItem(R.id.optionmenu_channelscan);
        assertPlays(player, "City TV (City DMB)");
        PlayerHost.runFor(1500); // time enough for the scan to have ended, had it gone on
        // Bay TV is missing, so the cancelled scan stored nothing new.
        assertEquals("[Metro TV, City TV, Coast TV, Metro FM]", channels(player));

        shadowOf(player).clickMenuItem(R.id.optionmenu_channelscan);
        // A full rescan ends on channel 0 and now lists Bay TV among the TV channels, ahead of the
        // radio.
        assertPlays(player, "Metro TV (Metro DMB)");
        assertEquals("[Metro TV, City TV, Coast TV, Bay TV, Metro FM]", channels(player));
    }

    @Test
    public void aTvChannelPickedFromTheListPlaysAndPlaysAgainAfterARestart() {
        DMBPlayer player = scanned();
        pick(player, 1);
        assertPlays(player, "City TV (City DMB)");
        // The player stores the picked channel's name under lastChannelId in the dmbPreference
        // file.
        assertEquals("City TV", RuntimeEnvironment.getApplication()
                .getSharedPreferences("dmbPreference", 0).getString("lastChannelId", null));

        PlayerHost.close(controller);
        // The relaunch confirms no scan dialog and must still play the stored channel.
        player = launch();
        assertPlays(player, "City TV (City DMB)");
    }

    @Test
    public void aRadioChannelShowsTheRadioScreenAndItsDlsText() {
        DMBPlayer player = scanned();
        // Position 3 is Metro FM, the one radio line; its DLS text comes from that air line.
        pick(player, 3);
        assertPlays(player, "Metro FM (Metro DMB)");
        assertTrue(PlayerHost.runUntil(() -> text(player, R.id.screeninfo).equals("Now playing: Morning Classics")));
        assertEquals(View.VISIBLE, player.findViewById(R.id.radio_skin).getVisibility());

        // DLS text in the common Latin set (0), live and then in the play start replayed to an
        // observer that registers.
        byte[] latin = "Jazz at noon".getBytes(StandardCharsets.ISO_8859_1);
        // The handler is called directly, so the screen line must change without running the
        // looper.
        player.dmb_event_handler(new DMBEvent(TDMBController.EVT_DLS_INFO, 0, null, null, new DMBRadioInfo(0, latin.length, latin)));
        assertEquals("Jazz at noon", text(player, R.id.screeninfo));
        byte[] replayed = "Late news".getBytes(StandardCharsets.ISO_8859_1);
        player.dmb_event_handler(new DMBEvent(TDMBController.EVT_AIRPLAY_STARTED | TDMBControllerObservers.MASK_LAST_EVENT, 0,
                TDMBController.PLAYTYPE_AUDIO, 4, new DMBRadioInfo(0, replayed.length, replayed)));
        assertEquals("Late news", text(player, R.id.screeninfo));
    }

    @Test
    public void buttonsMediaKeysAndFlingsChangeChannelRoundTheEndsButNotWhileRecording() {
        // In landscape, the flipper shows child 0, the player view.
        RuntimeEnvironment.setQualifiers("+land");
        DMBPlayer player = scanned();
        // From channel 0 the up button wraps to the last channel, Metro FM, and down from there
        // wraps back to channel 0.
        player.findViewById(R.id.chup_btn).performClick();
        assertPlays(player, "Metro FM (Metro DMB)");
        player.findViewById(R.id.chdown_btn).performClick();
        assertPlays(player, "Metro TV (Metro DMB)");

        // Media next and previous step by one: 0 to 1 and back.
        key(player, KeyEvent.KEYCODE_MEDIA_NEXT);
        assertPlays(player, "City TV (City DMB)");
        key(player, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertPlays(player, "Metro TV (Metro DMB)");

        // A leftward swipe (dx -200) goes to the next channel and a rightward one goes back.
        fling(player, -200);
        assertPlays(player, "City TV (City DMB)");
        fling(player, 200);
        assertPlays(player, "Metro TV (Metro DMB)");

        // The phone's storage has room for a recording.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        // Recording starts, and the channel-down button is disabled while it runs.
        player.findViewById(R.id.record).performClick();
        PlayerHost.runFor(500);
        assertFalse(player.findViewById(R.id.chdown_btn).isEnabled());
        // A media key during recording is refused with a toast, and the channel stays.
        key(player, KeyEvent.KEYCODE_MEDIA_NEXT);
        PlayerHost.runFor(500);
        assertEquals("Cannot change channel while recording video.", ShadowToast.getTextOfLatestToast());
        assertEquals("Metro TV (Metro DMB)", nowPlaying(player));

        // Closing while recording ends the recording, then the app.
        player.finish();
        // Waits until the finish has gone through.
        assertTrue(PlayerHost.runUntil(player::isFinishing));
    }

    @Test
    public void rotatingShowsThePlayerInLandscapeAndTheListInPortraitOnTheSameChannel() {
        DMBPlayer player = scanned();
        pick(player, 1);
        assertPlays(player, "City TV (City DMB)");

        RuntimeEnvironment.setQualifiers("+land");
        // Landscape shows child 0, the player, still on City TV.
        controller.configurationChange();
        assertEquals(0, shown(player));
        assertPlays(player, "City TV (City DMB)");

        RuntimeEnvironment.setQualifiers("+port");
        // Portrait shows child 1, the channel list, still on City TV.
        controller.configurationChange();
        assertEquals(1, shown(player));
        assertPlays(player, "City TV (City DMB)");
    }

    @Test
    public void holdBlocksTouchesKeysAndTheRearPadUntilUnlocked() {
        RuntimeEnvironment.setQualifiers("+land");
        DMBPlayer player = scanned();
        PlayerHost.runFor(1000); // the controls fade in
        // The hold button locks the screen; each input below must then be ignored.
        player.findViewById(R.id.hold).performClick();
        assertEquals("Screen locked.", ShadowToast.getTextOfLatestToast());

        // The rear pad answers with its own locked toast instead of changing channel.
        rearFling(player, true);
        assertEquals("The screen is locked.", ShadowToast.getTextOfLatestToast());
        fling(player, -200);
        // Back while locked must not close the player, which isFinishing checks below.
        key(player, KeyEvent.KEYCODE_BACK);
        for (int i = 0; i < 3; i++)
            tap(player);
        PlayerHost.runFor(500);
        assertFalse(player.isFinishing());
        assertEquals("Tap the lock button to unlock.", ShadowToast.getTextOfLatestToast());
        assertEquals("Metro TV (Metro DMB)", nowPlaying(player));

        PlayerHost.runFor(2000); // the lock button hides again; a touch brings it back
        tap(player);
        // Unlocks, after which a fling changes channel again.
        player.findViewById(R.id.hold).performClick();
        assertEquals("Screen unlocked.", ShadowToast.getTextOfLatestToast());
        fling(player, -200);
        assertPlays(player, "City TV (City DMB)");
    }

    @Test
    public void rearPadFlingsAndTheSpokenWordNextChangeChannel() {
        RuntimeEnvironment.setQualifiers("+land");
        DMBPlayer player = scanned();
        // A rightward rear fling goes to the next channel, with a Next channel toast.
        rearFling(player, true);
        assertPlays(player, "City TV (City DMB)");
        assertEquals("Next channel", ShadowToast.getTextOfLatestToast());
        // A leftward one goes back to channel 0, and the toast says it is the first channel.
        rearFling(player, false);
        assertPlays(player, "Metro TV (Metro DMB)");
        assertEquals("This is the first channel.", ShadowToast.getTextOfLatestToast());

        View screen = player.findViewById(R.id.screenview);
        // Calls the voice listener installed on the screen view with a one-word list, the app's
        // own string for next, which moves to City TV.
        OemFramework.getOnVoiceListListener(screen).onVoiceList(screen,
                new ArrayList<String>(Arrays.asList(player.getString(R.string.tkn_vcommand_next))));
        assertPlays(player, "City TV (City DMB)");
    }

    /** Starts DMBPlayer from the launcher; the window system then gives its window the focus. */
    private DMBPlayer launch() {
        // Keeps the controller in the field so close can shut it after the test.
        controller = PlayerHost.launch().windowFocusChanged(true);
        return controller.get();
    }

    /** First start: the scan area dialog confirmed, then channel 0 playing. */
    private DMBPlayer scanned() {
        DMBPlayer player = launch();
        // Waits for a showing scan dialog, then confirms its preselected area; channel 0 must then
        // play.
        assertTrue(PlayerHost.runUntil(() -> scanDialog() != null));
        scanDialog().getConfirmButton().performClick();
        assertPlays(player, "Metro TV (Metro DMB)");
        return player;
    }


    private static DMBDialog scanDialog() {
        DMBDialog dialog = (DMBDialog) ShadowDialog.getLatestDialog();
        // A dismissed latest dialog counts as none, so waiting loops go on until a dialog is
        // actually showing.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Rewrites what is on air, keeping the channels the last scan stored. */
    private static void changeAir(String... lines) throws IOException {
        // FileWriter truncates the file named by the tdmb.air property; each line gets a newline,
        // and the try closes the file before the player reads it.
        try (FileWriter out = new FileWriter(System.getProperty("tdmb.air"))) {
            for (String line : lines)
                out.write(line + "\n");
        }
    }

    /**
     * Lets the main looper run a millisecond at a time, so each report of the tuner reaches the
     * screen on its own, until the screen shows text matching this (10 s at most).
     */
    private static void assertShows(DMBPlayer player, String regex) throws InterruptedException {
        // (?s) lets . match newlines, so the regex may match anywhere in multi-line screen text.
        String pattern = "(?s).*" + regex + ".*";
        // Each round checks the 10 s wall-clock limit and reports the screen text on failure, then
        // advances the looper 1 ms and sleeps 5 ms.
        for (long end = System.currentTimeMillis() + 10000; !PlayerHost.screenText(player).matches(pattern); Thread.sleep(5)) {
            assertTrue(PlayerHost.screenText(player), System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        }
    }

    /** The channel names the list shows, row by row. */
    private static String channels(DMBPlayer player) {
        ListView list = player.findViewById(R.id.chlist_listview);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++)
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.ch_name)).getText().toString());
        return names.toString();
    }

    private static void pick(DMBPlayer player, int position) {
        ListView list = player.findViewById(R.id.chlist_listview);
        // Passes a freshly built row view, with the position used as both position and id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Runs until this channel and service play (the loading animation gone). */
    private static void assertPlays(DMBPlayer player, String expected) {
        // The result of runUntil is ignored; the assert after it fails with the last seen value if
        // the channel never plays.
        PlayerHost.runUntil(() -> expected.equals(nowPlaying(player)));
        assertEquals(expected, nowPlaying(player));
    }

    /** The channel and service the shown view names as playing, or "loading". */
    private static String nowPlaying(DMBPlayer player) {
        // A visible loading view reads as loading, whatever the text fields hold.
        if (player.findViewById(R.id.loadinglayout).getVisibility() == View.VISIBLE)
            return "loading";
        boolean land = shown(player) == 0;
        // Landscape reads the player's fields and portrait the list's, joined as channel, space,
        // service, giving for example Metro TV (Metro DMB).
        return text(player, land ? R.id.playinformation : R.id.chlist_playinformation).trim() + " "
                + text(player, land ? R.id.play_service_info : R.id.chlist_play_service_info);
    }

    /** 0 the player, 1 the channel list. */
    private static int shown(DMBPlayer player) {
        // The flipper's displayed child: 0 in landscape, 1 in portrait, as the rotation test
        // checks.
        return ((ViewFlipper) player.findViewById(R.id.dmbfilpview)).getDisplayedChild();
    }

    private static String text(DMBPlayer player, int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    private static void key(DMBPlayer player, int code) {
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /** A finger swipe across the middle of the screen by dx, drifting a little downwards. */
    private static void fling(DMBPlayer player, int dx) {
        long t = SystemClock.uptimeMillis();
        // Centres the swipe on x 235: for dx -200 it runs from 335 through 235 to 135 over 80 ms,
        // with y drifting from 150 to 160.
        float x = 235 - dx / 2f;
        player.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 150, 0));
        player.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, x + dx / 2f, 155, 0));
        player.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, x + dx, 160, 0));
        PlayerHost.runFor(100);
    }

    private static void tap(DMBPlayer player) {
        long t = SystemClock.uptimeMillis();
        // A down and an up at one point 50 ms apart, with no move between.
        player.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 235, 150, 0));
        player.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 235, 150, 0));
    }

    /** The phone's rear touch pad reports a fling to the right or to the left. */
    private static void rearFling(DMBPlayer player, boolean right) {
        OemFramework.RearCallback rearPad = OemFramework.getRearCallback(player.getWindow());
        // One event serves as both the start and the end of the fling, with velocity 500.
        MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100, 100, 0);
        if (right)
            rearPad.onFlingRight(touch, touch, 500);
        else
            rearPad.onFlingLeft(touch, touch, 500);
    }
}
