/*
 * Shows a popup anchored at the bottom left with two tabs, a channel list and a recorded-file
 * list, laid out as the two pages of a ViewPager. Tab button clicks, page swipes,
 * setCurrentChannel and setCurrentFile all go through setTab, which keeps the selected button,
 * mCurrentTabIndex and the pager page in step. Tapping a row other than the current one closes the
 * dialog with that row's position as the result. onDismiss then turns that result and the active
 * tab into an event for the ICFListPopListener. Adapters should be set before show, and once
 * dismissed the instance holds no dialog, so later show calls return without showing anything.
 */
package com.almero.app.tdmb.Dialog;

import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.almero.app.tdmb.DataType.DMBChannel;
import com.almero.app.tdmb.DataType.DMBContent;
import com.almero.app.tdmb.R;
import com.almero.app.tdmb.Utils.DMBUtil;
import com.almero.app.tdmb.View.DMBWdgButton;
import com.almero.app.tdmb.View.DMBWdgListView;
import com.almero.app.tdmb.adapter.DMBChannelAdapter;
import com.almero.app.tdmb.adapter.DMBContentsAdapter;

import java.util.ArrayList;

public class DMBDialogPlaylList implements AdapterView.OnItemClickListener, View.OnClickListener, ComponentCallbacks,
        DMBDialog.onDismissListener {

    private static final boolean DEBUG = true;
    private static final String   TAG = "DMBWdgPopupCFlList";

    private Context mContext;
    private DMBDialog mDialog;

    public static final int TAB_IDX_CHLIST = 0;
    public static final int TAB_IDX_FILELIST = 1;

    public static final int EVT_ENDED = 10000;
    public static final int EVT_SELECT_CHANNEL = 10001;
    public static final int EVT_SELECT_RECFILE = 10002;



    private ViewPager mViewPager;
    private DMBWdgButton mChannelListTab;
    private DMBWdgButton mFileListTab;
    private DMBWdgListView mChannelListView;
    private DMBWdgListView mFileListView;

    private TabPagerAdapter mTabPagerAdapter;
    private int mCurrentTabIndex;

    private Configuration mConfiguration = new Configuration();

    /**
     * -1 means no current item; onItemClick ignores a tap on the row equal to this index, and -1
     * never matches a real row position.
     */
    private int mChannelIndex = -1;
    private int mFileIndex = -1;

    private DMBChannelAdapter mChannelAdapter;
    private ICFListPopListener mCFListListener;
    private DMBContentsAdapter mFileAdapter;

    /**
     * Page order is channel list at 0 and file list at 1, matching TAB_IDX_CHLIST and
     * TAB_IDX_FILELIST, so pager positions and tab indexes can be used interchangeably.
     */
    private ArrayList<View> mViewPagerChildList = new ArrayList<View>(2);


    /**
     * Registers for configuration callbacks first, then looks up the views; if any view is missing
     * it returns early with no listeners, adapter or pager set up, which is why later methods
     * re-check for null views.
     */
    public DMBDialogPlaylList(Context context) {
        mContext = context;
        mContext.registerComponentCallbacks(this);
        mDialog = new DMBDialog(mContext, R.layout.dmbpop_cflist, true);
        mChannelListTab = (DMBWdgButton) mDialog.getViewByID(R.id.popuptab_chlist);
        mFileListTab = (DMBWdgButton) mDialog.getViewByID(R.id.popuptab_filelist);

        mViewPager = (ViewPager) mDialog.getViewByID(R.id.viewpager);

        mChannelListView = (DMBWdgListView) mDialog.getViewByID(R.id.channelList);
        mFileListView = (DMBWdgListView) mDialog.getViewByID(R.id.fileList);

        if (mDialog == null || mChannelListTab == null
        		|| mFileListTab == null
        		|| mViewPager == null
        		|| mChannelListView == null
        		|| mFileListView == null ) {
            logE("Failed to create popup view");
            return;
        }

        mDialog.setOnDismissListener(this);
        mChannelListView.setOverScrollMode( View.OVER_SCROLL_NEVER );
        mFileListView.setOverScrollMode( View.OVER_SCROLL_NEVER );

        mChannelListView.setChoiceMode( AbsListView.CHOICE_MODE_SINGLE );
        mFileListView.setChoiceMode( AbsListView.CHOICE_MODE_SINGLE );


        mViewPagerChildList.add(mChannelListView);
        mViewPagerChildList.add(mFileListView);

        mTabPagerAdapter = new TabPagerAdapter();

        mViewPager.setAdapter(mTabPagerAdapter);
        mViewPager.setOnPageChangeListener(mTabPageChangeListener);

        setTab(TAB_IDX_CHLIST);
    }
    /**
     * isSection is only asked about taps on the file tab, and a true answer makes the tap ignored;
     * onPopItemSelectedEvent receives one of the EVT_ constants and the dialog result.
     */
    public interface ICFListPopListener {
        boolean isSection(int pos);
        public void onPopItemSelectedEvent(int evt, int param) ;
    }

    public void setCFListPopListener(ICFListPopListener listener) {
        mCFListListener = listener;
    }

    /**
     * bLocalPlayer picks the bottom offset (99dp versus 46dp), and when false the pager height is
     * set to 201dp; a second call while showing is rejected.
     */
    public void show(boolean bLocalPlayer) {
        if (mDialog != null && mDialog.isShowing()) {
            log("show failed : already popup modal state");
            return;
        }

        if (mDialog == null || mChannelListTab == null
        		|| mFileListTab == null) {
            logE("show failed : view is null");
            return;
        }

        // Snapshot of the current configuration, which onConfigurationChanged diffs against to
        // detect a rotation.
        mConfiguration.setTo(mContext.getResources().getConfiguration());

        mDialog.setGravity(Gravity.BOTTOM | Gravity.LEFT);
        mDialog.setWindowPosition(
                DMBUtil.getDensityPixel(mContext, 11),
                DMBUtil.getDensityPixel(mContext, bLocalPlayer ? 99 : 46));

        mDialog.show(false);

        mChannelListTab.setOnClickListener(this);
        mFileListTab.setOnClickListener(this);
        if( !bLocalPlayer){
            ViewGroup.LayoutParams lp = mViewPager.getLayoutParams();
            lp.height = DMBUtil.getDensityPixel(mContext, 201);
        }

        // Item clicks are wired only for lists that already have an adapter, so an adapter set
        // after show gets no click handling.
        if (mChannelListView != null && mChannelAdapter != null) {
            mChannelListView.setOnItemClickListener(this);
        }
        if (mFileListView != null && mFileAdapter != null) {
            mFileListView.setOnItemClickListener(this);
        }
    }

    /**
     * onItemClick passes a row position as nResult; onDismiss treats any negative result as
     * EVT_ENDED instead of a selection.
     */
    public void close(int nResult) {
        if (mDialog != null) {
            if (mDialog.isShowing()) {
                mDialog.close(nResult);
            }
        }
    }

    /**
     * Replaces the channel adapter on every call.
     */
    public void setChannelList(ArrayList<DMBChannel> tvlist) {
        mChannelAdapter = new DMBChannelAdapter(mContext, R.layout.dmb_listitem_chfillist, tvlist);
        if (mChannelListView != null) {
            mChannelListView.setAdapter(mChannelAdapter);
            mChannelListView.setItemsCanFocus(true);
        }
    }

    /**
     * Switches to the channel tab first so the list being scrolled is the visible page; the index
     * is stored so a later tap on the same row is ignored.
     */
    public void setCurrentChannel(int nChannelIdx) {
        setTab(TAB_IDX_CHLIST);

        if (mChannelListView == null) {
            logE("Failed to set current channel : channel list is not ready");
            return;
        }

        mChannelIndex = nChannelIdx;

        mChannelListView.setItemChecked(mChannelIndex, true);
        mChannelListView.setSelection(mChannelIndex);
    }

    public void setCurrentFile(int nFileIdx) {
        setTab(TAB_IDX_FILELIST);

        if (mFileListView == null) {
            logE("Failed to set current file : file list is not ready");
            return;
        }

        mFileIndex = nFileIdx;

        mFileListView.setItemChecked(mFileIndex, true);
        mFileListView.setSelection(mFileIndex);
    }

    public void setKeyListener(DMBDialog.IDMBDialogKeyListener keyListener) {
        if( mDialog != null){
            if( keyListener != null)
                mDialog.setDialogKeyEvtListener(keyListener);
        }
    }

    /**
     * A null list logs an error and leaves any previous file adapter in place.
     */
    public void setContentsList(ArrayList<DMBContent> contents) {
        if (mFileListView != null && contents != null) {
            mFileAdapter = new DMBContentsAdapter(mContext, R.layout.dmb_listitem_chfillist, contents);
            mFileListView.setAdapter(mFileAdapter);
            mFileListView.setItemsCanFocus(true);
        } else {
            logE("Failed to set contents cursor : file list is not ready");
            return;
        }
    }


    /**
     * Accepts only 0 or 1; page swipes also arrive here through mTabPageChangeListener.
     */
    public void setTab( int nTabIdx ) {
        log("setTab : "+nTabIdx);
        if (nTabIdx < TAB_IDX_CHLIST || nTabIdx > TAB_IDX_FILELIST
                || mChannelListTab == null || mFileListTab == null) {
            logE("Failed to setTab : wrong argument");
            return;
        }

        mCurrentTabIndex = nTabIdx;

        // Both buttons are cleared before one is selected, so only the active tab's button is left
        // selected.
        mChannelListTab.setSelected(false);
        mFileListTab.setSelected(false);

        switch (mCurrentTabIndex) {
        case TAB_IDX_CHLIST:
            mChannelListTab.setSelected(true);
            break;
        case TAB_IDX_FILELIST:
            mFileListTab.setSelected(true);
            break;
        }

        if (mCurrentTabIndex != -1 && mViewPager != null) {
            mViewPager.setCurrentItem(mCurrentTabIndex);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.popuptab_chlist:
            setTab(TAB_IDX_CHLIST);
            break;
        case R.id.popuptab_filelist:
            setTab(TAB_IDX_FILELIST);
            break;
        }
    }

    @Override
    public void onItemClick( AdapterView<?> parent, View view, final int position, long id) {
        log("onItemClick "+mCurrentTabIndex+" ch_idx "+mChannelIndex+" file_idx "+mFileIndex);
        DMBWdgListView currentListView;
        if (mCurrentTabIndex == TAB_IDX_CHLIST) {
            currentListView = mChannelListView;
        } else {
            currentListView = mFileListView;
        }
        if ((mCurrentTabIndex == TAB_IDX_CHLIST && !(parent.getAdapter() instanceof DMBChannelAdapter))
                || (mCurrentTabIndex == TAB_IDX_FILELIST && !(parent.getAdapter() instanceof DMBContentsAdapter))) {
            return;
        }
        if( mCurrentTabIndex == TAB_IDX_FILELIST && (parent.getAdapter() instanceof DMBContentsAdapter) &&
                mCFListListener.isSection(position) ) {
            return;
        }
        // touch으로 나타내게 되면 현재 상태의 아이템은 처리하지 않도록 한다.
        if( (mCurrentTabIndex == TAB_IDX_CHLIST && mChannelIndex == position) ||
                (mCurrentTabIndex == TAB_IDX_FILELIST && mFileIndex == position ) )
            return;

        if( currentListView != null ) {
            // position is final so the Runnable can capture it for the deferred close.
            currentListView.post( new Runnable() {
                public void run() {
                    close(position);
                }
            });
        }
    }


    /**
     * Serves a fixed count of two pages, handing out the existing list views from
     * mViewPagerChildList instead of inflating new ones; isViewFromObject matches them with
     * equals.
     */
    private class TabPagerAdapter extends PagerAdapter {
        public TabPagerAdapter() {
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public boolean isViewFromObject(View v, Object obj) {
            return v.equals(obj);
        }

        @Override
        public Object instantiateItem(View pager, int position) {
            log("instantiateItem " + position);
            View retView = null;

            retView = mViewPagerChildList.get(position);

            return retView;
        }

        @Override
        public void destroyItem(View pager, int position, Object view) {
            // Removes the page's view from the pager when the pager releases that page.
            log("destroyItem " + position);
            ((ViewPager) pager).removeView((View)view);
        }

    }

    /**
     * Only page selection matters: the selected page position is passed directly to setTab as a
     * tab index.
     */
    ViewPager.OnPageChangeListener mTabPageChangeListener=new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            setTab(position);
        }
    };


    /**
     * DEBUG is fixed at true, so both helpers always forward to DMBUtil.
     */
    private void log(String strMSG) {
        if (DEBUG)
            DMBUtil.dmbLog(TAG, strMSG);
    }

    private void logE(String strMSG) {
        if (DEBUG)
            DMBUtil.dmbErrorLog(TAG, strMSG);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (mDialog == null) {
            log("m_popCFList is null");
        } else {
            // Closes the dialog immediately only when the orientation differs from the snapshot
            // and the new orientation is portrait; the snapshot is updated on every call so the
            // next diff compares against the latest configuration.
            int nDiffResult = mConfiguration.diff(newConfig);
            if ((nDiffResult & ActivityInfo.CONFIG_ORIENTATION) == ActivityInfo.CONFIG_ORIENTATION) {
                if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    if (mDialog.isShowing()) {
                        mDialog.closeImmediately();
                    }
                }
            }
            mConfiguration.setTo(newConfig);
        }
    }

    @Override
    public void onLowMemory() {
    }

    @Override
    public void onDismiss(int nResult) {
        DMBUtil.notifyStatusbar();
        mContext.unregisterComponentCallbacks(this);
        if (mDialog != null) {
            log("popup make a null");
            mDialog = null;
        } else {
            return;
        }

        if (mCFListListener == null) {
            log("m_CFListListener is null");
        } else {
            int nEvent;
            if(nResult < 0)
                nEvent = EVT_ENDED;
            else
                nEvent = mCurrentTabIndex == TAB_IDX_CHLIST ? EVT_SELECT_CHANNEL : EVT_SELECT_RECFILE;
            mCFListListener.onPopItemSelectedEvent(nEvent, nResult);
        }
    }
}
