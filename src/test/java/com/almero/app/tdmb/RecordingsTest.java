/*
 * Drives DMBPlayer under Robolectric the way a user would, and checks three records against each
 * other: what the screen and toasts show, the names in the app's files dir, and the DMBFILE and
 * DMBFAVORITECHDATA rows of dmb_data.db. PlayerHost puts channels on air, lets time pass through
 * runFor and runUntil, and renders the screen as text. Each test opens through startOnAir, which
 * confirms the first-start scan, and ends through close, which backs out of the tuner before
 * destroying the activity. The helpers wait for a button's indicator to finish fading in before
 * tapping, so taps never land while it is still animating.
 */
package com.almero.app.tdmb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.almero.app.tdmb.Dialog.DMBDialog;
import com.almero.app.tdmb.View.Layout_Indicator;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/**
 * Recordings and stills: record, capture, browse, play back, rename, delete, favourites, from
 * DMBPlayer's own buttons, lists and dialogs with the tuner stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingsTest {
    /**
     * Lines for PlayerHost.onAir, fields split by '|': ensemble, then service, then numbers. The
     * channel list shows this one as "TV One (Ens A)". TunerControllerTest reads a third field of
     * 2 back from the data manager as the type of a TV service and 1 as the type of a radio one.
     */
    private static final String TV = "Ens A|TV One|2|4|";
    /**
     * The last field, "Hello", is text the screen shows while this radio service plays;
     * cancelledCaptureKeepsNoneAndRadioOffersNoCapture waits for it to know the switch to radio
     * took effect.
     */
    private static final String RADIO = "Ens A|Radio One|1|4|Hello";

    /**
     * Runs after each test, including one stopped by a failed assertion before its own close call,
     * so the teardown in PlayerHost.closeLeftOpen always happens.
     */
    @After
    public void closeLeftOpen() {
        PlayerHost.closeLeftOpen();
    }

    /**
     * Makes one TV and one radio recording and checks the on-screen timer, the toasts, the files
     * and the DMBFILE rows after each.
     */
    @Test
    public void recordsTvAndRadioProgrammes() throws Exception {
        ActivityController<DMBPlayer> controller = startOnAir(TV, RADIO);
        DMBPlayer player = controller.get();

        tap(player, R.id.record);
        PlayerHost.runFor(4000);
        TextView time = player.findViewById(R.id.recordtime);
        assertTrue(time.isShown());
        // After 4 s the timer reads 00:00:04, or 00:00:05 when its tick lands just past the run,
        // so the pattern accepts either.
        assertTrue(time.getText().toString().matches("00:00:0[45]"));
        tap(player, R.id.record);
        PlayerHost.runFor(500);
        assertFalse(time.isShown());
        assertEquals("Video recording saved.", ShadowToast.getTextOfLatestToast());
        // A TV recording is named by digits ending in R, and its thumbnail sits beside it as that
        // name plus _Thumb.jpg.
        String tv = onlyFile(player, "\\d+R");
        assertTrue(new File(player.getFilesDir(), tv + "_Thumb.jpg").isFile());
        // Rows sort by FILETYPE: the recordings section row has type 2 and a TV recording type 4.
        assertEquals(Arrays.asList("section:2", tv + ":4"), rows(player));

        // Row 1 of the channel list is Radio One, since TV One is listed first.
        shadowOf((ListView) player.findViewById(R.id.chlist_listview)).performItemClick(1);
        PlayerHost.runFor(1000);
        record(player, 4000);
        assertEquals("Radio recording saved.", ShadowToast.getTextOfLatestToast());
        // The pattern \d+VR matches only the radio file, and \d+R no longer matches it, because
        // the V breaks the run of digits. Unlike the TV recording, a radio recording gets no
        // thumbnail.
        String radio = onlyFile(player, "\\d+VR");
        assertFalse(new File(player.getFilesDir(), radio + "_Thumb.jpg").exists());
        // A radio recording takes FILETYPE 3, so it sorts between the section row (2) and the TV
        // recording (4).
        assertEquals(Arrays.asList("section:2", radio + ":3", tv + ":4"), rows(player));
        close(controller);
    }

    /**
     * Recording stopped after about 1.5 s is discarded, playing a file mid-recording is refused,
     * and low storage blocks both recording and capture.
     */
    @Test
    public void recordingRefusesShortStopsFilePlayAndLowStorage() throws Exception {
        ActivityController<DMBPlayer> controller = startOnAir(TV);
        DMBPlayer player = controller.get();
        // A still is taken first so that the file list has a row to pick while recording runs.
        captureStill(player, R.id.capsel1);
        String still = onlyFile(player, "\\d+");

        tap(player, R.id.record);
        PlayerHost.runFor(1000);
        player.findViewById(R.id.tab_filelist).performClick();
        PlayerHost.runFor(500);
        // Row 0 is the "Captured images" header and row 1 is the still.
        shadowOf((ListView) player.findViewById(R.id.filelist_listview)).performItemClick(1);
        assertEquals("Cannot play a file while recording video.", ShadowToast.getTextOfLatestToast());
        tap(player, R.id.record);
        PlayerHost.runFor(500);
        // Two toasts follow a short stop. showedToast finds the earlier "too short" one among all
        // shown, and getTextOfLatestToast reads the later cancel.
        assertTrue(ShadowToast.showedToast("Video recording too short. Not saved."));
        assertEquals("Video recording cancelled.", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(still), files(player));
        // Only the still and its section row (type 0) remain; the cancelled recording leaves no
        // section row of type 2.
        assertEquals(Arrays.asList("section:0", still + ":1"), rows(player));

        // Free and available blocks drop from startOnAir's 90000 to 20000 of 100000, which the app
        // treats as too little for a recording or a capture.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 20000, 20000);
        tap(player, R.id.record);
        PlayerHost.runFor(500);
        assertEquals("Not enough storage space.", ShadowToast.getTextOfLatestToast());
        // The record attempt is refused before the timer ever shows.
        assertFalse(player.findViewById(R.id.recordtime).isShown());
        // Without this reset the capture's check could pass on the recording's identical toast
        // even if the capture showed nothing.
        ShadowToast.reset();
        tap(player, R.id.capture);
        PlayerHost.runFor(500);
        assertEquals("Not enough storage space.", ShadowToast.getTextOfLatestToast());
        // The refused capture added no still.
        assertEquals(Arrays.asList(still), files(player));
        close(controller);
    }

    /**
     * Capture writes three stills and offers them in a dialog; picking the middle one keeps only
     * that file and its row.
     */
    @Test
    public void captureKeepsThePickedStill() throws Exception {
        ActivityController<DMBPlayer> controller = startOnAir(TV);
        DMBPlayer player = controller.get();

        tap(player, R.id.capture);
        PlayerHost.runFor(2000);
        DMBDialog preview = (DMBDialog) ShadowDialog.getLatestDialog();
        assertTrue(preview.isShowing());
        // All three select buttons are live, one for each of the three stills.
        assertTrue(preview.findViewById(R.id.capsel3).isEnabled());
        // Sorted by their time-based names, the stills are in the order taken, so index 1 is the
        // one under capsel2.
        List<String> stills = files(player);
        assertEquals(3, stills.size());
        preview.findViewById(R.id.capsel2).performClick();
        PlayerHost.runFor(500);
        assertFalse(preview.isShowing());
        assertEquals("Image saved.", ShadowToast.getTextOfLatestToast());
        // The other two stills were deleted from the files dir.
        assertEquals(stills.subList(1, 2), files(player));
        // The kept still is type 1, under its section row of type 0.
        assertEquals(Arrays.asList("section:0", stills.get(1) + ":1"), rows(player));
        close(controller);
    }

    /**
     * Backing out of the capture dialog deletes all three stills, and a radio service shows the
     * record button but not the capture button.
     */
    @Test
    public void cancelledCaptureKeepsNoneAndRadioOffersNoCapture() throws Exception {
        ActivityController<DMBPlayer> controller = startOnAir(TV, RADIO);
        DMBPlayer player = controller.get();

        tap(player, R.id.capture);
        PlayerHost.runFor(2000);
        DMBDialog preview = (DMBDialog) ShadowDialog.getLatestDialog();
        assertEquals(3, files(player).size());
        // A back key arrives as a down then an up, as a real press does.
        preview.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        preview.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        PlayerHost.runFor(500);
        assertFalse(preview.isShowing());
        assertEquals("Capture cancelled.", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(), files(player));
        // No section row is left either, since no still was kept.
        assertEquals(Arrays.asList(), rows(player));

        shadowOf((ListView) player.findViewById(R.id.chlist_listview)).performItemClick(1);
        // The radio text appearing on screen shows that the switch to Radio One has taken hold.
        assertTrue(PlayerHost.runUntil(() -> PlayerHost.screenText(player).contains("Hello")));
        assertTrue(player.findViewById(R.id.record).isShown());
        assertFalse(player.findViewById(R.id.capture).isShown());
        close(controller);
    }

    /**
     * With nothing on air, the first-start scan finds no channels and neither the record nor the
     * capture button appears.
     */
    @Test
    public void noRecordingOrCaptureWithoutChannels() throws Exception {
        // No channel lines, so the scan confirmed below finds nothing.
        PlayerHost.onAir();
        ActivityController<DMBPlayer> controller = PlayerHost.launch();
        DMBPlayer player = controller.get();
        PlayerHost.runFor(500);
        ((DMBDialog) ShadowDialog.getLatestDialog()).getConfirmButton().performClick();
        // The scan dialog was confirmed on the line above; the app answers an empty result with
        // this toast.
        assertTrue(PlayerHost.runUntil(() -> "No channels. Scan for channels first.".equals(ShadowToast.getTextOfLatestToast())));
        PlayerHost.runFor(500);
        // The text_time view shows in place of the player's record and capture buttons.
        assertTrue(player.findViewById(R.id.text_time).isShown());
        assertFalse(player.findViewById(R.id.record).isShown());
        assertFalse(player.findViewById(R.id.capture).isShown());
        close(controller);
    }

    /**
     * The same files, grouped under their section headers, appear in the portrait file tab and in
     * the landscape popup's file list.
     */
    @Test
    public void filesAreListedUnderSectionsInFileTabAndPlaylist() throws Exception {
        ActivityController<DMBPlayer> controller = startOnAir(TV);
        DMBPlayer player = controller.get();
        captureStill(player, R.id.capsel1);
        captureStill(player, R.id.capsel3);
        List<String> stills = files(player);
        // Recorded after the two stills so that each section holds files made in a known order.
        record(player, 3600);
        // Each kind under its section, in the order they were made.
        List<String> expected = Arrays.asList("Captured images", displayName(player, stills.get(0)),
                displayName(player, stills.get(1)), "Recordings", displayName(player, onlyFile(player, "\\d+R")));

        player.findViewById(R.id.tab_filelist).performClick();
        PlayerHost.runFor(500);
        // Header rows are list rows too, so the list reads header, stills, header, recording.
        assertEquals(expected, listed(player.findViewById(R.id.filelist_listview)));

        // After the switch to landscape, the test reaches the file list through the popup opened
        // by tapping the channel name.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        PlayerHost.runFor(1000);
        tap(player, R.id.chinfoname);
        PlayerHost.runFor(500);
        ShadowDialog.getLatestDialog().findViewById(R.id.popuptab_filelist).performClick();
        PlayerHost.runFor(500);
        assertEquals(expected, listed(ShadowDialog.getLatestDialog().findViewById(R.id.fileList)));
        close(controller);
    }

    /**
     * Opens a still, then plays a recording and exercises pause, seek, rewind and fast forward,
     * watching the play time and which view shows.
     */
    @Test
    public void playsBackRecordingAndShowsStill() throws Exception {
        ActivityController<DMBPlayer> controller = startOnAir(TV);
        DMBPlayer player = controller.get();
        captureStill(player, R.id.capsel1);
        record(player, 4000);
        player.findViewById(R.id.tab_filelist).performClick();
        PlayerHost.runFor(500);
        ListView files = player.findViewById(R.id.filelist_listview);
        View image = player.findViewById(R.id.img_contents);

        // Row 1 is the still; opening it shows the image view.
        shadowOf(files).performItemClick(1);
        PlayerHost.runFor(500);
        assertTrue(image.isShown());

        // Row 3 is the recording: 0 "Captured images", 1 still, 2 "Recordings", 3 recording.
        shadowOf(files).performItemClick(3);
        TextView time = player.findViewById(R.id.chlist_local_playtime);
        assertTrue(PlayerHost.runUntil(() -> "00:00:01".equals(time.getText().toString())));
        assertFalse(image.isShown());
        String recording = onlyFile(player, "\\d+R");
        TextView name = player.findViewById(R.id.indicator_file_name);
        assertTrue(name.isShown());
        // The indicator names the file by its DISPLAYNAME from the database, not by its file name.
        assertEquals(displayName(player, recording), name.getText().toString());
        // The tuner's clock runs in real time, so the length is a little over the 4 s recorded.
        assertTrue(((TextView) player.findViewById(R.id.chlist_local_totalplaytime)).getText().toString().matches("00:00:0[4-6]"));

        tap(player, R.id.chlist_localplay_pause);
        PlayerHost.runFor(1000);
        // While paused, a full second passes and the time stays at 00:00:01.
        assertEquals("00:00:01", time.getText().toString());
        tap(player, R.id.chlist_localplay_pause);
        assertTrue(PlayerHost.runUntil(() -> "00:00:02".equals(time.getText().toString())));
        // Dragging to fraction 0 seeks to the start; nextPlayTime returns the time it jumped to,
        // before the next tick moves it on.
        drag(player.findViewById(R.id.chlist_local_playprgbar), 0);
        assertEquals("00:00:00", nextPlayTime(time));
        // Held until the button's first repeat, at 1 s, moves 5 s back; let go then.
        press(player.findViewById(R.id.chlist_localplay_rew), 1000);
        // From about a second in, five seconds back lands on 00:00:00 rather than below it.
        assertEquals("00:00:00", nextPlayTime(time));
        // Held past the first repeat, fast forward moves far enough to end playback. The image
        // view returns and the play time reads 00:00:00.
        press(player.findViewById(R.id.chlist_localplay_ff), 1100);
        PlayerHost.runFor(500);
        assertTrue(image.isShown());
        assertEquals("00:00:00", time.getText().toString());
        close(controller);
    }

    /**
     * A long press on a file row opens the rename dialog. Confirming a new name changes the row
     * and the DISPLAYNAME, and the file keeps its name on disk.
     */
    @Test
    public void renameShowsNewNameInListAndDatabase() throws Exception {
        ActivityController<DMBPlayer> controller = startOnAir(TV);
        DMBPlayer player = controller.get();
        captureStill(player, R.id.capsel1);
        String still = onlyFile(player, "\\d+");
        player.findViewById(R.id.tab_filelist).performClick();
        PlayerHost.runFor(500);
        ListView files = player.findViewById(R.id.filelist_listview);

        // A 700 ms hold is long enough to count as a long press on row 1, the still.
        press(files.getChildAt(1), 700);
        DMBDialog rename = (DMBDialog) ShadowDialog.getLatestDialog();
        EditText name = rename.findViewById(R.id.edit_text);
        // The dialog opens filled with the current display name.
        assertEquals(displayName(player, still), name.getText().toString());
        name.setText("Evening news");
        rename.getConfirmButton().performClick();
        PlayerHost.runFor(500);
        assertFalse(rename.isShowing());
        assertEquals(Arrays.asList("Captured images", "Evening news"), listed(files));
        // The lookup is still by the unchanged file name, so only DISPLAYNAME changed.
        assertEquals("Evening news", displayName(player, still));
        close(controller);
    }

    /**
     * Clearing the name disables the confirm button, and the keyboard's Done action does not
     * rename either.
     */
    @Test
    public void renameRefusesEmptyName() throws Exception {
        ActivityController<DMBPlayer> controller = startOnAir(TV);
        DMBPlayer player = controller.get();
        captureStill(player, R.id.capsel1);
        String still = onlyFile(player, "\\d+");
        String before = displayName(player, still);
        player.findViewById(R.id.tab_filelist).performClick();
        PlayerHost.runFor(500);
        ListView files = player.findViewById(R.id.filelist_listview);

        press(files.getChildAt(1), 700);
        DMBDialog rename = (DMBDialog) ShadowDialog.getLatestDialog();
        // This button empties the edit field.
        rename.findViewById(R.id.text_delete_btn).performClick();
        assertFalse(rename.getConfirmButton().isEnabled());
        ((EditText) rename.findViewById(R.id.edit_text)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        PlayerHost.runFor(500);
        // The dialog stays open on the empty name, and neither the list nor the database changes.
        assertTrue(rename.isShowing());
        assertEquals(Arrays.asList("Captured images", before), listed(files));
        assertEquals(before, displayName(player, still));
        // The dialog is still showing, so the test cancels it itself before close.
        rename.cancel();
        close(controller);
    }

    /**
     * Deletes the playing recording through the player's delete button in landscape, then both
     * stills through the file tab's delete mode and its Select all.
     */
    @Test
    public void deletesFromPlayerAndCheckedFilesInDeleteMode() throws Exception {
        ActivityController<DMBPlayer> controller = startOnAir(TV);
        DMBPlayer player = controller.get();
        captureStill(player, R.id.capsel1);
        captureStill(player, R.id.capsel2);
        List<String> stills = files(player);
        record(player, 3600);
        String recording = onlyFile(player, "\\d+R");

        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        PlayerHost.runFor(1000);
        tap(player, R.id.chinfoname);
        PlayerHost.runFor(500);
        ShadowDialog.getLatestDialog().findViewById(R.id.popuptab_filelist).performClick();
        // Row 4 is the recording: 0 header, 1 and 2 stills, 3 header, 4 recording. Picking it
        // starts its playback.
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.fileList)).performItemClick(4);
        PlayerHost.runFor(1000);
        tap(player, R.id.delete);
        DMBDialog confirm = (DMBDialog) ShadowDialog.getLatestDialog();
        // The confirm dialog, rendered last, shows the file's display name, the question and its
        // two buttons.
        assertTrue(PlayerHost.screenText(player).endsWith(
                "[dialog]" + displayName(player, recording) + "\nDelete this file?\nNo\nYes\n"));
        confirm.getConfirmButton().performClick();
        PlayerHost.runFor(500);
        assertEquals(stills, files(player));
        // The recordings section row goes with its last recording, leaving only the stills and
        // their section.
        assertEquals(Arrays.asList("section:0", stills.get(0) + ":1", stills.get(1) + ":1"), rows(player));

        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        PlayerHost.runFor(1000);
        player.findViewById(R.id.tab_filelist).performClick();
        PlayerHost.runFor(500);
        // Delete mode is entered from the options menu in portrait.
        shadowOf(player).clickMenuItem(R.id.optionmenu_delete_contents);
        PlayerHost.runFor(500);
        ListView files = player.findViewById(R.id.filelist_listview);
        // Binding a row with its check box, as scrolling does, leaves the laid out list alone.
        files.getAdapter().getView(1, null, files);
        assertFalse(files.isLayoutRequested());
        // In delete mode a tap checks the row instead of opening the file.
        shadowOf(files).performItemClick(1);
        PlayerHost.runFor(300);
        assertTrue(PlayerHost.screenText(player).contains("1 selected"));
        player.findViewById(R.id.selector_textview).performClick();
        PlayerHost.runFor(500);
        ListView menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(android.R.id.list);
        assertEquals("Select all", menu.getAdapter().getItem(0));
        // Select all checks both stills; headers are not counted, hence "2 selected".
        shadowOf(menu).performItemClick(0);
        PlayerHost.runFor(500);
        assertTrue(PlayerHost.screenText(player).contains("2 selected"));
        player.findViewById(R.id.delete_confirm).performClick();
        PlayerHost.runFor(1000);
        assertEquals("Deleted.", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(), files(player));
        assertEquals(Arrays.asList(), rows(player));
        // With every file gone, the list shows its empty text and the database has no rows at all,
        // section rows included.
        assertTrue(PlayerHost.screenText(player).contains("No saved files."));
        close(controller);
    }

    /**
     * Marking Radio One as favourite moves it to the top, and a fresh launch keeps that order from
     * DMBFAVORITECHDATA.
     */
    @Test
    public void favouriteChannelComesFirstAndStaysFirstAfterRestart() throws Exception {
        ActivityController<DMBPlayer> controller = startOnAir(TV, RADIO);
        DMBPlayer player = controller.get();
        ListView channels = player.findViewById(R.id.chlist_listview);
        assertEquals(Arrays.asList("TV One (Ens A)", "Radio One (Ens A)"), listed(channels));

        // Row 1 is Radio One; its favourite icon is tapped in place.
        channels.getChildAt(1).findViewById(R.id.list_favorites_icon).performClick();
        PlayerHost.runFor(500);
        assertEquals(Arrays.asList("Radio One (Ens A)", "TV One (Ens A)"), listed(channels));
        close(controller);

        // A new activity over the same app data; the order must come from what was stored.
        controller = PlayerHost.launch();
        PlayerHost.runFor(1000);
        assertEquals(Arrays.asList("Radio One (Ens A)", "TV One (Ens A)"),
                listed(controller.get().findViewById(R.id.chlist_listview)));
        SQLiteDatabase db = SQLiteDatabase.openDatabase(controller.get().getDatabasePath("dmb_data.db").getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
        // Exactly one channel is flagged, and it is Radio One.
        try (Cursor c = db.rawQuery("SELECT CHANNELNAME FROM DMBFAVORITECHDATA WHERE FAVORITES = 1", null)) {
            assertTrue(c.moveToNext());
            assertEquals("Radio One", c.getString(0));
            assertFalse(c.moveToNext());
        } finally {
            db.close();
        }
        close(controller);
    }

    /** Puts these channels on air, starts the app and scans them as a first start does. */
    private static ActivityController<DMBPlayer> startOnAir(String... channels) throws Exception {
        // Channels go on air before launch, so the first-start scan finds them.
        PlayerHost.onAir(channels);
        // The phone's data partition has room to spare.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 90000, 90000);
        // The first start opens a scan dialog, confirmed on the next line.
        ActivityController<DMBPlayer> controller = PlayerHost.launch();
        PlayerHost.runFor(500);
        ((DMBDialog) ShadowDialog.getLatestDialog()).getConfirmButton().performClick();
        // The record button shows only once the scan has found a channel, which
        // noRecordingOrCaptureWithoutChannels confirms from the other side, so this wait marks the
        // scan as done.
        assertTrue(PlayerHost.runUntil(() -> controller.get().findViewById(R.id.record).isShown()));
        return controller;
    }

    /** Taps a button as the user does: once it shows and the indicator holding it has faded in. */
    private static void tap(DMBPlayer player, int id) {
        View button = player.findViewById(id);
        Object parent = button;
        // Walks up to the nearest Layout_Indicator. With none, the walk ends on a parent that is
        // not a View, and the fade check below is skipped.
        while (parent instanceof View && !(parent instanceof Layout_Indicator))
            parent = ((View) parent).getParent();
        // An effectively final copy, which the lambda needs.
        Object indicator = parent;
        assertTrue(PlayerHost.runUntil(() -> button.isShown()
                && !(indicator instanceof Layout_Indicator && ((Layout_Indicator) indicator).isRunAnimation())));
        button.performClick();
    }

    /** Records for ms with the record button, then stops the recording with it. */
    private static void record(DMBPlayer player, long ms) {
        tap(player, R.id.record);
        PlayerHost.runFor(ms);
        tap(player, R.id.record);
        // Half a second after stopping gives the app time to save the file and show its toast.
        PlayerHost.runFor(500);
    }

    /** Holds a finger on the view for this long, then lifts it. */
    private static void press(View view, long ms) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Centre of the view in window coordinates, which is what the root view expects.
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        View root = view.getRootView();
        // Sent to the root, so the touch reaches the view through normal hit testing, as a
        // finger's would.
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        PlayerHost.runFor(ms);
        // The up event keeps the down's downTime and carries the current eventTime, so the view
        // sees a hold of about ms.
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * The play time at the tuner's first report that changes it: after a move, the time it moved
     * to, shown before the tuner's next tick counts on.
     */
    private static String nextPlayTime(TextView time) {
        String shown = time.getText().toString();
        // Waits for any change from the shown text, so a seek's target is caught before a later
        // tick can replace it.
        assertTrue(PlayerHost.runUntil(() -> !shown.equals(time.getText().toString())));
        return time.getText().toString();
    }

    /** Drags the seek bar's thumb from its middle to this fraction of its width. */
    private static void drag(View bar, float fraction) {
        int[] at = new int[2];
        bar.getLocationInWindow(at);
        float y = at[1] + bar.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        View root = bar.getRootView();
        // Down at the bar's middle, a move 50 ms later, then an up at the target. With fraction 0,
        // both the move and the up fall on the bar's left edge.
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at[0] + bar.getWidth() / 2f, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, at[0] + bar.getWidth() * fraction, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, at[0] + bar.getWidth() * fraction, y, 0));
    }

    /** Takes three stills and keeps the one under this button of the capture select dialog. */
    private static void captureStill(DMBPlayer player, int button) {
        tap(player, R.id.capture);
        // Two seconds is enough for the three stills and the select dialog to appear.
        PlayerHost.runFor(2000);
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        PlayerHost.runFor(500);
    }

    /** The names in the app's files dir, sorted: stills and recordings are named by their time. */
    private static List<String> files(Context context) {
        List<String> names = new ArrayList<String>(Arrays.asList(context.getFilesDir().list()));
        // Names of equal digit length sort in time order; the R and VR endings follow the digits.
        Collections.sort(names);
        return names;
    }

    /** The one file in the app's files dir whose name matches. */
    private static String onlyFile(Context context, String regex) {
        List<String> names = new ArrayList<String>();
        for (String name : context.getFilesDir().list())
            if (name.matches(regex))
                names.add(name);
        // On failure, the message lists every name that matched, so 0 or 2 matches are easy to
        // tell apart.
        assertEquals(names.toString(), 1, names.size());
        return names.get(0);
    }

    /** The texts of each row the list shows, in list order, a row's texts joined by spaces. */
    private static List<String> listed(ListView list) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.add(PlayerHost.viewText(list.getAdapter().getView(i, null, list)).trim().replaceAll("\\s*\n\\s*", " "));
        return rows;
    }


    /** The DISPLAYNAME that dmb_data.db keeps for this file. */
    private static String displayName(Context context, String fileName) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("dmb_data.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        // Fails unless a row exists for this file name.
        try (Cursor c = db.rawQuery("SELECT DISPLAYNAME FROM DMBFILE WHERE FILENAME = ?", new String[] {fileName})) {
            assertTrue(c.moveToNext());
            return c.getString(0);
        } finally {
            // Opened read-only and closed on every call, so no connection outlives the check.
            db.close();
        }
    }

    /** The DMBFILE rows of dmb_data.db as FILENAME:FILETYPE, by type. */
    private static List<String> rows(Context context) {
        List<String> rows = new ArrayList<String>();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("dmb_data.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        // Ordering by FILETYPE puts each section row ahead of its files: 0, then 1, then 2, then
        // 3, then 4.
        try (Cursor c = db.rawQuery("SELECT FILENAME, FILETYPE FROM DMBFILE ORDER BY FILETYPE, FILENAME", null)) {
            while (c.moveToNext())
                rows.add(c.getString(0) + ":" + c.getInt(1));
        } finally {
            db.close();
        }
        return rows;
    }

    /** The user leaves with the back key, so the app exits the tuner; then the system destroys it. */
    private static void close(ActivityController<DMBPlayer> controller) {
        // Back as a down then an up, so the app goes through its own exit path first.
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        PlayerHost.runFor(1000);
        // Then the lifecycle steps the system takes, with time for the tuner's exit to finish.
        controller.pause().stop().destroy();
        PlayerHost.runFor(1000);
    }
}
