package com.almero.app.tdmb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.almero.app.tdmb.DataManager.DMBDataManager;
import com.almero.app.tdmb.DataType.DMBContent;
import com.almero.app.tdmb.Dialog.DMBDialog;
import com.almero.app.tdmb.Utils.DMBAppWidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/** The slips of issue 8, each through the code that uses the mended line. */
@RunWith(RobolectricTestRunner.class)
public class WiringSlipsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void channelChangedInTheMiniPlayerReachesTheWidget() throws Exception {
        PlayerHost.onAir("Metro DMB|Metro TV|2|4|", "Metro DMB|Metro FM|1|4|", "City DMB|City TV|2|3|");
        // The phone starts the mini player; with no channels it offers a scan.
        ServiceController<DmbAotPlayer> aot = Robolectric.buildService(DmbAotPlayer.class).create().startCommand(0, 1);
        PlayerHost.runFor(300);
        View window = aot.get().getWindow().getWindow().getDecorView();
        TextView channel = window.findViewById(R.id.aot_channel_text_view);
        window.findViewById(R.id.aot_scan_button).performClick();
        assertTrue(PlayerHost.runUntil(() -> channel.getText().toString().startsWith("Metro TV")));
        window.findViewById(R.id.aot_channel_next).performClick();
        assertTrue(PlayerHost.runUntil(() -> channel.getText().toString().startsWith("City TV")));

        aot.get().getCloseBtn().performClick();
        assertTrue(shadowOf(aot.get()).isStoppedBySelf());
        aot.destroy();
        PlayerHost.runFor(300);

        Intent update = null;
        for (Intent sent : shadowOf(app).getBroadcastIntents())
            if (sent.hasExtra("channelName"))
                update = sent;
        assertNotNull(update);
        assertEquals("City TV", update.getStringExtra("channelName"));
        assertEquals("City DMB", update.getStringExtra("serviceName"));
        boolean toWidget = false;
        for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(update))
            toWidget |= receiver instanceof DMBAppWidgetProvider;
        assertTrue("the manifest's widget receiver takes " + update.getAction(), toWidget);
    }

    @Test
    public void radioAndTvRecordingsAreOrderedByTime() {
        DMBDataManager data = DMBDataManager.getInstance(app);
        // Saved as DMBPlayer saves a stopped recording: radio <ms>VR, TV <ms>R, weeks apart.
        for (String name : new String[] {"1703000000000VR", "1701000000000R", "1700000000000VR", "1704000000000VR",
                "1700500000000R"}) {
            data.writeDMBFileDMB(new DMBContent(name, name.endsWith("VR") ? DMBContent.FILETYPE_AUDIO
                    : DMBContent.FILETYPE_VIDEO));
            // Recordings end seconds apart: the database has stored one before the next.
            PlayerHost.runFor(300);
        }
        StringBuilder names = new StringBuilder();
        for (DMBContent content : data.getContentsList())
            names.append(content.getFileName()).append(' ');
        data.close();
        assertEquals("section 1700000000000VR 1703000000000VR 1704000000000VR 1700500000000R 1701000000000R ",
                names.toString());
    }

    @Test
    public void onePastTheLastChannelOrFileIsRefused() throws Exception {
        PlayerHost.onAir("Metro DMB|Metro TV|2|4|", "Metro DMB|Metro FM|1|4|");
        DMBDataManager data = DMBDataManager.getInstance(app);
        data.writeDMBFileDMB(new DMBContent("1700000000000VR", DMBContent.FILETYPE_AUDIO));
        ActivityController<DMBPlayer> controller = PlayerHost.launch();
        DMBPlayer player = controller.get();
        PlayerHost.runFor(300);
        ((DMBDialog) ShadowDialog.getLatestDialog()).getConfirmButton().performClick();
        TextView playing = player.findViewById(R.id.chlist_playinformation);
        assertTrue(PlayerHost.runUntil(() -> playing.getText().toString().startsWith("Metro TV")));
        SharedPreferences prefs = player.getSharedPreferences("dmbPreference", 0);

        ListView channels = player.findViewById(R.id.chlist_listview);
        channels.performItemClick(null, channels.getCount(), 0);
        PlayerHost.runFor(500);
        assertEquals("Metro TV", prefs.getString("lastChannelId", null));
        assertTrue(playing.getText().toString().startsWith("Metro TV"));

        ListView files = player.findViewById(R.id.filelist_listview);
        files.performItemClick(null, files.getCount(), 0);
        PlayerHost.runFor(500);
        assertTrue(playing.getText().toString().startsWith("Metro TV"));

        // Closed the app's own way: finish exits the tuner's controller, whose end finishes it.
        PlayerHost.close(controller);
        data.close();
    }
}
