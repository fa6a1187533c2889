/*
 * Header bar with two tabs, channel list and contents, and a delete-mode bar that a ViewFlipper
 * shows in their place. Clicks are passed to an OnTabHeaderClickListener rather than acted on
 * here, and setTabIndex only changes which tab is drawn as selected. The delete-mode views come
 * from a ViewStub; until its inflate callback finds them, the count text and enabled state skip
 * them.
 */
package com.almero.app.tdmb.View;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.almero.app.tdmb.R;
import com.almero.app.tdmb.Utils.DMBUtil;

public class DMBWdgTabHeader extends DMBFrameLayout implements View.OnClickListener,View.OnLongClickListener {

	public interface OnTabHeaderClickListener {
		public void onTabClick(int tabIndex);
		public void onDeleteMenu();
		public void onDeleteCancel();
	}

	private static final String TAG = "DMBWdgTabHeader";
	private static final boolean DEBUG = true;

	/**
	 * Child indexes of the ViewFlipper: 0 shows the tabs, 1 the delete-mode bar.
	 */
	public static final int TAB_CONTENT_NORMAL = 0;
	public static final int TAB_CONTENT_DELETEMODE = 1;

	public static final int TOAST_OFFSET_Y = 66;

	public static final int TAB_INDEX_CHLIST = 0;
	public static final int TAB_INDEX_CONTENTS = 1;

	public static final int TAB_DELETE_CACNEL = 3;
	public static final int TAB_DELETE_DONE = 4;
	public static final int TAB_DELETE_MENU = 5;


	private ViewFlipper mViewFlipper;
	private DMBWdgTextView mTabChannel;
	private DMBWdgTextView mTabContents;
	private ViewStub mViewStubDeleteMode;
	private DMBWdgTextView mSelectedCount;
	private DMBWdgButton mButtonDeleteCancel;

	private OnTabHeaderClickListener mTabHeaderClickListener;

	/**
	 * Starts at -1 so the channel-tab selection in onFinishInflate is not ignored as a repeat.
	 */
	private int mCurrentTabIndex = -1;
	private boolean mIsTabLocked;


	public DMBWdgTabHeader(Context context) {
		this(context,null);
	}
	
	public DMBWdgTabHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.layout_header, this);
	}
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		mViewFlipper = (ViewFlipper) findViewById(R.id.tab_viewflipper);
		mTabChannel = (DMBWdgTextView) findViewById(R.id.tab_chlist);
		mTabContents = (DMBWdgTextView) findViewById(R.id.tab_filelist);
		mViewStubDeleteMode = (ViewStub) findViewById(R.id.dmb_deletemode_stub);

		mTabChannel.setOnClickListener(this);
		mTabContents.setOnClickListener(this);
		mViewStubDeleteMode.setOnInflateListener(mViewStubDeleteModeListener);

		setTabIndex(TAB_INDEX_CHLIST);

	}

	public void setOnTabHeaderClickListener(OnTabHeaderClickListener l) {
		mTabHeaderClickListener = l;
	}

	/**
	 * Ignored when nIdx is already current or the tab is locked. Any other index changes no
	 * selection but is still stored as current.
	 */
	public void setTabIndex(int nIdx) {
		if( mCurrentTabIndex == nIdx ) {
			logE("tabselected : selected same tab");
			return;
		}

		if( mIsTabLocked ) {
			log("Tab locked");
			return;
		}

		switch(nIdx) {
		case TAB_INDEX_CHLIST:
			mTabChannel.setSelected(true);
			mTabContents.setSelected(false);
			break;
		case TAB_INDEX_CONTENTS:
			mTabChannel.setSelected(false);
			mTabContents.setSelected(true);
			break;
		}

		mCurrentTabIndex = nIdx;
	}

	/**
	 * Does nothing until the delete-mode stub is inflated and mSelectedCount found.
	 */
	private void setSelectedString(int nSelected) {
		String strSelected = getContext().getString(R.string.tkn_selented_n);
		if( strSelected != null && mSelectedCount != null ) {
			mSelectedCount.setText(String.format(strSelected,nSelected));
		}
	}

	/**
	 * Wires the cancel button and count text to onClick and copies the header's enabled state to
	 * them, because setEnabled skipped them while they did not exist.
	 */
	private ViewStub.OnInflateListener mViewStubDeleteModeListener = new ViewStub.OnInflateListener() {

		@Override
		public void onInflate(ViewStub stub, View inflated) {
			if( mViewFlipper != null ) {
				mViewFlipper.setDisplayedChild(TAB_CONTENT_DELETEMODE);
			}

			mButtonDeleteCancel = (DMBWdgButton) DMBWdgTabHeader.this.findViewById(R.id.cancel_delmode);
			mSelectedCount = (DMBWdgTextView) DMBWdgTabHeader.this.findViewById(R.id.selector_textview);

			if( mButtonDeleteCancel != null && mSelectedCount != null ) {
				mButtonDeleteCancel.setOnClickListener(DMBWdgTabHeader.this);
				mSelectedCount.setOnClickListener(DMBWdgTabHeader.this);
				mSelectedCount.setSoundEffectsEnabled(false);

				mButtonDeleteCancel.setEnabled(isEnabled());
				mSelectedCount.setEnabled(isEnabled());
			}

		}
	};

	/**
	 * Switches the flipper and resets the count to 0, but does not inflate the stub.
	 */
	public void setDeleteMode(boolean bOn) {
		int nDisplayChild = bOn?TAB_CONTENT_DELETEMODE:TAB_CONTENT_NORMAL;
		if( mViewFlipper != null ) {
			mViewFlipper.setDisplayedChild(nDisplayChild);
		}

		setSelectedString(0);
	}

	/**
	 * totalCount is only logged; the count shows only in delete mode.
	 */
	public void updateCheckedItemCount(int totalCount, int selectedCount) {
		log("updateCheckedItemCount T: "+totalCount);
		log("updateCheckedItemCount S: "+selectedCount);
		if( mViewFlipper != null && isDeleteMode() ) {
			setSelectedString(selectedCount);
		}
	}

	/**
	 * The listener is called without a null check, so it must be set first.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.tab_chlist:
			mTabHeaderClickListener.onTabClick(TAB_INDEX_CHLIST);
			break;
		case R.id.tab_filelist:
			mTabHeaderClickListener.onTabClick(TAB_INDEX_CONTENTS);
			break;
		case R.id.selector_textview:
			mTabHeaderClickListener.onDeleteMenu();
			break;
		case R.id.cancel_delmode:
			mTabHeaderClickListener.onDeleteCancel();
			break;
		}
	}

	@Override
	public boolean onLongClick(View v) {
		View inflate = inflate(getContext(), R.layout.dmb_toast_layout, null);
		TextView tv = (TextView) inflate.findViewById(R.id.toast_message);
		tv.setText(R.string.tkn_delete);
		
		Toast toast = new Toast(getContext());
		toast.setView(inflate);
		toast.setDuration(Toast.LENGTH_SHORT);
		Rect viewRect = new Rect();
		v.getGlobalVisibleRect(viewRect);
		
		// The toast sits at top right, moved in by half the view's width and down to its visible
		// bottom; a 200px-wide view ending at y 150 gives offsets 100 and 150.
		int offsetX = (v.getRight() - v.getLeft()) / 2;
		
		int offsetY = viewRect.bottom;
		toast.setGravity(Gravity.RIGHT | Gravity.TOP, offsetX, offsetY);
		
		toast.show();
		return true;
	}

	@Override
	public void onWindowSizeChanged(int w, int h) {

	}

	@Override
	public void setEnabled(boolean enabled) {

		mTabChannel.setEnabled(enabled);
		mTabContents.setEnabled(enabled);

		if( mButtonDeleteCancel != null && mSelectedCount != null ) {
			mButtonDeleteCancel.setEnabled(enabled);
			mSelectedCount.setEnabled(enabled);
			super.setEnabled(enabled);
		} else {
			logE("Delete mode button not inited");
			super.setEnabled(enabled);
		}


	}

	@Override
	public void setLocalPlayerDone(boolean bEnable) {

	}

	@Override
	public void setLocalPlayerPause(boolean bEnable) {

	}

	@Override
	public void setLocalPlayerStart(boolean bEnable) {

	}

	@Override
	public void setLocalPlayerReady(boolean isEnable) {

	}

	@Override
	public void setLocalPlayerStart(int recType) {

	}

	@Override
	public void setAirPlayerStart(boolean isRadio) {

	}

	/**
	 * While locked, setTabIndex ignores every call; clicks still reach the listener.
	 */
	public void lockTab(boolean lock) {
		mIsTabLocked = lock;
	}

	/**
	 * Requires mViewFlipper, found in onFinishInflate.
	 */
	public boolean isDeleteMode() {
		return (mViewFlipper.getDisplayedChild() == TAB_CONTENT_DELETEMODE)?true:false;
	}

	@Override
	public void setViewStateNone() {}

	@Override
	public void setScanningStart() {
		
	}

	private void log(String strMSG) {
		if(DEBUG) {
			DMBUtil.dmbLog(TAG,strMSG);
		}
	}

	private void logE(String strMSG) {
		if(DEBUG) {
			DMBUtil.dmbErrorLog(TAG,strMSG);
		}
	}

	@Override
	public void onRecordStateChanged(boolean isRecording) {
		
	}
}
