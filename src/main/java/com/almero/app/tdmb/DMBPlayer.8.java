package com.almero.app.tdmb;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.almero.app.tdmb.Controller.TDMBController;
import com.almero.app.tdmb.DataManager.DMBDataManager;
import com.almero.app.tdmb.DataManager.TDMBChannels;
import com.almero.app.tdmb.DataType.DMBLocalPlayInfo;
import com.almero.app.tdmb.DataType.DMBStateData;
import com.almero.app.tdmb.Dialog.DMBDialog;
import com.almero.app.tdmb.Dialog.DMBDialogPlaylList;
import com.almero.app.tdmb.Dialog.DMBDialogRename;
import com.almero.app.tdmb.Interface.IAnnunciatorRequestInterface;
import com.almero.app.tdmb.Interface.IObserver;
import com.almero.app.tdmb.Interface.IViewInterface;
import com.almero.app.tdmb.Utils.DMBMotion;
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

public class DMBPlayer extends Activity implements
		IObserver, SurfaceHolder.Callback,
		MainLayoutPlayer.IDMBPlayerListener, MainLayoutChList.IDMBChListListener, DMBWdgScrView.IDMBScreenListener,
		Layout_Menu.ILayoutMenuListenr, DMBWdgScrView.IDMBScreenVisibilityListener,
		Layout_Indicator.IHoldStateInterface, IViewInterface, DMBDataManager.IDataChangedListener,
		DMBVCmd.IVoiceCommandListener, IAnnunciatorRequestInterface, MainLayoutSmartCover.IDMBSCoverListener {

	private DMBChChanger mChannelChanger;
	private MainLayoutChList mChannelView;
	private TDMBController mController;
	private DMBApplication mDMBApp;
	private DMBWdgScrView mDMBScreen;
	private DMBDataManager mDataManager;
	private DeleteContentsTask mDeleteContentsTask;
	private SparseBooleanArray mDeleteList;
	private DMBDialogPlaylList mDialogPlayList;
	private DMBDialogRename mDialogRename;
	private DMBDialog mDialogScanConfirm;
	private Layout_Indicator mIndicator;
	private int mLocalPlayLastTime;
	private DMBMotion mMotion;
	private Menu mOptionMenu;
	private Layout_Menu mPanelMenu;
	private MainLayoutPlayer mPlayerView;
	private int mPlayingIndex;
	private String mRecordFilePath;
	private DMBStateData mTDMBStateData;
	private String mThumbnailFilePath;
	private int mTouchDownCount;
	private DMBWdgViewFlipper mViewflipper;
	private DMBVCmd mVoiceCommander;
	private Layout_WeakRssi mWeakRssiLayout;

	@Override
	public void onScreenClick() {
		DMBFrameLayout currentView = getCurView();
		if (currentView != null) {
			currentView.clickScreen();
		}
	}

	@Override
	public void onScreenLongClick(boolean bDebugScreenOn) {
		mController.cmdSetDisplayRSSI(bDebugScreenOn ? 1 : 0);
	}

	/**
	 * State 1000 never allows a channel change. States 1001 and 1002 need at least one channel.
	 * States 1003 to 1005 need at least two contents. Any other state allows it.
	 */
	@Override
	public boolean onIsChChangeAvailable() {
		boolean isAvailable = true;
		int nViewState = getCurViewState();
		switch (nViewState) {
		case 1000:
			isAvailable = false;
			break;
		case 1001:
		case 1002:
			if (mDataManager.getChannelCount() == 0) {
				isAvailable = false;
			}
			break;
		case 1003:
		case 1004:
		case 1005:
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

	/**
	 * Stores the raw step and shows step plus the minimum as a share of the maximum. With min 20,
	 * max 255 and step 100, the window brightness is 120/255, about 0.47. A step of -1 changes
	 * nothing.
	 */
	private void changeBrightness(int step) {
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
	 * Moves the stored brightness by 30 either way and clamps it to [min, max]. With max 255, a
	 * value of 240 raised by 30 becomes 255. The result goes to changeBrightness as its step.
	 */
	private void changeBrightnessByVoice(boolean volume_up){
		if (mDataManager != null && mDMBScreen != null) {
			int brightness = mDataManager.getBrightness();
			int minBrightness = mDMBScreen.getMinBrightnessValue();
			int maxBrightness = mDMBScreen.getMaxBrightnessValue();
			
			// -1 means no brightness has been stored yet, so the system brightness is the starting
			// point.
			if(brightness == -1){
				brightness = DMBUtil.getSystemBrightness(getApplicationContext()); 
			}
			if(volume_up){
				brightness += 30;	
			}else{
				brightness -= 30;
			}
			
			if(brightness > maxBrightness ){
				brightness = maxBrightness;
			}else if(brightness < minBrightness){
				brightness = minBrightness;
			}
			
			changeBrightness(brightness);	
		}
	}

	@Override
	public void onScreenVolume(int vol) {
		changeVolume(vol);
	}

	/**
	 * The playing index becomes -1 when the scan found nothing and 0 otherwise. The empty case
	 * turns the backlight off, and the other case starts playing the first channel.
	 */
	public void onChannelScanDone(TDMBChannels chs) {
		log("onChannelScanDone");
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
			setCurrentViewState(1000);
			mDataManager.setLastChannelName(mPlayingIndex);
			setBackLightOnOff(false);

		} else {
			if (ret == true) {
				showToast(R.string.tkn_msgbox_return_lastest_channel);
			}
			mDMBScreen.setLoadingImgStart();
			// The channel changer is unlocked before the first channel is played.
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

		// Only acts in DELETE_MODE_ON. The mode moves to DELETING before the task starts, so
		// repeated calls do nothing until the mode changes again.
		if (mDMBApp.getDeleteMode() == DMBApplication.fileDeleteMode.DELETE_MODE_ON) {
			mDMBApp.setDeleteMode(DMBApplication.fileDeleteMode.DELETE_MODE_DELETING);
			// The task works on its own copy, so later changes to the caller's array do not reach
			// it.
			mDeleteList = deleteList.clone();
			mDeleteContentsTask = new DeleteContentsTask();
			mDeleteContentsTask.execute();
		}
	}

	@Override
	public void onChListChScan(boolean isScan) {
		log("OnChListChScan : " + isScan);
		// Any pending weak-field callback is dropped before a scan starts or is cancelled.
		mDMBScreen.removeCallbacks(mWeakfieldRunnable);
		
		if (isScan) {
			float scanArea = mDataManager.getScanArea();
			// A scan area of -1 means none is set yet, so the user is asked to confirm first.
			if (scanArea == -1) {
				openScanConfirmDialog(false);
			} else {
				int ret = mController.cmdChannelScan(scanArea);
				// 6000 is the only result treated as success, here and for cmdRecord.
				if (ret == 6000) {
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
		DMBFrameLayout currentView = getCurView();
		currentView.setRecordingState(onOff);
		if (mIndicator != null) {
			mIndicator.setRecordingState(onOff);
		}

		if (mOptionMenu != null) {
			MenuItem item = mOptionMenu
					.findItem(R.id.optionmenu_channelscan);
			// The channel scan option is hidden while recording and shown again when recording
			// ends.
			item.setVisible(!onOff);
		}
	}

	private void stopRecord(boolean bSaveResult) {
		if (isRecording()) {
			mDMBScreen.removeCallbacks(mRecWeakfieldRunnable);

			// Cancelled when the result is not wanted or when checkRecTimeWithToast returns true.
			// Otherwise the recording is stopped normally.
			if (bSaveResult == false || checkRecTimeWithToast()) {
				mController.cmdCancelRecord(null);
			} else {
				mController.cmdStopRecord(null);
			}
		}
	}

	private void startRecording() {
		// Recording is refused while the play list dialog is open.
		if (mDialogPlayList != null) {
			log("m_popChannellist is not NULL");
		} else if (mDataManager.getChannelCount() == 0) {
			showToast(R.string.tkn_msgbox_noch);
		} else {
			long lR = getStorageAvailable();
			if (lR < 0) {
				showToast(R.string.tkn_msgbox_lowspace);
			} else {
				long lCurTime = System.currentTimeMillis();
				// The file name is the current time in milliseconds. Types 2 and 3 add "R" and get
				// a thumbnail path. Type 1 adds "VR" and gets no thumbnail.
				String strRecFilePath = "" + lCurTime;
				if (mDataManager.getChType(mPlayingIndex) == 2
						|| mDataManager.getChType(mPlayingIndex) == 3) {
					mRecordFilePath = strRecFilePath + "R";
					mThumbnailFilePath = DMBUtil
							.getThumbnailFullPath(this, mRecordFilePath);
				} else if (mDataManager.getChType(mPlayingIndex) == 1) {
					mRecordFilePath = strRecFilePath + "VR";
					mThumbnailFilePath = null;
				}
				
				String strThumbPath = mThumbnailFilePath == null ? ""
						: mThumbnailFilePath;
				
				log("onPlayerRecord -> cmdRecord");
				String recordPath = DMBUtil.getFileFullPath(this,mRecordFilePath);
				// Stays 6999 when no full path could be built, so a null path is reported as a
				// failure.
				int nResult = 6999;
				if(recordPath != null){
					nResult = mController.cmdRecord(recordPath, strThumbPath, 320, 240, (int) lR);
				}
				
				if (nResult != 6000) {
					int nCurChType = mDataManager.getChType(mPlayingIndex);
					if (nCurChType == 2
							|| nCurChType == 3) {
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
		setCurrentViewState(1006);
		mDataManager.readyToScan();
		mDMBScreen.setScanInit(mDataManager.getScanArea());
		setBackLightOnOff(true);
		if(mWeakRssiLayout.isBlinking()){
			mWeakRssiLayout.stopBlinkRssi();
		}
		// -1 is passed to updateRSSI when a scan starts.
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
		// Dialog restoration is posted to the decor view so it runs after the views exist. Only
		// the first matching dialog or mode is restored, in this order.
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
			addStartFlag(32);
		}

		// Flips the indicator's current hold status and sets OEM flag 56581 to match it.
		if (mTDMBStateData.isHold()) {
			boolean curHoldState = mIndicator.getHoldStatus();
			mIndicator.setHoldStatus(!curHoldState);
			showToast(curHoldState == false ? R.string.tkn_msgbox_lock
					: R.string.tkn_msgbox_unlock);
			setOemFlag(56581, !curHoldState);
		}

	}

	@Override
	public void onChListSelectMenu() {
		if (mChannelView == null || !mChannelView.isDeleteMode()) {
			return;
		}
		if (getCurViewState() == 1006) {
			return;
		}

		// Only acts while flipper child 1 is shown. Checked items plus sections equal to the
		// content count means everything is selected. For example, 5 checked plus 2 sections
		// against 7 contents offers "deselect all".
		if (mViewflipper.getDisplayedChild() == 1) {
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

		mDialogRename = new DMBDialogRename(this,
				mDataManager.getDisplayName(position));
		mDialogRename.setListener(new DMBDialogRename.IRenameDialogListener() {

			@Override
			public void onRenameRequested(String output) {
				mDataManager.setDisplayName(position, output);
			}

			@Override
			public void onRenameDialogDismiss() {
				// Clearing the field on dismiss lets a later rename create a new dialog.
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
		// Posted so the module is turned on after surface creation finishes. Start flag 2 is
		// cleared again in onScreenDestroyed.
		mDMBScreen.post(new Runnable() {

			@Override
			public void run() {
				addStartFlag(2);
				turnOnModule();
			}
		});

		if (mDMBScreen.getDebugScreenOn() == DMBUtil.DEBUG_SCREEN_ON_AFTER_SCAN) {
			// The debug scan always uses a scan area of 1.0.
			int ret = mController.cmdChannelScan(1.0F);
			if (ret == 6000) {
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
		clearStartFlag(2);
		setBackLightOnOff(false);
		
		mDMBScreen.removeCallbacks(mWeakfieldRunnable);
	}

	/**
	 * Returns false when there is no window or decor view. The runnable is then never run.
	 */
	private boolean runInDecorviewPost(Runnable runnable) {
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

		switch (mViewflipper.getDisplayedChild()) {
		case 0:
			mPlayerView.setHoldStateChanged(isLock);
			break;
		case 1:
			mChannelView.setHoldStateChanged(isLock);
			break;
		}

		// while held, keep the orientation the screen currently has
		if (isLock) {
			int currentRotation = getWindowManager().getDefaultDisplay()
					.getRotation();
			int curActivityOirentation = 0;
			
			// ROTATION_0 falls to the default case and locks portrait.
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

		// No lock toast while flipper child 2 is shown.
		if (mViewflipper.getDisplayedChild() != 2) {
			showToast(isLock == true ? R.string.tkn_msgbox_lock
					: R.string.tkn_msgbox_unlock);	
		}
		setOemFlag(56581, isLock);

		// Resets the touch count and cancels its pending reset, so no count carries across a hold
		// change.
		mTouchDownCount = 0;
		mDMBScreen.removeCallbacks(mHoldRunnable);
		// setDoubleTabDisable is not a standard Window method. Any exception it throws is logged
		// and ignored.
		try {
			getWindow().setDoubleTabDisable(isLock);
		} catch (Exception e) {
			log("setDoubleTabDisable exception");
		}
		
		// Icon 1 means motion recognition is off. When it is on, the icon is 2 while locked and 0
		// while unlocked.
		if(false == mMotion.isRecognizationSettingOn()){
			mIndicator.updateMotionRecogIcon(1);
			
		}else{

			mIndicator.updateMotionRecogIcon(isLock ? 2 : 0);
		}		

	}

	private Runnable mHoldRunnable = new Runnable() {

		@Override
		public void run() {
			mTouchDownCount = 0;
		}
	};

	@Override
	public void onLocalPlayerReStart() {
		int curState = getCurLocalPlayState();
		// Restarts only from state 2004, replaying the current item from position 0.
		if (curState == 2004) {
			playLocalWithIndex(mPlayingIndex, 0, false);
			setCurrentViewLocalState(2001, false);
		}
	}

	@Override
	public void onContentsChanged() {
		DMBUtil.dmbLog("ContentsName", "onContentsChanged");
		// Skipped while the delete task runs, so the list is not refreshed part way through a
		// delete.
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
}
