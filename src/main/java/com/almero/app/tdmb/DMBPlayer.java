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
import com.almero.app.tdmb.View.Layout_Indicator;
import com.almero.app.tdmb.View.Layout_Menu;
import com.almero.app.tdmb.View.Layout_WeakRssi;
import com.almero.app.tdmb.View.MainLayoutChList;
import com.almero.app.tdmb.View.MainLayoutPlayer;
import com.almero.app.tdmb.View.MainLayoutSmartCover;
import com.almero.util.skysettings.Util_SkyOracle;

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

    private static final String          TAG                    = "DMBPlayerApp";
    private static final boolean         DEBUG                  = true;    // enable

    /* ENCODING */
    private static final String          ENCODING_KSC5601       = "KSC5601";
    private static final String          ENCODING_UTF16         = "UTF-16";

    /* ACTIVITY STATUS CONSTANT */
    private static final int             ACTIVITY_NONE          = 2000;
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
     * Single-bit flags OR-ed into mStartStatus, so each must stay a distinct power of two; 0x08 is
     * not used by any flag here.
     */
    private static final int             START_STATUS_REGISTER_CTRL_OBSERVER = 0x01;
    private static final int             START_STATUS_SURFACEVIEW_VISIBLE    = 0x02;
    private static final int             START_STATUS_ONCREATE               = 0x04;               
    private static final int             START_STATUS_RESTART                = 0x10;
    private static final int             START_STATUS_HASTHUMBNAIL           = 0x20;
    
    /**
     * Equals START_STATUS_SURFACEVIEW_VISIBLE | START_STATUS_ONCREATE (0x02 | 0x04 = 6).
     */
    private static final int             START_MASK_MODULE_AOT               =   6;
    /**
     * Equals REGISTER_CTRL_OBSERVER | SURFACEVIEW_VISIBLE | ONCREATE (0x01 | 0x02 | 0x04 = 7).
     */
    private static final int             START_MASK_MODULE_START             =   7;
    /**
     * Equals START_STATUS_RESTART | START_STATUS_SURFACEVIEW_VISIBLE (0x10 | 0x02 = 18).
     */
    private static final int             START_MASK_MODULE_RESTART           =  18;

    private static final int             MIN_RECORDTIME         = 3500;
	/**
	 * 209715200 bytes = 200 * 1024 * 1024, i.e. 200 MiB.
	 */
	private static final long            MAX_FILE_SIZE          = 209715200L;
	/**
	 * 104857600 bytes = 100 * 1024 * 1024, i.e. 100 MiB.
	 */
	private static final long            MIN_STORAGE_REMAIN     = 104857600L;
    /**<
     * Activity Context
     */
    private DMBApplication               mDMBApp                = null;
    private TDMBController               mController             = null;
    private DMBDataManager               mDataManager           = null;
    private AlarmManager                 mAlarmManager          = null;
    private AudioManager                 mAudioManager          = null;
    private DevicePolicyManager          mDevicepolicyManager   = null;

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
    private DMBChChanger                 mContentsChanger       = null;

    private DMBWdgScrView                mDMBScreen;
    private DMBWdgViewFlipper            mViewflipper;
    private MainLayoutPlayer             mPlayerView;
    private MainLayoutChList             mChannelView;
    private MainLayoutSmartCover         mSmartCoverView;
    private Layout_Menu                  mPanelMenu;
    private Layout_Indicator             mIndicator;

    private int                          mPlayingIndex          = 0;
    private int                          mStartStatus           = 0;
    private int                          mActivityStatus        = ACTIVITY_NONE;
    
    private int                          mLastOrientation       = -1;

    private int                          mTouchDownCount        = 0;
    private long                         mLatestKeytime         = 0;

    private boolean                      mIsScreenOn                    = true;
    private boolean                      mIsCaptureThumbnail      = false;
    private String                       mCaptureFileName       = null;
	private String						 mRecordFilePath		= null;
	
    private int                          mCallState             = TelephonyManager.CALL_STATE_IDLE;
    private TelephonyManager             mTelephonyManager      = null;

    private SparseBooleanArray           mDeleteList            = null;
    private DeleteContentsTask           mDeleteContentsTask;

    private int                          mLocalPlayLastTime     = 0;

    private DMBMotion                    mMotion                = null;
    private DMBVCmd                      mVoiceCommander        = null;

    /**<
     * Toast
     */
    private Toast                        mDMBToast;
    private Toast                        mDMBSmartCoverToast;

    /**<
     * Dialog
     */
    private DMBDialogAutoClose           mDialogAutoStop;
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

    private static final int             CNTL_RECCANCEL_ANDEXIT_WITHPOP  = 3;

    private static final String          LOCAL_PAUSE_THUMBNAIL_NAME             = "dmbthum.jpg";

    private static final int             MULTICAPTURE_DELAYTIME = 300;

    private PendingIntent                mIdleIntent;
    private boolean                      mIsWeakFiledStatus     = false;
    private boolean                      mIsFinishedForGoToAot  = false;
    private boolean                      mIsVideoTelePhony         = false;


    private static final int             OEMFLAG_DISABLE_SYSTEM_KEY = 0xDD05;

	
	private int mBluetoothState = BluetoothProfile.STATE_DISCONNECTED;
	private boolean mRegisteredAnotherObserver = false;
	private boolean mEarjackPlugged;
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
            // Only a change of call state is acted on; a repeated report of the current state is
            // dropped because mCallState is only updated at the end of this block.
            if (state != mCallState) { // same state, ignore
                if (state == TelephonyManager.CALL_STATE_IDLE) { // Call ended, unmute if silenced
					DMBUtil.dmbLog(TAG, "TelephonyManager.CALL_STATE_IDLE");
					// Unmutes only when the music stream volume is 0, so a call that ends leaves
					// any non-zero volume alone.
					if(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0)
						setMute(false);
                } else if (state == TelephonyManager.CALL_STATE_RINGING) { // Call is ringing, muted
					DMBUtil.dmbLog(TAG, "TelephonyManager.CALL_STATE_RINGING");
					setMute(true);
                } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) { // Call in progress, muted
					DMBUtil.dmbLog(TAG, "TelephonyManager.CALL_STATE_OFFHOOK");
					setMute(true);
				}
				// The view is updated while mCallState still holds the previous state; the new
				// state is stored only after this call.
				setCurrentCallStateView(state);
				mCallState = state;
			}
		}
    };

    private DMBDialog.IDMBDialogKeyListener mDialogKeyListner = new DMBDialog.IDMBDialogKeyListener() {
        @Override
        public boolean onDialogKeyEvent(KeyEvent event) {
            // true means the key is consumed; it stays true whenever the capture preview reports
            // capture state 1.
            boolean result = true;
            // while the capture preview is in capture state 1, the key is consumed
            if (mDialogCapturePreview == null || mDialogCapturePreview.getCaptureState() != 1) {
                // Integer.MIN_VALUE is 0x80000000, so this holds whenever the top flag bit is set;
                // such keys are passed on without common handling.
                if((event.getFlags() & 0x80000000) == Integer.MIN_VALUE)
                    result = false;
                else if( !commonKeyHandling(event) )
                    result = false;
            }
            return result;
        }
    };

	private Runnable mHoldRunnable = new Runnable() {
		@Override
		public void run() {
			// Resets the hold touch counter when this runnable runs.
			mTouchDownCount = 0;
		}
	};

	private Runnable mWeakfieldRunnable = new Runnable() {
		@Override
		public void run() {
			mWeakFieldStopPopup = DMBDialog.createInfoDialog(DMBPlayer.this, R.string.tkn_weakfield_autostop,
													3000,	mDialogKeyListner);
			// Dismissing the auto-stop popup finishes the activity through the shared finish
			// listener.
			mWeakFieldStopPopup.setOnDismissListener(mFinishOnDismissListener);
		}
	};

	private Runnable mRecWeakfieldRunnable = new Runnable() {
		@Override
		public void run() {
			if( isRecording() ){
				int recType = R.string.tkn_vrec_stop_weak;
				if( mDataManager.getChType(mPlayingIndex) == 1) // radio channel
					recType = R.string.tkn_arec_stop_weak;
				showToast(recType);
				// Depending on checkRecTimeWithToast, the recording is cancelled rather than
				// stopped and saved.
				if( checkRecTimeWithToast() )
					mController.cmdCancelRecord(null);
				else
					mController.cmdStopRecord(null);
			}
		}
	};

    private Runnable          killProcessSelf             = new Runnable() {
        @Override
        public void run() {
            log("Kill.......");
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    };
	
    private Runnable         mFinishRunnable               = new Runnable() {
        @Override
        public void run() {
			finish();
		}
    };

	private DMBDialog.onDismissListener mFinishOnDismissListener = new DMBDialog.onDismissListener() {
		@Override
		public void onDismiss(int resultCode) {
			// This listener is shared by several dialogs, so it clears mDialogLowBattery whichever
			// dialog was dismissed.
			mDialogLowBattery = null;
			finish();
		}
	};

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
			// Mutes and stops playback only when the smart cover is open, no earjack is plugged
			// and no Bluetooth A2DP device is in use; otherwise the rear turn is ignored.
			if(DMBUtil.isSmartCoverOpened(getApplicationContext()) && !mEarjackPlugged  && !checkBlueToothA2dp()){
				setMute(true);
				onMultiMediaPlayStop();
			}
		}
	};

	private Window.RearCallback  mBackTouchCallBack = new Window.RearCallback() {
		@Override
		public boolean onTouchUp(MotionEvent event) {
			// child 2 is the smart cover view
			if(mIndicator.getHoldStatus() && mViewflipper.getDisplayedChild() != 2) {
				// Rear touch only clears the hold when the smart cover view (child 2) is not
				// shown.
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
		// Fling right moves to the next channel and fling left to the previous one; the callback
		// returns what those handlers return.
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
    log("==================================    onCreate : START   ==================================");
		// Flipper children: 0 landscape player, 1 portrait player, 2 smart cover; a closed cover
		// always selects 2 whatever the orientation.
		int displayIndex = 0;
		super.onCreate(savedInstanceState);
		// Must run before mTDMBStateData is read below, where a non-null value overrides the
		// stored channel and view state.
		restoreSaveInstance(savedInstanceState);
		// flipper children: 0 landscape player, 1 portrait player, 2 smart cover
		if(!DMBUtil.isSmartCoverOpened(this))
			displayIndex = 2;
		else if(isLandscape())
			displayIndex = 0;
		else
			displayIndex = 1;
		mActivityStatus = ACTIVITY_CREATE;
		mDMBApp = (DMBApplication) getApplicationContext();
		Window mWindow = getWindow();
		if(mWindow != null){
			mWindow.addFlags(18940160);
			mWindow.setRearCallback(mBackTouchCallBack);
		}
		setOemFlag(2, true);
		setBroadCastReceiver();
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
		mPlayingIndex     = mTDMBStateData != null ? mTDMBStateData.getPlayChannelID() : mDataManager.getLastChannelIndex();
		// A negative index is clamped to 0 only when channels exist; with no channels it stays
		// negative until it is clamped again below.
		mPlayingIndex     = mDataManager.getChannelCount() > 0 && mPlayingIndex < 0 ? 0 : mPlayingIndex;  //for channel index error exception
		// The controller is created for the channel at mPlayingIndex, so the index must be settled
		// first.
		mController	      = TDMBController.getInstance(this, mDataManager.getChannelID(mPlayingIndex));
		addStartFlag(START_STATUS_ONCREATE);
		//AUDIO_INITIALIZE
		mAudioManager     = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		mAlarmManager     = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		mDevicepolicyManager = (DevicePolicyManager)getSystemService(Context.DEVICE_POLICY_SERVICE);
		
		// The flag is set when registration returns false.
		if(!registerControllerObserver())
			addStartFlag(START_STATUS_REGISTER_CTRL_OBSERVER);
		mAlarmManager.cancel(mIdleIntent);
		mAudioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC,   AudioManager.AUDIOFOCUS_GAIN);
		
        mMotion.setMotionListener(mMotionListener);
		
		mPanelMenu.setMenuListenr(this);
		mPanelMenu.setMenuKeyListenr(mDialogKeyListner);
		
		mIndicator.setIndicatorHoldStateListener(this);
		mIndicator.setAnnuciatorRequestListener(this);
		
		setContentView(R.layout.main);
		
		mDMBScreen = (DMBWdgScrView)findViewById(R.id.screenview);
		mPlayerView = (MainLayoutPlayer)findViewById(R.id.mainlayout_player);
		mChannelView = (MainLayoutChList)findViewById(R.id.mainlayout_channellist);
		mSmartCoverView = (MainLayoutSmartCover)findViewById(R.id.mainlayout_smartcover);
		mViewflipper = (DMBWdgViewFlipper)findViewById(R.id.dmbfilpview);

		// A NoClassDefFoundError from voice command setup is logged and creation carries on
		// without voice commands.
		try{
			mVoiceCommander.initVoiceCommand(mDMBScreen);
		} catch (NoClassDefFoundError e){
			logE("NoClassDefFoundError : "+e.getMessage());
		}
		
        // setContentView must come before these lookups and callbacks, since every view field is
        // null until then.
        mDMBScreen.getVideoHolder().addCallback(this);
        mDMBScreen.setDMBScreenVisibilityListener(this);
        mDMBScreen.setDMBScreenListener(this);
        
        processIntent(getIntent());
        mViewflipper.setScreen(mDMBScreen);

		// Autostop is reset to 0 on every create.
		mDataManager.setDMBAutostop(0);
		mDataManager.setDataListener(this);

		// The default view state depends on the channel type: type 1 (radio) starts in 1002, all
		// others in 1001; restored state data overrides both.
		final int channelType = mDataManager.getChType(mPlayingIndex);
		// radio channel (type 1) starts in view state 1002, others in 1001
		int state = channelType == 1 ? 1002 : 1001;
		if (mTDMBStateData != null) {
			state = mTDMBStateData.getViewState();
			mPlayingIndex = mTDMBStateData.getPlayChannelID();
			mChannelView.setLastTab(mTDMBStateData.getLastTabIndex());
		}
		// displayIndex - displayIndex is always 0, so any negative index becomes 0 here, even when
		// the channel list is empty.
		mPlayingIndex   = mPlayingIndex >= 0 ? mPlayingIndex : displayIndex - displayIndex; //for channel index error exception

		mPlayerView.setViewEventListener(this);
		mPlayerView.setPlayerEventListener(this);
		mChannelView.setChListEventListener(this);
		mChannelView.setViewEventListener(this);
		mSmartCoverView.setSCoverInterface(this);
		mSmartCoverView.setAnnuciatorRequestListener(this);

		mChannelView.addChannelList(mDataManager.getChannelList());
		mChannelView.addFileList(mDataManager.getContentsList());

		mDMBScreen.setScreenSize(mDataManager.getScreenSize());
		// The displayed child is chosen before getCurView() is used to attach the indicator and
		// set the view state.
		mViewflipper.setDisplayedChild(displayIndex);
		getCurView().setIndicator(mIndicator, mWeakRssiLayout);
		setCurrentViewState(state);
		// Video start and channel info are only set up when at least one channel exists.
		if (mDataManager.getChannelCount() != 0) {
			mDMBScreen.setDMBVideoStarted();
			updateChInfoUI();
		}
		// A closed cover forces portrait, matching the smart cover view picked above.
		if(!DMBUtil.isSmartCoverOpened(this))
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		changeBrightness(mDataManager.getBrightness());

		// The indicator gets local voice status updates only if the current view implements the
		// interface.
		if (getCurView() instanceof Layout_Indicator.ILocalVoiceStatusInterface)
			mIndicator.setLocalVoiceStatusListener((Layout_Indicator.ILocalVoiceStatusInterface) getCurView());
		log("==================================    onCreate : END    ==================================");
	}

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
		log("==================================    onPostCreate : START   ==================================");
		super.onPostCreate(savedInstanceState);
		mActivityStatus = ACTIVITY_POST_CREATE;
		if(!checkCallingState(true))
			return; 
		log("==================================    onPostCreate : END     ==================================");
	}

    @Override
    protected void onResume() {
		super.onResume();
		log("==================================    onResume : START   ==================================");
		mActivityStatus = ACTIVITY_RESUME;
		if(getCurView().isDualWindowMode())
			setSmartCoverEnabled(true);
		else
			setSmartCoverEnabled(false);
		if( mAudioManager != null && mAudioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION){
			mAudioManager.setMode(AudioManager.MODE_NORMAL);
		}
		// The call state listener is registered on the first resume only and kept across later
		// resumes.
		if( mTelephonyManager == null){
			mTelephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		}
		if( mIsVideoTelePhony ){
			// Adds RESTART and SURFACEVIEW_VISIBLE (18) to the start flags before the module is
			// turned on again.
			mStartStatus |= START_MASK_MODULE_RESTART;
			turnOnModule();
		}
		// When checkCallingState(false) fails, motion sensors and the motion icon are left as they
		// were.
		if(!checkCallingState(false))
			return;
		if(mMotion != null) {
			mMotion.setSensorState(true);
			// motion recognition icon: 0 on, 1 off
			if(mMotion.isRecognizationSettingOn())
				mIndicator.updateMotionRecogIcon(0);
			else
				mIndicator.updateMotionRecogIcon(1);
		}
		log("==================================    onResume : END     ==================================");
	}

    @Override
	protected void onPostResume() {
		log("==================================    onPostResume : START   ==================================");
		// Guards against running the post-resume steps twice while the status is already
		// ACTIVITY_POST_RESUME.
		if(mActivityStatus != ACTIVITY_POST_RESUME ) {
			super.onPostResume();
			mActivityStatus = ACTIVITY_POST_RESUME;
			// While hold is on, system keys stay disabled after resume.
			if(mIndicator.getHoldStatus())
				setOemFlag(OEMFLAG_DISABLE_SYSTEM_KEY, true);
			log("==================================    onPostResume : END     ==================================");
		}
	}

    @Override
	protected void onStart() {
        log("==================================    onStart : START   ==================================");
	    // Smart cover mode is disabled only when the view is not in dual window mode and the
	    // activity is focused.
	    if( !getCurView().isDualWindowMode() && isFocused() )
	        setSmartCoverEnabled(false);
        else
            setSmartCoverEnabled(true);
		super.onStart();
		// Setting "SMC_UseDMB" with value "1" (compared ignoring case) plus a closed cover
		// switches to the smart cover view; any other value leaves the current view.
		String bTitle = Util_SkyOracle.getValue(this, "SMC_UseDMB", "0");
		if((!DMBUtil.isSmartCoverOpened(this)) && bTitle.equalsIgnoreCase("1")){
			onSmartCoverStateChanged(true);
		}	
		// The annunciator request is cleared only outside the smart cover view.
		if(mViewflipper.getDisplayedChild() != 2)
			onAnnunciatorRequest(false);
		mActivityStatus = ACTIVITY_START;

		log("==================================    onStart : END     ==================================");
	}
	
    @Override
	protected void onRestart() {
        log("==================================    onRestart : START   ==================================");
        
		// The restart flag is set before super.onRestart() and before turnOnModule() runs.
		addStartFlag(START_STATUS_RESTART);
		super.onRestart();
		// Leaves the smart cover view when the cover is open in portrait but child 2 is still
		// shown.
		if( DMBUtil.isSmartCoverOpened(this) && (getResources().getConfiguration().orientation
						   == Configuration.ORIENTATION_PORTRAIT
				&& mViewflipper.getDisplayedChild() == 2)){
			onSmartCoverStateChanged(false);
		}
		turnOnModule();
		
		// Cleared on every restart.
		mIsToastException = false;
		if(mMotion != null && mMotion.isGestureSettingOn())
			mMotion.setSensorState(true);
		mActivityStatus = ACTIVITY_RESTART;
		// Audio focus is requested again only when the smart cover is open.
		if(DMBUtil.isSmartCoverOpened(this))
			mAudioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		log("==================================    onRestart : END     ==================================");
	}
}
