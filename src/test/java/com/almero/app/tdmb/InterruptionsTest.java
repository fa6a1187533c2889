/*
 * Tests how the playing DMBPlayer reacts to what the phone does around it. Most tests start from
 * ControlsTest.scanAndPlay with the two AIR channels, then change the world through phone services
 * or their shadows. These include sticky battery broadcasts, the call state, roaming, headset and
 * Bluetooth broadcasts, the tuner's input file named by the "tdmb.air" property, the hall sensor
 * and sensor events. Each test then checks mute state, views, toasts, the "[dialog]" line of the
 * screen text or isFinishing. The helpers each run the looper briefly after their change, so the
 * player has handled it before the next assertion. ShadowMutedAudioManager makes a muted stream
 * read volume 0, which the call test depends on.
 */
package com.almero.app.tdmb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.oem.OemFramework;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;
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
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

/**
 * What the phone does to the player while it plays: battery, calls, roaming, headsets, the
 * tuner's faults, the signal, the smart cover and the phone turned over.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = InterruptionsTest.ShadowMutedAudioManager.class)
public class InterruptionsTest {
    /**
     * Both channels start at level 4 and 3. level() rewrites only the first channel's level and
     * keeps City TV at 3.
     */
    private static final String[] AIR = { "Metro DMB|Metro TV|2|4|", "City DMB|City TV|2|3|" };

    @After
    public void closeLeftOpen() {
        PlayerHost.closeLeftOpen();
    }

    @Test
    public void lowBatteryShowsItsNoticeThenFinishes() throws Exception {
        ActivityController<DMBPlayer> controller = ControlsTest.scanAndPlay(AIR);
        DMBPlayer player = controller.get();
        // At 4 % a charging phone gets no notice; the same level while discharging shows the
        // closing notice and finishes the player.
        battery(player, 4, BatteryManager.BATTERY_STATUS_CHARGING);
        assertFalse(PlayerHost.screenText(player).contains("Battery low"));

        battery(player, 4, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertTrue(PlayerHost.screenText(player).endsWith("[dialog]Battery low. T-DMB is closing.\n"));
        assertTrue(PlayerHost.runUntil(player::isFinishing));
        PlayerHost.close(controller);
    }

    @Test
    public void incomingCallMutesUntilTheLineIsIdle() throws Exception {
        ActivityController<DMBPlayer> controller = ControlsTest.scanAndPlay(AIR);
        DMBPlayer player = controller.get();
        AudioManager audio = (AudioManager) player.getSystemService(Context.AUDIO_SERVICE);
        // Volume 8 is set so the end of the call can prove it comes back.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 8, 0);
        TelephonyManager phone = (TelephonyManager) player.getSystemService(Context.TELEPHONY_SERVICE);

        // Ringing mutes the stream and disables the volume control. Off-hook keeps the mute but
        // enables the control again. Idle unmutes, and with the muted shadow reading 0 while
        // muted, reading 8 proves both unmute and the kept volume.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        assertFalse(player.findViewById(R.id.chlist_volume).isEnabled());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        assertTrue(player.findViewById(R.id.chlist_volume).isEnabled());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        PlayerHost.close(controller);
    }

    @Test
    public void roamingShowsItsNoticeThenFinishes() throws Exception {
        PlayerHost.onAir(AIR);
        // a real SIM card, abroad
        ShadowSystemProperties.override("telephony.uicc.cardtype", "1");
        ActivityController<DMBPlayer> controller = PlayerHost.launch();
        DMBPlayer player = controller.get();
        shadowOf((TelephonyManager) player.getSystemService(Context.TELEPHONY_SERVICE)).setIsNetworkRoaming(true);
        PlayerHost.runFor(100);
        assertTrue(PlayerHost.screenText(player).endsWith("[dialog]T-DMB is not available in this country.\n"));
        assertTrue(PlayerHost.runUntil(player::isFinishing));
        PlayerHost.close(controller);
    }

    @Test
    public void tunerFaultShowsTheErrorNoticeThenFinishes() throws Exception {
        ActivityController<DMBPlayer> controller = ControlsTest.scanAndPlay(AIR);
        DMBPlayer player = controller.get();
        // The player's own process is registered with this pid, so the app can find it among the
        // running processes.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                player.getApplicationInfo().processName, Process.myPid(), null);
        shadowOf((ActivityManager) player.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(process));

        // the tuner loses what it receives
        new File(System.getProperty("tdmb.air")).delete();
        // With the tuner's input gone, the player must show the start-error notice and then
        // finish.
        assertTrue(PlayerHost.runUntil(() -> PlayerHost.screenText(player).endsWith("[dialog]Cannot start T-DMB.\n")));
        assertTrue(PlayerHost.runUntil(player::isFinishing));
        // the finished app's process falls to the background, where the app ends it
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        assertTrue(PlayerHost.runUntil(() -> ShadowProcess.wasKilled(Process.myPid())));
        PlayerHost.close(controller);
    }

    @Test
    public void earjackOrBluetoothHeadsetGoneDuringFilePlayPauses() throws Exception {
        ActivityController<DMBPlayer> controller = ControlsTest.scanAndPlay(AIR);
        DMBPlayer player = controller.get();
        recordAndPlayIt(player);
        TextView time = player.findViewById(R.id.chlist_local_playtime);

        // Plugging first means the unplug follows a connected earjack. A play time that stays the
        // same for 1000 ms proves playback paused.
        headset(player, new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        headset(player, new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        String paused = time.getText().toString();
        PlayerHost.runFor(1000);
        assertEquals(paused, time.getText().toString());

        // The pause button resumes file play, seen as the time moving again, before the Bluetooth
        // case is tried.
        player.findViewById(R.id.chlist_localplay_pause).performClick();
        PlayerHost.runFor(1000);
        assertNotEquals(paused, time.getText().toString());
        headset(player, new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTING));
        paused = time.getText().toString();
        PlayerHost.runFor(1000);
        assertEquals(paused, time.getText().toString());
        PlayerHost.close(controller);
    }

    @Test
    public void weakSignalShowsItsViewStopsTheRecordingAndAutoStops() throws Exception {
        ActivityController<DMBPlayer> controller = ControlsTest.scanAndPlay(AIR);
        DMBPlayer player = controller.get();
        View rssi = player.findViewById(R.id.rssi_icon);
        View weak = player.findViewById(R.id.rssi_icon_weak);
        // 100000 blocks each of total, free and available space on the data directory give the
        // recorder room to start.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        player.findViewById(R.id.record).performClick();
        PlayerHost.runFor(4000);

        // A level of 0 must hide the signal icon, stop the recording with its own toast, and then
        // save it. showedToast finds the first toast anywhere in the history, while the saved
        // toast must be the latest, so the two come in that order.
        level(0);
        assertTrue(PlayerHost.runUntil(() -> rssi.getVisibility() == View.INVISIBLE));
        assertTrue(PlayerHost.runUntil(() -> ShadowToast.showedToast("Weak signal. Video recording stopped.")));
        assertTrue(PlayerHost.runUntil(() -> "Video recording saved.".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(PlayerHost.runUntil(() -> weak.getVisibility() == View.VISIBLE));

        // Restoring level 3 before three minutes pass must undo the weak state. The 3-minute idle
        // below then shows that no closing notice follows, so the auto-stop was cancelled.
        level(3);
        assertTrue(PlayerHost.runUntil(() -> rssi.getVisibility() == View.VISIBLE && weak.getVisibility() != View.VISIBLE));
        // With the signal back, the same channel records again.
        ShadowToast.reset();
        player.findViewById(R.id.record).performClick();
        PlayerHost.runFor(4000);
        player.findViewById(R.id.record).performClick();
        assertTrue(PlayerHost.runUntil(() -> "Video recording saved.".equals(ShadowToast.getTextOfLatestToast())));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertFalse(PlayerHost.screenText(player).contains("T-DMB is closing."));

        // A second weak signal left for three minutes ends with the closing notice and a finished
        // player.
        level(0);
        assertTrue(PlayerHost.runUntil(() -> rssi.getVisibility() == View.INVISIBLE));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        assertTrue(PlayerHost.screenText(player).endsWith("[dialog]Weak signal. T-DMB is closing.\n"));
        assertTrue(PlayerHost.runUntil(player::isFinishing));
        PlayerHost.close(controller);
    }

    @Test
    public void closedSmartCoverShowsTheCoverViewThatChangesChannel() throws Exception {
        ActivityController<DMBPlayer> controller = ControlsTest.scanAndPlay(AIR);
        DMBPlayer player = controller.get();
        // Both smart-cover settings are turned on so that closing the cover shows the cover view.
        Settings.System.putString(player.getContentResolver(), "SMC_UseDMB", "1");
        Settings.System.putString(player.getContentResolver(), "SMC_Use", "1");
        View cover = player.findViewById(R.id.mainlayout_smartcover);
        TextView channel = player.findViewById(R.id.channel_name);
        try {
            lid(player, false);
            assertTrue(cover.isShown());
            assertEquals("Metro TV ", channel.getText().toString());
            // Next and previous on the cover step through the AIR order: Metro TV, then City TV,
            // then Metro TV. The names carry a trailing space.
            player.findViewById(R.id.scover_next_button).performClick();
            assertEquals("City TV ", channel.getText().toString());
            player.findViewById(R.id.scover_prev_button).performClick();
            assertEquals("Metro TV ", channel.getText().toString());

            lid(player, true);
            assertFalse(cover.isShown());
            assertTrue(player.findViewById(R.id.mainlayout_channellist).isShown());
        } finally {
            // The hall state is set through a static call, so it is put back to open even when an
            // assertion fails.
            OemFramework.setHallICState(1);
        }
        PlayerHost.close(controller);
    }

    @Test
    public void phoneTurnedFaceDownMutesAndFaceUpUnmutes() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Settings.Secure.putInt(app.getContentResolver(), "motion_gesture_enable", 1);
        Settings.Secure.putInt(app.getContentResolver(), "motion_recog_mute", 1);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The sensors are added before the player starts, so they are present when the player
        // looks them up.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        ActivityController<DMBPlayer> controller = ControlsTest.scanAndPlay(AIR);
        DMBPlayer player = controller.get();
        AudioManager audio = (AudioManager) player.getSystemService(Context.AUDIO_SERVICE);

        // With the earjack in, face down must not mute. Face up is restored before the unplug so
        // the next face-down turn starts from a flat face-up phone.
        headset(player, new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        turn(sensors, -9.8f);
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        turn(sensors, 9.8f);
        headset(player, new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));

        turn(sensors, -9.8f);
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        turn(sensors, 9.8f);
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        PlayerHost.close(controller);
    }

    /** Records the playing channel for 8 s, then plays the recording from the file list. */
    private static void recordAndPlayIt(DMBPlayer player) {
        // room on the phone's storage
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        player.findViewById(R.id.record).performClick();
        PlayerHost.runFor(8000);
        player.findViewById(R.id.record).performClick();
        assertTrue(PlayerHost.runUntil(() -> "Video recording saved.".equals(ShadowToast.getTextOfLatestToast())));
        player.findViewById(R.id.tab_filelist).performClick();
        PlayerHost.runFor(200);
        ListView files = player.findViewById(R.id.filelist_listview);
        files.performItemClick(files.getAdapter().getView(1, null, files), 1, 1);
        TextView time = player.findViewById(R.id.chlist_local_playtime);
        // The play time leaving "00:00:00" shows that the recording in file-list row 1 is playing.
        assertTrue(PlayerHost.runUntil(() -> !"00:00:00".equals(time.getText().toString())));
    }

    /** The phone's broadcast; then time for what the tuner was already reporting to arrive. */
    private static void headset(DMBPlayer player, Intent intent) {
        player.sendBroadcast(intent);
        PlayerHost.runFor(500);
    }

    /** Sets the signal level of the first channel on air, as the tuner receives it. */
    private static void level(int level) throws IOException {
        try (FileWriter air = new FileWriter(System.getProperty("tdmb.air"))) {
            // For example, level(0) writes "Metro DMB|Metro TV|2|0|" as the first line and City TV
            // unchanged as the second.
            air.write("Metro DMB|Metro TV|2|" + level + "|\nCity DMB|City TV|2|3|\n");
        }
    }

    /** The phone's hall sensor and its broadcast as the smart cover closes or opens. */
    private static void lid(DMBPlayer player, boolean open) {
        // The hall state is set before the broadcast, so the player sees the matching sensor state
        // when it handles the lid intent; value 1 is open and 0 is closed.
        OemFramework.setHallICState(open ? 1 : 0);
        player.sendBroadcast(new Intent("android.intent.action.LID_STATE").putExtra("value", open));
        PlayerHost.runFor(200);
    }

    /** The phone lies flat, face up (gravity +z) or face down (-z), in the earth's field. */
    private static void turn(SensorManager sensors, float gravity) {
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetic = sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] { 0, 0, gravity }).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(magnetic).setValues(new float[] { 0, 22, -4.3f * gravity }).build());
    }

    private static void battery(DMBPlayer player, int level, int status) {
        // A sticky broadcast keeps the last battery state for receivers registered after it is
        // sent.
        player.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_STATUS, status));
        PlayerHost.runFor(100);
    }

    /** The phone's audio service: a muted stream reads volume 0. */
    @Implements(AudioManager.class)
    public static class ShadowMutedAudioManager extends ShadowAudioManager {
        @Implementation
        @Override
        protected int getStreamVolume(int streamType) {
            // A muted stream reads 0, so a volume read during a mute sees silence, while the set
            // volume is kept for when the mute ends.
            return isStreamMute(streamType) ? 0 : super.getStreamVolume(streamType);
        }
    }
}
