/*
 * Shows scan progress as a row of image cells added in onFinishInflate. There are 21 cells and the
 * mini-window background when the isMiniWindow attribute is set, and 29 cells with the full
 * background otherwise; the cells cycle through four drawables. setProgress reveals cells up to
 * the given percentage and never hides any. Cells are hidden again only when the view becomes
 * invisible or gone.
 */
package com.almero.app.tdmb.View;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.almero.app.tdmb.R;

public class DMBScanProgressImageView extends LinearLayout {
	private final static int AOT_MAX_COUNT = 21;
	private final static int APP_MAX_COUNT = 29;
	private Drawable[] mProgressDrawable = new Drawable[4];
	private boolean mIsMiniWindow = false;
	private int mMaxCount = 0;

	/**
	 * This constructor skips init, so the attribute is never read and the full-size layout is
	 * used.
	 */
	public DMBScanProgressImageView(Context context) {
		super(context);
	}

	public DMBScanProgressImageView(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(attrs, 0);
	}

	public DMBScanProgressImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);

		init(attrs, defStyle);
	}

	private void init(AttributeSet attrs, int defStyle) {
		// Load attributes
		final TypedArray a = getContext().obtainStyledAttributes(
				attrs, R.styleable.DMBScanProgressImageView);
		mIsMiniWindow = a.getBoolean(R.styleable.DMBScanProgressImageView_isMiniWindow, false);
		a.recycle();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		mProgressDrawable[0] = getResources().getDrawable(R.drawable.tdmb_search_no1);
		mProgressDrawable[1] = getResources().getDrawable(R.drawable.tdmb_search_no2);
		mProgressDrawable[2] = getResources().getDrawable(R.drawable.tdmb_search_no3);
		mProgressDrawable[3] = getResources().getDrawable(R.drawable.tdmb_search_no4);

		mMaxCount = APP_MAX_COUNT;
		int nBGId = R.drawable.tdmb_ch_search_bg;
		if(mIsMiniWindow) {
			mMaxCount = AOT_MAX_COUNT;
			nBGId = R.drawable.aot_dmb_ch_search_bg;
		}

		setBackgroundResource(nBGId);

		for(int i = 0 ; i < mMaxCount ; i++) {
			ImageView imageView = new ImageView(getContext());
			// i % 4 cycles through the four drawables; for example, cell 5 gets the second one.
			imageView.setImageDrawable(mProgressDrawable[i % 4]);
			imageView.setVisibility(View.INVISIBLE);
			imageView.setScaleType(ImageView.ScaleType.CENTER);
			this.addView(imageView);
		}
	}

	public void setProgress(int value) {
		// Zero, or a lower value than before, hides nothing; only resetProgress makes cells
		// invisible again.
		if(value != 0) {
			int progress = 0;
			float nValue = (float)value;
			// Example: a value of 50 with 29 cells gives (int)(0.5 * 29) = 14, and the loop shows
			// cells 0 through 14, fifteen in all. A value of 100 gives 29, one past the last cell,
			// and getChildAt returns null for that index.
			progress = (int)((nValue / 100.0) * mMaxCount);

			for(int i = 0 ; i <= progress ; i++) {
				View child = this.getChildAt(i);
				if(child != null) {
					child.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	private void resetProgress(){
		for(int i=0; i < mMaxCount ; i++) {
			View child = this.getChildAt(i);
			if(child != null) {
				child.setVisibility(View.INVISIBLE);
			}
		}
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);

		// Clearing the cells here means progress starts again from no visible cells the next time
		// the view is shown.
		if(visibility == View.INVISIBLE || visibility == View.GONE){
			resetProgress();
		}
	}
}
