/*
 * A LinearLayout showing one image that spins endlessly while loading. The image is inflated into
 * the view at construction and found again after XML inflation, where the spin is first attached.
 * startLoadingAnimation and stopLoadingAnimation replace or clear the spin, and changeLoadingView
 * swaps the image between them. The animation callbacks and logging do nothing.
 */
package com.almero.app.tdmb.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.almero.app.tdmb.R;

public class DMBWdgLoadingView extends LinearLayout implements Animation.AnimationListener {
	private static final boolean DEBUG = false;
	private static final String TAG = "DMBWdgLoadingView";

	private ImageView mLoadingView;
	private int mLoadingImageResourceId;

	public DMBWdgLoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Tracks the image now shown so changeLoadingView can skip a request for the same one.
		mLoadingImageResourceId = R.drawable.pt_spinner_white_76_dark;
		initView(context);
	}

	public DMBWdgLoadingView(Context context) {
		this(context, null);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if(DEBUG) log("onSizeChanged : w - " + w +  "   h - " + h);
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int MyWidth = View.MeasureSpec.getSize(widthMeasureSpec);
		int MyHeight = View.MeasureSpec.getSize(heightMeasureSpec);
		if(DEBUG) log("onSizeChanged : w - " + MyWidth +  "   h - " + MyHeight);
		// The sizes are read only for logging; measuring is left to the base layout.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	private void log(String strMSG) {
	}

	private void initView(Context context) {
		// With this view as root, the inflated children are attached right away, so the image is
		// found here whether or not the view itself comes from XML.
		mLoadingView = (ImageView) inflate(getContext(), R.layout.loading_img, this).findViewById(R.id.loading_anim_view);
	}

	@Override
	protected void onFinishInflate() {
		// This runs only when the view is inflated from XML.
		mLoadingView = (ImageView) findViewById(R.id.loading_anim_view);
		mLoadingView.setAnimation(getLoadingAnim());
	}

	// Endless spin around the image center, one turn per second
	private Animation getLoadingAnim() {
        RotateAnimation rAnim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f , Animation.RELATIVE_TO_SELF, 0.5f);
        rAnim.setFillAfter(true);
        rAnim.setDuration(1000);
        rAnim.setRepeatCount(Animation.INFINITE);
        // A linear rate keeps the speed even, so each repeat joins the last with no slowdown.
        rAnim.setInterpolator(new LinearInterpolator());
        rAnim.setAnimationListener(this);
        return rAnim;
	}

	public void changeLoadingView(int resId) {
		// A request for the image already shown does nothing, including the initial spinner.
		if(mLoadingImageResourceId != resId) {
			stopLoadingAnimation();
			mLoadingView.setImageResource(resId);
			mLoadingImageResourceId = resId;
			startLoadingAnimation();
		}
	}

	public void startLoadingAnimation() {
		if(DEBUG) log("StartAnimation");
		// Clearing first drops any running spin, and a new animation object is built on each
		// start.
		mLoadingView.clearAnimation();
		mLoadingView.startAnimation(getLoadingAnim());
	}

	public void stopLoadingAnimation() {
		// The null check lets stop run even if the image view was not found.
		if(mLoadingView != null){
			if(DEBUG) log("StopAnimation");
			mLoadingView.clearAnimation();
		}
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		if(DEBUG) log("onAnimationEnd");
	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	@Override
	public void onAnimationStart(Animation animation) {

	}
}
