/*
 * Drives a TdmbPlayer from one worker thread that runs queued commands in order, and turns the
 * player's listener callbacks into DMBEvent notifications for registered observers. Each public
 * cmd* method checks the controller state and builds a batch of Command objects through
 * CommandInvoker. Depending on the previous play type, the batch may start with DEINIT/INIT,
 * ACTIVE or scan-cancel steps, and the whole batch is put on a bounded queue. run() takes each
 * command and tries to take mSemaphore while doCommand() starts the player call. doCommand() then
 * usually waits on the object monitor until a listener calls endCommand() or the timeout passes.
 * mStatus, mPlayType and mCurrCmd are shared by callers, the worker and the callbacks, and they
 * decide which events go out.
 */
package com.almero.app.tdmb.Controller;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.tdmb.TdmbPlayer;
import android.view.SurfaceHolder;

import com.almero.app.tdmb.DataManager.TDMBChannels;
import com.almero.app.tdmb.DataType.DMBChannel;
import com.almero.app.tdmb.DataType.DMBEvent;
import com.almero.app.tdmb.DataType.DMBEventNotifier;
import com.almero.app.tdmb.DataType.DMBRadioInfo;
import com.almero.app.tdmb.Interface.IDMBController;
import com.almero.app.tdmb.Interface.IObservable;
import com.almero.app.tdmb.Interface.IObserver;
import com.almero.app.tdmb.Utils.DMBUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * getInstance keeps one shared instance in mController, but the constructor is public and starts a
 * new player and worker thread on every call. The class is also the Runnable that the worker
 * thread runs.
 */
public class TDMBController implements IDMBController, IObservable, Runnable {

    private final static String TAG = "TDMBController";

    private final static boolean DEBUG = true;

    /**
     * Written by getInstance and reviveController and set to null by destroy() when the worker
     * ends, so the next getInstance or reviveController builds a fresh controller.
     */
    private static TDMBController mController;
    /**
     * Set by registerObserver when an observer arrives while the status is CNTLSTS_EXITING.
     * OnExitDone later posts EVT_REREG_OBSERVER to it on the main thread so it can register with a
     * new controller.
     */
    private IObserver mWaitingExitObserver;

    private TdmbPlayer mTp = null;

    private Context mContext;

    /**
     * Created with room for 10 commands in runThread. enqueueCommand's put blocks the caller while
     * it is full. destroy() sets it to null, which makes checkEnabled report the controller as not
     * enabled.
     */
    private BlockingQueue<Command> mCommadQueue = null;
    private Thread mThread;
    /**
     * Loop flag for run(). CMD_THREAD_EXIT and killThread(true) clear it, and the loop ends after
     * the command in progress returns.
     */
    private boolean mIsThreadRun = false;

    /**
     * Single permit. The worker holds it during each doCommand, and cmd* methods hold it while
     * they snapshot mStatus and rebuild the queue, so that their undo-and-enqueue does not
     * interleave with a command being started. Each side waits at most MAX_WAIT_END_COMMAND ms and
     * carries on even when the wait times out.
     */
    private Semaphore mSemaphore = new Semaphore(1);
    /**
     * Single permit taken by registerObserver and killThread. registerObserver gives it back
     * before returning; after killThread it stays taken until destroy(), so registrations made
     * during shutdown wait up to MAX_WAIT_END_COMMAND ms.
     */
    private Semaphore mGateSemaphore = new Semaphore(1);
    private CommandInvoker mCommandInvoker = null;
    /**
     * Copied from the flag of each command as it starts and passed into every DMBEventNotifier.
     * The internal DEINIT/INIT prefix steps and CMD_LOCALPLAYDONE set it to true. Error, inactive
     * and similar paths force it back to false before notifying.
     */
    private boolean mDoNotNotiCurCmdToObserver = false;
    /**
     * The caller-supplied object of the command most recently started, attached to the events its
     * callbacks raise. For CMD_EXIT it is the IObserver that receives EVT_EXIT.
     */
    private Object mUserParam = false;
    /**
     * Channel to play after the first successful init; -1 means none. OnInitDone resets it to -1
     * once it has been used.
     */
    private int mInitChannelId = -1;

    /**
     * Total recorded time reported by OnChannelSelect during play-air or play-file, forwarded in
     * the READY and STARTED events.
     */
    private int mTotalFileTime;
    /**
     * mErr is set when the selection step of a play-air or play-file batch fails, so the later
     * start callbacks do not report success. mPausePlay records whether the last CMD_PLAY asked to
     * start paused.
     */
    private boolean mErr, mPausePlay;
    /**
     * Current controller state, one of the CNTLSTS_* values; written only through setStatus.
     */
    private int mStatus;

    /**
     * The command whose player callbacks are expected, and most listeners branch on it. A CMD_PLAY
     * that follows CMD_PLAYAIR or CMD_PLAYFILE leaves it unchanged, so the start callbacks still
     * report AIRPLAY or FILEPLAY events.
     */
    private int mCurrCmd;
    /**
     * Id of the command last taken from the queue; CommandInvoker.undo() overwrites it with
     * CMD_UNDO.
     */
    private int mCurrCmdTmp;
    /**
     * What the session is doing: none, air, local file, scan, inactive or exit. Each cmd* method
     * reads the previous value through changePlayType to decide which prefix commands to queue.
     */
    private int mPlayType = PLAYTYPE_NONE; // indicate current play type;
    /**
     * True after cmdPlayAir or cmdPlayFile, false after cmdChSelect, cmdFileSelect or cmdPlay.
     * When mCurrCmd is neither play command, it lets the start listeners still send
     * AIRPLAY_STARTED or FILEPLAY_STARTED based on mPlayType.
     */
    private boolean mPlayOnce;
    /**
     * File names for a multi-capture, read by index in doCommand and set to null when a capture in
     * the sequence fails.
     */
    private ArrayList<String> mCaptureFileNameList = null;
    /**
     * Index of the next file in mCaptureFileNameList; OnCapture advances it after each successful
     * shot.
     */
    private int mCaptureFileIndex;
    /**
     * Pause in milliseconds that CMD_MULTICAPTURE sleeps before every shot except the first.
     */
    private int mDelay;
    /**
     * Held weakly so the controller does not keep the surface alive. CMD_PLAY and
     * cmdSetVideoDisplay apply it only if it is still reachable and its surface is valid.
     */
    private WeakReference<SurfaceHolder> mCurHolder;
    /**
     * Observer registry that every event goes through; destroy() sets it to null, after which
     * notifications are dropped with a log line.
     */
    private TDMBControllerObservers mObservers;
    /**
     * -1 when no scan is running. cmdChannelScan seeds it with 0, the progress listener updates
     * it, and scan done, scan cancel and cmdCancelChannelScan reset it.
     */
    private int mScanProgress = -1;
    /**
     * Value from getNativeSetupResult; isPreemptedDevice and the setup-result event treat any
     * value above 0 as true.
     */
    private int mPreemptedDevice;

    // Controller Statuss
    private static final int CNTLSTS_NONE = 2000;

    /**
     * Controller states stored in mStatus. statusInited treats NONE, EXIT, DEINIT, STOP and
     * LOCALPLAYDONE as not initialised; every other state, including INITING and DEINITING, counts
     * as initialised.
     */
    private static final int CNTLSTS_INIT = 2001;
    private static final int CNTLSTS_EXIT = 2002;
    private static final int CNTLSTS_SCAN_READY = 2003;
    private static final int CNTLSTS_SCAN_PROGRESS = 2004;
    private static final int CNTLSTS_SCAN_DONE = 2005;

    private static final int CNTLSTS_PLAY = 2006;
    private static final int CNTLSTS_PLAY_WEAKFIELD = 2007;
    private static final int CNTLSTS_RECPLAY = 2008;
    private static final int CNTLSTS_RECPLAY_WEAKFIELD = 2009;
    private static final int CNTLSTS_LOCALPLAYDONE = 2010;

    private static final int CNTLSTS_PAUSE = 2011;
    private static final int CNTLSTS_STOP = 2012;
    private static final int CNTLSTS_CH_SELECT = 2013;
    private static final int CNTLSTS_FILE_SELECT = 2014;
    private static final int CNTLSTS_DEINIT = 2015;
    private static final int CNTLSTS_INITING = 2016;
    private static final int CNTLSTS_DEINITING = 2017;
    private static final int CNTLSTS_PREPLAY = 2018;
    private static final int CNTLSTS_PREPLAY_WEAKFIELD = 2019;

    private static final int CNTLSTS_MOVING = 2020;
    private static final int CNTLSTS_EXITING = 2021;

    private static final int CNTLSTS_REVIE = 2022;

    /**
     * Upper bound in milliseconds for doCommand's wait and for both semaphore acquires. A player
     * callback that never arrives costs one 5000 ms wait per command.
     */
    private static final int MAX_WAIT_END_COMMAND = 5000;

    /**
     * Values for mPlayType only; they are not the public PLAYTYPE_VIDEO/AUDIO codes carried in
     * start events. PLAYTYPE_EXIT makes a second cmdExit return RET_CNTL_ERR_EXITING.
     */
    private static final int PLAYTYPE_NONE = 0;
    private static final int PLAYTYPE_AIR = 1;
    private static final int PLAYTYPE_LOCAL = 2;
    private static final int PLAYTYPE_SCAN = 3;
    private static final int PLAYTYPE_INACTIVE = 4;
    private static final int PLAYTYPE_EXIT = -1;

    // TdmbPlayer Command
    private static final int CMD_INIT = 5000;
    /**
     * Command ids stored in Command.mCommand and switched on in doCommand. CMD_THREAD_EXIT is
     * queued only by killThread(false). CMD_UNDO is the marker that undo() writes into
     * mCurrCmdTmp.
     */
    private static final int CMD_EXIT = 5001;
    private static final int CMD_CH_SELECT = 5002;
    private static final int CMD_FILE_SELECT = 5003;
    private static final int CMD_CH_SCAN = 5004;
    private static final int CMD_CANCEL_CH_SCAN = 5005;
    private static final int CMD_PLAY = 5006;
    private static final int CMD_RESUME = 5007;
    private static final int CMD_PAUSE = 5008;
    private static final int CMD_STOP = 5009;
    private static final int CMD_MOVE = 5010;
    private static final int CMD_CAPTURE = 5011;
    private static final int CMD_RECORD = 5012;
    private static final int CMD_STOP_RECORD = 5013;
    private static final int CMD_SET_VOLUME = 5014;
    private static final int CMD_OPCONTENTFILE = 5015;
    private static final int CMD_DEINIT = 5016;
    private static final int CMD_PLAYAIR = 5017;
    private static final int CMD_PLAYFILE = 5018;
    private static final int CMD_MULTICAPTURE = 5019;
    private static final int CMD_LOCALPLAYDONE = 5020;
    private static final int CMD_INACTIVE = 5021;

    private static final int CMD_ACTIVE = 5022;
    private static final int CMD_GET_NATIVE_SETUP_RESULT = 5024;

    private static final int CMD_THREAD_EXIT = 5999;
    private static final int CMD_UNDO = 5998;

    /**
     * OR'd into every public event id below.
     */
    public static final int MASK_EVENT = 4096;

    public static final int EVT_INIT = MASK_EVENT | 0x10000000;
    public static final int EVT_EXIT = MASK_EVENT | 0x10000001;

    public static final int EVT_CH_SELECT = MASK_EVENT | 0x0002;
    public static final int EVT_FILE_SELECT = MASK_EVENT | 0x02000003;

    public static final int EVT_RESUME = MASK_EVENT | 0x02000005;
    public static final int EVT_PAUSE = MASK_EVENT | 0x02000006;
    public static final int EVT_STOP = MASK_EVENT | 0x02000007;
    public static final int EVT_MOVE = MASK_EVENT | 0x02000008;

    public static final int EVT_FILE_PLAY_DONE = MASK_EVENT | 0x02000024;
    public static final int EVT_PROGRPT = MASK_EVENT | 0x02000022;

    public static final int EVT_PLAY_START = MASK_EVENT | 0x0004;
    public static final int EVT_RECORD = MASK_EVENT | 0x000A;
    public static final int EVT_STOP_RECORD = MASK_EVENT | 0x000B;
    public static final int EVT_CANCEL_RECORD = MASK_EVENT | 0x000C;
    public static final int EVT_SET_VOLUME = MASK_EVENT | 0x000D;
    public static final int EVT_AUDIO_MUTE = MASK_EVENT | 0x000E;

    public static final int EVT_CAPTURE = MASK_EVENT | 0x0009;
    public static final int EVT_CHANGE_VIDEO_SIZE = MASK_EVENT | 0x000F;
    public static final int EVT_SET_CONTRAST = MASK_EVENT | 0x0011;
    public static final int EVT_GOTO_TV = MASK_EVENT | 0x0010;

    public static final int EVT_SET_PARAMS = MASK_EVENT | 0x0017;
    public static final int EVT_GET_PARAMS = MASK_EVENT | 0x0018;
    public static final int EVT_MULTI_CAPTURE = MASK_EVENT | 0x002C;
    public static final int EVT_ERROR_PAUSE_SCENE = MASK_EVENT | 0x002E;
    public static final int EVT_USBANT_CHECK = MASK_EVENT | 0x002F;

    public static final int EVT_REGISTERED_ANOTHER_OBSERVER = MASK_EVENT | 0x0030;

    public static final int EVT_CHANNEL_SCAN_DONE = MASK_EVENT | 0x04000012;
    public static final int EVT_CHANNEL_SCAN_PROGRESS = MASK_EVENT | 0x04000013;
    public static final int EVT_CANCEL_CHANNEL_SCAN = MASK_EVENT | 0x04000014;
    public static final int EVT_CHANNEL_INFO = MASK_EVENT | 0x04000015;

    /**
     * Sent as the parameter of the AIRPLAY_STARTED and FILEPLAY_STARTED events to say whether
     * video or audio playback began.
     */
    public static final int PLAYTYPE_UNKNOWN = 7999;
    public static final int PLAYTYPE_VIDEO = 7000;
    public static final int PLAYTYPE_AUDIO = 7001;

    public static final int EVT_VIDEO_PLAY_STARTED = MASK_EVENT | 0x10000019; // Video play started
    public static final int EVT_AUDIO_PLAY_STARTED = MASK_EVENT | 0x1000001A; // Audio play started
    public static final int EVT_WEAK_ELEC_FIELD = MASK_EVENT | 0x1000001D; // Weak electronic field
    public static final int EVT_OUT_OF_WEAK_ELEC_FIELD = MASK_EVENT | 0x1000001E; // Out of weak electronic field
    public static final int EVT_CHINFO_CHANGED = MASK_EVENT | 0x10000023; // Channel information changed
    public static final int EVT_INACTIVE = MASK_EVENT | 0x10000026; // Inactive
    public static final int EVT_AIRPLAY_READY = MASK_EVENT | 0x10000028; // Airplay ready
    public static final int EVT_AIRPLAY_STARTED = MASK_EVENT | 0x10000029; // Airplay started
    public static final int EVT_DLS_INFO = MASK_EVENT | 0x08000020; // DLS information
    public static final int EVT_BGM_MODE = MASK_EVENT | 0x0016; // show background mode screen
    public static final int EVT_RSSI_INFO = MASK_EVENT | 0x0025; // received signal strength information
    public static final int EVT_ANTENNA_NUM_CHANGED = MASK_EVENT | 0x001B; // antenna number change event
    public static final int EVT_RECORD_COMPLETE = MASK_EVENT | 0x001C; // record complete

    public static final int EVT_FILEPLAY_READY = MASK_EVENT | 0x002A; // fileplay ready
    public static final int EVT_FILEPLAY_STARTED = MASK_EVENT | 0x002B; // fileplay started
    public static final int EVT_ERROR_NOTIFY = MASK_EVENT | 0x002D; // error notify
    public static final int EVT_ACTIVE = MASK_EVENT | 0x0027; // Active

    public static final int EVT_REREG_OBSERVER = MASK_EVENT | 0x10000033; // re-reg the observer
    public static final int EVT_REVIVE_CONTROLLER = MASK_EVENT | 0x10000032; // revive the controller
    public static final int EVT_OBSERVER_READY = MASK_EVENT | 0x10000031; // set the observer as ready

    public static final int EVT_SLS_INFO = MASK_EVENT | 0x08000021; // SLS information
    public static final int EVT_GET_NATIVE_SETUP_RESULT = MASK_EVENT | 0x10000034;

    /**
     * Passed as the float parameter of CMD_CH_SCAN to TdmbPlayer.ChannelScan(float).
     */
    public static final float SCAN_AREA_CAPITAL         = 0.0f;
    public static final float SCAN_AREA_WHOLE_COUNTRY   = 1.0f;

    /**
     * RESULT_* values are compared with result codes from player callbacks; RESULT_CNTL_OK marks
     * success in every listener.
     */
    public static final int RESULT_CNTL_OK = 0;
    public static final int RESULT_CNTL_FAIL = 1;


    /**
     * OnMove treats RESULT_MOVE_ERROR as the end of the file. OnRecordStop uses
     * RESULT_RECORD_CANCEL to pick the cancel event, and OnDisplayVideo reports only
     * RESULT_CAPTURE_FAIL.
     */
    public static final int RESULT_CHINFO_INDEX_OVERFLOW = 100;
    public static final int RESULT_CHINFO_READ_FAIL = 101;
    public static final int RESULT_CHINFO_CHECK_FAIL = 118;
    public static final int RESULT_CHINFO_ERROR = 200;
    public static final int RESULT_CAPTURE_FAIL = 280;

    public static final int RESULT_MOVE_ERROR = 291;
    public static final int RESULT_RECPLAY_ERROR = 501;

    public static final int RESULT_RECORD_CANCEL = 250;
    public static final int RESULT_NOT_RECORDING = 249;
    public static final int RESULT_UNKNOWN_ERROR = 700;

    /**
     * Returned at once by the cmd* methods. RET_CNTL_OK only means the commands were queued or the
     * direct call was made; the player's outcome arrives later as an event.
     */
    public static final int RET_CNTL_OK = 6000;
    public static final int RET_CNTL_ERR_ALREADYINITED = 6001;
    public static final int RET_CNTL_ERR_NOTINITED = 6002;
    public static final int RET_CNTL_ERR_INVALIDSTATUS = 6003;
    public static final int RET_CNTL_ERR_UNKNOWN = 6004;
    public static final int RET_CNTL_ERR_EXITING = 6005;
    public static final int RET_CNTL_ERR_STATUS_INVALIDATE = 6006;
    public static final int RET_CNTL_ERR_PREEMPTED = 6007;

    public static final int RET_CNTL_ERR = 6999;

    /**
     * Synchronized on the class, so concurrent first calls create one instance. Once it exists,
     * both arguments are ignored.
     */
    public static synchronized TDMBController getInstance(Context context, int channelId) {
        if (mController == null) {
            mController = new TDMBController(context, channelId);
        }
        return mController;
    }

    /**
     * The listeners are registered before runThread so no callback from the first commands can be
     * missed. The worker starts last because run() at once needs mTp, mCommandInvoker, mObservers
     * and the queue.
     */
    public TDMBController(Context context, int channelId) {
        if (DEBUG) {
            log("TDMBController");
        }
        mContext = context;
        mInitChannelId = channelId;
        setStatus(CNTLSTS_NONE);
        mTp = new TdmbPlayer(context.getApplicationContext(), 0);

        set_controller_event_listener();
        mCommandInvoker = new CommandInvoker();
        mObservers = new TDMBControllerObservers();

        runThread();
    }

    /**
     * Runs on the worker after its loop ends. It releases the player and observers and sets the
     * core fields to null, which makes checkEnabled fail for any later cmd* call on this instance.
     * It also clears mController so getInstance or reviveController can build a new one.
     */
    private void destroy() {
        if (DEBUG) {
            log("destroy START");
        }
        setStatus(CNTLSTS_NONE);
        
        if (mCommadQueue != null) {
            mCommadQueue.clear();
            mCommadQueue = null;
        }
        if (mTp != null) {
            mTp.release();
            mTp = null;
        }
        if (mObservers != null) {
            mObservers.destroy();
            mObservers = null;
        }
        if (mSemaphore != null) {
            // Gives back a permit so a caller blocked in lockStatus is not left waiting for the
            // full timeout.
            mSemaphore.release();
            mSemaphore = null;
        }
        mThread = null;
        // Returns the gate permit that killThread kept, so registerObserver can proceed again.
        unlockGate();
        mController = null;

        // Revokes any files-directory permission still granted by record or capture commands.
        DMBUtil.revokeFilesDirPermission(mContext);

        if (DEBUG) {
            log("destroy END");
        }
    }

    /**
     * The queue must exist before the thread starts, because run() at once queues the setup-result
     * and init commands through checkEnabled, which requires a non-null queue.
     */
    private void runThread() {
        mCommadQueue = new ArrayBlockingQueue<Command>(10);
        mThread = new Thread(this, TAG);
        mThread.start();
    }

    /**
     * With true, the call comes from the worker or from an exit callback: the loop flag and
     * pending commands are cleared, and the loop ends when the current doCommand returns. With
     * false, CMD_THREAD_EXIT is queued behind pending work with the no-notify flag set.
     */
    private void killThread(boolean inThreadloop) {
        // the gate stays locked until destroy() releases it
        lockGate();
        
        if (inThreadloop) {
            log("kill thread [inThreadLoop]");
            mIsThreadRun = false;
            clearEnqueuedCommand();
        } else {
            if (mCommandInvoker != null) {
                mCommandInvoker.add(CMD_THREAD_EXIT, null, null, null, null, null, null, true).excute();
            }
        }
    }

    /**
     * Every cmd* method starts here. It returns RET_CNTL_ERR_EXITING while CMD_EXIT runs,
     * RET_CNTL_ERR once destroy() has set any core field to null, and RET_CNTL_OK otherwise.
     */
    private int checkEnabled() {
        int nRet = RET_CNTL_OK;
        if (mStatus == CNTLSTS_EXITING) {
            log("is Exiting..");
            nRet = RET_CNTL_ERR_EXITING;
        } else {
            log("controller State : Thread[" + mThread + "] cmdqueue[" + mThread + "] invoker[" + mCommandInvoker
                    + "] mTp[" + mTp + "] mController[" + mController + "]");
            if (mThread == null || mCommadQueue == null || mCommandInvoker == null || mTp == null || mSemaphore == null) {
                log("Controller state not enabled");
                nRet = RET_CNTL_ERR;
            }
        }
        return nRet;
    }

    /**
     * Worker body. It queues the native setup query and then init as its first two commands, then
     * takes commands in order until mIsThreadRun is cleared, and finally tears down through
     * destroy().
     */
    public void run() {
        log("******************* Init Command Thread!");
        mIsThreadRun = true;

        cmdGetNativeSetupResult();
        cmdInit();
        Command cmd;
        while (mIsThreadRun) {
            // take() blocks while the queue is empty; a null result (interrupt) skips to the next
            // iteration.
            cmd = dequeueCommand();
            if (cmd != null) {
                mCurrCmdTmp = cmd.mCommand;
                // Commands with the CMD_UNDO id are skipped without taking the status permit.
                if (mCurrCmdTmp != CMD_UNDO) {
                    // The permit keeps a cmd* caller's snapshot, undo and enqueue sequence from
                    // running while this command is being started. It is returned after doCommand
                    // even when doCommand returns early.
                    lockStatus();
                    doCommand(cmd);

                    unlockStatus();
                }
            }
        }

        destroy();
        log("******************* Command Thread Ended!");
    }

    /**
     * Example: after OnStop sets CNTLSTS_STOP this returns false, so cmdPause reports
     * RET_CNTL_ERR_NOTINITED. Under CNTLSTS_PAUSE it returns true. The 0 case is the field's
     * default before any setStatus call.
     */
    private boolean statusInited() {
        boolean rc = true;

        if (mStatus == CNTLSTS_DEINIT 
            || mStatus == CNTLSTS_EXIT 
            || mStatus == CNTLSTS_NONE
            || mStatus == CNTLSTS_STOP
            || mStatus == CNTLSTS_LOCALPLAYDONE
            || mStatus == 0) {
            log("mStatus : " + mStatus);
            rc = false;
        }
        return rc;
    }

    /**
     * Waits up to MAX_WAIT_END_COMMAND ms. On timeout or interrupt it returns anyway without the
     * permit. The returned status is the snapshot that callers use to choose prefix commands.
     */
    private int lockStatus() {
        boolean semStatus = false;
        try {
            semStatus = mSemaphore.tryAcquire(MAX_WAIT_END_COMMAND, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e1) {
            logE("Failed to lock status : " + e1.getMessage());
        }
        log("lockStatus : " + semStatus);
        return mStatus;
    }

    private void unlockStatus() {
        if (mSemaphore != null) {
            mSemaphore.release();
        }
    }

    /**
     * Synchronized on the controller itself, the same monitor that doCommand and endCommand use.
     */
    private synchronized int lockGate() {

        boolean semStatus = false;
        try {
            semStatus = mGateSemaphore.tryAcquire(MAX_WAIT_END_COMMAND, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        log("lockGate : " + semStatus);
        return mStatus;
    }

    /**
     * Releases whether or not the permit was taken.
     */
    private void unlockGate() {
        if (mGateSemaphore != null) {
            mGateSemaphore.release();
        }
        log("gateUnlockStatus");
    }

    /**
     * Returns the previous play type so callers can switch on it. Example: with mPlayType at
     * PLAYTYPE_SCAN (3), changePlayType(PLAYTYPE_AIR) returns 3 and cmdPlayAir queues scan-cancel
     * and restart steps.
     */
    private int changePlayType(int playType) {
        int PrevPlayType = mPlayType;
        mPlayType = playType;
        log("changePlayType " + PrevPlayType + " -> " + mPlayType);
        return PrevPlayType;
    }

    /**
     * Runs on the worker thread with mSemaphore held. It starts the player call, then waits on
     * this monitor until a listener calls endCommand() or MAX_WAIT_END_COMMAND passes. run()
     * releases mSemaphore after every command, including those that return early or are dropped.
     */
    private synchronized void doCommand(Command cmd) {

        log("DoCommand ready .... : " + cmd.mCommand);

        // The player has already exited after local playback ended, so EVT_INACTIVE is sent at
        // once without a player call or a wait. The no-notify flag is cleared so the event is not
        // marked as internal.
        if (CMD_INACTIVE == cmd.mCommand
            && CNTLSTS_LOCALPLAYDONE == mStatus) {
            mObservers.setAntennaNumber(-1); 
            mDoNotNotiCurCmdToObserver = false;
            notifyToObserver(new DMBEvent(EVT_INACTIVE, 0));
            } else if (CMD_INIT != cmd.mCommand
                && CMD_ACTIVE != cmd.mCommand
                && CMD_OPCONTENTFILE != cmd.mCommand
                && CMD_GET_NATIVE_SETUP_RESULT != cmd.mCommand
                && CMD_LOCALPLAYDONE != cmd.mCommand
                && CMD_THREAD_EXIT != cmd.mCommand
                && statusInited() == false) {
                // Any command other than init, activate, content-file, setup-result,
                // local-play-done or thread-exit is dropped here while statusInited() is false.
                // There is no player call and no wait.
                log("Controller not Init!");
            } else if (false == (CMD_LOCALPLAYDONE == cmd.mCommand && mPlayType != PLAYTYPE_LOCAL)) {

                // The flag is taken per command, so the events raised by this command's callbacks
                // carry it.
                mDoNotNotiCurCmdToObserver = cmd.mDoNotNotiToObserver;
              
                // Continuous play: the CMD_PLAY queued right after CMD_PLAYAIR or CMD_PLAYFILE
                // keeps mCurrCmd on the play command. OnPlayStart and the started listeners then
                // send READY and STARTED events instead of EVT_PLAY_START.
                if(CMD_PLAY==cmd.mCommand && (mCurrCmd==CMD_PLAYAIR || mCurrCmd==CMD_PLAYFILE)) {
                    log("Continuous play - mCurrCmd : " + mCurrCmd);
                } else {
                    mCurrCmd = cmd.mCommand;
                }
                
                // Callbacks read this field when they fire, so they see the user param of the
                // command most recently started.
                mUserParam = cmd.mUserParam;

                switch (cmd.mCommand) {
                    // Exits the player after a local file finished; OnExitDone then sets
                    // CNTLSTS_LOCALPLAYDONE. If Exit throws IllegalStateException, the status
                    // drops to NONE and the wait still runs.
                    case CMD_LOCALPLAYDONE : {
                        log("Do CMD_LOCALPLAYDONE");
                        try {
                            mTp.Exit();
                        } catch (IllegalStateException ex) {
                            setStatus(CNTLSTS_NONE);
                        }
                    }
                        break;
                    // The setup query has no callback, so it returns before the wait. The event
                    // carries 1 when the result is above 0 and 0 otherwise.
                    case CMD_GET_NATIVE_SETUP_RESULT: {
                        mPreemptedDevice = mTp.getNativeSetupResult();
                        int result = mPreemptedDevice > 0 ? 1 : 0;
                        notifyToObserver(new DMBEvent(EVT_GET_NATIVE_SETUP_RESULT, result, mUserParam));
                        return;
                    }
                    // Init and activate share one path, and OnInitDone picks EVT_INIT or
                    // EVT_ACTIVE from mCurrCmd. CNTLSTS_REVIE is left unchanged instead of being
                    // replaced by INITING.
                    case CMD_INIT: 
                    case CMD_ACTIVE: {
                        try {
                            log("mStatus : " + mStatus);
                            if (mStatus != CNTLSTS_REVIE) {
                                setStatus(CNTLSTS_INITING);
                            }
                            mTp.Init();
                        } catch (IllegalStateException ex) {
                            log("Init failed!!");
                            killThread(true);
                            setStatus(CNTLSTS_NONE);
                            notifyToObserver(new DMBEvent(EVT_INIT, RESULT_CNTL_FAIL, mUserParam));
                            return;
                        }
                    }
                        break;
                    // EXITING makes checkEnabled reject further cmd* calls. OnExitDone decides
                    // whether the thread stops or the controller falls back to DEINIT.
                    case CMD_EXIT: {
                        try {
                            setStatus(CNTLSTS_EXITING);
                            mTp.Exit();
                        } catch (IllegalStateException ex) {
                            logE("Failed to CMD_EXIT");
                            setStatus(CNTLSTS_NONE);
                        }
                    }
                        break;
                     // Play-air marks PREPLAY and falls through into the channel select. The first
                     // ChannelSelect argument is 0 here and 1 in the file branch. param0 is the
                     // Integer service channel and param1 a String.
                     case CMD_PLAYAIR:
                            setStatus(CNTLSTS_PREPLAY);
                     case CMD_CH_SELECT: {
                        mTp.ChannelSelect(0, 0,
                        ((Integer) cmd.mParam0).intValue(), (String) cmd.mParam1);
                    } break;
                     // Play-file marks PREPLAY and falls through into the file select, where
                     // param0 is the path and param1 the Integer start position.
                     case CMD_PLAYFILE: {
                            mObservers.setAntennaNumber(-1); // reset the antenna information
                            setStatus(CNTLSTS_PREPLAY);
                    }
                    case CMD_FILE_SELECT: {
                        mObservers.setAntennaNumber(-1); // reset the antenna information
                        mTp.ChannelSelect(1, 0,
                                (String) cmd.mParam0, ((Integer) cmd.mParam1).intValue());
                    }
                        break;
                    // OnChannelScanDone does not call endCommand. This wait ends at the first
                    // progress report, which moves the status from SCAN_READY to SCAN_PROGRESS, or
                    // at the timeout.
                    case CMD_CH_SCAN: {
                        mObservers.setAntennaNumber(-1); // reset the antenna information
                        setStatus(CNTLSTS_SCAN_READY);
                        // use new method of areascan and old one!
                        try{
                            mTp.ChannelScan(((Float)cmd.mParam0).floatValue());
                        }catch(NoSuchMethodError e){
                            mTp.ChannelScan();
                        }
                        } break;
                    // OnChannelScanCancel calls endCommand and resets the status to SCAN_DONE.
                    case CMD_CANCEL_CH_SCAN: {
                        mTp.ChannelScanCancel();
                    } break;
                    // The surface is attached again before each play if the holder is still
                    // reachable and valid. A null param0 (cmdPlayAir, cmdPlay) calls Play(). A
                    // Boolean (cmdPlayFile's pause flag) calls Play(1) for true and Play(0) for
                    // false.
                    case CMD_PLAY: {
                        if (mCurHolder != null) {
                            SurfaceHolder holder = mCurHolder.get();
                            if (holder != null) {
                                if (holder.getSurface().isValid()) {
                                    mTp.SetVideoDisplay(holder);
                                }
                            }
                        }
                        if (cmd.mParam0 == null) {
                            mPausePlay = false;
                            mTp.Play();
                            } else {
                            mPausePlay = (Boolean)(cmd.mParam0);
                            if(mPausePlay){
                                mTp.Play(1);
                            }else{
                                mTp.Play(0);
                            }
                            }
                        }
                        break;
                    case CMD_RESUME:
                        mTp.Resume();
                        break;
                    case CMD_PAUSE:
                        mTp.Pause();
                        break;
                    case CMD_STOP:
                        mTp.Stop((Integer) cmd.mParam0);
                        break;
                    // MOVING makes cmdMove reject new seeks until OnMove sets the status back to
                    // PLAY.
                    case CMD_MOVE:
                        setStatus(CNTLSTS_MOVING);
                        mTp.Move((Integer) cmd.mParam0);
                        break;
                    case CMD_CAPTURE: {
                        mTp.Capture((String) cmd.mParam0, (Boolean) cmd.mParam1, (Integer) cmd.mParam2, (Integer) cmd.mParam3);
                    }
                        break;
                    // Each queued CMD_MULTICAPTURE shoots the file at mCaptureFileIndex, and
                    // OnCapture advances that index. Example: 3 names with a 200 ms delay give
                    // shot 0, then sleep and shot 1, then sleep and shot 2. The sleeps run on the
                    // worker while it holds the status permit.
                    case CMD_MULTICAPTURE: {
                        if (mCaptureFileIndex != 0) {
                            SystemClock.sleep(mDelay);
                            }
                        String FileName = mCaptureFileNameList.get(mCaptureFileIndex);
                        mTp.Capture(FileName, (Boolean) cmd.mParam1, (Integer) cmd.mParam2, (Integer) cmd.mParam3);
                    }
                        break;
                    case CMD_RECORD: {
                        mTp.Record((String) cmd.mParam0, (String) cmd.mParam1, (Integer) cmd.mParam2,
                                (Integer) cmd.mParam3, (Integer) cmd.mParam4);
                    }
                        break;
                    case CMD_STOP_RECORD: {
                        mTp.StopRecord((Integer) cmd.mParam0);
                    }
                        break;
                    // Allowed even when not initialised. cmdExit leaves the queue intact when this
                    // command is at its head.
                    case CMD_OPCONTENTFILE: {
                        mTp.OperateContentsFile((Integer) cmd.mParam0, (String) cmd.mParam1);
                    }
                        break;
                    // Both exit the player under DEINITING. OnExitDone tells them apart by
                    // mCurrCmd: CMD_INACTIVE sends EVT_INACTIVE, while CMD_DEINIT only sets
                    // DEINIT.
                    case CMD_INACTIVE:
                    case CMD_DEINIT: {
                        try {
                            setStatus(CNTLSTS_DEINITING);
                            mObservers.setAntennaNumber(-1);
                            mTp.Exit();
                        } catch (IllegalStateException ex) {
                            setStatus(CNTLSTS_NONE);
                        }
                    }
                        break;
                    // Returns without waiting. run() sees the cleared flag after this returns and
                    // calls destroy().
                    case CMD_THREAD_EXIT: {
                        setStatus(CNTLSTS_NONE);
                        mIsThreadRun = false;
                        clearEnqueuedCommand();
                        return;
                    }
                    default:
                        break;
                }
                // wait releases the monitor until endCommand's notify or MAX_WAIT_END_COMMAND ms.
                // doCommand holds the monitor from its start, so a listener calling endCommand on
                // another thread blocks until this wait begins, and its notify is not lost.
                log("Wait End Command ..... ");
                try {
                    wait(MAX_WAIT_END_COMMAND);
                } catch (InterruptedException ex) {
                    log("wait Error : (InterruptedException) " + ex.getMessage());
                    log("InterruptedException : " + ex.getMessage());
                } catch (IllegalArgumentException ex) {
                    log("wait Error : (IllegalArgumentException) " + ex.getMessage());
                    log("IllegalArgumentException : " + ex.getMessage());
                } catch (IllegalMonitorStateException ex) {
                    log("wait Error : (IllegalMonitorStateException) " + ex.getMessage());
                    log("IllegalMonitorStateException : " + ex.getMessage());
                }
                log("Receive End Command ..... ");
                
            } else {
                    // The drop is logged; no player call is made.
                    log("CMD_LOCALPLAYDONE is dicarded! prev: " + mCurrCmd);
                }
    }

    /**
     * Wakes the worker blocked in doCommand's wait. With no waiter the notify has no effect.
     */
    private synchronized void endCommand() {
        log("EndCommand");
        notify();
    }

    /**
     * Puts commands in list order, blocking while the queue holds 10. An interrupted put is logged
     * and that command is skipped while the result stays true. The result is false only when the
     * queue is gone.
     */
    private boolean enqueueCommand(ArrayList<Command> cmdSet) {
        boolean rc;

        if (mCommadQueue != null) {
            rc = true;

            for (Command cmd : cmdSet) {
                log("EnqueueCommand : " + cmd.mCommand);
                try {
                    mCommadQueue.put(cmd);
                    log("EnqueueCommand end");
                } catch (InterruptedException ex) {
                    log("InterruptedException : " + ex.getMessage());
                }
            }
        } else {
            rc = false;
            log("Queue buffer is null");
        }
        return rc;
    }

    /**
     * Blocks in take() until a command arrives. Returns null on interrupt or when destroy() has
     * removed the queue.
     */
    private Command dequeueCommand() {
        Command cmd = null;

        try {
            if (mCommadQueue != null) {
                cmd = mCommadQueue.take();
                log("DequeueCommand : " + cmd.mCommand);
            } else {
                log("DequeueCommand - Queue buffer is null");
            }
        } catch (InterruptedException ex) {
            log("InterruptedException : " + ex.getMessage());
        }
        return cmd;
    }

    /**
     * Drops pending commands but not the one doCommand is running. Returns false only when the
     * queue is gone, which callers treat as RET_CNTL_ERR.
     */
    private boolean clearEnqueuedCommand() {
        boolean rc = false;

        if (mCommadQueue == null) {
            log("Queue buffer is null");
        } else {
            rc = true;
            log("ClearEnqueuedCommand : " + mCommadQueue.size());
            mCommadQueue.clear();
        }
        return rc;
    }

    /**
     * Looks at the next queued command without removing it; null when the queue is empty or gone.
     */
    private Command getEnqueuedCommand() {
        Command result = null;
        
        if (mCommadQueue == null) {
            log("Queue buffer is null");
            } else {
            if (!mCommadQueue.isEmpty()) {
                result = mCommadQueue.peek();
            }
        }
        return result;
    }

    /**
     * Batch builder. Callers chain add() calls into mCommandCache, and excute() moves the whole
     * cache onto the queue in the order the commands were added.
     */
    private class CommandInvoker {
        ArrayList<Command> mCommandCache;

        CommandInvoker() {
            mCommandCache = new ArrayList<Command>();
        }

        /**
         * Returns this so calls can chain. Param slots map one-to-one onto Command fields; their
         * meaning depends on the command id as read in doCommand.
         */
        public CommandInvoker add(int cmd, Object param0, Object param1, Object param2, Object param3, Object param4,
                Object userParam, boolean doNotNotiToObserver) {

            synchronized (mCommandCache) {
                if (mCommandCache != null) {
                    mCommandCache.add(new Command(cmd, param0, param1, param2, param3, param4, userParam,
                            doNotNotiToObserver));
                } else {
                    log("cannot use the cmdCache");
                }

                return this;
            }
        }

        /**
         * The cache is cleared even when enqueueing fails, so a failed batch is not resent by the
         * next excute.
         */
        public boolean excute() {
            synchronized (mCommandCache) {
                boolean ret = enqueueCommand(mCommandCache);
                if (mCommandCache != null)
                    mCommandCache.clear();
                return ret;
            }
        }

        /**
         * Clears both the unsent cache and the queued commands, and marks mCurrCmdTmp with
         * CMD_UNDO. A command already inside doCommand keeps running.
         */
        public boolean undo() {
            synchronized (mCommandCache) {
                if (mCommandCache != null)
                    mCommandCache.clear();
                mCurrCmdTmp = CMD_UNDO;
                return clearEnqueuedCommand();
            }
        }

        /**
         * Peeks at the queue head, not at the cache.
         */
        public Command peek() {
            return getEnqueuedCommand();
        }

    }

    /**
     * Plain holder for one queued request. Example: CMD_CAPTURE carries path, overwrite flag,
     * width and height in mParam0 to mParam3.
     */
    private class Command {
        int mCommand;
        Object mParam0 = null;
        Object mParam1 = null;
        Object mParam2 = null;
        Object mParam3 = null;
        Object mParam4 = null;
        Object mUserParam = null;
        boolean mDoNotNotiToObserver = false;

        Command(int cmd, Object param0, Object param1, Object param2, Object param3, Object param4, Object userParam,
                boolean doNotNotiToObserver) {
            this.mCommand = cmd;
            this.mParam0 = param0;
            this.mParam1 = param1;
            this.mParam2 = param2;
            this.mParam3 = param3;
            this.mParam4 = param4;
            this.mUserParam = userParam;
            this.mDoNotNotiToObserver = doNotNotiToObserver;
            }
        }

    /**
     * Copies GetTotalChannelCount() entries, by index, from the player's channel set into a
     * TDMBChannels list; a count of 0 yields an empty list.
     */
    private TDMBChannels copy_channelInfo(TdmbPlayer.TdmbChannels chanelInfos, TdmbPlayer.TdmbChannelScanInfo scanInfo) {
        TDMBChannels Channelsinfo = new TDMBChannels();
        for (int i = 0; i < scanInfo.GetTotalChannelCount(); i++) {
            DMBChannel newChannel = new DMBChannel();
            newChannel.setChID(chanelInfos.GetChannelID(i));
            newChannel.setChType(chanelInfos.GetChannelType(i));
            newChannel.setChannelName(chanelInfos.GetChannelChannelName(i));
            newChannel.setServiceName(chanelInfos.GetChannelServiceName(i));
            Channelsinfo.add(newChannel);
            log("ChannelName " + newChannel.getChannelName());
            log("ServiceName " + newChannel.getServiceName());
        }
        return Channelsinfo;
    }

    /**
     * Called once by the constructor before the worker starts. Listeners that finish a queued
     * command call endCommand to release doCommand's wait; purely informational listeners do not.
     */
    private void set_controller_event_listener() {
        mTp.SetOnInitDoneListener(new TdmbPlayer.OnInitDoneListener() {
            // Success moves the status to INIT. Failure queues CMD_THREAD_EXIT and sets NONE.
            // Internal INIT steps queued with the no-notify flag still raise EVT_INIT, carrying
            // that flag.
            public void OnInitDone(int result) {
                log("OnInitDone ==> " + result + " Status[" + mStatus + "]");

                if (result == RESULT_CNTL_OK) 
                    setStatus(CNTLSTS_INIT);
                else {
                    killThread(false);
                    setStatus(CNTLSTS_NONE);
                }

                if (CMD_INIT == mCurrCmd) {
                    notifyToObserver(new DMBEvent(EVT_INIT, result, mUserParam));
                    } else if (CMD_ACTIVE == mCurrCmd) {
                    notifyToObserver(new DMBEvent(EVT_ACTIVE, result, mUserParam));
                }

                log("OnInitDone End");
                // Wakes the worker before the play request below, which depends on this command
                // having finished.
                endCommand();

                // The channel given to getInstance is played only once, after the first init,
                // unless that init failed and the controller is shutting down. Resetting it to -1
                // keeps later inits from replaying it. cmdPlayAir waits for the status permit,
                // which the worker returns after doCommand ends.
                if (mInitChannelId != -1 && result == RESULT_CNTL_OK) {
                    cmdPlayAir(mInitChannelId);
                    mInitChannelId = -1;
                }
            }
        });

        mTp.SetOnExitDoneListener(new TdmbPlayer.OnExitDoneListener() {
            // For CMD_EXIT there are three outcomes. With a waiting observer, the status becomes
            // EXIT, the requester is told and the waiting observer gets EVT_REREG_OBSERVER. With
            // exactly one observer, the status becomes EXIT and the loop stops. With several
            // observers, only the requester is told and the controller stays alive in DEINIT.
            public void OnExitDone(int result) {

                if (mCurrCmd == CMD_EXIT) {
                    log("OnExitDone ==> " + result);
                    DMBEvent event = new DMBEvent(EVT_EXIT, result, null, null, mUserParam);

                    if (mWaitingExitObserver != null) {
                        log("revive saved observer");
                        setStatus(CNTLSTS_EXIT);
                        notifyToObserver(event, ((IObserver) mUserParam));
                        // Posted to the main looper so the waiting observer is called on the main
                        // thread after this callback returns.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            public void run() {
                                mWaitingExitObserver.dmb_event_handler(new DMBEvent(EVT_REREG_OBSERVER));
                }
            });

                        killThread(true);
                    } else if (mObservers.getObserverCount() == 1) {
                        setStatus(CNTLSTS_EXIT);
                        notifyToObserver(event, ((IObserver) mUserParam));
                        killThread(true);
                    } else {
                        notifyToObserver(event, ((IObserver) mUserParam));
                        setStatus(CNTLSTS_DEINIT);
                }

                    endCommand();
                } else {
                    // For other commands, DEINIT changes the status silently because the INIT that
                    // follows reports. INACTIVE reports EVT_INACTIVE, and LOCALPLAYDONE records
                    // the finished local play.
                    if (mCurrCmd == CMD_DEINIT) {
                        log("OnExitDone (CMD_DEINIT) ==> " + result);
                        setStatus(CNTLSTS_DEINIT);
                    } else if (mCurrCmd == CMD_INACTIVE) {
                        log("OnExitDone (CMD_INACTIVE) ==> " + result);
                        notifyToObserver(new DMBEvent(EVT_INACTIVE, result, mUserParam));
                        setStatus(CNTLSTS_DEINIT);
                    } else if (mCurrCmd == CMD_LOCALPLAYDONE) {
                        log("OnExitDone (CMD_LOCALPLAYDONE) ==> " + result);
                        setStatus(CNTLSTS_LOCALPLAYDONE);
                    }
                    log("OnExitDone End");
                    endCommand();
                }
        }
    });

        mTp.SetOnChannelScanDoneListener(new TdmbPlayer.OnChannelScanDoneListener() {
            // Does not call endCommand, because the CH_SCAN command already ended at the first
            // progress report. The channel list found so far goes out with the result.
            public void OnChannelScanDone(int result, TdmbPlayer.TdmbChannelScanInfo scanInfo,
                    TdmbPlayer.TdmbChannels ScannedChannelInfo) {
                setStatus(CNTLSTS_SCAN_DONE);
                
                TDMBChannels Channels = copy_channelInfo(ScannedChannelInfo, scanInfo);
                notifyToObserver(new DMBEvent(EVT_CHANNEL_SCAN_DONE, result, Channels, null, null));
                mScanProgress = -1;
                log("OnChannelScanDone End");
            }
        });

        mTp.SetOnChannelScanCancelListener(new TdmbPlayer.OnChannelScanCancelListener() {
            // Ends the CMD_CANCEL_CH_SCAN wait and reports the channels found before the cancel.
            public void OnChannelScanCancel(int result, TdmbPlayer.TdmbChannelScanInfo scanInfo,
                    TdmbPlayer.TdmbChannels ScannedChannelInfo) {
                setStatus(CNTLSTS_SCAN_DONE);
                TDMBChannels Channels = copy_channelInfo(ScannedChannelInfo, scanInfo);
                notifyToObserver(new DMBEvent(EVT_CANCEL_CHANNEL_SCAN, result, Channels, null, null));
                mScanProgress = -1;
                
                log("OnChannelScanCancel End");
                endCommand();
            }
        });

        mTp.SetOnChannelScanProgRPTListener(new TdmbPlayer.OnChannelScanProgRPTListener() {
            // Only the first report after SCAN_READY changes the status and ends the CH_SCAN wait.
            // Later reports just store the progress and notify. Example: reports 0, 10 and 20 end
            // the wait at 0.
            public void OnChannelScanProgRPT(int progress) {
                log("OnChannelScanProgRPT : " + mStatus);
                if (mStatus == CNTLSTS_SCAN_READY) {
                    setStatus(CNTLSTS_SCAN_PROGRESS);
                    endCommand(); // releases the command thread waiting on CMD_CH_SCAN
            }
                log("OnChannelScanProgRPT( " +progress+ ")");
                mScanProgress = progress;
                notifyToObserver(new DMBEvent(EVT_CHANNEL_SCAN_PROGRESS, progress, null, mScanProgress, null));
        }
    });

        mTp.SetOnChannelInfoChangedListener(new TdmbPlayer.OnChannelInfoChangedListener() {
            public void OnChannelInfoChanged() {
                notifyToObserver(new DMBEvent(EVT_CHINFO_CHANGED, 0));
        }
    });

        mTp.SetOnChannelSelectListener(new TdmbPlayer.OnChannelSelectListener() {
            // A direct channel or file select reports its own event. For play-air or play-file,
            // success is reported later by OnPlayStart of the following CMD_PLAY. Failure is
            // reported here and sets mErr so the later callbacks stay silent.
            public void OnChannelSelect(int result, int TotalRecTime) {
                log("OnChannelSelect : " + result);

                if (mCurrCmd == CMD_CH_SELECT) {
                    setStatus(CNTLSTS_CH_SELECT);
                    notifyToObserver(new DMBEvent(EVT_CH_SELECT, result, TotalRecTime, null, mUserParam));
                    } else if (mCurrCmd == CMD_FILE_SELECT) {
                    setStatus(CNTLSTS_FILE_SELECT);
                    notifyToObserver(new DMBEvent(EVT_FILE_SELECT, result, TotalRecTime, null, mUserParam));
                } else if(mCurrCmd == CMD_PLAYAIR || mCurrCmd == CMD_PLAYFILE) {
                    mTotalFileTime = TotalRecTime;
                    if (result != RESULT_CNTL_OK) {
                        mErr = true;
                        if(mCurrCmd==CMD_PLAYAIR) {
                            notifyToObserver(new DMBEvent(EVT_AIRPLAY_READY, result, mPausePlay,mTotalFileTime,mUserParam));
                            } else if(mCurrCmd==CMD_PLAYFILE) {
                            notifyToObserver(new DMBEvent(EVT_FILEPLAY_READY, result, mPausePlay,mTotalFileTime,mUserParam));
        }
                    } else {
                        mErr = false;
                }
                }
                log("OnChannelSelect End");
                endCommand();
            }
        });

        mTp.SetOnPlayStartListener(new TdmbPlayer.OnPlayStartListener() {
            // mCurrCmd stays PLAYAIR or PLAYFILE during continuous play, so this sends the READY
            // event that OnChannelSelect held back on success. A plain cmdPlay gets
            // EVT_PLAY_START.
            public void OnPlayStart(int result) {
                if (mCurrCmd == CMD_PLAY) {
                    notifyToObserver(new DMBEvent(EVT_PLAY_START, result,mPausePlay,null,mUserParam));
                    } else if(mCurrCmd == CMD_PLAYAIR) {
                    if (!mErr) {
                        notifyToObserver(new DMBEvent(EVT_AIRPLAY_READY, result,mPausePlay,mTotalFileTime,mUserParam));
                    }
                } else if(mCurrCmd == CMD_PLAYFILE) {
                    if (!mErr) {
                        notifyToObserver(new DMBEvent(EVT_FILEPLAY_READY, result,mPausePlay,mTotalFileTime,mUserParam));
                    }
                }
                log("OnPlayStart End");
                endCommand();
            }
        });

        mTp.SetOnPauseListener(new TdmbPlayer.OnPauseListener() {
            // Sets PAUSE, which keeps statusInited true and allows cmdCapture and cmdDisplayVideo.
            public void OnPause(int result) {
                setStatus(CNTLSTS_PAUSE);
                notifyToObserver(new DMBEvent(EVT_PAUSE, result, null, null, mUserParam));
                log("OnPause End");
                endCommand();
            }
        });

        mTp.SetOnResumeListener(new TdmbPlayer.OnResumeListener() {
            public void OnResume(int result) {
                setStatus(CNTLSTS_PLAY);
                notifyToObserver(new DMBEvent(EVT_RESUME, result, null, null, mUserParam));
                log("OnResume End");
                endCommand();
            }
        });

        mTp.SetOnStopListener(new TdmbPlayer.OnStopListener() {
            // STOP counts as not initialised in statusInited, so most later commands are dropped
            // until an init.
            public void OnStop(int result) {
                setStatus(CNTLSTS_STOP);
                notifyToObserver(new DMBEvent(EVT_STOP, result,mUserParam));
                log("OnStop End");
                endCommand();
            }
        });

        mTp.SetOnCaptureListener(new TdmbPlayer.OnCaptureListener() {
            // A single capture revokes the permission that cmdCapture granted. In a multi-capture,
            // a failure drops every queued command and resets the list, while a success sends the
            // index and advances it. Example: with 3 names, the third success makes the index 3,
            // equal to the size, so the permission is revoked.
            public void OnCapture(int result, int size) {
                if (mCurrCmd == CMD_CAPTURE) {
                    notifyToObserver(new DMBEvent(EVT_CAPTURE, result, size, null,mUserParam));
                    DMBUtil.revokeFilesDirPermission(mContext);
                    } else if(mCurrCmd == CMD_MULTICAPTURE) {
                    if (result != RESULT_CNTL_OK) {
                        mCommandInvoker.undo();
                        mCaptureFileNameList = null;
                        mCaptureFileIndex = 0;
                        notifyToObserver(new DMBEvent(EVT_MULTI_CAPTURE, result, size, null,mUserParam));
                        } else {
                        notifyToObserver(new DMBEvent(EVT_MULTI_CAPTURE, result, size, mCaptureFileIndex,mUserParam));
                        mCaptureFileIndex++;
                    }
                    // the list is dropped when the sequence is aborted
                    if (mCaptureFileNameList == null || mCaptureFileIndex == mCaptureFileNameList.size()) {
                        DMBUtil.revokeFilesDirPermission(mContext);
                    }
                }

                log("OnCapture End");
                endCommand();
            }
        });

        mTp.SetOnMoveListener(new TdmbPlayer.OnMoveListener() {
            public void OnMove(int result, int cur_time) {

                // Read before any queuing below, so it shows whether a LOCALPLAYDONE was already
                // pending.
                Command CurCmd = mCommandInvoker.peek();

                // A move error is handled as the end of the file. Observers get
                // EVT_FILE_PLAY_DONE, and CMD_LOCALPLAYDONE is queued with the no-notify flag to
                // exit the player.
                if (result == RESULT_MOVE_ERROR) {
                    setStatus(CNTLSTS_PLAY);
                        notifyToObserver(new DMBEvent(EVT_FILE_PLAY_DONE, RESULT_CNTL_OK));

                        if (!mCommandInvoker.add(CMD_LOCALPLAYDONE, null, null, null, null, null, null, true).excute()) {
                        log("WARN!!!!!!!!!! CMD_LOCALPLAYDONE failed");
                        }
                    } else if (CurCmd!=null && CurCmd.mCommand == CMD_LOCALPLAYDONE) {
                    // do not noti!
                    } else {
                        setStatus(CNTLSTS_PLAY);
                    notifyToObserver(new DMBEvent(EVT_MOVE, result, mUserParam));
                    log("OnMove End");
                }

                    endCommand();
                }
        });

        mTp.SetOnRecordStartListener(new TdmbPlayer.OnRecordStartListener() {
            // RECPLAY makes channel, file and play commands return RET_CNTL_ERR_INVALIDSTATUS, and
            // it allows cmdStopRecord and cmdCancelRecord.
            public void OnRecordStart(int result) {
                setStatus(CNTLSTS_RECPLAY);
                notifyToObserver(new DMBEvent(EVT_RECORD, result, mUserParam));
                log("OnRecordStart End");
                endCommand();
            }
    });

        mTp.SetOnRecordStopListener(new TdmbPlayer.OnRecordStopListener() {
            // Returns to the play state and keeps the weak-field marker. A RESULT_RECORD_CANCEL
            // result sends EVT_CANCEL_RECORD, and every other result, failures included, sends
            // EVT_STOP_RECORD. The permission that cmdRecord granted is revoked.
            public void OnRecordStop(int result, int cur_time, int wait_time) {

                if (mStatus == CNTLSTS_RECPLAY_WEAKFIELD) {
                    setStatus(CNTLSTS_PLAY_WEAKFIELD);
                    } else if(mStatus == CNTLSTS_RECPLAY) {
                    setStatus(CNTLSTS_PLAY);
        }

                if (result == RESULT_CNTL_OK) {
                    notifyToObserver(new DMBEvent(EVT_STOP_RECORD, result, cur_time, wait_time, mUserParam));
                } else if (result == RESULT_RECORD_CANCEL) {
                    notifyToObserver(new DMBEvent(EVT_CANCEL_RECORD, result, cur_time, wait_time, mUserParam));
                } else {
                    notifyToObserver(new DMBEvent(EVT_STOP_RECORD, result, cur_time, wait_time, mUserParam));
        }

                log("OnRecordStop End");
                DMBUtil.revokeFilesDirPermission(mContext);
                endCommand();
        }
    });

        mTp.SetOnRecordCompleteListener(new TdmbPlayer.OnRecordCompleteListener() {
            // Same status handling as record stop, but it does not call endCommand and carries no
            // user param.
            public void OnRecordComplete(int result, int cur_time, int wait_time) {

                if (mStatus == CNTLSTS_RECPLAY_WEAKFIELD) {
                    setStatus(CNTLSTS_PLAY_WEAKFIELD);
                    } else if(mStatus == CNTLSTS_RECPLAY) {
                    setStatus(CNTLSTS_PLAY);
                }

                notifyToObserver(new DMBEvent(EVT_RECORD_COMPLETE, result, cur_time, wait_time, null));
                DMBUtil.revokeFilesDirPermission(mContext);
            }
        });

        mTp.SetOnLocalPlayDoneListener(new TdmbPlayer.OnLocalPlayDoneListener() {
            // Queues CMD_LOCALPLAYDONE to exit the player. When the queue is gone, the status is
            // set directly so cmdInActive and the play commands still see LOCALPLAYDONE.
            public void OnLocalPlayDone() {
                notifyToObserver(new DMBEvent(EVT_FILE_PLAY_DONE, RESULT_CNTL_OK));

                if (!mCommandInvoker.add(CMD_LOCALPLAYDONE, null, null, null, null, null, null, true).excute()) {
                    log("WARN!!!!!!!!!! CMD_LOCALPLAYDONE failed");
                    setStatus(CNTLSTS_LOCALPLAYDONE);
                }
            }
        });

        mTp.SetOnWeakFieldListener(new TdmbPlayer.OnWeakFieldListener() {
            // States not in the mapping stay unchanged, and EVT_WEAK_ELEC_FIELD is sent in every
            // case.
            public void OnWeakField() {
                log("OnWeakField mStatus : " + mStatus);

                /*
                 * - CNTLSTS_PLAY >> CNTLSTS_PLAY_WEAKFIELD 
                 * - CNTLSTS_RECPLAY >> CNTLSTS_RECPLAY_WEAKFIELD
                 * - CNTLSTS_PREPLAY >> CNTLSTS_PREPLAY_WEAKFIELD
                 */
                if (mStatus == CNTLSTS_PLAY) {
                    setStatus(CNTLSTS_PLAY_WEAKFIELD);
                    } else if(mStatus == CNTLSTS_RECPLAY) {
                    setStatus(CNTLSTS_RECPLAY_WEAKFIELD);
                    } else if(mStatus == CNTLSTS_PREPLAY) {
                    setStatus(CNTLSTS_PREPLAY_WEAKFIELD);
        }

                log("=> changed to " + mStatus);
                notifyToObserver(new DMBEvent(EVT_WEAK_ELEC_FIELD, 0, null, null, null));
            }
        });

        mTp.SetOnSetVideoWindowListener(new TdmbPlayer.OnSetVideoWindowListener() {
            // Registered with an empty body, so set-video-window callbacks are ignored.
            public void OnSetVideoWindow() {
        }
    });

        mTp.SetOnOutOfWeakFieldListener(new TdmbPlayer.OnOutOfWeakFieldListener() {
            // This listener does not change mStatus; it only notifies.
            public void OnOutOfWeakField() {
                log("OnOutOfWeakField mStatus : " + mStatus);
                notifyToObserver(new DMBEvent(EVT_OUT_OF_WEAK_ELEC_FIELD, 0));
        }
    });

        mTp.SetOnPlayProgReportListener(new TdmbPlayer.OnPlayProgReportListener() {
            // Progress is forwarded only during local-file playback and dropped for air or scan.
            public void OnPlayProgReport(int ProgressInfo) {
                log("OnPlayProgReport : " + mPlayType);
                if (mPlayType == PLAYTYPE_LOCAL) {
                        notifyToObserver(new DMBEvent(EVT_PROGRPT, 0, ProgressInfo,null,null));
                    }
                }
        });

        mTp.SetOnRadioDLSInfoListener(new TdmbPlayer.OnRadioDLSInfoListener() {
            // The raw DLS bytes are wrapped with their character set and size and passed on
            // without decoding.
            public void OnRadioDLSInfo(int dls_char_set, int dls_info_size, byte[] dlsbyte) {
                notifyToObserver(new DMBEvent(EVT_DLS_INFO, 0, null, null, new DMBRadioInfo(dls_char_set, dls_info_size,
                        dlsbyte)));
        }
    });

        mTp.SetOnRadioSLSDataListener(new TdmbPlayer.OnRadioSLSDataListener() {
            public void OnRadioSLSData(int slsSize, byte[] slsdata) {
                notifyToObserver(new DMBEvent(EVT_SLS_INFO, 0, null, null, new DMBRadioInfo(slsSize, slsdata)));
            }
        });

        mTp.SetOnAntennaNumChangeListener(new TdmbPlayer.OnAntennaNumChangeListener() {
            // Stores the count in the observer registry before notifying. Select, scan and exit
            // paths reset it to -1.
            public void OnAntennaNumChange(int antennaNum) {
                mObservers.setAntennaNumber(antennaNum);
                notifyToObserver(new DMBEvent(EVT_ANTENNA_NUM_CHANGED, 0, antennaNum, null, null));
        }
    });

        mTp.SetOnVideoPlayStartedListener(new TdmbPlayer.OnVideoPlayStartedListener() {
            // Started events follow the same rules as OnPlayStart. Example: cmdPlayAir keeps
            // mCurrCmd on PLAYAIR, so this sends EVT_AIRPLAY_STARTED with PLAYTYPE_VIDEO. After
            // cmdChSelect and cmdPlay, mCurrCmd is PLAY and mPlayOnce is false, so
            // EVT_VIDEO_PLAY_STARTED is sent.
            public void OnVideoPlayStarted() {
                log("OnVideoPlayStarted status :" + mStatus);

                /*
                 * - RECPLAY / RECPLAY_WEAKFIELD >> RECPLAY 
                 * - others >> PLAY 
                 */
                setStatus(mStatus == CNTLSTS_RECPLAY || mStatus == CNTLSTS_RECPLAY_WEAKFIELD ? CNTLSTS_RECPLAY:CNTLSTS_PLAY);

                log("=> changed to " + mStatus);

                if (mCurrCmd == CMD_PLAYAIR) {
                    if (!mErr) {
                    notifyToObserver(new DMBEvent(EVT_AIRPLAY_STARTED, 0, PLAYTYPE_VIDEO, null, null));
                    }
                    } else if(mCurrCmd == CMD_PLAYFILE) {
                    if (!mErr) {
                        notifyToObserver(new DMBEvent(EVT_FILEPLAY_STARTED, 0,PLAYTYPE_VIDEO,mTotalFileTime,null));
                    }
                } else {
                    if (mPlayOnce) {
                        if (mPlayType == PLAYTYPE_AIR)
                            notifyToObserver(new DMBEvent(EVT_AIRPLAY_STARTED, 0, PLAYTYPE_VIDEO, null, null));
                        else if (mPlayType == PLAYTYPE_LOCAL)
                            notifyToObserver(new DMBEvent(EVT_FILEPLAY_STARTED, 0, PLAYTYPE_VIDEO,mTotalFileTime,null));
                    } else {
                    notifyToObserver(new DMBEvent(EVT_VIDEO_PLAY_STARTED, 0));
                }
        }
            }
        });

        mTp.SetOnRadioPlayStartedListener(new TdmbPlayer.OnRadioPlayStartedListener() {
            public void OnRadioPlayStarted() {
                log("OnVideoPlayStarted status :" + mStatus);

                // Leaves the weak-field state when radio playback starts; a recording goes on.
                if (mStatus == CNTLSTS_RECPLAY_WEAKFIELD || mStatus == CNTLSTS_RECPLAY) {
                    setStatus(CNTLSTS_RECPLAY);
                    } else {
                    setStatus(CNTLSTS_PLAY);
                }

                log("=> changed to " + mStatus);

                // Mirrors the video listener with PLAYTYPE_AUDIO and EVT_AUDIO_PLAY_STARTED.
                if (mCurrCmd == CMD_PLAYAIR) {
                    if (!mErr) {
                        notifyToObserver(new DMBEvent(EVT_AIRPLAY_STARTED, 0, PLAYTYPE_AUDIO, null, null));
                    }
                } else if(mCurrCmd==CMD_PLAYFILE) {
                    if (!mErr) {
                        notifyToObserver(new DMBEvent(EVT_FILEPLAY_STARTED, 0,PLAYTYPE_AUDIO,mTotalFileTime,null));
                    }
                } else {
                    if (mPlayOnce) {
                        if(mPlayType == PLAYTYPE_AIR) {
                            notifyToObserver(new DMBEvent(EVT_AIRPLAY_STARTED, 0, PLAYTYPE_AUDIO, null, null));
                            } else if(mPlayType == PLAYTYPE_LOCAL) {
                            notifyToObserver(new DMBEvent(EVT_FILEPLAY_STARTED, 0,PLAYTYPE_AUDIO,mTotalFileTime,null));
                        }
                    } else {
                        notifyToObserver(new DMBEvent(EVT_AUDIO_PLAY_STARTED, 0));
                    }
                }
            }
        });

        mTp.SetOnDisplayVideoResultListener(new TdmbPlayer.OnDisplayVideoResultListener() {
            // Only RESULT_CAPTURE_FAIL is reported, as EVT_ERROR_PAUSE_SCENE; other results of
            // DisplayVideo are ignored.
            public void OnDisplayVideo(int result) {
                if (result == RESULT_CAPTURE_FAIL) {
                    log("RESULT_CAPTURE_FAIL :" + result);
                    notifyToObserver(new DMBEvent(EVT_ERROR_PAUSE_SCENE, result));
        }
    }
        });

        mTp.SetOnUSBANTListener(new TdmbPlayer.OnUSBANTListener() {
            public void OnUSBANT(int result) {
                log("USBANT Connect : " + result);
                notifyToObserver(new DMBEvent(EVT_USBANT_CHECK, result));
            }
        });

        mTp.SetOnDisplayRSSIInfoListener(new TdmbPlayer.OnDisplayRSSIInfoListener() {
            public void OnDisplayRSSIInfo(int ErrCode, TdmbPlayer.TDMBRSSIInfo rssiValue) {
                notifyToObserver(new DMBEvent(EVT_RSSI_INFO, ErrCode, rssiValue, null, null));
            }
        });

        mTp.SetOnChannelInfoListener(new TdmbPlayer.OnChannelInfoListener() {
            public void OnChannelInfo(int ErrCode, TdmbPlayer.TdmbChannelScanInfo scanInfo, TdmbPlayer.TdmbChannels ChannelInfo) {
                log("OnChannelInfo[" + mScanProgress + "]");
                TDMBChannels Channels = copy_channelInfo(ChannelInfo, scanInfo);
                notifyToObserver(new DMBEvent(EVT_CHANNEL_INFO, ErrCode, Channels, mScanProgress, null));
            }
        });

        mTp.SetOnErrorNotifyListener(new TdmbPlayer.OnErrorNotifyListener() {
            // The no-notify flag is cleared so the error is not marked as internal. The thread
            // exit is then queued behind pending commands, and destroy() follows.
            public void OnErrorNotify(int ErrCode) {
                logE("OnErrorNotify");
                mDoNotNotiCurCmdToObserver = false;
                notifyToObserver(new DMBEvent(EVT_ERROR_NOTIFY, ErrCode));
                killThread(false);
            }
        });

        mTp.SetOnAudioSessionIdListener(new TdmbPlayer.OnAudioSessionIdListener() {
            // Logged only.
            public void OnAudioSessionId(int sessionId) {
                log("OnAudioSessionId : " + sessionId);
            }
        });
        
    }

    /**
     * Plain field write, called from caller threads, the worker and listener callbacks alike.
     */
    private void setStatus(int nStatus) {
        log("Change status [" + mStatus + "] > [" + nStatus + "]");
        mStatus = nStatus;
    }

    /**
     * Builds a new controller only when destroy() has already cleared mController. The new
     * instance has its own player and worker, which run setup and init; -1 means no channel is
     * auto-played. Returns whether a new instance was made.
     */
    private boolean reviveController() {
        log("!!!!!!!!!!! WARRING!!! : reviveController !!!!!!!!!!");
        boolean rc = false;
        
        synchronized (TDMBController.class) {
            
            if (mController == null) {
                mController = new TDMBController(mContext, -1);
                rc = true;
        }
        }
        return rc;
    }

    /**
     * Removes the observer from this instance's registry; there is nothing to do once destroy()
     * has run.
     */
    public void unRegisterObserver(IObserver obs) {
        log("unRegisterObserver[" + obs.getClass().getSimpleName() + "]");
        if (mObservers != null) {
            mObservers.unregObserver(obs);
        }
    }

    /*
    |*@diescription : register an obsever to controller object.
      * @param : obs - is an obs instance that need to get events on delegation.
    |*/
    public boolean registerObserver(IObserver obs) {
        // The gate keeps a registration from interleaving with shutdown. After killThread it waits
        // until destroy() or the timeout.
        lockGate();
        
        log("registerObserver[" + obs.getClass().getSimpleName() + "]");
        
        int nCurrentStatus = mStatus;
        log("Controller Status : " + nCurrentStatus);
        boolean bExistObserver = false;

        /*-----------------------------------------------------------------
            while the controller is exiting, the observer is kept until the
            exit is done; if the controller has already exited, a new
            controller instance is created for the observer.
          ----------------------------------------------------------------*/
        if (nCurrentStatus == CNTLSTS_EXITING) {
            mWaitingExitObserver = obs;
            } else if(checkEnabled() == RET_CNTL_OK || mStatus != CNTLSTS_NONE) {
            if (mStatus == CNTLSTS_EXIT) {
                if (reviveController()) {
                    mController.registerObserver(obs);
                    obs.dmb_event_handler(new DMBEvent(EVT_REVIVE_CONTROLLER, 0));
                }
                } else if(mObservers != null) {
                // The result is true when another observer was already registered. Existing
                // observers are told about the newcomer before it is added.
                if (mObservers.getObserverCount() > 0)
                    bExistObserver = true;
                mObservers.notifyRegisteredAnotherObserver();
                mObservers.regObserver(obs);
                }
                } else {

            // Reached when checkEnabled fails and the status is NONE, after destroy() has run. A
            // new controller registers the observer, and the observer is told directly with
            // EVT_REVIVE_CONTROLLER.
            if (reviveController()) {
                mController.registerObserver(obs);
            obs.dmb_event_handler(new DMBEvent(EVT_REVIVE_CONTROLLER, 0));
            }

        }

        unlockGate();

        log("isExistObserver : " + bExistObserver);
        return bExistObserver;
    }

    /**
     * Meaningful after CMD_GET_NATIVE_SETUP_RESULT has run; before that the field is 0 and this
     * returns false.
     */
    public boolean isPreemptedDevice() {
        return mPreemptedDevice > 0 ;
    }

    /**
     * Queues the query; the answer arrives as EVT_GET_NATIVE_SETUP_RESULT.
     */
    public int cmdGetNativeSetupResult() {
        log("cmdGetNativeSetupResult");

        int nRet = checkEnabled();

        if (nRet == RET_CNTL_OK) {
            if (!mCommandInvoker.add(CMD_GET_NATIVE_SETUP_RESULT, null, null, null, null, null, null, false).excute()) {
                nRet = RET_CNTL_ERR;
                } else {
                nRet = RET_CNTL_OK;
            }
        }

        return nRet;
    }

    /*
    |*@diescription : It is ignored when the controller is already initialized. 
                    It is called by the command thread when it starts.
      * @param : no param
    |*/
    public int cmdInit() {
        log("cmdInit mStatus: " + mStatus);

        int nRet = checkEnabled();
        if (nRet != RET_CNTL_OK) {
            logE("FAILED[cmdInit] - controller not enabled state.");
            } else if(statusInited()) {
            log("cmdInit ignored due to the mStatus : " + mStatus);
            nRet = RET_CNTL_ERR_ALREADYINITED;
                } else {
            if (!mCommandInvoker.add(CMD_INIT, null, null, null, null, null, null, false).excute()) {
                nRet = RET_CNTL_ERR;
                } else {
                nRet = RET_CNTL_OK;
            }
        }

        return nRet;
    }

    /*
    |*@diescription : exit TdmbPlayer in controller
      * @param : no param
    |*/
    public int cmdInActive() {
        log("cmdInActive mStatus: " + mStatus);

        int nRet = checkEnabled();
        if (nRet == RET_CNTL_OK) {
            switch (mStatus) {
                // The player is already being exited, so pending commands are dropped and the
                // method falls through to report EVT_INACTIVE at once, with no player call.
                case CNTLSTS_DEINITING:
                    log("cmdInActive in CNTLSTS_DEINITING");
                    mCommandInvoker.undo();
                    // falls through
                case CNTLSTS_LOCALPLAYDONE:
                    log("cmdInActive in CNTLSTS_LOCALPLAYDONE");
                    changePlayType(PLAYTYPE_INACTIVE);
                    setStatus(CNTLSTS_DEINIT);
                    mDoNotNotiCurCmdToObserver = false;
                    notifyToObserver(new DMBEvent(EVT_INACTIVE, 0));
                    nRet = RET_CNTL_OK;
                    break;
                default:
                if (statusInited() == false) {
                    log("cmdInActive ignored");
                    nRet = RET_CNTL_ERR_NOTINITED;
                        } else if(mPlayType == PLAYTYPE_INACTIVE) {
                    log("cmdInActive ignored");
                    nRet = RET_CNTL_ERR_NOTINITED;
                        } else {
                            // A running scan is cancelled first. The cancel stays in the cache and
                            // goes out in the same batch as CMD_INACTIVE.
                            if(changePlayType(PLAYTYPE_INACTIVE) == PLAYTYPE_SCAN) {
                                if (mStatus == CNTLSTS_SCAN_READY || mStatus == CNTLSTS_SCAN_PROGRESS) {
                                    mCommandInvoker.add(CMD_CANCEL_CH_SCAN, null, null, null, null, null, null, false);
                }
            }

                    if (!mCommandInvoker.add(CMD_INACTIVE, null, null, null, null, null, null, false).excute()) {
                        nRet = RET_CNTL_ERR;
                    } else {
                        nRet = RET_CNTL_OK;
                    }
                }
                break;
            }
        }

        return nRet;
    }

    /*
    |*@diescription : destroy controller instance
      * @param : userParam - the observer that receives the exit event.
    |*/
    public int cmdExit(IObserver userParam) {
        log("cmdExit mStatus: " + mStatus);

        int nRet = checkEnabled();
        if (nRet == RET_CNTL_OK) {

            // When not initialised, pending work is dropped, EVT_EXIT is sent directly without a
            // user param and the thread exit is queued. RET_CNTL_ERR_NOTINITED is returned even
            // though the exit goes ahead.
            if (statusInited() == false) {
                setStatus(CNTLSTS_EXITING);
                if (mCommandInvoker.undo() == false) {
                    nRet = RET_CNTL_ERR;
                    } else {
                    notifyToObserver(new DMBEvent(EVT_EXIT, 0));
                    killThread(false);
                    nRet = RET_CNTL_ERR_NOTINITED;
                }
            } else if(mPlayType == PLAYTYPE_EXIT) {
                log("is Exiting..");
                nRet = RET_CNTL_ERR_EXITING;
            } else {

                // Held while the queue is inspected and rebuilt, so the worker cannot start a
                // command in between.
                lockStatus(); // snapshot status
                Command cmd = mCommandInvoker.peek();

                if (cmd != null) {
                    // When a content-file operation is at the queue head, the queue is kept and
                    // CMD_EXIT is appended behind it. Otherwise pending work is discarded, and a
                    // failed undo ends the call with RET_CNTL_ERR.
                    if (cmd.mCommand == CMD_OPCONTENTFILE || mCommandInvoker.undo() == true) {
                        log("undo cancel - cur cmd is CMD_OPCONTENTFILE!");
                    } else {
                        unlockStatus();
                        nRet = RET_CNTL_ERR;
                return nRet;
                    }
                }

                // A scan in progress is cancelled in the same batch, ahead of CMD_EXIT.
                if(changePlayType(PLAYTYPE_EXIT) == PLAYTYPE_SCAN) {
                    if (mStatus == CNTLSTS_SCAN_READY || mStatus == CNTLSTS_SCAN_PROGRESS) {
                        mCommandInvoker.add(CMD_CANCEL_CH_SCAN, null, null, null, null, null, null, false);
                    }
                }
                
                // The observer goes as the user param so OnExitDone can send EVT_EXIT to it.
                if (!mCommandInvoker.add(CMD_EXIT, null, null, null, null, null, userParam, false).excute()) {
                    unlockStatus();
                    nRet = RET_CNTL_ERR;
                } else {
                    unlockStatus();
                    nRet = RET_CNTL_OK;
                }
            }
        }

        return nRet;
    }

    /**
     * Rejected while recording. Otherwise pending work is dropped and prefix steps are chosen from
     * the previous play type. Example: after local playback the batch is DEINIT, INIT, CH_SELECT.
     * From a scan it always adds CANCEL_CH_SCAN, DEINIT and INIT.
     */
    public int cmdChSelect(int serviceChannel) {
        log("cmdChSelect: " + serviceChannel + " mStatus: " + mStatus);

        int nRet = checkEnabled();
        if (nRet == RET_CNTL_OK) {
               if (mStatus == CNTLSTS_RECPLAY || mStatus == CNTLSTS_RECPLAY_WEAKFIELD) {
                log("cmdChSelect ignored due to the mStatus : " + mStatus);
                nRet = RET_CNTL_ERR_INVALIDSTATUS;
                } else {

                // snapshot status
                int nCurStatus = lockStatus();

                if (mCommandInvoker.undo() == false) {
                    unlockStatus();
                    nRet = RET_CNTL_ERR;
                return nRet;
            }

                int nPrePlayType = changePlayType(PLAYTYPE_AIR);
                switch (nPrePlayType) {
                    case PLAYTYPE_AIR:
                        break;
                    case PLAYTYPE_SCAN:
                        mCommandInvoker.add(CMD_CANCEL_CH_SCAN, null, null, null, null, null, null, false);
                        mCommandInvoker.add(CMD_DEINIT, null, null, null, null, null, null, true);
                        mCommandInvoker.add(CMD_INIT, null, null, null, null, null, null, true);
                        break;
                    case PLAYTYPE_INACTIVE:
                        mCommandInvoker.add(CMD_ACTIVE, null, null, null, null, null, null, false);
                        break;
                    case PLAYTYPE_LOCAL:
                        // After LOCALPLAYDONE the player has already exited, so only INIT is
                        // needed.
                        if(nCurStatus != CNTLSTS_LOCALPLAYDONE)
                        mCommandInvoker.add(CMD_DEINIT, null, null, null, null, null, null, true);
                        mCommandInvoker.add(CMD_INIT, null, null, null, null, null, null, true);
                        break;
                    default:
                        break;
                    }

                if (!mCommandInvoker.add(CMD_CH_SELECT, serviceChannel, "", null, null, null, null, false).excute()) {
                    unlockStatus();
                    nRet = RET_CNTL_ERR;
                    } else {
                    unlockStatus();
                    mPlayOnce = false;
                    nRet = RET_CNTL_OK;
                }
            }
        }
        return nRet;
    }

    /*
    |*@diescription : select an air channel and start playback.
    |*/ 
    public int cmdPlayAir(int serviceChannel) {
        // Also used by OnInitDone for the initial channel. Example from a running scan:
        // CANCEL_CH_SCAN, DEINIT, INIT, PLAYAIR, PLAY. PLAY keeps mCurrCmd on PLAYAIR, so the
        // observer sees AIRPLAY_READY and then AIRPLAY_STARTED.
        log("cmdPlayAir: " + serviceChannel + " mPlayType: " + mPlayType + " status: " + mStatus);

        int nRet = checkEnabled();
        if (nRet == RET_CNTL_OK) {
               if (mStatus == CNTLSTS_RECPLAY || mStatus == CNTLSTS_RECPLAY_WEAKFIELD) {
                log("cmdChSelect ignored due to the mStatus : " + mStatus);
                nRet = RET_CNTL_ERR_INVALIDSTATUS;
                } else {

                // snapshot status
                int nCurStatus = lockStatus();

                if (mCommandInvoker.undo() == false) {
                    log("invoker.undo fail!");
                    unlockStatus();
                    nRet = RET_CNTL_ERR;
                return nRet;
            }

                int nPrePlayType = changePlayType(PLAYTYPE_AIR);
                switch (nPrePlayType) {
                    case PLAYTYPE_AIR:
                        break;
                    case PLAYTYPE_SCAN:
                           // When the scan is no longer running and has not reported done,
                           // EVT_CANCEL_CHANNEL_SCAN is sent directly so observers still see it
                           // end. After SCAN_DONE nothing is sent.
                           if(nCurStatus==CNTLSTS_SCAN_READY || nCurStatus==CNTLSTS_SCAN_PROGRESS) {
                            mCommandInvoker.add(CMD_CANCEL_CH_SCAN, null, null, null, null, null, null, false);
                        } else if(nCurStatus!=CNTLSTS_SCAN_DONE) {
                            notifyToObserver(new DMBEvent(EVT_CANCEL_CHANNEL_SCAN, 0, mUserParam));
                        }
                        mCommandInvoker.add(CMD_DEINIT, null, null, null, null, null, null, true);
                        mCommandInvoker.add(CMD_INIT, null, null, null, null, null, null, true);
                        break;
                     case PLAYTYPE_INACTIVE:
                        log("will be changed to active state");
                         mCommandInvoker.add(CMD_ACTIVE, null, null, null, null, null, null, false);
                         break;
                     case PLAYTYPE_LOCAL:
                        if(nCurStatus != CNTLSTS_LOCALPLAYDONE)
                        mCommandInvoker.add(CMD_DEINIT, null, null, null, null, null, null, true);
                        mCommandInvoker.add(CMD_INIT, null, null, null, null, null, null, true);
                        break;
                    default:
                        break;
                    }

               if (!mCommandInvoker.add(CMD_PLAYAIR, serviceChannel, "", null, null, null, null, false)
                       .add(CMD_PLAY, null, null, null, null, null, null, false).excute()) {
                    unlockStatus();
                    nRet = RET_CNTL_ERR;
                    } else {
                    unlockStatus();
                   mPlayOnce = true;
                    nRet = RET_CNTL_OK;
                }
            }
        }
        return nRet;
    }

    /**
     * Rejected while recording. Leaving air playback always restarts the player with DEINIT and
     * INIT before CMD_FILE_SELECT, whose params are the path and the start position.
     */
    public int cmdFileSelect(String filePath, int startPosition) {
        log("cmdFileSelect: " + filePath + " startTime: " + startPosition + " mStatus: " + mStatus);

        int nRet = checkEnabled();
        if (nRet == RET_CNTL_OK) {
            if (mStatus == CNTLSTS_RECPLAY || mStatus == CNTLSTS_RECPLAY_WEAKFIELD) {
                log("cmdFileSelect ignored due to the mStatus : " + mStatus);
                nRet = RET_CNTL_ERR_INVALIDSTATUS;
                } else {

                // snapshot status
                int nCurStatus = lockStatus();

                if (mCommandInvoker.undo() == false) {
                    unlockStatus();
                    nRet = RET_CNTL_ERR;
                return nRet;
            }

                int nPrePlayType = changePlayType(PLAYTYPE_LOCAL);
                switch (nPrePlayType) {
                    case PLAYTYPE_LOCAL:
                        if(nCurStatus != CNTLSTS_LOCALPLAYDONE)
                        mCommandInvoker.add(CMD_DEINIT, null, null, null, null, null, null, true);
                        mCommandInvoker.add(CMD_INIT, null, null, null, null, null, null, true);
                        break;
                    case PLAYTYPE_AIR:
                        mCommandInvoker.add(CMD_DEINIT, null, null, null, null, null, null, true);
                        mCommandInvoker.add(CMD_INIT, null, null, null, null, null, null, true);
                        break;
                    case PLAYTYPE_INACTIVE:
                         mCommandInvoker.add(CMD_ACTIVE, null, null, null, null, null, null, false);
                         break;
                    case PLAYTYPE_SCAN:
                        mCommandInvoker.add(CMD_CANCEL_CH_SCAN, null, null, null, null, null, null, false);
                        mCommandInvoker.add(CMD_DEINIT, null, null, null, null, null, null, true);
                        mCommandInvoker.add(CMD_INIT, null, null, null, null, null, null, true);
                        break;
                    default:
                        break;
                    }

                if (!mCommandInvoker.add(CMD_FILE_SELECT, filePath, startPosition, null, null, null, null, false)
                        .excute()) {
                    unlockStatus();
                    nRet = RET_CNTL_ERR;
                } else {
                    unlockStatus();
                    mPlayOnce = false;
                    nRet = RET_CNTL_OK;
                }
            }
        }
        return nRet;
    }

    /**
     * Like cmdFileSelect, but it queues CMD_PLAYFILE followed by CMD_PLAY carrying the pause flag,
     * so playback may start paused.
     */
    public int cmdPlayFile(String filePath, int startPosition, boolean pause) {
        log("cmdPlayFile: " + filePath + " startTime: " + startPosition + " mStatus: " + mStatus);

        int nRet = checkEnabled();
        if (nRet == RET_CNTL_OK) {
            if (mStatus == CNTLSTS_RECPLAY || mStatus == CNTLSTS_RECPLAY_WEAKFIELD) {
                log("cmdChSelect ignored due to the mStatus : " + mStatus);
                nRet = RET_CNTL_ERR_INVALIDSTATUS;
                } else {

                // snapshot status
                int nCurStatus = lockStatus();

                // While DEINITING, the pending commands are kept and this batch is appended behind
                // them instead of replacing them.
                if ((mStatus != CNTLSTS_DEINITING) && (mCommandInvoker.undo() == false)) {
                    unlockStatus();
                    nRet = RET_CNTL_ERR;
                return nRet;
            }

                int nPrePlayType = changePlayType(PLAYTYPE_LOCAL);
                switch (nPrePlayType) {
                    case PLAYTYPE_LOCAL:
                        if(nCurStatus != CNTLSTS_LOCALPLAYDONE)
                        mCommandInvoker.add(CMD_DEINIT, null, null, null, null, null, null, true);
                        mCommandInvoker.add(CMD_INIT, null, null, null, null, null, null, true);
                        break;
                    case PLAYTYPE_AIR:
                        mCommandInvoker.add(CMD_DEINIT, null, null, null, null, null, null, true);
                        mCommandInvoker.add(CMD_INIT, null, null, null, null, null, null, true);
                        break;
                    case PLAYTYPE_INACTIVE:
                        log("will be changed to active state");
                         mCommandInvoker.add(CMD_ACTIVE, null, null, null, null, null, null, false);
                         break;
                    case PLAYTYPE_SCAN:
                           if(nCurStatus==CNTLSTS_SCAN_READY || nCurStatus==CNTLSTS_SCAN_PROGRESS) {
                            mCommandInvoker.add(CMD_CANCEL_CH_SCAN, null, null, null, null, null, null, false);
                        } else if(nCurStatus!=CNTLSTS_SCAN_DONE) {
                            notifyToObserver(new DMBEvent(EVT_CANCEL_CHANNEL_SCAN, 0, mUserParam));
                        }
                        mCommandInvoker.add(CMD_DEINIT, null, null, null, null, null, null, true);
                        mCommandInvoker.add(CMD_INIT, null, null, null, null, null, null, true);
                        break;
                    default:
                        break;
                    }

            if (!mCommandInvoker.add(CMD_PLAYFILE, filePath, startPosition, null, null, null, null, false)
                    .add(CMD_PLAY, pause, null, null, null, null, null, false).excute()) {
                unlockStatus();
                nRet = RET_CNTL_ERR;
                } else {
                unlockStatus();
                mPlayOnce = true;
                nRet = RET_CNTL_OK;
                    }
                }
            }

        return nRet;
    }


    /**
     * Queues a bare CMD_PLAY. If mCurrCmd is still PLAYAIR or PLAYFILE, the continuous-play rule
     * keeps it, so the start events follow that play command.
     */
    public int cmdPlay() {
        log("cmdPlay mStatus: " + mStatus);

        int nRet = checkEnabled();
        if (nRet == RET_CNTL_OK) {
               if (mStatus == CNTLSTS_RECPLAY || mStatus == CNTLSTS_RECPLAY_WEAKFIELD) {
                log("cmdChSelect ignored due to the mStatus : " + mStatus);
                nRet = RET_CNTL_ERR_INVALIDSTATUS;
                } else {
                if (!mCommandInvoker.add(CMD_PLAY, null, null, null, null, null, null, false).excute()) {
                    nRet = RET_CNTL_ERR;
                    } else {
                    mPlayOnce = false;
                    nRet = RET_CNTL_OK;
                }
                }
            }
        return nRet;
    }

    /*
    |*@diescription : It will exit the current tdmbplayer and initialize it again.
                    Then, tdmbplayer will be enter "initiated" state.
      * @param : no param
      
    |*/
    public int cmdStop() {
        // Queues DEINIT and INIT, both with the no-notify flag. The status ends at INIT through
        // OnInitDone, not at STOP, and mPlayType becomes NONE.
        log("cmdStop");

        int nRet = checkEnabled();
        if (nRet == RET_CNTL_OK) {
            if (statusInited() == false) {
                nRet = RET_CNTL_ERR_NOTINITED;
                } else {
                changePlayType(PLAYTYPE_NONE);
                if (!mCommandInvoker.add(CMD_DEINIT, null, null, null, null, null, null, true).add(CMD_INIT, null, null, null, null, null, null, true)
                        .excute()) {
                    nRet = RET_CNTL_ERR;
                    } else {
                    nRet = RET_CNTL_OK;
                }
            }
        }
        return nRet;
    }

    /*
    |*@diescription : To start channel scanning
    |*/
    public int cmdChannelScan(float areaScan) {
        // Rejected while a scan runs. The area value is boxed to a Float, matching the cast in
        // doCommand.
        log("cmdChannelScan mStatus : " + mStatus);

        int nRet = checkEnabled();
        if (nRet == RET_CNTL_OK) {
            if (mStatus == CNTLSTS_SCAN_READY || mStatus == CNTLSTS_SCAN_PROGRESS) {
                log("cmdChannelScan failed ! mStatus : " + mStatus);
                nRet = RET_CNTL_ERR_INVALIDSTATUS;
                } else {

                // snapshot status
                int nCurStatus = lockStatus();

                if (mCommandInvoker.undo() == false) {
                    unlockStatus();
                    nRet = RET_CNTL_ERR;
                return nRet;
            }

                // Seeds progress at 0 and hands a matching event to the observers' saveLastEvent
                // before the scan command is queued.
                mScanProgress = 0;
                mObservers.saveLastEvent(new DMBEvent(EVT_CHANNEL_SCAN_PROGRESS, mScanProgress, mUserParam));

                int nPrePlayType = changePlayType(PLAYTYPE_SCAN);
                switch (nPrePlayType) {
                    case PLAYTYPE_AIR:
                    case PLAYTYPE_SCAN:
                        mCommandInvoker.add(CMD_DEINIT, null, null, null, null, null, null, true);
                        mCommandInvoker.add(CMD_INIT, null, null, null, null, null, null, true);
                        break;
                    case PLAYTYPE_LOCAL:
                        if(nCurStatus != CNTLSTS_LOCALPLAYDONE) {
                        mCommandInvoker.add(CMD_DEINIT, null, null, null, null, null, null, true);
                        }
                        mCommandInvoker.add(CMD_INIT, null, null, null, null, null, null, true);
                        break;
                    case PLAYTYPE_INACTIVE:
                        log("will be changed to active state");
                         mCommandInvoker.add(CMD_ACTIVE, null, null, null, null, null, null, false);
                         break;
                    default:
                        break;
                    }

            if (!mCommandInvoker.add(CMD_CH_SCAN, areaScan, null, null, null, null, null, false).excute()) {
                unlockStatus();
                nRet = RET_CNTL_ERR;
                } else {
                unlockStatus();
                nRet = RET_CNTL_OK;
            }
        }
        }
        return nRet;
    }

    /*
    |*@diescription : To cancel channel scanning
    |*/
    public int cmdCancelChannelScan(Object cancelParam) {

        // Only valid while mPlayType is SCAN. The play type and progress are reset before queuing,
        // and cancelParam becomes the user param of EVT_CANCEL_CHANNEL_SCAN.
        log("cmdCancelChannelScan mStatus: " + mStatus);
        int nRet = checkEnabled();
        if (nRet == RET_CNTL_OK) {
            if (mPlayType != PLAYTYPE_SCAN) {
                log("cmdCancelChannelScan ignored due to the mPlayType : " + mPlayType);
                nRet = RET_CNTL_ERR_INVALIDSTATUS;
            } else {
                mScanProgress = -1;
                changePlayType(PLAYTYPE_NONE);
                if (!mCommandInvoker.add(CMD_CANCEL_CH_SCAN, null, null, null, null, null, cancelParam, false)
                        .excute()) {
                    nRet = RET_CNTL_ERR;
                } else {
                    nRet = RET_CNTL_OK;
                }
            }
        }

        return nRet;
    }

    /*
    |*@diescription : To start Recording
    |*/
    public int cmdRecord(String recordingFileName, String thumbnailFileName, int thumbnail_dx, int thumbnail_dy,
            int maxRecordedFileSize) {
        // Only allowed in plain PLAY, not under weak field or pause. The files-directory
        // permission granted here is revoked by OnRecordStop or OnRecordComplete.
        log("cmdRecord mStatus: " + mStatus);

        int nRet = checkEnabled();
        if (nRet == RET_CNTL_OK) {
               if (mStatus != CNTLSTS_PLAY) {
                log("cmdRecord ignored due to the mStatus : " + mStatus);
                nRet = RET_CNTL_ERR_INVALIDSTATUS;
                } else {
                DMBUtil.grantFilesDirPermission(mContext);
                if (!mCommandInvoker.add(CMD_RECORD, recordingFileName, thumbnailFileName, Integer.valueOf(thumbnail_dx),
                        Integer.valueOf(thumbnail_dy), Integer.valueOf(maxRecordedFileSize), null, false).excute()) {
                    nRet = RET_CNTL_ERR;
                    } else {
                    nRet = RET_CNTL_OK;
                }
            }
        }
        return nRet;
    }

    /*
    |*@diescription : To stop Recording
    |*/
    public int cmdStopRecord(Object stopRecParam) {
        // param0 0 asks for a normal stop, and cmdCancelRecord passes 1. OnRecordStop then chooses
        // the event from the player's result.
        log("cmdStopRecord mStatus: " + mStatus);

        int nRet = checkEnabled();
        if (nRet == RET_CNTL_OK) {
            if (mStatus != CNTLSTS_RECPLAY && mStatus != CNTLSTS_RECPLAY_WEAKFIELD) {
                log("cmdStopRecord ignored due to the mStatus : " + mStatus);
                nRet = RET_CNTL_ERR_INVALIDSTATUS;
                } else if(!mCommandInvoker.add(CMD_STOP_RECORD, Integer.valueOf(0), null, null, null, null, stopRecParam, false)
                    .excute()) {
                nRet = RET_CNTL_ERR;
                } else {
                nRet = RET_CNTL_OK;
            }
        }
        return nRet;
    }

    /*
    |* @diescription : To cancel recording 
    |* @param : cancelRecStopParam - An abstrct data type for passing a paramter.
                the param is available on event notify to observer
    |*/
    public int cmdCancelRecord(Object cancelRecStopParam) {
        // Same command as cmdStopRecord with param0 set to 1; the outcome arrives through
        // OnRecordStop.
        log("cmdCancelRecord mStatus " + mStatus);

        int nRet = checkEnabled();
        if (nRet == RET_CNTL_OK) {
            if (mStatus != CNTLSTS_RECPLAY && mStatus != CNTLSTS_RECPLAY_WEAKFIELD) {
                log("cmdCancelRecord ignored due to the mStatus : " + mStatus);
                nRet = RET_CNTL_ERR_INVALIDSTATUS;
                } else if(!mCommandInvoker.add(CMD_STOP_RECORD, Integer.valueOf(1), null, null, null, null,
                    cancelRecStopParam, false).excute()) {
                nRet = RET_CNTL_ERR;
                } else {
                nRet = RET_CNTL_OK;
            }
        }
        return nRet;
    }

    /*
    |* @diescription : To capture the playback video
    |* @param : filePath - String type of param.
               bOverWrite - overwrite flag. true / false
               oriWidthSize - the width size that controller want to capture from original video.
               oriHeightSize - the height size that controller want to capture from original video.
    |*/
    public int cmdCapture(String filePath, boolean bOverWrite, int oriWidthSize, int oriHeightSize) {
        // Allowed in PLAY, RECPLAY or PAUSE. The permission granted here is revoked in OnCapture.
        log("cmdCapture filename : " + filePath);

        int nRet = checkEnabled();
        if (nRet == RET_CNTL_OK) {
               if (mStatus != CNTLSTS_PLAY && mStatus != CNTLSTS_RECPLAY && mStatus != CNTLSTS_PAUSE) {
                log("cmdCapture ignored due to the mStatus : " + mStatus);
                nRet = RET_CNTL_ERR_INVALIDSTATUS;
                } else {
                DMBUtil.grantFilesDirPermission(mContext);
                if (!mCommandInvoker.add(CMD_CAPTURE, filePath, Boolean.valueOf(bOverWrite),
                        Integer.valueOf(oriWidthSize), Integer.valueOf(oriHeightSize), null, null, false).excute()) {
                    nRet = RET_CNTL_ERR;
                    } else {
                    nRet = RET_CNTL_OK;
                }
            }
        }
        return nRet;
    }

    public int cmdMultiCapture(ArrayList<String> listFileName, boolean bOverWrite, int oriWidthSize,
            int oriHeightSize, int delayMSec) {
        // Queues one CMD_MULTICAPTURE per file name, with param0 left null because doCommand takes
        // the name from mCaptureFileNameList. An empty list queues nothing and still returns
        // RET_CNTL_OK.
        log("cmdMultiCapture");

        int nRet = checkEnabled();
        if (nRet == RET_CNTL_OK) {
               if (mStatus == CNTLSTS_PLAY || mStatus == CNTLSTS_RECPLAY || mStatus == CNTLSTS_PAUSE) {
                mCaptureFileNameList = listFileName;
                mCaptureFileIndex = 0;
                mDelay = delayMSec;
                DMBUtil.grantFilesDirPermission(mContext);
                for (int i = 0; i < mCaptureFileNameList.size(); i++) {
                    mCommandInvoker.add(CMD_MULTICAPTURE, null, Boolean.valueOf(bOverWrite),
                            Integer.valueOf(oriWidthSize), Integer.valueOf(oriHeightSize), null, null, false);
                }

                if (!mCommandInvoker.excute()) {
                    nRet = RET_CNTL_ERR;
                    } else {
                    nRet = RET_CNTL_OK;
                    }
                } else {
                log("cmdMultiCapture ignored due to the mStatus : " + mStatus);
                nRet = RET_CNTL_ERR_INVALIDSTATUS;
            }
        }
        return nRet;
    }

    /*
    |* @diescription : To pause the playback
    |*/
    public int cmdPause() {
        // The status permit is held across the check and the enqueue, and it is returned on every
        // path.
        log("cmdPause mStatus: " + mStatus);

        int nRet = checkEnabled();
        if (nRet == RET_CNTL_OK) {
            lockStatus();
            if (statusInited() == false) {
                unlockStatus();
                nRet = RET_CNTL_ERR_NOTINITED;
                } else if(!mCommandInvoker.add(CMD_PAUSE, null, null, null, null, null, null, false).excute()) {
                unlockStatus();
                nRet = RET_CNTL_ERR;
                } else {
                unlockStatus();
                nRet = RET_CNTL_OK;
            }
        }
        return nRet;
    }

    /*
    |* @diescription : To restart after pause 
    |*/
    public int cmdResume() {
        // Same locking pattern as cmdPause; OnResume sets the status back to PLAY.
        log("cmdResume mStatus: " + mStatus);

        int nRet = checkEnabled();
        if (nRet == RET_CNTL_OK) {
            lockStatus();
            if (statusInited() == false) {
                unlockStatus();
                nRet = RET_CNTL_ERR_NOTINITED;
                } else if(!mCommandInvoker.add(CMD_RESUME, null, null, null, null, null, null, false).excute()) {
                unlockStatus();
                nRet = RET_CNTL_ERR;
                } else {
                unlockStatus();
                nRet = RET_CNTL_OK;
            }
        }

        return nRet;
    }

    /*
    |* @diescription : to move a file contents position
    |* @param : dTime - time passed to the player's move.
    |*/
    public int cmdMove(int dTime) {
        // Rejected while a previous move is still MOVING. dTime is boxed for the player's Move
        // call.
        log("cmdMove mStatus: " + mStatus);

        int nRet = checkEnabled();
        if (nRet == RET_CNTL_OK) {
               if (mStatus == CNTLSTS_MOVING) {
                log("cmdMove ignored due to the CNTLSTS_MOVING");
                nRet = RET_CNTL_ERR_INVALIDSTATUS;
                } else {
                if (statusInited() == false) {
                    nRet = RET_CNTL_ERR_NOTINITED;
                    } else if(!mCommandInvoker.add(CMD_MOVE, Integer.valueOf(dTime), null, null, null, null, null, false).excute()) {
                    nRet = RET_CNTL_ERR;
                    } else {
                    nRet = RET_CNTL_OK;
                    }
                }
            }

        return nRet;
    }

    /*
    |* @diescription : To set video rendering & display of the output surface
    |* @param : sh - the holer object that going to a target of rendering.
    |*/
    public int cmdSetVideoDisplay(SurfaceHolder sh) {
        // The holder is stored before any checks, so a later CMD_PLAY can use it even when this
        // call is rejected. When the surface is valid it is applied at once on the calling thread,
        // not through the queue.
        log("cmdSetVideoDisplay");
        mCurHolder = new WeakReference<SurfaceHolder>(sh);

        int nRet = checkEnabled();
        if (nRet == RET_CNTL_OK) {
            if (statusInited() == false) {
                nRet = RET_CNTL_ERR_NOTINITED;
                } else {
                SurfaceHolder sHolder = mCurHolder.get();
                if (sHolder != null && sHolder.getSurface().isValid()) {
                    mTp.SetVideoDisplay(sHolder);
                    } else {
                    log("Holder is null");
                }
                nRet = RET_CNTL_OK;
            }
        }
        return nRet;
    }

    /*
    |* @diescription : To turn the RSSI display on or off
    |* @param : mode - on/off value passed to the player.
    |*/
    public int cmdSetDisplayRSSI(int mode) {
        // Calls the player directly on the caller's thread; it is not queued and has no wait.
        log("cmdSetDisplayRSSI : " + mode);

        int nRet = checkEnabled();
        if (nRet == RET_CNTL_OK) {
            if (statusInited() == false) {
                nRet = RET_CNTL_ERR_NOTINITED;
                } else {
                mTp.DisplayRSSIValue(mode);
                nRet = RET_CNTL_OK;
            }
        }
        return nRet;
    }

    /*
    |* @diescription : To display captured background screen
    |*/
    public int cmdDisplayVideo() {

        // Only in PLAY or PAUSE; any other status returns RET_CNTL_ERR_STATUS_INVALIDATE without
        // calling checkEnabled. A capture failure comes back through OnDisplayVideo.
        log("cmdDisplayVideo : " + mStatus);
        int nRet = RET_CNTL_ERR;

        if (mStatus == CNTLSTS_PLAY || mStatus == CNTLSTS_PAUSE) {
        nRet = checkEnabled();
        if (nRet == RET_CNTL_OK) {
            if (statusInited() == false) {
                nRet = RET_CNTL_ERR_NOTINITED;
                } else {
                mTp.DisplayVideo(2);
                nRet = RET_CNTL_OK;
            }
        }
        } else {
            nRet = RET_CNTL_ERR_STATUS_INVALIDATE;
        }

        return nRet;
    }

    /*
    |* @diescription : To pause the playback for background screen display
    |*/
    public int cmdAirPause() {
        // Direct player call on the caller's thread, gated only by statusInited.
        log("cmdAirPause");

        int nRet = checkEnabled();
        if (nRet == RET_CNTL_OK) {
            if (statusInited() == false) {
                nRet = RET_CNTL_ERR_NOTINITED;
                } else {
                mTp.AirPause();
                nRet = RET_CNTL_OK;
            }
        }
        return nRet;
    }

    /*
    |* @diescription : To notify an event to specific observer in obeservers
    |* @param : event - DMBEvent type
               observer - refer to a specific observer for passing an event
    |*/
    private void notifyToObserver(DMBEvent event, IObserver observer) {

        // After destroy() the registry is gone and the event is dropped.
        if (mObservers == null) {
            log("Failed to notify event observers is null!!");
            return;
        }

        // Delivers to the given observer, carrying the current no-notify flag.
        DMBEventNotifier notifiier = new DMBEventNotifier(event, observer, mDoNotNotiCurCmdToObserver);

        mObservers.notifyEventToObserver(notifiier);
    }

    /*
    |* @diescription : To notify an event to all observers
    |* @param : event - DMBEvent type
    |*/
    private void notifyToObserver(DMBEvent event) {

        if (mObservers == null) {
            log("Failed to notify event observers is null!!");
            return;
        }

        // Goes to the whole registry, carrying the current no-notify flag.
        DMBEventNotifier notifier = new DMBEventNotifier(event, mDoNotNotiCurCmdToObserver);

        mObservers.notifyEvent(notifier);
    }

    /**
     * Debug log under this class's tag.
     */
    private void log(String strLog) {
        DMBUtil.dmbLog(TAG, strLog);
    }

    /**
     * Error log under this class's tag.
     */
    private void logE(String strLog) {
        DMBUtil.dmbErrorLog(TAG, strLog);
    }

}// end of class
