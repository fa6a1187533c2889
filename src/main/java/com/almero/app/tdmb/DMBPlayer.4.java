package com.almero.app.tdmb;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Toast;
import com.almero.app.tdmb.DataManager.DMBDataManager;
import com.almero.app.tdmb.Dialog.DMBDialog;
import com.almero.app.tdmb.Dialog.DMBDialogAutoClose;
import com.almero.app.tdmb.Dialog.DMBDialogCaptureSel;
import com.almero.app.tdmb.Dialog.DMBDialogPlaylList;
import com.almero.app.tdmb.Dialog.DMBDialogRename;
import com.almero.app.tdmb.Dialog.DMBDialogSettings;
import com.almero.app.tdmb.Dialog.DMBDialogVcHelper;
import com.almero.app.tdmb.Dialog.DMBDialogVolume;
import com.almero.app.tdmb.Dialog.DMBDialogWrapper;
import com.almero.app.tdmb.Interface.IAnnunciatorRequestInterface;
import com.almero.app.tdmb.Interface.IObserver;
import com.almero.app.tdmb.Interface.IViewInterface;
import com.almero.app.tdmb.Utils.DMBUtil;
import com.almero.app.tdmb.Utils.DMBVCmd;
import com.almero.app.tdmb.View.DMBWdgScrView;
import com.almero.app.tdmb.View.DMBWdgViewFlipper;
import com.almero.app.tdmb.View.Layout_Indicator;
import com.almero.app.tdmb.View.Layout_Menu;
import com.almero.app.tdmb.View.Layout_WeakRssi;
import com.almero.app.tdmb.View.MainLayoutChList;
import com.almero.app.tdmb.View.MainLayoutPlayer;
import com.almero.app.tdmb.View.MainLayoutSmartCover;
import com.almero.util.skysettings.Util_SkyOracle;

public class DMBPlayer extends Activity implements IObserver, SurfaceHolder.Callback,
	MainLayoutPlayer.IDMBPlayerListener, MainLayoutChList.IDMBChListListener, DMBWdgScrView.IDMBScreenListener,
	Layout_Menu.ILayoutMenuListenr, DMBWdgScrView.IDMBScreenVisibilityListener, Layout_Indicator.IHoldStateInterface,
	IViewInterface, DMBDataManager.IDataChangedListener, DMBVCmd.IVoiceCommandListener, IAnnunciatorRequestInterface,
	MainLayoutSmartCover.IDMBSCoverListener
{
    private int mLastOrientation = -1;
    private int mActivityStatus = 2000;
    private DMBDataManager mDataManager = null;                     // Data Manager
    private MainLayoutPlayer mPlayerView = null;       // Player
	private DMBDialogSettings mDialogConfig = null;                 // Configure Dialog
	private DMBDialogAutoClose mDialogAutoStop =  null;             // Auto Close Dialog
	private DMBDialog mDialogScanConfirm = null;	                // Auto Channel Scan Confirm Dialog
	private DMBDialog mDialogCallStateInfo = null;                  // Show Call State dlg
	private DMBDialog mDialogChannelChanged = null;	                // Channel Change Information Dialog
	private DMBDialog mDialogRoamingInfo = null;	                // Network Information Dialog
	private DMBDialog mDialogDeleteConfirm = null;	                // Delete Confirm Dialog
	private DMBDialog mDialogLowBattery = null;	                    // Battery notification Dialog
	private DMBDialogVolume mDialogVolume = null;                   // Volume Control Dialog
	private DMBDialogCaptureSel mDialogCapturePreview = null;		// Capture Preview Dialog
	private DMBDialogPlaylList mDialogPlayList = null;
	private DMBDialogVcHelper mDialogVcHelper = null;
	private DMBDialogRename mDialogRename = null;
	private Layout_Indicator mIndicator = null;						// Bottom Indicator
	private Layout_WeakRssi mWeakRssiLayout = null;					// Weak RSSI Layout
	private Layout_Menu mPanelMenu = null;					// Bottom Base Menu

    private DMBWdgViewFlipper mViewflipper = null;
    private DMBWdgScrView mDMBScreen = null;
    private boolean mIsScreenOn = true;
    private Toast mDMBSmartCoverToast;
    private AudioManager mAudioManager;
    private BroadcastReceiver mBroadcastReceiver;
    private boolean mIsToastException;

    private AlarmManager mAlarmManager;
    private PendingIntent mIdleIntent;

    private MainLayoutSmartCover mSmartCoverView = null;
    private boolean mEarjackPlugged = false;
    private int mBluetoothState = android.bluetooth.BluetoothProfile.STATE_DISCONNECTED;
	private DMBDialog.onDismissListener mFinishOnDismissListener = new DMBDialog.onDismissListener() {
		@Override
		public void onDismiss(int result) {
			mDialogLowBattery = null;
			finish();
		}
	};

    private void openMenuAutoStop() {
	    if(mDialogAutoStop==null && (mDialogAutoStop==null || !mDialogAutoStop.isShowing()))
	    {
	        mDialogAutoStop = new DMBDialogAutoClose(this, mDataManager.getDMBAutostop());
	        mDialogAutoStop.setKeyListener(mDialogKeyListner);
	        mDialogAutoStop.setAutoClosePopListener(new DMBDialogAutoClose.IAutoClosePopListener(){
	            @Override
	            public void onAutoCloseDialogEvent(int nEvent, int nResult) {
	                if( nEvent == 1001 ) {
	                    int nToastResID = -1, nStopTime = -1;
	                    switch(nResult) {
	                    case 0: // Auto Close Reset
	                        mAlarmManager.cancel( mIdleIntent );
	                        showToast(R.string.tkn_autostop_reset);
	                        mDataManager.setDMBAutostop( nResult );
	                        mIndicator.setAutoClose( false );
					        mWeakRssiLayout.setAutoClose(false);
	                        break;
	                    case 1: nToastResID = R.string.tkn_auto_stop_5; nStopTime = 240 * 1000; break;
	                    case 2: nToastResID = R.string.tkn_auto_stop_10; nStopTime = 9 * 60 * 1000; break;
	                    case 3: nToastResID = R.string.tkn_auto_stop_20; nStopTime = 10 * 60 * 1000; break;
	                    case 4: nToastResID = R.string.tkn_auto_stop_30; nStopTime = 20 * 60 * 1000; break;
	                    case 5: nToastResID = R.string.tkn_auto_stop_40; nStopTime = 30 * 60 * 1000; break;
	                    case 6: nToastResID = R.string.tkn_auto_stop_60; nStopTime = 50 * 60 * 1000; break;
	                    default:
	                        break;
	                    }
	                    // Set Auto Close
	                    if( nToastResID != -1 ) {
	                        mDataManager.setDMBAutostop( nResult );
	                        mAlarmManager.cancel( mIdleIntent );
	                        showToast(nToastResID);
	                        String strIntenteAction = "com.almero.app.tdmb.action.AUTO_CLOSE_10MIN";
	                        if( nStopTime < 10*60*1000 ) {
	                            strIntenteAction = "com.almero.app.tdmb.action.AUTO_CLOSE_01MIN";
	                        }
	                        Intent idleIntent = new Intent ( strIntenteAction, null );
	                        mIdleIntent = PendingIntent.getBroadcast(DMBPlayer.this, 0, idleIntent, 0);
	                        mAlarmManager.set( AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()+nStopTime, mIdleIntent );
	                        mIndicator.setAutoClose( true );
	                        mWeakRssiLayout.setAutoClose(true);
	                    }
	                }
	                if( nEvent == 1001 || nEvent == 1002 ) {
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
                    int nLowBatteryLevel = bChargingStatus ? 3 : 5;
                    mIndicator.updateBatteryState( nPlugged, bChargingStatus, nLevel );
                    if (nLevel <= nLowBatteryLevel) {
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
                    mEarjackPlugged = intent.getIntExtra("state", 0) == 1;
                    // Stop local playback when the headset is unplugged
                    if(mEarjackPlugged == false &&
                       mActivityStatus < 2008 &&
                       getCurLocalPlayState() == 2002) {
                        onMultiMediaPlayStop();
                    }
		    if (mDialogVolume != null) {
        	            mDialogVolume.setVolumeTypeIconResource(mEarjackPlugged ? R.drawable.volume_headset_img :
        	            (mAudioManager.isBluetoothA2dpOn()  ? R.drawable.bluetooth_headset_img : R.drawable.volume_img) );
		    mDialogVolume.setVolumeStep(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        }
                }
                else if(action.equals(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)) {
                	mBluetoothState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, Integer.MIN_VALUE);
        	    if(mBluetoothState == BluetoothProfile.STATE_DISCONNECTING &&
        	            mActivityStatus < 2008 &&
        	            getCurLocalPlayState() == 2002) {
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
                    if(DMBUtil.isTopActivity(DMBPlayer.this)) {
                        showToast(R.string.tkn_autostop_tick);
                    }
                    finish();
                }
                else if( action.equals( "com.almero.app.tdmb.action.AUTO_CLOSE_10MIN" ) ) {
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
                    boolean mRMSConnectionCheck = intent.getBooleanExtra("connected", true);
                    if(DMBUtil.checkRMS(context, "connected")) {
                        if(!mRMSConnectionCheck) {
                            finish();
                        }
                    }
                }
                else if(action.equals("android.intent.action.LID_STATE")) {
                    if(mActivityStatus <= 2007) {
                        String smartFlipDmbOn = Util_SkyOracle.getValue(DMBPlayer.this, "SMC_UseDMB", "0");
                        String smartFlipOn = Util_SkyOracle.getValue(DMBPlayer.this, "SMC_Use", "0");

                        boolean isCovered = intent.getBooleanExtra("value",true);

                        if(isCovered) {
                            isCovered = false;
                        }
                        else {
                            isCovered = true;
                        }

                        boolean isDMBOn = smartFlipDmbOn.equalsIgnoreCase("1");
                        boolean isFlipOn = smartFlipOn.equalsIgnoreCase("1");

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

        registerReceiver( mBroadcastReceiver, filter);
    }

    /**
     * @param isCovered
     * 	true ( close menus and dialogs, switch to the smart cover view )
     * 	false( restore the orientation and the previous view )
     */
    private void onSmartCoverStateChanged(final boolean isCovered) {
        log("onSmartCoverStateChanged["+isCovered+"]");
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
                mLastOrientation = getWindowManager().getDefaultDisplay().getRotation();
            }
            if( isPlayLocal() || ( mDataManager.getChannelCount() > 0 && getCurView().getViewState() == 1000  ) ) {
                playAirWithChannel( mDataManager.getLastChannelIndex() );
            }
            Intent intent = new Intent( Intent.ACTION_CLOSE_SYSTEM_DIALOGS );
            sendBroadcast( intent );
            mViewflipper.post(new Runnable() {
                @Override
                public void run() {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    changeCurrentView(2);

                    if(mPlayerView.hasWindowFocus()){
                        setRearTouchGestureMode(5);
                    }
                    onAnnunciatorRequest(true);
                    if(isRecording()) {
                        stopRecord(true);
                    }
                }
            });
            mSmartCoverView.updateRssi(mIndicator.getRssi());
        }
        else {
            if(mDMBSmartCoverToast!=null) {
                mDMBSmartCoverToast.cancel();
            }

            if( mIndicator.getHoldStatus() && mLastOrientation != -1 ) {
                int nOrientation = 1;
                switch( mLastOrientation ) {
                case Surface.ROTATION_90: nOrientation = 0; break;
                case Surface.ROTATION_180: nOrientation = 9; break;
                case Surface.ROTATION_270: nOrientation = 8; break;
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

            if(mActivityStatus<2008){
                onAnnunciatorRequest( false );
            }

            mIndicator.updateRSSI(mSmartCoverView.getRssi());
        }
        setOemFlag(2, isCovered ? false : true );
    }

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
}
