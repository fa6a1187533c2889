/*
 * A loading indicator: an ImageView that spins about its centre while visible and stops when
 * hidden or gone.
 */
package com.almero.app.tdmb.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

public class DmbAotLoadingImageView extends ImageView {

	private Animation mAnimation;
	
	public DmbAotLoadingImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		loadAnimation();
	}

	public DmbAotLoadingImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadAnimation();
	}

	public DmbAotLoadingImageView(Context context) {
		super(context);
		loadAnimation();
	}
	
	/**
	 * Builds the rotation only once; later calls leave the existing animation as it is.
	 */
	private void loadAnimation()
	{
		if (mAnimation == null)
		{
			// One full turn about the centre each second, repeating without end. The linear
			// interpolator keeps the speed constant.
			mAnimation = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			mAnimation.setDuration(1000L);
			mAnimation.setRepeatCount(Animation.INFINITE);
			mAnimation.setInterpolator(new LinearInterpolator());
			mAnimation.setFillAfter(true);
		}
	}

	@Override
	public void setVisibility(int visibility) 
	{
		// Acts only on a real change, so setting VISIBLE again does not restart the spin. Any
		// value other than VISIBLE clears the animation.
		if (getVisibility() != visibility)
		{
			if (visibility == View.VISIBLE)
			{
				// Makes sure mAnimation exists before it is used. Clearing first means the spin
				// starts again from zero degrees.
				loadAnimation();
				clearAnimation();
				startAnimation(mAnimation);
			}
			else
				clearAnimation();
		}
		
		super.setVisibility(visibility);
	}
	
	
}
