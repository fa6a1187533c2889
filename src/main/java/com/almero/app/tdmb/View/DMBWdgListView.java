/*
 * A ListView that routes its touch handling by choice mode. Single mode keeps a listener that
 * clears a stuck pressed row. Multiple mode, when a DMBContentsAdapter is set, hands touch, scroll
 * and check-change events to a DMBMultiCheckFileListener made in setAdapter, so setAdapter must
 * come before setChoiceMode for multiple mode to take effect. The list also skips section rows
 * when checking, forwards item clicks through itself, retries setEmptyView later when the list
 * refuses it, and returns only the positions that are checked.
 */
package com.almero.app.tdmb.View;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.almero.app.tdmb.DataType.DMBContent;
import com.almero.app.tdmb.Utils.DMBMultiCheckFileListener;
import com.almero.app.tdmb.Utils.DMBUtil;
import com.almero.app.tdmb.adapter.DMBChannelAdapter;
import com.almero.app.tdmb.adapter.DMBContentsAdapter;

public class DMBWdgListView extends ListView implements AdapterView.OnItemClickListener {
	private static final boolean DEBUG = true;
	private static final String TAG = "DMBWdgListView";
	private OnItemClickListener mOnItemClickListener;
	private ListAdapter mAdapter;
	private DMBMultiCheckFileListener mMutiCheckFileListener;
	private View mTouchedDownView;
	private boolean mTouchFlag;

	public DMBWdgListView(Context context) {
		super(context);
		initListView(context);
	}

	public DMBWdgListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initListView(context);
	}

	public DMBWdgListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initListView(context);
	}

	private void initListView(Context context) {
		// The listener field is set by its initializer before any constructor body runs, so it is
		// not null here.
		setOnTouchListener(mSingleChoiceTouchListener);
		setSoundEffectsEnabled(false);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		mAdapter = adapter;
		if (mAdapter instanceof DMBContentsAdapter) {
			mMutiCheckFileListener = new DMBMultiCheckFileListener(getContext(), this, (DMBContentsAdapter)mAdapter);
		}
		super.setAdapter(adapter);
	}

	@Override
	public void setChoiceMode(int choiceMode) {
		// The adapter is told the mode first. Multiple mode wires in the multi-check listener only
		// while a content adapter is set; otherwise the current touch listener stays.
		if (mAdapter instanceof DMBContentsAdapter) {
			((DMBContentsAdapter)mAdapter).setChoiceMode(choiceMode);
		}

		if (choiceMode == ListView.CHOICE_MODE_SINGLE) {
			setOnTouchListener(mSingleChoiceTouchListener);
		} else if (choiceMode == ListView.CHOICE_MODE_MULTIPLE) {
			if (mMutiCheckFileListener != null && mAdapter instanceof DMBContentsAdapter)  {
				setOnTouchListener(mMutiCheckFileListener);
				setOnScrollListener(mMutiCheckFileListener);
				((DMBContentsAdapter)mAdapter).setOnChangedCheckStateListener(mMutiCheckFileListener);
				((DMBContentsAdapter)mAdapter).setListCheckItem(mAdapter.getCount());
			}
		}
		super.setChoiceMode(choiceMode);
	}

	@Override
	public void setOnItemClickListener(OnItemClickListener listener) {
		mOnItemClickListener = listener;
		// The list always reports clicks to this view, which passes them to the stored listener,
		// if any.
		super.setOnItemClickListener(this);
	}

	@Override
	public void setEnabled(boolean enabled) {
		Adapter adpater = getAdapter();
		if(adpater instanceof DMBChannelAdapter) {
			((DMBChannelAdapter) adpater).setEnabled(enabled);
		}
		super.setEnabled(enabled);
	}

	public void setAllChildEnable(ViewGroup vRoot, boolean bEnable){
		// Every descendant of vRoot, at any depth, gets the same enabled state; vRoot itself is
		// left unchanged.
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

	// Clears the pressed state of the last touched row when the touch is released outside any row
	private OnTouchListener mSingleChoiceTouchListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int position; 
			float x = event.getX();
			float y = event.getY();
	        position = pointToPosition((int)x, (int)y);
	        if( position == INVALID_POSITION ) {
	        	if(event.getAction() == MotionEvent.ACTION_UP) {
	        		if (mTouchedDownView != null) {
	        			if(DEBUG) log("set pressed false");
	        			mTouchedDownView.setPressed(false);
	        		}
	        	}
	        } else {
	        	// Maps the adapter position to a child index, e.g. first visible 10 and position
	        	// 12 give child 2; this runs on any event over a row, not only on down.
	        	mTouchedDownView = getChildAt(position - getFirstVisiblePosition());
	        }

	        // Returning false lets the list go on to handle the event normally.
	        return false;
		}
	};
	
	// Outside multiple choice mode, up and move events are consumed unless a down event started the gesture
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(getChoiceMode() == CHOICE_MODE_MULTIPLE) {
			if(DEBUG) log("listview onTouchEvent");
			return super.onTouchEvent(event);
		}

		switch(event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mTouchFlag = true;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_MOVE:
			// Example: a move or up with no down since the last up or cancel is consumed here and
			// never reaches the list.
			if(!mTouchFlag) return true;
			if(event.getAction() != MotionEvent.ACTION_MOVE) mTouchFlag= false;
			break;
		case MotionEvent.ACTION_CANCEL:
			mTouchFlag = false;
			break;
		}
		return super.onTouchEvent(event);
	}
	
	@Override
	public void setItemChecked(int position, boolean value) {
		boolean isSection = false;
		// A position outside 0..count-1, or no adapter at all, changes nothing.
		if (mAdapter != null && position < mAdapter.getCount() && position >= 0) {
			Object element = mAdapter.getItem(position);
			if (element instanceof DMBContent) {
				DMBContent item = (DMBContent) element;
				isSection = item.isSection();
			}

			if (!isSection) {
				super.setItemChecked(position, value);
			}
		}
	}

	private void log(String strMSG) {
		DMBUtil.dmbLog(TAG, strMSG);
	}

	@Override
	public void setEmptyView(View v) {
		try {
			// Clearing with null first hides the current empty view so it does not stay on screen.
			if (null == v && getEmptyView() != null) {
				getEmptyView().setVisibility(View.GONE);
			}
			super.setEmptyView(v);
		} catch(IllegalStateException e) {
			final View waitDelView = v;
			// If the list throws IllegalStateException, the same steps run again later on the UI
			// thread via post.
			post(new Runnable() {

				@Override
				public void run() {
					if (null == waitDelView && getEmptyView() != null) {
						getEmptyView().setVisibility(View.GONE);
					}
					DMBWdgListView.super.setEmptyView(waitDelView);
				}
			});
		}
	}

	public SparseBooleanArray getCheckedItemsList() {
		// A clone is edited so the list's own check state is untouched; walking backward keeps
		// indexes valid while entries are deleted, e.g. {2:true, 5:false} becomes {2:true}.
		SparseBooleanArray checkedItems = getCheckedItemPositions().clone();
		for(int i=checkedItems.size()-1; i>=0; i--) {
			if(!checkedItems.valueAt(i)) checkedItems.delete(checkedItems.keyAt(i));
		}
		return checkedItems;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (mOnItemClickListener != null) {
			mOnItemClickListener.onItemClick(parent, view, position, id);
		}
	}
}
