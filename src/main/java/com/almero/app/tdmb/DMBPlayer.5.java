package com.almero.app.tdmb;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.PowerManager;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;

import com.almero.app.tdmb.Controller.TDMBController;
import com.almero.app.tdmb.DataManager.DMBDataManager;
import com.almero.app.tdmb.DataType.DMBEvent;
import com.almero.app.tdmb.DataType.DMBStateData;
import com.almero.app.tdmb.Dialog.DMBDialog;
import com.almero.app.tdmb.Dialog.DMBDialogAutoClose;
import com.almero.app.tdmb.Dialog.DMBDialogCaptureSel;
import com.almero.app.tdmb.Dialog.DMBDialogPlaylList;
import com.almero.app.tdmb.Dialog.DMBDialogRename;
import com.almero.app.tdmb.Dialog.DMBDialogSettings;
import com.almero.app.tdmb.Dialog.DMBDialogVolume;
import com.almero.app.tdmb.Interface.IAnnunciatorRequestInterface;
import com.almero.app.tdmb.Interface.IObserver;
import com.almero.app.tdmb.Interface.IViewInterface;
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
import java.util.List;

public class DMBPlayer extends Activity implements IObserver, SurfaceHolder.Callback, MainLayoutPlayer.IDMBPlayerListener
	, MainLayoutChList.IDMBChListListener, DMBWdgScrView.IDMBScreenListener, Layout_Menu.ILayoutMenuListenr
	, DMBWdgScrView.IDMBScreenVisibilityListener, Layout_Indicator.IHoldStateInterface, IViewInterface, DMBDataManager.IDataChangedListener
	, DMBVCmd.IVoiceCommandListener, IAnnunciatorRequestInterface, MainLayoutSmartCover.IDMBSCoverListener {
	
	/// Activity Status
	private int mActivityStatus = 2000;
	
	private DMBWdgViewFlipper mViewflipper;
	private MainLayoutPlayer mPlayerView;
	private MainLayoutChList mChannelView;

	/// Dialog
	private DMBDialogSettings mDialogConfig;
	private DMBDialogPlaylList mDialogPlayList;
	private DMBDialogAutoClose mDialogAutoStop;
	private DMBDialog mDialogRoamingInfo;
	private DMBDialogCaptureSel mDialogCapturePreview;
	private DMBDialog mDialogDeleteConfirm;
	private DMBDialogRename mDialogRename;
	private DMBDialog mDialogChannelChanged;
	private DMBDialog mDialogScanConfirm;
	private DMBDialog mDialogLowBattery;
	private DMBDialogVolume mDialogVolume;
	
	private Runnable killProcessSelf = new Runnable() {
		public void run() {
			log("Kill.......");

			android.os.Process.killProcess(android.os.Process.myPid());
		}
	};

	private boolean mIsScreenOn = true;
	private Layout_Indicator mIndicator;	
	private Layout_Menu mPanelMenu;			// DMB Menu View

	private DMBStateData mTDMBStateData; // TDMB State Data
	
	private int mStartStatus;
	private AudioManager mAudioManager;
	private DMBDataManager mDataManager;
	private boolean mIsCaptureThumbnail;
	private int mPlayingIndex;
	private boolean mIsFinishedForGoToAot;
	private int mLocalPlayLastTime;
	private long mLatestKeytime;	
	
	private boolean mRegisteredAnotherObserver;
	private TDMBController mController;
	private DMBWdgScrView mDMBScreen;
	private boolean mIsVideoTelePhony;

	private void turnOffModule() {
		log("turnOffModule");

		// A thumbnail is captured only for view state 1004 when the playing content has type 4 and
		// start flag 32 is not set. 6000 is the success code.
		if(mDataManager.getContentsCount() != 0 && getCurViewState() == 1004
				&& mDataManager.getContentsType(mPlayingIndex) == 4) {
			log("mStartStatus : " + mStartStatus);
			if(!isExistFlasg(32)) {
				// capture a thumbnail image of the current content
				mIsCaptureThumbnail = true;
				clearStartFlag(32);
				String strFileFullPath = DMBUtil.getFileFullPath(this, "dmbthum.jpg");
				if(strFileFullPath != null) {
					if(mController.cmdCapture(strFileFullPath, true, 320, 240) != 6000) {
						log("Failed to get thumnail img");
					}
				}			
			}
		}
		
		stopRecord(true);

		closeDialog(mDialogCapturePreview);
		if(mPlayerView != null)
			mPlayerView.destroyView();
		
		// The module stays active while another observer is registered or the activity is
		// finishing for AOT. Air playback is paused first only when A2DP is off and the external
		// antenna status is 1.
		if(mRegisteredAnotherObserver == false && mIsFinishedForGoToAot == false) {
			log("turnOffModule -> cmdInActive");
			if(checkBlueToothA2dp() == false && DMBUtil.mExternalAntennaStatus == 1) {
				if(isPlayAir() == true) {
					DMBUtil.dmbLog("AirPause", "turnOffModule");
					mController.cmdAirPause();					
				}
			}

			mController.cmdInActive();

		}
		
		// View state 1006 does not survive turning the module off.
		if(getCurViewState() == 1006)
			setCurrentViewState(1000);
	}

	private void turnOnModule() {
		log("turnOnModule : " + String.format("%02x", mStartStatus));

		mIsVideoTelePhony = false;
		
		PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);

		if(pm.isScreenOn()) {
			if((isExistFlasg(18) 
					|| isExistFlasg(7) 
					|| isExistFlasg(6)) == false) {
				log("no start condition");
				return;
			}

			// These flags must be read before mStartStatus is reset below, or the created and
			// resume checks would always see the new status.
			boolean isCreated = isExistFlasg(4);
			boolean resumeCondition = (isExistFlasg(1) == false && isCreated);
			mStartStatus = 0;
			addStartFlag(2);
			
			if ( mDataManager.getChannelCount() > 0 && getCurViewState() != 1003 && getCurLocalPlayState() != 2004)
			{
				setBackLightOnOff(true);
			}

			// Playback is not restarted when a popup or call blocks it, or on a resume that has no
			// restart flag.
			if(checkException() == true || (resumeCondition == true && isExistFlasg(16) == false)) {
				log("return started by aot");
				return;
			}
			
			if(isCreated == true) {
				log("return started by aot(isCreated)");
				return;
			}

			// Restarts playback for the current view. Recorded content resumes at
			// mLocalPlayLastTime, and state 2003 passes true.
			switch(getCurViewState()) {
				case 1001:				
				case 1002:
					if(mDataManager != null) {
						playAirWithChannel(mPlayingIndex);
					}
					break;
				case 1003:
					playLocalWithIndex(mPlayingIndex, 0, false);
					break;
				case 1004:
				case 1005:
					if(getCurLocalPlayState() == 2003 || 
						(mTDMBStateData != null && mTDMBStateData.getLocaPlayerState() == 2003)) {
						playLocalWithIndex(mPlayingIndex, mLocalPlayLastTime, true);
					} else if(getCurLocalPlayState() == 2002 || getCurLocalPlayState() == 2001) {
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
			mDialogRoamingInfo = DMBDialog.createInfoDialog(this, R.string.tkn_not_support_oversea, 3000, mDialogKeyListner);
			mDialogRoamingInfo.setOnDismissListener(mFinishOnDismissListener);
			return true;
		} 
		
		if(mDataManager.getChannelCount() == 0 && (isPlayAir() == true || getCurViewState() == 1000)) {
			if(DMBUtil.isSmartCoverOpened(this) == false && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && mViewflipper.getDisplayedChild() == 2) {
				return false;
			}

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
	
	/**
	 * Shared by dialogs that end the activity. Dismissing one always finishes it.
	 */
	private DMBDialog.onDismissListener mFinishOnDismissListener = new DMBDialog.onDismissListener() {
		@Override
		public void onDismiss(int nResult) {
			mDialogLowBattery = null;
			finish();
		}
	};	
	
	private void openScanConfirmDialog(final boolean bForce) {
		
		// Only one scan dialog at a time, and none while the low-battery dialog is showing.
		if ( mDialogScanConfirm != null || (mDialogLowBattery != null && mDialogLowBattery.isShowing() == true))
			return;

		mDialogScanConfirm = new DMBDialog(this);
		mDialogScanConfirm.setTitle(R.string.tkn_optionmenu_scanarea);
		float nIndex = mDataManager.getScanArea();
		// A negative stored area falls back to the first item, so the single-choice list always
		// has a selection.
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
					// With bForce the chosen area is only saved. A scan starts only while
					// mActivityStatus is below 2007. Otherwise the view returns to state 1000.
					if(bForce != true) {
						if(mActivityStatus < 2007) {
							int result = mController.cmdChannelScan(nIndex);
							if(result == 6000) {
								log("onChListChScan -> cmdChannelScan");
								startScan();
							}
						}
						else {
							setCurrentViewState(1000);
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
	
	private void setCurrentViewLocalState(int nViewLocalState, boolean bEnable) {
		DMBFrameLayout viewLayout = getCurView();
		if(viewLayout != null) {
			viewLayout.setLocalPlayState(viewLayout, nViewLocalState, bEnable);
		}
		
		if (mDMBScreen != null){
			mDMBScreen.setLocalPlayState(mDMBScreen, nViewLocalState, bEnable);
		}
	}
	
	/**
	 * Air states take the item type of the playing channel, and only when channels exist. States
	 * 1003 and 1004 report image and record counts instead of the unsectioned count.
	 */
	private void setCurrentViewState(int nViewState) {
        log("setCurrentViewState : " + nViewState);
		DMBFrameLayout viewLayout = getCurView();
		int nItemCount = mDataManager.getContentsNoneSectionCount();
		int nItemType = 0;
		
		if(nViewState == 1001 || nViewState == 1002) {
			if(mDataManager.getChannelCount() > 0)
				nItemType = mDataManager.getChType(mPlayingIndex);
		} 
		else if( nViewState == 1003) {
			nItemCount = mDataManager.getImageContentCount();
		} 
		else if( nViewState == 1004) {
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
		// Not offered during recording. Confirming rescans the saved area and cancels the pending
		// weak-field runnable.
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
				if(mController.cmdChannelScan(mDataManager.getScanArea()) == 6000) {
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

	private void processHold() {
		log("processHold");
		if(isAvailableHold()) {
			mIndicator.setHoldStatus(!mIndicator.getHoldStatus());
		}
	}

	/**
	 * Hold can toggle only when both views allow it, the screen is on and not pressed, start flag
	 * 2 is set, and no menu, dialog, flipper child 2 or dual window is active.
	 */
	private boolean isAvailableHold() {
		log("mPlayerView.IsAvailableHold() : " + mPlayerView.isAvailableHold());
		log("mChannelView.IsAvailableHold() : " + mChannelView.isAvailableHold());
		log("mDMBScreen.isPressed() : " + mDMBScreen.isPressed());
		log("screen : " + mIsScreenOn);
		if(mPlayerView.isAvailableHold() && mChannelView.isAvailableHold() && 
		   !mDMBScreen.isPressed() && isExistFlasg(2) &&   
		   mPanelMenu.isOpenMenu() == false &&
		   mIsScreenOn == true && isDialogShow() == false && mViewflipper.getDisplayedChild() != 2 && mDMBScreen.isDualWindowMode() != true) {
			return true;
		} else {
			log("ProcessHold Return!!!!!!!!!!!!");
			return false;
		}
	}

	/**
	 * A dialog counts as open while its field is non-null, because dismiss listeners null them.
	 * Roaming, low-battery and volume dialogs are not counted.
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

		WindowManager.LayoutParams lParam = window.getAttributes();
		// Any Error from changing the OEM flags is only logged, so the window may keep its old
		// flags.
		try {
			if(bSetBit) {
				lParam.oemFlags |= nFlag;
			} else {
				lParam.oemFlags &= ~nFlag;
			}
			
			window.setAttributes(lParam);
		} catch (Error e) {
			log("Window OEM FLAG - Error : " + e.getMessage());
		}
	}

	private void changeVolume(int nVolume) {
		if(mAudioManager == null)
			return;

		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, nVolume, 0);
		/// 현재 볼륨이 목표로 했던 볼륨보다 낮은경우 volume_ui의 value를 변경한다.
		if(nVolume > 10 && mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) < nVolume 
				&& mDialogVolume != null) {
			mDialogVolume.setVolumeStep(10);
		}
	}

	private void changeVolume(boolean bUp) {
		if(mAudioManager == null)
			return;
		
		// Moves the music stream one step with no system UI, since flags are 0.
		mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, bUp ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, 0);
	}

	private void changeCallVoiceVolume(boolean bUp) {
		if(mAudioManager == null)
			return;
		
		mAudioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, bUp ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, 0);
	}

	private void clearLocalKey() {
		// Only one view is cleared. The player view takes precedence when it is visible.
		if(mPlayerView.getVisibility() == View.VISIBLE) {
			mPlayerView.clearLocalKey();
		} else if(mChannelView.getVisibility() == View.VISIBLE) {
			mChannelView.clearLocalKey();
		}
	}
	
	private void onMultiMediaMove(boolean bRew) {
		long KeyPressedTime = System.currentTimeMillis();
		// Presses within 1000 ms of the last accepted one are ignored. With the last at 5000 ms,
		// 5800 is dropped and 6001 is handled. Only accepted presses move mLatestKeytime.
		if(KeyPressedTime - mLatestKeytime > 1000) {
			mLatestKeytime = KeyPressedTime;
			int status = getCurViewState();
			if(status == 1004 || status == 1005) {
				clearLocalKey();
				localplayMove(bRew); 
			}
		}
	}

	private void onMultiMediaPlayPause () {
		int status = getCurViewState();
		if(status == 1004 || status == 1005) {
			clearLocalKey();
			onRecFilePause();					
		}		
	}

	private void onMultiMediaPlayStop () {
		int status = getCurViewState();
		if(status == 1004 || status == 1005) {
			clearLocalKey();
			onRecFileStop();
		}	
	}

	private void onMultiMediaChChange(boolean bNextStep) {
		// A pending delete confirmation is closed with -1 before the channel changes.
		if(mDialogDeleteConfirm != null) {
			mDialogDeleteConfirm.close(-1);
		}

		clearLocalKey();

		changeChannel(bNextStep);
	}
	
	private boolean setBackLightOnOff(boolean bOn) {
		log("setBackLightOnOff:" + bOn);
		Window myWindow = getWindow();
		if (myWindow == null)
			return false;

		// Keep-screen-on is a window flag, so it only applies while this activity's window is
		// shown.
		if ( bOn )myWindow.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else myWindow.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		return true;
	}
	
	private void requestKillProcess(final Context context) {
		// Polls on a separate thread until this process's importance reaches
		// IMPORTANCE_BACKGROUND, then kills it on the UI thread.
		new Thread (new  Runnable () {
			@Override
			public void run() {
				log("requestKillProcess");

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
		log("filteringEvent : " + String.format("%08x", event.getEvt()));
		
		// The flag bit is known to be set here, so the XOR clears it. The comparisons below, and
		// any re-posted event, see the event without it.
		if((event.getEvt() & 0x20000000) == 0x20000000) {
			event.setEvt(event.getEvt() ^ 0x20000000);
			
			if(mDMBScreen.getVisibility() == View.VISIBLE || event.getEvt() == 268439593) {
				if(event.getEvt() == 268439552) {
					addStartFlag(16);
					DMBUtil.dmbLog("BackAndGoAot", "START_STATUS_RESTART");
					clearStartFlag(4);
				} 
				else {
					if((event.getEvt() & 0x8000000) == 0x8000000) {
						setCurrentViewState(1002);
					}

					Integer ssi = (Integer)event.getArg2();
					if(ssi != null) {
						updateRSSI(ssi);
					}
				}
			}
			else {
				// While the screen view is hidden, the event is queued again without the flag bit,
				// so it is handled normally on the next pass. Returning false tells the caller to
				// skip it now.
				reHandleDmbEvent(event);
				return false;
			}
		}
		
		// Any event with this bit starts the scan UI, except in view state 1006 and for event
		// 67112980.
		if((event.getEvt() & 0x4000000) == 0x4000000) {
			if(getCurViewState() != 1006 && event.getEvt() != 67112980)	
				startScan();
		}
		
		return true;
	}

	private void reHandleDmbEvent(final DMBEvent event) {
		// Runs the handler later on the UI thread, after the current event has returned.
		mDMBScreen.post(new Runnable() { 
		    public void run() { 		    	
		        dmb_event_handler(event);
		    }});
	}	
}
