/*
 * Shows a recording indicator with elapsed time and a weak-signal icon. onRecordStateChanged(true)
 * saves the start time, resets the counters and starts a runnable that writes the elapsed time as
 * HH:MM:SS each second while the view is visible; false stops that runnable. setWeakField and
 * setOutofWeakField add the time spent outside a weak field to mRecordTime, and
 * getRecordTimeInPlay reports it. setVisibility is overridden to fade in or out. The view is
 * disabled during each fade and restored to the last setEnabled value when the fade ends. Each
 * visibility change re-applies the orientation layout, showing the divider and label only in
 * landscape.
 */
package com.almero.app.tdmb.View;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.almero.app.tdmb.R;
import com.almero.app.tdmb.Utils.DMBUtil;

public class Layout_Recording extends DMBFrameLayout implements Animation.AnimationListener{
	private static final String TAG = "DMBLayout_Recording";
	private static final boolean DEBUG = true;

    private ImageView mRssiIcon;
    private ImageView mRssi;
    private ImageView mDivider;
    private DMBWdgTextView mRecordingText;
    private DMBWdgTextView mRecTimeText;

    /**
     * Wall-clock time in milliseconds when recording started.
     */
    private long mRecordStartedTime;
    /**
     * When the signal last left a weak field; zero until that first happens and again after each
     * setWeakField.
     */
    private long mOutofWeakFieldTime;
    /**
     * Sum of the good-signal intervals closed so far by setWeakField, in milliseconds.
     */
    private long mRecordTime;

    private Animation mAnimationShow;
    private Animation mAnimationHide;

    private boolean     mIsRunningAnimation = false;
    /**
     * The enabled state last requested through setEnabled, restored when an animation ends.
     */
    private boolean     mIsEnabled = true;

    /**
     * Reschedules itself every second until removed, and updates the text only while visible. For
     * example, 3725 elapsed seconds display as 01:02:05.
     */
    private Runnable mRecordTimeRunnable = new Runnable() {
        public void run() {
        	if (getVisibility() == View.VISIBLE) {
            	log("Rec time : " + (System.currentTimeMillis()-mRecordStartedTime));
        		long nElapsedTime = (long) ((System.currentTimeMillis()-mRecordStartedTime)/(double)1000);
            	mRecTimeText.setText(
    					new StringBuilder()
                		.append(String.format("%02d", nElapsedTime / 3600)).append(":")
                		.append(String.format("%02d", (nElapsedTime / 60) % 60)).append(":")
                		.append(String.format("%02d", nElapsedTime % 60))
                		.toString()
            			);
        	}
        	
       		postDelayed(this, 1000);
        }
    };

    public Layout_Recording(Context context) {
        this(context, null);
    }

    public Layout_Recording(Context context, AttributeSet attrs) {
        super(context, attrs);

        initRec(context);
    }

    public boolean isRunAnimation() {
        return mIsRunningAnimation;
    }

    private void initRec(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_recording, this);

        mRssiIcon = (ImageView) findViewById(R.id.rssi_icon_weak_recording);
        mRssi = (ImageView) findViewById(R.id.rssi_null_weak_recording);

        mRecordingText = (DMBWdgTextView) findViewById(R.id.recordtext);
        mRecTimeText = (DMBWdgTextView) findViewById(R.id.recordtime);
        mDivider = (ImageView) findViewById(R.id.rec_divider);

        mAnimationShow = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
        mAnimationShow.setAnimationListener(this);
        mAnimationHide = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
        mAnimationHide.setAnimationListener(this);
    }

    private void log(String strMSG) {
		DMBUtil.dmbLog(TAG, strMSG);
	}
    
    public long getRecTime() {
        // Returns -1 when the indicator is not visible.
        long ret = -1;
        
        if(getVisibility() == View.VISIBLE ) {
            ret = System.currentTimeMillis()-mRecordStartedTime;
        }
   
        return ret;
    }

  
    /**
     * Closes the current good-signal interval, which starts at the recording start the first time
     * and at the last recovery after that. For example, going weak at 10 s adds 10000 ms;
     * recovering at 15 s and going weak at 20 s adds 5000 ms, for a total of 15000.
     */
    public void setWeakField() {
        if(getVisibility() == View.VISIBLE ) {
            long nStartTime = mRecordStartedTime;
            
            if(mOutofWeakFieldTime != 0) {
                nStartTime= mOutofWeakFieldTime;
            }
            
            long sumTime = System.currentTimeMillis() - nStartTime;
            mRecordTime = mRecordTime + sumTime;
            mOutofWeakFieldTime = 0;
            DMBUtil.dmbLog("RECTIME", "setWeakField["+mRecordTime+"]");
        }
    }

    public void setOutofWeakField() {
        if(getVisibility() == View.VISIBLE ) {
            mOutofWeakFieldTime = System.currentTimeMillis();
            DMBUtil.dmbLog("RECTIME", "setOutofWeakField["+mOutofWeakFieldTime+"]");
        }
    }

    public long getRecStartTime() {
        return mRecordStartedTime;
    }

    /**
     * Three cases. With nothing accumulated yet it returns the full elapsed time. After a recovery
     * it returns the accumulated time plus the time since recovery; for example, 15000 plus 5000
     * ms when recovery was at 25 s and the call comes at 30 s. While in a weak field it returns
     * the accumulated time only.
     */
    public long getRecordTimeInPlay() {

        long ret = 0;

        if(mRecordTime <=0) {
            double FLOAT_SECOND = 1000;
            DMBUtil.dmbLog("RECTIME", "getRecordTimeInPlay 1["+(System.currentTimeMillis()-mRecordStartedTime)/FLOAT_SECOND+"]");
            ret = System.currentTimeMillis()-mRecordStartedTime;
        } else {
            if( mOutofWeakFieldTime > 0 ) {
                double FLOAT_SECOND = 1000;
                DMBUtil.dmbLog("RECTIME", "getRecordTimeInPlay 2["+(mRecordTime + (System.currentTimeMillis()-mOutofWeakFieldTime))/FLOAT_SECOND+"]");
                ret = mRecordTime + (System.currentTimeMillis()-mOutofWeakFieldTime);
            } else {
                 DMBUtil.dmbLog("RECTIME", "getRecordTimeInPlay3["+mRecordTime+"]");
                ret = mRecordTime;
            }
        }
        
        return ret;
    }
    
	public void setRectTimeVisibility(boolean bVisibility) {
		log("setRectTimeVisibility : " + bVisibility);
		if (mDivider != null && mRecTimeText != null) {
			int nVisibility = View.GONE;
			if (bVisibility)
				nVisibility = View.VISIBLE;
			
			if (mRecTimeText != null) {
				LinearLayout.LayoutParams LP = (LinearLayout.LayoutParams) mRecTimeText.getLayoutParams();
				// The left margin is 0 dp when the labels show (landscape) and 8 dp otherwise. The
				// params object is changed in place.
				LP.leftMargin = ((bVisibility) ? DMBUtil.getDensityPixel(getContext(), 0.0f) : DMBUtil.getDensityPixel(getContext(), 8.0f));
			}
			
			mDivider.setVisibility(nVisibility);
			mRecordingText.setVisibility(nVisibility);
		}
	}
	
	public void setVisibilityOnWeakFiled(boolean bVisibility) {
		log("setRectTimeVisibility : " + bVisibility);
		// INVISIBLE rather than GONE, so the icons keep their space.
		int visibility = View.INVISIBLE;
		if (bVisibility)
			visibility = View.VISIBLE;
		
		mRssiIcon.setVisibility(visibility);
		mRssi.setVisibility(visibility);
	}

	public boolean getVisibilityOnWeakFiled() {
		int nVisibility = mRssiIcon.getVisibility();
		boolean visible = false;
		if (nVisibility == View.VISIBLE)
			visible = true;
		log("getVisibilityOnWeakFiled : " + visible);
		return visible;
	}
    
    /**
     * Player and scan state callbacks have no effect on this indicator.
     */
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
    public void setLocalPlayerReady(boolean bEnable) {
    }

    @Override
    public void setLocalPlayerStart(int viewState) {
    }

    @Override
    public void setAirPlayerStart(boolean isRadio) {
    }

    @Override
    public void setScanningStart() {
    }

    @Override
    public void setViewStateNone() {
    }

    @Override
    public void onRecordStateChanged(boolean isRec) {
    	if (isRec) {
    		// The first tick comes one second after start; until then the text is reset to
    		// 00:00:00.
    		postDelayed(mRecordTimeRunnable, 1000);
    		mRecordStartedTime = System.currentTimeMillis();
    		mOutofWeakFieldTime = 0;
            mRecordTime = 0;
            mRecTimeText.setText("00:00:00");
    	} else {
    		// Stopping leaves the timestamps and accumulated time as they are.
    		removeCallbacks(mRecordTimeRunnable);
    	}
    	
    	// Goes through the overridden setVisibility, so the view fades instead of switching at
    	// once.
    	setVisibility(isRec ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
	public void onWindowSizeChanged(int nW, int nH) {
	}
    
	@Override
	public void setEnabled(boolean bEnable) {
		mIsEnabled = bEnable;
		super.setEnabled(bEnable);
	}

    @Override
    public void onAnimationEnd(Animation animation) {
        mIsRunningAnimation = false;
        super.setEnabled(mIsEnabled);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
        /* Do nothing */
    }

    @Override
    public void onAnimationStart(Animation animation) {
        mIsRunningAnimation = true;
        // Uses super.setEnabled so mIsEnabled keeps the requested state for onAnimationEnd.
        super.setEnabled(false);
    }

    @Override
    public void setVisibility(int visibility) {
    	log("setVisibility : " + visibility);
        if(mIsRunningAnimation) {
            clearAnimation();
        }

        if(visibility == View.VISIBLE) {
            clearAnimation();
            startAnimation(mAnimationShow);
        } else {
            clearAnimation();
            startAnimation(mAnimationHide);
        }
        
        // Re-applies the orientation layout with the current configuration on every visibility
        // change.
        onConfigurationChanged(getContext().getResources().getConfiguration());
        
        super.setVisibility(visibility);
    }

    protected void onConfigurationChanged(Configuration newConfig) {
    	boolean isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
    	
    	// Null until the view has a parent, in which case nothing is changed. The cast needs a
    	// LinearLayout parent, or it throws ClassCastException.
    	LinearLayout.LayoutParams recInfoLP = (LinearLayout.LayoutParams)getLayoutParams();
    	if (recInfoLP != null) {
    		setRectTimeVisibility(isLandscape);
    	}
    	
    	super.onConfigurationChanged(newConfig);
    }

}
