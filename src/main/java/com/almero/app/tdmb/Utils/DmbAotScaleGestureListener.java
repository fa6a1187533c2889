/*
 * Turns pinch gestures into step-by-step resize deltas for the resize listener. onScaleBegin
 * records the absolute horizontal and vertical span and signals the start. Each onScale reports
 * how far each span moved since the previous callback, then stores the new spans. onScaleEnd
 * signals the end. The two saved spans are the only state shared between callbacks, so each delta
 * is relative to the last event, not to the start of the gesture.
 */
package com.almero.app.tdmb.Utils;

import android.view.ScaleGestureDetector;

import com.almero.app.tdmb.View.DmbAotResizerView;

public class DmbAotScaleGestureListener extends
		ScaleGestureDetector.SimpleOnScaleGestureListener {
	private static final String TAG = "DmbAotScaleGestureListener";
	private static final boolean DEBUG = true;

	private DmbAotResizerView.OnResizeListener mOnResizeListener;
	private float mSavedSpanX = 0f;
	private float mSavedSpanY = 0f;

	public void setOnResizeListener(DmbAotResizerView.OnResizeListener l) {
		mOnResizeListener = l;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {

		float currentSpanX = Math.abs(detector.getCurrentSpanX());
		float currentSpanY = Math.abs(detector.getCurrentSpanY());
		log("onScale " + detector.getScaleFactor() + " " + currentSpanX + " "
				+ currentSpanY);
		if (mOnResizeListener != null) {
			// Example: a saved X span of 100 and a current span of 130 give a delta of 30; a
			// closing pinch gives negative deltas.
			mOnResizeListener.onResize(currentSpanX - mSavedSpanX,
					currentSpanY - mSavedSpanY);
		}
		mSavedSpanX = currentSpanX;
		mSavedSpanY = currentSpanY;
		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		float currentSpanX = Math.abs(detector.getCurrentSpanX());
		float currentSpanY = Math.abs(detector.getCurrentSpanY());
		log("onScaleBegin " + currentSpanX + " " + currentSpanY);
		if (mOnResizeListener != null) {
			mOnResizeListener.onResizeStart();
		}
		// Reseeding here keeps the first onScale delta of a new gesture from being measured
		// against the last span of the previous one.
		mSavedSpanX = currentSpanX;
		mSavedSpanY = currentSpanY;
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		log("onScaleEnd");
		if (mOnResizeListener != null) {
			mOnResizeListener.onResizeEnd();
		}
	}

	private void log(String strMSG) {
		if (DEBUG) {
			DMBUtil.dmbLog(TAG, strMSG);
		}
	}
}
