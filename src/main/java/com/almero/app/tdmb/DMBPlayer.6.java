package com.almero.app.tdmb;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.tdmb.TdmbPlayer;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;

import com.almero.app.tdmb.Controller.TDMBController;
import com.almero.app.tdmb.DataManager.DMBDataManager;
import com.almero.app.tdmb.DataManager.TDMBChannels;
import com.almero.app.tdmb.DataType.DMBContent;
import com.almero.app.tdmb.DataType.DMBEvent;
import com.almero.app.tdmb.DataType.DMBRadioInfo;
import com.almero.app.tdmb.Dialog.DMBDialog;
import com.almero.app.tdmb.Dialog.DMBDialogCaptureSel;
import com.almero.app.tdmb.Interface.IAnnunciatorRequestInterface;
import com.almero.app.tdmb.Interface.IObserver;
import com.almero.app.tdmb.Interface.IViewInterface;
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
import com.almero.test.Sky_access_nand;

import java.io.File;

/**
 * Main TDMB activity. It observes the controller's events and drives both live channel play and
 * playback of recorded files.
 */
public class DMBPlayer extends Activity implements IObserver, SurfaceHolder.Callback,
    MainLayoutPlayer.IDMBPlayerListener, MainLayoutChList.IDMBChListListener, DMBWdgScrView.IDMBScreenListener,
    Layout_Menu.ILayoutMenuListenr, DMBWdgScrView.IDMBScreenVisibilityListener,
    Layout_Indicator.IHoldStateInterface, IViewInterface, DMBDataManager.IDataChangedListener,
    DMBVCmd.IVoiceCommandListener, IAnnunciatorRequestInterface, MainLayoutSmartCover.IDMBSCoverListener {
  private boolean mRegisteredAnotherObserver = false;
  private boolean mIsWeakFiledStatus = false;
  private boolean mIsCaptureThumbnail = false;

  private int     mStartStatus;
  /**
   * Events are dropped while this holds 2000 (its start value) or 2009; see the check at the top
   * of dmb_event_handler.
   */
  private int     mActivityStatus = 2000;

  private String  mRecordFilePath;
  private String  mCaptureFileName;

  private int mPlayingIndex;
  private int mLocalPlayLastTime = 0;

  private DMBWdgViewFlipper mViewflipper = null;

  private MainLayoutPlayer   mPlayerView = null;
  private MainLayoutChList   mChannelView = null;
  private DMBWdgScrView      mDMBScreen = null;

  private DMBDialog mErrorInfoDialog = null;

  private DMBChChanger mChannelChanger = null;
  private DMBChChanger mContentsChanger = null;

  private Layout_Indicator mIndicator = null;
  private Layout_WeakRssi  mWeakRssiLayout = null;

  private TDMBController   mController = null;
  private DMBDataManager   mDataManager = null;

  private DMBDialogCaptureSel mDialogCapturePreview = null;
  private Bitmap  mBitmapThumbnail = null;

  private AlarmManager  mAlarmManager;
  private PendingIntent mIdleIntent;

  /**
   * Posted to mDMBScreen, so finish() runs on a later turn of the UI loop rather than inside the
   * event handler.
   */
  private Runnable mFinishRunnable = new Runnable(){
    @Override
    public void run(){
      finish();
    }
  };

  /**
   * Dispatches controller events by code. A null event is ignored. Several cases fall through on
   * purpose: the live-start case for a radio service runs into the DLS case and then the SLS case.
   */
  @Override
  public void dmb_event_handler(DMBEvent evt){
    int msgEvt = 0;

    if(evt != null){
      msgEvt = evt.getEvt();
      log( "[DMBPlayer] evt : " + String.format("%08x", msgEvt));

      // Nothing is handled in the 2000 or 2009 states, or when filteringEvent rejects the event.
      if( mActivityStatus == 2000 || mActivityStatus == 2009 || !filteringEvent(evt) ){
        return;
      }

      int result = evt.getResult();

      switch(msgEvt) {
        case 4123:
          if(mIsWeakFiledStatus){
            // A positive level in arg1 ends the weak-field state. Its timers and blinking are
            // stopped before the new RSSI is shown.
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

        case 4135:
          if( result != 0 ){
            log("mController active Failed");
            requestKillProcess(this);
            superFinish();
            break;
          }
          if( mDMBScreen.getDebugScreenOn() != DMBUtil.DEBUG_SCREEN_OFF){
            mController.cmdSetDisplayRSSI(1);
          }
          break;

        case 4140:
          if( mDialogCapturePreview != null ){
            if( result == 0 && mDialogCapturePreview.getCaptureState() == 1 ){
              mDialogCapturePreview.setCaptureDone((Integer)evt.getArg2());
            }else{
              mDialogCapturePreview.close(0);
            }
          }
          break;

        // EVT_FILEPLAY_READY
        case 4138:
          // The pending file index is taken from the changer before the pause check. While paused
          // it is consumed but not played.
          int nFileindex = mContentsChanger.lock(false);

          if (mActivityStatus == 2007){
            log("EVT_FILEPLAY_READY return : ACTIVITY_PAUSE");
            return;
          }

          // A queued file index (not -1) is replayed only while start flag 2 is set.
          if( nFileindex != -1 && 
              isExistFlasg(2)){
            playLocalWithIndex(nFileindex, 0, false);
          }

          if( mDMBScreen.getVisibility() != View.VISIBLE){
            mContentsChanger.clear();
          }

          if( result == 0 ){
            // State 2003 is kept if it is already current. Any other state becomes 2001.
            boolean bOnPlay = (getCurLocalPlayState() == 2003);
            setCurrentViewLocalState( (bOnPlay)? 2003 : 2001, bOnPlay);
            getCurView().setLocalPlayTotalTime((Integer)evt.getArg2());
            mPlayerView.setReplayProgressBar();
            setBackLightOnOff(true);
          }else{
            showToast( R.string.tkn_file_play_fail );
            setCurrentViewLocalState( 2004, true);
            mDMBScreen.setScreenImage(null);
            mLocalPlayLastTime = 0;
            setBackLightOnOff(false);
          }
          break;

        // EVT_FILEPLAY_STARTED
        case 4139:
          log("EVT_FILEPLAY_STARTED");
          // A leftover thumbnail file is deleted once file play actually starts.
          String filenamethum = DMBUtil.getFileFullPath(this, "dmbthum.jpg");
          if( filenamethum != null ){
            File bmptumb = new File(filenamethum);
            if( bmptumb.isFile() ){
              log("dmb_event_handler(EVT_FILEPLAY_STARTED) -> cmdOperateContentsFile");
              DMBUtil.deleteFile(this, "dmbthum.jpg");
            }
          }

          if( result == 0 ){
            // arg1 selects the start handling: 7000 marks video started, 7001 marks radio started.
            if(7000 == ((Integer)evt.getArg1()).intValue()){
              mDMBScreen.setVisibleBackgroundLayout (View.INVISIBLE);
              mDMBScreen.setDMBVideoStarted();
            }else if(7001 == ((Integer)evt.getArg1()).intValue()){
              mDMBScreen.setVisibleBackgroundLayout (View.INVISIBLE);
              mDMBScreen.setDMBRadioStarted();
            }
            setBackLightOnOff(true);
            setCurrentViewLocalState( 2002, true);
            // Clears flag 32, which the thumbnail-capture path of the capture event sets on
            // success.
            clearStartFlag(32);
          }else{
            showToast( R.string.tkn_file_play_fail );
            setCurrentViewLocalState( 2004, true);
            mDMBScreen.setScreenImage(null);
            mLocalPlayLastTime = 0;
            setBackLightOnOff(false);
          }
          break;

        case 33558536:
          switch( result ){
            case 0:
              setCurrentViewLocalState( 2002, true);
              break;
            // Result 291 resets the screen like a stop. Other failures restore the current state
            // and the last shown play time.
            case 291:
              setCurrentViewLocalState( 2004, true);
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

        case 33558562:
          mLocalPlayLastTime = (Integer)evt.getArg1();
          // The play time is kept but not shown while the state is 2001.
          if( getCurLocalPlayState() != 2001 ){
            getCurView().setLocalPlayTime(mLocalPlayLastTime);
          }
          mDMBScreen.invalidate();
          break;

        case 33558534:
          // On success the state becomes 2003, unless it is already 2004.
          setCurrentViewLocalState( (result == 0 && getCurLocalPlayState() != 2004) ? 2003 : getCurLocalPlayState(), true);
          break;

        case 33558533:
          setCurrentViewLocalState( (result == 0) ? 2002 : getCurLocalPlayState(), true);
          break;

        case 33558535:
          updateRSSI(-1);
          break;

        case 33558564: {
          setCurrentViewLocalState( 2004, true);
          String thumbFilePath = DMBUtil.getThumbnailFullPath(this, mDataManager.getFileName(mPlayingIndex));
          File thumbnail = new File(thumbFilePath);
          // show the recorded file's thumbnail only if it exists
          mDMBScreen.setScreenImage(thumbnail.isFile() ? thumbFilePath : null);
          mLocalPlayLastTime = 0;
          setBackLightOnOff(false);

          // The previous and next controls are enabled only when more than one recorded file
          // exists. Child 1 is the channel list and child 0 is the player.
          boolean ctrlKeyEnabled = (mDataManager.getRecordContentsCount() > 1);
          if( mViewflipper.getDisplayedChild() == 1 ){
            mChannelView.setLocalCtrlKeyEnabled(ctrlKeyEnabled);
          }else if( mViewflipper.getDisplayedChild() == 0 ){
            mPlayerView.setChannelInfoPopBtnState(mDataManager.getRecordContentsCount());
          }
          break;
        }

        // EVT_GET_NATIVE_SETUP_RESULT
        case 268439604:
          log("TDMBController.EVT_GET_NATIVE_SETUP_RESULT : " + result);
          if(result > 0){
            showToast( R.string.tkn_tdmb_start_fail_with_dmbpro );
            // A result above 0 means start failed. Finishing is posted so the current event
            // handling completes first.
            mDMBScreen.post(mFinishRunnable);
          }
          break;

        // EVT_USBANT_CHECK
        case 4143:
          log("TDMBController.EVT_USBANT_CHECK : " + result);
          break;

        // CHANGE_DMBAOT
        case 4144:
          // Set before anything else. The record stop, thumbnail capture and record cancel events
          // check it and unregister this observer once recording ends. If requestFinishOnRecording
          // returns true, the observer stays registered so those events still arrive.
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
        case 4141:
          Window myWindow = getWindow();
          if( myWindow != null){
            // Without window focus no dialog is shown, and the process is killed and finished at
            // once.
            if (myWindow.getCurrentFocus() == null) {
              log("EVT_ERROR_NOTIFY Current window focus is null");

              requestKillProcess(this);
              finish();
            }
            else {
              // The activity only finishes when the dialog is dismissed.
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

        case 268439552:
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

        case 268439602:
          // The controller instance is fetched again. Live play resumes only when the activity
          // status is above 2002.
          mController = TDMBController.getInstance(this,-1);
          if(mActivityStatus > 2002){
            playAirWithChannel(mDataManager.getLastChannelIndex());
          }
          break;

        case 268439603:
          mController.registerObserver(this);
          break;

        case 268439587:
          openChannelInfoChangedDialog();
          mDataManager.setLastChannelName(mPlayingIndex);
          break;

        case 268439590: {
          updateRSSI(-1);
          setBackLightOnOff(false);
          int nNextFileindex = mContentsChanger.lock(false);
          if( nNextFileindex != -1 && isExistFlasg(2) ){
            playLocalWithIndex(nNextFileindex, 0, false);
          }
          if( !isExistFlasg(2) ){
            mContentsChanger.clear();
          }
          setMute(false);
          break;
        }

        // EVT_AIRPLAY_READY
        case 268439592:
          // Same pattern as file-play-ready: the pending channel is taken first, then the event is
          // dropped while paused or in view state 1003.
          int nChindex = mChannelChanger.lock(false);

          log( "[EVT_AIRPLAY_READY] : " + result + " startStatus : " + mStartStatus );

          if( mActivityStatus == 2007 ||
              getCurViewState() == 1003 ){

            log("EVT_AIRPLAY_READY return : ACTIVITY_PAUSE");
            return;
          }

          if( nChindex != -1 && 
              isExistFlasg(2)){
            playAirWithChannel(nChindex);
          }

          if( getCurViewState() != 1006){
            mDMBScreen.setLoadingImgStart();
          }

          // These four results are treated as a changed channel configuration rather than a plain
          // failure.
          if ( result == 118 || 
              result == 101 || 
              result == 100 || 
              result == 200
              ){
            openChannelInfoChangedDialog();
            updateRSSI(-1);
          } else if (result == 0) {
            updateRSSI(0);
          } else {
            showToast(R.string.tkn_ch_play_fail);
          }

          // The pending channel queue is kept only while start flag 2 is set.
          if( !isExistFlasg(2)  ){
            mChannelChanger.clear();
          }

          mIsWeakFiledStatus = false;
          if(mWeakRssiLayout.isBlinking()){
            mWeakRssiLayout.stopBlinkRssi(); 
          }
          break;

        // EVT_AIRPLAY_STARTED
        case 268439593:
          log( "==================================    EVT_AIRPLAY_STARTED    ==================================");

          mIsWeakFiledStatus = false;
          if(mWeakRssiLayout.isBlinking()){
            mWeakRssiLayout.stopBlinkRssi(); 
          }

          if( result == 0 ){
            if( mDMBScreen.getDebugScreenOn() != DMBUtil.DEBUG_SCREEN_OFF){
              // Runs only when the debug screen is on.
              Sky_access_nand skyAccessnand = new Sky_access_nand();
              skyAccessnand.Access_nand_int_value(268464129, 27, 1);
            }
            if(7000 == ((Integer)evt.getArg1()).intValue() ){
              mDMBScreen.setVisibleBackgroundLayout (View.INVISIBLE);
              mDMBScreen.setDMBVideoStarted();
            }else if(7001 == ((Integer)evt.getArg1()).intValue() ){
              DMBRadioInfo dmbinfo = (DMBRadioInfo) evt.getUserParam();
              if(dmbinfo != null){
                mDMBScreen.setVisibleBackgroundLayout (View.INVISIBLE);
                setRadioInfo(dmbinfo);
              }

              // Without an SLS image the plain radio start screen is shown. Otherwise the SLS case
              // below supplies the image.
              if( dmbinfo == null || !dmbinfo.hasSlsData()){
                mDMBScreen.setVisibleBackgroundLayout (View.INVISIBLE);
                mDMBScreen.setDMBRadioStarted();
              }
            }
            mDataManager.setLastChannelName(mPlayingIndex);
            setBackLightOnOff(true);
            // Only a radio service (arg1 7001) continues into the DLS and SLS handling. Every
            // other successful start breaks here.
            if(7001 != ((Integer)evt.getArg1()).intValue()){
              break;
            }
            // a radio service goes on with the DLS and SLS handling below
          }
          else if (result == 118 || 
              result == 101 || 
              result == 100 || 
              result == 200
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
        case 134221856:
          DMBRadioInfo dmbRadioInfo = (DMBRadioInfo)evt.getUserParam();
          // Without radio info neither DLS nor SLS is handled.
          if (dmbRadioInfo == null) 
            break;

          int dls_char_set = dmbRadioInfo.getDlsType();
          int dls_info_size = dmbRadioInfo.getDlsLength();
          byte[] dls_info = dmbRadioInfo.getDlsData();

          if (dls_info != null) {
            // a trailing tab byte is cleared
            if (dls_info_size > 0 && dls_info_size <= dls_info.length
                && dls_info[dls_info_size - 1] == 0x09) {
              dls_info[dls_info_size - 1] = 0x00;
            }

            try {
              String strEncode = "";

              // Only character sets 4 and 6 map to a named encoding. Any decoding failure is
              // logged and the DLS text is left as it was.
              switch (dls_char_set) {
                case 4:
                  strEncode = "UTF-16";
                  break;
                case 6:
                  strEncode = "KSC5601";
                  break;
                default:
                  break;
              }
              mDMBScreen.setDLSInfo(new String(dls_info, strEncode));
            } catch (Exception e) {
              logE("EVT_DLS_INFO - Exception : " + e.getMessage());
            }   
          }

          // Falls through to the SLS case only when SLS data is present.
          if( !dmbRadioInfo.hasSlsData() ) 
            break;

        // EVT_SLS_INFO
        case 134221857:
          DMBRadioInfo dmbSlsInfo = (DMBRadioInfo)evt.getUserParam();
          if (dmbSlsInfo != null) {
            try {
              // decodeByteArray returns null for data it cannot decode, and that null is passed on
              // as is. A length beyond the array throws and is logged.
              mDMBScreen.setSLSBitmap(BitmapFactory.decodeByteArray(dmbSlsInfo.getSlsData(), 0, dmbSlsInfo.getSlsLength()));
            } catch (Exception e) {
              logE("EVT_SLS_INFO - Exception" + e.getMessage());
            }
          }
          break;

        case 67112979:
          if( getCurViewState() == 1006){
            mDMBScreen.setScanReport(result, mDataManager.getScanArea());
          }
          break;

        case 67112978:
          // Captured as final so the runnable posted to the UI thread can use it.
          final TDMBChannels channelInfo = (TDMBChannels)evt.getArg1();
          mDMBScreen.post(new Runnable(){
            public void run(){
              onChannelScanDone(channelInfo);
            }
          });
          break;

        // EVT_CANCEL_CHANNEL_SCAN
        case 67112980:
          log("EVT_CANCEL_CHANNEL_SCAN" + mPlayingIndex );

          mDataManager.restoreChannelData();

          mDMBScreen.setScanInit(mDataManager.getScanArea());

          // After the channel data is restored, an empty list leaves nothing to play. The index
          // becomes -1 and the screen is cleared.
          if( mDataManager.getChannelCount() == 0 ){
            mPlayingIndex = -1;
            mDataManager.setLastChannelName(mPlayingIndex);
            mDMBScreen.setClearScreen();
            setCurrentViewState( 1000 );
            setBackLightOnOff(false);
          }else{   
            mPlayingIndex = mDataManager.getLastChannelIndex();

            // Below status 2007 the last channel is played again. Otherwise only the view state
            // and channel info are restored, and only for a valid index.
            if( mActivityStatus < 2007 ){
              mChannelChanger.lock(false);
              playAirWithChannel(mPlayingIndex);
            }else if( mPlayingIndex >= 0 ){
              setCurrentViewState( (mDataManager.getChType(mPlayingIndex) == 1)? 1002 : 1001 );
              updateChInfoUI();
            }
            mChannelView.setChannelListSelection(mPlayingIndex);
          }
          restoreOptionMenuItems();
          break;

        case 268439553:
          // Acts only when the event carries this activity instance.
          if(evt.getUserParam() == this){
            setBackLightOnOff(false);
            superFinish();  
          }
          break;

        // EVT_CHANNEL_INFO
        case 67112981:
          TDMBChannels ScanInfo = (TDMBChannels)evt.getArg1();
          Integer  ProgressInfo = (Integer)evt.getArg2();

          log("[EVT_CHANNEL_INFO] - " + ScanInfo + " ProgressInfo[" +ProgressInfo + "]");
          // The null check comes before unboxing. Only positive progress is reported.
          if( ProgressInfo != null && ProgressInfo > 0){
            mDMBScreen.setScanReport(ProgressInfo, mDataManager.getScanArea());
          }

          if( mDataManager != null ){
            mDataManager.appendScanningChannelData(ScanInfo);
          }
          break;

        case 4106:
          if( result != 0 ){
            int nToastMsgResID = -1;
            switch( mDataManager.getChType(mPlayingIndex) ){
              case 1:
                nToastMsgResID = R.string.tkn_msgbox_fail_tvradio;
                break;
              case 2:
              case 3:
                nToastMsgResID = R.string.tkn_msgbox_fail_tvrec;
                break;
            }
            showToast(nToastMsgResID);
            setRecordUI(false);
          }
          break;

        case 4107:
          setRecordUI(false);
          if( result == 0 ){
            int nToastMsgResID = -1;
            int nFileType = 0;

            // Channel type 1 is saved as file type 3, and types 2 and 3 as file type 4.
            switch( mDataManager.getChType(mPlayingIndex) ){
              case 1:
                nFileType =  3;
                nToastMsgResID = R.string.tkn_msgbox_saved3;
                break;
              case 3:
              case 2:
                nFileType =  4;
                nToastMsgResID = R.string.tkn_msgbox_saved2;
                break;
            }

            mDataManager.writeDMBFileDMB( new DMBContent(mRecordFilePath, nFileType));
            showToast( nToastMsgResID );

          }else{
            int nToastMsgResID = -1;
            switch( mDataManager.getChType(mPlayingIndex) ){
              case 1:
                nToastMsgResID = R.string.tkn_msgbox_fail_tvradio;
                break;
              case 3:
              case 2:
                nToastMsgResID = R.string.tkn_msgbox_fail_tvrec;
                break;
            }
            showToast(nToastMsgResID);
          }

          // User param 1 asks to exit after recording stops. If another observer took over, this
          // one only unregisters; otherwise the activity finishes.
          if( evt.getUserParam() != null && ((Integer)evt.getUserParam()).intValue() == 1){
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
        case 4105:
          log("EVT_CAPTURE - mIsCaptureThumbnail[" + mIsCaptureThumbnail + "]");

          // A thumbnail capture sets start flag 32 on success and returns without a toast or a
          // saved file entry.
          if( mIsCaptureThumbnail ){
            if(result == 0){
              addStartFlag(32);
            }

            mIsCaptureThumbnail = false;

            if(mRegisteredAnotherObserver){
              mController.unRegisterObserver(this);
              superFinish();
            }
            return;
          }

          int nToastMsgResID = R.string.tkn_msgbox_fail_capture;
          if( result == 0 ) {
            mDataManager.writeDMBFileDMB( new DMBContent(mCaptureFileName, 1));
            nToastMsgResID = R.string.tkn_msgbox_saved1;
          }

          showToast( nToastMsgResID );
          break;

        case 268439581:
          if(!mIsWeakFiledStatus){
            if(mIndicator != null){
              mIndicator.setWeakField();
              mIndicator.setShowRssiIcon(false);

              mIndicator.setRecordingWeakVisibility(true);
            }

            mWeakRssiLayout.startBlinkRssi();
            // 3 * 60 * 1000 = 180000 ms of weak field before mWeakfieldRunnable runs.
            resetTimer(mWeakfieldRunnable, (3*60)*1000);

            if(isRecording()){
              // A shorter 4000 ms timer is armed only while recording.
              resetTimer(mRecWeakfieldRunnable, 4000);
            }

            updateRSSI(0);
            // Set last. While it is true, further weak-field events do not restart the timers or
            // the blinking.
            mIsWeakFiledStatus = true;
          }
          break;

        case 268439582:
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

        case 4124:
          mDMBScreen.removeCallbacks(mRecWeakfieldRunnable);
          int nFileType = 0;
          boolean bStoppedByWeakField = false;
          // This variable is the one declared in the capture case, because the whole switch body
          // is one scope. It must be assigned here before use.
          nToastMsgResID = -1;

          switch( mDataManager.getChType(mPlayingIndex) ){
            case 1:
              nFileType =  3;
              nToastMsgResID = R.string.tkn_msgbox_fail_tvradio;
              // Recordings shorter than 3500 ms keep the failure toast and no file entry is
              // written. Result 0 or 501 saves the file.
              if( mIndicator.getRecordTimeInPlay() >= 3500L){
                switch( result ){
                  case 0:
                    nToastMsgResID = R.string.tkn_msgbox_saved3;
                    bStoppedByWeakField = true;
                    break;
                  case 501:
                    nToastMsgResID = R.string.tkn_arec_stop_weak;
                    bStoppedByWeakField = true;
                    break;
                }   
              }
              break;
            case 3:
            case 2:
              nFileType =  4;
              nToastMsgResID = R.string.tkn_msgbox_fail_tvrec;
              if( mIndicator.getRecordTimeInPlay() >= 3500L){
                switch( result ){
                  case 0:
                    nToastMsgResID = R.string.tkn_msgbox_saved2;
                    bStoppedByWeakField = true;
                    break;
                  case 501:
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

        case 4108:
          deleteThumbnail(false);

          if (mBitmapThumbnail != null){
            log("DMBPLAYER RECYCLE RECORD CANCEL THUMB RESULT: " + mBitmapThumbnail);
            // The bitmap is recycled and the field cleared so it is not used again.
            mBitmapThumbnail.recycle();
          }
          mBitmapThumbnail = null;
          setRecordUI(false);
          nToastMsgResID = 0;
          switch( mDataManager.getChType(mPlayingIndex) ){
            case 1:  
              // The cancel toast appears only when the user param is null or 3.
              if( evt.getUserParam() == null || ((Integer)evt.getUserParam()).intValue() == 3 ){
                nToastMsgResID = R.string.tkn_msgbox_tvradio_cancel;
              }
              break;
            case 3:
            case 2:
              if( evt.getUserParam() == null || ((Integer)evt.getUserParam()).intValue() == 3 ){
                nToastMsgResID = R.string.tkn_msgbox_tvrec_cancel;
              }
              break;
          }

          if( nToastMsgResID != 0 ){
            showToast(nToastMsgResID);
          }

          if(mRegisteredAnotherObserver){
            mController.unRegisterObserver(this);
          }
          break;

        case 4133:
          TdmbPlayer.TDMBRSSIInfo rssiInfo = (TdmbPlayer.TDMBRSSIInfo) evt.getArg1();
          // The arg1 cast is not null-checked. This event must carry RSSI info.
          mDMBScreen.setDebugText(rssiInfo.GetSNR(), 
              rssiInfo.GetPCBER(), 
              rssiInfo.GetRSBER(), 
              rssiInfo.GetRSSI());
          break;

        case 4142:
          // Clears the screen image only during local file play.
          if( isPlayLocal()){
            mDMBScreen.setScreenImage(null);
          }
          break;

        default:
          break;
      }    
    }
  }
}
