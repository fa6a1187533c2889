/*
 * Robolectric tests that drive the DMB app's data manager and player against the stubbed tuner.
 * The first checks the order in which stored radio and TV recordings are listed. The second checks
 * that a click one row past the end of the channel list, or of the file list, changes neither the
 * saved last channel nor what plays. PlayerHost sets what is on air, launches and closes the
 * player, and advances time.
 */
package com.almero.app.tdmb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.TextView;

import com.almero.app.tdmb.DataManager.DMBDataManager;
import com.almero.app.tdmb.DataType.DMBContent;
import com.almero.app.tdmb.Dialog.DMBDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The wiring slips, each through the code that uses the mended line. */
@RunWith(RobolectricTestRunner.class)
public class WiringSlipsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * JUnit runs this after every test, passed or failed, so that whatever PlayerHost left open
     * does not carry into the next test.
     */
    @After
    public void closeLeftOpen() {
        PlayerHost.closeLeftOpen();
    }

    @Test
    public void radioAndTvRecordingsAreOrderedByTime() {
        DMBDataManager data = DMBDataManager.getInstance(app);
        // Saved as DMBPlayer saves a stopped recording: radio <ms>VR, TV <ms>R, weeks apart.
        for (String name : new String[] {"1703000000000VR", "1701000000000R", "1700000000000VR", "1704000000000VR",
                "1700500000000R"}) {
            // The suffix picks the type: names ending in VR are stored as audio and the rest as
            // video. This gives three radio and two TV recordings, written out of time order.
            data.writeDMBFileDMB(new DMBContent(name, name.endsWith("VR") ? DMBContent.FILETYPE_AUDIO
                    : DMBContent.FILETYPE_VIDEO));
            // Recordings end seconds apart: the database has stored one before the next.
            PlayerHost.runFor(300);
        }
        StringBuilder names = new StringBuilder();
        for (DMBContent content : data.getContentsList())
            names.append(content.getFileName()).append(' ');
        data.close();
        // The expected list starts with an entry named section. Next come the radio recordings in
        // order of their leading milliseconds (1700…, 1703…, 1704…), then the TV ones (1700500…,
        // 1701…), whatever order they were written in.
        assertEquals("section 1700000000000VR 1703000000000VR 1704000000000VR 1700500000000R 1701000000000R ",
                names.toString());
    }

    @Test
    public void onePastTheLastChannelOrFileIsRefused() throws Exception {
        // One service with two channels, both at full level 4: Metro TV of type 2 and Metro FM of
        // type 1, which the tuner stub reports as radio.
        PlayerHost.onAir("Metro DMB|Metro TV|2|4|", "Metro DMB|Metro FM|1|4|");
        DMBDataManager data = DMBDataManager.getInstance(app);
        data.writeDMBFileDMB(new DMBContent("1700000000000VR", DMBContent.FILETYPE_AUDIO));
        ActivityController<DMBPlayer> controller = PlayerHost.launch();
        DMBPlayer player = controller.get();
        // After 300 ms the newest dialog is taken as a DMBDialog and confirmed. The cast fails the
        // test if it is another kind of dialog.
        PlayerHost.runFor(300);
        ((DMBDialog) ShadowDialog.getLatestDialog()).getConfirmButton().performClick();
        TextView playing = player.findViewById(R.id.chlist_playinformation);
        // The result is asserted, so the test fails if the label never shows Metro TV. Both
        // refused clicks below must keep this state.
        assertTrue(PlayerHost.runUntil(() -> playing.getText().toString().startsWith("Metro TV")));
        SharedPreferences prefs = player.getSharedPreferences("dmbPreference", 0);

        ListView channels = player.findViewById(R.id.chlist_listview);
        // Rows run from 0 to count - 1, so position getCount() is one past the last row.
        channels.performItemClick(null, channels.getCount(), 0);
        // Gives any change the click started time to reach the preference and the label before
        // they are checked.
        PlayerHost.runFor(500);
        // The stored last channel must still name the channel that played before the click.
        assertEquals("Metro TV", prefs.getString("lastChannelId", null));
        assertTrue(playing.getText().toString().startsWith("Metro TV"));

        ListView files = player.findViewById(R.id.filelist_listview);
        // The same one-past-the-end click, this time on the file list that shows the recording
        // written above. Play must stay on the air channel.
        files.performItemClick(null, files.getCount(), 0);
        PlayerHost.runFor(500);
        assertTrue(playing.getText().toString().startsWith("Metro TV"));

        // Closed the app's own way: finish exits the tuner's controller, whose end finishes it.
        PlayerHost.close(controller);
        data.close();
    }
}
