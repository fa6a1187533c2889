/*
 * Tests the player's outside entry points as Android delivers them: the home-screen widget update
 * and its click, a content-provider query, the DMB_START broadcast and recognised voice words.
 * Each test sets the ON_AIR channels and usually gets a scanned, playing player from
 * scannedPlayer. It then reads the result through the "lastChannelId" preference, the widget's
 * views, the provider's one row or the screen. ShadowWidgetHost is installed for the whole class,
 * so a provider-wide widget update reaches the widget that createWidget placed.
 */
package com.almero.app.tdmb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.oem.OemFramework;
import android.view.View;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.almero.app.tdmb.Dialog.DMBDialog;
import com.almero.app.tdmb.Utils.DMBAppWidgetProvider;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The ways in from outside the player, each as Android calls it: the home-screen widget, the
 * content provider, the start receiver and the voice engine's recognised words.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EntryPointsTest.ShadowWidgetHost.class)
public class EntryPointsTest {
    /**
     * Metro TV is listed first, so a finished scan plays it. Metro News follows it, so "next" and
     * list row 1 give Metro News. Each entry's fourth field is the signal level, as
     * InterruptionsTest.level writes it.
     */
    private static final String[] ON_AIR = {
        "Metro DMB|Metro TV|2|4|", "Metro DMB|Metro News|2|3|", "City DMB|City FM|1|4|Morning news"};

    private final Application app = RuntimeEnvironment.getApplication();

    /** The phone's widget host: an update for the provider goes to each of its placed widgets. */
    @Implements(AppWidgetManager.class)
    public static class ShadowWidgetHost extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // A provider-wide update is routed to every id getAppWidgetIds gives for that
            // provider, so getViewFor(id) returns what the provider last sent.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    @After
    public void closeLeftOpen() {
        PlayerHost.closeLeftOpen();
    }

    @Test
    public void widgetShowsTheLastChannelAndOpensThePlayer() throws Exception {
        PlayerHost.onAir(ON_AIR);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(DMBAppWidgetProvider.class, R.layout.layout_mediacover_widget);
        // The update names only this widget's id; before any scan the widget must show "No
        // channel" and the no-content thumbnail.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        PlayerHost.runFor(100);
        assertEquals("No channel", text(widgets.getViewFor(id), R.id.dmb_widget_channel));
        assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.dmb_widget_thumbnail_no_content).getVisibility());

        // The channel the player plays after its first scan shows on the widget.
        ActivityController<DMBPlayer> controller = scannedPlayer();
        View widget = widgets.getViewFor(id);
        assertEquals("Metro TV", text(widget, R.id.dmb_widget_channel));
        assertEquals("Metro DMB", text(widget, R.id.dmb_widget_service));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.dmb_widget_thumbnail).getVisibility());

        // Clicking the thumbnail frame must start DMBPlayer, which is read back as the next
        // activity the application started.
        widget.findViewById(R.id.dmb_widget_thumbnail_frame).performClick();
        assertEquals(DMBPlayer.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        PlayerHost.close(controller);
    }

    @Test
    public void contentProviderGivesTheLastChannelOrNoContent() throws Exception {
        PlayerHost.onAir(ON_AIR);
        // Before any scan the row is "No channel" plus an empty second column; a null there would
        // read "No channel|null".
        assertEquals("No channel|", providerRow());

        ActivityController<DMBPlayer> controller = scannedPlayer();
        assertEquals("Metro TV|Metro DMB", providerRow());
        PlayerHost.close(controller);
    }

    @Test
    public void startReceiverOpensThePlayerOnTheFirstChannel() throws Exception {
        PlayerHost.onAir(ON_AIR);
        ActivityController<DMBPlayer> controller = scannedPlayer();
        ListView channels = controller.get().findViewById(R.id.chlist_listview);
        // Picking list row 1 plays Metro News and stores it as the last channel. The start
        // receiver below must ignore this and play the first channel.
        channels.performItemClick(channels.getChildAt(1), 1, channels.getItemIdAtPosition(1));
        assertTrue(PlayerHost.runUntil(() -> "Metro News".equals(lastChannel())));
        PlayerHost.close(controller);

        // The receiver's response is an activity start, which is captured and then launched by
        // hand with that same intent.
        app.sendBroadcast(new Intent("android.intent.action.DMB_START").putExtra("STEP1_START", true));
        PlayerHost.runFor(100);
        Intent start = shadowOf(app).getNextStartedActivity();
        ActivityController<DMBPlayer> started = PlayerHost.launch(start);
        // After 2000 ms the started player must show and store Metro TV, the first channel, not
        // the remembered Metro News.
        PlayerHost.runFor(2000);
        assertEquals("Metro TV", text(started.get().getWindow().getDecorView(), R.id.chlist_playinformation));
        assertEquals("Metro TV", lastChannel());
        PlayerHost.close(started);
    }

    @Test
    public void voiceCommandsActInThePlayer() throws Exception {
        PlayerHost.onAir(ON_AIR);
        ActivityController<DMBPlayer> controller = scannedPlayer();
        DMBPlayer player = controller.get();
        View screen = player.findViewById(R.id.screenview);

        // Words that are not a command return false and leave the channel unchanged.
        assertFalse(say(screen, "good morning"));
        assertEquals("Metro TV", lastChannel());
        say(screen, "next");
        assertEquals("Metro News", lastChannel());
        say(screen, "previous");
        assertEquals("Metro TV", lastChannel());
        say(screen, "next");
        PlayerHost.runFor(500);

        // A scan that runs to its end plays the first channel again; a cancelled one keeps the
        // channel that played before it.
        say(screen, "scan");
        assertTrue(PlayerHost.screenText(player).contains(app.getString(R.string.tkn_scan_channel)));
        say(screen, "cancel scan");
        PlayerHost.runFor(1000);
        assertFalse(PlayerHost.screenText(player).contains(app.getString(R.string.tkn_scan_channel)));
        assertEquals("Metro News", lastChannel());

        say(screen, "lock");
        assertEquals(app.getString(R.string.tkn_msgbox_lock), ShadowToast.getTextOfLatestToast());
        say(screen, "unlock");
        assertEquals(app.getString(R.string.tkn_msgbox_unlock), ShadowToast.getTextOfLatestToast());

        say(screen, "brighter");
        float brighter = player.getWindow().getAttributes().screenBrightness;
        say(screen, "darker");
        float darker = player.getWindow().getAttributes().screenBrightness;
        // darker must be at least 0, so the window holds an explicit brightness value and not the
        // negative "no override" value, and it must be lower than after "brighter".
        assertTrue(brighter + " > " + darker, darker >= 0 && brighter > darker);

        say(screen, "help");
        assertTrue(PlayerHost.screenText(player).contains("[dialog]" + app.getString(R.string.tkn_vcommand_helper_title)));

        say(screen, "exit");
        assertTrue(PlayerHost.runUntil(player::isFinishing));
        // After "exit" finishes the player, the rest of its lifecycle is driven here directly, and
        // the looper is run so pending work ends.
        controller.pause().stop().destroy();
        PlayerHost.runFor(500);
    }

    /** Starts DMBPlayer from the launcher and scans at its first-start dialog. */
    private ActivityController<DMBPlayer> scannedPlayer() {
        ActivityController<DMBPlayer> controller = PlayerHost.launch();
        assertTrue(PlayerHost.runUntil(() -> ShadowDialog.getLatestDialog() != null));
        ((DMBDialog) ShadowDialog.getLatestDialog()).getConfirmButton().performClick();
        // The first-start confirm scans, and the scan is counted as done once Metro TV is stored
        // as the last channel; 500 ms more lets playback settle.
        assertTrue(PlayerHost.runUntil(() -> "Metro TV".equals(lastChannel())));
        PlayerHost.runFor(500);
        return controller;
    }


    /** The voice engine hands the recognised words to the view's listener. */
    private static boolean say(View view, String words) {
        // The words go in as a one-item list to the listener the player set on the view; the
        // returned boolean is whether the listener acted on them.
        return OemFramework.getOnVoiceListListener(view).onVoiceList(view, new ArrayList<>(Arrays.asList(words)));
    }

    private String lastChannel() {
        // The player stores the playing channel's name here, so tests compare it with names such
        // as "Metro TV".
        return app.getSharedPreferences("dmbPreference", 0).getString("lastChannelId", null);
    }

    private String providerRow() {
        try (Cursor cursor = app.getContentResolver().query(Uri.parse("content://com.almero.app.tdmb"), null, null, null, null)) {
            // The provider must give exactly one row, with the channel name in column 0 and the
            // service name in column 1.
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            return cursor.getString(0) + "|" + cursor.getString(1);
        }
    }

    private static String text(View root, int id) {
        // Texts are trimmed so padding around the name does not affect the comparisons.
        return ((TextView) root.findViewById(id)).getText().toString().trim();
    }
}
