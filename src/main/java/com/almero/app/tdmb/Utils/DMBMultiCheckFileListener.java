/*
 * Touch and scroll listener for a checkable list that lets the user check or uncheck a run of
 * items by dragging inside a strip near the right edge. A down in the strip picks the item under
 * the finger and sets the target state to the opposite of that item's current check. As the finger
 * leaves an item's border, that item and any rows skipped in between get the state through the
 * adapter, and lifting the finger sets the last row. Touches left of the strip are passed on as
 * normal list scrolling, with a move turned into a cancel while a strip drag is still held. The
 * fling state from onScrollStateChanged keeps a new drag from starting mid-fling.
 */
package com.almero.app.tdmb.Utils;

import android.content.Context;
import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.almero.app.tdmb.R;
import com.almero.app.tdmb.View.DMBWdgListView;
import com.almero.app.tdmb.adapter.DMBContentsAdapter;

public class DMBMultiCheckFileListener implements View.OnTouchListener, AbsListView.OnScrollListener {

	private static final String TAG = "DMBMultiCheckFileListener";
	private Context mContext;
	private Resources mResources;
	private DMBContentsAdapter mAdapter;
	/**
	 * Recomputed on every touch; an x beyond it falls in the check strip.
	 */
	private int mListViewScrollRange;
	private DMBWdgListView mListView;

	/**
	 * Row under the first down in the strip. A down outside the strip sets it to INVALID_POSITION,
	 * which stops later moves and ups from applying checks.
	 */
	private int mStartItemPosition;
	/**
	 * Added above and below a row's bounds to form the band that a drag must leave.
	 */
	private int mLayoutDividerSize;
	private int mFirstVisiblePosition;
	/**
	 * Pixel band around the row the drag is on, set by setBorder and tested by isInBorder.
	 */
	private int mBorderTop;
	private int mBorderBottom;
	private boolean mScrollable;
	private boolean mIsScrolling;
	/**
	 * True from a strip down until the next strip up, or until any move or up outside the strip.
	 */
	private boolean mDragable;
	private OUT_OF_BORDER_DIRECTION mDirection;
	/**
	 * State applied to every row the drag passes.
	 */
	private boolean mCheckState;

	private final boolean DEBUG = true;
	/**
	 * Row the drag currently rests on; it is marked when the finger leaves its band or lifts.
	 */
	private int mItemPositionToCheck;

	private enum OUT_OF_BORDER_DIRECTION{
		UP, DOWN
	}
	
	public DMBMultiCheckFileListener(Context context, DMBWdgListView listView, DMBContentsAdapter adapter){
		mContext = context;
		mListView = listView;
		mAdapter = adapter;
		mScrollable = true;
		mIsScrolling = false;
		mDragable = false;
		mResources = mContext.getResources();
		mLayoutDividerSize = (int)mResources.getDimension(R.dimen.listview_divider_size);
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		boolean method_result = false;

		int checkBoxWidth = (int)mResources.getDimension(R.dimen.listview_checkbox_width);
		int deviceWidth = mResources.getDisplayMetrics().widthPixels;
		
		// Example: a width of 1080 and a checkbox width of 100 put the strip at x greater than
		// 930.
		mListViewScrollRange = deviceWidth - checkBoxWidth - 50;
		if( event.getX() > mListViewScrollRange ){
			// CustomMultiCheckScroll
			//Item선택시, list스크롤 생성을 막기위한 플래그
			mScrollable = false;	
			switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:
				if (mIsScrolling == false) {
					mDragable = true;
					int nY = (int) event.getY();
					// Uses x 0 so that only the touch height picks the row.
					mStartItemPosition = mListView.pointToPosition(0, nY);

					if (mStartItemPosition != ListView.INVALID_POSITION) {
						mFirstVisiblePosition = mListView.getFirstVisiblePosition();
						if (mFirstVisiblePosition != ListView.INVALID_POSITION) {
	
							// getChildAt takes an index among the visible children, hence
							// subtracting the first visible position.
							View listItemView = mListView.getChildAt(
									mStartItemPosition - mFirstVisiblePosition);
							
							if (listItemView != null) {
								setBorder(listItemView);
	
								listItemView.setPressed(true);
								listItemView.playSoundEffect(SoundEffectConstants.CLICK);
	
								if (mAdapter != null) {
									// For example, starting on a checked row makes the whole drag
									// uncheck.
									mCheckState = !mAdapter.getCheckedState(mStartItemPosition);
								}
								
								mItemPositionToCheck = mStartItemPosition;
							}
						}
					}
				}
				method_result = true;
				break;
				
			case MotionEvent.ACTION_UP:
				// Marks the row the finger ended on, which is the down row itself if the finger
				// never left its band.
				if (mStartItemPosition != ListView.INVALID_POSITION) {
					if (mAdapter != null) {
						mAdapter.setChecked(mItemPositionToCheck, mCheckState, true);
					}
					mDragable = false;
					//스크롤을 원할때, 드래그종료후 listview에 이벤트 전파
					mScrollable = true;	
				}
				method_result = true;
				break;
				
			case MotionEvent.ACTION_MOVE:
				if (mDragable && (mStartItemPosition != ListView.INVALID_POSITION)) {
					int curY = (int)event.getY();

					if (isInBorder(curY) == false) { // position crossed border
						// Moves the band to the row under the finger, then marks the row just left
						// before filling skipped rows.
						changeBorder(curY);
						
						if (mAdapter != null) {
							mAdapter.setChecked(mItemPositionToCheck, mCheckState, true);
						}
						
						int curItemPosition = mListView.pointToPosition(0, curY);
						
						if(curItemPosition != ListView.INVALID_POSITION) {
							mDirection = getDirection(curItemPosition);

							if (mAdapter != null) {
								// Fills rows skipped by a fast move: going from row 3 to row 7
								// sets rows 4, 5 and 6 here and row 7 later; going up from 7 to 3
								// sets rows 6, 5 and 4. Adjacent rows skip the loop.
								if (mDirection == OUT_OF_BORDER_DIRECTION.DOWN) {
									if (mItemPositionToCheck != (curItemPosition - 1)) {
										for (int i = (mItemPositionToCheck + 1) ; i<curItemPosition; i++) {
											mAdapter.setChecked(i, mCheckState, true);
										}
									}
								} else {
									if (mItemPositionToCheck != (curItemPosition + 1)) {
										for (int i = (mItemPositionToCheck - 1) ; i>curItemPosition; i--) {
											mAdapter.setChecked(i, mCheckState, true);
										}
									}
								}
							}

							mItemPositionToCheck = curItemPosition;
						}
					} else {
						// position stays in the same border
					}
				}
				method_result = true;
				break;

			default:
				method_result = true;
				break;
			}
		}else{
			// Scroll
			if(DEBUG) log("MotionEvent ["+event.getAction());
			if(DEBUG) log("ListView Area");
			
			// Every case outside the strip returns false and leaves the event to the list, except
			// a down when no fling is running.
			switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:
				if(DEBUG) log("MotionEvent.ACTION_DOWN["+mIsScrolling+"]");

				mStartItemPosition = ListView.INVALID_POSITION;
			
				//UX - 스크롤시 다른기능 막기위한 부분
				mScrollable = true;
				// A down with no fling running is consumed before the list sees it; during a fling
				// the case falls through into the move handling.
				if(mIsScrolling==false) return true;
				
			case MotionEvent.ACTION_MOVE:
				mDragable = false;

				if(mScrollable==false){ 
					if(DEBUG) log("MotionEvent.ACTION_CANCEL");
					//스크롤생성가능플래그인 mScrollable을 먹이는 부분
					event.setAction(MotionEvent.ACTION_CANCEL);
				}

				// A drag that drifts left out of the strip still marks its current row on each
				// move.
				if (mStartItemPosition != ListView.INVALID_POSITION && mAdapter != null) {
					mAdapter.setChecked(mItemPositionToCheck, mCheckState, true);
				}

				break;
			case MotionEvent.ACTION_UP:
				if(DEBUG) log("contentlist_motion_up");
				mDragable = false;
			
				mScrollable = true;
				break;
			default:
				method_result = false;
				break;
			}
		}
		//--CustomMultiCheckScroll
		return method_result;
	}
	
	/**
	 * Returns DOWN when the new row comes after the current one, and UP otherwise, including when
	 * they are equal.
	 */
	public OUT_OF_BORDER_DIRECTION getDirection(int curItemPosition) {
		int nGap = curItemPosition - mItemPositionToCheck;

		return (nGap > 0) ? OUT_OF_BORDER_DIRECTION.DOWN : OUT_OF_BORDER_DIRECTION.UP;
	}
	
	public void onChangedCheckState(int nPos, boolean bChecked) {
		setItemChecked(nPos, bChecked);
	}
	
	/**
	 * Mirrors a state into the ListView's own checked set, then refreshes the adapter and gives
	 * focus back to the list.
	 */
	protected void setItemChecked(int position, boolean value) {
		if(mListView != null) {
			if (DEBUG) log("setItemChecked[" + position + "]");
			mListView.setItemChecked(position, value);
			mAdapter.notifyDataSetChanged();
			mListView.requestFocus();
		}
	}
	/**
	 * The bounds are strict, so a y exactly on either edge counts as outside.
	 */
	public boolean isInBorder(int curY) {
		boolean ret = false;
		if( (mBorderTop < curY) && (curY < mBorderBottom) ){
			ret = true;
		}else{
			ret = false;
		}

		return ret;
	}

	/**
	 * Keeps the old band when no visible row lies at that height, such as below the last item,
	 * because getChildAt then returns null.
	 */
	public void changeBorder(int nY) {
		int nItemPos = mListView.pointToPosition(0, nY);
		
		View listItemView = mListView.getChildAt(nItemPos - mFirstVisiblePosition);
		if (listItemView != null) {
			setBorder(listItemView);
		}
	}
	
	/**
	 * Example: a row with top 200 and bottom 320 and a divider of 2 gives the band from 198 to
	 * 322.
	 */
	public void setBorder(View view) {
		if (view == null) return;
		
		int top = view.getTop();
		int bottom = view.getBottom();
		
		mBorderTop = top - mLayoutDividerSize;
		mBorderBottom = bottom + mLayoutDividerSize;
	}

	
	
	//listview event
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	/**
	 * Only a fling sets the flag; idle and finger-driven scrolling both clear it, so a strip down
	 * is ignored only mid-fling.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if( scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE &&
			(scrollState != AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) ){
			mIsScrolling = true;
		}else{
			mIsScrolling = false;
		}    
	} 
	
	private void log(String strMSG) {
		DMBUtil.dmbLog(TAG, strMSG);
	}	
}
