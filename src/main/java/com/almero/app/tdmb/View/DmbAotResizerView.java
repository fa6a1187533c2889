/*
 * Turns drags on an image handle into resize calls on an OnResizeListener. DOWN calls
 * onResizeStart and stores the raw touch point as a datum, MOVE reports the offset from that
 * datum, and UP or CANCEL calls onResizeEnd and resets the datum to zero. With no listener set,
 * touches are not consumed.
 */
package com.almero.app.tdmb.View;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class DmbAotResizerView extends ImageView {
    
    private OnResizeListener mOnResizeListener;
    /**
     * Raw screen point that move offsets are measured from; it is updated on DOWN, on each
     * accepted resize, and reset on UP or CANCEL.
     */
    private float mDatumX = 0.0f;
    private float mDatumY = 0.0f;
    
    public interface OnResizeListener {
        /**
         * Return true when the delta was applied. The datum then moves to the current point, so
         * later deltas are relative to it. With false, the offset keeps growing from the old
         * datum.
         */
        public boolean onResize(float DeltaX, float DeltaY);
        public void onResizeStart();
        public void onResizeEnd();
    }
    
    public DmbAotResizerView(Context context) {
        super(context);
    }

    public DmbAotResizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DmbAotResizerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        setOnTouchListener(mTouchListener);
        setDatum(0.0f, 0.0f);
    }
    
    public void setOnResizeListener(OnResizeListener listener) {
        mOnResizeListener = listener;
    }

    /**
     * True sets alpha 0, fully transparent, and false sets 255. A drawable must already be set, or
     * getDrawable returns null.
     */
    public void setImageAlpha(boolean bTranslucent) {
        Drawable drawable = getDrawable();
        drawable.setAlpha(bTranslucent ? 0 : 255);
    }
    
    private void setDatum(float x, float y) {
        mDatumX = x;
        mDatumY = y;
    }

    private OnTouchListener mTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean result = true;
            if (mOnResizeListener != null) {
                // The action is compared unmasked, so pointer down and up events for extra fingers
                // fall into the default case.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        setPressed(false);
                        if (mOnResizeListener != null) {
                            mOnResizeListener.onResizeEnd();
                            setDatum(0.0f, 0.0f);
                        }
                        break;
                    case MotionEvent.ACTION_DOWN:
                        setPressed(true);
                        if (mOnResizeListener != null) {
                            mOnResizeListener.onResizeStart();
                            setDatum(event.getRawX(), event.getRawY());
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (mOnResizeListener != null) {
                            float dX = event.getRawX() - mDatumX;
                            float dY = event.getRawY() - mDatumY;
                            // Both offsets must be nonzero and share a sign. With datum (200,300),
                            // a move to (230,320) gives 30*20 = 600 and is sent, while (230,290)
                            // gives 30*-10 and is skipped.
                            if (dX * dY > 0) {
                                if (mOnResizeListener.onResize(dX, dY)) {
                                    setDatum(event.getRawX(), event.getRawY());
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
            } else {
                result = false;
            }
            return result;
        }
    };
}
