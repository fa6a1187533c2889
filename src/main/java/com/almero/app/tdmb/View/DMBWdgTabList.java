/*
 * Combines a tab header strip with a swipeable pager of two pages and relays events from both to
 * one OnTabListener. onFinishInflate finds the header and pager children by id and gives the pager
 * an adapter sized for TAB_COUNT pages. It then wires three listeners: header taps move the pager,
 * page selections update the header and notify the listener, and raw touches on the pager report
 * the start and end of a drag. Pages are added later through addTabList. setOnTabListener must be
 * called before any touch, page change or delete-menu event arrives, because those relays call the
 * listener without checking it. Delete mode pins the pager to the contents tab and locks swiping.
 */
package com.almero.app.tdmb.View;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.almero.app.tdmb.R;
import com.almero.app.tdmb.Utils.DMBUtil;

import java.util.ArrayList;

public class DMBWdgTabList extends LinearLayout {

    private static final String TAG = "DMBWdgTabList";
    private static final boolean DEBUG = true;
    
    /**
     * Number of pages the adapter is created for in onFinishInflate.
     */
    public static final int TAB_COUNT = 2;
    
    private DMBWdgTabHeader         mTabHeader;
    private DMBTabPager             mTabPager;
    private DMBTabPager.DMBTabPagerAdapter   mTabPagerAdapter;
    private OnTabListener mTabListener;
    
    /**
     * Index of the most recently selected page; onPageScrollStateChanged uses it to snap the pager
     * to that page's offset.
     */
    private int nextPage;
    
    /**
     * Reports a drag on the pager: a press signals that a tab change may begin, and a release
     * reports whichever page is current at that moment, which may be the same page as before.
     * Returning false leaves the event to the pager, so swiping still works.
     */
    private OnTouchListener mOnTabTouchListener = new OnTouchListener() {
        
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            
            switch(event.getAction())
    		{
    			case MotionEvent.ACTION_DOWN:
    			{
    			    mTabListener.onStartTabChange();
    	            
    			}break;
    			case MotionEvent.ACTION_UP:
    			{
    			    int currentTab = mTabPager.getCurrentItem();
    			    
    			    mTabListener.onTabChanged(currentTab);
    			}break;
    		}
            
            return false;
        }
    };
    
    private ViewPager.OnPageChangeListener mTabPageChangeListener = new ViewPager.OnPageChangeListener() {
        
        @Override
        public void onPageSelected(int index) {
            
            // Stored before notifying so the idle snap below targets this page.
            nextPage = index;            
            
            mTabHeader.setTabIndex(index);
            mTabListener.onTabChanged(index);
        }
        
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        
        }
        
        @Override
        public void onPageScrollStateChanged(int state) {
            // Once scrolling settles, the pager is forced to the exact offset of the selected
            // page, removing any leftover partial offset; e.g. page 1 on a 720-pixel-wide pager
            // lands at x = 720.
            int nScrollPosX = nextPage * mTabPager.getWidth();
            if(state == ViewPager.SCROLL_STATE_IDLE){
                
                mTabPager.scrollTo(nScrollPosX, 0);
            }
        }
    };
    
    /**
     * Header taps only drive the pager; the resulting page selection then updates the header and
     * notifies the listener, so the header is not updated here directly.
     */
    private DMBWdgTabHeader.OnTabHeaderClickListener mTabHeaderClickListener = new DMBWdgTabHeader.OnTabHeaderClickListener() {
        
        @Override
        public void onTabClick(int index) {
            mTabPager.setCurrentItem(index);
        }

        @Override
        public void onDeleteCancel() {
            mTabListener.onDeleteCancel();
        }

        @Override
        public void onDeleteMenu() {
            mTabListener.onDeleteMenu();
        }
    };

    public DMBWdgTabList(Context context) {
        super(context);
    }
    
    public DMBWdgTabList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle); 
    }

    public DMBWdgTabList(Context context, AttributeSet attrs) {
        super(context, attrs);
        
    }
    
    /**
     * The layout must contain children with ids tab_header and tab_body, the latter a DMBTabPager,
     * or the casts and calls here fail.
     */
    protected void onFinishInflate() {
        super.onFinishInflate();
        
        mTabHeader = (DMBWdgTabHeader) findViewById(R.id.tab_header);
        mTabHeader.setOnTabHeaderClickListener(mTabHeaderClickListener);
        
        // The adapter starts with an empty page list; pages are supplied through addTabList.
        mTabPagerAdapter = new DMBTabPager.DMBTabPagerAdapter(new ArrayList<View>(), TAB_COUNT);
        mTabPager = (DMBTabPager) findViewById(R.id.tab_body);
        mTabPager.setAdapter(mTabPagerAdapter);
        mTabPager.setOnPageChangeListener(mTabPageChangeListener);
        mTabPager.setOnTouchListener(mOnTabTouchListener);
    }
    
    public interface OnTabListener {
        public void onTabChanged(int index);
        public void onDeleteMenu();
        public void onDeleteCancel();
        public void onStartTabChange();
    }
    
    public void setOnTabListener(OnTabListener listener) {
        mTabListener = listener;
    }
    
    /**
     * Passed to the pager; delete mode uses it to stop swiping between tabs.
     */
    public void lockTab(boolean lock) {
        mTabPager.lock(lock);
    }
    
    public void addTabList(View view) {
        mTabPagerAdapter.addView(view);
    }
    
    public void setTabBodyBackground(Drawable d) {
        mTabPager.setBackground(d);
    }
    
    public void setTabBodyBackground(int nResID) {
        mTabPager.setBackgroundResource(nResID);
    }
    
    public int getCurrentTabIndex() {
        return mTabPager.getCurrentItem();
    }
    
    public void changeTab(int nIdx) {
        // Moves without animation, and only when the index differs from the current page;
        // otherwise it just logs.
        if(mTabPager.getCurrentItem() != nIdx) {
            log("changeTab : " + nIdx);
            mTabPager.setCurrentItem(nIdx, false);
        } else {
            log("changeTab return same index");
        }
    }
    
    /** 삭제 모드일때 선택 버튼 관련 설정
     */
    public void setDeleteMode(boolean deleteMode)    {
        // The pager's layout params must be FrameLayout params for this cast to hold. Delete mode
        // gives the pager a 48 dp bottom margin, converted to pixels, and normal mode gives none.
        FrameLayout.LayoutParams PagerLP = (android.widget.FrameLayout.LayoutParams) mTabPager.getLayoutParams();
        PagerLP.bottomMargin = deleteMode ? DMBUtil.getDensityPixel(mContext, 48.0f) : 0;
        mTabPager.setLayoutParams(PagerLP);
        
        mTabHeader.setDeleteMode(deleteMode);        
        // Both entering and leaving delete mode return to the contents tab before the lock is
        // applied, so a locked pager never stays on another tab.
        if(mTabPager.getCurrentItem()!= DMBWdgTabHeader.TAB_INDEX_CONTENTS) mTabPager.setCurrentItem(DMBWdgTabHeader.TAB_INDEX_CONTENTS);
        lockTab(deleteMode);
    }

    public void setMoveTab(int nTabIndex){
        if(mTabPager == null || mTabPagerAdapter == null){
            return;
        }
        // Scrolls the pager's content straight to the page's pixel offset without calling
        // setCurrentItem. Indexes outside 0 to count-1 are ignored; e.g. with two pages, only 0
        // and 1 move.
        int nPageSize = mTabPagerAdapter.getCount();
        
        if(nPageSize >= 0 && (nTabIndex >= 0 && nTabIndex < mTabPagerAdapter.getCount())){

         int nScrollPosX = nTabIndex * mTabPager.getWidth();
         mTabPager.scrollTo(nScrollPosX, 0);
        } 
    }
    
    public boolean isDeleteMode()
    {
    	return mTabHeader.isDeleteMode();
    }
    
    public void updateCheckedItemCount(int totalCount, int selectedCount)
    {
    	mTabHeader.updateCheckedItemCount(totalCount, selectedCount);
    }
    
    public void setHeaderEnabled(boolean enabled)
    {
        if(mTabHeader != null) {
            mTabHeader.setEnabled(enabled);
        }
    }
    
    //------------------------------------------------
    // LOG
    //------------------------------------------------
    private void log(String strMSG){
        if(DEBUG) {
            DMBUtil.dmbLog(TAG, strMSG);
        }
    }
    
    /**
     * Enables or disables every descendant, recursing into nested groups, before this view itself,
     * so the header and the pages stop or resume taking input as well.
     */
    @Override
    public void setEnabled(boolean enabled) {
        log("setEnabled : " + enabled);
        setEnabledAllChild(this, enabled);
        super.setEnabled(enabled);
        
    }
    
    private void setEnabledAllChild(ViewGroup vg, boolean enabled){
        
        for(int i = 0; i < vg.getChildCount(); i++){
            View vChild = vg.getChildAt(i);
            if(vChild instanceof ViewGroup){
                setEnabledAllChild((ViewGroup)vChild, enabled);
            }
            
            vChild.setEnabled(enabled);
        }
        
    }
}
