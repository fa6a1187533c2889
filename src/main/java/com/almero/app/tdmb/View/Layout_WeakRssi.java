/*
 * Shows a status strip for the weak-signal screen: a signal icon that blinks once a second, a
 * clock, a battery icon, and optional auto-close, local-voice and motion icons. The constructor
 * inflates the layout and caches the child views, and every later call works on those cached
 * references. startBlinkRssi posts a task that reposts itself every second and flips both signal
 * icons, and stopBlinkRssi cancels it and hides them. The task reads the indicator given to
 * setIndicator and leaves the icons untouched while that is unset. The other update methods only
 * switch visibilities or images and can be called in any order.
 */
package com.almero.app.tdmb.View;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.almero.app.tdmb.R;
import com.almero.app.tdmb.Utils.DMBUtil;
import com.almero.app.tdmb.Utils.DMBVCmd;

import java.util.Date;
import java.util.Locale;

public class Layout_WeakRssi extends FrameLayout {
	private ImageView	mRssiIcon;
	private ImageView	mRssi;
	private ImageView	mAutoClose;
	private ImageView	mLocalVoice;
	private ImageView	mMotionIcon;

	private ImageView	mBattery;
	private TextView	mTime;

	private static final String TAG = "Layout_WeakRssi";
	private static final boolean DEBUG = true;

	// for Blink Rssi each 1sec
	private boolean		mIsBlinkingRssi = false;
	/**
	 * Phase for the next blink tick: true means that tick shows the icons, after which the phase
	 * flips.
	 */
	private boolean		mIsBlinkingRssiShow = false;

	/**
	 * Supplies the record-field visibility that suppresses blinking; null until setIndicator is
	 * called, and while it is null each tick only reposts itself.
	 */
	private Layout_Indicator	mIndicator;

	public Layout_WeakRssi(Context context) {
		this(context, null);
	}

	public Layout_WeakRssi(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		log("Init Indicator");
		mContext = context;
    	LayoutInflater inflater = LayoutInflater.from(context);
    	inflater.inflate(R.layout.layout_weakrssi, this);

    	mRssiIcon  = (ImageView)this.findViewById(R.id.rssi_icon_weak);
    	mRssi = (ImageView)this.findViewById(R.id.rssi_null_weak);
    	mAutoClose = (ImageView)this.findViewById(R.id.auto_close_icon_weak);
    	mLocalVoice = (ImageView)this.findViewById(R.id.local_voice_state_weak);
    	mMotionIcon = (ImageView)this.findViewById(R.id.motion_recog_icon_weak);

    	mBattery = (ImageView) this.findViewById(R.id.battery_weak);
    	mTime = (TextView) this.findViewById(R.id.text_time_weak);

    	mBattery.setImageResource(R.drawable.stat_battery);
        updateTime();
	}

	/**
	 * Starts in the shown phase, so the first tick, one second later, makes the icons visible.
	 */
	public void startBlinkRssi(){
		mIsBlinkingRssi = true;
		mIsBlinkingRssiShow = true;
		this.postDelayed(mBlinkRssiRunnable, 1000);
	}

	public void stopBlinkRssi() {
		mIsBlinkingRssi = false;

		mRssiIcon.setVisibility(View.INVISIBLE);
		mRssi.setVisibility(View.INVISIBLE);
		// removeCallbacks drops every pending post of the runnable, which also ends its
		// self-reposting chain.
		this.removeCallbacks(mBlinkRssiRunnable);
	}

	public boolean isBlinking() {
		return mIsBlinkingRssi;
	}

	public void setRssiIconX(float aX) {
		mRssiIcon.setX(aX);
	}

	public void setRssiIconY(float aY) {
		mRssiIcon.setY(aY);
	}

	public void setAutoClose(boolean autoClose) {
		log("setAutoClose[" + autoClose + "]");
		// True leaves the icon invisible but still taking space, and false removes it from the
		// layout; neither branch makes it visible.
		mAutoClose.setVisibility(autoClose ? View.INVISIBLE : View.GONE);
	}

	public void updateLocalVoiceState(int LocalVoiceTriggerStatus) {
		log("updateLocalVoiceState[" + LocalVoiceTriggerStatus + "]");
		// Unknown states fall through to default and keep the current image and visibility.
		switch(LocalVoiceTriggerStatus){
		case DMBVCmd.LOCALVOICE_STATE_OFF:
			mLocalVoice.setVisibility(View.GONE);
			break;
		case DMBVCmd.LOCALVOICE_STATE_TRIGGER_OFF:
			mLocalVoice.setVisibility(View.INVISIBLE);
			mLocalVoice.setImageResource(R.drawable.stat_sys_local_stand);
			break;
		case DMBVCmd.LOCALVOICE_STATE_TRIGGER_ON:
			mLocalVoice.setVisibility(View.INVISIBLE);
			mLocalVoice.setImageResource(R.drawable.stat_sys_local_on);
			break;
		default:
			break;
		}
	}

	public void updateMotionRecogIcon(boolean showMotionIcon) {
		if (mMotionIcon != null) {
			mMotionIcon.setVisibility(showMotionIcon ? View.INVISIBLE : View.GONE);
		}
	}

	public void updatePaddingArea(boolean autoHide){
		if(mBattery == null || mTime == null){
			return;
		}
		// Battery and clock always switch together, between invisible-but-laid-out and gone.
		mBattery.setVisibility(autoHide ? View.INVISIBLE : View.GONE);
		mTime.setVisibility(autoHide ? View.INVISIBLE : View.GONE);
	}

    public void updateTime() {
        Date now = new Date();
        String timeFormat = null;
        boolean is24HourFormat = DateFormat.is24HourFormat(getContext());
        boolean isKorea = getResources().getConfiguration().locale.equals(Locale.KOREA);

        // The 24-hour setting wins over locale. Otherwise the Korean locale puts the AM/PM marker
        // before the time ("aa hh:mm"), and other locales put it after, so 2:05 in the afternoon
        // becomes "02:05 PM".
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
        mTime.setPaintFlags(mTime.getPaintFlags());
    }

   	private Runnable mBlinkRssiRunnable = new Runnable() {
		@Override
		public void run() {
			if(mIndicator != null){
	    		// While the record field is shown, the icons stay hidden and the phase resets to
	    		// false. After the field hides, the first tick therefore leaves the icons
	    		// invisible and the next one shows them.
	    		if(mIndicator.getRecordWeakFieldVisibility() == false) {
	    			mRssiIcon.setVisibility(mIsBlinkingRssiShow ? View.VISIBLE : View.INVISIBLE);
	    			mRssi.setVisibility(mIsBlinkingRssiShow ? View.VISIBLE : View.INVISIBLE);
	    			// Toggles the phase, so a tick that showed the icons makes the next one hide
	    			// them.
	    			mIsBlinkingRssiShow = !mIsBlinkingRssiShow ? true : false;
	    		}
	    		else {
	    			mRssiIcon.setVisibility(View.INVISIBLE);
	    			mRssi.setVisibility(View.INVISIBLE);
	    			mIsBlinkingRssiShow = false;
	    		}
			}
			// Reposting outside the null check keeps the loop running until stopBlinkRssi removes
			// it.
			Layout_WeakRssi.this.postDelayed  (this, 1000) ;
    	}
    };

    public void setIndicator(Layout_Indicator indi){
    	mIndicator = indi;
    }

	private void log(String strMSG) {
		DMBUtil.dmbLog(TAG, strMSG);
	}
}
