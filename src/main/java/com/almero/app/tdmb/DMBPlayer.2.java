package com.almero.app.tdmb;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.Window;
import android.widget.Toast;

import com.almero.app.tdmb.Controller.TDMBController;
import com.almero.app.tdmb.DataManager.DMBDataManager;
import com.almero.app.tdmb.DataType.DMBStateData;
import com.almero.app.tdmb.Dialog.DMBDialog;
import com.almero.app.tdmb.Dialog.DMBDialogAutoClose;
import com.almero.app.tdmb.Dialog.DMBDialogSettings;
import com.almero.app.tdmb.Dialog.DMBDialogVolume;
import com.almero.app.tdmb.Interface.IAnnunciatorRequestInterface;
import com.almero.app.tdmb.Interface.IObserver;
import com.almero.app.tdmb.Interface.IViewInterface;
import com.almero.app.tdmb.Utils.DMBMotion;
import com.almero.app.tdmb.Utils.DMBUtil;
import com.almero.app.tdmb.Utils.DMBVCmd;
import com.almero.app.tdmb.View.DMBFrameLayout;
import com.almero.app.tdmb.View.DMBWdgScrView;
import com.almero.app.tdmb.View.DMBWdgViewFlipper;
import com.almero.app.tdmb.View.Layout_Indicator;
import com.almero.app.tdmb.View.Layout_Menu;
import com.almero.app.tdmb.View.MainLayoutChList;
import com.almero.app.tdmb.View.MainLayoutPlayer;
import com.almero.app.tdmb.View.MainLayoutSmartCover;

public class DMBPlayer extends Activity implements IObserver, SurfaceHolder.Callback, 
MainLayoutPlayer.IDMBPlayerListener, MainLayoutChList.IDMBChListListener, DMBWdgScrView.IDMBScreenListener,
Layout_Menu.ILayoutMenuListenr, DMBWdgScrView.IDMBScreenVisibilityListener, Layout_Indicator.IHoldStateInterface,
IViewInterface, DMBDataManager.IDataChangedListener, DMBVCmd.IVoiceCommandListener, IAnnunciatorRequestInterface,
MainLayoutSmartCover.IDMBSCoverListener {

    private int mActivityStatus = 2000;
    private DMBApplication mDMBApp;
    private DevicePolicyManager mDevicepolicyManager;

    private TDMBController mController;
    
    private DMBWdgScrView mDMBScreen;
    private MainLayoutPlayer mPlayerView;
    private MainLayoutChList mChannelView;
    private DMBWdgViewFlipper mViewflipper;
    private Layout_Menu mPanelMenu;
    private Layout_Indicator mIndicator;
    
    private Menu mOptionMenu;
    private DMBDialogAutoClose mDialogAutoStop;
    private DMBDialogVolume mDialogVolume;
    private DMBDialogSettings mDialogConfig;
    private DMBDialog mDialogDeleteConfirm;
    private ProgressDialog mDialogDeleteProgress;
    private boolean mEarjackPlugged;
    private boolean mIsVideoTelePhony;
    
    private DMBDialog mDialogCallStateInfo;
    private DMBMotion mMotion;
    
    private BroadcastReceiver mBroadcastReceiver;
    private DMBVCmd mVoiceCommander;
    private AudioManager mAudioManager;

    private TelephonyManager mTelephonyManager = null;
    private PendingIntent mIdleIntent;
    private AlarmManager mAlarmManager;

    private boolean mIsToastException;
    private boolean mIsFinishedForGoToAot;
    private Toast mDMBSmartCoverToast;
    
    private DMBDataManager mDataManager;
    
    private boolean mRegisteredAnotherObserver;
    private int mPlayingIndex;
    private int mCallState = TelephonyManager.CALL_STATE_IDLE;

    @Override
    protected void onPause(){
        log("==================================    onPause : START   ==================================");
        setSmartCoverEnabled(true);
        // Release the key lock flag only if the hold was set
        if(mIndicator.getHoldStatus()) 
            setOemFlag(56581, false);
        super.onPause();
        mActivityStatus = 2007;
        // If a call is active at pause time, the module is turned off and the video telephony
        // state recorded. Otherwise any mute is lifted.
        if (DMBUtil.isCallStateIdle(this) == false) {
            mIsVideoTelePhony = true;
            turnOffModule();
        } else {
            setMute(false);
        }
        
        // The motion sensor is released on every pause, and onDestroy releases it again.
        if (mMotion != null) {
            mMotion.setSensorState(false);
            mMotion.release();
        }

        mAudioManager.abandonAudioFocus(null);
        
        log("==================================    onPause : END   ==================================");
    }
    
    
    @Override
    protected void onStop() {
        log("==================================    onStop : START   ==================================");
        
        /* dialog close */
        if (mDialogCallStateInfo != null) {
            mDialogCallStateInfo.closeImmediately();
        }
        
        if (mPanelMenu.isOpenMenu() == true)
            mPanelMenu.closeImmediatly();
        
        // The settings dialog is force-closed with -1 only when no channel is stored and the view
        // is playing air or is in state 1000.
        if ((mDialogConfig != null) && (mDataManager.getChannelCount() == 0)) {
            if (isPlayAir() || (getCurViewState() == 1000)) {
                mDialogConfig.close(-1);
            }
        }

        if (mDialogDeleteProgress != null) {
            mDialogDeleteProgress.cancel();
        }
        setRearTouchGestureMode(-1);

        // The reference is nulled after unregistering so that onDestroy does not unregister the
        // listener again.
        if (mTelephonyManager != null) {
            mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
            mTelephonyManager = null;
        }
        
        // The module is turned off on every stop, even if onPause already turned it off for a
        // call.
        turnOffModule();

        requestBrightnessChange();
        
        super.onStop();
        
        onAnnunciatorRequest(true);
        mActivityStatus = 2008;
        log("==================================    onStop : END     ==================================");
    }
    

    @Override
    protected void onDestroy() {
        log("==================================    onDestroy : START   ==================================");
        
        if (mIndicator != null) {
            // The unlock toast appears only if the hold was set and the current view is not 2. The
            // hold is cleared either way.
            if(mViewflipper.getDisplayedChild() != 2 && mIndicator.getHoldStatus())
            {
                showToast(R.string.tkn_msgbox_unlock);
            }
            mIndicator.setHoldStatus(false);
        }
        // Cleared unconditionally, unlike onPause, which clears it only while held.
        setOemFlag(56581, false);
        
        if (mBroadcastReceiver != null) {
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

        // The listener is detached before close so that no data callbacks reach the activity
        // during close.
        mDataManager.setDataListener(null);
        mDataManager.close();
        
        setBackLightOnOff(false);
        
        /* System.gc */
        System.gc();

        if (mMotion != null) {
            mMotion.release();
        }

        setMute(false);
        
        super.onDestroy();
        mActivityStatus = 2009;
        log("==================================    onDestroy : END     ==================================");
    }
    
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The decor view gets the new configuration before the activity handles it.
        Window window = getWindow();
        if (window != null) {
            window.getDecorView().dispatchConfigurationChanged(newConfig);
        }
        super.onConfigurationChanged(newConfig);
        
        // View switching on rotation happens only when not held, or on view 2. On view 2 it
        // additionally needs the smart cover to be open. Landscape goes to the player and any
        // other orientation to the channel list.
        if ((mIndicator.getHoldStatus() == false) || (mViewflipper.getDisplayedChild() == 2)) {
            if (mViewflipper.getDisplayedChild() != 2 || DMBUtil.isSmartCoverOpened(this))
            {
                if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) onChListGoPlayer();
                else onPlayerGoChannelList();
            }
            updateDeleteOptionMenu();
            
            if (DMBUtil.isKeepPlayingCall(this)) {
                setCurrentCallStateView(mCallState);
            }
        }
    }
    
    
    @Override
    protected void onUserLeaveHint() {
        log("onUserLeaveHint");

        if (mDialogCallStateInfo != null) {
            mDialogCallStateInfo.closeImmediately();
        }
        
        super.onUserLeaveHint();
    }
    
    @Override
    public void onBackPressed() {
        log("onBackPressed!!!");
        if (isRecording()) {
            stopRecord(false);
        } else if (mChannelView != null && mChannelView.isDeleteMode()) {
            if (mDMBApp.getDeleteMode() == DMBApplication.fileDeleteMode.DELETE_MODE_ON) {
                mChannelView.cancelDeleteMode();
            }
        } else if (mDMBScreen == null) {
            finish();
        } else {
            mDMBScreen.setClearScreen();
            mDMBScreen.setExit(true);
            // finish is posted to the screen's queue so that it runs after the work already queued
            // there, behind the clear and exit state set just above.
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
        
        mDMBApp.mDMBPlayerFocused = hasFocus;
        if (hasFocus == true) {
            // Re-applies the key lock flag on regaining focus, mirroring its release in onPause.
            if(mIndicator.getHoldStatus()) setOemFlag(56581,true);
            // With focus, views 0 and 2 use gesture mode 5 and other views use 6. Losing focus
            // always sets 6, and onStop sends -1.
            int enableTouch = 6;
            switch (nViewMode) {
                case 0:
                case 2:
                    enableTouch = 5;
                    break;
            }
            setRearTouchGestureMode(enableTouch);

            // Paired with abandonAudioFocus(null) in onPause. Both use a null listener, so focus
            // changes are not reported back.
            mAudioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC,
            AudioManager.AUDIOFOCUS_GAIN);

        } else {
            
            // Status codes set in this file rise through teardown: 2007 in onPause, 2008 in
            // onStop, 2009 in onDestroy. Below 2007 rules out those states.
            int nCurrActivityState = mActivityStatus; 
            if ((nViewMode == 2) 
                && (mIsToastException == false) 
                && (DMBUtil.isCallStateIdle(this) || DMBUtil.isLGUPlusModel())
                && (nCurrActivityState < 2007)) {
                
                if (isFocusedDialog()) {
                    showToast(R.string.tkn_open_smartflip);
                }

                onAnnunciatorRequest(true);
            }
            
            if (mPlayerView != null) {
                if (mPlayerView.getTrackingStatus()) {
                    mPlayerView.setTrackingStatus(false);
                }
            }
            setRearTouchGestureMode(6);
        }

        if (mMotion != null) {
            mMotion.setRecogSensor(hasFocus);

            // Motion icon state: 0 when recognition is on and focused, 2 when on but unfocused, 1
            // when the setting is off.
            if (mMotion.isRecognizationSettingOn()) {
                mIndicator.updateMotionRecogIcon((hasFocus)?0:2);
            } else {
                mIndicator.updateMotionRecogIcon(1);
            }
        }

    }

    @Override
    public void finish() {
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
        
        // Pending idle alarms and weak-signal callbacks are cancelled before exit so that none
        // fire during teardown.
        mAlarmManager.cancel(mIdleIntent);

        if (mDMBScreen != null) {
            mDMBScreen.removeCallbacks(mWeakfieldRunnable);
            mDMBScreen.removeCallbacks(mRecWeakfieldRunnable);
        }

        // When leaving for AOT or when another observer is registered, finish only logs and the
        // activity stays open here. Otherwise the controller exit command runs, and super.finish()
        // is called from here only when cmdExit returns something other than 6000.
        if (mIsFinishedForGoToAot || mRegisteredAnotherObserver) {
            DMBUtil.dmbLog("BackAndGoAot", "mRegisteredAnotherObserver : " + mRegisteredAnotherObserver);
            DMBUtil.dmbLog("BackAndGoAot", "mIsFinishedForGoToAot : " + mIsFinishedForGoToAot);
        } else {
            // Set before the exit command so that the focus-loss branch of onWindowFocusChanged
            // skips the smart flip toast and annunciator request while exiting.
            mIsToastException = true;
            if (requestFinishOnRecording() == false) {
                int ret = mController.cmdExit(this);
                if (ret != 6000) {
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
            // On view 0 during local playback only the current file is deleted. In every other
            // case the channel list enters delete mode.
            if ((mViewflipper.getDisplayedChild() == 0)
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
        
        // The superclass result is returned even for items handled above.
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onOptionsMenuClosed(Menu menu) {
        if (mOptionMenu != null) {
            mOptionMenu.clear();
        }
        
        mOptionMenu = null;
        
        super.onOptionsMenuClosed(menu);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt on every prepare, and the old items are cleared first so they do not
        // accumulate.
        if (mOptionMenu != null) {
            mOptionMenu.clear();
        }
        
        mOptionMenu = menu;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.option_menu, mOptionMenu);
        
        if (isRecording()) {
            mOptionMenu.findItem(R.id.optionmenu_channelscan).setVisible(false);
        } else { 
            // While in view state 1006 the scan item becomes a cancel-scan item, and the scan area
            // and delete items are hidden.
            if (getCurViewState() == 1006) {
                mOptionMenu.findItem(R.id.optionmenu_channelscan).setTitle(getResources().getString(R.string.tkn_cancel_channel_scan));
                mOptionMenu.findItem(R.id.optionmenu_scanarea).setVisible(false);
                mOptionMenu.findItem(R.id.optionmenu_delete_contents).setVisible(false);
            }
        }
        
        // Delete is hidden in delete mode, when there are no contents, or when the view is neither
        // 1 nor playing local content.
        if (mChannelView.isDeleteMode()
            || (mDataManager.getContentsCount() < 1) 
            || ((mViewflipper.getDisplayedChild() != 1) && !isPlayLocal()) ) {
            mOptionMenu.findItem(R.id.optionmenu_delete_contents).setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }
    
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        
        DMBFrameLayout lastView = getCurView();
        
        // With no current view nothing is stored under "preState", so restoring must cope with its
        // absence.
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
            TDMBState.setOpenConfigDailog(mDialogConfig != null);
            TDMBState.setOpenAutoCloseDailog(mDialogAutoStop != null);
            
            TDMBState.setDelMode(mChannelView.isDeleteMode());
            TDMBState.setCheckedItems(mChannelView.getCheckedItemsList());
            TDMBState.setOpenDelDailog((mDialogDeleteConfirm == null) ? false : true);
            TDMBState.setLastTabIndex(mChannelView.getSelectedTabIndex());
            TDMBState.setHasThumbnail(isExistFlasg(32));
            TDMBState.setLocaPlayerState(getCurLocalPlayState());
            
            outState.putParcelable("preState", TDMBState);
            super.onSaveInstanceState(outState);
        }
    }
    

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean bInHoldView = mIndicator.isPointInHoldView(ev);
        boolean bRet = false;
        // While held and off view 2, touches outside the hold view are not dispatched. Only the
        // hold indicator is drawn, and the hold message is checked on ACTION_UP.
        if (mIndicator.getHoldStatus() && (bInHoldView == false) && (mViewflipper.getDisplayedChild() != 2)) {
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

        // Key events carrying the 0x80000000 flag bit are reported unhandled right away, so
        // neither commonKeyHandling, the hold checks nor super sees them.
        if ((event.getFlags() & 0x80000000) == 0x80000000) {
            bRet = false;
        } else {

            if (!commonKeyHandling(event)) {
                nKey = event.getKeyCode();

                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (nKey) {
                    case KeyEvent.KEYCODE_HOME:
                        // HOME suppresses the focus-loss toast and then falls through to the BACK
                        // rules.
                        mIsToastException = true;
                        // fall through
                    case KeyEvent.KEYCODE_BACK:
                        // While held, or on view 2, the key-down is consumed. The matching key-up
                        // is handled below, where it redraws the hold indicator and shows the hold
                        // message.
                        if (((mIndicator != null) && (mIndicator.getHoldStatus() == true))
                         || (mViewflipper.getDisplayedChild() == 2)) {
                            bRet = true;
                        } else {
                            bRet = super.dispatchKeyEvent(event);
                        }
                        break;
                    // The D-pad keys (19 to 23) and ENTER (66) are swallowed on key-down only
                    // while the hold is set.
                    case 21:
                    case 22:
                    case 19:
                    case 23:
                    case 20:
                    case 66:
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
                    // A long-pressed or cancelled key-up returns false without reaching the
                    // per-key switch.
                    if (event.isLongPress() || ((event.getFlags() & KeyEvent.FLAG_CANCELED) == KeyEvent.FLAG_CANCELED)) {
                        return bRet;
                    }
                    switch (nKey) {
                    case KeyEvent.KEYCODE_HOME:
                        if (((mIndicator != null) && (mIndicator.getHoldStatus() == true))
                         || (mViewflipper.getDisplayedChild() == 2)) {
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
                    case KeyEvent.KEYCODE_POWER:
                        // On key-up, power and end-call always go to processHold and are consumed.
                        processHold();
                        bRet = true;
                        break;
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        // In delete mode the left and right key-ups are consumed. Otherwise they
                        // are neither consumed nor passed to super.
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


    private boolean commonKeyHandling(KeyEvent event) {
        boolean bRet = false;
        int nKey = event.getKeyCode();
        int nAction = event.getAction();
        if (nAction == KeyEvent.ACTION_DOWN) {

            switch (nKey) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // During a call with keep-playing enabled, a false result outside view 2 leaves
                // the key to the default dispatch. On view 2 the call voice volume is changed
                // instead.
                if (DMBUtil.isKeepPlayingCall(this) && (mCallState != TelephonyManager.CALL_STATE_IDLE)) {
                    if (mViewflipper.getDisplayedChild() != 2)
                        return false;
                    changeCallVoiceVolume((event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) ? true : false);
                    return true;
                } 
                else if ((mMotion != null) 
                && (mMotion.isRearInsideout()))
                {
                    return true;
                } 
                else if (mViewflipper.getDisplayedChild() == 2)
                {
                    changeVolume((event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP)?true:false);
                    return true;
                } 
                else {
                    // The new step is the current music volume plus or minus one, e.g. 7 becomes 8
                    // on VOLUME_UP. There is no range check here, so 0 becomes -1 on VOLUME_DOWN.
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
            // Media keys are consumed on key-down and act on key-up. Rewind and fast-forward are
            // the exception and act on key-down.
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

            // Every long-pressed or cancelled key-up, of any key, is reported handled here, so
            // dispatchKeyEvent consumes it without running its own key switch.
            if (event.isLongPress() || ((event.getFlags() & KeyEvent.FLAG_CANCELED) == KeyEvent.FLAG_CANCELED)) {
                return true;
            }

            switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // During a call with keep-playing enabled, volume key-ups go to the default
                // dispatch, matching the key-down path.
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


    /**
     * Requests that cannot be applied are dropped silently. This covers a missing rear touch
     * setting, and a platform whose DevicePolicyManager lacks setTouchMode, which raises
     * NoSuchMethodError.
     */
    public void setRearTouchGestureMode(int gestureMode) {
        log("====== setRearTouchGestureMode - " + gestureMode + "  ==================");
        DMBUtil.dmbLogTrace("TouchMode");
        try {
            int nEnable = Settings.System.getInt(getContentResolver(), "rear_touch");
            int nMode = Settings.System.getInt(getContentResolver(), "rear_touch_mode");
            // Only applied when the rear touch is enabled and set to mode 2
            if (nEnable == 1 && nMode == 2) {
                mDevicepolicyManager.setTouchMode(1, gestureMode);
                DMBUtil.dmbLog("setRearTouchGestureMode", "gestureMode = " + gestureMode);
            }
        } catch (Settings.SettingNotFoundException | NoSuchMethodError e) {
        }
    }


    private void openVolumeDialog(int nVolume) {
        int ResID = R.drawable.volume_img;
        // Only one volume dialog exists at a time. onDismiss nulls the field so that the next
        // volume key opens a fresh one.
        if (mDialogVolume == null) {
            mDialogVolume = new DMBDialogVolume(this);
            if (mDialogVolume != null) {
                // Icon priority: wired headset first, then Bluetooth A2DP, then the default
                // speaker image.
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
     * Closes the activity directly and skips the cmdExit path of the overridden finish().
     */
    public void superFinish () {
        log("superFinish");
        DMBUtil.dmbLogTrace( "ERRORDMB");
        super.finish();
    }
}
