package com.almero.app.tdmb.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.almero.app.tdmb.Utils.DMBUtil;

public class DMBWdgImgLinearLayout extends FrameLayout {
	private static final boolean DEBUG = true;
	private static final String TAG = "ContentsLinearLayout";
	/**
	 * The reported visibility is this field, not the base view's. It starts as GONE without hiding
	 * the layout, and afterwards holds the last requested value.
	 */
	private int mVisibility;

	public DMBWdgImgLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mVisibility = View.GONE;
	}
	
	public DMBWdgImgLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		mVisibility = View.GONE;
	}
	
	@Override
	public int getVisibility() {
		return mVisibility;
	}

	// VISIBLE and INVISIBLE are applied to the children except SurfaceViews; GONE hides the layout itself, VISIBLE shows it again
	@Override
	public void setVisibility(int visibility) {
		if(DEBUG) log("setVisibility : " + visibility);
		mVisibility = visibility;
		switch(visibility) {
		case View.VISIBLE:
			super.setVisibility(visibility);
			setVisibilityChild(visibility);
			break;
		case View.INVISIBLE:
			setVisibilityChild(visibility);
			break;
		case View.GONE:
			// GONE and VISIBLE reach the base view. The INVISIBLE case updates only the
			// children.
			super.setVisibility(visibility);
			break;
		}
	}
	
	public void setVisibilityChild(int nVisibility) {
		int nChildCount = getChildCount();
		for (int i = 0; i < nChildCount; i++) {
			View v = getChildAt(i);
			// SurfaceViews keep their own visibility.
			if(v != null && !(v instanceof SurfaceView)) {
				if(DEBUG) log("setVisibilityChild : " + i);
				v.setVisibility(nVisibility);
			}
		}
	}
	private void log(String strMSG) {
		DMBUtil.dmbLog(TAG, strMSG);
	}
}
