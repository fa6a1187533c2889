/*
 * Drives TDMBController and DMBDataManager directly, without the activity. One observer records
 * every event and feeds the scan's channel events into the data manager. setUp puts three services
 * on air and waits for the init report, whether it arrives live or replayed. tearDown exits the
 * controller and closes the data manager. The tests check the scan result and its cancellation,
 * the play types, a recording's length, the status lock's permit count after refused commands, and
 * how TDMBControllerObservers replays its last event and survives an observer that has been
 * collected.
 */
package com.almero.app.tdmb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.almero.app.tdmb.Controller.TDMBController;
import com.almero.app.tdmb.Controller.TDMBControllerObservers;
import com.almero.app.tdmb.DataManager.DMBDataManager;
import com.almero.app.tdmb.DataManager.TDMBChannels;
import com.almero.app.tdmb.DataType.DMBEvent;
import com.almero.app.tdmb.DataType.DMBEventNotifier;
import com.almero.app.tdmb.Interface.IObserver;
import com.almero.app.tdmb.Utils.DMBUtil;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The tuner through TDMBController and DMBDataManager, joined as DMBPlayer joins them: an
 * observer registered with the controller keeps the scanned channels in the data manager.
 */
@RunWith(RobolectricTestRunner.class)
public class TunerControllerTest {
    /**
     * The application context, shared by the controller and the data manager.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every event the observer received, in arrival order; tests clear it to wait for a fresh
     * report.
     */
    private final List<DMBEvent> events = new ArrayList<DMBEvent>();
    private TDMBController controller;
    private DMBDataManager dataManager;

    // Kept in a field: the controller holds its observers weakly.
    private final IObserver observer = new IObserver() {
        @Override
        public void dmb_event_handler(DMBEvent event) {
            // Every event is kept, including those the branches below do not use.
            events.add(event);
            // What DMBPlayer does with the scan's events.
            if (event.getEvt() == TDMBController.EVT_CHANNEL_INFO)
                dataManager.appendScanningChannelData((TDMBChannels) event.getArg1());
            else if (event.getEvt() == TDMBController.EVT_CHANNEL_SCAN_DONE)
                dataManager.commitChannelData((TDMBChannels) event.getArg1());
        }
    };

    @Before
    public void setUp() throws Exception {
        // Three services across two ensembles: two TV and one radio.
        PlayerHost.onAir("Metro DMB|Metro TV|2|4|", "Metro DMB|Metro FM|1|4|Morning", "City DMB|City TV|2|3|");
        dataManager = DMBDataManager.getInstance(context);
        controller = TDMBController.getInstance(context, -1);
        controller.registerObserver(observer);
        // Registered after the init's report, the observer gets it as the replayed last event.
        assertTrue(PlayerHost.runUntil(() -> received(TDMBController.EVT_INIT) != null
                || received(TDMBControllerObservers.MASK_LAST_EVENT | TDMBController.EVT_INIT) != null));
    }

    @After
    public void tearDown() {
        // Cleared so that the wait below matches the exit's own report.
        events.clear();
        controller.cmdExit(observer);
        assertTrue(PlayerHost.runUntil(() -> received(TDMBController.EVT_EXIT) != null));
        dataManager.close();
    }

    @Test
    public void scanLeavesTheChannelsOnAirInTheDataManager() {
        scan();
        // All three services on air were found.
        assertEquals(3, dataManager.getChannelCount());
        // TV before radio, as the list shows them.
        assertEquals("Metro TV|Metro DMB|2 City TV|City DMB|2 Metro FM|Metro DMB|1", channels());
    }

    @Test
    public void cancelledScanIsReported() throws Exception {
        // Eight services take the tuner well over a second to scan.
        PlayerHost.onAir("A|A TV|2|4|", "B|B TV|2|4|", "C|C TV|2|4|", "D|D TV|2|4|", "E|E TV|2|4|", "F|F TV|2|4|",
                "G|G TV|2|4|", "H|H TV|2|4|");
        // Started without scan(), so no event is cleared beforehand.
        controller.cmdChannelScan(TDMBController.SCAN_AREA_CAPITAL);
        assertTrue(PlayerHost.runUntil(() -> received(TDMBController.EVT_CHANNEL_SCAN_PROGRESS) != null));
        assertEquals(TDMBController.RET_CNTL_OK, controller.cmdCancelChannelScan(null));
        assertTrue(PlayerHost.runUntil(() -> received(TDMBController.EVT_CANCEL_CHANNEL_SCAN) != null));
        // A cancelled scan never reports done.
        assertNull(received(TDMBController.EVT_CHANNEL_SCAN_DONE));
    }

    @Test
    public void playingAChannelReportsItsKind() {
        scan();
        controller.cmdPlayAir(dataManager.getChannelID(0));
        assertTrue(PlayerHost.runUntil(() -> received(TDMBController.EVT_AIRPLAY_STARTED) != null));
        // Index 0 is Metro TV, since TV sorts before radio.
        assertEquals(TDMBController.PLAYTYPE_VIDEO, received(TDMBController.EVT_AIRPLAY_STARTED).getArg1());

        // Cleared so that the next wait cannot match the first start.
        events.clear();
        // Index 2 is Metro FM, the only radio service.
        controller.cmdPlayAir(dataManager.getChannelID(2));
        assertTrue(PlayerHost.runUntil(() -> received(TDMBController.EVT_AIRPLAY_STARTED) != null));
        assertEquals(TDMBController.PLAYTYPE_AUDIO, received(TDMBController.EVT_AIRPLAY_STARTED).getArg1());
    }

    @Test
    public void recordingThenStoppingLeavesTheFile() {
        scan();
        controller.cmdPlayAir(dataManager.getChannelID(0));
        assertTrue(PlayerHost.runUntil(() -> received(TDMBController.EVT_AIRPLAY_STARTED) != null));
        // Digits then R, the form of the app's TV recording names.
        String name = System.currentTimeMillis() + "R";
        String path = DMBUtil.getFileFullPath(context, name);
        assertEquals(TDMBController.RET_CNTL_OK,
                controller.cmdRecord(path, DMBUtil.getThumbnailFullPath(context, name), 320, 240, 1 << 20));
        assertTrue(PlayerHost.runUntil(() -> received(TDMBController.EVT_RECORD) != null));
        // A result of 0 means the recording started.
        assertEquals(0, received(TDMBController.EVT_RECORD).getResult());
        PlayerHost.runFor(1000); // a second of recording
        assertEquals(TDMBController.RET_CNTL_OK, controller.cmdStopRecord(null));
        assertTrue(PlayerHost.runUntil(() -> received(TDMBController.EVT_STOP_RECORD) != null));
        assertEquals(0, received(TDMBController.EVT_STOP_RECORD).getResult());

        // Opened again, the file is as long as the recording ran: a second, to the tuner's half-second tick.
        assertEquals(TDMBController.RET_CNTL_OK, controller.cmdFileSelect(path, 0));
        assertTrue(PlayerHost.runUntil(() -> received(TDMBController.EVT_FILE_SELECT) != null));
        assertEquals(0, received(TDMBController.EVT_FILE_SELECT).getResult());
        // The file select event carries the file's length in arg1. The range allows for the
        // half-second tick and the time between the start and stop commands.
        int length = (Integer) received(TDMBController.EVT_FILE_SELECT).getArg1();
        assertTrue("length " + length, length >= 500 && length <= 2000);
    }

    @Test
    public void refusedCommandsLeaveTheStatusLockWithOnePermit() throws Exception {
        // Read by reflection because the lock is private to the controller.
        Semaphore lock = statusLock();
        assertTrue(PlayerHost.runUntil(() -> lock.availablePermits() == 1)); // the worker is idle
        // Neither playing nor recording: recording and stopping one are refused.
        assertEquals(TDMBController.RET_CNTL_ERR_INVALIDSTATUS, controller.cmdRecord("r", "t", 320, 240, 1 << 20));
        // A refused command must leave the lock free, or the next command that takes it would
        // wait.
        assertEquals(1, lock.availablePermits());
        assertEquals(TDMBController.RET_CNTL_ERR_INVALIDSTATUS, controller.cmdStopRecord(null));
        assertEquals(1, lock.availablePermits());

        // Inactive, the player is not initialised: pause is refused, and the worker drops a play.
        controller.cmdInActive();
        // The worker has handled the inactive command and released the lock.
        assertTrue(PlayerHost.runUntil(() -> received(TDMBController.EVT_INACTIVE) != null && lock.availablePermits() == 1));
        assertEquals(TDMBController.RET_CNTL_ERR_NOTINITED, controller.cmdPause());
        assertEquals(1, lock.availablePermits());
        controller.cmdPlay();
        PlayerHost.runFor(500);
        // The dropped play also leaves its permit behind.
        assertEquals(1, lock.availablePermits());
    }

    @Test
    public void observersGetTheLastEventWhenAskedAndOutliveACollectedOne() throws Exception {
        // A separate observer set, independent of the controller singleton.
        TDMBControllerObservers observers = new TDMBControllerObservers();
        events.clear();
        // On a fresh set, the last notifier is replayed with both mask bits set on its event code.
        observers.notifyLastNotifier(observer);
        int replay = TDMBControllerObservers.MASK_LAST_EVENT | TDMBControllerObservers.MASK_NOTIFY_REGISTER | 0x1031;
        assertTrue(PlayerHost.runUntil(() -> received(replay) != null));

        // An observer that nothing else holds is collected while still registered.
        IObserver dropped = event -> events.add(event);
        // The weak reference alone cannot keep the observer alive, so collection can be detected.
        WeakReference<IObserver> collected = new WeakReference<IObserver>(dropped);
        observers.regObserver(dropped);
        // The test drops its strong reference, leaving the registry's reference as the only one.
        dropped = null;
        observers.clearLastEvent(); // the worker lets go of the registering message
        // Up to fifty rounds of 100 ms plus a GC request, since System.gc only asks for a
        // collection.
        for (int i = 0; i < 50 && collected.get() != null; i++) {
            PlayerHost.runFor(100);
            System.gc();
        }
        assertNull(collected.get());
        // Notifying, then announcing a new registration, with a collected observer still
        // registered must run without throwing.
        observers.notifyEvent(new DMBEventNotifier(new DMBEvent(TDMBController.EVT_INIT, 0)));
        PlayerHost.runFor(300);
        observers.notifyRegisteredAnotherObserver();
        observers.destroy();
    }

    /** Scans as DMBPlayer does; the data manager then holds what the scan found. */
    private void scan() {
        // Prepares the data manager to take the scan's channels, as DMBPlayer does before
        // scanning.
        dataManager.readyToScan();
        assertEquals(TDMBController.RET_CNTL_OK, controller.cmdChannelScan(TDMBController.SCAN_AREA_CAPITAL));
        assertTrue(PlayerHost.runUntil(() -> received(TDMBController.EVT_CHANNEL_SCAN_DONE) != null));
        // Leaves the event list empty for the test's own waits.
        events.clear();
    }

    /** The controller's status lock: it has one permit whenever no one holds it. */
    private Semaphore statusLock() throws Exception {
        // mSemaphore is the controller's private status lock.
        Field field = TDMBController.class.getDeclaredField("mSemaphore");
        field.setAccessible(true);
        return (Semaphore) field.get(controller);
    }

    /**
     * The first event whose code matches exactly, mask bits included, so a replayed init does not
     * match the plain EVT_INIT. This is why setUp checks both forms.
     */
    private DMBEvent received(int evt) {
        for (DMBEvent event : events)
            if (event.getEvt() == evt)
                return event;
        return null;
    }

    /**
     * One "channel|service|type" entry per channel, separated by spaces, in the data manager's
     * order, for example "Metro TV|Metro DMB|2".
     */
    private String channels() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < dataManager.getChannelCount(); i++)
            text.append(i > 0 ? " " : "").append(dataManager.getChannelName(i)).append('|')
                    .append(dataManager.getServiceName(i)).append('|').append(dataManager.getChType(i));
        return text.toString();
    }
}
