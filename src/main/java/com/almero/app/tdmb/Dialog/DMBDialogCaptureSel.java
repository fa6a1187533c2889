/*
 * Shows a three-thumbnail dialog for picking one of three captured frames and tracks the capture
 * flow in mCaptureState. The constructor fixes three file names and their paths up front. show
 * builds the dialog with the buttons disabled and moves to STATUS_ONCAPTURE; setCaptureDone is
 * then called per index as each capture finishes, and the last index enables the buttons and moves
 * to STATUS_ONPREVIEW. A click marks that button in mSelectedState, sets STATUS_ONSELECTED and
 * closes with RESULT_SELECTED, after which getSelectedButtonIndex gives the choice and the result
 * reaches ICapSelDlgDismissListener.
 */
package com.almero.app.tdmb.Dialog;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.almero.app.tdmb.R;
import com.almero.app.tdmb.Utils.DMBUtil;
import com.almero.app.tdmb.View.DMBWdgButton;

import java.util.ArrayList;
import java.util.HashMap;

public class DMBDialogCaptureSel extends DMBDialogWrapper implements
        View.OnClickListener, DMBDialog.onDismissListener {
    private static final String TAG = "DMBDialogCaptureSel";
    private static final boolean DEBUG = true;

    // Result
    public static final int RESULT_CANCELED = -1;
    /**
     * In close, RESULT_FAIL moves the state to STATUS_FAIL, while RESULT_CANCELED and
     * RESULT_SELECTED both move it to STATUS_ONSELECTED; the dismiss listener receives the value
     * unchanged.
     */
    public static final int RESULT_FAIL = 0;
    public static final int RESULT_SELECTED = 1;

    public interface ICapSelDlgDismissListener {
        public void onDismiss(int nResult);
    }

    private ICapSelDlgDismissListener mDMBPopupDismissListener;

    public void setCapSelDlgDismissListener(ICapSelDlgDismissListener e) {
        mDMBPopupDismissListener = e;
    }

    // capture 상태
    public final static int STATUS_END = 0; // 초기 상태
    public final static int STATUS_ONCAPTURE = 1; // capture 과정
    public final static int STATUS_ONPREVIEW = 2; // Preview 과정
    public final static int STATUS_ONSELECTED = 3; // 선택 된 상태
    public final static int STATUS_FAIL = 4; // Exception

    /**
     * Sizes the button array and the file lists, but initCapSelDialog and onClick handle exactly
     * three buttons by id, so a change here must be matched there.
     */
    public final static int MAX_CAPTURE_NUM = 3;

    private int mCaptureState = STATUS_END;

    private DMBWdgButton[] mBtnCap = new DMBWdgButton[MAX_CAPTURE_NUM];

    /**
     * Filled once in the constructor with one name per index and one path per name whose path
     * DMBUtil resolves. A null path adds nothing, so the two lists only line up index for index
     * when every path resolves.
     */
    private ArrayList<String> mCaptureFileName = new ArrayList<String>();
    private ArrayList<String> mCaptureFilePath = new ArrayList<String>();

    /**
     * Selection flag per button, reset to false for all three in initCapSelDialog and set true
     * only for the clicked one.
     */
    private HashMap<DMBWdgButton, Boolean> mSelectedState = new HashMap<DMBWdgButton, Boolean>();

    /**
     * The file lists are built here, so the names and paths can be read through the getters before
     * show is called.
     */
    public DMBDialogCaptureSel(Context context) {
        log("CREATE : DMBDialogCaptureSel");
        mContext = context;
        createCaptureFileList();
    }

    /**
     * 
     * @name : show
     * @brief : capture 결과 팝업을 보여준다. File Name List가 기 생성 되어 있어야 한다.
     */
    public void show() {
        // The dialog and its buttons are rebuilt on every show, which also clears any earlier
        // selection.
        initCapSelDialog();

        mDialog.show(false);

        // Layout and the STATUS_ONCAPTURE state are applied only when the orientation can be read;
        // otherwise the state stays as it was, which is STATUS_END for a new object.
        int nOrientation = getOrientation();
        if (nOrientation >= 0) {
            onConfigurationChanged();
            setCaptureState(STATUS_ONCAPTURE);
        }
    }

    @Override
    public void closeImmediately() {
        super.closeImmediately();
        // Set after the parent closes the dialog, so any button click that still arrives is
        // ignored by onClick.
        setCaptureState(STATUS_ONSELECTED);
    }

    /**
     * 
     * @name : close
     * @brief : capture 결과 팝업을 닫는다.
     * @param : nResult - close 시 결과 값
     */
    public void close(int nResult) {
        // Only a showing dialog is closed; a result other than the three listed leaves
        // mCaptureState unchanged.
        if (mDialog != null && mDialog.isShowing()) {
            switch (nResult) {
            case DMBDialogCaptureSel.RESULT_CANCELED:
            case DMBDialogCaptureSel.RESULT_SELECTED:
                setCaptureState(STATUS_ONSELECTED);
                break;
            case DMBDialogCaptureSel.RESULT_FAIL:
                setCaptureState(STATUS_FAIL);
                break;
            default:
                break;
            }

            mDialog.close(nResult);
        }
    }

    /**
     * 
     * @name : createCaptureFileList
     * @brief : Capture File들의 이름 목록과, 경로를 얻을 수 있는 경우 파일 경로 목록을 생성한다.
     */
    public void createCaptureFileList() {
        for (int i = 0; i < MAX_CAPTURE_NUM; i++) {
            // Time is read on each pass and a two-digit index is appended, so names made in one
            // call differ even within the same millisecond; for example time 1234567890123 at
            // index 1 gives 123456789012301.
            long curTime = System.currentTimeMillis();
            String FileName = String.valueOf(curTime)
                    + String.format("%02d", i);
            mCaptureFileName.add(FileName);
            String fullPath = DMBUtil.getFileFullPath(mContext, FileName);
            if (fullPath != null)
                mCaptureFilePath.add(fullPath);
        }
    }

    /**
     * @name : getCaptureFileNameList
     * @brief : capture file name를 가져온다( ArrayList Type 임)
     * @return : 캡쳐 파일이름 리스트
     */
    public ArrayList<String> getCaptureFileNameList() {
        return mCaptureFileName;
    }

    /**
     * @name : getCaptureFileName
     * @brief : 캡쳐 파일이름을 가져온다.(해당파일 인덱스 적용 )
     * @param nIdx
     * @return : 해당 파일~ 스트링
     */
    public String getCaptureFileName(int nIdx) {
        return mCaptureFileName.get(nIdx);
    }

    public ArrayList<String> getCaptureFilePathList() {
        return mCaptureFilePath;
    }

    public String getCaptureFilePath(int nIdx) {
        return mCaptureFilePath.get(nIdx);
    }

    /**
     * @name : getSelectedButtonIndex
     * @brief : Capture된 결과중 선택된 것을 index로 받아온다.
     * @return : 선택된 것의 인덱스, 잘못되면 -1을 반환
     */
    public int getSelectedButtonIndex() {
        int i;

        // Walks buttons in index order up to the map size and returns the first marked one. Before
        // show the map is empty, and with no click every flag is false, so -1 comes back in both
        // cases.
        for (i = 0; i < mSelectedState.size(); i++) {
            if (mSelectedState.get(mBtnCap[i]) == true)
                return i;
        }
        return -1;
    }

    /**
     * 
     * @name : setCaptureDone
     * @brief : 리스트로 캡쳐된 이미지 3장을 보여주기 위해 썸네일을 불러온다.(순차적으로 불러온다.)
     * @param :nIdx - caputre 순서 (0~2)
     */
    public void setCaptureDone(int nIdx) {
        log("[" + nIdx + "] Path[" + getCaptureFilePath(nIdx) + "]");
        // nIdx must be 0 to 2 and have a resolved path, since both the button and the path are
        // looked up by it.
        mBtnCap[nIdx].setIconUri(Uri.parse(getCaptureFilePath(nIdx)));

        // Only the last index enables all three buttons, switches to STATUS_ONPREVIEW and allows
        // closing by an outside touch. Earlier indices only set their own thumbnail, so selection
        // stays blocked until the last capture is reported.
        if (nIdx >= (MAX_CAPTURE_NUM - 1)) {
            for (int i = 0; i < MAX_CAPTURE_NUM; i++) {
                mBtnCap[i].setEnabled(true);
            }
            setCaptureState(STATUS_ONPREVIEW);
            mDialog.setCancelTouchOutside(true);
            return;
        }
    }

    /**
     * 
     * @name : setCaptureState
     * @brief : CaptureState 변경 (onCapture상태 onPreview 상태)
     */
    public void setCaptureState(int nState) {
        mCaptureState = nState;
    }

    /**
     * 
     * @name : getCaptureState
     * @brief : 현재 CaptureState 를 반환한다.
     */
    public int getCaptureState() {
        return mCaptureState;
    }

    /**
     * 
     * @name : getOrientation
     * @brief : 현재 방향 값을 알아온다. 알 수 없으면 -1을 반환한다.
     */
    private int getOrientation() {
        Resources rscs = mContext.getResources();
        int nOrientation = -1;
        // Returns -1 when resources or configuration are missing; show and onConfigurationChanged
        // skip their layout work on a negative value.
        if (rscs == null) {
            log("failed to get orientation - resource is null");
        } else {
            Configuration config = rscs.getConfiguration();
            if (config == null) {
                log("failed to get orientation - configuration is null");
            } else {
                nOrientation = config.orientation;
            }
        }

        return nOrientation;
    }

    /**
     * 
     * @name : initCapSelDialog
     * @brief : Preview 상태에서 제일 처음 Capture Dialog를 띄우기 위한 초기화 작업, 리소스 ID및 Listener를 설정한다.
     */
    private void initCapSelDialog() {
        mDialog = new DMBDialog(mContext, R.layout.dmb_capture_preview, true);
        // Outside touches cannot close the dialog until setCaptureDone reaches the last index.
        mDialog.setCancelTouchOutside(false);
        
        mBtnCap[0] = (DMBWdgButton) mDialog.getViewByID(R.id.capsel1);
        mBtnCap[1] = (DMBWdgButton) mDialog.getViewByID(R.id.capsel2);
        mBtnCap[2] = (DMBWdgButton) mDialog.getViewByID(R.id.capsel3);

        mSelectedState.clear();
        // If any of the three views is missing, no click or dismiss listeners are set and the
        // selection map stays empty, so getSelectedButtonIndex returns -1.
        if (mBtnCap[0] != null && mBtnCap[1] != null && mBtnCap[2] != null) {
            for (int i = 0; i < MAX_CAPTURE_NUM; i++) {
                mBtnCap[i].setEnabled(false);
                mBtnCap[i].setOnClickListener(this);
                mSelectedState.put(mBtnCap[i], false);
            }

            if (getKeyListener() != null)
                mDialog.setDialogKeyEvtListener(getKeyListener());
            mDialog.setOnDismissListener(this);
        } else {
            log("Failed to create capture select button");
        }
    }

    private void log(String strMSG) {
        DMBUtil.dmbLog(TAG, strMSG);
    }

    /**
     * 
     * @name : onClick
     * @brief : 이미 선택된 상태이면 무시한다. 선택한 버튼의 인덱스를 선택 상태로 저장하고 팝업을 닫는다.
     */
    @Override
    public void onClick(View v) {
        int nSelectedButtonIndex = -1;
        /* 동시에 두개 이상의 버튼이 눌러지는 경우를 막기 위함 */
        if (mCaptureState == STATUS_ONSELECTED)
            return;
        // An id other than the three buttons leaves the index at -1, so neither the state nor the
        // dialog changes.
        switch (v.getId()) {
        case R.id.capsel1:
            nSelectedButtonIndex = 0;
            setCaptureState(STATUS_ONSELECTED);
            break;
        case R.id.capsel2:
            nSelectedButtonIndex = 1;
            setCaptureState(STATUS_ONSELECTED);
            break;
        case R.id.capsel3:
            nSelectedButtonIndex = 2;
            setCaptureState(STATUS_ONSELECTED);
            break;
        default:
            break;
        }
        if (mDialog != null && nSelectedButtonIndex >= 0
                && nSelectedButtonIndex < MAX_CAPTURE_NUM) {
            // Closes through mDialog directly; the state was already set to STATUS_ONSELECTED
            // above, so close's state mapping is not needed here.
            mSelectedState.put(mBtnCap[nSelectedButtonIndex], true);
            mDialog.close(RESULT_SELECTED);
        }
    }

    // Capture Setting Target Size
    public void onConfigurationChanged() {
        // Picks window, button and margin sizes for the current orientation and applies them. It
        // relies on the buttons created by initCapSelDialog, so it must run after show has built
        // the dialog.
        int nOrientation = getOrientation();
        log("orientaion : " + nOrientation);
        if (nOrientation < 0) {
            log("failed to get orientation");
        } else {
            // Default (non-portrait)
            int nWindowWidth = DMBUtil.getDensityPixel(mContext, 416.0f);
            int nWindowHeight = DMBUtil.getDensityPixel(mContext, 117.0f);
            int nButtonWidth = DMBUtil.getDensityPixel(mContext, 122.0f);
            int nButtonHeight = DMBUtil.getDensityPixel(mContext, 79.0f);
            int nWindowPosX = DMBUtil.getDensityPixel(mContext, 0.0f);
            int nWindowPosY = DMBUtil.getDensityPixel(mContext, 0.0f);
            int nLayoutMargin = DMBUtil.getDensityPixel(mContext, 0.0f);
            int nButtonMargin = DMBUtil.getDensityPixel(mContext, 15.0f);

            /* Default Gravity is Bottom. */
            int nGravity = Gravity.BOTTOM;
            if (nOrientation == Configuration.ORIENTATION_PORTRAIT) { // Portrait
                int nScreenWidth = mContext.getResources().getDisplayMetrics().widthPixels;

                nWindowWidth = DMBUtil.getDensityPixel(mContext, 360.0f);
                nWindowHeight = DMBUtil.getDensityPixel(mContext, 98.0f);
                nButtonWidth = DMBUtil.getDensityPixel(mContext, 91.0f);
                nButtonHeight = DMBUtil.getDensityPixel(mContext, 60.0f);
                nWindowPosX = 0;
                // In portrait the window is placed from the top so its bottom edge sits at three
                // quarters of the screen width; with a 1080 px width and a 294 px window height, Y
                // is 810 - 294 = 516.
                nWindowPosY = nScreenWidth * 3 / 4 - nWindowHeight;

                nLayoutMargin = 0;
                nButtonMargin = DMBUtil.getDensityPixel(mContext, 25.0f);
                nGravity = Gravity.TOP;
            }

            // Set Button view
            for (DMBWdgButton button : mBtnCap) {
                // Each button gets the orientation's size. Only a button whose layout already has
                // a left margin gets the new spacing on both sides, so a button laid out with no
                // left margin keeps its margins. Icons are drawn 6 dp smaller than the button in
                // each direction.
                LinearLayout.LayoutParams BtnLP = (LinearLayout.LayoutParams) button
                        .getLayoutParams();
                BtnLP.width = nButtonWidth;
                BtnLP.height = nButtonHeight;

                // Margin적용 부분
                if (BtnLP.leftMargin != 0) {
                    BtnLP.leftMargin = nButtonMargin;
                    BtnLP.rightMargin = nButtonMargin;
                }
                button.setLayoutParams(BtnLP);
                button.setIconWidth(nButtonWidth
                        - DMBUtil.getDensityPixel(mContext, 6.0f));
                button.setIconHeight(nButtonHeight
                        - DMBUtil.getDensityPixel(mContext, 6.0f));
            }

            // Set MCapture View
            LinearLayout captureLayout = (LinearLayout) mDialog
                    .getViewByID(R.id.capture_layout);
            // Window size, position and gravity are applied only when the capture layout is found.
            if (captureLayout != null) {
                FrameLayout.LayoutParams LP = (FrameLayout.LayoutParams) captureLayout
                        .getLayoutParams();
                LP.leftMargin = nLayoutMargin;
                LP.rightMargin = nLayoutMargin;
                mDialog.setWindowSize(nWindowWidth, nWindowHeight);
                mDialog.setWindowPosition(nWindowPosX, nWindowPosY);
                mDialog.setGravity(nGravity);
                captureLayout.setLayoutParams(LP);
            }
        }
    }

    @Override
    public void onDismiss(int nResult) {
        // Without a listener nothing happens here, not even the state change. A cancel sets
        // STATUS_ONSELECTED so late clicks are ignored, and every result is passed on unchanged.
        if (mDMBPopupDismissListener != null) {
            if (nResult == RESULT_CANCELED) {
                setCaptureState(STATUS_ONSELECTED);
            }
            mDMBPopupDismissListener.onDismiss(nResult);
        }
    }
}
