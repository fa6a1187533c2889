/*
 * A ViewPager that can be locked so that swipes and left/right D-pad keys no longer change pages,
 * paired with a nested adapter that pages a fixed list of ready-made views. Locking is one flag,
 * read by the key path and by both touch paths. While the pager is locked, touch events are
 * neither intercepted nor handled, and the stored touch listener is not called. Enabling or
 * disabling the pager is passed to the adapter, which walks the view tree of every page instead of
 * changing the pager's own enabled state, so the adapter set must be a DMBTabPagerAdapter.
 */
package com.almero.app.tdmb.View;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Iterator;

public class DMBTabPager extends ViewPager {
    private boolean mIsLocked;
    private OnTouchListener mOnTouchListener;

    public DMBTabPager(Context context) {
        this(context, null);
    }

    public DMBTabPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void lock(boolean lock) {
        mIsLocked = lock;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only left and right are swallowed while locked; returning true marks them handled so the
        // pager does not page, and every other key still passes through.
        if(mIsLocked && (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT)) {
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        ((DMBTabPagerAdapter) getAdapter()).setEnabled(enabled);
    }

    /**
     * The listener is kept here instead of being registered on the view, so it hears only the
     * events that reach onTouchEvent while the pager is unlocked.
     */
    public void setOnTouchListener(OnTouchListener touchListener) {
        mOnTouchListener = touchListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean ret = false;
        if(!mIsLocked) {
            // An IllegalArgumentException from the base pager is printed and the event counts as
            // not intercepted, so touch handling goes on.
            try {
                ret = super.onInterceptTouchEvent(ev);
            } catch(IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean ret = false;
        if(!mIsLocked) {
            if(mOnTouchListener != null) {
                mOnTouchListener.onTouch(DMBTabPager.this, ev);
            }
            try {
                ret = super.onTouchEvent(ev);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    public static class DMBTabPagerAdapter extends PagerAdapter {
        private ArrayList<View> mViewList;
        /**
         * getCount reports this value from the constructor; addView grows the list but not this
         * count, so pages only reach indexes below it.
         */
        private int mViewCount;

        public DMBTabPagerAdapter(ArrayList<View> viewList, int count) {
            mViewList = viewList;
            mViewCount = count;
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        public void addView(View v) {
            mViewList.add(v);
        }

        public void setEnabled(boolean enable) {
            View parentView = null;
            ViewGroup childView = null;
            Iterator<View> it = mViewList.iterator();

            while (it.hasNext()) {
                parentView = it.next();

                if(parentView instanceof ViewGroup) {
                    childView = (ViewGroup)parentView;
                    setAllChildEnable(childView, enable);
                }
            }
        }

        public void setAllChildEnable(ViewGroup vRoot, boolean bEnable){
            for(int i = 0 ; i<vRoot.getChildCount() ; i++){
                View vChild = vRoot.getChildAt(i);

                if (vChild instanceof ViewGroup){
                    vChild.setEnabled(bEnable);
                    setAllChildEnable((ViewGroup)vChild, bEnable);
                } else {
                    vChild.setEnabled(bEnable);
                }
            }
        }

        @Override
        public int getCount() {
            return mViewCount;
        }

        @Override
        public boolean isViewFromObject(View v, Object o) {
            return v.equals((View) o);
        }

        @Override
        public Object instantiateItem(View container, int position) {
            // Each page fills the pager's width and takes its own height; a null list entry adds
            // nothing, and null is returned as that page's key.
            final ViewGroup.LayoutParams LP_MAIN = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            View v = mViewList.get(position);
            if (v != null) {
                ((ViewPager) container).addView(v, LP_MAIN);
            }
            return v;
        }

        @Override
        public void destroyItem(View container, int position, Object o) {
            ((ViewGroup) container).removeView((View) o);
        }
    }
}
