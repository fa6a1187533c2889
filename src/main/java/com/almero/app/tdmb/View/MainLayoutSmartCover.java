/*
 * Drives the smart-cover screen: channel and service names, a signal-level icon, a clock, and
 * previous, next and close buttons whose clicks go to the IDMBSCoverListener. Showing the view
 * through setVisibility starts a five-second timer whose task fades the view out, but only while
 * the window has focus. Regaining focus restarts the timer, and hiding cancels it. Every
 * visibility change is also reported to the annunciator listener. Most player-state callbacks just
 * show the view, scanning hides it, and a screen tap toggles it with a fade unless scanning is in
 * progress.
 */
package com.almero.app.tdmb.View;

import android.content.Context;
import android.graphics.Paint;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.almero.app.tdmb.DMBApplication;
import com.almero.app.tdmb.Interface.IAnnunciatorRequestInterface;
import com.almero.app.tdmb.R;
import com.almero.app.tdmb.Utils.DMBUtil;

import java.util.Date;
import java.util.Locale;

public class MainLayoutSmartCover extends DMBFrameLayout implements View.OnClickListener {
	private DMBWdgButton mCloseButton;
	private DMBWdgButton mPreviousButton;
	private DMBWdgButton mNextButton;
	private DMBWdgTextView mChannelName;
	private DMBWdgTextView mServiceName;

	private ImageView mRssi;
	private TextView mTime;

	/**
	 * Last level passed to updateRssi after clamping to at most 5; it can be negative.
	 */
	private int	mRssiState;
	private IDMBSCoverListener mListener;
	/**
	 * Delay in milliseconds before the hide task runs.
	 */
	private static final int TIME_OF_HIDE = 5000;

	private IAnnunciatorRequestInterface mAnnunciatorListener;
	private DMBApplication mDMBApp;

	public interface IDMBSCoverListener{
		void close();
		void moveChannel(boolean isNext);
	}

	public MainLayoutSmartCover(Context context, AttributeSet attrs) {
		super(context, attrs);
    	// Application object shared with other screens; onWindowFocusChanged writes this view's
    	// focus flag into it.
    	mDMBApp = (DMBApplication) context.getApplicationContext();
    	LayoutInflater inflater = LayoutInflater.from(context);
    	inflater.inflate(R.layout.mainlayout_smartcover, this);
	}

	public MainLayoutSmartCover(Context context) {
		this(context, null);
	}

	public void setAnnuciatorRequestListener(IAnnunciatorRequestInterface l){
		mAnnunciatorListener = l;
	}

	public void setSCoverInterface(IDMBSCoverListener l){
		mListener = l;
	}

    public void updateTime() {
        Date now = new Date();
        String timeFormat = null;
        boolean is24HourFormat = DateFormat.is24HourFormat(getContext());
        boolean isKorea = getResources().getConfiguration().locale.equals(Locale.KOREA);
        if(is24HourFormat){
        	timeFormat = "kk:mm";
        }
        else if(isKorea){
        	timeFormat = "aa hh:mm";
        }
        else{
        	timeFormat = "hh:mm aa";
        }
        String clockText = DateFormat.format(timeFormat, now).toString();
        mTime.setText(clockText);
        mTime.setPaintFlags(mTime.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
    }

    @Override
	public void setCurChInfo(int channelType, String strChInfo, String ServicesName) {
    	// Null values become empty strings, so the text views are cleared rather than handed null.
    	strChInfo = (strChInfo == null)? "":strChInfo;
    	ServicesName = (ServicesName == null)? "":ServicesName;

    	mChannelName.setText(strChInfo);
    	mServiceName.setText(ServicesName);
	}


    /**
     * Maps signal levels to antenna drawables. It is filled in onFinishInflate, so updateRssi
     * relies on that having run first.
     */
    private SparseIntArray mResourceRssi = new SparseIntArray();

    @Override
    protected void onFinishInflate() {
        // Child views are looked up here, not in the constructor; every method that uses them
        // relies on this having run.
        mPreviousButton = (DMBWdgButton)this.findViewById(R.id.scover_prev_button);
        mNextButton    = (DMBWdgButton)this.findViewById(R.id.scover_next_button);
        mCloseButton   = (DMBWdgButton)this.findViewById(R.id.scover_close_button);
        mChannelName   = (DMBWdgTextView)this.findViewById(R.id.channel_name);
        mServiceName   = (DMBWdgTextView)this.findViewById(R.id.service_name);
        mRssi 		 = (ImageView)this.findViewById(R.id.scover_rssi_level);
        mTime		   = (TextView) this.findViewById(R.id.scover_text_time);

        mCloseButton.setOnClickListener(this);
        mPreviousButton.setOnClickListener(this);
        mNextButton.setOnClickListener(this);

        // antenna icon per RSSI level 0..5
        mResourceRssi.put(0, R.drawable.aot_dmb_icon_antena_0 );
    	mResourceRssi.put(1, R.drawable.aot_dmb_icon_antena_1 );
    	mResourceRssi.put(2, R.drawable.aot_dmb_icon_antena_2 );
    	mResourceRssi.put(3, R.drawable.aot_dmb_icon_antena_3 );
    	mResourceRssi.put(4, R.drawable.aot_dmb_icon_antena_4 );
    	mResourceRssi.put(5, R.drawable.aot_dmb_icon_antena_5 );
    }

    @Override
    public void setVisibility(int visibility) {
    	// Removing before posting keeps a single pending hide, so repeated shows push the deadline
    	// to five seconds after the last one.
    	if(visibility == View.VISIBLE){
    		removeCallbacks(mHideRunnable);
    		postDelayed(mHideRunnable, TIME_OF_HIDE);
    		DMBUtil.notifyStatusbar();
    	}
    	else{
    		removeCallbacks(mHideRunnable);
    	}

    	// The listener hears true on show and false on both GONE and INVISIBLE.
    	if(mAnnunciatorListener != null){
    		mAnnunciatorListener.onAnnunciatorRequest((visibility == View.VISIBLE));
    	}

    	super.setVisibility(visibility);
    	// Detaches any animation still set on the view once the new visibility is applied.
    	setAnimation(null);
    }

    public void updateRssi(int Rssi){
    	// Negative levels hide the icon, and values above 5 clamp to 5, so 7 shows the level-5
    	// antenna. A negative level has no entry in the map, so get returns 0 for it.
    	mRssi.setVisibility((Rssi < 0)? View.INVISIBLE : View.VISIBLE);
    	Rssi = (Rssi >5)? 5 : Rssi;
    	mRssiState = Rssi;
    	mRssi.setImageResource(mResourceRssi.get(mRssiState));
    }

    public int getRssi(){
    	return mRssiState;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
    	// Gaining focus while visible restarts the full five seconds. Losing focus leaves the
    	// timer pending, but its task then does nothing because it checks focus.
    	if(hasWindowFocus){
    		if(getVisibility() == View.VISIBLE){
    			removeCallbacks(mHideRunnable);
    			postDelayed(mHideRunnable, TIME_OF_HIDE);
    		}
    	}
    	mDMBApp.mDMBMainLayoutSmartCoverFocused = hasWindowFocus;
    	super.onWindowFocusChanged(hasWindowFocus);
    }

    @Override
	public void setLocalPlayerDone(boolean bEnable) {
		// This callback, and the others below that show the view, also restart the hide timer
		// through the overridden setVisibility.
		setVisibility(View.VISIBLE);
	}

	@Override
	public void setLocalPlayerPause(boolean bEnable) {
	}

	@Override
	public void setLocalPlayerStart(boolean bEnable) {
		setVisibility(View.VISIBLE);
	}

	@Override
	public void setLocalPlayerReady(boolean bEnable) {
	}

	@Override
	public void setLocalPlayerStart(int recType) {
		setVisibility(View.VISIBLE);
	}

	@Override
	public void setAirPlayerStart(boolean isRadio) {
		setVisibility(View.VISIBLE);
	}

	@Override
    public void setViewStateNone() {
		setVisibility(View.VISIBLE);
    }

	@Override
    public void onWindowSizeChanged(int width, int height) {
    }

	@Override
	public void setScanningStart() {
    	setVisibility(View.GONE);
		removeCallbacks(mHideRunnable);
	}

	@Override
	public void onRecordStateChanged(boolean isRecording) {
	}

    private Runnable mHideRunnable = new Runnable() {
    	@Override
    	public void run() {
    		// Hides only when focused and still shown. Otherwise the task ends without reposting,
    		// so the next show or focus gain must restart it.
    		if(hasWindowFocus() && getVisibility() == View.VISIBLE){
    			clearAnimation();
    			startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out));
    			// Going through the overridden setVisibility also notifies the annunciator
    			// listener of the hide.
    			setVisibility(View.GONE);
            }
    	}
    };

	@Override
	public void onClick(View v) {
		// Clicks are dropped while no listener is set.
		if(mListener != null){
			switch(v.getId()){
			case R.id.scover_prev_button:
				mListener.moveChannel(false);
				break;
			case R.id.scover_next_button:
				mListener.moveChannel(true);
				break;
			case R.id.scover_close_button:
				mListener.close();
				break;
			}
		}
	}

	@Override
	public boolean clickScreen() {
		// Taps are ignored during scanning, and the method returns false on both paths.
		if(getViewState() == VIEWSTATE_SCANNING){
			return false;
		}
		// Fade direction follows the current state: a shown view fades out and goes GONE, while a
		// hidden one fades in and becomes VISIBLE, which starts the hide timer.
		Animation animation = AnimationUtils.loadAnimation(getContext(), getVisibility() == View.VISIBLE ? android.R.anim.fade_out : android.R.anim.fade_in);
		setAnimation(animation);
		setVisibility((getVisibility() == View.VISIBLE)? View.GONE : View.VISIBLE);
		return false;
	}

}
