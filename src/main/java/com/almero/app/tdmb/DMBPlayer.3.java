package com.almero.app.tdmb;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.almero.app.tdmb.Controller.TDMBController;
import com.almero.app.tdmb.DataManager.DMBDataManager;
import com.almero.app.tdmb.DataType.DMBContent;
import com.almero.app.tdmb.DataType.DMBRadioInfo;
import com.almero.app.tdmb.Dialog.DMBDialog;
import com.almero.app.tdmb.Dialog.DMBDialogCaptureSel;
import com.almero.app.tdmb.Interface.IAnnunciatorRequestInterface;
import com.almero.app.tdmb.Interface.IObserver;
import com.almero.app.tdmb.Interface.IViewInterface;
import com.almero.app.tdmb.Utils.DMBUtil;
import com.almero.app.tdmb.Utils.DMBVCmd;
import com.almero.app.tdmb.View.DMBChChanger;
import com.almero.app.tdmb.View.DMBFrameLayout;
import com.almero.app.tdmb.View.DMBWdgScrView;
import com.almero.app.tdmb.View.DMBWdgViewFlipper;
import com.almero.app.tdmb.View.Layout_Indicator;
import com.almero.app.tdmb.View.Layout_Menu;
import com.almero.app.tdmb.View.Layout_WeakRssi;
import com.almero.app.tdmb.View.MainLayoutChList;
import com.almero.app.tdmb.View.MainLayoutPlayer;
import com.almero.app.tdmb.View.MainLayoutSmartCover;
import com.almero.util.skysettings.Util_SkyOracle;

import java.io.File;

public class DMBPlayer extends Activity implements
		IObserver
		, SurfaceHolder.Callback
		, MainLayoutPlayer.IDMBPlayerListener
		, MainLayoutChList.IDMBChListListener
		, DMBWdgScrView.IDMBScreenListener
		, Layout_Menu.ILayoutMenuListenr
		, DMBWdgScrView.IDMBScreenVisibilityListener
		, Layout_Indicator.IHoldStateInterface
		, IViewInterface
		, DMBDataManager.IDataChangedListener
		, DMBVCmd.IVoiceCommandListener
		, IAnnunciatorRequestInterface
		,MainLayoutSmartCover.IDMBSCoverListener
{
    // Global Variables
	private int mActivityStatus = 2000;
	private int mStartStatus;
	private int mPlayingIndex;
	private int mLocalPlayLastTime = 0;
	private TDMBController mController = null;
	private DMBDataManager mDataManager = null;
    
    private DMBChChanger mChannelChanger = null;
    private DMBChChanger mContentsChanger = null;
    
	// layout init
    private DMBWdgViewFlipper mViewflipper;
    private Layout_Indicator mIndicator = null;
    
    // layout element
    private MainLayoutPlayer mPlayerView = null;
    private MainLayoutChList mChannelView = null;
	private MainLayoutSmartCover mSmartCoverView = null;
    private DMBWdgScrView mDMBScreen = null;
    private Layout_WeakRssi mWeakRssiLayout = null;
    
	private Toast		mDMBToast 			= null;
	private Toast 	mDMBSmartCoverToast = null;
 	private DMBDialog 							mDialogCallStateInfo 	= null;

	private DMBDialogCaptureSel					mDialogCapturePreview = null;

	private boolean isLandscape()
	{
		// Stays false if resources or configuration are unavailable.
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

	private boolean registerControllerObserver() {
		log("registerControllerObserver[" + this + "]");
		return mController.registerObserver(this);
	}

	private void setSmartCoverEnabled( boolean bEnabled )
	{
		// Both settings default to "0", so the broadcast is sent only when both are explicitly
		// "1".
		String strSMC_UseDMB = Util_SkyOracle.getValue(this, "SMC_UseDMB", "0");
		String strSMC_Use = Util_SkyOracle.getValue(this, "SMC_Use", "0");
		Log.w( "DMBPlayerApp", "setSmartCoverEnabled[" + bEnabled + "]");
		if (strSMC_Use.equalsIgnoreCase("1") &&
			strSMC_UseDMB.equalsIgnoreCase("1"))
		{
			Intent mIntent = new Intent("com.almero.smartcover.ENABLE_HOST");
			mIntent.putExtra("enable", bEnabled);
			this.sendBroadcast(mIntent);
		}
	}
    
    private void setRadioInfo(DMBRadioInfo radioInfo){
		log("setRadioInfo : " + radioInfo);
		
		if (radioInfo != null){
        	// DLS
			int dls_char_set = radioInfo.getDlsType();
			int dls_info_size = radioInfo.getDlsLength();
			byte[] dls_info = radioInfo.getDlsData();
			
			if (dls_info != null)
			{
	    		if(dls_info[dls_info_size-1] == 0x09) // replace TAB with NULL
	    			dls_info[dls_info_size-1] = 0x00;
	    		
	    		try {
	    			String strEncode = "";
		       		// Only character sets 6 and 4 get an encoding here.
		       		switch(dls_char_set) {
		       		case 6:
		       			strEncode = "KSC5601"; // encoding : x-windows-949, CP949, windows-949
		       			break;
		       		case 4:
		       			strEncode = "UTF-16"; // encoding : UTF-16, ISO-10646-UCS-2
		       			break;
		       		}
		       		mDMBScreen.setDLSInfo(new String(dls_info, strEncode));
				} catch (Exception e) {
					logE("EVT_DLS_INFO - Exception : " + e.getMessage());
				}
			}
			
			// SLS
        	if(!radioInfo.hasSlsData())
                log("SLS not exist");
            else{
        		try {
                    // BitmapFactory returns null for data it cannot decode, so the screen may be
                    // given a null bitmap.
                    mDMBScreen.setSLSBitmap(BitmapFactory.decodeByteArray(radioInfo.getSlsData(), 0, radioInfo.getSlsLength()));
                } catch(Exception e) {
                    logE("EVT_SLS_INFO - Exception" + e.getMessage());
                }
			}
		}
    }

    
    private void clearStartFlag(int flasg){
		// Clears just the given bits and leaves other start flags set.
		mStartStatus &= (~flasg);
	}
	
	private void addStartFlag(int flasg){
		log("addStartFlag : " + flasg);
		mStartStatus |= flasg;
	}
	
	/**
	 * True only when every bit of flag is set, e.g. status 6 with flag 4 gives true, with flag 5
	 * gives false.
	 */
	private boolean isExistFlasg(int flag){
		return ( (mStartStatus & flag) == flag ? true : false );
	}

	private void processIntent(Intent intent)
	{
		if( intent != null ) {
			mDMBScreen.setDebugScreenOn(intent.getIntExtra("factorytestrssi", 0));
			String strAction = intent.getAction();
			if( strAction != null ) {
				Bundle extras = intent.getExtras();
				if( extras != null ) {
					if( strAction.equals("android.intent.action.DMB_START")  ) {

						// A first-step start resets the last channel to index 0.
						if( extras.getBoolean("STEP1_START")  ) {
							mDataManager.setLastChannelName( 0 );
						}
					}
				}
			}
		}
	}

	private int getCurLocalPlayState() {
		log("getCurLocalPlayState : " + getCurView().getLocalPlayState());
		return getCurView().getLocalPlayState();
	}

	private int getCurViewState() {
		// 1000 is returned when the flipper has no current view yet.
		int nViewState = 1000;
		DMBFrameLayout currentView = getCurView();
		if(currentView == null) {
			logE("current view is not ready return VIEWSTATE_NONE");
		} else {
			nViewState = currentView.getViewState();
		}
		return nViewState;
	}

	/**
	 * Every flipper child must be a DMBFrameLayout, or this cast fails.
	 */
	private DMBFrameLayout getCurView(){return(DMBFrameLayout)mViewflipper.getCurrentView();}

	// Shows a toast and returns true when the recording is still too short to keep
	private boolean checkRecTimeWithToast(){
		boolean valid = true;
		// With no indicator the length cannot be measured, so no toast is shown and false is
		// returned, which makes the caller stop and keep the recording.
		if(mIndicator != null && mIndicator.getRecordTimeInPlay() < 3500L){
			int nCurChType = mDataManager.getChType(mPlayingIndex);
			int resId = R.string.tkn_msgbox_tvrec_fail_1sec;
			if (nCurChType == 1) {
				resId = R.string.tkn_msgbox_tvradio_fail_1sec;
			}
			
			// Child 2 of the flipper is the smart cover layout, which gets its own toast view.
			if (mViewflipper.getDisplayedChild() == 2)
			{
				Toast smartCoverToast = new Toast(this);	
				View v = View.inflate(this, R.layout.dmb_smartcover_toast_layout, null);
				TextView toastMessage = (TextView)v.findViewById(R.id.sover_toast_message);
				toastMessage.setText(resId);
				// Width and offset are given in dp and scaled to the screen density.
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
		if(strMsg != null && !TextUtils.isEmpty(strMsg)){
			if (mViewflipper.getDisplayedChild() == 2)
			{
				showSmartCoverToast(strMsg);
			}else{
				// Cancelling first makes a new message replace the one still on screen instead of
				// queueing behind it.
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
			// Same replacement rule for the smart cover toast.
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
	
	private void showToast(int resId){
		Resources r = getResources();
		if (r != null) {
			if (mViewflipper.getDisplayedChild() == 2)
			{
				showSmartCoverToast(r.getString(resId));
			}else{
				showToast(r.getString(resId));
			}
		}
	}

	// Stops or cancels a running recording; returns false when nothing is being recorded
	private boolean requestFinishOnRecording(){
		boolean ret = true;
		if (!isRecording()){
			ret = false;
		} else{
			// True here means the recording is under 3500 ms, so it is cancelled rather than
			// stopped and kept.
			if( checkRecTimeWithToast() )
				mController.cmdCancelRecord(3);
			else
				mController.cmdStopRecord(1);
		}

		return ret;
	}

	private boolean checkCallingState(boolean bRequestFinish) {
	boolean bValid = true;
		// A new dialog is created only when the phone is not idle, the model check is false and no
		// call-state dialog is already open. False is returned only in that case.
		if( !DMBUtil.isCallStateIdle(this) && !DMBUtil.isLGUPlusModel() && mDialogCallStateInfo == null){
            mDialogCallStateInfo = DMBDialog.createInfoDialog(this, R.string.tkn_tdmb_start_fail_on_the_phone, 2000, mDialogKeyListner);
           	mDialogCallStateInfo.setOnDismissListener(new DMBDialog.onDismissListener(){
					public void onDismiss(int result) {
					// Cleared on dismiss so a later check can open the dialog again.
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
		// In view state 1006 the same request cancels the running scan instead of starting one.
		if(getCurViewState() == 1006){
			mController.cmdCancelChannelScan(true);
	 	} else {
			log("ActivityStatus : " + mActivityStatus);
 			// At activity status 2007 or above no scan starts, and the view falls back to state
 			// 1000.
 			if( mActivityStatus < 2007 ) {
				float curCot = mDataManager.getScanArea();
				// A scan area of -1 means none is stored, so the user must confirm one first.
				if(curCot == -1) 
					openScanConfirmDialog(false);
				else {
 	  				// The scan UI starts only when the controller accepts the command with 6000.
 	  				if(mController.cmdChannelScan(curCot) == 6000){
						log("onChListChScan -> cmdChannelScan");
               	    	startScan();
					}
	        	}
			} else {
				setCurrentViewState(1000);
			}
		}
	}

	private boolean isRecording() {
		DMBFrameLayout currentView = getCurView();
		return (currentView != null)? currentView.isRecording(): false;
	}

	private void showMultiCapturePreview() {
		if (mDialogCapturePreview == null) {
			logE("mDialogCapturePreview no instance");
		} else {
			mDialogCapturePreview.setKeyListener(mDialogKeyListner);
			mDialogCapturePreview.setCapSelDlgDismissListener(new DMBDialogCaptureSel.ICapSelDlgDismissListener() {

				public void onDismiss(int nResult) {
					int nSelectedIdx = mDialogCapturePreview.getSelectedButtonIndex();
					// Exactly three capture slots exist; only the selected one is saved, and the
					// others are deleted. If the selected index is outside 0..2, all three are
					// deleted.
					for (int i = 0; i < 3; i++) {
						if (nSelectedIdx != i) {
							DMBUtil.deleteFile(DMBPlayer.this, mDialogCapturePreview.getCaptureFilePath(i));
						} else {
							mDataManager.writeDMBFileDMB(new DMBContent(
									mDialogCapturePreview.getCaptureFileName(i),
									1));
						}
					}

					int nToastResID = R.string.tkn_msgbox_fail_capture;
					// Result 1 means saved and -1 means cancelled; any other result reports a
					// capture failure.
					switch (nResult) {
					case 1:
						nToastResID = R.string.tkn_msgbox_saved1;
						break;
					case -1:
						nToastResID = R.string.tkn_msgbox_capture_cancel;
						break;
					}

					// While the smart cover is closed, the message goes to the cover-sized toast.
					if (!DMBUtil.isSmartCoverOpened(getApplicationContext())) {
						showSmartCoverToast(getResources().getString(nToastResID));
					} else {
						showToast(nToastResID);
					}

					// Reset after dismissal, so the next preview needs a new dialog instance.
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
    
	private boolean isPlayAir() {
		int nPlayViewState = getCurViewState();
		// 1001 is TV and 1002 is radio air play, matching the state chosen in playAirWithChannel.
		return (nPlayViewState == 1001
				|| nPlayViewState == 1002) ? true : false;
	}

	private boolean isPlayLocal() {
		int nPlayViewState = getCurViewState();
		return isStateLocal(nPlayViewState);
	}

	private boolean isStateLocal(int viewStatus) {
		return (viewStatus == 1004
				|| viewStatus == 1003
				|| viewStatus == 1005)
				? true
				: false;
	}

	private void updateChInfoUI() {
		try {
			if (isPlayAir()) {
				String chSubName = mDataManager.getServiceName(mPlayingIndex);
				// Parentheses are added only around a non-empty service name.
				if( chSubName != null && chSubName.length() > 0 ) chSubName = "(" + chSubName + ")";
				getCurView().setCurChInfo(mDataManager.getChType(mPlayingIndex),
						Html.fromHtml(mDataManager.getChannelName(mPlayingIndex) + "</B> ").toString(),
						chSubName );
			} else if (isPlayLocal()) {
				getCurView().setLocalPlayFileName(mDataManager.getDisplayName(mPlayingIndex));
			}
		} catch (Exception e) {
			// Any failure while reading channel data resets the shown info to type -1 with no
			// names.
			logE("Set current channel info to null");
			getCurView().setCurChInfo(-1, null,null);
		}
	}

	private boolean playAirWithChannel(int nIdx) {
		boolean ret = false;
		log("PlayAirWithChannel : " + nIdx + " (" + mDataManager.getChannelCount() + ")");

		// Starting air play clears the contents changer, and local play clears the channel
		// changer, so each mode drops the other mode's lock.
		mContentsChanger.clear();
		// 1. check Recording state
		if (isRecording()) {
			log("Recording - Don't Change Channel");
			
			int nCurChType = mDataManager.getChType(mPlayingIndex);

			int toastResId = R.string.tkn_msgbox_disable_chselect;
			if ( nCurChType == 1 )
				toastResId = R.string.tkn_msgbox_disable_chselect3;
			showToast(toastResId);			
			return ret;
		}

		// 2. check index
		if ((nIdx < 0 || mDataManager.getChannelCount() < nIdx)
				|| mDataManager.getChannelCount() == 0) {
			mDMBScreen.setClearScreen();
			return ret;
		}

		// 3. check available change
		if (!mChannelChanger.isAvailableCHChange(nIdx)) {
			ret = true;
			// fake-play (change select channel only UI)
			mPlayingIndex = nIdx;
			mDataManager.setLastChannelName(mPlayingIndex);
			updateChInfoUI();
			return ret;
		}

		// The channel changer is locked before the play command is issued.
		mChannelChanger.lock(true);

		// 4. try to change channel
		{
			mDMBScreen.removeCallbacks(mWeakfieldRunnable);
			mDMBScreen.removeCallbacks(mRecWeakfieldRunnable);

			int err = 6000;
			log("playair status[" + mStartStatus + "]");
			// When start flag 4 is set, the play command is skipped once and the flag is consumed,
			// but err stays 6000, so the view still switches to the new channel as if the command
			// had succeeded.
			if(!isExistFlasg(4)) {
				err = mController.cmdPlayAir(mDataManager.getChannelID(nIdx));
			} else {
            	clearStartFlag(4);
			}

			// Only 6000 changes the playing state. 6003 shows a toast, and any other code returns
			// true with the state untouched, so false is returned only for recording or an invalid
			// index.
			switch (err) {
			case 6000: {
				int nViewState = mDataManager.getChType(nIdx) == 1
						? 1002
						: 1001;

				mPlayingIndex = nIdx;
				setCurrentViewState(nViewState);
				mDataManager.setLastChannelName(mPlayingIndex);
				mDMBScreen.setLoadingImgStart();
				updateChInfoUI();
				ret = true;
				setBackLightOnOff(true);
			}
				break;
			case 6003: {
				int nCurChType = mDataManager.getChType(nIdx);

				int toastResId = R.string.tkn_msgbox_disable_chselect;
				if ( nCurChType == 1 )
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
		boolean bPlaying = false;
		String strFileName = "";
		mChannelChanger.clear();

		log("PlayLocalWithIndex : Param[" + nIdx + "] Param[" + nStartTime + "] Param[" + bFirstPause + "]");
		if ((nIdx >= 0 && (mDataManager.getContentsCount() >= nIdx))
				&& getCurViewState() != 1006) {
			if (isRecording()) {
				log("Recording - Don't Change Channel");
				
				int toastResId = R.string.tkn_msgbox_disable_fileselect_on_recording;
				if ( mDataManager.getChType(mPlayingIndex) == 1 )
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
				case 1:
					if (bAvailableChChane) {
						// The contents changer is locked after a successful cmdInActive unless
						// local play state is 2004.
						if (mController.cmdInActive() == 6000)
						{
							if(getCurLocalPlayState() != 2004)
							{
								log("playLocalWithIndex -> cmdInActive");
								mContentsChanger.lock(true);
							}
						}
					}

					mDMBScreen.setScreenImage(DMBUtil.getFileFullPath(this, strFileName));
					setCurrentViewState(1003);
					// Image navigation is enabled only when more than one image exists; child 1 is
					// the channel list and child 0 is the player.
					boolean bImageCtrlEnabled = (mDataManager.getImageContentCount() > 1)? true: false;
					if( mViewflipper.getDisplayedChild() == 1 )
						mChannelView.setLocalCtrlKeyEnabled(bImageCtrlEnabled);
					else if( mViewflipper.getDisplayedChild() == 0 )
						mPlayerView.setChannelInfoPopBtnState(mDataManager.getImageContentCount());
					log("Play Image File : " + strFileName);
					break;
				case 3:
				case 4:
					getCurView().setLocalPlayTime(nStartTime);
					setCurrentViewState(1004);
					if (bFirstPause) {
						setCurrentViewLocalState(2003, false);
					}
					
					// A video resumed from a nonzero offset shows the saved thumbnail if that file
					// exists, otherwise no image; a radio file shows the radio screen, and
					// anything else shows the loading image.
					if( FileType == 4 && nStartTime != 0 ) {
						String strThumbnailPath = DMBUtil.getFileFullPath( DMBPlayer.this, "dmbthum.jpg");
						if( strThumbnailPath != null ) {
							File mThumbnail = new File( strThumbnailPath );
							this.mDMBScreen.setScreenImage( ((mThumbnail.isFile() == true)? strThumbnailPath: null ));
						}
					} else if( FileType == 3 ) {
						this.mDMBScreen.setDMBRadioStarted();
					} else {
						this.mDMBScreen.setLoadingImgStart();
					}

					if (bAvailableChChane) {
						final String strPostFileName = strFileName;
						final int nPostStartTime = nStartTime;
						final boolean bPostPaused = bFirstPause;
						// The play command is posted to the screen's queue, so it runs after the
						// state and image updates above. The file path is resolved again when the
						// command runs, and a null path skips the command.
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
				
				// The saved resume position is cleared only when playback starts from the
				// beginning.
				if(nStartTime == 0){
					mLocalPlayLastTime = 0;
				}
				
				if( mPlayerView != null ) {
					mPlayerView.updateLocalInfo();
				}
				
				updateChInfoUI();
				// Local playback has no signal, so -1 is passed.
				updateRSSI(-1);
				bPlaying = true;
			}
		}

		return bPlaying;
	}

	private void updateRSSI(int nRssi){
		if (mViewflipper.getDisplayedChild() == 2)
		{
			mSmartCoverView.updateRssi(nRssi);
		}else{
			if(mIndicator != null) mIndicator.updateRSSI(nRssi);
		}
	}

	/**
	 * Acts as a toggle: 2003 resumes, 2004 restarts the same file from 0 in state 2001, and 2002
	 * pauses. Other states do nothing.
	 */
	private void setLocalPlayerPause() {
		if (getCurLocalPlayState() == 2003) {
			setCurrentViewLocalState(getCurLocalPlayState(), true);
			mController.cmdResume();
		}
		else if (getCurLocalPlayState() == 2004) {
			playLocalWithIndex(mPlayingIndex, 0, false);
			setCurrentViewLocalState(2001, false);
		}
		else if (getCurLocalPlayState() == 2002) {
			mController.cmdPause();
		}
	}

	private void setLocalPlayerStop() {
		log("SetLocalPlayerStop");
		// Only a playing file (2002) is paused; in every other state this does nothing.
		if (getCurLocalPlayState() == 2002) {
			mController.cmdPause();
    	}
	}

}
