/*
 * Builds and drives the channel-list screen of a TV and radio channel player. The screen is a tab
 * view holding a channel list and a contents list, plus a playback info strip, soft keys and an
 * overlaid indicator layer. Outside code feeds data in through addChannelList and addFileList, and
 * switches modes through setScanningStart, setAirPlayerStart, setLocalPlayerStart and
 * setViewStateNone. User clicks, list selections, seek drags and deletes flow out through
 * IDMBChListListener and IViewInterface. Overlay visibility is shared state: setChildVisibility
 * shows or hides the soft keys and indicator together, and a five-second Handler timer hides them
 * again unless a touch cancels it. Delete mode has no flag of its own; it is the contents list
 * being in multiple-choice mode.
 */
package com.almero.app.tdmb.View;

import android.content.Context;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.oem.OemFramework;
import android.os.Handler;
import android.text.Html;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.almero.app.tdmb.DMBApplication;
import com.almero.app.tdmb.DataManager.DMBDataManager;
import com.almero.app.tdmb.DataType.DMBChannel;
import com.almero.app.tdmb.DataType.DMBContent;
import com.almero.app.tdmb.DataType.DMBLocalPlayInfo;
import com.almero.app.tdmb.Interface.IViewInterface;
import com.almero.app.tdmb.R;
import com.almero.app.tdmb.Utils.DMBUtil;
import com.almero.app.tdmb.adapter.DMBChannelAdapter;
import com.almero.app.tdmb.adapter.DMBContentsAdapter;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Implements the click, long-click, touch, seek-bar, animation and indicator voice-status
 * callbacks itself, so one instance is registered as the listener on many child views and tells
 * them apart by view id.
 */
public class MainLayoutChList extends DMBFrameLayout implements
        View.OnClickListener, SeekBar.OnSeekBarChangeListener,
        View.OnLongClickListener, View.OnTouchListener,
        Animation.AnimationListener, Layout_Indicator.ILocalVoiceStatusInterface {

    public static interface IDMBListSubBtnClickListener {
        void onClick (int nItemIndex);
    }

    /**
     * Contract the owner implements: it answers queries about the lists, such as section rows and
     * the current index, and carries out the actions this screen requests: channel selection,
     * scanning, renaming, favorites and file deletion.
     */
    public static interface IDMBChListListener {
        public boolean isSection(int nPosition);
        public boolean isOpenMenu();
        public void onChListRename(int nPosition);
        public void onChListSelectMenu();
        /**
         * Returns whether the selection was accepted. On false, the click handlers uncheck the
         * tapped row and re-check the index from onChListGetCurrentChannelIdx. bIsAir is true from
         * the channel list and false from the contents list.
         */
        public boolean onChListSelectChannel(int nPosition, boolean bIsAir);
        public void onChListGoPlayer();
        /**
         * Index of the playing item, used to restore the checked row in whichever list matches the
         * play mode; in local play it indexes the contents list.
         */
        public int onChListGetCurrentChannelIdx();
        /**
         * Called with the inverse of mIsScanning, so the same button both starts and cancels a
         * scan.
         */
        public void onChListChScan(boolean isStart);
        /**
         * Receives the contents list's checked positions; this view does not leave delete mode
         * after the call.
         */
        public void onChListFileListDelete(SparseBooleanArray checkedList);
        /**
         * Gets the tapped row's position and the channel list's checked position, which is -1 when
         * nothing is checked.
         */
        public void onChlistCheckdFavorite(int nPosition, int nCurrentPosition);
    }

    private static final String TAG = "MainLayoutChList";
    private static final boolean DEBUG = true;
    /**
     * Milliseconds before the overlay hides itself, passed to Handler.postDelayed.
     */
    private static final int TIME_OF_INDICATOR_HIDE = 5000;
    /**
     * Raw-pixel band at the top of the screen where a downward drag counts as a status-bar pull;
     * also subtracted from the display height when sizing the picture in portrait.
     */
    private static final int STATUSBAR_HEIGHT = 75;
    /**
     * A drag that starts in the top band must move more than this many raw pixels down before the
     * overlay hides.
     */
    private static final int STATUSBAR_DRAG_DISTANCE = 80;

    /**
     * Converted to pixels into mMinHeightOSDInterval; in dual-window mode a window shorter than
     * that keeps the overlay hidden.
     */
    private static final int MINIMUM_HEIGHT_OSD_INTERVAL = 114;

    private IDMBChListListener mListener;
    private IViewInterface mViewInterface;

    private DMBApplication mDMBApp;
    private DMBWdgTabList mTabListView;
    private DMBWdgListView mContentsListView;
    private DMBWdgListView mChannelListView;

    /**
     * Channel tab content: inflated without a parent in initLayout and later added as a tab by
     * addChannelList.
     */
    private View mChannelListViewMainView;

    private DMBContentsAdapter mContentsListAdapter;
    private DMBChannelAdapter mChannelListAdapter;

    /**
     * Page 0 is shown for air play, scanning and idle; page 1 is shown for local play.
     */
    private DMBWdgViewFlipper mViewFlipper;
    private ImageView mPlayingTypeIcon;
    private DMBWdgTextView mChannelInfo;
    private DMBWdgTextView mServiceInfo;
    private DMBWdgTextView mBtnChScan;
    private DMBWdgButton mPreviousChannel;
    private DMBWdgButton mNextChannel;
    /**
     * The rewind, play and fast-forward buttons and their dividers are assigned only by
     * mFileStubListener and stay null until the stub inflates.
     */
    private DMBWdgButton mButtonRew;
    private DMBWdgButton mButtonPlay;
    private DMBWdgButton mButtonFF;
    private View mPlayDivider;
    private View mRewDivider;
    private View mPreviousDivider;
    private View mNextDivider;


    /**
     * Supplied by setIndicator and set back to null by removeIndicator, so every use checks it for
     * null first.
     */
    private Layout_Indicator mIndicator;
    private Layout_WeakRssi mWeakRssi;
    private DMBWdgButton mButtonVolume;

    private RelativeLayout mScreen;
    /**
     * The visibility of this bar is the overlay's shown or hidden state, as read by
     * isChildLayoutVisibile.
     */
    private LinearLayout mSoftKey;
    /**
     * Confirm and cancel strip, shown only while delete mode is on.
     */
    private LinearLayout mDeleteContents;
    private LinearLayout mLocalCtrlLayout;

    private DMBWdgTextView mLocalPlayTime;
    private DMBWdgTextView mLocalTotalTime;

    private SeekBar mLocalPlaySeekbar;
    private DMBWdgTextView mDeleteCancelBtn;
    private DMBWdgTextView mDeleteConfirmBtn;

    /**
     * True while the user drags the seek bar; it blocks playback-driven progress updates so the
     * thumb does not jump back under the finger.
     */
    private boolean m_bProgressTracking;
    /**
     * Last seek-bar value reported by a user drag, in the same milliseconds as the play time.
     */
    private int mTrackingMount;
    /**
     * Current play position in milliseconds, kept so a finished drag can be sent as an offset from
     * it.
     */
    private int mLocalPlayingTime;

    private Animation mSoftkeyAnimationShow;
    private Animation mSoftkeyAnimationHide;
    /**
     * Set by the start and end callbacks of both soft-key fades; a fade still running is cleared
     * before a new visibility change starts one.
     */
    private boolean mIsRunningAnimation = false;
    private int mMinHeightOSDInterval;

    // Scan control state
    private boolean mIsScanning;

    /**
     * Whether the contents list has any checked row. mContentsListDataObserver recomputes it, and
     * the confirm button follows it whenever delete mode is on.
     */
    private boolean mDeleteDoneEnabled = false;

    /**
     * Main-thread handler for mHideRunnable: each show and each touch release posts it again, and
     * each touch-down removes it.
     */
    private Handler mVisibilityHandler = new Handler();
    /**
     * True between onStartTabChange and onTabChanged; while set, isAvailableHold returns false.
     */
    private boolean mOnChangingTab = false;
    /**
     * Hides the overlay only if this view is still visible and its window has focus; otherwise it
     * does nothing, and onWindowFocusChanged restarts the timer when focus returns.
     */
    private Runnable mHideRunnable = new Runnable() {
        public void run() {
        	if(getVisibility() == VISIBLE && hasWindowFocus()) {
        	    setChildVisibility(false);
        	}
        }
    };

    /**
     * Inflates and wires the layout at construction. The channel and contents lists and their
     * adapters stay null until addChannelList and addFileList run, and the local-play buttons stay
     * null until the file stub inflates.
     */
    public MainLayoutChList(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout(context);
    }

    public void setChListEventListener (IDMBChListListener l) {
        mListener = l;
    }

    public void setViewEventListener (IViewInterface l) {
        mViewInterface = l;
    }

    public MainLayoutChList(Context context) {
        this(context, null);
    }

    /**
     * True for VIEWSTATE_CAP, VIEWSTATE_REC and VIEWSTATE_REC_RADIO, the states in which the
     * contents list rather than the channel list holds the playing item.
     */
    private boolean isLocalPlay() {
        int nCurViewState = getViewState();
        return (nCurViewState == VIEWSTATE_CAP ||
                nCurViewState == VIEWSTATE_REC ||
                nCurViewState == VIEWSTATE_REC_RADIO);
    }

    /**
     * On becoming visible, scrolls the list for the current mode to its playing item. The
     * indicator is made visible on every call, including calls that hide this view.
     */
    public void setVisibility (int visibility) {
        log("setVisibility : "+visibility +" View State["+getViewState()+"]");
        if(visibility == View.VISIBLE) {
            if (getViewState() == VIEWSTATE_AIR
                    || getViewState() == VIEWSTATE_AIR_RADIO) {
                // getInstance adds a reference, so it is given back at once.
                DMBDataManager dataManager = DMBDataManager.getInstance(getContext());
                postSetSelection(mChannelListView, dataManager.getLastChannelIndex());
                dataManager.close();
            }else if(isLocalPlay()) {
                // In local play the current index refers to the contents list, so that list is
                // scrolled instead.
                postSetSelection(mContentsListView, mListener.onChListGetCurrentChannelIdx());
            }
        }
        if (mIndicator != null) {
            mIndicator.setVisibility(View.VISIBLE);
        }
        super.setVisibility(visibility);
    }

    /**
     * Re-reads the scan button label and rebinds the channel rows, so their text comes from
     * resources for the new configuration.
     */
    protected void onConfigurationChanged(Configuration newConfig) {
        log("onConfigurationChanged");
        mBtnChScan.setText(getViewState() == VIEWSTATE_SCANNING ? R.string.tkn_cancel : R.string.tkn_chscan);
        mChannelListAdapter.notifyDataSetChanged();
        super.onConfigurationChanged(newConfig);
    }

    private void initLayout(Context context) {
        log("InitLayout");
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.mainlayout_channellist, this);

        // The listener has to be attached before the stub inflates, because it is the only place
        // the local-play buttons and dividers are assigned. Until then those fields are null,
        // which is why the local-player methods check them.
        ViewStub fileStub = (ViewStub) findViewById(R.id.chlist_filestub);
        fileStub.setOnInflateListener(mFileStubListener);

        mDMBApp = ((DMBApplication) context.getApplicationContext());

        mTabListView = (DMBWdgTabList)findViewById(R.id.tab_listview);
        mDeleteContents = (LinearLayout)findViewById(R.id.delete_confirm_layout);
        mDeleteCancelBtn = (DMBWdgTextView)findViewById(R.id.delete_cancel);
        mDeleteConfirmBtn = (DMBWdgTextView)findViewById(R.id.delete_confirm);
        mPlayingTypeIcon = (ImageView)findViewById(R.id.chlist_play_type_icon);
        mChannelInfo = (DMBWdgTextView)findViewById(R.id.chlist_playinformation);
        mServiceInfo = (DMBWdgTextView)findViewById(R.id.chlist_play_service_info);
        mViewFlipper = (DMBWdgViewFlipper)findViewById(R.id.chlistviewflipper);

        mPreviousChannel = (DMBWdgButton) findViewById(R.id.chlist_airplay_previous);
        mPreviousDivider = findViewById(R.id.chlist_previous_divider);
        mNextDivider = findViewById(R.id.chlist_next_divider);
        mNextChannel = (DMBWdgButton) findViewById(R.id.chlist_airplay_next);
        mSoftKey = (LinearLayout) findViewById(R.id.chlistsoftkey);
        mScreen = (RelativeLayout) findViewById(R.id.screen_layout);
        mButtonVolume = (DMBWdgButton) findViewById(R.id.chlist_volume);

        mLocalCtrlLayout = (LinearLayout) findViewById(R.id.chlist_localctrlkey);
        mLocalPlayTime = (DMBWdgTextView) findViewById(R.id.chlist_local_playtime);
        mLocalPlayTime.setText("00:00:00");
        mLocalTotalTime = (DMBWdgTextView) findViewById(R.id.chlist_local_totalplaytime);
        mLocalPlaySeekbar = (SeekBar) findViewById(R.id.chlist_local_playprgbar);

        // Converted to pixels once; later compared with window heights, which are in pixels.
        mMinHeightOSDInterval = DMBUtil.getDensityPixel(context, MINIMUM_HEIGHT_OSD_INTERVAL);

        if(mLocalPlaySeekbar!=null){
            mLocalPlaySeekbar.setOnSeekBarChangeListener(this);
        }
        // Local controls start hidden; setLocalPlayerStart shows them for local states other than
        // VIEWSTATE_CAP.
        mLocalCtrlLayout.setVisibility(View.GONE);

        mSoftkeyAnimationShow = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
        mSoftkeyAnimationHide = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);

        // TV screen size
        int nRawWidth =  DMBUtil.getDisplayRawWidth(context);
        int nRawHeight =  DMBUtil.getDisplayRawHeight(context);
        // Uses the shorter display side as the width and three quarters of it as the height, so
        // the picture area keeps a 4:3 shape in either orientation. Example: a 1080 by 1920
        // display gives an area 1080 wide and 810 high.
        nRawHeight = (nRawWidth > nRawHeight)? nRawHeight:nRawWidth;
        mScreen.setLayoutParams(new LinearLayout.LayoutParams(nRawHeight, nRawHeight * 3 / 4));

        mPlayingTypeIcon.setImageDrawable(null);

        final LayoutInflater li = (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        // Inflated without a parent because addChannelList adds it to the tab view later; the scan
        // button lives inside it, not in this layout.
        mChannelListViewMainView = li.inflate(R.layout.layout_chlist, null);

        mBtnChScan = (DMBWdgTextView)mChannelListViewMainView.findViewById(R.id.btn_chlist_scan);
        mPreviousChannel.setOnClickListener(this);
        mNextChannel.setOnClickListener(this);
        mBtnChScan.setOnClickListener(this);
        mButtonVolume.setOnClickListener(this);

        mDeleteCancelBtn.setOnClickListener(this);
        mDeleteConfirmBtn.setOnClickListener(this);
        // Confirm and cancel start with this view's enabled state; the contents observer later
        // enables confirm only when something is checked.
        mDeleteCancelBtn.setEnabled(isEnabled());
        mDeleteConfirmBtn.setEnabled(isEnabled());

        setAllChildTouchInterface(mLocalCtrlLayout, this);

        mSoftkeyAnimationShow.setAnimationListener(this);
        mSoftkeyAnimationHide.setAnimationListener(this);

        mTabListView.setOnTabListener(mOnTabListener);
        setAllChildTouchInterface(mViewFlipper, this);
    }
    /**
     * Blanks the channel text, service text and icon; the channel label stays disabled until
     * setCurChInfo gives it real text.
     */
    private void initChInfo () {
        if (mChannelInfo != null) {
            mPlayingTypeIcon.setImageDrawable(null);
            mChannelInfo.setText("");
            mChannelInfo.setEnabled(false);
        }
        if (mServiceInfo != null) {
            mServiceInfo.setText("");
        }
    }

    /**
     * Only buttons and list views count as held down when deciding whether hold is allowed.
     */
    private boolean isCheckableView (View v) {
        return (v instanceof DMBWdgButton) || (v instanceof DMBWdgListView);
    }

    /**
     * Walks the view tree depth-first and returns false as soon as any button or list view
     * anywhere is pressed. Because && binds before ||, a ViewGroup fails either when it is itself
     * a pressed checkable view or when any of its descendants fails. A tab change in progress also
     * forces false, whatever the tree says.
     */
    private boolean isAvailableHold (ViewGroup vRoot) {
        boolean bResult = true;
        View vChild;

        for (int i=0; i<vRoot.getChildCount(); i++) {
            vChild = vRoot.getChildAt(i);
            if (vChild instanceof ViewGroup) {
                if (isCheckableView(vChild) && vChild.isPressed() || !isAvailableHold((ViewGroup)vChild)) {
                    bResult = false;
                    break;
                }
            }
            else if (isCheckableView(vChild) && vChild.isPressed()) {
                bResult = false;
                break;
            }
        }
        if(mOnChangingTab){
            bResult = false;
        }
        return bResult;
    }

    /**
     * Toggles the overlay on a screen tap. In dual-window mode with a window shorter than
     * mMinHeightOSDInterval, the tap is only logged. The tap is always reported as handled.
     */
    public boolean clickScreen() {
        if (isDualWindowMode() && getWindowHeight() < mMinHeightOSDInterval) {
            DMBUtil.dmbLog("DUALCHLIST", "MinHeight[ClickScreen]");
        }
        else {
            setChildVisibility(!isChildLayoutVisibile());
        }
        return true;
    }

    @Override
    public void onAnimationEnd (Animation animation) {
        mIsRunningAnimation = false;
    }
    @Override
    public void onAnimationRepeat (Animation animation) {}
    @Override
    public void onAnimationStart (Animation animation) {
        mIsRunningAnimation = true;
    }

    /**
     * Returns the number of checked contents rows, or -1 when there is no contents adapter or
     * nothing is checked. Callers therefore test only for -1, never for 0.
     */
    public int getCheckedItemCount() {
        int nCount = -1;

        if (mContentsListAdapter != null) {
            nCount = mContentsListView.getCheckedItemCount();
            if ( nCount == 0 || nCount == -1 ) {
                nCount = -1;
            }
        }
        return nCount;
    }

    /**
     * Requires addFileList to have run first; the adapter is null before that.
     */
    public int getAllItemCount() {
        return mContentsListAdapter.getCount();
    }

    public SparseBooleanArray getCheckedItemsList() {
        return mContentsListView.getCheckedItemsList();
    }

    /**
     * Applies a set of checked positions. Only positions marked true are checked, and rows already
     * checked stay checked. Does nothing outside delete mode.
     */
    public void setCheckedItems (SparseBooleanArray checkedItems) {
        if (!isDeleteMode()) return;

        int nContentsCount = mContentsListView.getCount();
        if (nContentsCount != -1) {
            for (int i = 0; i < nContentsCount; i++) {
                if (checkedItems.get(i)) {
                    mContentsListView.setItemChecked(i, true);
                }
            }
            mContentsListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Checks every row both in the adapter's own state and in the ListView, since the two are kept
     * separately. The refresh then reaches the contents observer, which updates the tab count and
     * enables confirm.
     */
    public void checkAllFileList() {
        if (!isDeleteMode()) return;

        int nContentsCount = mContentsListView.getCount();

        if (nContentsCount != -1) {
            for (int i = 0; i < nContentsCount; i++) {
                mContentsListAdapter.setChecked(i, true, true);
                mContentsListView.setItemChecked(i, true);
            }
            mContentsListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Clears the adapter's per-row flags one by one, then clears the ListView's choices in a
     * single call.
     */
    public void unCheckAllFileList() {
        log("unCheckAllFileList");
        if (!isDeleteMode()) return;

        int nContentsCount = mContentsListView.getCount();
        if (nContentsCount != -1) {
            for (int i = 0; i < nContentsCount; i++) {
                mContentsListAdapter.setChecked(i, false, true);
            }
            mContentsListView.clearChoices();
            mContentsListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Enters delete mode only when the contents list has rows. Switching the list to
     * multiple-choice is what isDeleteMode tests, so that step is the real switch. The application
     * flag, tab header and confirm strip are set alongside it, and the indicator's delete count is
     * reset to 0.
     */
    public void setDeleteMode() {
        if (mContentsListAdapter != null && mContentsListAdapter.getCount() != 0) {
            mDMBApp.setDeleteMode(DMBApplication.fileDeleteMode.DELETE_MODE_ON);

            mContentsListView.setDivider(getResources().getDrawable(R.drawable.pt_list_divider_holo_dark_multi));
            mContentsListView.setItemsCanFocus(true);
            mContentsListView.clearChoices();
            mContentsListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            mTabListView.setDeleteMode(true);
            // Forces the contents tab so that the checkable list is the one on screen.
            mTabListView.setMoveTab(DMBWdgTabHeader.TAB_INDEX_CONTENTS);

            // Starts with nothing checked, removing the single-choice check that marked the
            // playing item.
            unCheckAllFileList();

            if ( mDeleteContents != null )
                mDeleteContents.setVisibility(VISIBLE);
            if ( mIndicator != null)
                mIndicator.updateDeleteButton(0);
        }
    }

    /**
     * Delete can start only from a non-empty contents tab that is not already in delete mode.
     */
    public boolean isAvailableDelete() {
        return (mTabListView.getCurrentTabIndex() == DMBWdgTabHeader.TAB_INDEX_CONTENTS) && mContentsListAdapter.getCount() > 0 && !isDeleteMode();
    }
    public boolean isDeleteMode() {
        return (mContentsListView != null && mContentsListView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE);
    }

    /**
     * Shows the pause icon and re-enables play, with rewind and fast-forward following bEnable.
     * Only logs if the stub buttons have not been inflated yet.
     */
    public void setLocalPlayerResume(boolean bEnable) {
        log("SetLocalPlayerResume ");
        if (mButtonPlay != null && mButtonFF != null && mButtonRew != null) {
            mButtonPlay.setIconResource(R.drawable.icon_pause);
            mTabListView.setHeaderEnabled(true);
            setLocalCtrlKeyEnabled(bEnable);
            mButtonPlay.setEnabled(true);
        }
        else {
            logE("Failed : Local button not inited");
        }
    }

    public void setLocalCtrlKeyEnabled (boolean isEnabled) {
        if (mButtonFF != null && mButtonRew != null) {
            mButtonRew.setEnabled(isEnabled);
            mButtonFF.setEnabled(isEnabled);
        }
        else {
            logE("Failed : Local button not inited");
        }
    }

    public void setChannelListSelection (final int position) {
        postSetSelection(mChannelListView, position);
    }

    /**
     * Binds the channels to the channel list, adds that list as a tab and, outside local play,
     * checks and scrolls to the current channel. mListener must be set when the list is non-empty.
     * During a scan the rows and the list start disabled.
     */
    public void addChannelList( ArrayList<DMBChannel> channels) {
        log("addChannelList");
        mChannelListView = (DMBWdgListView)mChannelListViewMainView.findViewById(R.id.chlist_listview);
        mChannelListAdapter = new DMBChannelAdapter(getContext(), channels, mFavoriteClickListener);

        if(getViewState()==VIEWSTATE_SCANNING){
            mChannelListAdapter.setViewEnabled(false);
            mChannelListView.setEnabled(false);
        }
        mChannelListAdapter.setChTypeIcon(DMBChannel.CHTYPE_VIDEO, R.drawable.list_icon_tv_selector);
        mChannelListAdapter.setChTypeIcon(DMBChannel.CHTYPE_VRADIO, R.drawable.list_icon_radio_selector);
        mChannelListAdapter.setChTypeIcon(DMBChannel.CHTYPE_AUDIO, R.drawable.list_icon_radio_selector);

        mChannelListView.setItemsCanFocus(true);
        mChannelListView.setAdapter(mChannelListAdapter);
        mChannelListView.setOnItemClickListener(mChannelListClickListener);
        mChannelListView.setEmptyView(mChannelListViewMainView.findViewById(R.id.empty_view));
        // This observer scrolls to the newest channel while a scan is running.
        mChannelListAdapter.registerDataSetObserver(mChannelListViewDataObserver);

        mTabListView.addTabList(mChannelListViewMainView);

        // Restores the empty view when not scanning and sets the scan button from the recording
        // state.
        notifyChannelDataChanged();

        if (!isLocalPlay() && mChannelListAdapter.getCount() > 0) {
            final int nCurIdx = mListener.onChListGetCurrentChannelIdx();
            mChannelListView.setItemChecked(nCurIdx, true);
            setSelectionCurrnetCheckItem(mChannelListView);
        }
    }
    /**
     * Creates the contents list and its adapter from a fresh inflate on each call and appends it
     * as a tab. Its observer keeps the tab's checked count and the confirm button in step with the
     * checks.
     */
    public void addFileList(ArrayList<DMBContent> contents) {
        mContentsListAdapter = new DMBContentsAdapter(getContext(), R.layout.dmb_listitem_content, contents);

        LinearLayout fileListViewMain = (LinearLayout) inflate(getContext(), R.layout.layout_filelist, null );

        mContentsListView = (DMBWdgListView) fileListViewMain.findViewById(R.id.filelist_listview);
        mContentsListView.setAdapter(mContentsListAdapter);
        mContentsListView.setOnItemClickListener(mContentsListClickListener);
        mContentsListView.setOnItemLongClickListener(mContentsLongClickListener);
        mContentsListView.setEmptyView(fileListViewMain.findViewById(R.id.empty_view));
        mContentsListView.setLongClickable(true);

        mContentsListAdapter.registerDataSetObserver(mContentsListDataObserver);
        mTabListView.addTabList(fileListViewMain);
    }

    /**
     * Maps a list position to a channel ID, or returns -1 when there is no adapter or no item at
     * that position.
     */
    public int getIdFromPosition(int position) {
        int chId = -1;
        if(mChannelListAdapter != null){
            DMBChannel channel = mChannelListAdapter.getItem(position);
            if (channel != null) {
                chId = channel.getChID();
            }
        }
        return chId;
    }

    /**
     * The check is posted so it lands after any pending layout; the refresh then redraws the rows
     * that show the checked state.
     */
    public void setChannelListCheckItem(final int position) {
        if(mChannelListView != null){
            mChannelListView.post(new Runnable() {
                public void run() {
                    mChannelListView.setItemChecked(position, true);
                    mChannelListAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Only a change of the scanning flag runs the tab and delete-mode work; the button label and
     * enabled state are applied on every call. Starting a scan hides the overlay, leaves delete
     * mode, moves to the channel tab and drops the empty view, so the placeholder is not shown
     * while channels arrive. notifyChannelDataChanged puts the empty view back once scanning is
     * off. The tab view stays locked for the length of the scan.
     */
    public void setScanState(boolean bScan, boolean bEnable) {
        log("setScanState : " + bScan + " Enabled State : " + bEnable);
        int textResId = bScan ? R.string.tkn_cancel : R.string.tkn_chscan;

        if (mIsScanning != bScan) {
            mIsScanning = bScan;

            if (bScan) {
                setChildVisibility(false);

                cancelDeleteMode();
                mTabListView.changeTab(DMBWdgTabHeader.TAB_INDEX_CHLIST);
                mTabListView.setMoveTab(DMBWdgTabHeader.TAB_INDEX_CHLIST);
                mChannelListView.setEmptyView(null);
            }

            mTabListView.lockTab(bScan);
        }
        mBtnChScan.setText(textResId);
        mBtnChScan.setEnabled(bEnable);
    }
    /**
     * Reverses setDeleteMode, but only while the contents list is in multiple-choice mode. Back in
     * single-choice mode, the playing item is re-checked during local play and the indicator's
     * delete button gets the row count.
     */
    public void cancelDeleteMode() {
        log("cancelDeleteMode");
        if (mContentsListView == null) return;

        if (mContentsListView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE)
        {
            mDMBApp.setDeleteMode(DMBApplication.fileDeleteMode.DELETE_MODE_OFF);
            mContentsListView.setDivider(getResources().getDrawable(R.drawable.pt_list_divider_holo_dark));
            mContentsListView.clearChoices();
            mContentsListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            mContentsListView.setLongClickable(true);

            if (mTabListView != null) {
                mTabListView.setDeleteMode(false);
            }
            if (mDeleteContents != null) {
                mDeleteContents.setVisibility(GONE);
            }

            // Restoring the check needs the listener, an added channel list and local play; air
            // play keeps its check in the channel list instead.
            if (mListener != null && mChannelListView != null && isLocalPlay()) {
                final int nCurIdx = mListener.onChListGetCurrentChannelIdx();
                mContentsListView.setItemChecked(nCurIdx, true);
            }
            if (mContentsListAdapter != null) {
                mContentsListAdapter.notifyDataSetChanged();
                if ( mIndicator != null ) {
                    mIndicator.updateDeleteButton(mContentsListAdapter.getCount());
                }
            }
        }
    }


    /**
     * Public entry point that checks the whole tree, starting from this view.
     */
    public boolean isAvailableHold() {
        return isAvailableHold(this);
    }
    @Override
    public void setLocalPlayerReady (boolean bEnable) {
    }
    /**
     * Shows the play icon and enables every child and the tab header; rewind and fast-forward
     * follow bEnable. The play button itself stays enabled.
     */
    public void setLocalPlayerPause(boolean bEnable) {
        log("SetLocalPlayerPause : "+bEnable);
        if (mButtonPlay != null && mButtonFF != null && mButtonRew != null) {
            mButtonPlay.setIconResource(R.drawable.icon_play_selector);
            mTabListView.setHeaderEnabled(true);
            setAllChildEnable(true);
            setLocalCtrlKeyEnabled(bEnable);
            mButtonPlay.setEnabled(true);
        }else {
            logE("Failed : Local button not inited");
        }
    }

    /**
     * Ends playback. It applies the paused state, then zeroes the position, time text and seek
     * bar, disables the seek bar, releases the pressed buttons and sets play from bEnable. The
     * overlay is shown unless a dual window is too short for it.
     */
    public void setLocalPlayerDone(boolean bEnable) {
        log("SetLocalPlayerDone : "+bEnable);
        setLocalPlayerPause(bEnable);
        // Ties confirm back to whether anything is checked, overriding the blanket enable from the
        // pause step.
        if (mDeleteConfirmBtn != null && isDeleteMode()) {
            mDeleteConfirmBtn.setEnabled(mDeleteDoneEnabled);
        }
        if (mButtonPlay != null && mButtonFF != null && mButtonRew != null && mLocalPlaySeekbar != null) {
            log("SetLocalPlayerDone : "+bEnable);
            m_bProgressTracking = false;
            mLocalPlaySeekbar.setEnabled(false);
            mLocalPlaySeekbar.setProgress(0);
            if (mLocalPlayTime != null) {
                mLocalPlayTime.setText("00:00:00");
            }
            mLocalPlayingTime = 0;
            mButtonPlay.setPressed(false);
            mButtonRew.setPressed(false);
            mButtonFF.setPressed(false);
            mButtonPlay.setEnabled(bEnable);

            mLocalPlaySeekbar.setEnabled(false);

            mTabListView.setHeaderEnabled(true);

            setChildVisibility(!isDualWindowMode() || getWindowHeight() >= mMinHeightOSDInterval);
        }else {
            logE("Failed : Local button not inited");
        }
    }

    /**
     * Converts both texts to String; neither argument may be null, since toString is called on
     * each.
     */
    public void setCurChInfo(final int channelType, final CharSequence strChInfo, final CharSequence ServicesName) {
        log("SetCurChInfo(CharSequence)"+strChInfo);
        setCurChInfo(channelType, strChInfo.toString(), ServicesName.toString());
    }

    /**
     * A null channel text clears the info area instead. Otherwise a trailing file extension is
     * removed, the current channel is re-checked outside local play, and the icon is picked from
     * the channel type. A null service name clears the icon whatever the type.
     */
    public void setCurChInfo(final int channelType, String strChInfo, String ServicesName) {
        log("SetCurChInfo : "+strChInfo+" Service : "+ServicesName);

        if( strChInfo == null ){
            initChInfo();
        }else {
            log("SetCurChInfo"+strChInfo);
            if( strChInfo.endsWith(DMBContent.FILE_EXT_VIDEO) )
            {
                strChInfo = strChInfo.replace(DMBContent.FILE_EXT_VIDEO,"");
            }
            else if( strChInfo.endsWith(DMBContent.FILE_EXT_IMAGE) )
            {
                strChInfo = strChInfo.replace(DMBContent.FILE_EXT_IMAGE,"");
            }

            if (!isLocalPlay()) {
                if( mChannelListView != null && mChannelListAdapter.getCount() > 0) {
                    final int nCurIdx = mListener.onChListGetCurrentChannelIdx();
                    mChannelListView.setItemChecked(nCurIdx, true);
                }
            }

            // Wrapping the text in bold and taking toString keeps plain text only: the Spanned
            // result loses its styling, but HTML entities in the name are decoded.
            final String strCurChInfo =  Html.fromHtml("<b>"+strChInfo+"</b>").toString();
            switch(channelType) {
                case DMBChannel.CHTYPE_VIDEO:
                    mPlayingTypeIcon.setImageResource(R.drawable.icon_tv2);
                    break;
                case DMBChannel.CHTYPE_AUDIO:
                case DMBChannel.CHTYPE_VRADIO:
                    mPlayingTypeIcon.setImageResource(R.drawable.icon_radio2);
                    break;
                default:
                    mPlayingTypeIcon.setImageDrawable(null);
                    break;
            }
            if (ServicesName == null) {
                mPlayingTypeIcon.setImageDrawable(null);
            }
            if ( mChannelInfo != null && mServiceInfo != null ) {
                mChannelInfo.setText(strCurChInfo);
                mServiceInfo.setText(ServicesName);
                mChannelInfo.setEnabled(true);
            }

            if ( mIndicator != null )
            {
                // The indicator receives the channel text and service text joined with no
                // separator.
                mIndicator.setCurChannelInfo(strCurChInfo + ServicesName);
            }
        }
    }

    /**
     * Enables all children, then applies the resume state. Confirm is reset to the checked state
     * afterwards, since the blanket enable would otherwise turn it on with nothing checked.
     */
    public void setLocalPlayerStart(boolean bEnable) {
        log("SetLocalPlayerStart 0: "+bEnable);
        setAllChildEnable(true);
        setLocalPlayerResume(bEnable);

        mTabListView.setHeaderEnabled(true);
        mChannelInfo.setEnabled(true);

        if (mDeleteConfirmBtn != null && isDeleteMode()) {
            mDeleteConfirmBtn.setEnabled(mDeleteDoneEnabled);
        }
    }
    /**
     * Shows the first flipper page, blanks the channel info and enters scan state. It then
     * disables everything except the volume button, scan/cancel button, indicator, icon and
     * channel label, and clears the checks in both lists.
     */
    public void setScanningStart() {
        log("SetScanningStart");
        mViewFlipper.setDisplayedChild(0);
        // CHTYPE_INVALID falls to the switch's default case in setCurChInfo, which removes the
        // icon.
        setCurChInfo(DMBChannel.CHTYPE_INVALID, "", "");

        setScanState(true, true);
        setAllChildEnable(false);
        mButtonVolume.setEnabled(true);
        mBtnChScan.setEnabled(true);
        if (mIndicator != null) {
            mIndicator.setAllChildEnable(true);
        }

        if (mPlayingTypeIcon != null) {
            mPlayingTypeIcon.setEnabled(true);
        }
        if (mChannelInfo != null) {
            mChannelInfo.setEnabled(true);
        }
        if (mLocalCtrlLayout != null) {
            mLocalCtrlLayout.setVisibility(View.GONE);
        }
        if (mButtonVolume != null) {
            mButtonVolume.setVisibility(View.VISIBLE);
        }
        clearChannelListChoice();
        clearContentsListChoice();
    }
    /**
     * Returns to idle: resets the play info and its display, ends scanning, enables and shows the
     * overlay, refreshes both lists with no contents check, and hides the local controls and
     * volume button.
     */
    public void setViewStateNone(){
        log("SetViewStateNone");
        getLocalPlayInfo().reset();
        updateLocalInfo();
        initChInfo();
        setScanState(false, true);
        setAllChildEnable(true);
        setChildVisibility(true);

        notifyChannelDataChanged();
        clearContentsListChoice();
        notifyContentsDataChanged();
        mViewFlipper.setDisplayedChild(0);
        if (mLocalCtrlLayout != null) {
            mLocalCtrlLayout.setVisibility(View.GONE);
        }
        if (mButtonVolume != null) {
            mButtonVolume.setVisibility(View.GONE);
        }
    }
    /**
     * Switches to air play. It shows the overlay with a fresh timer, leaves scan state, shows the
     * first flipper page and lays out the soft keys for the window mode. It then checks the
     * current channel, clears the contents check and scrolls the channel list to the check.
     * Requires mListener.
     */
    public void setAirPlayerStart(boolean isRadio) {
        log("SetAirPlayerStart");
        setChildVisibility(true);
        resetVisibilityTimer();

        setScanState(false, true);
        mViewFlipper.setDisplayedChild(0);

        if (mLocalCtrlLayout != null) {
            mLocalCtrlLayout.setVisibility(View.GONE);
        }

        if ( mPreviousChannel != null && mNextChannel != null && mButtonVolume != null) {
            LinearLayout.LayoutParams volumeLP = (LinearLayout.LayoutParams) mButtonVolume.getLayoutParams();
            int nVisibility = isDualWindowMode() ? View.VISIBLE : View.GONE;
            // In dual-window mode, volume moves left of prev/next with a 249-pixel right margin,
            // otherwise 24. The values are raw pixels written straight into the layout params.
            volumeLP.rightMargin = isDualWindowMode() ? 249 : 24;
            mButtonVolume.setLayoutParams(volumeLP);
            mPreviousChannel.setVisibility(nVisibility);
            mNextChannel.setVisibility(nVisibility);
            mPreviousDivider.setVisibility(nVisibility);
            mNextDivider.setVisibility(nVisibility);
        }

        if (mPlayingTypeIcon != null && mChannelInfo != null && mServiceInfo != null ) {
            // The channel name and icon are hidden in dual-window mode, the opposite of the
            // prev/next buttons.
            int visibility = isDualWindowMode() ? View.GONE : View.VISIBLE;
            mPlayingTypeIcon.setVisibility(visibility);
            mChannelInfo.setVisibility(visibility);
            mServiceInfo.setVisibility(visibility);
        }
        setAllChildEnable(true);
        mBtnChScan.setEnabled(true);
        mChannelInfo.setEnabled(true);

        final int nLastCurIdx = mListener.onChListGetCurrentChannelIdx();
        if (mChannelListView != null && mChannelListAdapter.getCount() > 0)
        {
            mChannelListView.setItemChecked(nLastCurIdx, true);
            mChannelListAdapter.notifyDataSetChanged();
        }
        if (mContentsListView != null) {
            clearContentsListChoice();
            if( mContentsListAdapter != null)
                mContentsListAdapter.notifyDataSetChanged();
        }
        if( mButtonVolume != null ){
            mButtonVolume.setVisibility(View.VISIBLE);
        }
        notifyChannelDataChanged();
        setSelectionCurrnetCheckItem(mChannelListView);
    }

    /**
     * Switches to local play for recType. It shows flipper page 1, picks the rewind and
     * fast-forward icons by whether recType is VIEWSTATE_CAP, shows the overlay and turns scan
     * state off. It clears the channel check and checks the current contents row unless delete
     * mode is on, then scrolls to that row. Requires mListener.
     */
    public void setLocalPlayerStart(int recType) {
        log("SetLocalPlayerStart");
        mViewFlipper.setDisplayedChild(1);
        if(mButtonFF != null && mButtonRew != null){
            int rewResId = recType == VIEWSTATE_CAP ? R.drawable.icon_play_up : R.drawable.icon_previous_selector;
            int ffResId = recType == VIEWSTATE_CAP ? R.drawable.icon_play_down : R.drawable.icon_next_selector;
            mButtonRew.setIconResource(rewResId);
            mButtonFF.setIconResource(ffResId);
        }
        setChildVisibility(true);
        resetVisibilityTimer();
        mTabListView.setEnabled(true);
        setScanState(false, true);
        mTabListView.setHeaderEnabled(true);
        mBtnChScan.setEnabled(true);

        if ( mDeleteConfirmBtn != null && isDeleteMode() ) {
            mDeleteConfirmBtn.setEnabled(mDeleteDoneEnabled);
        }
        if ( mLocalCtrlLayout != null && mButtonVolume != null) {
            // VIEWSTATE_CAP hides the local control bar, the volume button and the play button;
            // other local states show them.
            int visibility = recType == VIEWSTATE_CAP ?  View.GONE : View.VISIBLE;
            mLocalCtrlLayout.setVisibility(visibility);
            mButtonVolume.setVisibility(visibility);
        }
        // Resets the seek bar only when no play time has been recorded yet, so resuming keeps the
        // last position.
        if( mLocalPlaySeekbar != null && mLocalPlayingTime ==0)
        {
            mLocalPlaySeekbar.setProgress(0);
        }

        final int nLastCurIdx = mListener.onChListGetCurrentChannelIdx();
        if( mChannelListView != null ) {
            clearChannelListChoice();
            mChannelListAdapter.notifyDataSetChanged();
        }

        if (mContentsListView != null && !isDeleteMode()) {
            mContentsListView.setItemChecked(nLastCurIdx, true);
            if( mContentsListAdapter != null)
                mContentsListAdapter.notifyDataSetChanged();
        }

        if(mButtonPlay != null){
            int visibility = recType == VIEWSTATE_CAP ?  View.GONE : View.VISIBLE;
            mButtonPlay.setVisibility(visibility);
            mPlayDivider.setVisibility(visibility);
        }

        if(mButtonFF!=null && mButtonRew != null && mRewDivider != null){
            // Rewind and fast-forward are hidden while recording, and for VIEWSTATE_CAP when there
            // is at most one content item. Example: CAP with one file hides them; CAP with three
            // files shows them.
            int visibility = (recType == VIEWSTATE_CAP && getContentsCount() <= 1) || isRecording() ?  View.GONE : View.VISIBLE;
            mButtonRew.setVisibility(visibility);
            mButtonFF.setVisibility(visibility);
            mRewDivider.setVisibility(visibility);
        }
        if ( mIndicator != null) {
            mIndicator.setFileNameVisibility(View.VISIBLE);
        }
        setSelectionCurrnetCheckItem(mContentsListView);
    }

    public void setLocalPlayFileName(String strFileName) {
        super.setLocalPlayFileName(strFileName);
        if ( mIndicator != null ) {
            mIndicator.setFileName(strFileName);
        }
    }

    /**
     * Stores the total through the base class, then shows it as text and uses it as the seek-bar
     * maximum, so progress values and drag values are in the same milliseconds.
     */
    public void setLocalPlayTotalTime(int sndPlayTotalTime) {
        super.setLocalPlayTotalTime( sndPlayTotalTime );
        if ( mLocalTotalTime != null) {
            mLocalTotalTime.setText(getStringFromTimeInt(getLocalPlayInfo().getPlayTotalTime()));
        }
        if(mLocalPlaySeekbar!=null){
            mLocalPlaySeekbar.setMax(getLocalPlayInfo().getPlayTotalTime());
        }
    }

    /**
     * The seek bar follows playback only while it is enabled and not being dragged; the time text
     * updates either way.
     */
    public void setLocalPlayTime(int sndPlayTime) {
        super.setLocalPlayTime( sndPlayTime );

        mLocalPlayingTime = getLocalPlayInfo().getPlayTime();

        if ( mLocalPlayTime != null ) {
            mLocalPlayTime.setText(getStringFromTimeInt(mLocalPlayingTime));
        }
        if( mLocalPlaySeekbar!=null && !m_bProgressTracking && mLocalPlaySeekbar.isEnabled()){
            mLocalPlaySeekbar.setProgress(getLocalPlayInfo().getPlayTime());
        }
    }

    /**
     * Adds the indicator at child index 0 and the Layout_WeakRssi view at index 1, both filling
     * this frame. Lower indices draw first, so both sit under the views already present. The
     * indicator also gets this view's touch handling and its button listener.
     */
    public void setIndicator(Layout_Indicator vIndicator, Layout_WeakRssi weakRssi) {
        FrameLayout.LayoutParams LP = new FrameLayout.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addView (vIndicator, 0, LP);

        mIndicator = vIndicator;

        mWeakRssi = weakRssi;
        mWeakRssi.setIndicator(mIndicator);
        addView (mWeakRssi, 1, LP);

        if (mIndicator != null) {
            mIndicator.setIndicatorListener(mChlistIndicatorListener);
            mIndicator.setAllChildTouchInterface(mIndicator, this);
        }
    }

    /**
     * The fields are cleared after the base removal, so later calls skip the indicator through
     * their null checks.
     */
    public void removeIndicator(Layout_Indicator vIndicator, Layout_WeakRssi weakRssi) {
        super.removeIndicator(vIndicator, weakRssi);
        mIndicator = null;
        mWeakRssi = null;
    }

    /**
     * Installs the new play info, then refreshes the time display and both lists.
     */
    public void setLocalPlayInfo (DMBLocalPlayInfo localInfo){
        super.setLocalPlayInfo(localInfo);
        updateLocalInfo();
        if(mContentsListAdapter != null){
            mContentsListAdapter.notifyDataSetChanged();
        }
        if(mChannelListAdapter != null){
            mChannelListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Touch-down cancels the hide timer so the overlay stays up while a finger is down; up or
     * cancel restarts the five-second timer. Hold callbacks are suspended during a press on the
     * hold view and re-enabled on release while hold is on. Returns false so the touched view
     * still handles the event.
     */
    public boolean onTouch(View v, MotionEvent event) {
        recordTouchPositionForStatusBar(event);
        if (event.getAction() == MotionEvent.ACTION_DOWN) {

            if ( mIndicator != null && mIndicator.getHoldStatus() && v.getId() == R.id.hold)
            {
                mIndicator.setHoldCallback(false);
	        }
            mVisibilityHandler.removeCallbacks(mHideRunnable);
        }
        else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            if ( mIndicator != null && mIndicator.getHoldStatus())
            {
                mIndicator.setHoldCallback(true);
            }
        	mVisibilityHandler.postDelayed(mHideRunnable, TIME_OF_INDICATOR_HIDE);
        }
        return false;
    }

    /**
     * Tracks one gesture's raw Y. Down sets the start point and clears the hidden-once flag, move
     * and up test the drag, and up or cancel reset everything for the next gesture.
     */
    private void recordTouchPositionForStatusBar (MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            mTouchDownStart = (int)ev.getRawY();
            isInvisibleByStatusBarArea = false;
        }
        else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            mTouchDownMove = (int)ev.getRawY();
            setVisibilityByStatusBarArea();
        }
        else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            setVisibilityByStatusBarArea();

            mTouchDownStart = 0;
            mTouchDownMove = 0;
            isInvisibleByStatusBarArea = false;
        }

    }

    /**
     * Hides the overlay once per gesture when the touch began within the top STATUSBAR_HEIGHT
     * pixels and has since moved more than STATUSBAR_DRAG_DISTANCE down. Example: down at 40 and a
     * move to 130 gives 90, more than 80, so the overlay hides; a touch that starts at 100 never
     * hides it.
     */
    private void setVisibilityByStatusBarArea () {
        if ( !isInvisibleByStatusBarArea ) {
            boolean bStartAtStatusBar = (mTouchDownStart < STATUSBAR_HEIGHT) ? true : false;
            if (bStartAtStatusBar && (mTouchDownMove - mTouchDownStart) > STATUSBAR_DRAG_DISTANCE) {
                setChildVisibility(false);
                isInvisibleByStatusBarArea = true;
            }
        }
    }
    /**
     * Raw Y of the latest move event and of the down event, in screen pixels.
     */
    private int mTouchDownMove;
    private int mTouchDownStart;
    /**
     * Set once the status-bar drag hides the overlay, so the rest of the gesture does not hide it
     * again.
     */
    private boolean isInvisibleByStatusBarArea;

    /**
     * Also drops the flipper's in and out animations and resets the running flag; when the flipper
     * is absent this is only logged.
     */
    public void clearAnimation () {
        mIsRunningAnimation = false;
        super.clearAnimation();
        if(mViewFlipper== null){
            logE("clearAnimation failed");
        }
        if (mViewFlipper != null) {
            mViewFlipper.setInAnimation(null);
            mViewFlipper.setOutAnimation(null);
        }
    }

    /**
     * Publishes focus to the application object. On regaining focus with the overlay up, it
     * restarts the timer, because the hide runnable does nothing while focus is lost and would
     * otherwise leave the overlay up.
     */
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        log("onWindowFocusChanged - "+hasWindowFocus);
        mDMBApp.mDMBMainLayoutChListFocused = hasWindowFocus;
        if (hasWindowFocus) {
            if(isChildLayoutVisibile()) resetVisibilityTimer();
        }
        super.onWindowFocusChanged(hasWindowFocus);
    }
    /**
     * Releases the pressed look of the three local buttons after a click has been forwarded.
     */
    public void clearLocalKey(){
        if (mButtonRew != null && mButtonPlay != null && mButtonFF != null) {
            mButtonRew.setPressed(false);
            mButtonPlay.setPressed(false);
            mButtonFF.setPressed(false);
        }else {
            logE("FAILED : Local button not inited");
        }
    }
    /**
     * Accepts only indices from TAB_INDEX_CHLIST to TAB_INDEX_CONTENTS; any other value is
     * ignored.
     */
    public void setLastTab(int nTab) {
        if (nTab >= DMBWdgTabHeader.TAB_INDEX_CHLIST && nTab <= DMBWdgTabHeader.TAB_INDEX_CONTENTS) {
            mTabListView.changeTab(nTab);
        }
    }

    public int getSelectedTabIndex() {
        return mTabListView.getCurrentTabIndex();
    }

    /**
     * Unchecks the checked row if there is one. getCheckedItemPosition returns -1 when nothing is
     * checked, and that case is only logged.
     */
    private void clearChannelListChoice() {
        if (mChannelListView != null && mChannelListView.getCheckedItemPosition() >= 0) {
            mChannelListView.setItemChecked(mChannelListView.getCheckedItemPosition(), false);
        }else {
            log("failed to clear channellist check");
        }
    }

    /**
     * Same as clearChannelListChoice, but for the contents list.
     */
    private void clearContentsListChoice() {
        if (mContentsListView != null && mContentsListView.getCheckedItemPosition() >= 0) {
            mContentsListView.setItemChecked(mContentsListView.getCheckedItemPosition(), false);
        }else {
            log("failed to clear contents list check");
        }
    }

    /**
     * Scrolls the list to its currently checked row.
     */
    private void setSelectionCurrnetCheckItem(final ListView lv) {
        if (lv != null) {
            postSetSelection(lv, lv.getCheckedItemPosition());
        }
    }

    /**
     * Posts the scroll to the list's message queue, so it runs after any pending layout of new
     * data.
     */
    private void postSetSelection(final ListView lv, final int nSelectiedPosition){
        if (lv != null) {
            lv.post(new Runnable() {
                public void run() {
                    if (lv != null) {
                        lv.smoothScrollToPosition(nSelectiedPosition);
                    }
                }
            });
        }
    }
    /** Event Handling methods ================================================================*/
    public void onClick (View v) {
        // Routes clicks by view id. Local-play keys go to IViewInterface and then drop their
        // pressed look. The scan button toggles through the listener using the inverse of
        // mIsScanning. The delete strip buttons run cancel or confirm, and any other id is
        // ignored.
        switch (v.getId()) {
            case R.id.chlist_localplay_rew:
                if( mViewInterface != null ) {
                    mViewInterface.onRecFileRew();
                    clearLocalKey();
                }
                break;
            case R.id.chlist_localplay_pause:
                if( mViewInterface != null ) {
                    mViewInterface.onRecFilePause();
                    clearLocalKey();
                }
                break;
            case R.id.chlist_localplay_ff:
                if( mViewInterface != null ) {
                    mViewInterface.onRecFileFF();
                    clearLocalKey();
                }
                break;

            case R.id.btn_chlist_scan:
                if( mListener != null )
                    mListener.onChListChScan(!mIsScanning);
                break;
            case R.id.chlist_airplay_previous:
                if( mViewInterface != null ) {
                    mViewInterface.onPlayerPrev();
                }
                break;
            case R.id.chlist_airplay_next:
                if( mViewInterface != null ) {
                    mViewInterface.onPlayerNext();
                }
                break;
            case R.id.chlist_volume:
                if ( mViewInterface != null ) {
                    mViewInterface.onVolume();
                }
                break;
            case R.id.delete_cancel:
                onDeleteCancel();
                break;
            case R.id.delete_confirm:
                onDeleteDone();
                break;
        }
    }
    /**
     * Forwards long presses on rewind and fast-forward, which the stub listener set to repeat.
     * Returns false so normal long-click handling continues.
     */
    public boolean onLongClick(View v){
        switch(v.getId()){
            case R.id.chlist_localplay_rew:
                if(mListener != null){
                    mViewInterface.onRecFileRewLong();
                }
                break;
            case R.id.chlist_localplay_ff:
                if(mListener !=null){
                    mViewInterface.onRecFileFFLong();
                }
                break;
        }
        return false;
    }

    /**
     * Reapplies the layout for a new window size. It hides the overlay in a dual window that is
     * too short, caps the picture height in portrait and hides the channel info in dual-window
     * mode. It shows prev/next and moves the volume button only for dual-window air play, and it
     * sets the mWeakRssi padding.
     */
    public void onWindowSizeChanged (int width, int height) {
        if (isDualWindowMode() && getWindowHeight() < mMinHeightOSDInterval) {
            if ( isChildLayoutVisibile()) {
                setChildVisibility(false);
            }
        }
        /** set TV screen Layout size*/
        if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT) {
            // Example: a 1080 by 1920 display becomes 1080 by 1845 after the status-bar band, so
            // the smaller side is 1080 and the cap is 810. A requested height of 600 is kept,
            // while 1000 or MATCH_PARENT becomes 810.
            int LCDWidth = DMBUtil.getDisplayRawWidth(mContext);
            int LCDHeight = DMBUtil.getDisplayRawHeight(mContext);
            LCDHeight = LCDHeight- STATUSBAR_HEIGHT;

            int LCDMaxHeight = (LCDWidth>LCDHeight) ? LCDHeight: LCDWidth ;
            int nChlistMaxHeight = LCDMaxHeight * 3 / 4;

            if (mScreen != null) {
                LinearLayout.LayoutParams screenLP = (LinearLayout.LayoutParams) mScreen.getLayoutParams();
                screenLP.height = (height > nChlistMaxHeight|| height==ViewGroup.LayoutParams.MATCH_PARENT) ? nChlistMaxHeight : height;
                screenLP.width = ViewGroup.LayoutParams.MATCH_PARENT;
                mScreen.setLayoutParams(screenLP);
            }
        }
        /** set Channel Name Information*/
        if ( mPlayingTypeIcon != null && mChannelInfo != null && mServiceInfo != null ) {
            int nVisibility = isDualWindowMode() ? View.GONE : View.VISIBLE;
            mPlayingTypeIcon.setVisibility(nVisibility);
            mChannelInfo.setVisibility(nVisibility);
            mServiceInfo.setVisibility(nVisibility);
        }
        /** set Channel Change button*/
        if ( mPreviousChannel != null && mNextChannel != null && mButtonVolume != null) {
            LinearLayout.LayoutParams volumeLP = (LinearLayout.LayoutParams) mButtonVolume.getLayoutParams();
            // Unlike setAirPlayerStart, this checks the view state too, so local play in a dual
            // window keeps prev/next hidden and the 24-pixel margin.
            int nVisibility = (isDualWindowMode() && ( getViewState() == VIEWSTATE_AIR ||
                    getViewState() == VIEWSTATE_AIR_RADIO  ))
                    ? View.VISIBLE : View.GONE;
            volumeLP.rightMargin = ( isDualWindowMode() &&  ( getViewState() == VIEWSTATE_AIR ||
                    getViewState() == VIEWSTATE_AIR_RADIO ))
                    ? 249 : 24;
            mButtonVolume.setLayoutParams(volumeLP);
            mPreviousChannel.setVisibility(nVisibility);
            mNextChannel.setVisibility(nVisibility);
            mPreviousDivider.setVisibility(nVisibility);
            mNextDivider.setVisibility(nVisibility);
        }

        /** set weak RSSI padding area*/
        if (mWeakRssi != null)
            mWeakRssi.updatePaddingArea(!isDualWindowMode());
    }

    /**
     * Shows or hides the overlay: the indicator, the soft keys and, in local play other than
     * VIEWSTATE_CAP, the local controls. Returns whether anything changed. A show is refused while
     * hold is on, but hiding is always allowed. A request for the state already shown is only
     * logged. Each real change removes the pending hide, and each show posts a new five-second
     * hide.
     */
    private boolean setChildVisibility(boolean bVisible) {
        boolean bResult = false;

        if ( (mIndicator == null || !mIndicator.getHoldStatus() || !bVisible)
                && isChildLayoutVisibile() != bVisible) {

            int nVisibility;

            mVisibilityHandler.removeCallbacks(mHideRunnable);

            if (!bVisible) {
                nVisibility = View.INVISIBLE;
            }
            else {
                // MATCH_PARENT is -1, so it has to be tested before the size comparison, which it
                // would otherwise fail and hide the overlay. An indicator window shorter than the
                // minimum turns a show into INVISIBLE, yet the call still counts as a change.
                if( mIndicator != null && mIndicator.getWindowHeight() == ViewGroup.LayoutParams.MATCH_PARENT ) {
                    nVisibility = View.VISIBLE;
                }
                else if (mIndicator != null && mIndicator.getWindowHeight() < mMinHeightOSDInterval) {
                    nVisibility = View.INVISIBLE;
                }
                else {
                    nVisibility = View.VISIBLE;
                }
            }

            if (bVisible) {
                mVisibilityHandler.postDelayed(mHideRunnable, TIME_OF_INDICATOR_HIDE);
            }

            if ( mIndicator != null )
                mIndicator.setVisibility(nVisibility);

            bResult = true;

            if (mSoftKey != null) {
                mSoftKey.setVisibility(nVisibility);
                // The local controls follow the soft keys, except in VIEWSTATE_CAP, where they
                // stay hidden.
                if ( isLocalPlay() && getViewState() != VIEWSTATE_CAP) {
                    mLocalCtrlLayout.setVisibility(nVisibility);
                    mLocalCtrlLayout.clearAnimation();

                    if ( nVisibility == View.INVISIBLE && mLocalCtrlLayout.getVisibility() != View.VISIBLE) {
                        mLocalCtrlLayout.clearAnimation();
                        mLocalCtrlLayout.startAnimation(mSoftkeyAnimationHide);
                    }
                    else if ( nVisibility == View.VISIBLE ){
                        mLocalCtrlLayout.clearAnimation();
                        mLocalCtrlLayout.startAnimation(mSoftkeyAnimationShow);
                    }
                }

                // Stops an unfinished fade before the new one starts.
                if (mIsRunningAnimation) {
                    clearAnimation();
                }

                // A dual window that is too short gets the visibility change without the soft-key
                // fade.
                if (isDualWindowMode() && getWindowHeight() < mMinHeightOSDInterval) {
                    return bResult;
                }
                mSoftKey.startAnimation( (nVisibility == View.VISIBLE) ? mSoftkeyAnimationShow : mSoftkeyAnimationHide );
            }
        }
        else {
            if (DEBUG) log("Same state requested");
        }

        return bResult;
    }

    /**
     * Overlay visibility is read from the soft-key bar alone; this is the reference for every
     * toggle and for the same-state check.
     */
    private boolean isChildLayoutVisibile () {
        return (mSoftKey != null && mSoftKey.getVisibility() == View.VISIBLE);
    }

    /**
     * Restarts the five-second hide countdown, removing any pending one first so this method never
     * leaves two queued.
     */
    private void resetVisibilityTimer() {
        mVisibilityHandler.removeCallbacks(mHideRunnable);
        mVisibilityHandler.postDelayed(mHideRunnable, TIME_OF_INDICATOR_HIDE);
    }

    /**
     * Runs the same handling as a user tab change, including the changeTab call.
     */
    public void setChangeMode(int nTabIndex) {
        if (mOnTabListener != null) {
            mOnTabListener.onTabChanged(nTabIndex);
        }
    }
    /** Inner Classes */
    private AdapterView.OnItemClickListener mChannelListClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
            // Ignored while the contents tab is current. When the listener rejects the channel,
            // the tapped row is unchecked and, in air play, the playing channel is re-checked so
            // the list still marks what is on air.
            if (mListener != null && mTabListView.getCurrentTabIndex() != DMBWdgTabHeader.TAB_INDEX_CONTENTS) {
                if (mListener.onChListSelectChannel(position, true)) {
                    // An accepted channel clears the contents list's check, so only one list marks
                    // the playing item.
                    clearContentsListChoice();
                }
                else {
                    final int previousIndex = mListener.onChListGetCurrentChannelIdx();

                    mChannelListView.setItemChecked(position, false);
                    switch(getViewState()){
                        case VIEWSTATE_AIR:
                        case VIEWSTATE_AIR_RADIO:
                            mChannelListView.setItemChecked(previousIndex, true);
                            break;
                    }
                }
            }
        }
    };

    private AdapterView.OnItemClickListener mContentsListClickListener = new AdapterView.OnItemClickListener() {
        // Section rows are ignored. In delete mode, multiple-choice ListView has already toggled
        // the row, so only a refresh is needed to run the observer. Otherwise an accepted item
        // clears the channel check, and a rejected one is unchecked with the playing item
        // re-checked in local play.
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (mListener != null && mListener.isSection(position))
                return;

            if (isDeleteMode()) {
                mContentsListAdapter.notifyDataSetChanged();
            } else if (mListener != null){
                if (mListener.onChListSelectChannel(position, false)) {
                    if (mChannelListView != null) {
                        int prevUpdatePos = mChannelListView.getCheckedItemPosition();
                        if (prevUpdatePos >= 0) mChannelListView.setItemChecked(prevUpdatePos, false);
                    }
                }
                else {
                    final int previousIndex = mListener.onChListGetCurrentChannelIdx();
                    mContentsListView.setItemChecked(position, false);
                    switch(getViewState()){
                        case VIEWSTATE_CAP:
                        case VIEWSTATE_REC:
                        case VIEWSTATE_REC_RADIO:
                            mContentsListView.setItemChecked(previousIndex, true);
                            break;
                    }
                }
            }
        }
    };
    private AdapterView.OnItemLongClickListener mContentsLongClickListener = new AdapterView.OnItemLongClickListener() {
        // A long press asks to rename the item and returns true, consuming the press so no click
        // follows.
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            if(mListener != null) {
                mListener.onChListRename(position);
            }
            return true;
        }
    };
    private DMBWdgTabList.OnTabListener mOnTabListener = new DMBWdgTabList.OnTabListener() {
        // Called by the tab view. onStartTabChange blocks hold until this runs. It then scrolls
        // the new tab's list to its checked row, shows the overlay with a fresh timer, and finally
        // switches the tab view.
        public void onTabChanged (int nTabIdx) {
            log("onTabChanged : "+nTabIdx);
            mOnChangingTab = false;
            switch(nTabIdx) {
                case DMBWdgTabHeader.TAB_INDEX_CHLIST:
                    setSelectionCurrnetCheckItem(mChannelListView);
                    setChildVisibility(true);
                    resetVisibilityTimer();
                    break;
                case DMBWdgTabHeader.TAB_INDEX_CONTENTS:
                    setSelectionCurrnetCheckItem(mContentsListView);
                    setChildVisibility(true);
                    resetVisibilityTimer();
                    break;
            }
            mTabListView.changeTab(nTabIdx);
        }
        public void onDeleteCancel() {
            cancelDeleteMode();
        }
        public void onStartTabChange(){
            mOnChangingTab = true;
        }

        // Forwards the tab view's delete-menu request to the owner.
        public void onDeleteMenu() {
            if( mListener != null )
                mListener.onChListSelectMenu();
        }
    };

    private DMBChannelAdapter.IFavoritesClickListener mFavoriteClickListener = new DMBChannelAdapter.IFavoritesClickListener() {
        @Override
        public void checkFavorite(int nPosition) {
            if (mChannelListView != null) {
                mListener.onChlistCheckdFavorite(nPosition, mChannelListView.getCheckedItemPosition());
                mChannelListView.smoothScrollToPosition(0);
                mChannelListAdapter.notifyDataSetChanged();
            }
        }
    };

    private ViewStub.OnInflateListener mFileStubListener = new ViewStub.OnInflateListener() {
        // Runs when the file stub inflates. It assigns the local-play buttons and dividers and
        // makes this view their touch, click and long-click listener, with repeating long-clicks
        // on rewind and fast-forward.
        public void onInflate(ViewStub stub, View inflated) {
            mButtonRew = (DMBWdgButton) inflated.findViewById(R.id.chlist_localplay_rew);
            mButtonPlay = (DMBWdgButton) inflated.findViewById(R.id.chlist_localplay_pause);
            mButtonFF = (DMBWdgButton) inflated.findViewById(R.id.chlist_localplay_ff);
            mPlayDivider = inflated.findViewById(R.id.play_divider);
            mRewDivider = inflated.findViewById(R.id.rew_divider);

            mButtonRew.setOnTouchListener(MainLayoutChList.this);
            mButtonPlay.setOnTouchListener(MainLayoutChList.this);
            mButtonFF.setOnTouchListener(MainLayoutChList.this);

            mButtonRew.setOnClickListener(MainLayoutChList.this);
            mButtonPlay.setOnClickListener(MainLayoutChList.this);
            mButtonFF.setOnClickListener(MainLayoutChList.this);

            mButtonRew.setOnLongClickListener(MainLayoutChList.this);
            mButtonFF.setOnLongClickListener(MainLayoutChList.this);

            mButtonRew.setOnLongClickRepeat(true);
            mButtonFF.setOnLongClickRepeat(true);
        }
    };

    public Layout_Indicator getIndicator() {
        return mIndicator;
    }
    private DataSetObserver mChannelListViewDataObserver = new DataSetObserver() {
        // Acts only during a scan; outside scanning, a data change leaves the scroll position
        // alone.
        public void onChanged() {

            if (mIsScanning ) {

                // While scanning, scroll to the last channel in the list
                if (mChannelListAdapter.getCount() > 0) {
                    postSetSelection(mChannelListView, mChannelListView.getCount() - 1);
                }
            }

        }
    };

    private DataSetObserver mContentsListDataObserver = new DataSetObserver() {
        // Each contents change refreshes the tab header's total and checked counts and recomputes
        // whether confirm may be enabled, applying that only in delete mode.
        public void onChanged() {
            mTabListView.updateCheckedItemCount(mContentsListView.getCount(), mContentsListView.getCheckedItemCount());

            mDeleteDoneEnabled = (mContentsListView.getCheckedItemCount() > 0) ? true:false;
            if (mDeleteConfirmBtn != null && isDeleteMode() ) {
                mDeleteConfirmBtn.setEnabled(mDeleteDoneEnabled);
            }
        }
    };

    private void onDeleteCancel(){
        cancelDeleteMode();
    }
    /**
     * Passes the checked positions to the owner and always returns true. Leaving delete mode and
     * refreshing the lists happen through later calls such as notifyContentsDataChanged.
     */
    private boolean onDeleteDone() {
        if (mContentsListAdapter != null) {
            SparseBooleanArray checkedList = mContentsListView.getCheckedItemsList();
            if (mListener != null && checkedList != null) {
                mListener.onChListFileListDelete(checkedList);
            }
        }

        return true;
    }
    /**
     * Copies the stored play info into the time texts, the seek-bar maximum and the indicator's
     * file name. It moves the seek bar unless a drag is in progress or the bar is disabled. When
     * no info is set, it only logs.
     */
    public void updateLocalInfo () {

        DMBLocalPlayInfo localInfo = getLocalPlayInfo();
        if ( localInfo == null)
        {
            logE("FAILED[updateLocalInfo] - local info is null");
        }
        else {
            if(mLocalTotalTime !=null){
                mLocalTotalTime.setText(getStringFromTimeInt(localInfo.getPlayTotalTime()));
            }
            if (mLocalPlaySeekbar!=null) {
                mLocalPlaySeekbar.setMax(localInfo.getPlayTotalTime());
            }
            mLocalPlayingTime = localInfo.getPlayTime();
            if ( mLocalPlayTime != null ) {
                mLocalPlayTime.setText(getStringFromTimeInt(mLocalPlayingTime));
            }
            if ( mIndicator != null ) {
                mIndicator.setFileName(localInfo.getPlayFileName());
            }

            if ( mLocalPlaySeekbar != null && !m_bProgressTracking && mLocalPlaySeekbar.isEnabled()) {
                log("m_bProgressTracking : "+m_bProgressTracking);
                log("ProgressBar isEnabled"+mLocalPlaySeekbar.isEnabled());
                mLocalPlaySeekbar.setProgress(mLocalPlayingTime);
            }
        }
    }

    /**
     * Formats milliseconds as HH:MM:SS with a fixed locale rather than the device default.
     * Example: 3,725,000 ms is 3725 s, which gives 01:02:05.
     */
    private String getStringFromTimeInt (int nMilliSec) {
        int nTime = nMilliSec / 1000;

        return String.format(Locale.KOREA, "%02d:%02d:%02d",
                nTime / 3600 % 60,
                nTime / 60 % 60,
                nTime % 60);
    }

    /**
     * Sets the seek bar to the stored play time even while the user is dragging.
     */
    public void setReplayProgressBar(){
        if(mLocalPlaySeekbar!=null){
            mLocalPlaySeekbar.setProgress(getLocalPlayInfo().getPlayTime());
        }
    }

    /**
     * Turning hold on hides the overlay. Either way the current tab is re-applied, and rear touch
     * on both lists is disabled or re-enabled to match.
     */
    public void setHoldStateChanged (boolean bOnOff) {
        log("setHoldStateChanged["+bOnOff+"] childVisibility["+isChildLayoutVisibile()+"]");

        if ( bOnOff && isChildLayoutVisibile() ) {
            setChildVisibility(false);
        }
        mTabListView.setMoveTab(mTabListView.getCurrentTabIndex());
        OemFramework.setDisableRearTouchEvent(mChannelListView, bOnOff);
        OemFramework.setDisableRearTouchEvent(mContentsListView, bOnOff);
    }
    public void setVolumeIconControl(boolean bOnOff){
        mButtonVolume.setEnabled(bOnOff);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if(m_bProgressTracking) {
            if(fromUser && mLocalPlaySeekbar != null && mLocalPlaySeekbar.equals(seekBar)){
                mTrackingMount = progress;
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        log("onStartTrackingTouch : ");
        if ( mLocalPlaySeekbar != null && mLocalPlaySeekbar.equals(seekBar)) {
            m_bProgressTracking = true;
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        log("onStopTrackingTouch : ");
        if (  mLocalPlaySeekbar != null && mLocalPlaySeekbar.equals(seekBar) && mViewInterface != null ) {
            if (m_bProgressTracking) {
                m_bProgressTracking = false;
                mViewInterface.onRecFileMove((mTrackingMount-mLocalPlayingTime));
                log("Progress ((mTrackingMount-m_CurPlayTime)): "+(mTrackingMount-mLocalPlayingTime));
            }
        }
    }

    /**
     * Routes a rear touch to the list of the current tab; any other tab index returns false.
     */
    public boolean dispatchRearTouchEvent(MotionEvent event) {
        boolean bResult = false;

        switch (mTabListView.getCurrentTabIndex()) {
        case DMBWdgTabHeader.TAB_INDEX_CHLIST:
            bResult = OemFramework.dispatchRearTouchEvent(mChannelListView, event);
            break;

         case DMBWdgTabHeader.TAB_INDEX_CONTENTS:
            bResult = OemFramework.dispatchRearTouchEvent(mContentsListView, event);
            break;
        }

        return bResult;
    }

    /**
     * Restores the empty view when not scanning, refreshes the rows and disables the scan button
     * while recording. Does nothing before addChannelList has run.
     */
    public void notifyChannelDataChanged () {
        log("notifyChannelDataChanged");
        if ( mChannelListAdapter != null) {
            if ( !mIsScanning && mChannelListView != null) {
                mChannelListView.setEmptyView(mChannelListViewMainView.findViewById(R.id.empty_view));
            }
            mChannelListAdapter.notifyDataSetChanged();
            if (mBtnChScan != null)
                mBtnChScan.setEnabled(!isRecording());
        }
    }

    /**
     * Leaves delete mode before refreshing, so checked positions from the old data are dropped. In
     * VIEWSTATE_CAP the local controls are hidden again.
     */
    public void notifyContentsDataChanged () {
        if (mContentsListAdapter != null) {
            cancelDeleteMode();
            mContentsListAdapter.notifyDataSetChanged();
        }
        if (mLocalCtrlLayout != null && getViewState() == VIEWSTATE_CAP) {
            mLocalCtrlLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Checks the row only when the index is below the row count.
     */
    public void updateFileListItemFocus (int index) {
        if ( index < mContentsListAdapter.getCount() ) {
            mContentsListView.setItemChecked(index, true);
        }
    }
    /* Indicator button events */
    private Layout_Indicator.IIndicatorInterface mChlistIndicatorListener = new Layout_Indicator.IIndicatorInterface() {
        // Indicator buttons: capture, record and go_aot become owner calls, delete runs
        // setDeleteMode, and record also restarts the hide timer. Other ids are ignored.
        public void onButtonClicked (View v) {
            switch(v.getId()) {
                case R.id.capture:
                    if( mViewInterface != null) {
                        mViewInterface.onCapture();
                    }
                    break;
                case R.id.record:
                    resetVisibilityTimer();
                    if( mViewInterface != null) {
                        mViewInterface.onRecord();
                    }
                    break;
                case R.id.go_aot:
                    if( mViewInterface != null) {
                        mViewInterface.goAot();
                    }
                    break;
                case R.id.delete:
                    setDeleteMode();
                    break;
                default :
                    break;
            }
        }
    };

    private void log (String strMSG) {
        DMBUtil.dmbLog(TAG, strMSG);
    }

    private void logE (String strMSG) {
        DMBUtil.dmbErrorLog(TAG, strMSG);
    }

    @Override
    public void onRecordStateChanged(boolean isRecording) {
        // The scan button is disabled while recording.
        mBtnChScan.setEnabled(!isRecording);
    }

    @Override
    public void onLocalVoiceStatusChanged(int locaVoiceStatus) {
        // In dual-window mode the overlay is hidden if the window is too short and otherwise left
        // as it is; in a full window it is shown.
        if (isDualWindowMode()) {
            if (getWindowHeight() < mMinHeightOSDInterval && isChildLayoutVisibile()) {
                setChildVisibility(false);
            }
        }
        else {
            setChildVisibility(true);
        }
    }

}
