package com.almero.app.tdmb;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StatFs;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.almero.app.tdmb.Controller.TDMBController;
import com.almero.app.tdmb.DataManager.DMBDataManager;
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
import java.util.ArrayList;

public class DMBPlayer extends Activity
	implements
		IObserver, SurfaceHolder.Callback,
		MainLayoutPlayer.IDMBPlayerListener, MainLayoutChList.IDMBChListListener,
		DMBWdgScrView.IDMBScreenListener,
		Layout_Menu.ILayoutMenuListenr,
		DMBWdgScrView.IDMBScreenVisibilityListener,
		Layout_Indicator.IHoldStateInterface,
		IViewInterface,
		DMBDataManager.IDataChangedListener,
		DMBVCmd.IVoiceCommandListener,
		IAnnunciatorRequestInterface,
		MainLayoutSmartCover.IDMBSCoverListener {

	private TDMBController			mController;
    private DMBApplication			mDMBApp;
    
    // DMB Screen View
    private DMBWdgViewFlipper				mViewflipper;
    private DMBWdgScrView					mDMBScreen;
    
    // Channel list View
    private MainLayoutChList				mChannelView;
    private Layout_Indicator				mIndicator;
    private Layout_Menu						mPanelMenu;
    
    // DMB Content Data Manager
	private DMBDataManager					mDataManager;
	private SparseBooleanArray				mDeleteList;
	
	private int								mActivityStatus			= 2000;
	private int								mPlayingIndex;	
    
    private ProgressDialog			mDialogDeleteProgress;
    private DMBDialogSettings		mDialogConfig;
    private DMBDialogAutoClose		mDialogAutoStop;
    private DMBDialogRename			mDialogRename;
    private DMBDialogPlaylList		mDialogPlayList;
    private DMBDialogCaptureSel		mDialogCapturePreview;
    private DMBDialogVolume			mDialogVolume;
    private Menu					mOptionMenu;
    private DMBDialog				mWeakFieldStopPopup;
    private DMBDialog				mDialogLowBattery;
    private DMBDialog				mDialogScanConfirm;
    private DMBDialog				mDialogRoamingInfo;
    private DMBDialog				mDialogChannelChanged;
    private DMBDialog				mDialogCallStateInfo;
    private DMBDialog				mDialogDeleteConfirm;
    private DMBDialog				mErrorInfoDialog;
    private DMBDialogVcHelper		mDialogVcHelper;
	
    // Voice command & AudioManager
	private DMBVCmd					mVoiceCommander;
	private AudioManager			mAudioManager;
    
    /**
     * Runs the batch delete over mDeleteList and keeps mPlayingIndex pointing at the same item
     * while rows are removed.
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
				// Read on every pass because mPlayingIndex can shift within the loop.
				playContentsType = mDataManager.getContentsType(mPlayingIndex);
				sectionType = mDataManager.getContentsType(deleteIndex);
				
				// Before its row is deleted, the playing item is replaced by the next one so
				// playback can resume there afterwards.
				if ( mPlayingIndex == deleteIndex && isPlayLocal() ) {
					mPlayingIndex = mDataManager.getContentStepIndex( true, mPlayingIndex );
					deletedPlayingContent = true;
				}
				isSectionDeleted = mDataManager.deleteDMBFileDB( deleteIndex );
				if ( isPlayLocal() ) {
					// Each deleted row before the playing one moves it down by one; for example,
					// playing 7 and deleting 3 leaves it at 6.
					if ( mPlayingIndex > deleteIndex ) {
						mPlayingIndex -= 1;
					}
					// When the delete also removed a section and the playing item's type is
					// greater than the deleted one's, the index drops one more.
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
			mDeleteTaskRunning = false;
			if ( isPlayLocal() ) {
				boolean isEmptySectionByType = false;
				
				// Type 1 is counted as images and types 3 and 4 as records; if the playing item's
				// section is now empty, playback stops as if the whole list were empty.
				if ( mPlayingContentType == 1 ) {
					isEmptySectionByType = (mDataManager.getImageContentCount() == 0);
				} else if ( mPlayingContentType == 3 || mPlayingContentType == 4 ) {
					isEmptySectionByType = (mDataManager.getRecordContentsCount() == 0);
				}
				
				if ( mDataManager.getContentsCount() == 0 || isEmptySectionByType ) {
					setCurrentViewState( 1000 );
					mDMBScreen.setScreenImage( null );
					mController.cmdStop( );
				} else {
					// Only when the playing item was deleted does playback restart, at the index
					// chosen in doInBackground.
					if ( deletedPlayingContent ) {
						playLocalWithIndex( mPlayingIndex, 0, false );
					} else {
						mChannelView.updateFileListItemFocus( mPlayingIndex );
						if ( mPlayingContentType == 1 ) {
							setCurrentViewState( getCurViewState() );
						} else {
							if ( getCurLocalPlayState() != 2003 
									&& getCurLocalPlayState() != 2002 ) {
								boolean hasMultipleContents = ( mDataManager.getRecordContentsCount() > 1 );
								mChannelView.setLocalCtrlKeyEnabled( hasMultipleContents );
							}
						}
					}
				}
			}
			// With a progress dialog, the "deleted" toast comes from its dismiss listener; without
			// one, it is shown here.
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
			// Captured before any delete, because afterwards mPlayingIndex may point at a
			// different item.
			mPlayingContentType = mDataManager.getContentsType(mPlayingIndex);
			
			// The progress dialog appears only for batches of 20 or more.
			if ( mDeleteList.size() >= 20 ) {
				mDialogDeleteProgress = ProgressDialog.show( DMBPlayer.this, "", getText(R.string.tkn_deleting), true );
				mDialogDeleteProgress.setOnKeyListener( new DialogInterface.OnKeyListener() {
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						boolean ret = false;
						// Back key releases are consumed, so Back does not close the dialog
						// through this listener.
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
						// Clearing the field makes onPostExecute show the toast itself instead of
						// dismissing.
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
		boolean ret = false;
		
		// Voice commands are ignored while child 2 of the flipper is shown.
		if ( mViewflipper.getDisplayedChild() == 2 ) {
			return ret;
		}
		
		for ( String action : actionList ) {
			int command = mVoiceCommander.getCommandFromVoiceAction( action );
			log( "COMMAND[" + action + "] : command[" + command + "]" );
			
			switch ( command ) {
				// Channel step
				case 1:
				case 2:
					boolean stepNext = ( command == 2 );
					changeChannel( stepNext );
					mChannelView.setChannelListSelection( mPlayingIndex );
					ret = true;
					break;
				// Close
				case 3:
					finish();
					ret = true;
					break;
				// Channel scan
				case 4:
					int curState = getCurViewState();
					if (	( curState == 1006 )
							|| ( isRecording() ) ) {
						ret = true;
					} else {
						// A scan starts only while mActivityStatus is below 2007; otherwise the
						// view returns to state 1000.
						if ( mActivityStatus < 2007 ) {
							float chScanArea = mDataManager.getScanArea();
							// A scan area of -1 means none is stored yet, so the user is asked
							// first.
							if ( chScanArea == -1 ) {
								openScanConfirmDialog( false );
							} else {
								int scanResult = mController.cmdChannelScan( chScanArea );
								// The scan UI starts only when the controller answers 6000.
								if (scanResult == 6000) {
									log( "onChListChScan -> cmdChannelScan" );
									startScan();
									ret = true;
								}
							}
						} else {
							setCurrentViewState( 1000 );
						}
					}
					break;
				// Stop scan
				case 5:
					if ( getCurViewState() == 1006 ) {
						mController.cmdCancelChannelScan( true );
					}
					ret = true;
					break;
				// Screen lock / unlock
				case 6:
				case 7:
					if ( isAvailableHold()
							&&
							(!(
									(command == 6 && mIndicator.getHoldStatus())
									|| (command == 7 && !mIndicator.getHoldStatus())
									)
							)
					){
						mIndicator.setHoldStatus((command == 6) ? true : false);
					} else {
						ret = true;
					}
					break;
				// Brightness up / down
				case 8:
					changeBrightnessByVoice( true );
					break;
				case 9:
					changeBrightnessByVoice( false );
					break;
				// Voice command help
				case 10:
					// Allows a single helper dialog; the dismiss listener clears the field so it
					// can be opened again.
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
		try {
	        if (mDialogCapturePreview != null) {
				// Posted so the preview adjusts after the new window attributes have been applied.
				getWindow().getDecorView().post( new Runnable() {
					public void run() {
						if (mDialogCapturePreview != null) {
							mDialogCapturePreview.onConfigurationChanged();
						}
					}
				});
	        }
	        // Any window that is not full size turns the hold (screen lock) off.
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
						params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
					}
				} else {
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

				// The superclass is called only when the view flipper exists.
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
    		if ( mAudioManager != null ) {
    			mAudioManager.setStreamMute( AudioManager.STREAM_MUSIC, onOff );
    		}
    	}
    /**
     * Rear touch is ignored silently on flipper child 1 or during a scan (1006); held screens and
     * recording show a toast explaining why.
     */
    private boolean isRearTouchable() {
    	int currentViewIndex = mViewflipper.getDisplayedChild();
    	if ( currentViewIndex == 1
    	||	getCurViewState() == 1006 ) {
    		return false;
    	}
    	if ( mIndicator.getHoldStatus() && currentViewIndex != 2 ) {
    		showToast( R.string.tkn_rear_touch_screen_locked );
    		return false;
    	}
    	
    	if ( isRecording() ) {
    		int channelType = mDataManager.getChType( mPlayingIndex );
    		showToast( ( channelType == 1 ) ? R.string.tkn_msgbox_disable_chselect3 : 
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
	/**
	 * Returns true whenever rear touch is allowed, even if no channel changed; with 0 items no
	 * toast is shown.
	 */
	private boolean changeChannelOnRearTouch( boolean isNext ) {
		if ( !isRearTouchable() ) return false;
		int msgId = 0;
		boolean isLocalPlaying = isPlayLocal();
		int total = 0;
		
		if ( isLocalPlaying ) {
			if ( getCurViewState() == 1003 ) {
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
		
		// The toast tells whether the move landed on the first, last, next or previous item.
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
	/**
	 * Local lists start at 1 in image state 1003 or with no images; otherwise records start after
	 * the images plus two; for example, 3 images gives 5. Channel lists start at 0.
	 */
	private int getFirstIndex( boolean isLocalPlaying ) {
		int firstIndex = 0;
		
		if ( isLocalPlaying ) {
			int imgTotal = mDataManager.getImageContentCount();
			if ( getCurViewState() == 1003
				|| imgTotal == 0 ) {
				firstIndex = 1;
			} else {
				firstIndex = imgTotal + 2;
			}
		}
		
		return firstIndex;
	}
	/**
	 * With 3 images and 4 records outside state 1003, the last record is 3 + 4 + 1 = 8; in state
	 * 1003 or with no images it is total; channels end at total - 1.
	 */
	private int getLastIndex( boolean isLocalPlaying, int total ) {
		int lastIndex = 0;
		
		if ( isLocalPlaying ) {
			int imgTotal = mDataManager.getImageContentCount();
			int auTotal = mDataManager.getRecordContentsCount();
			if ( getCurViewState() == 1003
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
		// Block count and size are both longs, so large partitions do not overflow.
		availableSize = statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong();
		// 300 MB or more: report 200 MB, otherwise keep 100 MB in reserve
		if ( availableSize >= 314572800L ) {
			availableSize = 209715200L;
		} else {
			// Below 100 MB free the result is negative; for example, 50 MB free gives -52428800.
			availableSize = availableSize - 104857600L;
		} 
		return availableSize;
	}

	private boolean isFocused() {
		return mDMBApp.getFocused() || isFocusedDialog();
	}

	/**
	 * The play list, voice helper, volume dialog and option menu count as focused just by being
	 * non-null, so their fields must be set to null when they close.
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
		Window window = getWindow();
		if ( window != null ) {
			if ( onOff ) {
				// The flag is added only when it is missing and cleared only when it is present.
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
		changeChannel(nextOrPrev);
	}

	public void close() {
		finish();
	}

}
