/*
 * Vertical gauge whose fill height stands for a step from 0 to mMax. setStep stores a step and
 * flags that the pixel height must be recomputed; drawstep, given a pixel offset, resizes the fill
 * from its current height, converts the new height back to a step and reports changes to the
 * listener.
 */
package com.almero.app.tdmb.View;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.almero.app.tdmb.R;
import com.almero.app.tdmb.Utils.DMBUtil;

public class DMBWdgScrollGauge extends LinearLayout {

	private View mGuage;
	private RelativeLayout mGuageBg;
	private ImageView mIcon;
	private int mMax = 15;
	private int mCurrentStep = 1;
	/**
	 * Pixel height of one step; until a setStep, drawstep keeps this initial value.
	 */
	private float mStep = 6;
	private boolean mIsStepChanged;

	private stepChangedListener mListener;

	public interface stepChangedListener {
		public void onStepChanged(int step);
	}

	public void setStepChangedListener(stepChangedListener l) {
		mListener = l;
	}

	public DMBWdgScrollGauge(Context context) {
		this(context, null);
	}

	public DMBWdgScrollGauge(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DMBWdgScrollGauge(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		LayoutInflater.from(context).inflate(R.layout.layout_scroll_guage,
				this);
		setOrientation(VERTICAL);
	}


	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mGuage = findViewById(R.id.gauge);
		mIcon = (ImageView) findViewById(R.id.gauge_icon);
		mGuageBg = (RelativeLayout) findViewById(R.id.gauge_bg);
		setWillNotDraw(false);
	}

	public void setIcon(Drawable drawable) {
		if (mIcon != null) {
			mIcon.setImageDrawable(drawable);
		}
	}

	public void setIconResource(int resourceId) {
		if (mIcon != null) {
			mIcon.setImageResource(resourceId);
		}
	}

	public void setMax(int max) {
		mMax = max;
	}

	/**
	 * Steps outside 0 to mMax are ignored; the fill is resized on the next drawstep, not here.
	 */
	public void setStep(int step) {
		if (step > mMax || step < 0) {
			return;
		}
		DMBUtil.dmbLog("STEP", "setStep[" + step + "] V[" + mGuage.getVisibility() + "]");

		mCurrentStep = step;
		mIsStepChanged = true;
	}
	
	public int getStep(){
		return mCurrentStep;
	}

	public void drawstep(int step) {

		// A background height of 0 means layout has not run yet, so there is no height to divide
		// into steps.
		if (mGuage== null || mGuageBg.getHeight() <= 0) {
			return;
		}

		if( step == 0 ) {
			return;
		}

		float baseHeight = mGuage.getHeight();
		if (mIsStepChanged) {
			// Pixel spacing between steps is the usable height divided into mMax gaps, so step
			// mMax fills it. For example, 300px with mMax 15 gives 20px per step.
			mStep = (float) (mGuageBg.getHeight() - mGuage.getPaddingTop() - mGuage.getPaddingBottom()) /mMax;
			baseHeight = (int) (mCurrentStep * mStep);
			DMBUtil.dmbLog("STEP", "Max[" + mMax + "] H["
					+ (mGuageBg.getHeight() - mGuage.getPaddingTop() - mGuage.getPaddingBottom()) + "] Step[" + mStep
					+ "] CS[" + mCurrentStep + "] baseHeight[" + baseHeight + "]");

			mIsStepChanged = false;
		}

		mGuage.setVisibility( step == 0 ? View.INVISIBLE : View.VISIBLE);
		// Half the offset is added, using integer division: an offset of 10 on a 100px fill gives
		// 105, and an offset of 1 adds nothing.
		int newStep = (int) ((step/2) + baseHeight);
		if (newStep < 0) {
			newStep = 0;
		}
		// MATCH_PARENT makes the gauge fill the whole background
		if (newStep >= mGuageBg.getHeight() - mGuage.getPaddingTop() - mGuage.getPaddingBottom()) {
			newStep = RelativeLayout.LayoutParams.MATCH_PARENT;
		}
		// Converts the height back to a step; a part step counts as the next one. For example,
		// 100/20 gives 5, and 105/20 truncates to 5 and the branch below adds 1 to give 6. A
		// MATCH_PARENT height maps to mMax and 0 maps to 0.
		int currentStep = (int) (newStep / mStep);

		if( newStep == RelativeLayout.LayoutParams.MATCH_PARENT ) {
			currentStep = mMax;
		} else if( newStep == 0 ) {
			currentStep = 0;
		} else if (newStep > currentStep * mStep) {
			currentStep += 1;
		}

		// mCurrentStep is updated and reported only when a listener is set.
		if (currentStep != mCurrentStep) {
			if (mListener != null) {
				DMBUtil.dmbLog("STEP", "step[" + currentStep + "]");
				mCurrentStep = currentStep;
				mListener.onStepChanged(mCurrentStep);
			}
		}

		// A new params object replaces the gauge's layout params, so any rules or margins it had
		// from XML are not kept.
		mGuage.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, newStep));

	}

}
