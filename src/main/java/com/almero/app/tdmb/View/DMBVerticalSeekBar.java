/*
 * A SeekBar shown vertically with its top as the maximum: sizes and measure specs are swapped and
 * the canvas is rotated, while touch and D-pad up/down set the progress through
 * setProgressAndThumb. That method picks one of three thumb images for the minimum, maximum or
 * in-between state and makes the base bar re-place its thumb. It then reports a user change when
 * the value differs from the last one it recorded. The change listener is held here rather than
 * given to SeekBar, so callbacks come from this class's own calls.
 */
package com.almero.app.tdmb.View;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.almero.app.tdmb.R;

public class DMBVerticalSeekBar extends SeekBar {
    private int lastProgress= 0;
    private OnSeekBarChangeListener mOnChangeListener;

    public DMBVerticalSeekBar(Context context) {
        super(context);
    }

    public DMBVerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DMBVerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // Width and height are swapped because the bar is drawn rotated
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Measuring with the specs swapped and then swapping the result gives the base bar a
        // horizontal layout that fits the vertical space.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);

        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas c) {

        c.rotate(-90);
        // After the -90 degree turn the drawing lies above the view; shifting by the height brings
        // it back inside, with the bar's start at the bottom.
        c.translate(-getHeight(), 0);
        super.onDraw(c);

    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener onChangeListener) {
        mOnChangeListener = onChangeListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret = false;
        // A disabled bar reports the event as unhandled; every other event is consumed, whatever
        // its action.
        if(!isEnabled()) return ret;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if(mOnChangeListener != null)
                    mOnChangeListener.onStartTrackingTouch(this);
                setPressed(true);
                setSelected(true);
                moveByTouch(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if(hasWindowFocus()) {
                    // The base class sees the move first, then moveByTouch replaces its progress
                    // with the vertical mapping.
                    super.onTouchEvent(event);
                    moveByTouch(event);
                    setPressed(true);
                    setSelected(true);
                }
                break;
            case MotionEvent.ACTION_UP:
                if(mOnChangeListener != null)
                    mOnChangeListener.onStopTrackingTouch(this);
                setPressed(false);
                setSelected(false);
                break;
            case MotionEvent.ACTION_CANCEL:	{
                if(mOnChangeListener != null)
                    mOnChangeListener.onStopTrackingTouch(this);
                super.onTouchEvent(event);
                setPressed(false);
                setSelected(false);
                break;
            }
        }

        ret = true;

        return ret;
    }

    // Top of the bar is the maximum, bottom is zero
    private void moveByTouch(MotionEvent event) {

        // Example with max 100 and height 200: a touch at y 50 gives 100 - 25 = 75; touches above
        // the top or below the bottom fall outside 0..max and are clamped next.
        int newProgress = getMax() - (int) (getMax() * event.getY() / getHeight());
        if (newProgress < 0) newProgress = 0;
        if (newProgress > getMax()) newProgress = getMax();
        setProgressAndThumb(newProgress);
    }

    public synchronized void setProgressAndThumb(int progress) {
    	// setProgress already notifies the listener with fromUser false; the call further down
    	// adds a second, user notification when the value changed.
    	setProgress(progress);

    	if(progress == 0)
    		setThumb(mContext.getResources().getDrawable(R.drawable.seekbar_thumb_min));
    	else if(progress == getMax())
    		setThumb(mContext.getResources().getDrawable(R.drawable.seekbar_thumb_max));
    	else
    		setThumb(mContext.getResources().getDrawable(R.drawable.seekbar_thumb_progress));

        // Replaying the current size makes the base bar place the new thumb at the new progress.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
        if(progress != lastProgress) {

            lastProgress = progress;

            if(mOnChangeListener != null)
            	mOnChangeListener.onProgressChanged(this, progress, true);
        }
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean ret = true;
        switch(event.getKeyCode()) {
            // Left and right are consumed with no change; up and down move one step on key down
            // only, and their key-up events are still consumed.
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                if(event.getAction() == KeyEvent.ACTION_DOWN) {
                    if(getProgress() < getMax()) {
                        setProgressAndThumb(getProgress() + 1);
                    }
                }
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if(event.getAction() == KeyEvent.ACTION_DOWN) {
                    if(getProgress() > 0) {
                        setProgressAndThumb(getProgress() - 1);
                    }
                }
                break;
            default:
                ret = super.dispatchKeyEvent(event);
                break;
        }
        return ret;
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        if(mOnChangeListener != null)
            mOnChangeListener.onProgressChanged(this, progress, false);
    }

    public synchronized void setMaximum(int maximum) {
        setMax(maximum);
    }

    public synchronized int getMaximum() {
        return getMax();
    }
}
