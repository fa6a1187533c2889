package com.almero.app.tdmb;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.view.Menu;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.alwaysontop.AlwaysOnTopManager;

import com.almero.app.tdmb.Controller.TDMBController;
import com.almero.app.tdmb.DataManager.DMBDataManager;
import com.almero.app.tdmb.Dialog.DMBDialog;
import com.almero.app.tdmb.Dialog.DMBDialogCaptureSel;
import com.almero.app.tdmb.Dialog.DMBDialogPlaylList;
import com.almero.app.tdmb.Dialog.DMBDialogSettings;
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
import com.almero.app.tdmb.View.Layout_WeakRssi;
import com.almero.app.tdmb.View.MainLayoutChList;
import com.almero.app.tdmb.View.MainLayoutPlayer;
import com.almero.app.tdmb.View.MainLayoutSmartCover;

import java.io.File;
import java.util.ArrayList;

public class DMBPlayer extends Activity implements IObserver, SurfaceHolder.Callback, MainLayoutPlayer.IDMBPlayerListener, MainLayoutChList.IDMBChListListener, DMBWdgScrView.IDMBScreenListener, Layout_Menu.ILayoutMenuListenr, DMBWdgScrView.IDMBScreenVisibilityListener, Layout_Indicator.IHoldStateInterface, IViewInterface, DMBDataManager.IDataChangedListener, DMBVCmd.IVoiceCommandListener, IAnnunciatorRequestInterface , MainLayoutSmartCover.IDMBSCoverListener{
    private int mPlayingIndex;

    private Menu             mOptionMenu;

    private DMBWdgViewFlipper mViewflipper;
    private MainLayoutChList  mChannelView;
    private MainLayoutPlayer  mPlayerView;
    private Layout_Indicator  mIndicator;
    private Layout_WeakRssi   mWeakRssiLayout;
    private DMBWdgScrView     mDMBScreen;
    private MainLayoutSmartCover mSmartCoverView;

    private TDMBController    mController;
    private DMBDataManager    mDataManager;

    private DMBDialogSettings mDialogConfig;

    private DMBDialogPlaylList mDialogPlayList;
    private DMBDialog          mDialogDeleteConfirm;

    private boolean            mIsFinishedForGoToAot = false;
    private String             mThumbnailFilePath = null;
    private Bitmap             mBitmapThumbnail = null;

    private int                mTouchDownCount;
    private DMBDialogCaptureSel mDialogCapturePreview;

    private AudioManager       mAudioManager;

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Only the video surface counts, and only while its window is visible; any other holder,
        // or a hidden screen, never hands a surface to the controller.
        if((holder != null) && holder.equals(mDMBScreen.getVideoHolder()) && mDMBScreen.getWindowVisibility() == View.VISIBLE) {
            addStartFlag(2);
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
        // goAot sets this flag, so the first capture request after it is swallowed and the flag is
        // cleared, once only.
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
        else if( (isPlayAir() && mDataManager.getChType(mPlayingIndex) == 1)
                || (!isPlayAir() && mDataManager.getContentsType(mPlayingIndex) == 3) ) {
            showToast(R.string.tkn_msgbox_disable_capture);
            return;
        }
        else if(getStorageAvailable() < 0) {
            showToast(R.string.tkn_msgbox_lowspace);
            return;
        }

        // The preview dialog doubles as the busy marker: while it is non-null, further capture
        // requests do nothing.
        if ( mDialogCapturePreview == null ) {

            mDialogCapturePreview = new DMBDialogCaptureSel(this);

            ArrayList<String> CurCapPathList = mDialogCapturePreview.getCaptureFilePathList();
            int result = mController.cmdMultiCapture(CurCapPathList, true, 320, 240, 300);
            // Only 6000 opens the preview; on any other result the dialog is dropped so a later
            // request can start over.
            if ( result == 6000 ) {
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
        if (mOptionMenu == null) {
            return;
        }
        int nCount = 0;
        boolean bShowDelete = false;
        nCount = mDataManager.getContentsCount();
        // With no contents the delete item stays hidden. On child 1 it also stays hidden in state
        // 1006 or during list delete mode; elsewhere it shows only for local playback.
        if (nCount >= 1) {
            if (mViewflipper.getDisplayedChild() == 1) {
                bShowDelete = (getCurViewState() != 1006) && !mChannelView.isDeleteMode();
            } else {
                bShowDelete = isPlayLocal();
            }
        }
        mOptionMenu.findItem(R.id.optionmenu_delete_contents).setVisible(bShowDelete);
    }

    private void restoreOptionMenuItems() {
        if ( mOptionMenu != null ) {
            mOptionMenu.findItem(R.id.optionmenu_channelscan).setTitle(getResources().getString(R.string.tkn_chscan));
            mOptionMenu.findItem(R.id.optionmenu_scanarea).setVisible(true);
            updateDeleteOptionMenu();
        }
    }

    // Shows the unlock hint after five touches within ten seconds
    private void checkHoldMessage() {
        // The first touch starts the 10-second reset; the fifth within that window shows the toast
        // and cancels the reset itself, so the count starts again from 0.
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

    private Runnable mHoldRunnable = new Runnable() {

        @Override
        public void run() {
            mTouchDownCount = 0;
        }
    };

    private boolean changeChannel(boolean bNext) {
        boolean result = false;
        if(mDialogDeleteConfirm != null) {
            logE("Do not change file index by delete confirm popup");
        }
        else {
            // A negative index means there is nowhere to move, and the result stays false.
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
        boolean bAir = isPlayAir();
        int nItemNum = (bAir)? mDataManager.getChannelCount():mDataManager.getContentsTypeCount(mPlayingIndex);
        // With fewer than two items, next and previous have no target.
        if(nItemNum < 2)
            return -1;
        int nPlayIdx = mPlayingIndex;
        if(bAir) {
            // Air channels wrap around: with 5 channels, next from 4 gives 0 and previous from 0
            // gives 4. Local files step through the data manager instead.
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
        if(mAudioManager == null)
            mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

        log("isBluetoothA2dpOn : " + mAudioManager.isBluetoothA2dpOn());
        return mAudioManager.isBluetoothA2dpOn();
    }

    public void setCurrentVolumeIcon(boolean bOnOff) {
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
        // Call state 1 hides the volume icon; every other state shows it.
        if(callstate == 1)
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

        // The popup never opens while recording, with nothing to list, over another playlist or
        // delete dialog, or while child 1 is shown.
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
        else if(mViewflipper.getDisplayedChild() == 1) {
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
            // With nothing playing, the popup opens on tab 1 when local contents exist.
            if(mDataManager.getContentsCount() > 0)
                mDialogPlayList.setTab(1);
        }

        mDialogPlayList.setCFListPopListener(new DMBDialogPlaylList.ICFListPopListener() {

            @Override
            public void onPopItemSelectedEvent(int nEvent, int nIndex) {
                switch (nEvent) {
                case 10001:
                    playAirWithChannel(nIndex);
                    break;
                case 10002:
                    playLocalWithIndex(nIndex, 0, false);
                    break;
                }
                // After any selection event the reference is cleared, so the popup can be opened
                // again.
                mDialogPlayList = null;
            }

            @Override
            public boolean isSection(int nPosition) {
                return mDataManager.isSection(nPosition);
            }

        });

        mDialogPlayList.setKeyListener(mDialogKeyListner);
        // The show flag is true only in view states 1004 and 1005.
        mDialogPlayList.show((getCurViewState() == 1004 || getCurViewState() == 1005)?true:false);
    }

    public void onPlayerSettingDialog() {
        // Only one settings dialog at a time; its dismiss callback clears the reference.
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
        BitmapFactory.Options option = new BitmapFactory.Options();
        // A sample size of 2 halves each side: a 640x480 file decodes to 320x240.
        option.inSampleSize = 2;
        return BitmapFactory.decodeFile(strPath, option);
    }

    private void resetTimer(Runnable runnable, int nTime) {
        // Removing first leaves at most one pending post of this runnable, so the delay restarts
        // from now.
        mDMBScreen.removeCallbacks(runnable);
        mDMBScreen.postDelayed(runnable, nTime);
    }

    private void deleteThumbnail(boolean bDecodeThumbnail) {
        if(mThumbnailFilePath != null) {
            log("mThumbnailFilePath : " + mThumbnailFilePath);
            File thumbFile = new File(mThumbnailFilePath);
            if(thumbFile.exists()) {
                // The bitmap is decoded before the file is deleted, because decoding reads the
                // file. The path is cleared even when the file no longer exists.
                if(bDecodeThumbnail)
                    mBitmapThumbnail = decodeBitmap(mThumbnailFilePath);
                DMBUtil.deleteFile(this, mThumbnailFilePath);
            }
            mThumbnailFilePath = null;
        }
    }

    @Override
    public void onPlayerGoChannelList() {
        log("OnPlayerGoChannelList");
        changeCurrentView(1);

        if(mChannelView.hasWindowFocus())
            setRearTouchGestureMode(6);
    }

    @Override
    public void onVolume() {
        openVolumeDialog(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Override
    public void goAot() {
        if( DMBUtil.checkRMS(this, "connected")){
            showToast(R.string.tkn_cannot_run_aot_incall);
        }else{
            mDMBScreen.stopLoadingImg();
            // Posted to the screen's queue after the loading image stops. The flag is set even
            // when a capture preview keeps the always-on-top player from starting.
            mDMBScreen.post(new Runnable() {
                public void run() {
                    mIsFinishedForGoToAot = true;
                    if ( mDialogCapturePreview == null ) {
                        AlwaysOnTopManager mAOTManager = (AlwaysOnTopManager) getSystemService("alwaysontop");
                        mAOTManager.startAlwaysOnTop("com.almero.app.tdmb/.DmbAotPlayer");
                    }
                }});
        }
    }

    @Override
    public void onRecord() {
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
        // Deletion is refused over another dialog, during air playback, or while child 1 is shown.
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
        else if(mViewflipper.getDisplayedChild() == 1) {
            log("mViewflipper.getDisplayedChild() == 1");
            return;
        }

        mDialogDeleteConfirm = new DMBDialog(this);
        mDialogDeleteConfirm.setTitle(mDataManager.getDisplayName(mPlayingIndex));
        mDialogDeleteConfirm.setMessage(R.string.tkn_msgbox_ask_delete);
        mDialogDeleteConfirm.setPositiveButtonListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The remaining count is taken before the delete, while the current entry still
                // counts.
                int nRestCount = mDataManager.getContentsTypeCount(mPlayingIndex) - 1;

                mDataManager.deleteDMBFileDB(mPlayingIndex);
                // When nothing of this type remains, playback stops and the screen image is
                // cleared.
                if(nRestCount == 0) {
                    setCurrentViewState(1000);
                    mDMBScreen.setScreenImage(null);
                    mController.cmdStop();
                }
                else {
                    if(isPlayLocal()) {
                        // Steps back one unless the previous entry is a section; the index never
                        // goes below 1, then that entry plays.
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
        // Rounds toward zero to a multiple of 100: 12345 becomes 12300 and -150 becomes -100.
        nMoveTime = (nMoveTime / 100) * 100;
        mController.cmdMove(nMoveTime);
    }

    @Override
    public void onChListGoPlayer() {
        log("OnChListGoPlayer");
        changeCurrentView(0);

        if(mPlayerView.hasWindowFocus())
            setRearTouchGestureMode(5);
    }

    private void changeCurrentView(int to) {
        View tmpPrevView = mViewflipper.getCurrentView();
        View tmpNextView = mViewflipper.getChildAt(to);

        // Both the current child and the target must exist and be DMBFrameLayout; otherwise the
        // view does not change at all.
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

        // The shared indicator and weak-signal layout leave the old view before they are attached
        // to the new one.
        prevView.removeIndicator(mIndicator, mWeakRssiLayout);

        nextView.setIndicator(mIndicator, mWeakRssiLayout);

        if(nextView instanceof Layout_Indicator.ILocalVoiceStatusInterface) {
            mIndicator.setLocalVoiceStatusListener((Layout_Indicator.ILocalVoiceStatusInterface)nextView);
        }

        // The dual-window mode carries over from the old view to the new one.
        nextView.setDualWindowMode(prevView.isDualWindowMode());
        nextView.setWindowMode(nextView, prevView.isDualWindowMode());
        mViewflipper.setDisplayedChild(to);
        mViewflipper.setScreenGravity();

        final boolean bLocal = true;

        // View and local-play state come from the old view, so the new view continues where it
        // left off.
        int lastLocalState = prevView.getLocalPlayState();
        setCurrentViewState(prevView.getViewState());
        setCurrentViewLocalState(lastLocalState, bLocal);

        DMBUtil.dmbLog("SCOVER", "prevViewstate"+prevView);
        nextView.setLocalPlayInfo(prevView.getLocalPlayInfo());

        nextView.setRecordingState(mIndicator.isRecording());
        nextView.setReplayProgressBar();

        if(prevView.getViewState() == 1004) {
            // In state 1004 the local play state moves across; in 2004 the channel list enables
            // its local keys only with more than one recorded item.
            nextView.setLocalPlayState(mPlayerView, prevView.getLocalPlayState(), prevView.getLocalPlayInfo().isEnabled());

            if(prevView.getLocalPlayState() == 2004) {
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

        mChannelView.cancelDeleteMode();

        updateChInfoUI();

        updateTime();
    }

    private void updateTime() {
        // Child 2 shows its own clock; the other views update the indicator and weak-signal
        // layout.
        if(mViewflipper.getDisplayedChild() == 2)
            mSmartCoverView.updateTime();
        else {
            mIndicator.updateTime();
            mWeakRssiLayout.updateTime();
        }

    }

    @Override
    public void onChlistCheckdFavorite(int type, int nPosition) {
        boolean bAirState = isPlayAir();
        int nOldChannelId = -1;
        // The playing channel's ID is read before the favorite filter reorders the list, and the
        // playing index is then found again by that ID.
        if(bAirState) {
            nOldChannelId= mDataManager.getChannelID(nPosition);
        }

        mDataManager.setCheckFavorite(type);

        if(bAirState) {
            mPlayingIndex = mDataManager.getPositionFromID(nOldChannelId);
            mChannelView.setChannelListCheckItem(mPlayingIndex);
        }
    }

    @Override
    public boolean onChListSelectChannel(int nIndex, boolean bIsAir) {
        boolean result = false;

        int nCurViewState = getCurViewState();
        boolean bAirState = isPlayAir();

        if(bIsAir) {
            // Choosing the air channel that is already playing does nothing and returns false.
            if((mPlayingIndex != nIndex) || !bAirState) {
                result = playAirWithChannel(nIndex);
            }
        }
        else {
            // The same local file is not restarted unless playback is in state 1000 or local state
            // 2004; then this returns false.
            if(!bAirState && mPlayingIndex == nIndex && nCurViewState != 1000 && getCurLocalPlayState() != 2004)
                return false;
            result = playLocalWithIndex(nIndex, 0, false);
        }
        return result;
    }

    private void localplayMove(boolean rewind) {
        // Seeks 5000 back or forward; the view state is left alone in local state 2004.
        int nMoveTime = (rewind)? -5000 : 5000;
        int localPlayState = getCurLocalPlayState();
        if(localPlayState != 2004)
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
}
