/*
 * Runs the broadcast TV and radio player screen. It wires the flipper's player, channel-list and
 * smart-cover layouts, the video surface, many dialogs and several system receivers to the shared
 * TDMBController and DMBDataManager. Input from keys, touch, the rear panel, voice and motion ends
 * in a few helpers (playAirWithChannel, playLocalWithIndex, changeChannel, the record and scan
 * helpers) that send commands to the controller. The controller answers asynchronously through
 * dmb_event_handler, which updates view state, signal level, recordings and local-play state.
 * mPlayingIndex, mStartStatus and mActivityStatus are the shared state that ties the lifecycle
 * callbacks, turnOnModule/turnOffModule and the event handler together.
 */
package com.almero.app.tdmb;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.oem.OemFramework;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.Window;
import android.widget.Toast;

import com.almero.app.tdmb.Controller.TDMBController;
import com.almero.app.tdmb.Controller.TDMBControllerObservers;
import com.almero.app.tdmb.DataManager.DMBDataManager;
import com.almero.app.tdmb.DataType.DMBStateData;
import com.almero.app.tdmb.Dialog.DMBDialog;
import com.almero.app.tdmb.Dialog.DMBDialogAutoClose;
import com.almero.app.tdmb.Dialog.DMBDialogCaptureSel;
import com.almero.app.tdmb.Dialog.DMBDialogPlaylList;
import com.almero.app.tdmb.Dialog.DMBDialogRename;
import com.almero.app.tdmb.Dialog.DMBDialogSettings;
import com.almero.app.tdmb.Dialog.DMBDialogVcHelper;
import com.almero.app.tdmb.Dialog.DMBDialogVolume;
import com.almero.app.tdmb.Interface.IAnnunciatorRequestInterface;
import com.almero.app.tdmb.Interface.IObserver;
import com.almero.app.tdmb.Interface.IViewInterface;
import com.almero.app.tdmb.Utils.DMBMotion;
import com.almero.app.tdmb.Utils.DMBUtil;
import com.almero.app.tdmb.Utils.DMBVCmd;
import com.almero.app.tdmb.View.DMBChChanger;
import com.almero.app.tdmb.View.DMBWdgScrView;
import com.almero.app.tdmb.View.DMBWdgViewFlipper;
import com.almero.app.tdmb.View.DMBWdgTextView;
import com.almero.app.tdmb.View.Layout_Indicator;
import com.almero.app.tdmb.View.Layout_Menu;
import com.almero.app.tdmb.View.Layout_WeakRssi;
import com.almero.app.tdmb.View.MainLayoutChList;
import com.almero.app.tdmb.View.MainLayoutPlayer;
import com.almero.app.tdmb.View.MainLayoutSmartCover;
import com.almero.util.skysettings.Util_SkyOracle;
import android.provider.Settings;
import android.view.MenuInflater;
import android.view.MenuItem;
import com.almero.app.tdmb.View.DMBFrameLayout;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import com.almero.app.tdmb.DataType.DMBChannel;
import com.almero.app.tdmb.DataType.DMBContent;
import com.almero.app.tdmb.DataType.DMBRadioInfo;
import java.io.File;
import android.bluetooth.BluetoothA2dp;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.view.Surface;
import com.almero.app.tdmb.Dialog.DMBDialogWrapper;
import android.app.ActivityManager;
import android.content.DialogInterface;
import android.os.PowerManager;
import android.view.WindowManager;
import android.widget.ListView;
import com.almero.app.tdmb.DataType.DMBEvent;
import java.util.List;
import android.tdmb.TdmbPlayer;
import com.almero.app.tdmb.DataManager.TDMBChannels;
import com.almero.test.Sky_access_nand;
import android.view.alwaysontop.AlwaysOnTopManager;
import java.util.ArrayList;
import com.almero.app.tdmb.DataType.DMBLocalPlayInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StatFs;

/**
 * 
 * DMBPlayer Main Activity
 */
public class DMBPlayer extends Activity implements IObserver, SurfaceHolder.Callback,
        MainLayoutPlayer.IDMBPlayerListener,
        MainLayoutChList.IDMBChListListener,
        DMBWdgScrView.IDMBScreenListener,
        Layout_Menu.ILayoutMenuListenr,
        DMBWdgScrView.IDMBScreenVisibilityListener,
        Layout_Indicator.IHoldStateInterface, IViewInterface,
        DMBDataManager.IDataChangedListener, DMBVCmd.IVoiceCommandListener,
        IAnnunciatorRequestInterface,
        MainLayoutSmartCover.IDMBSCoverListener  {

    /**
     * Log tag used only by the phone state listener; log() and logE() pass the same text as a
     * literal.
     */
    private static final String          TAG                    = "DMBPlayerApp";
    private static final boolean         DEBUG                  = true;    // enable

    /* ENCODING */
    private static final String          ENCODING_KSC5601       = "KSC5601";
    /**
     * Charset names passed to new String(byte[], String) when decoding DLS text; an unsupported
     * name makes that constructor throw, which every caller catches and only logs.
     */
    private static final String          ENCODING_UTF16         = "UTF-16";

    /* ACTIVITY STATUS CONSTANT */
    private static final int             ACTIVITY_NONE          = 2000;
	/**
	 * Lifecycle markers kept in mActivityStatus. Their numeric order follows the lifecycle, and
	 * the code compares them with < and <= (mActivityStatus < ACTIVITY_PAUSE means any state
	 * before the first pause), so any new value must keep that order.
	 */
	private static final int             ACTIVITY_CREATE        = 2001;
    private static final int             ACTIVITY_POST_CREATE   = 2002;
    private static final int             ACTIVITY_RESUME        = 2003;
    private static final int             ACTIVITY_POST_RESUME   = 2004;
    private static final int             ACTIVITY_START         = 2005;
    private static final int             ACTIVITY_RESTART       = 2006;
    private static final int             ACTIVITY_PAUSE         = 2007;
    private static final int             ACTIVITY_STOP          = 2008;
    private static final int             ACTIVITY_DESTROY       = 2009;

    /**
     * Bits of mStartStatus. isExistFlag requires every bit of its argument, so the masks below
     * test several bits at once. START_STATUS_REGISTER_CTRL_OBSERVER is set in onCreate when
     * registerObserver returned false, not when it succeeded.
     */
    private static final int             START_STATUS_REGISTER_CTRL_OBSERVER = 0x01;
    private static final int             START_STATUS_SURFACEVIEW_VISIBLE    = 0x02;
    private static final int             START_STATUS_ONCREATE               = 0x04;               
    private static final int             START_STATUS_RESTART                = 0x10;
    private static final int             START_STATUS_HASTHUMBNAIL           = 0x20;
    
    /**
     * Combined masks for turnOnModule: 6 is SURFACEVIEW_VISIBLE|ONCREATE (0x02|0x04), 7 adds
     * REGISTER_CTRL_OBSERVER (0x01), and 18 is RESTART|SURFACEVIEW_VISIBLE (0x10|0x02).
     * turnOnModule goes on only when one of them is fully present in mStartStatus.
     */
    private static final int             START_MASK_MODULE_AOT               =   6;
    private static final int             START_MASK_MODULE_START             =   7;
    private static final int             START_MASK_MODULE_RESTART           =  18;

    /**
     * Milliseconds of recorded play time below which checkRecTimeWithToast reports the recording
     * as too short, so stop requests cancel it instead of saving it.
     */
    private static final int             MIN_RECORDTIME         = 3500;
	/**
	 * 200 MB reported by getStorageAvailable when at least 300 MB is free; the same figure becomes
	 * the size limit handed to cmdRecord.
	 */
	private static final long            MAX_FILE_SIZE          = 209715200L;
	/**
	 * 100 MB that getStorageAvailable keeps in reserve when less than 300 MB is free; a negative
	 * result makes capture and record refuse with the low-space toast.
	 */
	private static final long            MIN_STORAGE_REMAIN     = 104857600L;
    /**<
     * Activity Context
     */
    private DMBApplication               mDMBApp                = null;
    /**
     * Controller singleton; EVT_REVIVE_CONTROLLER replaces it with a new getInstance result, so
     * code reads this field each time instead of keeping its own copy.
     */
    private TDMBController               mController             = null;
    private DMBDataManager               mDataManager           = null;
    private AlarmManager                 mAlarmManager          = null;
    private AudioManager                 mAudioManager          = null;
    private DevicePolicyManager          mDevicepolicyManager   = null;

    /**
     * State restored from the "preState" bundle entry, null on a fresh start. onCreate prefers its
     * play index and view state over the data manager's, and turnOnModule reads its saved
     * local-play state.
     */
    private DMBStateData                 mTDMBStateData         = null;
    private Menu                         mOptionMenu            = null;

    private BroadcastReceiver            mBroadcastReceiver     = null;

    /**<
     * Thumbnail
     */
    private String                       mThumbnailFilePath     = null;
    private Bitmap                       mBitmapThumbnail       = null;
    /**<
     * End Thumbnail
     */

    /**<
     * View
     */
    private DMBChChanger                 mChannelChanger        = null;
    /**
     * One changer guards air channel changes and the other local file changes. playAirWithChannel
     * clears the contents changer and playLocalWithIndex the channel changer, so a pending index
     * from one mode is not replayed in the other.
     */
    private DMBChChanger                 mContentsChanger       = null;

    private DMBWdgScrView                mDMBScreen;
    private DMBWdgViewFlipper            mViewflipper;
    private MainLayoutPlayer             mPlayerView;
    private MainLayoutChList             mChannelView;
    private MainLayoutSmartCover         mSmartCoverView;
    private Layout_Menu                  mPanelMenu;
    private Layout_Indicator             mIndicator;

    /**
     * Row being played: a row of the channel list in air states, or a row of the contents list
     * (which holds section rows) in local states. It becomes -1 when a scan or a cancelled scan
     * leaves no channels.
     */
    private int                          mPlayingIndex          = 0;
    /**
     * Bit set of START_STATUS_* flags. turnOnModule resets it to SURFACEVIEW_VISIBLE alone once
     * its start masks have been checked, so each start condition is consumed once.
     */
    private int                          mStartStatus           = 0;
    private int                          mActivityStatus        = ACTIVITY_NONE;
    
    /**
     * Display rotation saved when the cover closes while the screen is held, so opening the cover
     * can restore it; -1 means none is saved.
     */
    private int                          mLastOrientation       = -1;

    /**
     * Touches counted by checkHoldMessage while held; mHoldRunnable zeroes it ten seconds after
     * the first touch.
     */
    private int                          mTouchDownCount        = 0;
    /**
     * Wall-clock time of the last accepted rewind or fast-forward key, used for the one-second
     * debounce in onMultiMediaMove.
     */
    private long                         mLatestKeytime         = 0;

    /**
     * Follows ACTION_SCREEN_ON and ACTION_SCREEN_OFF; isAvailableHold refuses to toggle hold while
     * it is false.
     */
    private boolean                      mIsScreenOn                    = true;
    /**
     * True while the pause-thumbnail capture started by turnOffModule is outstanding, so
     * EVT_CAPTURE sets START_STATUS_HASTHUMBNAIL instead of treating the result as a user capture.
     */
    private boolean                      mIsCaptureThumbnail      = false;
    private String                       mCaptureFileName       = null;
	/**
	 * File name (not full path) of the current recording, built in startRecording and written to
	 * the contents database when the recording is saved.
	 */
	private String						 mRecordFilePath		= null;
	
    /**
     * Last call state reported to the phone listener; the volume key handling and the call-state
     * view read it.
     */
    private int                          mCallState             = TelephonyManager.CALL_STATE_IDLE;
    private TelephonyManager             mTelephonyManager      = null;

    /**
     * Copy of the checked rows handed to DeleteContentsTask; onPostExecute clears it.
     */
    private SparseBooleanArray           mDeleteList            = null;
    private DeleteContentsTask           mDeleteContentsTask;

    /**
     * Last play position reported by EVT_PROGRPT. turnOnModule resumes local playback from it, and
     * it is reset to 0 when a file ends, fails or is started from the beginning.
     */
    private int                          mLocalPlayLastTime     = 0;

    private DMBMotion                    mMotion                = null;
    private DMBVCmd                      mVoiceCommander        = null;

    /**<
     * Toast
     */
    private Toast                        mDMBToast;
    /**
     * Toast built with the smart cover layout; kept so it can be cancelled on screen off, on
     * finish and when the cover opens.
     */
    private Toast                        mDMBSmartCoverToast;

    /**<
     * Dialog
     */
    private DMBDialogAutoClose           mDialogAutoStop;
    /**
     * Each dialog field is non-null while that dialog is open, and its dismiss listener sets it
     * back to null. isDialogShow, isFocusedDialog and onSmartCoverStateChanged read these fields
     * to decide whether hold, focus or cover logic may proceed.
     */
    private DMBDialog                    mDialogCallStateInfo;
    private DMBDialogCaptureSel          mDialogCapturePreview;
    private DMBDialog                    mDialogChannelChanged;
    private DMBDialogSettings            mDialogConfig;
    private DMBDialog                    mDialogDeleteConfirm;
    private ProgressDialog               mDialogDeleteProgress;
    private DMBDialog                    mDialogLowBattery;
    private DMBDialogPlaylList           mDialogPlayList;
    private DMBDialogRename              mDialogRename;
    private DMBDialog                    mDialogRoamingInfo;
    private DMBDialog                    mDialogScanConfirm;
    private DMBDialogVcHelper            mDialogVcHelper;
    private DMBDialogVolume              mDialogVolume;
    private DMBDialog                    mErrorInfoDialog;
    private DMBDialog                    mWeakFieldStopPopup;

    /**< 
     * Layout_Indicator Layout
     */
    private Layout_WeakRssi               mWeakRssiLayout       = null;
    /**< *********** Layout_Indicator Layout ***********/
    private static final int             CNTL_RECSTOP_ANDEXIT_WITHPOP    = 1;

    /**
     * User params passed with cmdStopRecord and cmdCancelRecord. When EVT_STOP_RECORD carries 1 or
     * EVT_CANCEL_RECORD carries 3, the activity finishes afterwards, or only unregisters if
     * another observer has taken the controller.
     */
    private static final int             CNTL_RECCANCEL_ANDEXIT_WITHPOP  = 3;

    /**
     * Fixed name of the frame captured by turnOffModule while a local video is current;
     * playLocalWithIndex shows it when resuming mid-file and EVT_FILEPLAY_STARTED deletes it.
     */
    private static final String          LOCAL_PAUSE_THUMBNAIL_NAME             = "dmbthum.jpg";

    /**
     * Passed to cmdMultiCapture as its delay argument.
     */
    private static final int             MULTICAPTURE_DELAYTIME = 300;

    /**
     * Pending broadcast for the current auto-close alarm step; each step replaces it, and reset,
     * finish and the AOT hand-off cancel it.
     */
    private PendingIntent                mIdleIntent;
    /**
     * True from EVT_WEAK_ELEC_FIELD until the field recovers, so repeated weak-field events do not
     * restart the blinking and the timers.
     */
    private boolean                      mIsWeakFiledStatus     = false;
    /**
     * Set when goAot hands playback over; finish and turnOffModule then leave the controller
     * running instead of exiting or inactivating it.
     */
    private boolean                      mIsFinishedForGoToAot  = false;
    /**
     * Set by onPause when a call is active, so the next onResume adds the RESTART mask and turns
     * the module on again.
     */
    private boolean                      mIsVideoTelePhony         = false;


    /**
     * OEM window flag that follows the hold state: set while held or resumed with hold, cleared on
     * pause, on unlock and on destroy.
     */
    private static final int             OEMFLAG_DISABLE_SYSTEM_KEY = 0xDD05;

	
	/**
	 * Last A2DP connection state from the receiver; only STATE_DISCONNECTING is acted on.
	 */
	private int mBluetoothState = BluetoothProfile.STATE_DISCONNECTED;
	/**
	 * Set on EVT_REGISTERED_ANOTHER_OBSERVER. Afterwards finish skips cmdExit, and the record and
	 * capture events unregister this activity instead of finishing it.
	 */
	private boolean mRegisteredAnotherObserver = false;
	/**
	 * Updated from ACTION_HEADSET_PLUG; it picks the volume dialog icon and keeps the motion
	 * listener from muting while a wired headset is in.
	 */
	private boolean mEarjackPlugged;
	/**
	 * Suppresses the cover focus-loss toast in onWindowFocusChanged; Home, finish and the cover
	 * note app opening set it, onRestart and the note app closing clear it.
	 */
	private boolean mIsToastException = false;

    /**
     * <<End Values for DMBPlayerActivity>>
     */

    /**
     * Phone state listener
     */
    private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Repeated reports of the same state are ignored. Ringing and off-hook both mute the
            // music stream, while idle unmutes only if the music stream volume reads 0. Every real
            // change then updates the volume icon and stores the new state.
            if (state != mCallState) { // same state, ignore
                if (state == TelephonyManager.CALL_STATE_IDLE) { // Call ended, unmute if silenced
					DMBUtil.dmbLog(TAG, "TelephonyManager.CALL_STATE_IDLE");
					if(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0)
						setMute(false);
                } else if (state == TelephonyManager.CALL_STATE_RINGING) { // Call is ringing, muted
					DMBUtil.dmbLog(TAG, "TelephonyManager.CALL_STATE_RINGING");
					setMute(true);
                } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) { // Call in progress, muted
					DMBUtil.dmbLog(TAG, "TelephonyManager.CALL_STATE_OFFHOOK");
					setMute(true);
				}
				setCurrentCallStateView(state);
				mCallState = state;
			}
		}
    };

    /**
     * Shared by the dialogs so their keys go through commonKeyHandling. It returns true (consumed)
     * while a multi-capture is in progress; otherwise it returns false for events with the top
     * flag bit set and for keys commonKeyHandling does not take.
     */
    private DMBDialog.IDMBDialogKeyListener mDialogKeyListner = new DMBDialog.IDMBDialogKeyListener() {
        @Override
        public boolean onDialogKeyEvent(KeyEvent event) {
            boolean result = true;
            // while the capture preview is in capture state 1, the key is consumed
            if (mDialogCapturePreview == null || mDialogCapturePreview.getCaptureState() != DMBDialogCaptureSel.STATUS_ONCAPTURE) {
                if((event.getFlags() & 0x80000000) == Integer.MIN_VALUE)
                    result = false;
                else if( !commonKeyHandling(event) )
                    result = false;
            }
            return result;
        }
    };

	/**
	 * Posted by checkHoldMessage ten seconds after the first counted touch; zeroing the count
	 * means five touches must fall inside that window to show the unlock hint.
	 */
	private Runnable mHoldRunnable = new Runnable() {
		@Override
		public void run() {
			mTouchDownCount = 0;
		}
	};

	/**
	 * Posted three minutes after the first weak-field event. If the field has not recovered by
	 * then, it opens a three-second info dialog whose dismissal finishes the activity.
	 */
	private Runnable mWeakfieldRunnable = new Runnable() {
		@Override
		public void run() {
			mWeakFieldStopPopup = DMBDialog.createInfoDialog(DMBPlayer.this, R.string.tkn_weakfield_autostop,
													3000,	mDialogKeyListner);
			mWeakFieldStopPopup.setOnDismissListener(mFinishOnDismissListener);
		}
	};

	/**
	 * Posted four seconds after a weak-field event while recording. It shows the type-specific
	 * toast, then cancels the recording if it is still under MIN_RECORDTIME, otherwise stops and
	 * keeps it.
	 */
	private Runnable mRecWeakfieldRunnable = new Runnable() {
		@Override
		public void run() {
			if( isRecording() ){
				int toastResId = R.string.tkn_vrec_stop_weak;
				if( mDataManager.getChType(mPlayingIndex) == DMBChannel.CHTYPE_AUDIO) // radio channel
					toastResId = R.string.tkn_arec_stop_weak;
				showToast(toastResId);
				if( checkRecTimeWithToast() )
					mController.cmdCancelRecord(null);
				else
					mController.cmdStopRecord(null);
			}
		}
	};

    /**
     * Runs on the UI thread from requestKillProcess once this process has dropped to background
     * importance.
     */
    private Runnable          killProcessSelf             = new Runnable() {
        @Override
        public void run() {
            log("Kill.......");
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    };
	
    /**
     * Posted on a failed native setup result so finish runs from the screen's message queue, after
     * the failure toast has been requested and outside the event handler.
     */
    private Runnable         mFinishRunnable               = new Runnable() {
        @Override
        public void run() {
			finish();
		}
    };

	/**
	 * Shared by the low-battery, roaming and weak-field dialogs: whichever of them closes finishes
	 * the activity. It clears mDialogLowBattery whichever dialog fired it.
	 */
	private DMBDialog.onDismissListener mFinishOnDismissListener = new DMBDialog.onDismissListener() {
		@Override
		public void onDismiss(int resultCode) {
			mDialogLowBattery = null;
			finish();
		}
	};

	/**
	 * turnScreenInsideOut unmutes while the cover is open. turnRearInsideOut mutes and stops local
	 * playback only with the cover open, no wired headset and no A2DP output, so sound going to
	 * headphones keeps playing.
	 */
	private DMBMotion.IMotionInterface mMotionListener = new DMBMotion.IMotionInterface() {
		@Override
		public void turnScreenInsideOut() {
			if(DMBUtil.isSmartCoverOpened(getApplicationContext())){
				setMute(false);
			}
		}
		
		@Override
		public void released() {}
		
		@Override
		public void onMotion(int motionid) {}
		
		@Override
		public void turnRearInsideOut() {
			if(DMBUtil.isSmartCoverOpened(getApplicationContext()) && !mEarjackPlugged  && !checkBlueToothA2dp()){
				setMute(true);
				onMultiMediaPlayStop();
			}
		}
	};

	/**
	 * Rear-panel callbacks. A touch-up while held, outside the cover view, redraws the hold
	 * feedback and counts toward the unlock hint; flings right and left step to the next or
	 * previous channel or file; every other gesture returns false.
	 */
	private OemFramework.RearCallback  mBackTouchCallBack = new OemFramework.RearCallback() {
		@Override
		public boolean onTouchUp(MotionEvent event) {
			// child 2 is the smart cover view
			if(mIndicator.getHoldStatus() && mViewflipper.getDisplayedChild() != DMBWdgViewFlipper.VIEW_SCOVER) {
				mIndicator.drawHold(null);			
				checkHoldMessage();
			}
			return false;
		}
		@Override
		public boolean onTouchDown(MotionEvent event) { return false; }
		@Override
		public boolean onScratchEvent(MotionEvent e1, MotionEvent e2) { return false;}
		@Override
		public boolean onRearTouchEvent(MotionEvent event){	return false; }
		@Override
		public void onLongPressWithGyroscope(MotionEvent event) {}
		@Override
		public void onLongPress(MotionEvent event) {}
		@Override
		public boolean onFlingUp(MotionEvent e1, MotionEvent e2, float velX) {return false;}
		@Override
		public boolean onFlingRight(MotionEvent e1, MotionEvent e2, float velX) {return onNextChannelByRearTouch();	}
		@Override
		public boolean onFlingLeft(MotionEvent e1, MotionEvent e2, float velX) { return onPreviousChannelByRearTouch(); }
		@Override
		public boolean onFlingDown(MotionEvent e1, MotionEvent e2, float velX) { return false;}
		@Override
		public boolean onDoubleTap(MotionEvent event) {return false;}
	};

    /**
     * <<End Values for DMBPlayerActivity>>
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    // Builds the screen in a fixed order: saved state and the intent are read before the play
    // index is chosen, the controller is created for that channel, listeners are attached, and
    // views are looked up only after setContentView. The start child comes from the cover state
    // and orientation, and the view state from the channel type unless saved state overrides both
    // index and state.
    log("==================================    onCreate : START   ==================================");
		int displayIndex = 0;
		super.onCreate(savedInstanceState);
		// Runs before any view or helper exists; the part of the restore that needs views is
		// posted to the decor view and runs after onCreate returns.
		restoreSaveInstance(savedInstanceState);
		// flipper children: 0 landscape player, 1 portrait player, 2 smart cover
		if(!DMBUtil.isSmartCoverOpened(this))
			displayIndex = DMBWdgViewFlipper.VIEW_SCOVER;
		else if(isLandscape())
			displayIndex = DMBWdgViewFlipper.VIEW_PLAYER;
		else
			displayIndex = DMBWdgViewFlipper.VIEW_CHLIST;
		// Marks the activity as created; dmb_event_handler drops events only while the status is
		// ACTIVITY_NONE or ACTIVITY_DESTROY.
		mActivityStatus = ACTIVITY_CREATE;
		// The application object carries state shared with other components, such as focus and
		// delete mode.
		mDMBApp = (DMBApplication) getApplicationContext();
		Window window = getWindow();
		if(window != null){
			window.addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
			// Routes rear-panel gestures of this window to mBackTouchCallBack.
			OemFramework.setRearCallback(window, mBackTouchCallBack);
		}
		// OEM flag 2 is set for the uncovered state; onSmartCoverStateChanged clears it when the
		// cover closes and sets it again when it opens.
		setOemFlag(2, true);
		setBroadCastReceiver();
		// Hardware volume keys that reach the system adjust the music stream while this activity
		// is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC); // SYSTEM VOLUME CONTROL
		
		//Layout Class Allocate
		mPanelMenu		  = new Layout_Menu(this);
		mIndicator		  = new Layout_Indicator(this);
		mChannelChanger   = new DMBChChanger();
		mContentsChanger  = new DMBChChanger();
		mMotion			  = new DMBMotion(this);
		mVoiceCommander   = new DMBVCmd(this);
		mWeakRssiLayout   = new Layout_WeakRssi(this);
		//Layout Class Allocate end
		
		mDataManager      = DMBDataManager.getInstance(getApplicationContext());
		// A first-step start resets the last channel before the playing index is taken from it.
		processIntent(getIntent());
		// A saved play index takes precedence over the data manager's last channel.
		mPlayingIndex     = mTDMBStateData != null ? mTDMBStateData.getPlayChannelID() : mDataManager.getLastChannelIndex();
		// With channels present a negative index becomes 0; with no channels it stays negative.
		mPlayingIndex     = mDataManager.getChannelCount() > 0 && mPlayingIndex < 0 ? 0 : mPlayingIndex;  //for channel index error exception
		// The controller singleton is obtained for the chosen channel's ID.
		mController	      = TDMBController.getInstance(this, mDataManager.getChannelID(mPlayingIndex));
		// Marks a fresh create. The first playAirWithChannel then skips cmdPlayAir and only clears
		// this bit, and turnOnModule returns early while it is still set.
		addStartFlag(START_STATUS_ONCREATE);
		//AUDIO_INITIALIZE
		mAudioManager     = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		mAlarmManager     = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		mDevicepolicyManager = (DevicePolicyManager)getSystemService(Context.DEVICE_POLICY_SERVICE);
		
		// The flag records a failed registration. turnOnModule returns early when this bit is
		// absent and ONCREATE is present.
		if(!registerControllerObserver())
			addStartFlag(START_STATUS_REGISTER_CTRL_OBSERVER);
		mAlarmManager.cancel(mIdleIntent);
		// Requests lasting music focus; onPause abandons it, and onRestart and window focus gain
		// request it again.
		mAudioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC,   AudioManager.AUDIOFOCUS_GAIN);
		
        mMotion.setMotionListener(mMotionListener);
		
		mPanelMenu.setMenuListenr(this);
		mPanelMenu.setMenuKeyListenr(mDialogKeyListner);
		
		mIndicator.setIndicatorHoldStateListener(this);
		mIndicator.setAnnuciatorRequestListener(this);
		
		// Views can be looked up only after the layout is inflated here.
		setContentView(R.layout.main);
		
		mDMBScreen = (DMBWdgScrView)findViewById(R.id.screenview);
		mPlayerView = (MainLayoutPlayer)findViewById(R.id.mainlayout_player);
		mChannelView = (MainLayoutChList)findViewById(R.id.mainlayout_channellist);
		mSmartCoverView = (MainLayoutSmartCover)findViewById(R.id.mainlayout_smartcover);
		mViewflipper = (DMBWdgViewFlipper)findViewById(R.id.dmbfilpview);

		// Voice command support may be missing on the device; a missing class is logged and the
		// player runs without voice commands.
		try{
			mVoiceCommander.initVoiceCommand(mDMBScreen);
		} catch (NoClassDefFoundError e){
			logE("NoClassDefFoundError : "+e.getMessage());
		}
		
        // surfaceCreated then hands the video surface to the controller.
        mDMBScreen.getVideoHolder().addCallback(this);
        mDMBScreen.setDMBScreenVisibilityListener(this);
        mDMBScreen.setDMBScreenListener(this);
        
        // A test launch can carry this extra; without it the value passed is 0.
        mDMBScreen.setDebugScreenOn(getIntent().getIntExtra("factorytestrssi", 0));
        mViewflipper.setScreen(mDMBScreen);

		// Every launch starts with auto-close released.
		mDataManager.setDMBAutostop(DMBDialogAutoClose.AUTOCLOSE_RELEASE);
		mDataManager.setDataListener(this);

		// The channel type of the play index picks the radio or TV air state below.
		final int channelType = mDataManager.getChType(mPlayingIndex);
		// radio channel (type 1) starts in view state 1002, others in 1001
		int state = channelType == DMBChannel.CHTYPE_AUDIO ? DMBFrameLayout.VIEWSTATE_AIR_RADIO : DMBFrameLayout.VIEWSTATE_AIR;
		// A restored state overrides both the view state and the play index.
		if (mTDMBStateData != null) {
			state = mTDMBStateData.getViewState();
			mPlayingIndex = mTDMBStateData.getPlayChannelID();
			mChannelView.setLastTab(mTDMBStateData.getLastTabIndex());
		}
		// displayIndex - displayIndex is 0, so a negative index falls back to the first row.
		mPlayingIndex   = mPlayingIndex >= 0 ? mPlayingIndex : displayIndex - displayIndex; //for channel index error exception

		mPlayerView.setViewEventListener(this);
		mPlayerView.setPlayerEventListener(this);
		mChannelView.setChListEventListener(this);
		mChannelView.setViewEventListener(this);
		mSmartCoverView.setSCoverInterface(this);
		mSmartCoverView.setAnnuciatorRequestListener(this);

		// Both lists are filled before the first setCurrentViewState so the views can count their
		// items.
		mChannelView.addChannelList(mDataManager.getChannelList());
		mChannelView.addFileList(mDataManager.getContentsList());

		mDMBScreen.setScreenSize(mDataManager.getScreenSize());
		// The flipper must show its start child before getCurView is used below.
		mViewflipper.setDisplayedChild(displayIndex);
		getCurView().setIndicator(mIndicator, mWeakRssiLayout);
		setCurrentViewState(state);
		// With no channels the screen is left idle and no channel info is drawn; checkException
		// later opens the scan prompt.
		if (mDataManager.getChannelCount() != 0) {
			mDMBScreen.setDMBVideoStarted();
			updateChInfoUI();
		}
		// With the cover closed, the activity starts locked to portrait for the cover layout.
		if(!DMBUtil.isSmartCoverOpened(this))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// A stored step of -1 leaves the window brightness as it is.
		changeBrightness(mDataManager.getBrightness());

		// Only views that implement the voice-status interface receive voice status;
		// changeCurrentView rebinds this on every switch.
		if (getCurView() instanceof Layout_Indicator.ILocalVoiceStatusInterface)
			mIndicator.setLocalVoiceStatusListener((Layout_Indicator.ILocalVoiceStatusInterface) getCurView());
		log("==================================    onCreate : END    ==================================");
	}

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
		log("==================================    onPostCreate : START   ==================================");
		super.onPostCreate(savedInstanceState);
		mActivityStatus = ACTIVITY_POST_CREATE;
		// During a call a dialog explains why playback cannot start, and its dismissal finishes
		// the activity.
		if(!checkCallingState(true))
			return; 
		log("==================================    onPostCreate : END     ==================================");
	}

    @Override
    protected void onResume() {
		super.onResume();
		log("==================================    onResume : START   ==================================");
		mActivityStatus = ACTIVITY_RESUME;
		// While resumed, the smart cover host is enabled only in dual-window mode.
		if(getCurView().isDualWindowMode())
			setSmartCoverEnabled(true);
		else
			setSmartCoverEnabled(false);
		// A communication-mode audio setup is switched back to normal before playback.
		if( mAudioManager != null && mAudioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION){
			mAudioManager.setMode(AudioManager.MODE_NORMAL);
		}
		// The phone listener is registered once per start; onStop and onDestroy unregister it and
		// null the manager, so it is registered again here.
		if( mTelephonyManager == null){
			mTelephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		}
		// After a call turned the module off in onPause, the RESTART mask
		// (RESTART|SURFACEVIEW_VISIBLE) lets turnOnModule pass its start check.
		if( mIsVideoTelePhony ){
			mStartStatus |= START_MASK_MODULE_RESTART;
			turnOnModule();
		}
		// During a call the dialog's dismissal moves the task to the back instead of finishing.
		if(!checkCallingState(false))
			return;
		// Motion sensors run only while resumed; onPause switches them off and releases them.
		if(mMotion != null) {
			mMotion.setSensorState(true);
			// motion recognition icon: 0 on, 1 off
			if(mMotion.isRecognizationSettingOn())
				mIndicator.updateMotionRecogIcon(DMBMotion.MOTION_STATE_ON);
			else
				mIndicator.updateMotionRecogIcon(DMBMotion.MOTION_STATE_OFF);
		}
		log("==================================    onResume : END     ==================================");
	}

    @Override
	protected void onPostResume() {
		log("==================================    onPostResume : START   ==================================");
		if(mActivityStatus != ACTIVITY_POST_RESUME ) {
			super.onPostResume();
			mActivityStatus = ACTIVITY_POST_RESUME;
			// Re-applies the system-key flag for an active hold, since onPause cleared it.
			if(mIndicator.getHoldStatus())
				setOemFlag(OEMFLAG_DISABLE_SYSTEM_KEY, true);
			log("==================================    onPostResume : END     ==================================");
		}
	}

    @Override
	protected void onStart() {
        log("==================================    onStart : START   ==================================");
	    // The cover host is disabled only outside dual-window mode while the app or one of its
	    // dialogs has focus.
	    if( !getCurView().isDualWindowMode() && isFocused() )
	        setSmartCoverEnabled(false);
        else
            setSmartCoverEnabled(true);
		super.onStart();
		// With the cover closed and DMB enabled for the cover, the cover view is shown as the
		// activity starts.
		String strSMC_UseDMB = Util_SkyOracle.getValue(this, "SMC_UseDMB", "0");
		if((!DMBUtil.isSmartCoverOpened(this)) && strSMC_UseDMB.equalsIgnoreCase("1")){
			onSmartCoverStateChanged(true);
		}	
		// Outside the cover view the forced status bar is released so the player can be full
		// screen.
		if(mViewflipper.getDisplayedChild() != DMBWdgViewFlipper.VIEW_SCOVER)
			onAnnunciatorRequest(false);
		mActivityStatus = ACTIVITY_START;

		log("==================================    onStart : END     ==================================");
	}
	
    @Override
	protected void onRestart() {
        log("==================================    onRestart : START   ==================================");
        
		// Marks a restart. turnOnModule needs SURFACEVIEW_VISIBLE as well to match the RESTART
		// mask.
		addStartFlag(START_STATUS_RESTART);
		super.onRestart();
		// If the cover was opened while stopped, in portrait with the cover view showing, the
		// cover view is left.
		if( DMBUtil.isSmartCoverOpened(this) && (getResources().getConfiguration().orientation
						   == Configuration.ORIENTATION_PORTRAIT
				&& mViewflipper.getDisplayedChild() == DMBWdgViewFlipper.VIEW_SCOVER)){
			onSmartCoverStateChanged(false);
		}
		// If the surface is not back yet this returns without starting; onScreenCreated calls
		// turnOnModule again once the surface bit is set.
		turnOnModule();
		
		// Clears the toast suppression that finish or the Home key set.
		mIsToastException = false;
		if(mMotion != null && mMotion.isGestureSettingOn())
			mMotion.setSensorState(true);
		mActivityStatus = ACTIVITY_RESTART;
		if(DMBUtil.isSmartCoverOpened(this))
			mAudioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		log("==================================    onRestart : END     ==================================");
	}

    @Override
    protected void onPause(){
        log("==================================    onPause : START   ==================================");
        // While paused the cover host is enabled.
        setSmartCoverEnabled(true);
        // Release the key lock flag only if the hold was set
        if(mIndicator.getHoldStatus()) 
            setOemFlag(OEMFLAG_DISABLE_SYSTEM_KEY, false);
        super.onPause();
        mActivityStatus = ACTIVITY_PAUSE;
        // During a call the module is turned off, and mIsVideoTelePhony makes onResume turn it on
        // again; otherwise only the music stream is unmuted, since the phone listener may have
        // muted it.
        if (DMBUtil.isCallStateIdle(this) == false) {
            mIsVideoTelePhony = true;
            turnOffModule();
        } else {
            setMute(false);
        }
        
        if (mMotion != null) {
            mMotion.setSensorState(false);
            mMotion.release();
        }

        // Pairs with the focus requests in onCreate, onRestart and onWindowFocusChanged.
        mAudioManager.abandonAudioFocus(null);
        
        log("==================================    onPause : END   ==================================");
    }
    
    
    @Override
    protected void onStop() {
        log("==================================    onStop : START   ==================================");
        
        /* dialog close */
        if (mDialogCallStateInfo != null) {
            // The call-state info dialog is closed at once rather than left for its own timer.
            mDialogCallStateInfo.closeImmediately();
        }
        
        if (mPanelMenu.isOpenMenu() == true)
            mPanelMenu.closeImmediatly();
        
        // With no channels, an open settings dialog is closed when the state is air or none.
        if ((mDialogConfig != null) && (mDataManager.getChannelCount() == 0)) {
            if (isPlayAir() || (getCurViewState() == DMBFrameLayout.VIEWSTATE_NONE)) {
                mDialogConfig.close(-1);
            }
        }

        if (mDialogDeleteProgress != null) {
            mDialogDeleteProgress.cancel();
        }
        // Rear touch returns to focus-off mode while stopped.
        setRearTouchGestureMode(DMBUtil.TOUCH_MODE_OFF);

        if (mTelephonyManager != null) {
            mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
            mTelephonyManager = null;
        }
        
        // Stops a recording, may capture a pause thumbnail and inactivates the controller unless
        // AOT or another observer has taken it.
        turnOffModule();

        // Broadcasts a brightness change request as the player leaves the screen.
        requestBrightnessChange();
        
        super.onStop();
        
        // Forces the status bar back while stopped.
        onAnnunciatorRequest(true);
        mActivityStatus = ACTIVITY_STOP;
        log("==================================    onStop : END     ==================================");
    }
    

    @Override
    protected void onDestroy() {
        log("==================================    onDestroy : START   ==================================");
        
        if (mIndicator != null) {
            // A hold still active is reported with the unlock toast (outside the cover view) and
            // released before the system-key flag is cleared.
            if(mViewflipper.getDisplayedChild() != DMBWdgViewFlipper.VIEW_SCOVER && mIndicator.getHoldStatus())
            {
                showToast(R.string.tkn_msgbox_unlock);
            }
            mIndicator.setHoldStatus(false);
        }
        setOemFlag(OEMFLAG_DISABLE_SYSTEM_KEY, false);
        
        if (mBroadcastReceiver != null) {
            // mBroadcastReceiver is null here if the low-battery path already unregistered it.
            unregisterReceiver(mBroadcastReceiver);
        }

        if (mTelephonyManager != null) {
            mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
            mTelephonyManager = null;
        }

        if (mPlayerView != null) {
            mPlayerView.destroyView();
        }

        if (mVoiceCommander != null)
            mVoiceCommander.release();

        // The data manager loses its listener before it is closed, so no data callbacks reach this
        // activity during teardown.
        mDataManager.setDataListener(null);
        mDataManager.close();
        
        // Releases the keep-screen-on flag.
        setBackLightOnOff(false);
        
        /* System.gc */
        System.gc();

        if (mMotion != null) {
            mMotion.release();
        }

        // The music stream is left unmuted for other apps.
        setMute(false);
        
        super.onDestroy();
        mActivityStatus = ACTIVITY_DESTROY;
        log("==================================    onDestroy : END     ==================================");
    }
    
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Window window = getWindow();
        if (window != null) {
            // Forwards the new configuration to the view tree before the activity handles it.
            window.getDecorView().dispatchConfigurationChanged(newConfig);
        }
        super.onConfigurationChanged(newConfig);
        
        // While held the layout does not follow rotation, except in the cover view. In the cover
        // view the switch happens only once the cover is open; then landscape shows the player and
        // portrait the channel list.
        if ((mIndicator.getHoldStatus() == false) || (mViewflipper.getDisplayedChild() == DMBWdgViewFlipper.VIEW_SCOVER)) {
            if (mViewflipper.getDisplayedChild() != DMBWdgViewFlipper.VIEW_SCOVER || DMBUtil.isSmartCoverOpened(this))
            {
                if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) onChListGoPlayer();
                else onPlayerGoChannelList();
            }
            // Delete visibility depends on the shown view, so it is recomputed after the switch.
            updateDeleteOptionMenu();
            
            // Re-applies the volume icon state for the current call to the newly shown view.
            if (DMBUtil.isKeepPlayingCall(this)) {
                setCurrentCallStateView(mCallState);
            }
        }
    }
    
    
    @Override
    protected void onUserLeaveHint() {
        log("onUserLeaveHint");

        // Leaving through Home or a task switch closes the call-state info dialog at once.
        if (mDialogCallStateInfo != null) {
            mDialogCallStateInfo.closeImmediately();
        }
        
        super.onUserLeaveHint();
    }
    
    @Override
    public void onBackPressed() {
        log("onBackPressed!!!");
        // Back has four outcomes, in this order: cancel a running recording (stopRecord(false)
        // never saves), leave plain delete mode, finish directly when there is no screen, or clear
        // the screen and finish from its message queue.
        if (isRecording()) {
            stopRecord(false);
        } else if (mChannelView != null && mChannelView.isDeleteMode()) {
            // Only plain delete mode is left; while a delete task runs, Back does nothing here.
            if (mDMBApp.getDeleteMode() == DMBApplication.fileDeleteMode.DELETE_MODE_ON) {
                mChannelView.cancelDeleteMode();
            }
        } else if (mDMBScreen == null) {
            finish();
        } else {
            mDMBScreen.setClearScreen();
            mDMBScreen.setExit(true);
            // finish runs after setClearScreen and setExit, from the screen's message queue.
            mDMBScreen.post(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        }
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        int nViewMode = mViewflipper.getDisplayedChild();
        log("onWindowFocusChanged [" + hasFocus + "] - VIEW MODE[" + nViewMode + "]");
        
        // Shared with other components through the application object.
        mDMBApp.mDMBPlayerFocused = hasFocus;
        if (hasFocus == true) {
            // Focus regained while held: the system-key flag is applied again.
            if(mIndicator.getHoldStatus()) setOemFlag(OEMFLAG_DISABLE_SYSTEM_KEY,true);
            int gestureMode = DMBUtil.TOUCH_MODE_FOCUS;
            // The player and cover views take rear gestures; the channel list takes focus mode.
            switch (nViewMode) {
                case DMBWdgViewFlipper.VIEW_PLAYER:
                case DMBWdgViewFlipper.VIEW_SCOVER:
                    gestureMode = DMBUtil.TOUCH_MODE_GESTURE;
                    break;
            }
            setRearTouchGestureMode(gestureMode);

            mAudioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC,
            AudioManager.AUDIOFOCUS_GAIN);

        } else {
            
            // Losing focus in the cover view before pause, without suppression, and with an idle
            // call or a passing DMBUtil model check, forces the status bar back; if a dialog or
            // menu took the focus, the open-cover hint is shown first.
            if ((nViewMode == DMBWdgViewFlipper.VIEW_SCOVER) 
                && (mIsToastException == false) 
                && (DMBUtil.isCallStateIdle(this) || DMBUtil.isLGUPlusModel())
                && (mActivityStatus < ACTIVITY_PAUSE)) {
                
                if (isFocusedDialog()) {
                    showToast(R.string.tkn_open_smartflip);
                }

                onAnnunciatorRequest(true);
            }
            
            if (mPlayerView != null) {
                // A seek drag in progress is ended when focus leaves.
                if (mPlayerView.getTrackingStatus()) {
                    mPlayerView.setTrackingStatus(false);
                }
            }
            setRearTouchGestureMode(DMBUtil.TOUCH_MODE_FOCUS);
        }

        if (mMotion != null) {
            // Motion recognition runs only with focus; while focus is away the icon shows disabled
            // instead of on.
            mMotion.setRecogSensor(hasFocus);

            if (mMotion.isRecognizationSettingOn()) {
                mIndicator.updateMotionRecogIcon((hasFocus)?DMBMotion.MOTION_STATE_ON:DMBMotion.MOTION_STATE_DISABLED);
            } else {
                mIndicator.updateMotionRecogIcon(DMBMotion.MOTION_STATE_OFF);
            }
        }

    }

    @Override
    public void finish() {
        // finish is usually a request, not an immediate finish: the real finish comes from
        // EVT_EXIT through superFinish when cmdExit succeeds, or right here when it fails. A
        // running recording is first stopped or cancelled with an exit user param, and its
        // completion event calls finish again. After an AOT hand-off or another observer's
        // registration, only the cleanup below runs.
        log("finish");
        
        if (mDMBSmartCoverToast != null) {
            mDMBSmartCoverToast.cancel();
        }
        
        if (mDMBScreen != null) {
            mDMBScreen.setExit(false);
        }

        if (mPlayerView != null) {
            mPlayerView.setChildLayoutInvisible();
        }
        
        // Auto-close alarm and weak-field timers are dropped so they cannot fire during teardown.
        mAlarmManager.cancel(mIdleIntent);

        if (mDMBScreen != null) {
            mDMBScreen.removeCallbacks(mWeakfieldRunnable);
            mDMBScreen.removeCallbacks(mRecWeakfieldRunnable);
        }

        // After an AOT hand-off or a takeover the controller belongs elsewhere, so no exit is
        // requested.
        if (mIsFinishedForGoToAot || mRegisteredAnotherObserver) {
            DMBUtil.dmbLog("BackAndGoAot", "mRegisteredAnotherObserver : " + mRegisteredAnotherObserver);
            DMBUtil.dmbLog("BackAndGoAot", "mIsFinishedForGoToAot : " + mIsFinishedForGoToAot);
        } else {
            // Blocks the cover focus-loss toast while exiting.
            mIsToastException = true;
            if (requestFinishOnRecording() == false) {
                int ret = mController.cmdExit(this);
                if (ret != TDMBController.RET_CNTL_OK) {
                    logE("Finish [ cmdExit failed ] " + ret);
                    super.finish();
                }
            }
        }
    }
    

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        DMBUtil.dmbLog("MenuTest", "onContextItemSelected");  
        
        switch (item.getItemId()) {
        case R.id.optionmenu_channelscan:
            doChannelScan();
            break;
        case R.id.optionmenu_scanarea:
            openScanConfirmDialog(true);
            break;
        case R.id.optionmenu_delete_contents:
            // On the player with a local file, delete asks about that file; otherwise the channel
            // list enters multi-select delete mode.
            if ((mViewflipper.getDisplayedChild() == DMBWdgViewFlipper.VIEW_PLAYER)
                && (isPlayLocal())
                ) {
                onLocalPlayerDeleteCurFile();
            } else {
                mChannelView.setDeleteMode();
            }
            break;
        case R.id.optionmenu_autostop:
            openMenuAutoStop();
            break;
        case R.id.optionmenu_settings:
            onPlayerSettingDialog();
            break;
        default:
            break;
        }
        
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onOptionsMenuClosed(Menu menu) {
        // Clearing the menu and nulling mOptionMenu tells isFocusedDialog and
        // updateDeleteOptionMenu that no menu is open.
        if (mOptionMenu != null) {
            mOptionMenu.clear();
        }
        
        mOptionMenu = null;
        
        super.onOptionsMenuClosed(menu);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt each time it opens; items from the last preparation are cleared so
        // they do not double up.
        if (mOptionMenu != null) {
            mOptionMenu.clear();
        }
        
        mOptionMenu = menu;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.option_menu, mOptionMenu);
        
        // Scanning is hidden while recording; during a scan the scan item becomes cancel and the
        // area and delete items are hidden.
        if (isRecording()) {
            mOptionMenu.findItem(R.id.optionmenu_channelscan).setVisible(false);
        } else { 
            if (getCurViewState() == DMBFrameLayout.VIEWSTATE_SCANNING) {
                mOptionMenu.findItem(R.id.optionmenu_channelscan).setTitle(getResources().getString(R.string.tkn_cancel_channel_scan));
                mOptionMenu.findItem(R.id.optionmenu_scanarea).setVisible(false);
                mOptionMenu.findItem(R.id.optionmenu_delete_contents).setVisible(false);
            }
        }
        
        // Delete is hidden in delete mode, with no contents, or outside the channel list unless a
        // local file is playing.
        if (mChannelView.isDeleteMode()
            || (mDataManager.getContentsCount() < 1) 
            || ((mViewflipper.getDisplayedChild() != DMBWdgViewFlipper.VIEW_CHLIST) && !isPlayLocal()) ) {
            mOptionMenu.findItem(R.id.optionmenu_delete_contents).setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }
    
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        
        // Saves play index, view and local-play state, hold, open dialogs, delete selection, tab
        // and the thumbnail flag under "preState"; restoreSaveInstance and onCreate read them
        // back.
        DMBFrameLayout lastView = getCurView();
        
        // Without a current view nothing is saved, and the next create starts from the data
        // manager.
        if (lastView == null) {
            logE("LastView is null");
            super.onSaveInstanceState(outState);
        } else {
            log("onSaveInstanceState");
            int nViewState = lastView.getViewState();
    
            DMBStateData TDMBState = new DMBStateData();
            TDMBState.setPlayChannelID(mPlayingIndex);
            /* save a latest status of view */
            TDMBState.setViewState(nViewState);
            TDMBState.setLocalPlayInfo(lastView.getLocalPlayInfo());
            TDMBState.setHold(mIndicator.getHoldStatus());
            // A dialog counts as open when its field is non-null; the restore reopens only the
            // first of settings, auto-stop and delete confirm, else delete mode.
            TDMBState.setOpenConfigDailog(mDialogConfig != null);
            TDMBState.setOpenAutoCloseDailog(mDialogAutoStop != null);
            
            TDMBState.setDelMode(mChannelView.isDeleteMode());
            TDMBState.setCheckedItems(mChannelView.getCheckedItemsList());
            TDMBState.setOpenDelDailog((mDialogDeleteConfirm == null) ? false : true);
            TDMBState.setLastTabIndex(mChannelView.getSelectedTabIndex());
            TDMBState.setHasThumbnail(isExistFlag(START_STATUS_HASTHUMBNAIL));
            TDMBState.setLocaPlayerState(getCurLocalPlayState());
            
            outState.putParcelable("preState", TDMBState);
            super.onSaveInstanceState(outState);
        }
    }
    

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While held and outside the cover view, touches outside the hold control are swallowed:
        // they only redraw the hold feedback, and each release counts toward the unlock hint.
        boolean bInHoldView = mIndicator.isPointInHoldView(ev);
        boolean bRet = false;
        if (mIndicator.getHoldStatus() && (bInHoldView == false) && (mViewflipper.getDisplayedChild() != DMBWdgViewFlipper.VIEW_SCOVER)) {
            mIndicator.drawHold(ev);
            if (ev.getAction() == MotionEvent.ACTION_UP) {
                checkHoldMessage();
            }
            bRet = false;
        } else {
            bRet = super.dispatchTouchEvent(ev);
        }
        
        return bRet;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int nKey;
        boolean bRet = false;

        // Events with the top flag bit set are left unhandled and reported as not consumed.
        if ((event.getFlags() & 0x80000000) == 0x80000000) {
            bRet = false;
        } else {

            // commonKeyHandling takes volume and media keys first; only keys it does not consume
            // reach the switch below.
            if (!commonKeyHandling(event)) {
                nKey = event.getKeyCode();

                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (nKey) {
                    // Home sets the toast suppression and then gets the same hold and cover test
                    // as Back.
                    case KeyEvent.KEYCODE_HOME:
                        mIsToastException = true;
                        // fall through
                    case KeyEvent.KEYCODE_BACK:
                        // Back and Home presses are swallowed while held or in the cover view; the
                        // reaction comes on release.
                        if (((mIndicator != null) && (mIndicator.getHoldStatus() == true))
                         || (mViewflipper.getDisplayedChild() == DMBWdgViewFlipper.VIEW_SCOVER)) {
                            bRet = true;
                        } else {
                            bRet = super.dispatchKeyEvent(event);
                        }
                        break;
                    // The D-pad keys and ENTER are swallowed on key-down only
                    // while the hold is set.
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                    case KeyEvent.KEYCODE_DPAD_UP:
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                    case KeyEvent.KEYCODE_ENTER:
                        if ((mIndicator != null) && (mIndicator.getHoldStatus() == true)) {
                            bRet = true;
                        } else {
                            bRet = super.dispatchKeyEvent(event);
                        }
                        break;
                    default:
                        bRet = super.dispatchKeyEvent(event);
                        break;
                    }
                } else if (event.getAction() == KeyEvent.ACTION_UP) {
                    // Long presses and cancelled releases return false without further handling.
                    if (event.isLongPress() || ((event.getFlags() & KeyEvent.FLAG_CANCELED) == KeyEvent.FLAG_CANCELED)) {
                        return bRet;
                    }
                    switch (nKey) {
                    case KeyEvent.KEYCODE_HOME:
                        // Releasing Home while held or in the cover view redraws the hold feedback
                        // and counts toward the unlock hint instead of going home.
                        if (((mIndicator != null) && (mIndicator.getHoldStatus() == true))
                         || (mViewflipper.getDisplayedChild() == DMBWdgViewFlipper.VIEW_SCOVER)) {
                            mIndicator.drawHold(null);
                            checkHoldMessage();
                        } else {
                            super.dispatchKeyEvent(event);
                        }
                        break;
                    case KeyEvent.KEYCODE_BACK:
                        if ((mIndicator != null) && (mIndicator.getHoldStatus() == true)) {
                            mIndicator.drawHold(null);
                            checkHoldMessage();
                        } else {
                            bRet = super.dispatchKeyEvent(event);
                        }
                        break;
                    case KeyEvent.KEYCODE_ENDCALL:
                    // End-call and power releases toggle hold when isAvailableHold allows it, and
                    // are consumed either way.
                    case KeyEvent.KEYCODE_POWER:
                        processHold();
                        bRet = true;
                        break;
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        // In delete mode left and right releases are consumed; otherwise they
                        // return false without reaching super.
                        if (mChannelView.isDeleteMode()) {
                            bRet = true;
                        }
                        break;
                    case KeyEvent.KEYCODE_MENU:
                        if ((mIndicator != null) && (mIndicator.getHoldStatus() == true)) {
                            mIndicator.drawHold(null);
                            checkHoldMessage();
                            bRet = true;
                        } else {
                            bRet = super.dispatchKeyEvent(event);
                        }
                        break;
                    default:
                        bRet = super.dispatchKeyEvent(event);
                        break;
                    }
                }                
            } else {
                bRet = true;
            }
        }

        return bRet;
    }


    /**
     * Returns true when the key was handled here. Media keys are consumed on press and acted on at
     * release, except rewind and fast-forward, which act on press.
     */
    private boolean commonKeyHandling(KeyEvent event) {
        boolean bRet = false;
        int nKey = event.getKeyCode();
        int nAction = event.getAction();
        if (nAction == KeyEvent.ACTION_DOWN) {

            switch (nKey) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // With keep-playing-in-call on and a call active, volume keys drive the call
                // stream in the cover view; elsewhere they are left to the system.
                if (DMBUtil.isKeepPlayingCall(this) && (mCallState != TelephonyManager.CALL_STATE_IDLE)) {
                    if (mViewflipper.getDisplayedChild() != DMBWdgViewFlipper.VIEW_SCOVER)
                        return false;
                    changeCallVoiceVolume((event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) ? true : false);
                    return true;
                } 
                else if ((mMotion != null) 
                && (mMotion.isRearInsideout()))
                {
                    // While the motion helper reports isRearInsideout, volume keys are swallowed.
                    return true;
                } 
                else if (mViewflipper.getDisplayedChild() == DMBWdgViewFlipper.VIEW_SCOVER)
                {
                    // The cover view steps the music stream directly, without the dialog.
                    changeVolume((event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP)?true:false);
                    return true;
                } 
                else {
                    // Elsewhere the dialog gets the next step: a volume of 7 with Volume Up opens
                    // or updates it at 8, and the dialog's listener then sets the stream.
                    int StreamDefault = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    StreamDefault = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    StreamDefault += ((event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) ? 1 : -1);
                    if (mDialogVolume == null) {
                        openVolumeDialog(StreamDefault);
                    } else {
                        mDialogVolume.setVolumeStep(StreamDefault);
                    }
                    bRet = true;
                }
                break;
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                bRet = true;
                break;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                onMultiMediaMove((nKey == KeyEvent.KEYCODE_MEDIA_REWIND)? true:false);
                bRet = true;
                break;
            default:
                break;
            }

        } else if (nAction == KeyEvent.ACTION_UP) {

            // Long presses and cancelled releases are consumed so they have no further effect.
            if (event.isLongPress() || ((event.getFlags() & KeyEvent.FLAG_CANCELED) == KeyEvent.FLAG_CANCELED)) {
                return true;
            }

            switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // Volume releases go to the system in the in-call case, matching the press
                // handling.
                if ((DMBUtil.KEEP_PLAYING_INCALL == true) && (mCallState != TelephonyManager.CALL_STATE_IDLE)) {
                    return false;
                }
                bRet = true;
                break;
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                onMultiMediaPlayPause();
                bRet = true;
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                onMultiMediaPlayStop();
                bRet = true;
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                onMultiMediaChChange((nKey == KeyEvent.KEYCODE_MEDIA_NEXT) ? true : false);
                bRet = true;
                break;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                bRet = true;
                break;
            default:
                break;
            }
        }        

        return bRet;
    }


    public void setRearTouchGestureMode(int gestureMode) {
        // Applied only when both rear-touch settings exist and read enable 1 and mode 2; a missing
        // setting or a missing OEM method is silently ignored.
        log("====== setRearTouchGestureMode - " + gestureMode + "  ==================");
        DMBUtil.dmbLogTrace("TouchMode");
        try {
            int nEnable = Settings.System.getInt(getContentResolver(), "rear_touch");
            int nMode = Settings.System.getInt(getContentResolver(), "rear_touch_mode");
            // Only applied when the rear touch is enabled and set to mode 2
            if (nEnable == 1 && nMode == 2) {
                OemFramework.setTouchMode(mDevicepolicyManager, 1, gestureMode);
                DMBUtil.dmbLog("setRearTouchGestureMode", "gestureMode = " + gestureMode);
            }
        } catch (Settings.SettingNotFoundException | NoSuchMethodError e) {
        }
    }


    private void openVolumeDialog(int nVolume) {
        // Opens the volume dialog once; while it is open, later calls do nothing and callers
        // update it with setVolumeStep. The icon prefers a wired headset, then A2DP, then the
        // speaker.
        int ResID = R.drawable.volume_img;
        if (mDialogVolume == null) {
            mDialogVolume = new DMBDialogVolume(this);
            if (mDialogVolume != null) {
                if (mEarjackPlugged) {// wiredHead Set Plugged.
                    ResID = R.drawable.volume_headset_img;
                } else if (mAudioManager.isBluetoothA2dpOn()) {// bt Head Set Plugged.
                    ResID = R.drawable.bluetooth_headset_img;
                }
                mDialogVolume.setVolumeTypeIconResource(ResID);
            }

            mDialogVolume.setDialogKeyEvtListener(mDialogKeyListner);
            mDialogVolume.setDialogVolumeListener(new DMBDialogVolume.DialogVolumeInterface() {

                @Override
                public void onDismiss() {
                    // Nulling the field lets the next volume key open a new dialog.
                    mDialogVolume = null;
                }

                @Override
                public void onVolumeChange(int nNewVolume) {
                    changeVolume(nNewVolume);
                }
            });

            mDialogVolume.setVolumeStep(nVolume);
            mDialogVolume.show();
        }
    }

    
    /**
     * Finishes the activity for real, bypassing the overridden finish and its cmdExit request.
     */
    public void superFinish () {
        log("superFinish");
        DMBUtil.dmbLogTrace( "ERRORDMB");
        super.finish();
    }

	private boolean isLandscape()
	{
		boolean bResult = false;
		Resources rscs = getResources();
		if( rscs != null ) {
			Configuration cfg = rscs.getConfiguration();
			if( cfg != null ) {
				// configuration_landscape == 2
				if(cfg.orientation == Configuration.ORIENTATION_LANDSCAPE)
					bResult = true;
			}
		}
		return bResult;		
	}

	/**
	 * Returns the controller's registration result; onCreate sets
	 * START_STATUS_REGISTER_CTRL_OBSERVER when it is false.
	 */
	private boolean registerControllerObserver() {
		log("registerControllerObserver[" + this + "]");
		return mController.registerObserver(this);
	}

	private void setSmartCoverEnabled( boolean bEnabled )
	{
		// The enable broadcast is sent only when both the cover feature and DMB-on-cover settings
		// read "1"; otherwise nothing happens.
		String strSMC_UseDMB = Util_SkyOracle.getValue(this, "SMC_UseDMB", "0");
		String strSMC_Use = Util_SkyOracle.getValue(this, "SMC_Use", "0");
		Log.w( "DMBPlayerApp", "setSmartCoverEnabled[" + bEnabled + "]");
		if (strSMC_Use.equalsIgnoreCase("1") &&
			strSMC_UseDMB.equalsIgnoreCase("1"))
		{
			Intent intent = new Intent("com.almero.smartcover.ENABLE_HOST");
			intent.putExtra("enable", bEnabled);
			this.sendBroadcast(intent);
		}
	}
    
    private void setRadioInfo(DMBRadioInfo radioInfo){
		// Shows the DLS text and SLS image carried by a radio start; decode failures are logged
		// and leave the previous text or image in place.
		log("setRadioInfo : " + radioInfo);
		
		if (radioInfo != null){
        	// DLS
			int dls_char_set = radioInfo.getDlsType();
			int dls_info_size = radioInfo.getDlsLength();
			byte[] dls_info = radioInfo.getDlsData();
			
			if (dls_info != null)
			{
	    		if(dls_info_size > 0 && dls_info[dls_info_size-1] == DMBWdgTextView.DLS_CHAR_TAB) // replace TAB with NULL
	    			dls_info[dls_info_size-1] = 0x00;
	    		
	    		try {
	    			String strEncode = "ISO-8859-1";
		       		// Character sets 6 and 4 get their own encoding; the others are read as Latin.
		       		switch(dls_char_set) {
		       		case DMBWdgTextView.DLS_CHARSET_KSC5601:
		       			strEncode = ENCODING_KSC5601; // encoding : x-windows-949, CP949, windows-949
		       			break;
		       		case DMBWdgTextView.DLS_CHARSET_UNICODE:
		       			strEncode = ENCODING_UTF16; // encoding : UTF-16, ISO-10646-UCS-2
		       			break;
		       		}
		       		// An unsupported charset or bad bytes throw here and are only logged.
		       		mDMBScreen.setDLSInfo(new String(dls_info, strEncode));
				} catch (Exception e) {
					logE("EVT_DLS_INFO - Exception : " + e.getMessage());
				}
			}
			
			// SLS
        	if(!radioInfo.hasSlsData())
                log("SLS not exist");
            else{
        		// decodeByteArray returns null for undecodable data, and that null is passed on as
        		// it is.
        		try {
                    mDMBScreen.setSLSBitmap(BitmapFactory.decodeByteArray(radioInfo.getSlsData(), 0, radioInfo.getSlsLength()));
                } catch(Exception e) {
                    logE("EVT_SLS_INFO - Exception" + e.getMessage());
                }
			}
		}
    }

    
    /**
     * Clears every bit of flag.
     */
    private void clearStartFlag(int flag){
		mStartStatus &= (~flag);
	}
	
	private void addStartFlag(int flag){
		log("addStartFlag : " + flag);
		mStartStatus |= flag;
	}
	
	/**
	 * True only if all bits of flag are set: with mStartStatus 0x06, isExistFlag(7) is false while
	 * isExistFlag(6) is true.
	 */
	private boolean isExistFlag(int flag){
		return ( (mStartStatus & flag) == flag ? true : false );
	}

	/**
	 * Only an ACTION_START_DMB intent with extras and a true step extra resets the stored last
	 * channel to 0, before onCreate reads it.
	 */
	private void processIntent(Intent intent)
	{
		if( intent != null ) {
			String strAction = intent.getAction();
			if( strAction != null ) {
				Bundle extras = intent.getExtras();
				if( extras != null ) {
					if( strAction.equals(DMBUtil.ACTION_START_DMB)  ) {

						if( extras.getBoolean(DMBUtil.INTENT_EXTRA_STEP)  ) {
							mDataManager.setLastChannelName( 0 );
						}
					}
				}
			}
		}
	}

	/**
	 * Reads the local-play state from whichever flipper child is displayed.
	 */
	private int getCurLocalPlayState() {
		log("getCurLocalPlayState : " + getCurView().getLocalPlayState());
		return getCurView().getLocalPlayState();
	}

	/**
	 * Returns VIEWSTATE_NONE while no child is displayed.
	 */
	private int getCurViewState() {
		int nViewState = DMBFrameLayout.VIEWSTATE_NONE;
		DMBFrameLayout currentView = getCurView();
		if(currentView == null) {
			logE("current view is not ready return VIEWSTATE_NONE");
		} else {
			nViewState = currentView.getViewState();
		}
		return nViewState;
	}

	/**
	 * Casts the displayed child, so every flipper child must be a DMBFrameLayout.
	 */
	private DMBFrameLayout getCurView(){return(DMBFrameLayout)mViewflipper.getCurrentView();}

	// Shows a toast and returns true when the recording is still too short to keep
	private boolean checkRecTimeWithToast(){
		boolean valid = true;
		// With 3000 ms recorded this shows the too-short toast (radio or TV wording) and returns
		// true; with 3500 ms or more it returns false silently. The cover view gets the
		// cover-styled toast.
		if(mIndicator != null && mIndicator.getRecordTimeInPlay() < MIN_RECORDTIME){
			int nCurChType = mDataManager.getChType(mPlayingIndex);
			int resId = R.string.tkn_msgbox_tvrec_fail_1sec;
			if (nCurChType == DMBChannel.CHTYPE_AUDIO) {
				resId = R.string.tkn_msgbox_tvradio_fail_1sec;
			}
			
			if (mViewflipper.getDisplayedChild() == DMBWdgViewFlipper.VIEW_SCOVER)
			{
				Toast smartCoverToast = new Toast(this);	
				View v = View.inflate(this, R.layout.dmb_smartcover_toast_layout, null);
				TextView toastMessage = (TextView)v.findViewById(R.id.sover_toast_message);
				toastMessage.setText(resId);
				// Message width and bottom offset go through DMBUtil.getDensityPixel before use.
				toastMessage.setMaxWidth(DMBUtil.getDensityPixel(this, 226.0F));
				
				smartCoverToast.setView(v);
				smartCoverToast.setDuration(Toast.LENGTH_SHORT);
				smartCoverToast.setGravity(Gravity.BOTTOM, 0, DMBUtil.getDensityPixel(this, 426.0F));
				smartCoverToast.show();
			}else{
				Toast.makeText(this, resId, Toast.LENGTH_SHORT ).show();
			}
		} else {
			valid = false;
		}
		return valid;
	}

	private void showToast(String strMsg){
		// Null or empty text shows nothing. Outside the cover view the previous toast is cancelled
		// first, so rapid messages replace each other instead of queueing.
		if(strMsg != null && !TextUtils.isEmpty(strMsg)){
			if (mViewflipper.getDisplayedChild() == DMBWdgViewFlipper.VIEW_SCOVER)
			{
				showSmartCoverToast(strMsg);
			}else{
				if(mDMBToast != null)
					mDMBToast.cancel();
				mDMBToast = Toast.makeText(DMBPlayer.this, strMsg, Toast.LENGTH_SHORT);
				mDMBToast.show();
			}
		}
	}
	
	private void showSmartCoverToast(String strMsg)
	{
		if ((strMsg != null) && !TextUtils.isEmpty(strMsg))
		{
			// Only one cover toast exists at a time; the old one is cancelled before a new one is
			// built.
			if (mDMBSmartCoverToast != null) {
				mDMBSmartCoverToast.cancel();
				mDMBSmartCoverToast = null;
			}			
			mDMBSmartCoverToast = new Toast(this);
			View v = View.inflate(this, R.layout.dmb_smartcover_toast_layout, null);
			TextView toastMessage = (TextView)v.findViewById(R.id.sover_toast_message);		
			toastMessage.setText(strMsg);
			toastMessage.setMaxWidth(DMBUtil.getDensityPixel(this, 226.0F));
			mDMBSmartCoverToast.setView(v);
			mDMBSmartCoverToast.setDuration(Toast.LENGTH_SHORT);
			mDMBSmartCoverToast.setGravity(Gravity.BOTTOM, 0, DMBUtil.getDensityPixel(this, 426.0F));
			mDMBSmartCoverToast.show();
		}
	}
	
	/**
	 * A missing Resources object drops the message.
	 */
	private void showToast(int resId){
		Resources r = getResources();
		if (r != null) {
			if (mViewflipper.getDisplayedChild() == DMBWdgViewFlipper.VIEW_SCOVER)
			{
				showSmartCoverToast(r.getString(resId));
			}else{
				showToast(r.getString(resId));
			}
		}
	}

	// Stops or cancels a running recording; returns false when nothing is being recorded
	private boolean requestFinishOnRecording(){
		// The exit user params make the record events finish the activity after the recording has
		// been stopped or cancelled.
		boolean ret = true;
		if (!isRecording()){
			ret = false;
		} else{
			if( checkRecTimeWithToast() )
				mController.cmdCancelRecord(CNTL_RECCANCEL_ANDEXIT_WITHPOP);
			else
				mController.cmdStopRecord(CNTL_RECSTOP_ANDEXIT_WITHPOP);
		}

		return ret;
	}

	private boolean checkCallingState(boolean bRequestFinish) {
	// Returns false and opens a two-second info dialog when a call is active, the DMBUtil model
	// check fails and no such dialog is open. The dismissal finishes when bRequestFinish is true,
	// else moves the task to the back. With the dialog already open it returns true.
	boolean bValid = true;
		if( !DMBUtil.isCallStateIdle(this) && !DMBUtil.isLGUPlusModel() && mDialogCallStateInfo == null){
            mDialogCallStateInfo = DMBDialog.createInfoDialog(this, R.string.tkn_tdmb_start_fail_on_the_phone, 2000, mDialogKeyListner);
           	mDialogCallStateInfo.setOnDismissListener(new DMBDialog.onDismissListener(){
					public void onDismiss(int result) {
					mDialogCallStateInfo = null;
					if( bRequestFinish )
						DMBPlayer.this.finish();
					else
						moveTaskToBack(true);
				}	 
			});
           	bValid = false;
        }

		return bValid;
	}

	private void doChannelScan(){
		// Toggles: a running scan is cancelled. Otherwise a scan starts only before pause; area -1
		// means none chosen yet, so the area dialog opens and starts the scan on confirm.
		if(getCurViewState() == DMBFrameLayout.VIEWSTATE_SCANNING){
			mController.cmdCancelChannelScan(true);
	 	} else {
			log("ActivityStatus : " + mActivityStatus);
 			if( mActivityStatus < ACTIVITY_PAUSE ) {
				float scanArea = mDataManager.getScanArea();
				if(scanArea == -1) 
					openScanConfirmDialog(false);
				else {
 	  				if(mController.cmdChannelScan(scanArea) == TDMBController.RET_CNTL_OK){
						log("onChListChScan -> cmdChannelScan");
               	    	startScan();
					}
	        	}
			} else {
				// After pause the view is reset to none instead of scanning.
				setCurrentViewState(DMBFrameLayout.VIEWSTATE_NONE);
			}
		}
	}

	private boolean isRecording() {
		DMBFrameLayout currentView = getCurView();
		return (currentView != null)? currentView.isRecording(): false;
	}

	private void showMultiCapturePreview() {
		// The dialog must already exist with cmdMultiCapture started; this only wires its
		// listeners and shows it.
		if (mDialogCapturePreview == null) {
			logE("mDialogCapturePreview no instance");
		} else {
			mDialogCapturePreview.setKeyListener(mDialogKeyListner);
			mDialogCapturePreview.setCapSelDlgDismissListener(new DMBDialogCaptureSel.ICapSelDlgDismissListener() {

				public void onDismiss(int nResult) {
					// Every capture file except the selected one is deleted, and the selected one
					// is written to the contents database.
					int nSelectedIdx = mDialogCapturePreview.getSelectedButtonIndex();
					for (int i = 0; i < DMBDialogCaptureSel.MAX_CAPTURE_NUM; i++) {
						if (nSelectedIdx != i) {
							DMBUtil.deleteFile(DMBPlayer.this, mDialogCapturePreview.getCaptureFilePath(i));
						} else {
							mDataManager.writeDMBFileDMB(new DMBContent(
									mDialogCapturePreview.getCaptureFileName(i),
									DMBContent.FILETYPE_IMAGE));
						}
					}

					// Any result other than selected or cancelled reports failure.
					int nToastResID = R.string.tkn_msgbox_fail_capture;
					switch (nResult) {
					case DMBDialogCaptureSel.RESULT_SELECTED:
						nToastResID = R.string.tkn_msgbox_saved1;
						break;
					case DMBDialogCaptureSel.RESULT_CANCELED:
						nToastResID = R.string.tkn_msgbox_capture_cancel;
						break;
					}

					// With the cover closed the cover-styled toast is used directly.
					if (!DMBUtil.isSmartCoverOpened(getApplicationContext())) {
						showSmartCoverToast(getResources().getString(nToastResID));
					} else {
						showToast(nToastResID);
					}

					mDialogCapturePreview = null;
				}
			});

			mDialogCapturePreview.show();
		}
	}

	private void requestBrightnessChange() {
		Intent intent = new Intent("com.almero.intent.action.BRIGHTNESS_CHANGE");
		sendBroadcast(intent);
	}
    
	/**
	 * Air covers the TV and radio broadcast states.
	 */
	private boolean isPlayAir() {
		int nPlayViewState = getCurViewState();
		return (nPlayViewState == DMBFrameLayout.VIEWSTATE_AIR
				|| nPlayViewState == DMBFrameLayout.VIEWSTATE_AIR_RADIO) ? true : false;
	}

	private boolean isPlayLocal() {
		int nPlayViewState = getCurViewState();
		return isStateLocal(nPlayViewState);
	}

	/**
	 * REC, CAP and REC_RADIO count as local playback.
	 */
	private boolean isStateLocal(int viewStatus) {
		return (viewStatus == DMBFrameLayout.VIEWSTATE_REC
				|| viewStatus == DMBFrameLayout.VIEWSTATE_CAP
				|| viewStatus == DMBFrameLayout.VIEWSTATE_REC_RADIO)
				? true
				: false;
	}

	private void updateChInfoUI() {
		// Air states show the channel name plus the service name in parentheses (service "News"
		// shows as "(News)"); local states show the file's display name. Any exception clears the
		// info to CHTYPE_INVALID.
		try {
			if (isPlayAir()) {
				String chSubName = mDataManager.getServiceName(mPlayingIndex);
				if( chSubName != null && chSubName.length() > 0 ) chSubName = "(" + chSubName + ")";
				getCurView().setCurChInfo(mDataManager.getChType(mPlayingIndex),
						Html.fromHtml(mDataManager.getChannelName(mPlayingIndex) + "</B> ").toString(),
						chSubName );
			} else if (isPlayLocal()) {
				getCurView().setLocalPlayFileName(mDataManager.getDisplayName(mPlayingIndex));
			}
		} catch (Exception e) {
			logE("Set current channel info to null");
			getCurView().setCurChInfo(DMBChannel.CHTYPE_INVALID, null,null);
		}
	}

	private boolean playAirWithChannel(int nIdx) {
		// Returns false only while recording or for an invalid index; every other path, including
		// controller errors, returns true so callers treat the request as taken.
		boolean ret = false;
		log("PlayAirWithChannel : " + nIdx + " (" + mDataManager.getChannelCount() + ")");

		// Forgets any pending local file change.
		mContentsChanger.clear();
		// 1. check Recording state
		if (isRecording()) {
			log("Recording - Don't Change Channel");
			
			int nCurChType = mDataManager.getChType(mPlayingIndex);

			int toastResId = R.string.tkn_msgbox_disable_chselect;
			if ( nCurChType == DMBChannel.CHTYPE_AUDIO )
				toastResId = R.string.tkn_msgbox_disable_chselect3;
			showToast(toastResId);			
			return ret;
		}

		// 2. check index
		if ((nIdx < 0 || mDataManager.getChannelCount() <= nIdx)
				|| mDataManager.getChannelCount() == 0) {
			mDMBScreen.setClearScreen();
			return ret;
		}

		// 3. check available change
		if (!mChannelChanger.isAvailableCHChange(nIdx)) {
			// A change already in flight: only the UI and stored last channel move now, and
			// EVT_AIRPLAY_READY plays the index that lock(false) returns.
			ret = true;
			// fake-play (change select channel only UI)
			mPlayingIndex = nIdx;
			mDataManager.setLastChannelName(mPlayingIndex);
			updateChInfoUI();
			return ret;
		}

		// Further changes are held back until EVT_AIRPLAY_READY unlocks.
		mChannelChanger.lock(true);

		// 4. try to change channel
		{
			// Weak-field timers belong to the channel being left.
			mDMBScreen.removeCallbacks(mWeakfieldRunnable);
			mDMBScreen.removeCallbacks(mRecWeakfieldRunnable);

			int err = TDMBController.RET_CNTL_OK;
			log("playair status[" + mStartStatus + "]");
			// The first play after onCreate sends no command, since the controller was created for
			// this channel; it only clears the bit.
			if(!isExistFlag(START_STATUS_ONCREATE)) {
				err = mController.cmdPlayAir(mDataManager.getChannelID(nIdx));
			} else {
            	clearStartFlag(START_STATUS_ONCREATE);
			}

			switch (err) {
			case TDMBController.RET_CNTL_OK: {
				int nViewState = mDataManager.getChType(nIdx) == DMBChannel.CHTYPE_AUDIO
						? DMBFrameLayout.VIEWSTATE_AIR_RADIO
						: DMBFrameLayout.VIEWSTATE_AIR;

				mPlayingIndex = nIdx;
				setCurrentViewState(nViewState);
				mDataManager.setLastChannelName(mPlayingIndex);
				mDMBScreen.setLoadingImgStart();
				updateChInfoUI();
				ret = true;
				// Keeps the screen on while a channel plays.
				setBackLightOnOff(true);
			}
				break;
			// An invalid controller status shows the same cannot-change toast as recording, with
			// radio wording for audio channels.
			case TDMBController.RET_CNTL_ERR_INVALIDSTATUS: {
				int nCurChType = mDataManager.getChType(nIdx);

				int toastResId = R.string.tkn_msgbox_disable_chselect;
				if ( nCurChType == DMBChannel.CHTYPE_AUDIO )
					toastResId = R.string.tkn_msgbox_disable_chselect3;
				showToast(toastResId);
				ret = true;
			}
				break;

			default:
				ret = true;
				break;
			} 
		}

		return ret;
	}

	private boolean playLocalWithIndex(int nIdx, int nStartTime, boolean bFirstPause) {
		// Returns true when the file was taken: index in range, not scanning and not recording.
		// Images display at once; audio and video set the view first and post cmdPlayFile, which
		// answers with EVT_FILEPLAY_READY.
		boolean bPlaying = false;
		String strFileName = "";
		// Forgets any pending air channel change.
		mChannelChanger.clear();

		log("PlayLocalWithIndex : Param[" + nIdx + "] Param[" + nStartTime + "] Param[" + bFirstPause + "]");
		if ((nIdx >= 0 && (mDataManager.getContentsCount() > nIdx))
				&& getCurViewState() != DMBFrameLayout.VIEWSTATE_SCANNING) {
			if (isRecording()) {
				log("Recording - Don't Change Channel");
				
				int toastResId = R.string.tkn_msgbox_disable_fileselect_on_recording;
				if ( mDataManager.getChType(mPlayingIndex) == DMBChannel.CHTYPE_AUDIO )
					toastResId = R.string.tkn_msgbox_disable_fileselect_on_recording_audio;
				showToast(toastResId);
				
			} else {
				int FileType = mDataManager.getContentsType(nIdx);
				boolean bAvailableChChane = mContentsChanger.isAvailableCHChange(nIdx);
				
				this.mDMBScreen.removeCallbacks(mWeakfieldRunnable);
				this.mDMBScreen.removeCallbacks(mRecWeakfieldRunnable);
				mWeakRssiLayout.stopBlinkRssi();
				
				DMBFrameLayout currentView = getCurView();
				currentView.getLocalPlayInfo().reset();

				if (mDataManager.getContentsCount() != 0) {
					strFileName = mDataManager.getFileName(nIdx);
					getCurView().setLocalPlayFileName(mDataManager.getDisplayName(nIdx));
				} 
				
				mPlayingIndex = nIdx;
				switch (FileType) {
				case DMBContent.FILETYPE_IMAGE:
					if (bAvailableChChane) {
						// Showing an image inactivates broadcast reception; the contents changer
						// stays locked until EVT_INACTIVE, unless the current file had finished.
						if (mController.cmdInActive() == TDMBController.RET_CNTL_OK)
						{
							if(getCurLocalPlayState() != DMBFrameLayout.LOCALPLAY_STATE_REC_DONE)
							{
								log("playLocalWithIndex -> cmdInActive");
								mContentsChanger.lock(true);
							}
						}
					}

					mDMBScreen.setScreenImage(DMBUtil.getFileFullPath(this, strFileName));
					setCurrentViewState(DMBFrameLayout.VIEWSTATE_CAP);
					// Image stepping keys are enabled only with more than one image.
					boolean bImageCtrlEnabled = (mDataManager.getImageContentCount() > 1)? true: false;
					if( mViewflipper.getDisplayedChild() == DMBWdgViewFlipper.VIEW_CHLIST )
						mChannelView.setLocalCtrlKeyEnabled(bImageCtrlEnabled);
					else if( mViewflipper.getDisplayedChild() == DMBWdgViewFlipper.VIEW_PLAYER )
						mPlayerView.setChannelInfoPopBtnState(mDataManager.getImageContentCount());
					log("Play Image File : " + strFileName);
					break;
				case DMBContent.FILETYPE_AUDIO:
				case DMBContent.FILETYPE_VIDEO:
					getCurView().setLocalPlayTime(nStartTime);
					setCurrentViewState(DMBFrameLayout.VIEWSTATE_REC);
					// bFirstPause opens the file paused, as turnOnModule does when the user had
					// paused it.
					if (bFirstPause) {
						setCurrentViewLocalState(DMBFrameLayout.LOCALPLAY_STATE_REC_PAUSE, false);
					}
					
					// Resuming a video mid-file shows the saved pause thumbnail if that file
					// exists; audio shows the radio screen; video from the start shows the loading
					// image.
					if( FileType == DMBContent.FILETYPE_VIDEO && nStartTime != 0 ) {
						String strThumbnailPath = DMBUtil.getFileFullPath( DMBPlayer.this, LOCAL_PAUSE_THUMBNAIL_NAME);
						if( strThumbnailPath != null ) {
							File thumbnailFile = new File( strThumbnailPath );
							this.mDMBScreen.setScreenImage( ((thumbnailFile.isFile() == true)? strThumbnailPath: null ));
						}
					} else if( FileType == DMBContent.FILETYPE_AUDIO ) {
						this.mDMBScreen.setDMBRadioStarted();
					} else {
						this.mDMBScreen.setLoadingImgStart();
					}

					// The play command is posted so it runs after the view changes above, and is
					// skipped while another file change is pending.
					if (bAvailableChChane) {
						final String strPostFileName = strFileName;
						final int nPostStartTime = nStartTime;
						final boolean bPostPaused = bFirstPause;
						this.mDMBScreen.post(new Runnable()
						{
							public void run() {
								log("playLocalWithIndex -> cmdPlayFile");
								String filePath = DMBUtil.getFileFullPath(DMBPlayer.this, strPostFileName);
								if(filePath != null)
									mController.cmdPlayFile(filePath, nPostStartTime, bPostPaused);
							}
						});
					}
					break;
				}

				if (mIndicator != null
						&& !mChannelView.isDeleteMode()) {
					mIndicator.updateDeleteButton(mDataManager.getContentsNoneSectionCount());
				}
				
				// Starting from 0 also resets the resume position.
				if(nStartTime == 0){
					mLocalPlayLastTime = 0;
				}
				
				if( mPlayerView != null ) {
					mPlayerView.updateLocalInfo();
				}
				
				updateChInfoUI();
				// -1 is the same level value sent on stop and inactive events.
				updateRSSI(-1);
				bPlaying = true;
			}
		}

		return bPlaying;
	}

	/**
	 * Routes the level to the cover view or the indicator, whichever is displayed.
	 */
	private void updateRSSI(int nRssi){
		if (mViewflipper.getDisplayedChild() == DMBWdgViewFlipper.VIEW_SCOVER)
		{
			mSmartCoverView.updateRssi(nRssi);
		}else{
			if(mIndicator != null) mIndicator.updateRSSI(nRssi);
		}
	}

	/**
	 * Works as a play/pause toggle: paused resumes, finished restarts from 0 in ready state,
	 * playing pauses; ready does nothing.
	 */
	private void setLocalPlayerPause() {
		if (getCurLocalPlayState() == DMBFrameLayout.LOCALPLAY_STATE_REC_PAUSE) {
			setCurrentViewLocalState(getCurLocalPlayState(), true);
			mController.cmdResume();
		}
		else if (getCurLocalPlayState() == DMBFrameLayout.LOCALPLAY_STATE_REC_DONE) {
			playLocalWithIndex(mPlayingIndex, 0, false);
			setCurrentViewLocalState(DMBFrameLayout.LOCALPLAY_STATE_REC_READY, false);
		}
		else if (getCurLocalPlayState() == DMBFrameLayout.LOCALPLAY_STATE_REC_PLAY) {
			mController.cmdPause();
		}
	}

	/**
	 * Stop only pauses a playing file; other states are left unchanged.
	 */
	private void setLocalPlayerStop() {
		log("SetLocalPlayerStop");
		if (getCurLocalPlayState() == DMBFrameLayout.LOCALPLAY_STATE_REC_PLAY) {
			mController.cmdPause();
    	}
	}

    private void openMenuAutoStop() {
	    if(mDialogAutoStop==null && (mDialogAutoStop==null || !mDialogAutoStop.isShowing()))
	    {
	        // The dialog opens on the stored auto-stop choice.
	        mDialogAutoStop = new DMBDialogAutoClose(this, mDataManager.getDMBAutostop());
	        mDialogAutoStop.setKeyListener(mDialogKeyListner);
	        mDialogAutoStop.setAutoClosePopListener(new DMBDialogAutoClose.IAutoClosePopListener(){
	            @Override
	            public void onAutoCloseDialogEvent(int nEvent, int nResult) {
	                if( nEvent == DMBDialogAutoClose.EVT_SELECT_ITEM ) {
	                    int nToastResID = -1, nStopTime = -1;
	                    switch(nResult) {
	                    // Release cancels the alarm and clears the indicators without scheduling a
	                    // new one.
	                    case DMBDialogAutoClose.AUTOCLOSE_RELEASE: // Auto Close Reset
	                        mAlarmManager.cancel( mIdleIntent );
	                        showToast(R.string.tkn_autostop_reset);
	                        mDataManager.setDMBAutostop( nResult );
	                        mIndicator.setAutoClose( false );
					        mWeakRssiLayout.setAutoClose(false);
	                        break;
	                    // Each delay reaches the first warning, not the end: a 10-minute warning
	                    // is followed 9 minutes later by a 1-minute warning and 1 minute later by
	                    // AUTO_CLOSE. For 20 minutes: 10 + 9 + 1; for 5 minutes: 4 minutes to the
	                    // 1-minute warning, then 1.
	                    case DMBDialogAutoClose.AUTOCLOSE_05MIN: nToastResID = R.string.tkn_auto_stop_5; nStopTime = 240 * 1000; break;
	                    case DMBDialogAutoClose.AUTOCLOSE_10MIN: nToastResID = R.string.tkn_auto_stop_10; nStopTime = 9 * 60 * 1000; break;
	                    case DMBDialogAutoClose.AUTOCLOSE_20MIN: nToastResID = R.string.tkn_auto_stop_20; nStopTime = 10 * 60 * 1000; break;
	                    case DMBDialogAutoClose.AUTOCLOSE_30MIN: nToastResID = R.string.tkn_auto_stop_30; nStopTime = 20 * 60 * 1000; break;
	                    case DMBDialogAutoClose.AUTOCLOSE_40MIN: nToastResID = R.string.tkn_auto_stop_40; nStopTime = 30 * 60 * 1000; break;
	                    case DMBDialogAutoClose.AUTOCLOSE_1HOUR: nToastResID = R.string.tkn_auto_stop_60; nStopTime = 50 * 60 * 1000; break;
	                    default:
	                        break;
	                    }
	                    // Set Auto Close
	                    if( nToastResID != -1 ) {
	                        mDataManager.setDMBAutostop( nResult );
	                        mAlarmManager.cancel( mIdleIntent );
	                        showToast(nToastResID);
	                        String strIntenteAction = "com.almero.app.tdmb.action.AUTO_CLOSE_10MIN";
	                        // Delays under 10 minutes go straight to the 1-minute warning.
	                        if( nStopTime < 10*60*1000 ) {
	                            strIntenteAction = "com.almero.app.tdmb.action.AUTO_CLOSE_01MIN";
	                        }
	                        Intent idleIntent = new Intent ( strIntenteAction, null );
	                        // AlarmManager.set replaces an alarm with an equal PendingIntent, and
	                        // the cancel above removes the previous step's alarm.
	                        mIdleIntent = PendingIntent.getBroadcast(DMBPlayer.this, 0, idleIntent, 0);
	                        // ELAPSED_REALTIME does not wake the device; the alarm is delivered
	                        // when it next wakes.
	                        mAlarmManager.set( AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()+nStopTime, mIdleIntent );
	                        mIndicator.setAutoClose( true );
	                        mWeakRssiLayout.setAutoClose(true);
	                    }
	                }
	                // A selection or a dismissal frees the field so the menu can open again.
	                if( nEvent == DMBDialogAutoClose.EVT_SELECT_ITEM || nEvent == DMBDialogAutoClose.EVT_DIALOG_DISMISS ) {
	                    mDialogAutoStop = null;
	                }
	            }});
	        mDialogAutoStop.show();
        }
	}
    private void unRegisterBroadcastReceiver()
    {
        if( mBroadcastReceiver != null ) {
            unregisterReceiver( mBroadcastReceiver );
            mBroadcastReceiver = null;
        }
    }

    private void setBroadCastReceiver() {
        // Replaces any earlier receiver, then registers one that handles battery, headset, A2DP,
        // screen, time, auto-close, exit, cover and debug broadcasts on the main thread.
        log( "setBroadCastReceiver" );
        unRegisterBroadcastReceiver();
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, final Intent intent) {
                String action = intent.getAction();
                log( "[BroadcastReceiver] receive : " + action );
                if (action == null) {
                    return;
                }
                if( action.equals(Intent.ACTION_BATTERY_CHANGED ) )
                {
                    int nPlugged = intent.getIntExtra( "plugged", 0 );
                    int nLevel = intent.getIntExtra( BatteryManager.EXTRA_LEVEL, 0 );
                    boolean bChargingStatus = intent.getIntExtra( BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN ) == BatteryManager.BATTERY_STATUS_CHARGING ? true : false;
                    // The low-battery threshold is 3% while charging and 5% otherwise: level 4 on
                    // battery opens the dialog, level 4 while charging does not.
                    int nLowBatteryLevel = bChargingStatus ? 3 : 5;
                    mIndicator.updateBatteryState( nPlugged, bChargingStatus, nLevel );
                    if (nLevel <= nLowBatteryLevel) {
                        // The dialog finishes the activity when dismissed; unregistering stops
                        // later battery broadcasts from opening more dialogs.
                        runInDecorviewPost(new Runnable() {
                            public void run() {
                                mDialogLowBattery = DMBDialog.createInfoDialog(DMBPlayer.this, R.string.tkn_msgbox_lowbatt1, 3000, mDialogKeyListner);
                                mDialogLowBattery.setOnDismissListener(mFinishOnDismissListener);
                                unRegisterBroadcastReceiver();
                            }
                        });
                    }
                }
                else if( action.equals(Intent.ACTION_HEADSET_PLUG))
                {
                    // The headset extra reads 1 when plugged.
                    mEarjackPlugged = intent.getIntExtra("state", 0) == 1;
                    // Stop local playback when the headset is unplugged
                    if(mEarjackPlugged == false &&
                       mActivityStatus < ACTIVITY_STOP &&
                       getCurLocalPlayState() == DMBFrameLayout.LOCALPLAY_STATE_REC_PLAY) {
                        onMultiMediaPlayStop();
                    }
		    // An open volume dialog refreshes its icon and step for the new output.
		    if (mDialogVolume != null) {
        	            mDialogVolume.setVolumeTypeIconResource(mEarjackPlugged ? R.drawable.volume_headset_img :
        	            (mAudioManager.isBluetoothA2dpOn()  ? R.drawable.bluetooth_headset_img : R.drawable.volume_img) );
		    mDialogVolume.setVolumeStep(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        }
                }
                else if(action.equals(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)) {
                	mBluetoothState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, Integer.MIN_VALUE);
        	    // Only an A2DP device in the disconnecting state stops local playback.
        	    if(mBluetoothState == BluetoothProfile.STATE_DISCONNECTING &&
        	            mActivityStatus < ACTIVITY_STOP &&
        	            getCurLocalPlayState() == DMBFrameLayout.LOCALPLAY_STATE_REC_PLAY) {
        	        onMultiMediaPlayStop();
        	    }
                if (mDialogVolume != null) {
                    mDialogVolume.setVolumeTypeIconResource(mEarjackPlugged ? R.drawable.volume_headset_img :
                    (mAudioManager.isBluetoothA2dpOn()  ? R.drawable.bluetooth_headset_img : R.drawable.volume_img) );
                }
            }
                else if(action.equals(Intent.ACTION_SCREEN_ON)) {
                    mIsScreenOn = true;
                }
                else if(action.equals(Intent.ACTION_SCREEN_OFF)) {
                    mIsScreenOn = false;
                    if(mDMBSmartCoverToast != null) {
                        mDMBSmartCoverToast.cancel();
                        mDMBSmartCoverToast = null;
                    }
                }
                else if(action.equals(Intent.ACTION_TIME_TICK) || action.equals(Intent.ACTION_TIME_CHANGED)) {
                    updateTime();
                }
                else if(action.equals("com.almero.app.dmb.debug_scrn_onoff")) {
                    mDMBScreen.setDebugScreenOn(intent.getIntExtra("enable", 0));
                }
                else if(action.equals("com.almero.intent.action.DMB_ANT_PLUG")) {
                    // Antenna plug events need no handling
                }
                else if( action.equals( "com.almero.app.tdmb.action.AUTO_CLOSE" ) ) {
                    // Final auto-close step: toast only if this activity is on top, then finish.
                    if(DMBUtil.isTopActivity(DMBPlayer.this)) {
                        showToast(R.string.tkn_autostop_tick);
                    }
                    finish();
                }
                else if( action.equals( "com.almero.app.tdmb.action.AUTO_CLOSE_10MIN" ) ) {
                    // 10-minute warning; the next step fires 9 minutes later.
                    notifyAutoClose( 10, 9 );
                }
                else if( action.equals( "com.almero.app.tdmb.action.AUTO_CLOSE_01MIN" ) ) {
                    notifyAutoClose( 1, 1 );
                }
                else if( action.equals( "android.intent.action.DMB_END" ) || action.equals("com.android.dmb.exitcommand") ) {
                    if(DMBUtil.isTopActivity(DMBPlayer.this)) {
                        showToast(R.string.tkn_tdmb_exit);
                    }
                    finish();
                }
                else if(action.equals("com.lguplus.rms.ACTION_STATUS")) {
                    boolean isConnectedMedia = intent.getBooleanExtra("connected", true);
                    // A disconnected status finishes only while DMBUtil.checkRMS reports
                    // connected.
                    if(DMBUtil.checkRMS(context, "connected")) {
                        if(!isConnectedMedia) {
                            finish();
                        }
                    }
                }
                else if(action.equals("android.intent.action.LID_STATE")) {
                    // Cover events are handled only up to pause; later states ignore them.
                    if(mActivityStatus <= ACTIVITY_PAUSE) {
                        String smartFlipDmbOn = Util_SkyOracle.getValue(DMBPlayer.this, "SMC_UseDMB", "0");
                        String smartFlipOn = Util_SkyOracle.getValue(DMBPlayer.this, "SMC_Use", "0");

                        boolean isCovered = intent.getBooleanExtra("value",true);

                        // isCovered is the inverse of the "value" extra.
                        if(isCovered) {
                            isCovered = false;
                        }
                        else {
                            isCovered = true;
                        }

                        boolean isDMBOn = smartFlipDmbOn.equalsIgnoreCase("1");
                        boolean isFlipOn = smartFlipOn.equalsIgnoreCase("1");

                        // With the cover feature on, a close is skipped in dual-window mode or
                        // without focus, with the host left enabled; otherwise the view switches.
                        if(isDMBOn && isFlipOn && !isFinishing()) {
                            if(isCovered) {
                                if(getCurView().isDualWindowMode()||!isFocused()) {
                                    // Dual window mode or unfocused: skip smart cover handling
                                    setSmartCoverEnabled(true);
                                    return;
                                }
                                else {
                                    setSmartCoverEnabled(false);
                                }
                            }
                            onSmartCoverStateChanged(isCovered);
                        }
                        else {
                            // Without the cover feature, local playback stops, and audio focus and
                            // the keep-screen-on flag follow the lid.
                            if(isPlayLocal()){
                                onMultiMediaPlayStop();
                            }
                            if(isCovered) {
                                setSmartCoverEnabled(true);
                                mAudioManager.abandonAudioFocus(null);
                            }
                            else {
                                mAudioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                            }
                            setBackLightOnOff(!isCovered);
                        }
                    }
                }
                else if(action.equals("com.almero.app.SmartCoverVnote.action.OPENED")) {
                    // While the cover note app is open, the status bar is forced and focus-loss
                    // toasts are suppressed.
                    onAnnunciatorRequest(true);
                    mIsToastException = true;
                }
                else if(action.equals("com.almero.app.SmartCoverVnote.action.CLOSED")) {
                    onAnnunciatorRequest(mSmartCoverView.getVisibility() == View.VISIBLE );
                    mIsToastException = false;
                }
            };
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction( Intent.ACTION_BATTERY_LOW);
        filter.addAction( Intent.ACTION_HEADSET_PLUG);
        filter.addAction( Intent.ACTION_TIME_TICK );
        filter.addAction( Intent.ACTION_TIME_CHANGED );
        filter.addAction( Intent.ACTION_SCREEN_ON);
        filter.addAction( Intent.ACTION_SCREEN_OFF);
        filter.addAction( "com.almero.app.dmb.debug_scrn_onoff" );
        filter.addAction( "com.almero.app.dmb.earmic_onoff" );
        filter.addAction( "android.intent.action.ANR" );
        filter.addAction( "com.almero.intent.action.DMB_ANT_PLUG" );
        filter.addAction( "com.almero.app.tdmb.action.AUTO_CLOSE" );
        filter.addAction( "com.almero.app.tdmb.action.AUTO_CLOSE_10MIN" );
        filter.addAction( "com.almero.app.tdmb.action.AUTO_CLOSE_01MIN" );
        filter.addAction( "com.android.dmb.exitcommand" );
        filter.addAction( "android.intent.action.DMB_END" );
        filter.addAction( "com.lguplus.rms.ACTION_STATUS" );
        filter.addAction( "android.intent.action.LID_STATE" );
        filter.addAction( "android.intent.action.LID_STATE" );
        filter.addAction( "com.almero.app.SmartCoverVnote.action.OPENED");
        filter.addAction( "com.almero.app.SmartCoverVnote.action.CLOSED");
        filter.addAction( BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);

        // Registered in onCreate and unregistered in onDestroy or on low battery.
        registerReceiver( mBroadcastReceiver, filter);
    }

    /**
     * @param isCovered
     * 	true ( close menus and dialogs, switch to the smart cover view )
     * 	false( restore the orientation and the previous view )
     */
    private void onSmartCoverStateChanged(final boolean isCovered) {
        // Closing gives the cover view a clean screen: menus, every tracked dialog and system
        // dialogs close, a held rotation is saved, and local or idle playback switches to the last
        // channel. Opening restores the saved rotation when held, else returns to sensor rotation
        // and reapplies the configuration.
        log("onSmartCoverStateChanged["+isCovered+"]");
        // OEM flag 512 follows the cover state.
        setOemFlag(512, isCovered );
        if( isCovered ){
            if(mPanelMenu.isOpenMenu()){
                mPanelMenu.closeImmediatly();
            }

            closeDialog(mDialogScanConfirm);
            closeDialog(mDialogCallStateInfo);
            closeDialog(mDialogChannelChanged);
            closeDialog(mDialogRoamingInfo);
            closeDialog(mDialogLowBattery);
            closeDialog(mDialogDeleteConfirm);
            closeDialog(mDialogConfig);
            closeDialog(mDialogAutoStop);
            closeDialog(mDialogPlayList);
            closeDialog(mDialogCapturePreview);
            closeDialog(mDialogVcHelper);
            closeDialog(mDialogRename);

            closeOptionsMenu();

            if(mDialogVolume != null) {
                mDialogVolume.close();
            }

            if( mIndicator.getHoldStatus() ) {
                // Saved only when held, because an unheld rotation follows the sensor after
                // opening.
                mLastOrientation = getWindowManager().getDefaultDisplay().getRotation();
            }
            // The cover view plays broadcast only: local playback, or no play with channels
            // present, switches to the last channel.
            if( isPlayLocal() || ( mDataManager.getChannelCount() > 0 && getCurView().getViewState() == DMBFrameLayout.VIEWSTATE_NONE  ) ) {
                playAirWithChannel( mDataManager.getLastChannelIndex() );
            }
            Intent intent = new Intent( Intent.ACTION_CLOSE_SYSTEM_DIALOGS );
            sendBroadcast( intent );
            // Orientation and view change are posted to run after the dialogs close; a running
            // recording is then stopped, or cancelled when too short.
            mViewflipper.post(new Runnable() {
                @Override
                public void run() {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    changeCurrentView(DMBWdgViewFlipper.VIEW_SCOVER);

                    if(mPlayerView.hasWindowFocus()){
                        setRearTouchGestureMode(DMBUtil.TOUCH_MODE_GESTURE);
                    }
                    onAnnunciatorRequest(true);
                    if(isRecording()) {
                        stopRecord(true);
                    }
                }
            });
            // The cover view takes over the indicator's current level; opening copies it back.
            mSmartCoverView.updateRssi(mIndicator.getRssi());
        }
        else {
            if(mDMBSmartCoverToast!=null) {
                mDMBSmartCoverToast.cancel();
            }

            // Saved rotation to orientation: 90 is landscape, 180 reverse portrait, 270 reverse
            // landscape, anything else portrait. Landscape results show the player, others the
            // channel list.
            if( mIndicator.getHoldStatus() && mLastOrientation != -1 ) {
                int nOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                switch( mLastOrientation ) {
                case Surface.ROTATION_90: nOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE; break;
                case Surface.ROTATION_180: nOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT; break;
                case Surface.ROTATION_270: nOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE; break;
                }
                mLastOrientation = -1;
                setRequestedOrientation( nOrientation );
                if( nOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                        || nOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE )
                    onChListGoPlayer();
                else
                    onPlayerGoChannelList();
            }
            else{
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                onConfigurationChanged( getResources().getConfiguration() );
            }

            if(mActivityStatus<ACTIVITY_STOP){
                onAnnunciatorRequest( false );
            }

            mIndicator.updateRSSI(mSmartCoverView.getRssi());
        }
        setOemFlag(2, isCovered ? false : true );
    }

    /**
     * Accepts any dialog object; only DMBDialog and DMBDialogWrapper instances are closed, and
     * only while showing.
     */
    private void closeDialog( Object dialog ) {
        if( dialog != null ) {
            if( dialog instanceof DMBDialog ) {
                if( ((DMBDialog)dialog).isShowing() ) {
                    ((DMBDialog)dialog).closeImmediately();
                }
            }
            if( dialog instanceof DMBDialogWrapper ) {
                if( ((DMBDialogWrapper)dialog).isShowing() ) {
                    ((DMBDialogWrapper)dialog).closeImmediately();
                }
            }
        }
    }

    /**
     * Shows the remaining-minutes toast when on top and schedules the next step: after the
     * 10-minute warning the 1-minute warning, after the 1-minute warning the final AUTO_CLOSE.
     */
    private void notifyAutoClose( int remindTime, int nextNotiMinute ) {
        if(DMBUtil.isTopActivity(DMBPlayer.this)) {
            showToast(String.format(getString(R.string.tkn_auto_stop_min), remindTime));
        }
        String nextNotiAction = "com.almero.app.tdmb.action.AUTO_CLOSE";
        if( remindTime > 1 ) {
            nextNotiAction = "com.almero.app.tdmb.action.AUTO_CLOSE_01MIN";
        }
        Intent idleIntent = new Intent ( nextNotiAction, null );
        mIdleIntent = PendingIntent.getBroadcast(DMBPlayer.this, 0, idleIntent, 0);
        mAlarmManager.set( AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()+nextNotiMinute*60*1000, mIdleIntent );
    }

	private void turnOffModule() {
		// While a local video is current and no thumbnail is saved, a 320x240 frame is captured to
		// the pause thumbnail file; EVT_CAPTURE then sets START_STATUS_HASTHUMBNAIL. Recording
		// stops, and the controller is inactivated unless AOT or another observer has taken it.
		log("turnOffModule");

		if(mDataManager.getContentsCount() != 0 && getCurViewState() == DMBFrameLayout.VIEWSTATE_REC
				&& mDataManager.getContentsType(mPlayingIndex) == DMBContent.FILETYPE_VIDEO) {
			log("mStartStatus : " + mStartStatus);
			if(!isExistFlag(START_STATUS_HASTHUMBNAIL)) {
				// capture a thumbnail image of the current content
				mIsCaptureThumbnail = true;
				clearStartFlag(START_STATUS_HASTHUMBNAIL);
				String strFileFullPath = DMBUtil.getFileFullPath(this, LOCAL_PAUSE_THUMBNAIL_NAME);
				if(strFileFullPath != null) {
					if(mController.cmdCapture(strFileFullPath, true, 320, 240) != TDMBController.RET_CNTL_OK) {
						log("Failed to get thumnail img");
					}
				}			
			}
		}
		
		// A recording in progress is saved, or cancelled when shorter than MIN_RECORDTIME.
		stopRecord(true);

		closeDialog(mDialogCapturePreview);
		if(mPlayerView != null)
			mPlayerView.destroyView();
		
		if(mRegisteredAnotherObserver == false && mIsFinishedForGoToAot == false) {
			log("turnOffModule -> cmdInActive");
			// With no A2DP and an external antenna status of 1, air playback is paused before
			// inactivation.
			if(checkBlueToothA2dp() == false && DMBUtil.mExternalAntennaStatus == 1) {
				if(isPlayAir() == true) {
					DMBUtil.dmbLog("AirPause", "turnOffModule");
					mController.cmdAirPause();					
				}
			}

			mController.cmdInActive();

		}
		
		// A scan does not outlast the module, so the view leaves the scanning state.
		if(getCurViewState() == DMBFrameLayout.VIEWSTATE_SCANNING)
			setCurrentViewState(DMBFrameLayout.VIEWSTATE_NONE);
	}

	private void turnOnModule() {
		// Restarts whatever the current view state names, but only with the screen on and one
		// start mask complete; it resets mStartStatus to SURFACEVIEW_VISIBLE so each condition is
		// used once.
		log("turnOnModule : " + String.format("%02x", mStartStatus));

		mIsVideoTelePhony = false;
		
		PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);

		if(pm.isScreenOn()) {
			if((isExistFlag(START_MASK_MODULE_RESTART) 
					|| isExistFlag(START_MASK_MODULE_START) 
					|| isExistFlag(START_MASK_MODULE_AOT)) == false) {
				log("no start condition");
				return;
			}

			boolean isCreated = isExistFlag(START_STATUS_ONCREATE);
			// True for a first start whose observer registration did not fail.
			boolean resumeCondition = (isExistFlag(START_STATUS_REGISTER_CTRL_OBSERVER) == false && isCreated);
			mStartStatus = 0;
			addStartFlag(START_STATUS_SURFACEVIEW_VISIBLE);
			
			if ( mDataManager.getChannelCount() > 0 && getCurViewState() != DMBFrameLayout.VIEWSTATE_CAP && getCurLocalPlayState() != DMBFrameLayout.LOCALPLAY_STATE_REC_DONE)
			{
				setBackLightOnOff(true);
			}

			// Stops on a call, roaming or an empty channel list (checkException opens the matching
			// dialog), and when resumeCondition holds: with the flags reset above, the RESTART
			// test reads false here.
			if(checkException() == true || (resumeCondition == true && isExistFlag(START_STATUS_RESTART) == false)) {
				log("return started by aot");
				return;
			}
			
			// A first start plays through onCreate's own path, not here.
			if(isCreated == true) {
				log("return started by aot(isCreated)");
				return;
			}

			switch(getCurViewState()) {
				case DMBFrameLayout.VIEWSTATE_AIR:				
				case DMBFrameLayout.VIEWSTATE_AIR_RADIO:
					if(mDataManager != null) {
						playAirWithChannel(mPlayingIndex);
					}
					break;
				case DMBFrameLayout.VIEWSTATE_CAP:
					playLocalWithIndex(mPlayingIndex, 0, false);
					break;
				case DMBFrameLayout.VIEWSTATE_REC:
				case DMBFrameLayout.VIEWSTATE_REC_RADIO:
					// A paused file, live or in the restored state, resumes paused at the last
					// position; a playing or ready file resumes playing there; a finished file is
					// not restarted.
					if(getCurLocalPlayState() == DMBFrameLayout.LOCALPLAY_STATE_REC_PAUSE || 
						(mTDMBStateData != null && mTDMBStateData.getLocaPlayerState() == DMBFrameLayout.LOCALPLAY_STATE_REC_PAUSE)) {
						playLocalWithIndex(mPlayingIndex, mLocalPlayLastTime, true);
					} else if(getCurLocalPlayState() == DMBFrameLayout.LOCALPLAY_STATE_REC_PLAY || getCurLocalPlayState() == DMBFrameLayout.LOCALPLAY_STATE_REC_READY) {
						playLocalWithIndex(mPlayingIndex, mLocalPlayLastTime, false);
					}
					break;
			}
		} 
	}

	/**
	Checks the call state, roaming and the channel list, and opens the matching popup.
	@return 	true, if playback must not be started now.
				false, otherwise.
	*/		
	private boolean checkException() {
		log("checkException");
		
		/// Check Call State
		if(DMBUtil.isCallStateIdle(this) == false && DMBUtil.isLGUPlusModel() == false)
			return true;
		
		/// Check Roaming
		if(DMBUtil.isRoamingCheck(this) && mDialogRoamingInfo == null) {
			// Roaming opens a three-second dialog that finishes the activity.
			mDialogRoamingInfo = DMBDialog.createInfoDialog(this, R.string.tkn_not_support_oversea, 3000, mDialogKeyListner);
			mDialogRoamingInfo.setOnDismissListener(mFinishOnDismissListener);
			return true;
		} 
		
		// No channels in an air or idle state prompts for a scan, except in the portrait cover
		// view with the cover closed, which returns false.
		if(mDataManager.getChannelCount() == 0 && (isPlayAir() == true || getCurViewState() == DMBFrameLayout.VIEWSTATE_NONE)) {
			if(DMBUtil.isSmartCoverOpened(this) == false && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && mViewflipper.getDisplayedChild() == DMBWdgViewFlipper.VIEW_SCOVER) {
				return false;
			}

			// Posted to the decor view, so the dialog opens after the current callback returns.
			runInDecorviewPost(new Runnable() {
				@Override
				public void run() {
					openScanConfirmDialog(false);
				}
			});
			return true;
		}
		
		return false;
	}	
	
	private void openScanConfirmDialog(final boolean bForce) {
		
		// Opens once, and never over a showing low-battery dialog.
		if ( mDialogScanConfirm != null || (mDialogLowBattery != null && mDialogLowBattery.isShowing() == true))
			return;

		mDialogScanConfirm = new DMBDialog(this);
		mDialogScanConfirm.setTitle(R.string.tkn_optionmenu_scanarea);
		float nIndex = mDataManager.getScanArea();
		// A stored area of -1 (none chosen) preselects the first item.
		if(nIndex < 0) {
			nIndex = 0;
		}
		mDialogScanConfirm.setSingleChoiceItems(R.array.select_region_items, (int)nIndex, null);
		mDialogScanConfirm.setDialogKeyEvtListener(mDialogKeyListner);
		mDialogScanConfirm.setCancelButtonListener(null);
		mDialogScanConfirm.setConfirmButtonListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if ( mDialogScanConfirm != null ) {
					float nIndex = 0;
					ListView listView = mDialogScanConfirm.getListView();
					if ( listView != null ) {
						nIndex = listView.getCheckedItemPosition();
						mDataManager.setScanArea(nIndex);
					}
					// From the area menu (bForce true) only the area is saved; from scan requests
					// a scan also starts before pause, or the view resets after pause.
					if(bForce != true) {
						if(mActivityStatus < ACTIVITY_PAUSE) {
							int result = mController.cmdChannelScan(nIndex);
							if(result == TDMBController.RET_CNTL_OK) {
								log("onChListChScan -> cmdChannelScan");
								startScan();
							}
						}
						else {
							setCurrentViewState(DMBFrameLayout.VIEWSTATE_NONE);
						}
					}
				}
			}
		});
		mDialogScanConfirm.setOnDismissListener(new DMBDialog.onDismissListener() {
			@Override
			public void onDismiss(int nResult) {
				mDialogScanConfirm = null;
			}
		});		
		mDialogScanConfirm.show(true);
	}	
	
	/**
	 * Applies the local-play state to the current layout and to the screen.
	 */
	private void setCurrentViewLocalState(int nViewLocalState, boolean bEnable) {
		DMBFrameLayout viewLayout = getCurView();
		if(viewLayout != null) {
			viewLayout.setLocalPlayState(viewLayout, nViewLocalState, bEnable);
		}
		
		if (mDMBScreen != null){
			mDMBScreen.setLocalPlayState(mDMBScreen, nViewLocalState, bEnable);
		}
	}
	
	private void setCurrentViewState(int nViewState) {
        log("setCurrentViewState : " + nViewState);
		DMBFrameLayout viewLayout = getCurView();
		// Pushes one state and its counts to layout, screen and indicator. The count defaults to
		// contents without section rows; CAP uses the image count and REC the recording count. The
		// type is the playing channel type for air states with channels, else 0.
		int nItemCount = mDataManager.getContentsNoneSectionCount();
		int nItemType = 0;
		
		if(nViewState == DMBFrameLayout.VIEWSTATE_AIR || nViewState == DMBFrameLayout.VIEWSTATE_AIR_RADIO) {
			if(mDataManager.getChannelCount() > 0)
				nItemType = mDataManager.getChType(mPlayingIndex);
		} 
		else if( nViewState == DMBFrameLayout.VIEWSTATE_CAP) {
			nItemCount = mDataManager.getImageContentCount();
		} 
		else if( nViewState == DMBFrameLayout.VIEWSTATE_REC) {
			nItemCount = mDataManager.getRecordContentsCount();
		}

		if(viewLayout != null) {
			viewLayout.setViewState(viewLayout, nViewState, mDataManager.getChannelCount(), nItemCount, nItemType);
		}

		if (mDMBScreen != null){
			mDMBScreen.setViewState(mDMBScreen, nViewState, mDataManager.getChannelCount(), nItemCount, nItemType);
		}
		
		if(mIndicator != null) {
			mIndicator.setViewState(mIndicator, nViewState, mDataManager.getChannelCount(), nItemCount, nItemType);
		}
	}	

	private void openChannelInfoChangedDialog() {
		// No prompt while recording. Confirming stores the current channel, rescans the stored
		// area and drops the weak-field timer.
		if(isRecording() == true)
			return;

		mDialogChannelChanged = new DMBDialog(this);
		mDialogChannelChanged.setTitle(R.string.tkn_dmb_questionpopup_title);
		mDialogChannelChanged.setMessage(R.string.tkn_msgbox_chinfo_changed);
		mDialogChannelChanged.setDialogKeyEvtListener(mDialogKeyListner);
		mDialogChannelChanged.setNegativeButtonListener(null);
		mDialogChannelChanged.setPositiveButtonListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mDataManager.setLastChannelName(mPlayingIndex);
				if(mController.cmdChannelScan(mDataManager.getScanArea()) == TDMBController.RET_CNTL_OK) {
					log("onChListChScan -> cmdChannelScan");
					startScan();
				}
				mDMBScreen.removeCallbacks(mWeakfieldRunnable);
			}
		});
		mDialogChannelChanged.setOnDismissListener(new DMBDialog.onDismissListener() {
			@Override
			public void onDismiss(int nResult) {
				mDialogChannelChanged = null;
			}
		});
		mDialogChannelChanged.show(true);
	}

	/**
	 * Toggles hold only when isAvailableHold passes.
	 */
	private void processHold() {
		log("processHold");
		if(isAvailableHold()) {
			mIndicator.setHoldStatus(!mIndicator.getHoldStatus());
		}
	}

	private boolean isAvailableHold() {
		log("mPlayerView.IsAvailableHold() : " + mPlayerView.isAvailableHold());
		log("mChannelView.IsAvailableHold() : " + mChannelView.isAvailableHold());
		log("mDMBScreen.isPressed() : " + mDMBScreen.isPressed());
		log("screen : " + mIsScreenOn);
		// Hold needs both views to allow it, the screen unpressed, the surface visible, no panel
		// menu, the screen on, no tracked dialog, not the cover view and not dual-window mode.
		if(mPlayerView.isAvailableHold() && mChannelView.isAvailableHold() && 
		   !mDMBScreen.isPressed() && isExistFlag(START_STATUS_SURFACEVIEW_VISIBLE) &&   
		   mPanelMenu.isOpenMenu() == false &&
		   mIsScreenOn == true && isDialogShow() == false && mViewflipper.getDisplayedChild() != DMBWdgViewFlipper.VIEW_SCOVER && mDMBScreen.isDualWindowMode() != true) {
			return true;
		} else {
			log("ProcessHold Return!!!!!!!!!!!!");
			return false;
		}
	}

	/**
	 * Counts only the dialogs that block hold; volume, help, info and delete progress dialogs are
	 * not checked.
	 */
	private boolean isDialogShow() {
		if(mDialogConfig != null) {
			log("mDialogConfig is shown");
			return true;
		}
		
		if(mDialogAutoStop != null) {
			log("mDialogAutoStop is shown");
			return true;
		}
		
		if(mDialogCapturePreview != null) {
			log("mDialogCapturePreview is shown");
			return true;
		}
		
		if(mDialogDeleteConfirm != null) {
			log("mDialogDeleteConfirm is shown");
			return true;
		}
		
		if(mDialogChannelChanged != null) {
			log("mDialogChannelChanged is shown");
			return true;
		}
		
		if(mDialogPlayList != null) {
			log("mDialogPlayList is shown");
			return true;
		}
		
		if(mDialogScanConfirm != null) {
			log("mDialogScanConfirm is shown");
			return true;
		}

		if(mDialogRename != null) {
			log("mDialogRename is shown");
			return true;
		}		
		
		return false;
	}
		
	private void setOemFlag(int nFlag, boolean bSetBit) {
		Window window = getWindow();	
		if(window == null) 
			return;

		// Read-modify-write of the window's OEM flags: setting ORs the bit in, clearing masks it
		// out, then the attributes are reapplied. Errors from a missing OEM framework are logged
		// and ignored.
		WindowManager.LayoutParams lParam = window.getAttributes();
		try {
			if(bSetBit) {
				OemFramework.setOemFlags(lParam, OemFramework.getOemFlags(lParam) | nFlag);
			} else {
				OemFramework.setOemFlags(lParam, OemFramework.getOemFlags(lParam) & ~nFlag);
			}
			
			window.setAttributes(lParam);
		} catch (Error e) {
			log("Window OEM FLAG - Error : " + e.getMessage());
		}
	}

	private void changeVolume(int nVolume) {
		if(mAudioManager == null)
			return;

		// Flag 0 sets the stream without showing the system volume UI.
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, nVolume, 0);
		/// 현재 볼륨이 목표로 했던 볼륨보다 낮은경우 volume_ui의 value를 변경한다.
		if(nVolume > 10 && mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) < nVolume 
				&& mDialogVolume != null) {
			mDialogVolume.setVolumeStep(10);
		}
	}

	/**
	 * Steps the music stream one system step without UI; used by the cover view.
	 */
	private void changeVolume(boolean bUp) {
		if(mAudioManager == null)
			return;
		
		mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, bUp ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, 0);
	}

	/**
	 * Steps the call stream one step without UI, for volume keys during a call in the cover view.
	 */
	private void changeCallVoiceVolume(boolean bUp) {
		if(mAudioManager == null)
			return;
		
		mAudioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, bUp ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, 0);
	}

	/**
	 * Clears local key state on whichever of the player or channel list is visible.
	 */
	private void clearLocalKey() {
		if(mPlayerView.getVisibility() == View.VISIBLE) {
			mPlayerView.clearLocalKey();
		} else if(mChannelView.getVisibility() == View.VISIBLE) {
			mChannelView.clearLocalKey();
		}
	}
	
	private void onMultiMediaMove(boolean bRew) {
		long KeyPressedTime = System.currentTimeMillis();
		// Presses under one second apart are ignored: at 1500 ms and 2200 ms the second is
		// dropped, at 2600 ms it moves. Only recorded-file states move.
		if(KeyPressedTime - mLatestKeytime > 1000) {
			mLatestKeytime = KeyPressedTime;
			int status = getCurViewState();
			if(status == DMBFrameLayout.VIEWSTATE_REC || status == DMBFrameLayout.VIEWSTATE_REC_RADIO) {
				clearLocalKey();
				localplayMove(bRew); 
			}
		}
	}

	/**
	 * Play/pause toggles only in recorded-file states.
	 */
	private void onMultiMediaPlayPause () {
		int status = getCurViewState();
		if(status == DMBFrameLayout.VIEWSTATE_REC || status == DMBFrameLayout.VIEWSTATE_REC_RADIO) {
			clearLocalKey();
			onRecFilePause();					
		}		
	}

	/**
	 * Stop pauses only in recorded-file states.
	 */
	private void onMultiMediaPlayStop () {
		int status = getCurViewState();
		if(status == DMBFrameLayout.VIEWSTATE_REC || status == DMBFrameLayout.VIEWSTATE_REC_RADIO) {
			clearLocalKey();
			onRecFileStop();
		}	
	}

	/**
	 * Next and previous media keys close a pending delete prompt and then step the channel or
	 * file.
	 */
	private void onMultiMediaChChange(boolean bNextStep) {
		if(mDialogDeleteConfirm != null) {
			mDialogDeleteConfirm.close(-1);
		}

		clearLocalKey();

		changeChannel(bNextStep);
	}
	
	/**
	 * Uses FLAG_KEEP_SCREEN_ON; returns false only without a window.
	 */
	private boolean setBackLightOnOff(boolean bOn) {
		log("setBackLightOnOff:" + bOn);
		Window myWindow = getWindow();
		if (myWindow == null)
			return false;

		if ( bOn )myWindow.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else myWindow.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		return true;
	}
	
	private void requestKillProcess(final Context context) {
		new Thread (new  Runnable () {
			@Override
			public void run() {
				log("requestKillProcess");

				// Polls the running process list on a background thread, yielding between passes,
				// until this process's importance reaches background, then kills the process from
				// the UI thread.
				boolean bFlag = true;
				ActivityManager am = (ActivityManager)context.getSystemService(ACTIVITY_SERVICE);
				String pname = getApplicationInfo().processName;
				while (bFlag) {
					List<ActivityManager.RunningAppProcessInfo> apps = am.getRunningAppProcesses();

					for(ActivityManager.RunningAppProcessInfo i : apps)
					{
						if(i.processName.equals(pname))
						{
							if (i.importance >= ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND ) {
								log("KillProcess name : " + pname + " pid : " + android.os.Process.myPid() + " importance : " + i.importance);
								runOnUiThread(killProcessSelf);
								bFlag = false;
							}
							else {
								Thread.yield();
							}
						}
					}
				}
			}
		}, "KillProcess").start();
	}
	
	private boolean filteringEvent(DMBEvent event) {
		// Returns false when the event was re-posted and must not be handled now. MASK_LAST_EVENT
		// is removed with XOR; the event is applied only if the screen is visible or it is
		// EVT_AIRPLAY_STARTED, otherwise it is re-posted without the bit and handled normally
		// later.
		log("filteringEvent : " + String.format("%08x", event.getEvt()));
		
		if((event.getEvt() & TDMBControllerObservers.MASK_LAST_EVENT) == TDMBControllerObservers.MASK_LAST_EVENT) {
			event.setEvt(event.getEvt() ^ TDMBControllerObservers.MASK_LAST_EVENT);
			
			if(mDMBScreen.getVisibility() == View.VISIBLE || event.getEvt() == TDMBController.EVT_AIRPLAY_STARTED) {
				// A replayed INIT turns this into a restart: RESTART set and ONCREATE cleared.
				if(event.getEvt() == TDMBController.EVT_INIT) {
					addStartFlag(START_STATUS_RESTART);
					DMBUtil.dmbLog("BackAndGoAot", "START_STATUS_RESTART");
					clearStartFlag(START_STATUS_ONCREATE);
				} 
				else {
					if((event.getEvt() & TDMBControllerObservers.MASK_RADIO_EVENT) == TDMBControllerObservers.MASK_RADIO_EVENT) {
						setCurrentViewState(DMBFrameLayout.VIEWSTATE_AIR_RADIO);
					}

					// Replayed events carry the signal level in arg2.
					Integer ssi = (Integer)event.getArg2();
					if(ssi != null) {
						updateRSSI(ssi);
					}
				}
			}
			else {
				reHandleDmbEvent(event);
				return false;
			}
		}
		
		// Scanning events arriving outside the scanning state switch the view into it, except the
		// cancel event.
		if((event.getEvt() & TDMBControllerObservers.MASK_SCANNING_EVENT) == TDMBControllerObservers.MASK_SCANNING_EVENT) {
			if(getCurViewState() != DMBFrameLayout.VIEWSTATE_SCANNING && event.getEvt() != TDMBController.EVT_CANCEL_CHANNEL_SCAN)	
				startScan();
		}
		
		return true;
	}

	/**
	 * Runs the event again from the screen's queue; its MASK_LAST_EVENT bit is already cleared, so
	 * filteringEvent passes it then.
	 */
	private void reHandleDmbEvent(final DMBEvent event) {
		mDMBScreen.post(new Runnable() { 
		    public void run() { 		    	
		        dmb_event_handler(event);
		    }});
	}

  /**
   * Dispatches controller events by code; a replayed last event by its code without the replay
   * bit, which filteringEvent clears. A null event is ignored. Several cases fall through on
   * purpose: the live-start case for a radio service runs into the DLS case and then the SLS case.
   */
  @Override
  public void dmb_event_handler(DMBEvent evt){
    int msgEvt = 0;

    if(evt != null){
      msgEvt = evt.getEvt();
      log( "[DMBPlayer] evt : " + String.format("%08x", msgEvt));

      // Events are dropped before create and after destroy, and whenever filteringEvent re-posted
      // them.
      if( mActivityStatus == ACTIVITY_NONE || mActivityStatus == ACTIVITY_DESTROY || !filteringEvent(evt) ){
        return;
      }

      int result = evt.getResult();

      switch(evt.getEvt()) {
        case TDMBController.EVT_ANTENNA_NUM_CHANGED:
          // A positive antenna count ends a weak-field period early.
          if(mIsWeakFiledStatus){
            if(((Integer)evt.getArg1()).intValue() > 0){
              mIsWeakFiledStatus = false;
              mDMBScreen.removeCallbacks(mWeakfieldRunnable);
              mDMBScreen.removeCallbacks(mRecWeakfieldRunnable);
              if(mIndicator != null){
                mIndicator.setOutofWeakField();
                mIndicator.setShowRssiIcon(true);
              }
              mWeakRssiLayout.stopBlinkRssi();
            }
          }
          updateRSSI((Integer)evt.getArg1());
          break;

        case TDMBController.EVT_ACTIVE:
          // A failed activation kills the process once it is backgrounded and finishes at once.
          if( result != 0 ){
            log("mController active Failed");
            requestKillProcess(this);
            superFinish();
            break;
          }
          // Debug screens ask the controller for RSSI display.
          if( mDMBScreen.getDebugScreenOn() != DMBUtil.DEBUG_SCREEN_OFF){
            mController.cmdSetDisplayRSSI(1);
          }
          break;

        case TDMBController.EVT_MULTI_CAPTURE:
          if( mDialogCapturePreview != null ){
            // A frame is marked done only while the preview still captures; any failure closes it
            // with RESULT_FAIL.
            if( result == 0 && mDialogCapturePreview.getCaptureState() == DMBDialogCaptureSel.STATUS_ONCAPTURE ){
              mDialogCapturePreview.setCaptureDone((Integer)evt.getArg2());
            }else{
              mDialogCapturePreview.close(DMBDialogCaptureSel.RESULT_FAIL);
            }
          }
          break;

        // EVT_FILEPLAY_READY
        case TDMBController.EVT_FILEPLAY_READY:
          // lock(false) unlocks and returns a file index requested while this one loaded, or -1.
          int nFileindex = mContentsChanger.lock(false);

          // While paused the event is dropped after unlocking.
          if (mActivityStatus == ACTIVITY_PAUSE){
            log("EVT_FILEPLAY_READY return : ACTIVITY_PAUSE");
            return;
          }

          // A newer request replaces this file only while the surface exists; when the screen is
          // not visible pending requests are dropped.
          if( nFileindex != -1 && 
              isExistFlag(START_STATUS_SURFACEVIEW_VISIBLE)){
            playLocalWithIndex(nFileindex, 0, false);
          }

          if( mDMBScreen.getVisibility() != View.VISIBLE){
            mContentsChanger.clear();
          }

          if( result == 0 ){
            // A file opened paused stays paused, otherwise it becomes ready; arg2 gives the total
            // time.
            boolean bOnPlay = (getCurLocalPlayState() == DMBFrameLayout.LOCALPLAY_STATE_REC_PAUSE);
            setCurrentViewLocalState( (bOnPlay)? DMBFrameLayout.LOCALPLAY_STATE_REC_PAUSE : DMBFrameLayout.LOCALPLAY_STATE_REC_READY, bOnPlay);
            getCurView().setLocalPlayTotalTime((Integer)evt.getArg2());
            mPlayerView.setReplayProgressBar();
            setBackLightOnOff(true);
          }else{
            showToast( R.string.tkn_file_play_fail );
            setCurrentViewLocalState( DMBFrameLayout.LOCALPLAY_STATE_REC_DONE, true);
            mDMBScreen.setScreenImage(null);
            mLocalPlayLastTime = 0;
            setBackLightOnOff(false);
          }
          break;

        // EVT_FILEPLAY_STARTED
        case TDMBController.EVT_FILEPLAY_STARTED:
          log("EVT_FILEPLAY_STARTED");
          // The pause thumbnail is single-use: once playback starts it is deleted.
          String filenamethum = DMBUtil.getFileFullPath(this, LOCAL_PAUSE_THUMBNAIL_NAME);
          if( filenamethum != null ){
            File bmptumb = new File(filenamethum);
            if( bmptumb.isFile() ){
              log("dmb_event_handler(EVT_FILEPLAY_STARTED) -> cmdOperateContentsFile");
              DMBUtil.deleteFile(this, LOCAL_PAUSE_THUMBNAIL_NAME);
            }
          }

          if( result == 0 ){
            // arg1 carries the play type; video and audio pick the screen mode.
            if(TDMBController.PLAYTYPE_VIDEO == ((Integer)evt.getArg1()).intValue()){
              mDMBScreen.setVisibleBackgroundLayout (View.INVISIBLE);
              mDMBScreen.setDMBVideoStarted();
            }else if(TDMBController.PLAYTYPE_AUDIO == ((Integer)evt.getArg1()).intValue()){
              mDMBScreen.setVisibleBackgroundLayout (View.INVISIBLE);
              mDMBScreen.setDMBRadioStarted();
            }
            setBackLightOnOff(true);
            setCurrentViewLocalState( DMBFrameLayout.LOCALPLAY_STATE_REC_PLAY, true);
            // A later pause will need a new thumbnail.
            clearStartFlag(START_STATUS_HASTHUMBNAIL);
          }else{
            showToast( R.string.tkn_file_play_fail );
            setCurrentViewLocalState( DMBFrameLayout.LOCALPLAY_STATE_REC_DONE, true);
            mDMBScreen.setScreenImage(null);
            mLocalPlayLastTime = 0;
            setBackLightOnOff(false);
          }
          break;

        case TDMBController.EVT_MOVE:
          // Result 0 resumes play, a move error ends the file, anything else restores the previous
          // state and time.
          switch( result ){
            case 0:
              setCurrentViewLocalState( DMBFrameLayout.LOCALPLAY_STATE_REC_PLAY, true);
              break;
            case TDMBController.RESULT_MOVE_ERROR:
              setCurrentViewLocalState( DMBFrameLayout.LOCALPLAY_STATE_REC_DONE, true);
              mDMBScreen.setScreenImage(null);
              mLocalPlayLastTime = 0;
              setBackLightOnOff(false);
              break;
            default:
              setCurrentViewLocalState( getCurLocalPlayState(), true);
              getCurView().setLocalPlayTime(mLocalPlayLastTime);
              break;
          }
          mDMBScreen.invalidate();
          break;

        case TDMBController.EVT_PROGRPT:
          // Progress is stored even in ready state; the view's time updates only outside ready.
          mLocalPlayLastTime = (Integer)evt.getArg1();
          if( getCurLocalPlayState() != DMBFrameLayout.LOCALPLAY_STATE_REC_READY ){
            getCurView().setLocalPlayTime(mLocalPlayLastTime);
          }
          mDMBScreen.invalidate();
          break;

        case TDMBController.EVT_PAUSE:
          // A successful pause on an unfinished file shows paused; otherwise the state is
          // unchanged.
          setCurrentViewLocalState( (result == 0 && getCurLocalPlayState() != DMBFrameLayout.LOCALPLAY_STATE_REC_DONE) ? DMBFrameLayout.LOCALPLAY_STATE_REC_PAUSE : getCurLocalPlayState(), true);
          break;

        case TDMBController.EVT_RESUME:
          setCurrentViewLocalState( (result == 0) ? DMBFrameLayout.LOCALPLAY_STATE_REC_PLAY : getCurLocalPlayState(), true);
          break;

        case TDMBController.EVT_STOP:
          updateRSSI(-1);
          break;

        case TDMBController.EVT_FILE_PLAY_DONE: {
          // A finished recording shows its thumbnail if one exists, and the stepping controls
          // reflect whether more than one recording exists.
          setCurrentViewLocalState( DMBFrameLayout.LOCALPLAY_STATE_REC_DONE, true);
          String thumbFilePath = DMBUtil.getThumbnailFullPath(this, mDataManager.getFileName(mPlayingIndex));
          File thumbnail = new File(thumbFilePath);
          // show the recorded file's thumbnail only if it exists
          mDMBScreen.setScreenImage(thumbnail.isFile() ? thumbFilePath : null);
          mLocalPlayLastTime = 0;
          setBackLightOnOff(false);

          boolean ctrlKeyEnabled = (mDataManager.getRecordContentsCount() > 1);
          if( mViewflipper.getDisplayedChild() == DMBWdgViewFlipper.VIEW_CHLIST ){
            mChannelView.setLocalCtrlKeyEnabled(ctrlKeyEnabled);
          }else if( mViewflipper.getDisplayedChild() == DMBWdgViewFlipper.VIEW_PLAYER ){
            mPlayerView.setChannelInfoPopBtnState(mDataManager.getRecordContentsCount());
          }
          break;
        }

        // EVT_GET_NATIVE_SETUP_RESULT
        case TDMBController.EVT_GET_NATIVE_SETUP_RESULT:
          log("TDMBController.EVT_GET_NATIVE_SETUP_RESULT : " + result);
          // A positive result shows the failure toast and finishes from the screen's queue.
          if(result > 0){
            showToast( R.string.tkn_tdmb_start_fail_with_dmbpro );
            mDMBScreen.post(mFinishRunnable);
          }
          break;

        // EVT_USBANT_CHECK
        case TDMBController.EVT_USBANT_CHECK:
          log("TDMBController.EVT_USBANT_CHECK : " + result);
          break;

        // CHANGE_DMBAOT
        case TDMBController.EVT_REGISTERED_ANOTHER_OBSERVER:
          // Another observer took the controller: a running recording is stopped or cancelled with
          // exit params, else this activity unregisters at once; then CHANGE_DMBAOT is broadcast
          // and the activity finishes for real.
          mRegisteredAnotherObserver = true;
          if( !requestFinishOnRecording() ){
            mController.unRegisterObserver(this);
          }
          mDMBScreen.stopLoadingImg();
          mDMBScreen.post(new Runnable(){
            public void run(){
              log("CHANGE_DMBAOT");
              Intent i = new Intent("android.intent.action.CHANGE_DMBAOT");
              sendBroadcast(i);
              mAlarmManager.cancel(mIdleIntent);
              mDMBScreen.removeCallbacks(mWeakfieldRunnable);
              mDMBScreen.removeCallbacks(mRecWeakfieldRunnable);
              superFinish();
            }
          });
          break;

        // EVT_ERROR_NOTIFY
        case TDMBController.EVT_ERROR_NOTIFY:
          Window myWindow = getWindow();
          if( myWindow != null){
            // Without a focused view the process is killed once backgrounded and finish is
            // requested; otherwise a 1.8-second dialog does the same on dismissal.
            if (myWindow.getCurrentFocus() == null) {
              log("EVT_ERROR_NOTIFY Current window focus is null");

              requestKillProcess(this);
              finish();
            }
            else {
              mErrorInfoDialog = DMBDialog.createInfoDialog(this,  R.string.tkn_tdmb_start_fail, 1800, mDialogKeyListner);
              mErrorInfoDialog.setOnDismissListener(new DMBDialog.onDismissListener(){
                @Override
                public void onDismiss(int nTypedKEY){
                  mDMBScreen.setExit(true);
                  mDMBScreen.removeCallbacks(mWeakfieldRunnable);
                  mDMBScreen.removeCallbacks(mRecWeakfieldRunnable);
                  mAlarmManager.cancel(mIdleIntent);
                  requestKillProcess(DMBPlayer.this);    
                  superFinish();
                }
              });
            }
          }    
          break;

        case TDMBController.EVT_INIT:
          // A failed init kills the process once backgrounded and finishes; either way weak-field
          // state resets.
          if( result != 0){
            log("mController Init Failed");
            requestKillProcess(this);
            superFinish();
          }else{
            if( mDMBScreen.getDebugScreenOn() != DMBUtil.DEBUG_SCREEN_OFF){
              mController.cmdSetDisplayRSSI(1);
            }
          }
          mIsWeakFiledStatus = false;
          if(mWeakRssiLayout.isBlinking()){
            mWeakRssiLayout.stopBlinkRssi(); 
          }
          break;

        case TDMBController.EVT_REVIVE_CONTROLLER:
          // The revived controller is obtained with -1 instead of a channel ID; after post-create
          // the last channel is played again.
          mController = TDMBController.getInstance(this,-1);
          if(mActivityStatus > ACTIVITY_POST_CREATE){
            playAirWithChannel(mDataManager.getLastChannelIndex());
          }
          break;

        case TDMBController.EVT_REREG_OBSERVER:
          // The controller asks this activity to register again.
          mController.registerObserver(this);
          break;

        case TDMBController.EVT_CHINFO_CHANGED:
          // Channel data changed: the rescan prompt opens (unless recording) and the current
          // channel is stored as last.
          openChannelInfoChangedDialog();
          mDataManager.setLastChannelName(mPlayingIndex);
          break;

        case TDMBController.EVT_INACTIVE: {
          // Air is off: level cleared, screen may sleep, and a local file waiting for the
          // inactivation in playLocalWithIndex is played.
          updateRSSI(-1);
          setBackLightOnOff(false);
          int nNextFileindex = mContentsChanger.lock(false);
          if( nNextFileindex != -1 && isExistFlag(START_STATUS_SURFACEVIEW_VISIBLE) ){
            playLocalWithIndex(nNextFileindex, 0, false);
          }
          if( !isExistFlag(START_STATUS_SURFACEVIEW_VISIBLE) ){
            mContentsChanger.clear();
          }
          setMute(false);
          break;
        }

        // EVT_AIRPLAY_READY
        case TDMBController.EVT_AIRPLAY_READY:
          // Unlocks channel changes and takes any channel requested meanwhile, or -1.
          int nChindex = mChannelChanger.lock(false);

          log( "[EVT_AIRPLAY_READY] : " + result + " startStatus : " + mStartStatus );

          // While paused or showing an image, the event is ignored after unlocking.
          if( mActivityStatus == ACTIVITY_PAUSE ||
              getCurViewState() == DMBFrameLayout.VIEWSTATE_CAP ){

            log("EVT_AIRPLAY_READY return : ACTIVITY_PAUSE");
            return;
          }

          if( nChindex != -1 && 
              isExistFlag(START_STATUS_SURFACEVIEW_VISIBLE)){
            playAirWithChannel(nChindex);
          }

          if( getCurViewState() != DMBFrameLayout.VIEWSTATE_SCANNING){
            mDMBScreen.setLoadingImgStart();
          }

          // Channel information errors open the rescan prompt; other nonzero results show a
          // play-failure toast.
          if ( result == TDMBController.RESULT_CHINFO_CHECK_FAIL || 
              result == TDMBController.RESULT_CHINFO_READ_FAIL || 
              result == TDMBController.RESULT_CHINFO_INDEX_OVERFLOW || 
              result == TDMBController.RESULT_CHINFO_ERROR
              ){
            openChannelInfoChangedDialog();
            updateRSSI(-1);
          } else if (result == 0) {
            updateRSSI(0);
          } else {
            showToast(R.string.tkn_ch_play_fail);
          }

          // Without a surface, pending channel requests are dropped.
          if( !isExistFlag(START_STATUS_SURFACEVIEW_VISIBLE)  ){
            mChannelChanger.clear();
          }

          mIsWeakFiledStatus = false;
          if(mWeakRssiLayout.isBlinking()){
            mWeakRssiLayout.stopBlinkRssi(); 
          }
          break;

        // EVT_AIRPLAY_STARTED
        case TDMBController.EVT_AIRPLAY_STARTED:
          log( "==================================    EVT_AIRPLAY_STARTED    ==================================");

          mIsWeakFiledStatus = false;
          if(mWeakRssiLayout.isBlinking()){
            mWeakRssiLayout.stopBlinkRssi(); 
          }

          // arg1 carries the play type; for audio the user param carries the DLS and SLS data.
          if( result == 0 ){
            if( mDMBScreen.getDebugScreenOn() != DMBUtil.DEBUG_SCREEN_OFF){
              Sky_access_nand skyAccessnand = new Sky_access_nand();
              skyAccessnand.Access_nand_int_value(268464129, 27, 1);
            }
            if(TDMBController.PLAYTYPE_VIDEO == ((Integer)evt.getArg1()).intValue() ){
              mDMBScreen.setVisibleBackgroundLayout (View.INVISIBLE);
              mDMBScreen.setDMBVideoStarted();
            }else if(TDMBController.PLAYTYPE_AUDIO == ((Integer)evt.getArg1()).intValue() ){
              DMBRadioInfo dmbinfo = (DMBRadioInfo) evt.getUserParam();
              if(dmbinfo != null){
                mDMBScreen.setVisibleBackgroundLayout (View.INVISIBLE);
                setRadioInfo(dmbinfo);
              }

              // Without SLS data the plain radio screen is shown.
              if( dmbinfo == null || !dmbinfo.hasSlsData()){
                mDMBScreen.setVisibleBackgroundLayout (View.INVISIBLE);
                mDMBScreen.setDMBRadioStarted();
              }
            }
            mDataManager.setLastChannelName(mPlayingIndex);
            setBackLightOnOff(true);
            // Video ends here; a successful audio start falls through into the DLS and SLS cases
            // with the same user param.
            if(TDMBController.PLAYTYPE_AUDIO != ((Integer)evt.getArg1()).intValue()){
              break;
            }
            // a radio service goes on with the DLS and SLS handling below
          }
          else if (result == TDMBController.RESULT_CHINFO_CHECK_FAIL || 
              result == TDMBController.RESULT_CHINFO_READ_FAIL || 
              result == TDMBController.RESULT_CHINFO_INDEX_OVERFLOW || 
              result == TDMBController.RESULT_CHINFO_ERROR
              ){
            openChannelInfoChangedDialog();
            mDataManager.setLastChannelName(mPlayingIndex);
            updateRSSI(-1);
            break;
          } else {
            showToast(R.string.tkn_ch_play_fail);
            break;
          }

        // EVT_DLS_INFO
        case TDMBController.EVT_DLS_INFO:
          // The user param carries the DLS text; the SLS case follows when SLS data is present.
          DMBRadioInfo dmbRadioInfo = (DMBRadioInfo)evt.getUserParam();
          if (dmbRadioInfo == null) 
            break;

          int dls_char_set = dmbRadioInfo.getDlsType();
          int dls_info_size = dmbRadioInfo.getDlsLength();
          byte[] dls_info = dmbRadioInfo.getDlsData();

          // The size must fall within the array; a trailing tab at the last counted byte is
          // replaced by 0.
          if (dls_info != null) {
            // a trailing tab byte is cleared
            if (dls_info_size > 0 && dls_info_size <= dls_info.length
                && dls_info[dls_info_size - 1] == DMBWdgTextView.DLS_CHAR_TAB) {
              dls_info[dls_info_size - 1] = 0x00;
            }

            try {
              String strEncode = "";

              // Character sets 4 and 6 map to their own encoding; the others are read as Latin.
              // Any decoding failure is logged and the DLS text is left as it was.
              switch (dls_char_set) {
                case DMBWdgTextView.DLS_CHARSET_UNICODE:
                  strEncode = ENCODING_UTF16;
                  break;
                case DMBWdgTextView.DLS_CHARSET_KSC5601:
                  strEncode = ENCODING_KSC5601;
                  break;
                default:
                  strEncode = "ISO-8859-1";
                  break;
              }
              mDMBScreen.setDLSInfo(new String(dls_info, strEncode));
            } catch (Exception e) {
              logE("EVT_DLS_INFO - Exception : " + e.getMessage());
            }   
          }

          // With SLS data the code falls through to decode the slide image.
          if( !dmbRadioInfo.hasSlsData() ) 
            break;

        // EVT_SLS_INFO
        case TDMBController.EVT_SLS_INFO:
          DMBRadioInfo dmbSlsInfo = (DMBRadioInfo)evt.getUserParam();
          if (dmbSlsInfo != null) {
            try {
              mDMBScreen.setSLSBitmap(BitmapFactory.decodeByteArray(dmbSlsInfo.getSlsData(), 0, dmbSlsInfo.getSlsLength()));
            } catch (Exception e) {
              logE("EVT_SLS_INFO - Exception" + e.getMessage());
            }
          }
          break;

        // Progress is drawn only while scanning.
        case TDMBController.EVT_CHANNEL_SCAN_PROGRESS:
          if( getCurViewState() == DMBFrameLayout.VIEWSTATE_SCANNING){
            mDMBScreen.setScanReport(result, mDataManager.getScanArea());
          }
          break;

        case TDMBController.EVT_CHANNEL_SCAN_DONE:
          // The result is committed from the screen's queue, after this event returns.
          final TDMBChannels channelInfo = (TDMBChannels)evt.getArg1();
          mDMBScreen.post(new Runnable(){
            public void run(){
              onChannelScanDone(channelInfo);
            }
          });
          break;

        // EVT_CANCEL_CHANNEL_SCAN
        case TDMBController.EVT_CANCEL_CHANNEL_SCAN:
          log("EVT_CANCEL_CHANNEL_SCAN" + mPlayingIndex );

          // Cancelling restores the channel data saved before the scan.
          mDataManager.restoreChannelData();

          mDMBScreen.setScanInit(mDataManager.getScanArea());

          // With no channels the index becomes -1 and the screen goes idle; otherwise the last
          // channel plays before pause, or after pause only the view state and info are restored.
          if( mDataManager.getChannelCount() == 0 ){
            mPlayingIndex = -1;
            mDataManager.setLastChannelName(mPlayingIndex);
            mDMBScreen.setClearScreen();
            setCurrentViewState( DMBFrameLayout.VIEWSTATE_NONE );
            setBackLightOnOff(false);
          }else{   
            mPlayingIndex = mDataManager.getLastChannelIndex();

            if( mActivityStatus < ACTIVITY_PAUSE ){
              mChannelChanger.lock(false);
              playAirWithChannel(mPlayingIndex);
            }else if( mPlayingIndex >= 0 ){
              setCurrentViewState( (mDataManager.getChType(mPlayingIndex) == DMBChannel.CHTYPE_AUDIO)? DMBFrameLayout.VIEWSTATE_AIR_RADIO : DMBFrameLayout.VIEWSTATE_AIR );
              updateChInfoUI();
            }
            mChannelView.setChannelListSelection(mPlayingIndex);
          }
          restoreOptionMenuItems();
          break;

        case TDMBController.EVT_EXIT:
          // Only the exit requested by this instance's cmdExit finishes it.
          if(evt.getUserParam() == this){
            setBackLightOnOff(false);
            superFinish();  
          }
          break;

        // EVT_CHANNEL_INFO
        case TDMBController.EVT_CHANNEL_INFO:
          TDMBChannels ScanInfo = (TDMBChannels)evt.getArg1();
          Integer  ProgressInfo = (Integer)evt.getArg2();

          log("[EVT_CHANNEL_INFO] - " + ScanInfo + " ProgressInfo[" +ProgressInfo + "]");
          // During a scan a positive progress value is drawn and the found channels are appended.
          if( ProgressInfo != null && ProgressInfo > 0){
            mDMBScreen.setScanReport(ProgressInfo, mDataManager.getScanArea());
          }

          if( mDataManager != null ){
            mDataManager.appendScanningChannelData(ScanInfo);
          }
          break;

        case TDMBController.EVT_RECORD:
          // A failed record start shows a type-specific failure toast and turns the recording UI
          // off.
          if( result != 0 ){
            int nToastMsgResID = -1;
            switch( mDataManager.getChType(mPlayingIndex) ){
              case DMBChannel.CHTYPE_AUDIO:
                nToastMsgResID = R.string.tkn_msgbox_fail_tvradio;
                break;
              case DMBChannel.CHTYPE_VIDEO:
              case DMBChannel.CHTYPE_VRADIO:
                nToastMsgResID = R.string.tkn_msgbox_fail_tvrec;
                break;
            }
            showToast(nToastMsgResID);
            setRecordUI(false);
          }
          break;

        case TDMBController.EVT_STOP_RECORD:
          // Success writes the recording to the database as audio or video, by channel type.
          setRecordUI(false);
          if( result == 0 ){
            int nToastMsgResID = -1;
            int nFileType = 0;

            switch( mDataManager.getChType(mPlayingIndex) ){
              case DMBChannel.CHTYPE_AUDIO:
                nFileType =  DMBContent.FILETYPE_AUDIO;
                nToastMsgResID = R.string.tkn_msgbox_saved3;
                break;
              case DMBChannel.CHTYPE_VRADIO:
              case DMBChannel.CHTYPE_VIDEO:
                nFileType =  DMBContent.FILETYPE_VIDEO;
                nToastMsgResID = R.string.tkn_msgbox_saved2;
                break;
            }

            mDataManager.writeDMBFileDMB( new DMBContent(mRecordFilePath, nFileType));
            showToast( nToastMsgResID );

          }else{
            int nToastMsgResID = -1;
            switch( mDataManager.getChType(mPlayingIndex) ){
              case DMBChannel.CHTYPE_AUDIO:
                nToastMsgResID = R.string.tkn_msgbox_fail_tvradio;
                break;
              case DMBChannel.CHTYPE_VRADIO:
              case DMBChannel.CHTYPE_VIDEO:
                nToastMsgResID = R.string.tkn_msgbox_fail_tvrec;
                break;
            }
            showToast(nToastMsgResID);
          }

          // User param 1 means exit after stop: unregister if another observer holds the
          // controller, else finish.
          if( evt.getUserParam() != null && ((Integer)evt.getUserParam()).intValue() == CNTL_RECSTOP_ANDEXIT_WITHPOP){
            log("UserParam - [CNTL_RECSTOP_ANDEXIT_WITHPOP]");
            if(mRegisteredAnotherObserver){
              log("UserParam - unregister observer" );
              mController.unRegisterObserver(this);        
            }else{
              log("finish" );
              finish();
            }
          }
          break;

        // EVT_CAPTURE
        case TDMBController.EVT_CAPTURE:
          log("EVT_CAPTURE - mIsCaptureThumbnail[" + mIsCaptureThumbnail + "]");

          // A pause-thumbnail capture only sets the flag; if another observer took over, the
          // activity then unregisters and finishes.
          if( mIsCaptureThumbnail ){
            if(result == 0){
              addStartFlag(START_STATUS_HASTHUMBNAIL);
            }

            mIsCaptureThumbnail = false;

            if(mRegisteredAnotherObserver){
              mController.unRegisterObserver(this);
              superFinish();
            }
            return;
          }

          // A successful user capture is stored and reported as saved.
          int nToastMsgResID = R.string.tkn_msgbox_fail_capture;
          if( result == 0 ) {
            mDataManager.writeDMBFileDMB( new DMBContent(mCaptureFileName, DMBContent.FILETYPE_IMAGE));
            nToastMsgResID = R.string.tkn_msgbox_saved1;
          }

          showToast( nToastMsgResID );
          break;

        case TDMBController.EVT_WEAK_ELEC_FIELD:
          // First weak-field event: blink, hide the level icon, arm the three-minute stop timer,
          // and the four-second recording timer while recording.
          if(!mIsWeakFiledStatus){
            if(mIndicator != null){
              mIndicator.setWeakField();
              mIndicator.setShowRssiIcon(false);

              mIndicator.setRecordingWeakVisibility(true);
            }

            mWeakRssiLayout.startBlinkRssi();
            resetTimer(mWeakfieldRunnable, (3*60)*1000);

            if(isRecording()){
              resetTimer(mRecWeakfieldRunnable, 4000);
            }

            updateRSSI(0);
            mIsWeakFiledStatus = true;
          }
          break;

        case TDMBController.EVT_OUT_OF_WEAK_ELEC_FIELD:
          // Field recovered: weak-field timers and indicators are cleared.
          mIsWeakFiledStatus = false;
          mDMBScreen.removeCallbacks(mWeakfieldRunnable);
          mDMBScreen.removeCallbacks(mRecWeakfieldRunnable);
          if(mIndicator != null){
            mIndicator.setOutofWeakField();
            mIndicator.setShowRssiIcon(true);

            mIndicator.setRecordingWeakVisibility(false);
          }
          mWeakRssiLayout.stopBlinkRssi(); 
          break;

        case TDMBController.EVT_RECORD_COMPLETE:
          // A recording that ended by itself is saved only after at least MIN_RECORDTIME of play
          // with result 0 or RESULT_RECPLAY_ERROR: 5000 ms with result 0 saves and says saved,
          // 2000 ms always reports failure.
          mDMBScreen.removeCallbacks(mRecWeakfieldRunnable);
          int nFileType = 0;
          boolean bStoppedByWeakField = false;
          nToastMsgResID = -1;

          switch( mDataManager.getChType(mPlayingIndex) ){
            case DMBChannel.CHTYPE_AUDIO:
              nFileType =  DMBContent.FILETYPE_AUDIO;
              nToastMsgResID = R.string.tkn_msgbox_fail_tvradio;
              if( mIndicator.getRecordTimeInPlay() >= MIN_RECORDTIME){
                switch( result ){
                  case 0:
                    nToastMsgResID = R.string.tkn_msgbox_saved3;
                    bStoppedByWeakField = true;
                    break;
                  case TDMBController.RESULT_RECPLAY_ERROR:
                    nToastMsgResID = R.string.tkn_arec_stop_weak;
                    bStoppedByWeakField = true;
                    break;
                }   
              }
              break;
            case DMBChannel.CHTYPE_VRADIO:
            case DMBChannel.CHTYPE_VIDEO:
              nFileType =  DMBContent.FILETYPE_VIDEO;
              nToastMsgResID = R.string.tkn_msgbox_fail_tvrec;
              if( mIndicator.getRecordTimeInPlay() >= MIN_RECORDTIME){
                switch( result ){
                  case 0:
                    nToastMsgResID = R.string.tkn_msgbox_saved2;
                    bStoppedByWeakField = true;
                    break;
                  case TDMBController.RESULT_RECPLAY_ERROR:
                    nToastMsgResID = R.string.tkn_vrec_stop_weak;
                    bStoppedByWeakField = true;
                    break;
                }   
              }
              break;
          }

          if( bStoppedByWeakField ){
            mDataManager.writeDMBFileDMB( new DMBContent(mRecordFilePath, nFileType));
          }

          showToast( nToastMsgResID );
          setRecordUI(false);
          break;

        case TDMBController.EVT_CANCEL_RECORD:
          // Cancel deletes the thumbnail and its bitmap; the toast shows for a cancel with no user
          // param or with param 3.
          deleteThumbnail(false);

          if (mBitmapThumbnail != null){
            log("DMBPLAYER RECYCLE RECORD CANCEL THUMB RESULT: " + mBitmapThumbnail);
            mBitmapThumbnail.recycle();
          }
          mBitmapThumbnail = null;
          setRecordUI(false);
          nToastMsgResID = 0;
          switch( mDataManager.getChType(mPlayingIndex) ){
            case DMBChannel.CHTYPE_AUDIO:  
              if( evt.getUserParam() == null || ((Integer)evt.getUserParam()).intValue() == CNTL_RECCANCEL_ANDEXIT_WITHPOP ){
                nToastMsgResID = R.string.tkn_msgbox_tvradio_cancel;
              }
              break;
            case DMBChannel.CHTYPE_VRADIO:
            case DMBChannel.CHTYPE_VIDEO:
              if( evt.getUserParam() == null || ((Integer)evt.getUserParam()).intValue() == CNTL_RECCANCEL_ANDEXIT_WITHPOP ){
                nToastMsgResID = R.string.tkn_msgbox_tvrec_cancel;
              }
              break;
          }

          if( nToastMsgResID != 0 ){
            showToast(nToastMsgResID);
          }

          // User param 3 asks to exit after the recording is cancelled, as 1 does after a stop.
          if(mRegisteredAnotherObserver){
            // After another observer takes over, only unregistering happens.
            mController.unRegisterObserver(this);
          }else if( evt.getUserParam() != null && ((Integer)evt.getUserParam()).intValue() == CNTL_RECCANCEL_ANDEXIT_WITHPOP ){
            finish();
          }
          break;

        case TDMBController.EVT_RSSI_INFO:
          // Debug signal details are drawn on the screen.
          TdmbPlayer.TDMBRSSIInfo rssiInfo = (TdmbPlayer.TDMBRSSIInfo) evt.getArg1();
          mDMBScreen.setDebugText(rssiInfo.GetSNR(), 
              rssiInfo.GetPCBER(), 
              rssiInfo.GetRSBER(), 
              rssiInfo.GetRSSI());
          break;

        case TDMBController.EVT_ERROR_PAUSE_SCENE:
          // During local play a paused-scene error removes the shown image.
          if( isPlayLocal()){
            mDMBScreen.setScreenImage(null);
          }
          break;

        default:
          break;
      }    
    }
  }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Only the video holder, in a visible window, sets the surface flag and is handed to the
        // controller.
        if((holder != null) && holder.equals(mDMBScreen.getVideoHolder()) && mDMBScreen.getWindowVisibility() == View.VISIBLE) {
            addStartFlag(START_STATUS_SURFACEVIEW_VISIBLE);
            log("surfaceCreated : " + holder +" VISIBILITY : " + mDMBScreen.getWindowVisibility());
            log("surfaceCreated()->cmdSetVideoDisplay");
            mController.cmdSetVideoDisplay(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        log("surfaceDestroyed : " + mPlayingIndex);
    }

    @Override
    public void onCapture() {
        // While mIsFinishedForGoToAot is set, the call only clears that flag and captures nothing.
        // Otherwise capture needs channels, a video source and free space.
        if(mIsFinishedForGoToAot) {
            mIsFinishedForGoToAot = false;
            return;
        }
        else if(mDialogPlayList != null) {
            log("mDialogPlayList is not NULL");
            return;
        }
        else if(mDataManager.getChannelCount() <= 0 ) {
            showToast(R.string.tkn_msgbox_noch);
            return;
        }
        else if( (isPlayAir() && mDataManager.getChType(mPlayingIndex) == DMBChannel.CHTYPE_AUDIO)
                || (!isPlayAir() && mDataManager.getContentsType(mPlayingIndex) == DMBContent.FILETYPE_AUDIO) ) {
            showToast(R.string.tkn_msgbox_disable_capture);
            return;
        }
        else if(getStorageAvailable() < 0) {
            showToast(R.string.tkn_msgbox_lowspace);
            return;
        }

        // The preview dialog supplies the file paths; if the burst command fails the dialog is
        // dropped unshown.
        if ( mDialogCapturePreview == null ) {

            mDialogCapturePreview = new DMBDialogCaptureSel(this);

            ArrayList<String> CurCapPathList = mDialogCapturePreview.getCaptureFilePathList();
            int result = mController.cmdMultiCapture(CurCapPathList, true, 320, 240, MULTICAPTURE_DELAYTIME);
            if ( result == TDMBController.RET_CNTL_OK ) {
                log("onPlayerCapture -> cmdMultiCapture");
                showMultiCapturePreview();
            }
            else {
                showToast(R.string.tkn_msgbox_disable_capture);
                mDialogCapturePreview = null;
            }
        }
    }

    private void updateDeleteOptionMenu() {
        // With contents, delete shows on the channel list when not scanning and not in delete
        // mode, and on the player only for local files.
        if (mOptionMenu == null) {
            return;
        }
        int nCount = 0;
        boolean bShowDelete = false;
        nCount = mDataManager.getContentsCount();
        if (nCount >= 1) {
            if (mViewflipper.getDisplayedChild() == DMBWdgViewFlipper.VIEW_CHLIST) {
                bShowDelete = (getCurViewState() != DMBFrameLayout.VIEWSTATE_SCANNING) && !mChannelView.isDeleteMode();
            } else {
                bShowDelete = isPlayLocal();
            }
        }
        mOptionMenu.findItem(R.id.optionmenu_delete_contents).setVisible(bShowDelete);
    }

    private void restoreOptionMenuItems() {
        // Undoes the scan-time menu changes.
        if ( mOptionMenu != null ) {
            mOptionMenu.findItem(R.id.optionmenu_channelscan).setTitle(getResources().getString(R.string.tkn_chscan));
            mOptionMenu.findItem(R.id.optionmenu_scanarea).setVisible(true);
            updateDeleteOptionMenu();
        }
    }

    // Shows the unlock hint after five touches within ten seconds
    private void checkHoldMessage() {
        // The first touch arms the ten-second reset; the fifth shows the hint and starts over.
        mTouchDownCount++;
        if(mTouchDownCount == 1) {
            mDMBScreen.postDelayed(mHoldRunnable, 10*1000);
        }
        if(mTouchDownCount == 5) {
            showToast(R.string.tkn_msgbox_disable_unlock);
            mDMBScreen.removeCallbacks(mHoldRunnable);
            mTouchDownCount = 0;
        }
    }

    private boolean changeChannel(boolean bNext) {
        // Refuses while a delete prompt is open; otherwise steps air channels or local files by
        // getNextIndex and returns the play helper's result, false when there is no next index.
        boolean result = false;
        if(mDialogDeleteConfirm != null) {
            logE("Do not change file index by delete confirm popup");
        }
        else {
            int nChangedIdx = getNextIndex(bNext);
            if( nChangedIdx >= 0) {
                if(isPlayAir())
                    result = playAirWithChannel(nChangedIdx);
                else
                    result = playLocalWithIndex(nChangedIdx, 0, false);
            }
        }
        return result;
    }

    private int getNextIndex(boolean bNext) {
        // Needs at least two items. Air wraps: of 5 channels, next from 4 gives 0 and previous
        // from 0 gives 4. Local stepping is left to the data manager.
        boolean bAir = isPlayAir();
        int nItemNum = (bAir)? mDataManager.getChannelCount():mDataManager.getContentsTypeCount(mPlayingIndex);
        if(nItemNum < 2)
            return -1;
        int nPlayIdx = mPlayingIndex;
        if(bAir) {
            nPlayIdx = (bNext)? (nPlayIdx+1):(nPlayIdx-1);
            if(nPlayIdx >= nItemNum)
                nPlayIdx = 0;
            else if(nPlayIdx < 0)
                nPlayIdx = nItemNum -1;
        }
        else {
            nPlayIdx = mDataManager.getContentStepIndex(bNext, mPlayingIndex);
        }
        return nPlayIdx;
    }

    private boolean checkBlueToothA2dp() {
        // Fetches the audio service if it is not yet set.
        if(mAudioManager == null)
            mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

        log("isBluetoothA2dpOn : " + mAudioManager.isBluetoothA2dpOn());
        return mAudioManager.isBluetoothA2dpOn();
    }

    public void setCurrentVolumeIcon(boolean bOnOff) {
        // The player and channel list show the volume icon state, and the screen mirrors it.
        DMBFrameLayout currentView = getCurView();
        if(currentView instanceof MainLayoutPlayer) {
            ((MainLayoutPlayer)currentView).setVolumeIconControl(bOnOff);
        }
        else if(currentView instanceof MainLayoutChList) {
            ((MainLayoutChList)currentView).setVolumeIconControl(bOnOff);
        }

        mDMBScreen.setVolumeDisplay(bOnOff);
    }

    public void setCurrentCallStateView(int callstate) {
        // Ringing hides the volume icon; any other state shows it.
        if(callstate == TelephonyManager.CALL_STATE_RINGING)
            setCurrentVolumeIcon(false);
        else
            setCurrentVolumeIcon(true);
    }

    @Override
    public void onPlayerNext() {
        changeChannel(true);
    }

    @Override
    public void onPlayerPrev() {
        changeChannel(false);
    }

    @Override
    public void onPlayerChPopup() {
        log("OnPlayerChPopup");

        // The playlist opens only from the player, with items, when not recording and with no
        // playlist or delete prompt open. It starts on the playing channel or file, else on files
        // when any exist, and opens in local mode for recorded files.
        if(isRecording()) {
            logE("Recording!!!!");
            return ;
        }
        else if(mDataManager.getContentsCount() <= 0 && mDataManager.getChannelCount() <= 0) {
            log("popup item is 0");
            return;
        }
        else if(mDialogPlayList != null) {
            log("mDialogPlayList is not NULL");
            return;
        }
        else if(mDialogDeleteConfirm != null) {
            log("mDialogDeleteConfirm is not NULL");
            return;
        }
        else if(mViewflipper.getDisplayedChild() == DMBWdgViewFlipper.VIEW_CHLIST) {
            log("mViewflipper.getDisplayedChild() == 1");
            return;
        }
        mDialogPlayList = new DMBDialogPlaylList(this);
        mDialogPlayList.setChannelList(mDataManager.getChannelList());
        mDialogPlayList.setContentsList(mDataManager.getContentsList());

        if(isPlayAir()) {
            mDialogPlayList.setCurrentChannel(mPlayingIndex);
        }
        else if(isPlayLocal()) {
            mDialogPlayList.setCurrentFile(mPlayingIndex);
        }
        else {
            if(mDataManager.getContentsCount() > 0)
                mDialogPlayList.setTab(DMBDialogPlaylList.TAB_IDX_FILELIST);
        }

        mDialogPlayList.setCFListPopListener(new DMBDialogPlaylList.ICFListPopListener() {

            @Override
            public void onPopItemSelectedEvent(int nEvent, int nIndex) {
                switch (nEvent) {
                case DMBDialogPlaylList.EVT_SELECT_CHANNEL:
                    playAirWithChannel(nIndex);
                    break;
                case DMBDialogPlaylList.EVT_SELECT_RECFILE:
                    playLocalWithIndex(nIndex, 0, false);
                    break;
                }
                // Any selection frees the playlist field.
                mDialogPlayList = null;
            }

            @Override
            public boolean isSection(int nPosition) {
                return mDataManager.isSection(nPosition);
            }

        });

        mDialogPlayList.setKeyListener(mDialogKeyListner);
        mDialogPlayList.show((getCurViewState() == DMBFrameLayout.VIEWSTATE_REC || getCurViewState() == DMBFrameLayout.VIEWSTATE_REC_RADIO)?true:false);
    }

    public void onPlayerSettingDialog() {
        // Opens once; brightness changes in the dialog apply and are stored as they happen.
        if ( mDialogConfig == null ) {
            mDialogConfig = new DMBDialogSettings(this, mDataManager.getBrightness());
            mDialogConfig.setKeyListener(mDialogKeyListner);
            mDialogConfig.setDialogSettingEventInterface(new DMBDialogSettings.IDialogSettingEventInterface() {
                @Override
                public void onDismiss(int dismissKey) {
                    mDialogConfig = null;
                }

                @Override
                public void onBrightnessChanged(int nBrightness) {
                    changeBrightness(nBrightness);
                }
            });
            mDialogConfig.show();
        }
    }

    private Bitmap decodeBitmap(String strPath) {
        // Sample size 2 decodes at half width and height, a quarter of the pixels.
        BitmapFactory.Options option = new BitmapFactory.Options();
        option.inSampleSize = 2;
        return BitmapFactory.decodeFile(strPath, option);
    }

    private void resetTimer(Runnable runnable, int nTime) {
        // Re-arms a timer from now, dropping any earlier posting.
        mDMBScreen.removeCallbacks(runnable);
        mDMBScreen.postDelayed(runnable, nTime);
    }

    private void deleteThumbnail(boolean bDecodeThumbnail) {
        // Deletes the recording thumbnail file, optionally decoding it first into
        // mBitmapThumbnail, and forgets the path either way.
        if(mThumbnailFilePath != null) {
            log("mThumbnailFilePath : " + mThumbnailFilePath);
            File thumbFile = new File(mThumbnailFilePath);
            if(thumbFile.exists()) {
                if(bDecodeThumbnail)
                    mBitmapThumbnail = decodeBitmap(mThumbnailFilePath);
                DMBUtil.deleteFile(this, mThumbnailFilePath);
            }
            mThumbnailFilePath = null;
        }
    }

    @Override
    public void onPlayerGoChannelList() {
        // Switches to the channel list; rear touch goes to focus mode if the list has focus.
        log("OnPlayerGoChannelList");
        changeCurrentView(DMBWdgViewFlipper.VIEW_CHLIST);

        if(mChannelView.hasWindowFocus())
            setRearTouchGestureMode(DMBUtil.TOUCH_MODE_FOCUS);
    }

    @Override
    public void onVolume() {
        // Opens at the current music volume.
        openVolumeDialog(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Override
    public void goAot() {
        // Refused while DMBUtil.checkRMS reports connected. Otherwise mIsFinishedForGoToAot is set
        // before AOT starts, so finish and turnOffModule leave the controller alone; while a
        // capture preview is open AOT is not started but the flag stays set.
        if( DMBUtil.checkRMS(this, "connected")){
            showToast(R.string.tkn_cannot_run_aot_incall);
        }else{
            mDMBScreen.stopLoadingImg();
            mDMBScreen.post(new Runnable() {
                public void run() {
                    mIsFinishedForGoToAot = true;
                    if ( mDialogCapturePreview == null ) {
                        AlwaysOnTopManager aotManager = (AlwaysOnTopManager) getSystemService(DMBUtil.SERVICE_AOT);
                        aotManager.startAlwaysOnTop(DMBUtil.AOT_TDMB);
                    }
                }});
        }
    }

    @Override
    public void onRecord() {
        // Toggles recording; stopping saves unless too short.
        if(!mIndicator.isRecording())
            startRecording();
        else
            stopRecord(true);
    }

    @Override
    public void onRecFileStop() {
        setLocalPlayerStop();
    }

    @Override
    public void onLocalPlayerDeleteCurFile() {
        // Asks to delete the playing file, only from the player in local play, with no playlist or
        // delete prompt open.
        if(mDialogDeleteConfirm != null) {
            log("mDialogDeleteConfirm is not NULL");
            return;
        }
        else if(mDialogPlayList != null) {
            log("mDialogPlayList is not NULL");
            return;
        }
        else if(isPlayAir()) {
            log("play air !!! return!!!!!!!");
            return;
        }
        else if(mViewflipper.getDisplayedChild() == DMBWdgViewFlipper.VIEW_CHLIST) {
            log("mViewflipper.getDisplayedChild() == 1");
            return;
        }

        mDialogDeleteConfirm = new DMBDialog(this);
        mDialogDeleteConfirm.setTitle(mDataManager.getDisplayName(mPlayingIndex));
        mDialogDeleteConfirm.setMessage(R.string.tkn_msgbox_ask_delete);
        mDialogDeleteConfirm.setPositiveButtonListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Counts files of the same type left after this one; at 0 playback stops, else the
                // previous row plays unless it is a section row, with 1 as the lowest index.
                int nRestCount = mDataManager.getContentsTypeCount(mPlayingIndex) - 1;

                mDataManager.deleteDMBFileDB(mPlayingIndex);
                if(nRestCount == 0) {
                    setCurrentViewState(DMBFrameLayout.VIEWSTATE_NONE);
                    mDMBScreen.setScreenImage(null);
                    mController.cmdStop();
                }
                else {
                    if(isPlayLocal()) {
                        if(!mDataManager.isSection(mPlayingIndex-1))
                            --mPlayingIndex;
                        if(mPlayingIndex < 1)
                            mPlayingIndex = 1;
                        playLocalWithIndex(mPlayingIndex, 0, false);
                    }
                }
            }
        });
        mDialogDeleteConfirm.setNegativeButtonListener(null);
        mDialogDeleteConfirm.setOnDismissListener(new DMBDialog.onDismissListener() {
            @Override
            public void onDismiss(int resultCode) {
                mDialogDeleteConfirm = null;
            }
        });

        mDialogDeleteConfirm.setDialogKeyEvtListener(mDialogKeyListner);
        mDialogDeleteConfirm.show(true);
    }

    @Override
    public void onRecFileMove(int nMoveTime) {
        setCurrentViewLocalState(getCurLocalPlayState(), false);
        // Rounds toward zero to 100 ms: 12345 becomes 12300, -250 becomes -200.
        nMoveTime = (nMoveTime / 100) * 100;
        mController.cmdMove(nMoveTime);
    }

    @Override
    public void onChListGoPlayer() {
        log("OnChListGoPlayer");
        // Switches to the player; rear touch goes to gesture mode if the player has focus.
        changeCurrentView(DMBWdgViewFlipper.VIEW_PLAYER);

        if(mPlayerView.hasWindowFocus())
            setRearTouchGestureMode(DMBUtil.TOUCH_MODE_GESTURE);
    }

    private void changeCurrentView(int to) {
        // Moves indicator, voice listener, window mode, view state, local-play info and recording
        // state from the old child to the new one, then refreshes. Both children must be
        // DMBFrameLayout or nothing changes.
        View tmpPrevView = mViewflipper.getCurrentView();
        View tmpNextView = mViewflipper.getChildAt(to);

        if(tmpPrevView != null && tmpNextView != null) {
            if(!(tmpPrevView instanceof DMBFrameLayout) || !(tmpNextView instanceof DMBFrameLayout)) {
                logE("changeCurrentView : target view is not a instanceof DMBFrameLayout");
                return;
            }
        }
        else {
            logE("changeCurrentView : target view is null");
            return;
        }

        DMBFrameLayout prevView = (DMBFrameLayout)tmpPrevView;
        DMBFrameLayout nextView = (DMBFrameLayout)tmpNextView;

        prevView.removeIndicator(mIndicator, mWeakRssiLayout);

        nextView.setIndicator(mIndicator, mWeakRssiLayout);

        if(nextView instanceof Layout_Indicator.ILocalVoiceStatusInterface) {
            mIndicator.setLocalVoiceStatusListener((Layout_Indicator.ILocalVoiceStatusInterface)nextView);
        }

        nextView.setDualWindowMode(prevView.isDualWindowMode());
        nextView.setWindowMode(nextView, prevView.isDualWindowMode());
        mViewflipper.setDisplayedChild(to);
        mViewflipper.setScreenGravity();

        final boolean bLocal = true;

        int lastLocalState = prevView.getLocalPlayState();
        // State is copied from the old child so the new one carries it on.
        setCurrentViewState(prevView.getViewState());
        setCurrentViewLocalState(lastLocalState, bLocal);

        DMBUtil.dmbLog("SCOVER", "prevViewstate"+prevView);
        nextView.setLocalPlayInfo(prevView.getLocalPlayInfo());

        nextView.setRecordingState(mIndicator.isRecording());
        nextView.setReplayProgressBar();

        // A finished recording keeps the new view's stepping controls in step with the recording
        // count.
        if(prevView.getViewState() == DMBFrameLayout.VIEWSTATE_REC) {
            nextView.setLocalPlayState(mPlayerView, prevView.getLocalPlayState(), prevView.getLocalPlayInfo().isEnabled());

            if(prevView.getLocalPlayState() == DMBFrameLayout.LOCALPLAY_STATE_REC_DONE) {
                if(nextView.equals(mPlayerView)) {
                    mPlayerView.setChannelInfoPopBtnState(mDataManager.getRecordContentsCount());
                }
                else if(nextView.equals(mChannelView)) {
                    boolean hasRecordContents = (mDataManager.getRecordContentsCount() <= 1)?false:true;
                    mChannelView.setLocalCtrlKeyEnabled(hasRecordContents);
                }
            }
        }

        if( mDialogCapturePreview != null ) {
            mDialogCapturePreview.onConfigurationChanged();
        }

        if(isPlayLocal())
            mIndicator.updateDeleteButton(mDataManager.getContentsCount());

        if(mWeakRssiLayout.isBlinking()) {
            mIndicator.setShowRssiIcon(false);
        }

        // Switching views always ends delete mode.
        mChannelView.cancelDeleteMode();

        updateChInfoUI();

        updateTime();
    }

    private void updateTime() {
        // The time goes to the cover view or to the indicator and weak-signal layout, whichever is
        // shown.
        if(mViewflipper.getDisplayedChild() == DMBWdgViewFlipper.VIEW_SCOVER)
            mSmartCoverView.updateTime();
        else {
            mIndicator.updateTime();
            mWeakRssiLayout.updateTime();
        }

    }

    @Override
    public void onChlistCheckdFavorite(int nPosition, int nCurrentPosition) {
        // A favourite change can reorder channels, so in air play the playing index is found again
        // from the old channel ID.
        boolean bAirState = isPlayAir();
        int nOldChannelId = -1;
        if(bAirState) {
            nOldChannelId= mDataManager.getChannelID(nCurrentPosition);
        }

        mDataManager.setCheckFavorite(nPosition);

        if(bAirState) {
            mPlayingIndex = mDataManager.getPositionFromID(nOldChannelId);
            mChannelView.setChannelListCheckItem(mPlayingIndex);
        }
    }

    @Override
    public boolean onChListSelectChannel(int nIndex, boolean bIsAir) {
        // Returns false when nothing needs to start: the same air channel while on air, or the
        // same local file still open and not finished.
        boolean result = false;

        int nCurViewState = getCurViewState();
        boolean bAirState = isPlayAir();

        if(bIsAir) {
            if((mPlayingIndex != nIndex) || !bAirState) {
                result = playAirWithChannel(nIndex);
            }
        }
        else {
            if(!bAirState && mPlayingIndex == nIndex && nCurViewState != DMBFrameLayout.VIEWSTATE_NONE && getCurLocalPlayState() != DMBFrameLayout.LOCALPLAY_STATE_REC_DONE)
                return false;
            result = playLocalWithIndex(nIndex, 0, false);
        }
        return result;
    }

    private void localplayMove(boolean rewind) {
        // Jumps five seconds either way; the state shows disabled until EVT_MOVE, except for a
        // finished file.
        int nMoveTime = (rewind)? -5000 : 5000;
        int localPlayState = getCurLocalPlayState();
        if(localPlayState != DMBFrameLayout.LOCALPLAY_STATE_REC_DONE)
            setCurrentViewLocalState(localPlayState, false);
        mController.cmdMove(nMoveTime);
    }

    public void onChListSelectAccount() {
    }

    @Override
    public void onRecFileRew() {
        changeChannel(false);
    }

    @Override
    public void onRecFileRewLong() {
        localplayMove(true);
    }

    @Override
    public void onRecFilePause() {
        setLocalPlayerPause();
    }

    @Override
    public void onRecFileFF() {
        changeChannel(true);
    }

    @Override
    public void onRecFileFFLong() {
        localplayMove(false);
    }

    @Override
    public int onChListGetCurrentChannelIdx() {
        return mPlayingIndex;
    }

	@Override
	public void onScreenClick() {
		DMBFrameLayout currentView = getCurView();
		if (currentView != null) {
			currentView.clickScreen();
		}
	}

	@Override
	public void onScreenLongClick(boolean bDebugScreenOn) {
		// A long press turns the RSSI display on (1) or off (0).
		mController.cmdSetDisplayRSSI(bDebugScreenOn ? 1 : 0);
	}

	@Override
	public boolean onIsChChangeAvailable() {
		// Idle never allows stepping; air needs a channel, local needs a contents count of at
		// least 2.
		boolean isAvailable = true;
		int nViewState = getCurViewState();
		switch (nViewState) {
		case DMBFrameLayout.VIEWSTATE_NONE:
			isAvailable = false;
			break;
		case DMBFrameLayout.VIEWSTATE_AIR:
		case DMBFrameLayout.VIEWSTATE_AIR_RADIO:
			if (mDataManager.getChannelCount() == 0) {
				isAvailable = false;
			}
			break;
		case DMBFrameLayout.VIEWSTATE_CAP:
		case DMBFrameLayout.VIEWSTATE_REC:
		case DMBFrameLayout.VIEWSTATE_REC_RADIO:
			if (mDataManager.getContentsCount() < 2) {
				isAvailable = false;
			}
			break;
		default:
			break;
		}
		return isAvailable;
	}

	@Override
	public void onScreenPrev() {
		changeChannel(false);
	}

	@Override
	public void onScreenNext() {
		changeChannel(true);
	}

	@Override
	public void onScreenBrightness(int step) {
		changeBrightness(step);
	}

	private void changeBrightness(int step) {
		// Step -1 is ignored. Brightness is (step + min) / max: with min 20, max 255 and step 100
		// that is 120/255, about 0.47. The step, not the brightness, is stored.
		if (mDMBScreen != null && step != -1) {
			int minBrightness = mDMBScreen.getMinBrightnessValue();
			int maxBrightness = mDMBScreen.getMaxBrightnessValue();
			int brightness = step + minBrightness;

			WindowManager.LayoutParams lparams = getWindow().getAttributes();
			lparams.screenBrightness = (float) brightness / maxBrightness;
			DMBUtil.dmbLog("BRIGHTNESS", "changeBrightness[" + lparams.screenBrightness
					+ "]");
			mDataManager.setBrightness(step);
			getWindow().setAttributes(lparams);
		}
	}

	/**
	 * Moves the stored brightness step by 30 either way and clamps it to [0, max - min]. With min
	 * 20 and max 255, a step of 220 raised by 30 becomes 235. The result goes to changeBrightness
	 * as its step.
	 */
	private void changeBrightnessByVoice(boolean bUp){
		if (mDataManager != null && mDMBScreen != null) {
			int brightness = mDataManager.getBrightness();
			int minBrightness = mDMBScreen.getMinBrightnessValue();
			int maxBrightness = mDMBScreen.getMaxBrightnessValue();
			
			// A stored -1 means none was saved, so the system brightness is the starting value.
			if(brightness == -1){
				brightness = DMBUtil.getSystemBrightness(getApplicationContext()); 
			}
			if(bUp){
				brightness += DMBVCmd.BRIGHTNESS_VOICE_DISTANCE;	
			}else{
				brightness -= DMBVCmd.BRIGHTNESS_VOICE_DISTANCE;
			}
			
			// Clamped to 0..max-min so changeBrightness stays within 0..1: the top step gives
			// max/max = 1.
			if(brightness > maxBrightness - minBrightness ){
				brightness = maxBrightness - minBrightness;
			}else if(brightness < 0){
				brightness = 0;
			}
			
			changeBrightness(brightness);	
		}
	}

	@Override
	public void onScreenVolume(int vol) {
		changeVolume(vol);
	}

	public void onChannelScanDone(TDMBChannels chs) {
		log("onChannelScanDone");
		// Commits the scan; a true result shows the returned-to-latest-channel toast. An empty
		// result leaves an idle view with index -1, otherwise index 0 plays.
		boolean ret = mDataManager.commitChannelData(chs);
		mDMBScreen.setScanInit(mDataManager.getScanArea());
		int chCount = chs.getChannelCount();

		if (chCount == 0) {
			mPlayingIndex = -1;
		} else {
			mPlayingIndex = 0;
		}

		if (mDataManager.getChannelCount() < 1) {
			showToast(R.string.tkn_msgbox_noch);
			setCurrentViewState(DMBFrameLayout.VIEWSTATE_NONE);
			mDataManager.setLastChannelName(mPlayingIndex);
			setBackLightOnOff(false);

		} else {
			if (ret == true) {
				showToast(R.string.tkn_msgbox_return_lastest_channel);
			}
			mDMBScreen.setLoadingImgStart();
			mChannelChanger.lock(false);
			playAirWithChannel(0);

			setBackLightOnOff(true);
			mChannelView.setChannelListSelection(0);
		}
		restoreOptionMenuItems();
	}

	@Override
	public void onScreenSizeChanged(int nSize) {
		log("OnScreenSizeChanged : " + nSize);
		mDataManager.setScreenSize(nSize);
	}

	@Override
	public int onRequestBrightness() {
		return mDataManager == null ? -1 : mDataManager.getBrightness();
	}

	@Override
	public void onClickedCheckAllMenu() {
		mPanelMenu.close();
		mChannelView.checkAllFileList();
	}

	@Override
	public void onClickedUnCheckAllMenu() {
		mPanelMenu.close();
		mChannelView.unCheckAllFileList();
	}

	@Override
	public void onChListFileListDelete(SparseBooleanArray deleteList) {
		log("onChListFileListDelete!!!");

		// Deletion starts only in plain delete mode; the DELETING mode blocks a second task until
		// onPostExecute.
		if (mDMBApp.getDeleteMode() == DMBApplication.fileDeleteMode.DELETE_MODE_ON) {
			mDMBApp.setDeleteMode(DMBApplication.fileDeleteMode.DELETE_MODE_DELETING);
			mDeleteList = deleteList.clone();
			mDeleteContentsTask = new DeleteContentsTask();
			mDeleteContentsTask.execute();
		}
	}

	@Override
	public void onChListChScan(boolean isScan) {
		log("OnChListChScan : " + isScan);
		// A scan request uses the stored area or opens the area dialog; false cancels a running
		// scan.
		mDMBScreen.removeCallbacks(mWeakfieldRunnable);
		
		if (isScan) {
			float scanArea = mDataManager.getScanArea();
			if (scanArea == -1) {
				openScanConfirmDialog(false);
			} else {
				int ret = mController.cmdChannelScan(scanArea);
				if (ret == TDMBController.RET_CNTL_OK) {
					if (mChannelView != null) {
						mChannelView.setScanState(true, false);
					}
					log("onChListChScan -> cmdChannelScan");
					startScan();
				} else if (mChannelView != null) {
					log("Failed to Channel scan");
					mChannelView.setScanState(false, false);
				}
			}

		} else {
			
			log("onChListChScan -> cmdCancelChannelScan");
			mController.cmdCancelChannelScan(true);
		}
	}

	private void setRecordUI(boolean onOff) {
		// Shows the recording state on the view and indicator and hides scanning while recording.
		DMBFrameLayout currentView = getCurView();
		currentView.setRecordingState(onOff);
		if (mIndicator != null) {
			mIndicator.setRecordingState(onOff);
		}

		if (mOptionMenu != null) {
			MenuItem item = mOptionMenu
					.findItem(R.id.optionmenu_channelscan);
			item.setVisible(!onOff);
		}
	}

	private void stopRecord(boolean bSaveResult) {
		// With bSaveResult false the recording is always cancelled; with true it is cancelled if
		// short, else stopped and saved.
		if (isRecording()) {
			mDMBScreen.removeCallbacks(mRecWeakfieldRunnable);

			if (bSaveResult == false || checkRecTimeWithToast()) {
				mController.cmdCancelRecord(null);
			} else {
				mController.cmdStopRecord(null);
			}
		}
	}

	private void startRecording() {
		if (mDialogPlayList != null) {
			log("m_popChannellist is not NULL");
		} else if (mDataManager.getChannelCount() == 0) {
			showToast(R.string.tkn_msgbox_noch);
		} else {
			long lAvailableSize = getStorageAvailable();
			if (lAvailableSize < 0) {
				showToast(R.string.tkn_msgbox_lowspace);
			} else {
				// Names come from the current milliseconds: 12345 gives 12345R for TV with a
				// thumbnail path, and 12345VR for audio without one.
				long lCurTime = System.currentTimeMillis();
				String strRecFilePath = "" + lCurTime;
				if (mDataManager.getChType(mPlayingIndex) == DMBChannel.CHTYPE_VIDEO
						|| mDataManager.getChType(mPlayingIndex) == DMBChannel.CHTYPE_VRADIO) {
					mRecordFilePath = strRecFilePath + "R";
					mThumbnailFilePath = DMBUtil
							.getThumbnailFullPath(this, mRecordFilePath);
				} else if (mDataManager.getChType(mPlayingIndex) == DMBChannel.CHTYPE_AUDIO) {
					mRecordFilePath = strRecFilePath + "VR";
					mThumbnailFilePath = null;
				}
				
				String strThumbPath = mThumbnailFilePath == null ? ""
						: mThumbnailFilePath;
				
				log("onPlayerRecord -> cmdRecord");
				String recordPath = DMBUtil.getFileFullPath(this,mRecordFilePath);
				int nResult = TDMBController.RET_CNTL_ERR;
				if(recordPath != null){
					// The limit is at most MAX_FILE_SIZE, so the int cast keeps its value.
					nResult = mController.cmdRecord(recordPath, strThumbPath, 320, 240, (int) lAvailableSize);
				}
				
				if (nResult != TDMBController.RET_CNTL_OK) {
					int nCurChType = mDataManager.getChType(mPlayingIndex);
					if (nCurChType == DMBChannel.CHTYPE_VIDEO
							|| nCurChType == DMBChannel.CHTYPE_VRADIO) {
						showToast(R.string.tkn_msgbox_disable_tvrec_wk);
					} else {
						showToast(R.string.tkn_msgbox_disable_arec_wk);
					}
				} else {
					setRecordUI(true);
				}
			}
		}
	}

	private void startScan() {
		// Enters scanning: view state, data manager preparation, progress reset, screen kept on,
		// weak-signal blink stopped and level cleared.
		setCurrentViewState(DMBFrameLayout.VIEWSTATE_SCANNING);
		mDataManager.readyToScan();
		mDMBScreen.setScanInit(mDataManager.getScanArea());
		setBackLightOnOff(true);
		if(mWeakRssiLayout.isBlinking()){
			mWeakRssiLayout.stopBlinkRssi();
		}
		updateRSSI(-1);	
	}

	protected void restoreSaveInstance(Bundle savedInstanceState) {
		if (savedInstanceState == null) {
			log("restoreSaveInstance : saveInstanceState is null");
			return;
		}
		if (!savedInstanceState.containsKey("preState")) {
			log("restoreSaveInstance : saveInstanceState has not preState");
			return;
		}

		mTDMBStateData = (DMBStateData) savedInstanceState
				.getParcelable("preState");
		if (mTDMBStateData == null) {
			logE("restoreSaveInstance : TDMBStateData is null");
			return;
		}

		log(mTDMBStateData.toString());
		// Posted so the views exist; only the first match is restored: settings, then auto-stop,
		// then delete prompt, then delete mode with its checked rows.
		runInDecorviewPost(new Runnable() {

			@Override
			public void run() {
				if (mTDMBStateData.isOpenConfigDailog()) {
					onPlayerSettingDialog();
				} else if (mTDMBStateData.isOpenAutoCloseDailog()) {
					openMenuAutoStop();
				} else if (mTDMBStateData.isOpenDelDailog()) {
					onLocalPlayerDeleteCurFile();
				} else if (mTDMBStateData.isDelMode()
						&& mChannelView != null) {
					mChannelView.setDeleteMode();
					SparseBooleanArray checkedItems = mTDMBStateData
							.getCheckedItems();
					if (checkedItems != null) {
						mChannelView.setCheckedItems(checkedItems);
					}
				}
			}
		});

		DMBLocalPlayInfo localInfo = mTDMBStateData.getLocalPlayInfo();
		if (localInfo != null) {
			mLocalPlayLastTime = localInfo.getPlayTime();
		}

		if (mTDMBStateData.hasThumbnail()) {
			addStartFlag(START_STATUS_HASTHUMBNAIL);
		}

		if (mTDMBStateData.isHold()) {
			boolean curHoldState = mIndicator.getHoldStatus();
			mIndicator.setHoldStatus(!curHoldState);
			showToast(curHoldState == false ? R.string.tkn_msgbox_lock
					: R.string.tkn_msgbox_unlock);
			setOemFlag(OEMFLAG_DISABLE_SYSTEM_KEY, !curHoldState);
		}

	}

	@Override
	public void onChListSelectMenu() {
		if (mChannelView == null || !mChannelView.isDeleteMode()) {
			return;
		}
		if (getCurViewState() == DMBFrameLayout.VIEWSTATE_SCANNING) {
			return;
		}

		// Checked rows plus section rows equal to all rows means everything is checked, so the
		// menu offers deselect all: 8 checked plus 2 sections of 10 rows.
		if (mViewflipper.getDisplayedChild() == DMBWdgViewFlipper.VIEW_CHLIST) {
			int count = mChannelView.getCheckedItemCount();
			int groupSize = mDataManager.getSectionCount();
			mPanelMenu.openMenu((count + groupSize) == mDataManager
					.getContentsCount() ? mPanelMenu.mDeselectAllResId
					: mPanelMenu.mSelectAllResId);
		}
	}

	@Override
	public void onChListRename(final int position) {
		if (mOptionMenu != null) {
			closeOptionsMenu();
		}

		// Opens on the row's current display name and writes the new name back through the data
		// manager.
		mDialogRename = new DMBDialogRename(this,
				mDataManager.getDisplayName(position));
		mDialogRename.setListener(new DMBDialogRename.IRenameDialogListener() {

			@Override
			public void onRenameRequested(String output) {
				mDataManager.setDisplayName(position, output);
			}

			@Override
			public void onRenameDialogDismiss() {
				mDialogRename = null;
			}
		});
		mDialogRename.setKeyListener(mDialogKeyListner);
		mDialogRename.show();

	}

	@Override
	public boolean isSection(int position) {
		return mDataManager.isSection(position);
	}

	@Override
	public boolean isOpenMenu() {
		return mPanelMenu != null && mPanelMenu.isOpenMenu();
	}

	@Override
	public void onScreenCreated() {
		log("onScreenCreated : " + getCurViewState());
		// turnOnModule is posted so it sees the surface flag; a debug mode also starts a
		// whole-country scan at once.
		mDMBScreen.post(new Runnable() {

			@Override
			public void run() {
				addStartFlag(START_STATUS_SURFACEVIEW_VISIBLE);
				turnOnModule();
			}
		});

		if (mDMBScreen.getDebugScreenOn() == DMBUtil.DEBUG_SCREEN_ON_AFTER_SCAN) {
			int ret = mController.cmdChannelScan(TDMBController.SCAN_AREA_WHOLE_COUNTRY);
			if (ret == TDMBController.RET_CNTL_OK) {
				log("onChListChScan -> cmdChannelScan");
				startScan();
			}
			log("onScreenCreated -> cmdChannelScan");
			mDialogScanConfirm = null;
		}

	}

	@Override
	public void onScreenDestroyed() {

		log("=========================surfaceDestroyed : " + mPlayingIndex);
		// Without the surface flag, pending replays are dropped and hold cannot be set.
		clearStartFlag(START_STATUS_SURFACEVIEW_VISIBLE);
		setBackLightOnOff(false);
		
		mDMBScreen.removeCallbacks(mWeakfieldRunnable);
	}

	private boolean runInDecorviewPost(Runnable runnable) {
		// Returns false when there is no window or decor view, and the runnable is then dropped.
		boolean isDecorViewPost = false;
		Window window = getWindow();
		if (window != null) {
			View curDecorView = window.getDecorView();
			if (curDecorView != null) {
				curDecorView.post(runnable);
				isDecorViewPost = true;
			}
		}
		return isDecorViewPost;
	}

	@Override
	public void onHoldStateChanged(boolean isLock) {
		
		log("onHoldStateChanged : " + isLock + " orientation : "
				+ getResources().getConfiguration().orientation);

		// Forwards hold to the shown view; the cover view gets nothing.
		switch (mViewflipper.getDisplayedChild()) {
		case DMBWdgViewFlipper.VIEW_PLAYER:
			mPlayerView.setHoldStateChanged(isLock);
			break;
		case DMBWdgViewFlipper.VIEW_CHLIST:
			mChannelView.setHoldStateChanged(isLock);
			break;
		}

		// while held, keep the orientation the screen currently has
		if (isLock) {
			int currentRotation = getWindowManager().getDefaultDisplay()
					.getRotation();
			int curActivityOirentation = 0;
			
			switch (currentRotation) {
			case Surface.ROTATION_90:
				curActivityOirentation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
			case Surface.ROTATION_180:
				curActivityOirentation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				break;
			case Surface.ROTATION_270:
				curActivityOirentation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				break;
			default:
				curActivityOirentation =ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			}
			setRequestedOrientation(curActivityOirentation);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		}

		if (mViewflipper.getDisplayedChild() != DMBWdgViewFlipper.VIEW_SCOVER) {
			showToast(isLock == true ? R.string.tkn_msgbox_lock
					: R.string.tkn_msgbox_unlock);	
		}
		// System keys are blocked exactly while held.
		setOemFlag(OEMFLAG_DISABLE_SYSTEM_KEY, isLock);

		// Any unlock-hint count restarts.
		mTouchDownCount = 0;
		mDMBScreen.removeCallbacks(mHoldRunnable);
		// Double-tap handling follows the hold; failures are only logged.
		try {
			OemFramework.setDoubleTabDisable(getWindow(), isLock);
		} catch (Exception e) {
			log("setDoubleTabDisable exception");
		}
		
		// Motion icon: off when the setting is off, otherwise disabled while held and on when
		// released.
		if(false == mMotion.isRecognizationSettingOn()){
			mIndicator.updateMotionRecogIcon(DMBMotion.MOTION_STATE_OFF);
			
		}else{

			mIndicator.updateMotionRecogIcon(isLock ? DMBMotion.MOTION_STATE_DISABLED : DMBMotion.MOTION_STATE_ON);
		}		

	}

	@Override
	public void onLocalPlayerReStart() {
		// Only a finished file restarts, from 0 in ready state.
		int curState = getCurLocalPlayState();
		if (curState == DMBFrameLayout.LOCALPLAY_STATE_REC_DONE) {
			playLocalWithIndex(mPlayingIndex, 0, false);
			setCurrentViewLocalState(DMBFrameLayout.LOCALPLAY_STATE_REC_READY, false);
		}
	}

	@Override
	public void onContentsChanged() {
		DMBUtil.dmbLog("ContentsName", "onContentsChanged");
		// Skipped while a delete task runs; onPostExecute refreshes the list itself.
		if (mDeleteContentsTask == null || !mDeleteContentsTask.getTaskRunning()) {
			mChannelView.notifyContentsDataChanged();
			if (mIndicator != null) {
				mIndicator.setFileName(mDataManager.getDisplayName(mPlayingIndex));
				updateChInfoUI();
				mIndicator.updateDeleteButton(mDataManager.getContentsCount());
			}
		}

	}

	@Override
	public void onChDataChanged() {
		updateChInfoUI();
		mChannelView.notifyChannelDataChanged();
	}
	
	@Override
	public void voiceCommadnStatusChanged(){
		mIndicator.updateLocalVoiceState(mVoiceCommander.getLocalVoiceStatus());
		mWeakRssiLayout.updateLocalVoiceState(mVoiceCommander.getLocalVoiceStatus());

	}
    
    /**
     * Deletes the checked contents rows off the UI thread while keeping mPlayingIndex on the same
     * file. onPreExecute records the playing content type and opens a progress dialog for 20 or
     * more rows; onPostExecute updates playback and the list and ends delete mode.
     */
    private class DeleteContentsTask extends AsyncTask<Void, Integer, Boolean> {
    	
    	private boolean mDeleteTaskRunning;
    	private int mPlayingContentType;
    	
    	public boolean getTaskRunning() {
    		return mDeleteTaskRunning;
    	}
    	
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean deletedPlayingContent = false;
			int count = mDeleteList.size();
	    	int deleteIndex, sectionType;
	    	int playContentsType;
	    	boolean isSectionDeleted = false;
	
			// Delete from the end so that earlier keys stay valid
			for ( int idx = count - 1; idx >= 0; --idx ) {				
				deleteIndex = mDeleteList.keyAt(idx);
				playContentsType = mDataManager.getContentsType(mPlayingIndex);
				sectionType = mDataManager.getContentsType(deleteIndex);
				
				// When the playing file is deleted, the index first moves to the next file of its
				// type, and playback restarts there afterwards.
				if ( mPlayingIndex == deleteIndex && isPlayLocal() ) {
					mPlayingIndex = mDataManager.getContentStepIndex( true, mPlayingIndex );
					deletedPlayingContent = true;
				}
				isSectionDeleted = mDataManager.deleteDMBFileDB( deleteIndex );
				if ( isPlayLocal() ) {
					// Each deleted row before the playing row shifts it up by one: playing 7 and
					// deleting 3 gives 6. A section row removed with it shifts once more when the
					// playing type is greater than the deleted row's type.
					if ( mPlayingIndex > deleteIndex ) {
						mPlayingIndex -= 1;
					}
					if ( isSectionDeleted && playContentsType > sectionType ) {
						mPlayingIndex -= 1;
					}
				}
			}
			return deletedPlayingContent;
		}
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
		@Override
		protected void onCancelled(Boolean deletedPlayingContent) {
			super.onCancelled(deletedPlayingContent);
		}
		@Override
		protected void onPostExecute(Boolean deletedPlayingContent) {
			// An emptied type or list stops playback; else the next file plays if the playing one
			// was deleted, or only focus and controls update.
			mDeleteTaskRunning = false;
			if ( isPlayLocal() ) {
				boolean isEmptySectionByType = false;
				
				if ( mPlayingContentType == DMBContent.FILETYPE_IMAGE ) {
					isEmptySectionByType = (mDataManager.getImageContentCount() == 0);
				} else if ( mPlayingContentType == DMBContent.FILETYPE_AUDIO || mPlayingContentType == DMBContent.FILETYPE_VIDEO ) {
					isEmptySectionByType = (mDataManager.getRecordContentsCount() == 0);
				}
				
				if ( mDataManager.getContentsCount() == 0 || isEmptySectionByType ) {
					setCurrentViewState( DMBFrameLayout.VIEWSTATE_NONE );
					mDMBScreen.setScreenImage( null );
					mController.cmdStop( );
				} else {
					if ( deletedPlayingContent ) {
						playLocalWithIndex( mPlayingIndex, 0, false );
					} else {
						mChannelView.updateFileListItemFocus( mPlayingIndex );
						if ( mPlayingContentType == DMBContent.FILETYPE_IMAGE ) {
							setCurrentViewState( getCurViewState() );
						} else {
							if ( getCurLocalPlayState() != DMBFrameLayout.LOCALPLAY_STATE_REC_PAUSE 
									&& getCurLocalPlayState() != DMBFrameLayout.LOCALPLAY_STATE_REC_PLAY ) {
								boolean hasMultipleContents = ( mDataManager.getRecordContentsCount() > 1 );
								mChannelView.setLocalCtrlKeyEnabled( hasMultipleContents );
							}
						}
					}
				}
			}
			// The dialog's dismiss listener shows the deleted toast; without a dialog it is shown
			// here.
			if ( mDialogDeleteProgress != null ) {
				mDialogDeleteProgress.dismiss();
			} else {
				showToast( R.string.tkn_msgbox_deleted1 );
			}
			
			mDeleteList.clear();
			mChannelView.notifyContentsDataChanged();
			mDMBApp.setDeleteMode(DMBApplication.fileDeleteMode.DELETE_MODE_OFF);
		}
		
		@Override
		protected void onPreExecute() {
			mPlayingContentType = mDataManager.getContentsType(mPlayingIndex);
			
			// Twenty or more rows get a progress dialog that touches outside cannot cancel; Back
			// releases are swallowed.
			if ( mDeleteList.size() >= 20 ) {
				mDialogDeleteProgress = ProgressDialog.show( DMBPlayer.this, "", getText(R.string.tkn_deleting), true );
				mDialogDeleteProgress.setOnKeyListener( new DialogInterface.OnKeyListener() {
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						boolean ret = false;
						if ( event.getAction() == KeyEvent.ACTION_UP ) {
							switch ( event.getKeyCode() ) {
								case KeyEvent.KEYCODE_BACK:
									ret = true;
									break;
							}
						}
						return ret;
					}
				});
				mDialogDeleteProgress.setCanceledOnTouchOutside(false);
				mDialogDeleteProgress.setCancelable(true);
				mDialogDeleteProgress.setOnCancelListener( new DialogInterface.OnCancelListener() {
					
					public void onCancel(DialogInterface dialog) {
						mDialogDeleteProgress = null;
					}
				});
				mDialogDeleteProgress.setOnDismissListener( new DialogInterface.OnDismissListener() {
					
					public void onDismiss(DialogInterface dialog) {
						mDialogDeleteProgress = null;
						showToast( R.string.tkn_msgbox_deleted1 );
					}
				} );
				
			}
			
			mDeleteTaskRunning = true;
		}
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}
    }
    
	public boolean doVoiceCommand(View arg0, ArrayList<String> actionList) {
		// Ignored in the cover view. Every action runs; the result is true if any command consumed
		// it, and brightness and help commands leave it unchanged.
		boolean ret = false;
		
		if ( mViewflipper.getDisplayedChild() == DMBWdgViewFlipper.VIEW_SCOVER ) {
			return ret;
		}
		
		for ( String action : actionList ) {
			int command = mVoiceCommander.getCommandFromVoiceAction( action );
			log( "COMMAND[" + action + "] : command[" + command + "]" );
			
			switch ( command ) {
				// Channel step
				case DMBUtil.COMMAND_PREV:
				case DMBUtil.COMMAND_NEXT:
					boolean stepNext = ( command == DMBUtil.COMMAND_NEXT );
					changeChannel( stepNext );
					// The list selection follows the new index.
					mChannelView.setChannelListSelection( mPlayingIndex );
					ret = true;
					break;
				// Close
				case DMBUtil.COMMAND_FINISH:
					finish();
					ret = true;
					break;
				// Channel scan
				case DMBUtil.COMMAND_CHANNEL_SCAN:
					int curState = getCurViewState();
					if (	( curState == DMBFrameLayout.VIEWSTATE_SCANNING )
							|| ( isRecording() ) ) {
						ret = true;
					} else {
						if ( mActivityStatus < ACTIVITY_PAUSE ) {
							float chScanArea = mDataManager.getScanArea();
							if ( chScanArea == -1 ) {
								openScanConfirmDialog( false );
							} else {
								int scanResult = mController.cmdChannelScan( chScanArea );
								if (scanResult == TDMBController.RET_CNTL_OK) {
									log( "onChListChScan -> cmdChannelScan" );
									startScan();
									ret = true;
								}
							}
						} else {
							setCurrentViewState( DMBFrameLayout.VIEWSTATE_NONE );
						}
					}
					break;
				// Stop scan
				case DMBUtil.COMMAND_CANCEL_SCAN:
					if ( getCurViewState() == DMBFrameLayout.VIEWSTATE_SCANNING ) {
						mController.cmdCancelChannelScan( true );
					}
					ret = true;
					break;
				// Screen lock / unlock
				case DMBUtil.COMMAND_LOCK:
				case DMBUtil.COMMAND_UNLOCK:
					// Lock and unlock apply only when hold is available and would change;
					// redundant requests are consumed without action.
					if ( isAvailableHold()
							&&
							(!(
									(command == DMBUtil.COMMAND_LOCK && mIndicator.getHoldStatus())
									|| (command == DMBUtil.COMMAND_UNLOCK && !mIndicator.getHoldStatus())
									)
							)
					){
						mIndicator.setHoldStatus((command == DMBUtil.COMMAND_LOCK) ? true : false);
					} else {
						ret = true;
					}
					break;
				// Brightness up / down
				case DMBUtil.COMMAND_BRIGHTNESS_LIGHT:
					changeBrightnessByVoice( true );
					break;
				case DMBUtil.COMMAND_BRIGHTNESS_DARK:
					changeBrightnessByVoice( false );
					break;
				// Voice command help
				case DMBUtil.COMMAND_HELPER:
					if ( mDialogVcHelper == null ) {
						mDialogVcHelper = new DMBDialogVcHelper( this );
						mDialogVcHelper.show();
						mDialogVcHelper.setDimissListener( new DMBDialogVcHelper.IVcHelperDismissListener() {
							
							public void onDismiss() {
								mDialogVcHelper = null;		
							}
						} );
					}
					break;
				default:
					break;
			}
		}
		
		return ret;
	}

	@Override
	public void onWindowAttributesChanged (WindowManager.LayoutParams params) {
        DMBUtil.dmbLog("DUALWINDOW", "[DMBPlayer] width["+ params.width+"]"+"height["+ params.height+"]");
		// A resized window releases hold. Full-size windows return to sensor rotation and full
		// screen; smaller ones get unspecified rotation and stop recording below 588 px wide in
		// landscape or 468 px tall in portrait. Exceptions are only logged.
		try {
	        if (mDialogCapturePreview != null) {
				getWindow().getDecorView().post( new Runnable() {
					public void run() {
						if (mDialogCapturePreview != null) {
							mDialogCapturePreview.onConfigurationChanged();
						}
					}
				});
	        }
	        if(params.width != WindowManager.LayoutParams.FILL_PARENT || params.height !=WindowManager.LayoutParams.FILL_PARENT) {
	        	if(mIndicator.getHoldStatus()){
		        	mIndicator.setHoldStatus(false);
	        	} 
	        }
	        if ( mViewflipper != null ) {
	        	mViewflipper.setWindowSize(params.width, params.height );
		        DMBFrameLayout currentView = getCurView();
		        if (currentView != null) {
		        	updateChInfoUI();
					currentView.setWindowSize(params.width, params.height);
		        }
		        if (mDMBScreen != null) {
		        	mDMBScreen.setWindowSize(params.width, params.height);
		        }
		        if (mChannelView != null) {
		        	if(mChannelView.isDeleteMode()) {
						getWindow().getDecorView().post( new Runnable() {
							public void run() {
								mChannelView.requestLayout();
							}
						});
		        	}
		        }
				if ( (params.width == WindowManager.LayoutParams.FILL_PARENT)
						&& (params.height == WindowManager.LayoutParams.FILL_PARENT) ) {
					if(currentView != null) {
						if(!mIndicator.getHoldStatus() && DMBUtil.isSmartCoverOpened(this)){
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
						}
						// Fullscreen is set on the params before super applies them.
						params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
					}
				} else {
					// Smaller windows give up the requested orientation.
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
					// Stop recording when the window gets too small
					if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
						if (params.width < 588 && mIndicator.isRecording()){
							stopRecord(true);
						}
					} else {
						if (params.height < 468 && mIndicator.isRecording()) {
							stopRecord(true);
						}
					}
		        }

				super.onWindowAttributesChanged( params );
		}
		} catch (Exception re) {
			logE("WindowAttributesChanged - Exception" + re.getMessage());
		}
	}
    
	private void logE(String strMSG) {
		DMBUtil.dmbErrorLog("DMBPlayerApp", strMSG);
	}
    
    private void log( String strMSG ) {
		DMBUtil.dmbLog( "DMBPlayerApp", strMSG );
	}
    
    private void setMute( boolean onOff ) {
    		// Mutes or unmutes the music stream; a null audio manager is ignored.
    		if ( mAudioManager != null ) {
    			mAudioManager.setStreamMute( AudioManager.STREAM_MUSIC, onOff );
    		}
    	}
    private boolean isRearTouchable() {
    	// Rear stepping is refused on the channel list or while scanning, and with a toast while
    	// held outside the cover view or while recording.
    	int currentViewIndex = mViewflipper.getDisplayedChild();
    	if ( currentViewIndex == DMBWdgViewFlipper.VIEW_CHLIST
    	||	getCurViewState() == DMBFrameLayout.VIEWSTATE_SCANNING ) {
    		return false;
    	}
    	if ( mIndicator.getHoldStatus() && currentViewIndex != DMBWdgViewFlipper.VIEW_SCOVER ) {
    		showToast( R.string.tkn_rear_touch_screen_locked );
    		return false;
    	}
    	
    	if ( isRecording() ) {
    		int channelType = mDataManager.getChType( mPlayingIndex );
    		showToast( ( channelType == DMBChannel.CHTYPE_AUDIO ) ? R.string.tkn_msgbox_disable_chselect3 : 
    			R.string.tkn_msgbox_disable_chselect );
    		return false;
    	}
    	return true;
    }
	private boolean onNextChannelByRearTouch() {
		return changeChannelOnRearTouch( true );
	}
	private boolean onPreviousChannelByRearTouch() {
		return changeChannelOnRearTouch( false );
	}
	private boolean changeChannelOnRearTouch( boolean isNext ) {
		// Returns true once allowed, so the gesture is consumed. One item toasts only-one; after a
		// successful step the toast says first, last, next or previous.
		if ( !isRearTouchable() ) return false;
		int msgId = 0;
		boolean isLocalPlaying = isPlayLocal();
		int total = 0;
		
		if ( isLocalPlaying ) {
			if ( getCurViewState() == DMBFrameLayout.VIEWSTATE_CAP ) {
				total = mDataManager.getImageContentCount();
			} else {
				total = mDataManager.getRecordContentsCount();
			}
		} else {
			total = mDataManager.getChannelCount();
		}
		
		if ( total == 1 ) {
			if ( isLocalPlaying ) {
				msgId = R.string.tkn_rear_touch_only_one_content;
			} else {
				msgId = R.string.tkn_rear_touch_only_one_channel;
			}
		}
		
		if ( total > 1 ) {
			if ( changeChannel( isNext ) ) {
				if ( mPlayingIndex == getFirstIndex( isLocalPlaying ) ) {
					if ( isLocalPlaying ) {
						msgId = R.string.tkn_rear_touch_first_content;
					} else {
						msgId = R.string.tkn_rear_touch_first_channel;
					}
				} else if ( mPlayingIndex == getLastIndex( isLocalPlaying, total ) ) {
					if ( isLocalPlaying ) {
						msgId = R.string.tkn_rear_touch_last_content;
					} else {
						msgId = R.string.tkn_rear_touch_last_channel;
					}
				} else {
					if ( isNext ) {
						if ( isLocalPlaying ) {
							msgId = R.string.tkn_rear_touch_next_content;
						} else {
							msgId = R.string.tkn_rear_touch_next_channel;
						}
					} else {
						if ( isLocalPlaying ) {
							msgId = R.string.tkn_rear_touch_prev_content;
						} else {
							msgId = R.string.tkn_rear_touch_prev_channel;
						}
					}
				}
			}
		}
		
		if ( msgId > 0 ) {
			showToast( msgId );
		}
		return true;
	}
	private int getFirstIndex( boolean isLocalPlaying ) {
		// Indexes follow a contents list with a section row before images and one before
		// recordings: images start at 1, recordings at imgTotal + 2, so 3 images put the first
		// recording at 5. Air starts at 0.
		int firstIndex = 0;
		
		if ( isLocalPlaying ) {
			int imgTotal = mDataManager.getImageContentCount();
			if ( getCurViewState() == DMBFrameLayout.VIEWSTATE_CAP
				|| imgTotal == 0 ) {
				firstIndex = 1;
			} else {
				firstIndex = imgTotal + 2;
			}
		}
		
		return firstIndex;
	}
	private int getLastIndex( boolean isLocalPlaying, int total ) {
		// With 3 images and 2 recordings, recordings end at 3 + 2 + 1 = 6; images, or a list
		// without images, end at total; air ends at total - 1.
		int lastIndex = 0;
		
		if ( isLocalPlaying ) {
			int imgTotal = mDataManager.getImageContentCount();
			int auTotal = mDataManager.getRecordContentsCount();
			if ( getCurViewState() == DMBFrameLayout.VIEWSTATE_CAP
					|| imgTotal == 0) {
				lastIndex = total;
			} else {
				lastIndex = imgTotal + auTotal + 1;
			}
		} else {
			lastIndex = total - 1;
		}
		
		return lastIndex;
	}

	private long getStorageAvailable() {
		String path  = Environment.getDataDirectory().toString();
		StatFs statFs = new StatFs(path);
		long availableSize = 0;
		// Free bytes on the data partition: 250 MB free gives 150 MB, 80 MB free gives -20 MB,
		// which callers treat as low space.
		availableSize = statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong();
		// 300 MB or more: report 200 MB, otherwise keep 100 MB in reserve
		if ( availableSize >= 314572800L ) {
			availableSize = MAX_FILE_SIZE;
		} else {
			availableSize = availableSize - MIN_STORAGE_REMAIN;
		} 
		return availableSize;
	}

	private boolean isFocused() {
		// True if the app reports focus or any dialog or menu is up.
		return mDMBApp.getFocused() || isFocusedDialog();
	}

	/**
	 * Some fields count as open just by being non-null: playlist, help, volume and option menu.
	 */
	private boolean isFocusedDialog() {
		// Dialogs
		return (mDialogScanConfirm		!= null && mDialogScanConfirm.isShowing()) ||
			   (mDialogCallStateInfo	!= null && mDialogCallStateInfo.isShowing()) ||
			   (mDialogDeleteConfirm	!= null && mDialogDeleteConfirm.isShowing()) ||
			   (mDialogChannelChanged	!= null && mDialogChannelChanged.isShowing()) ||
			   (mDialogRoamingInfo		!= null && mDialogRoamingInfo.isShowing()) ||
			   (mDialogLowBattery		!= null && mDialogLowBattery.isShowing()) ||
			   (mDialogDeleteProgress	!= null && mDialogDeleteProgress.isShowing()) ||
			   (mDialogConfig			!= null && mDialogConfig.isShowing()) ||
			   (mDialogAutoStop			!= null && mDialogAutoStop.isShowing()) ||
			   (mDialogPlayList			!= null) ||
			   (mDialogCapturePreview	!= null && mDialogCapturePreview.isShowing()) ||
			   (mDialogVcHelper			!= null) ||
			   (mDialogRename			!= null && mDialogRename.isShowing()) ||
			   (mDialogVolume			!= null) ||
			   (mOptionMenu				!= null) ||
			   (mPanelMenu				!= null && mPanelMenu.isOpenMenu()) ||
			   (mWeakFieldStopPopup		!= null && mWeakFieldStopPopup.isShowing()) ||
			   (mErrorInfoDialog		!= null && mErrorInfoDialog.isShowing());
	}
	
	public void onAnnunciatorRequest( boolean onOff ) {
		// true forces the status bar by setting FLAG_FORCE_NOT_FULLSCREEN, false clears it; the
		// flag is touched only when it would change.
		Window window = getWindow();
		if ( window != null ) {
			if ( onOff ) {
				if ( ( window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN ) != WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN ) {
					DMBUtil.dmbLog( "SJLASAGRTH", "Has not full screen flag" );
					window.addFlags( WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN );
				}
			} else {
				if ( ( window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN ) == WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN ) {
					window.clearFlags( WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN );
				}
			}
		}
	}

	public void moveChannel(boolean nextOrPrev) {
		// Public entry points that route to the same channel stepping and finish as the keys.
		changeChannel(nextOrPrev);
	}

	public void close() {
		finish();
	}
}
