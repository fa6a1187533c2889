/*
 * Runs the status overlay drawn over a DMB player: an indicator row (time, battery, signal,
 * auto-close, local-voice and motion icons), a row of action buttons, and a hold button that locks
 * the screen. Callers push state in through the update and set methods and the DMBFrameLayout
 * callbacks, which read getViewState() and isDualWindowMode() to choose which icons and buttons
 * show. The overridden setVisibility fades the rows in and out. Hold mode goes around it with
 * super.setVisibility and drives the hold button alone through drawHold and a delayed hide
 * runnable. Clicks, hold changes and local-voice changes go out through the listeners declared at
 * the end, and touches on the indicator row go to an outside listener and a fling detector.
 */
package com.almero.app.tdmb.View;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.graphics.Rect;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.almero.app.tdmb.DMBApplication;
import com.almero.app.tdmb.Interface.IAnnunciatorRequestInterface;
import com.almero.app.tdmb.R;
import com.almero.app.tdmb.Utils.DMBMotion;
import com.almero.app.tdmb.Utils.DMBUtil;
import com.almero.app.tdmb.Utils.DMBVCmd;

import java.util.Date;
import java.util.Locale;

public class Layout_Indicator extends DMBFrameLayout implements View.OnClickListener, View.OnTouchListener
{
	private static final String TAG = "Layout_Indicator";
	private static final boolean DEBUG = true;
	/**
	 * Distance in raw touch pixels, on either axis, beyond which a hold-mode tap counts as a drag
	 * and hides the hold button instead of showing it.
	 */
	private static final float MOVE_THRESHOLD = 50;
	/**
	 * Delay in milliseconds before mHoldRunnable fades the hold button out.
	 */
	private static final int TIME_OF_HOLDHIDE = 1500;
	public static final int VIEWSTATE_INDICATOR = 0;
	public static final int VIEWSTATE_ACTION_BAR = 1;
	
	public static final int VIEWMODE_CHLIST = 1;
	public static final int VIEWMODE_PLAYER = 2;
	
    private static final float FLING_DISTANCEY_THREASHOLD = 10;
    /**
     * Both fling limits go through DMBUtil.getDensityPixel before they are compared in onFling.
     */
    private static final float FLING_VEROCITY_THREASHOLD = 33.3f;
    
    public static final int MINIMUM_WIDTH_RECORD_INTERVAL = 196;
    public static final int MINIMUM_HEIGHT_RECORD_INTERVAL = 156;
    private static final int MINIMUM_WIDTH_BUTTON_INTERVAL = 274;

    private GestureDetector mGestureDetector;
	private TextView mTime;
	private ImageView mRssi;
	private ImageView mBattery;
	
	private ImageView mAutoClose;
	private ImageView mRssiIcon;
	private ImageView mLocalVoice;
	private ImageView mMotionIcon;
	private Layout_Recording mRecordInfo;
	private DMBWdgButton mHoldButton;
	private DMBWdgButton mGoAotButton;
	private DMBWdgButton mDeleteButton;
	private DMBWdgButton mCaptureButton;
	private DMBWdgButton mRecordButton;
	private DMBWdgTextView mFileName;

	/**
	 * Only called with false, from setVisibility, whenever the overlay is asked to hide.
	 */
	private IAnnunciatorRequestInterface mAnnunciatorListener; 	//Annunciator Listener
	private IIndicatorInterface mIndicatorListener;				//Indicator Listener
	private IHoldStateInterface mHoldListener;					//Hold State Listener
	private ILocalVoiceStatusInterface mLocalVoiceStatusListener;
	
	/**
	 * True while the screen is held. Every visibility branch of setVisibility is skipped while it
	 * is set, so only hold-mode code shows or hides the overlay then.
	 */
	private boolean mIsHold;
	private boolean mIsOverThreshold;   //터치가 눌린 상태에서 threshold를 넘었는지 체크.
	private LinearLayout mIndicators;
	private LinearLayout mActionButtons;
	private PointF mTouchedPoint;		//Touch down event가 발생한 지점 좌표.
	private Animation mAnimationShow;
	private Animation mAnimationHide;
	/**
	 * Set and cleared by mAnimationListener and reset by every clearAnimation path; onClick
	 * ignores clicks while it is true.
	 */
	private boolean mIsRunningAnimation = false; //현재 애니메이션 구동중인지 체크.
	
	private Context mContext;
	private DMBApplication mDMBApp;
	/**
	 * Maps a signal level 0 to 4 to its antenna drawable; filled in initView and read by
	 * updateRSSI.
	 */
	private SparseIntArray mResourceAntena = new SparseIntArray();
	/**
	 * Set by setWeakField, cleared by setOutofWeakField and by any record-state change; decides
	 * whether the record info uses its weak-field display when the rows are hidden.
	 */
	private boolean mRecordInfoWeakField = false;  //녹화 정보가 약전계 상태인지 여부.
	private int mRssiState;
	/**
	 * Pixel limits derived in initView from the dp-named constants; onWindowSizeChanged hides the
	 * capture and record buttons below them in dual-window mode.
	 */
	private int mMinWidthButtonInterval;
	private int mMinHeightRecordInterval;
	
    /**
     * Outside touch listener given to setAllChildTouchInterface; onTouch asks it first.
     */
    private View.OnTouchListener mTouchListener;
	
	public Layout_Indicator(Context context) {
		this(context, null);
	}
	
	public Layout_Indicator(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initView(context);
	}
	
	public void setLocalVoiceStatusListener( ILocalVoiceStatusInterface listener ) {
		mLocalVoiceStatusListener = listener;
	}
	
	/**
	 * Annunciator가 등장하도록 상위 레이아웃에 요청할 Listener 를 등록한다.
	 * @param listener : 요청용 Interface
	 */
	public void setAnnuciatorRequestListener(IAnnunciatorRequestInterface listener) {
		mAnnunciatorListener = listener;
	}
	
	/**
	 * Indicator에 포함된 버튼이 클릭되었을 때 이벤트를 받을 Listener를 등록한다.
	 * @param listener : 클릭 이벤트 수신을 위한 Interface
	 */
	public void setIndicatorListener(IIndicatorInterface listener) {
		mIndicatorListener = listener;
	}
	
	/**
	 * hold 상태가 변경되면 이를 전달할 Listener를 등록한다.
	 * @param listener : 전달을 위한 Interface 
	 */
	public void setIndicatorHoldStateListener(IHoldStateInterface listener) {
		mHoldListener = listener;
	}
	
	/**
	 * Inflates the layout into this view, looks up every child, and wires clicks and touches. Then
	 * it shows the current time, with the signal bars hidden until updateRSSI or setShowRssiIcon
	 * makes them visible.
	 */
	private void initView(Context context)
	{
		log("Init Indicator");
		
		mContext = context;
		mDMBApp = (DMBApplication)context.getApplicationContext();
		LayoutInflater.from(context).inflate(R.layout.layout_indicator,this);
		
		mAnimationShow = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in);
		mAnimationHide = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_out);
		
		mRssi = (ImageView)findViewById(R.id.rssi_state);
		mBattery = (ImageView)findViewById(R.id.battery);
		mTime = (TextView)findViewById(R.id.text_time);
		
		mAutoClose = (ImageView)findViewById(R.id.auto_close_icon);
		mRssiIcon = (ImageView)findViewById(R.id.rssi_icon);
		mLocalVoice = (ImageView)findViewById(R.id.local_voice_state);
		mMotionIcon = (ImageView)findViewById(R.id.motion_recog_icon);
		
		mHoldButton = (DMBWdgButton)findViewById(R.id.hold);
		mGoAotButton = (DMBWdgButton)findViewById(R.id.go_aot);
		mDeleteButton = (DMBWdgButton)findViewById(R.id.delete);
		mCaptureButton = (DMBWdgButton) findViewById(R.id.capture);
		mRecordButton = (DMBWdgButton) findViewById(R.id.record);

		mFileName = (DMBWdgTextView) findViewById(R.id.indicator_file_name);
		mActionButtons = (LinearLayout) findViewById(R.id.action_buttons);
		mIndicators = (LinearLayout) findViewById(R.id.indicator);
		mRecordInfo = (Layout_Recording) findViewById(R.id.recordingInfo);
		
        mGestureDetector = new GestureDetector(mContext, mGestureListener);
	
		mResourceAntena.put(0, R.drawable.stat_sys_signal_0_kt_lgu);
		mResourceAntena.put(1, R.drawable.stat_sys_signal_1_kt_lgu);
		mResourceAntena.put(2, R.drawable.stat_sys_signal_2_kt_lgu);
		mResourceAntena.put(3, R.drawable.stat_sys_signal_3_kt_lgu);
		mResourceAntena.put(4, R.drawable.stat_sys_signal_4_kt_lgu);
		
		
		mHoldButton.setOnClickListener(this);
		mGoAotButton.setOnClickListener(this);
		mDeleteButton.setOnClickListener(this);
		mCaptureButton.setOnClickListener(this);
		mRecordButton.setOnClickListener(this);
		
		mIndicators.setOnTouchListener(this);
		
		mRssi.setVisibility(View.INVISIBLE);
		updateTime();
		
        // One listener serves both fades, so mIsRunningAnimation is true while any fade started
        // with them is running.
        mAnimationShow.setAnimationListener(mAnimationListener);
        mAnimationHide.setAnimationListener(mAnimationListener);
        
		mMinWidthButtonInterval = DMBUtil.getDensityPixel(context, MINIMUM_WIDTH_BUTTON_INTERVAL);
		mMinHeightRecordInterval = DMBUtil.getDensityPixel(context, MINIMUM_HEIGHT_RECORD_INTERVAL);
	}

	public long getRecTime() {
		// -1 means there is no record info view.
		return mRecordInfo == null ? -1 : mRecordInfo.getRecTime();
	}
	
	public long getRecordTimeInPlay() {
		return mRecordInfo == null ? -1 : mRecordInfo.getRecordTimeInPlay();
	}
	/**
	 * Also records the weak-field flag here, so later visibility changes know to use the
	 * weak-field display.
	 */
	public void setWeakField()
	{
		if (mRecordInfo != null) {
			mRecordInfo.setWeakField();
			mRecordInfoWeakField = true;
		}
	}
	
	public void setOutofWeakField()
	{
		if (mRecordInfo != null) {
			mRecordInfo.setOutofWeakField();
			mRecordInfoWeakField = false;
		}
		
	}
	
	public void setFileName(String fileName) {
		mFileName.setText(fileName);
	}
	
	/**
	 * 화면이 보이는 상태에서만 동작한다.
	 * 전달된 값이 true일 경우 1500ms 후에 Hold를 숨기도록 예약함.
	 * false일 경우 예약된 숨김만 취소함.
 	 * @param bOn
	 */
	public void setHoldCallback(boolean bOn) {
		// Only acts while the overlay itself is visible. Any pending hide is cancelled first, so
		// repeated calls keep a single timer, and a new 1500 ms hide is posted only when bOn is
		// true.
		if (getVisibility() == View.VISIBLE) {
			mHoldButton.removeCallbacks(mHoldRunnable);
			if (bOn) mHoldButton.postDelayed(mHoldRunnable, TIME_OF_HOLDHIDE);
		}
	}
	
	public void setAutoClose(boolean autoClose) {
		log("setAutoClose[" + autoClose + "]");
		mAutoClose.setVisibility(autoClose ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * 시간에 따라 indicator UI 시간을 표시한다. 한국인 경우 오전, 오후 / 24H / 12H로 표시.
	 */
	public void updateTime() {
		Date time = new Date();
		// The 12-hour pattern puts the AM/PM marker before the time for the Korea locale and after
		// it otherwise; the 24-hour pattern kk shows hours 1 to 24.
		boolean isKorea = this.getResources().getConfiguration().locale.equals(Locale.KOREA); 
		String pattern;
		
		if(DateFormat.is24HourFormat(getContext())) 
			pattern = "kk:mm";
		else 
			pattern = isKorea ? "aa hh:mm" : "hh:mm aa";
		
		mTime.setText(DateFormat.format(pattern, time));
		mTime.setPaintFlags(mTime.getPaintFlags());
	}
	
	/**
	 * 배터리 상태 변경시 업데이트 해줄 함수.
	 */
	public void updateBatteryState(int nPlugged, boolean bChargingStatus, int nLevel)
	{
		log("Battery State => Plugged : " + nPlugged + " Status : " + bChargingStatus + " Level : " + nLevel);
		
		// Charging needs a plug, a charging status and a level below 100. For example, plugged 1,
		// charging true and level 80 picks the charging drawable; the same values at level 100
		// fall back to the plain battery drawable.
		boolean isCharge = nPlugged != 0 && bChargingStatus && nLevel < 100;
		
		int resourceBattery = isCharge ? R.drawable.stat_battery_charge_not_anim : R.drawable.stat_battery;
		
		if (mBattery != null) {
			mBattery.setImageResource(resourceBattery);
			// The level is passed to the drawable as its image level, so the drawable itself picks
			// the fill for 0 to 100.
			mBattery.setImageLevel(nLevel);
		}
	}
	
	/**
	 * RSSI 상태를 갱신한다.
	 */
	public void updateRSSI(int nRSSINum)
	{
		log("updateRSSI[" + nRSSINum + "]");
		// Levels above 4 are capped, so 7 becomes 4 and selects the full-signal drawable.
		nRSSINum = nRSSINum > 4 ? 4 : nRSSINum;
		mRssiState = nRSSINum;
		
		// A negative level is stored as 0 so getRssi never reports below zero, but the negative
		// number is still used as the drawable key below: no drawable, so the icon is cleared, as
		// the player asks with -1 where there is no signal.
		if (nRSSINum < 0) {
			mRssiState = 0;
		} else if(nRSSINum >= mResourceAntena.size()) {
			nRSSINum = mResourceAntena.size() - 1;
		}
		
		// Bars are drawn only in VIEWSTATE_AIR or VIEWSTATE_AIR_RADIO. They are also skipped when
		// setShowRssiIcon made mRssiIcon INVISIBLE; GONE, as set by the local-player methods, does
		// not block them.
		if ((getViewState() == VIEWSTATE_AIR) || (getViewState() == VIEWSTATE_AIR_RADIO)) {
			if (mRssiIcon.getVisibility() != View.INVISIBLE){ 
				mRssi.setVisibility(View.VISIBLE);
				mRssi.setImageResource(mResourceAntena.get(nRSSINum));
			}
		} else {
			mRssi.setVisibility(View.GONE);
		}
	}
	
	public int getRssi() {
		return mRssiState;
	}
	
	/**
	 * Hold 상태를 설정하고 Hold 버튼을 표시한다.
	 * @param bHoldOn : Hold상태를 설정할 Boolean 값.
	 */
	public void setHoldStatus(boolean bHoldOn) {
		log("setHoldStatus : " + bHoldOn);
		
		// Repeating the current state returns before any listener call or icon change.
		if (mIsHold == bHoldOn) {
			log("return - hold status is same");
			return;
		}
		
		mIsHold = bHoldOn;
		
		// Entering hold hides both rows. Leaving hold does not bring them back here; that waits
		// for a later setVisibility.
		if (mIsHold) {
			mIndicators.setVisibility(View.GONE);
			mActionButtons.setVisibility(View.GONE);
		}
		// While held the button shows the unlock icon, which is what a click on it will do, and
		// the lock icon otherwise.
		int nResID = mIsHold ? R.drawable.actionbar_icon_unlock_w : R.drawable.actionbar_icon_lock_w;
		
		mHoldButton.setVisibility(View.VISIBLE);
		mHoldButton.setIconResource(nResID);
		mHoldButton.setEnabled(true);
		
		// Runs before the overlay is made visible below, so the 1500 ms hide is only posted if the
		// overlay was already visible.
		setHoldCallback(true);
		
		if (mHoldListener != null) {
			mHoldListener.onHoldStateChanged(bHoldOn);
		}
		
		// Calls the base class directly because the overridden setVisibility does nothing while
		// mIsHold is true.
		super.setVisibility(VISIBLE);
		
		int motionIconRes = (bHoldOn)? R.drawable.stat_sys_motion_off : R.drawable.stat_sys_motion;
		
		mMotionIcon.setImageResource(motionIconRes);
	}
	
	/**
	 * Hold 상태일 때 Hold를 표시한다.
	 * @param event : 터치 이벤트. null인 경우 Hold 버튼만 표시한다.
	 */
    public void drawHold(MotionEvent event){
    	// Only acts in hold mode. A null event toggles the button; a real event drives the hold
    	// button's press state and its hide timer.
    	if (mIsHold == false) return;
    	
    	if (event == null){
    		// If the button is already showing, the hide is posted with 0 delay and runs on the
    		// next message, so the show below is undone right away. If it is hidden, it stays up
    		// for 1500 ms.
    		resetHoldCallback(mHoldButton.getVisibility() == VISIBLE ? 0 : TIME_OF_HOLDHIDE);
			
			clearAllAnimation();
    		
    		mHoldButton.startAnimation(mAnimationShow);
			mHoldButton.setVisibility(View.VISIBLE);
    	} else {
    		boolean isInHoldView = isPointInHoldView(event);
        	
        	switch(event.getAction()){
        	case MotionEvent.ACTION_DOWN:
        		mHoldButton.removeCallbacks(mHoldRunnable);
        		// Raw screen coordinates are stored so ACTION_UP can measure the drag with the
        		// same coordinates.
        		mTouchedPoint = new PointF (event.getRawX(), event.getRawY());
			
				//Pressed Effect를 위함.
				if (isInHoldView)
					mHoldButton.dispatchTouchEvent(event);	
				
				break;
        	case MotionEvent.ACTION_UP:
				if (mTouchedPoint != null) {
					// Example: a down at (100, 200) and an up at (130, 260) move 60 on y, more
					// than 50, so the tap is treated as a drag.
					mIsOverThreshold = Math.abs(mTouchedPoint.x - event.getRawX()) > MOVE_THRESHOLD ||
									   Math.abs(mTouchedPoint.y - event.getRawY()) > MOVE_THRESHOLD;
				}
				
				// A drag, or a tap while the button is showing, hides it at once; a short tap
				// while it is hidden shows it and posts the 1500 ms hide.
				if (mIsOverThreshold || mHoldButton.getVisibility() == VISIBLE) {
					resetHoldCallback(0);
				} else {
					if(getVisibility() != View.VISIBLE) {
						// Base call again, to get past the hold check in the overridden
						// setVisibility.
						super.setVisibility(View.VISIBLE);
						
						mHoldButton.setVisibility(View.VISIBLE);
						setHoldCallback(mIsHold);
					} else {
						if (mHoldButton.getVisibility() != View.VISIBLE) {
							mHoldButton.setVisibility(View.VISIBLE);
							setHoldCallback(mIsHold);
						}
					}
				}
				
				mTouchedPoint = null;
        		mIsOverThreshold = false;
				break;
			
        	case MotionEvent.ACTION_MOVE:
				//Hold 버튼 영역을 벗어난 이동은 취소 이벤트로 전달한다.
				if (isInHoldView == false) {
					// This rewrites the caller's event object itself, so the button drops its
					// pressed look and the caller sees ACTION_CANCEL afterwards.
					event.setAction(MotionEvent.ACTION_CANCEL);
					isInHoldView = true;
				}
				// fall through
        	case MotionEvent.ACTION_CANCEL:
				if (isInHoldView) {
					mHoldButton.dispatchTouchEvent(event);		
				}
				
				// Covers a gesture whose ACTION_DOWN was not seen, so ACTION_UP still has a start
				// point to measure from.
				if (mTouchedPoint == null) {
					mTouchedPoint = new PointF (event.getRawX(), event.getRawY());
				}
				
	        	// Each move or cancel pushes the hide back to 1500 ms from now, since mIsHold is
	        	// true on this path.
	        	setHoldCallback(mIsHold);
				break;
			default:
			}
    	}
    }
    
    /**
     * Hold 버튼을 페이드 아웃시켜 숨긴다.
     */
    private Runnable mHoldRunnable = new Runnable() {
		@Override
		public void run() {
			// Stops any running fade first so the fade-out starts clean. INVISIBLE keeps the
			// button's space in the layout, and the pressed state is reset so it does not come
			// back pressed.
			clearAllAnimation();
			
			mHoldButton.startAnimation(mAnimationHide);

			mHoldButton.setPressed(false);
			mHoldButton.setVisibility(View.INVISIBLE);
		}
	};
    
	Animation.AnimationListener mAnimationListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation)
		{
			mIsRunningAnimation = true;
		}

		@Override
		public void onAnimationEnd(Animation animation)
		{
	        mIsRunningAnimation = false;
		}

		@Override
		public void onAnimationRepeat(Animation animation)
		{
			
		}
	};
	
	/**
	 * Hold의 상태를 가죠온다.
	 * @return : 정상 Hold 상태일 경우 true, 아닐 경우 false.
	 */
	public boolean getHoldStatus() {
		return mIsHold;
	}
	
	/**
	 * Hold 버튼의 visible 상태를 취득한다.
	 * @return : Visible 상태인 경우 true, 아닐 경우 false
	 */
	public boolean isHoldVisible() {
		// True when the hold button exists and the whole overlay is visible; the hold button's own
		// visibility is not checked.
		return mHoldButton != null && getVisibility() == VISIBLE;
	}
	
	/**
	 * 전달된 MotionEvent가 Hold Button에 있는지 확인한다.
	 * @param event : 터치 이벤트
	 * @return : Hold Button 영역에 있는 경우 true, 아닐 경우 false
	 */public boolean isPointInHoldView(MotionEvent event) {
    	Rect rect = new Rect();
    	
		if(mHoldButton != null) {
			mHoldButton.getGlobalVisibleRect(rect);
		} else {
			return false;
		}
		
		// Compares raw event coordinates with the button's global visible rect, and also requires
		// the button to be VISIBLE, so a hidden button never counts as hit.
		return rect.contains((int)event.getRawX(), (int)event.getRawY()) && 
				mHoldButton.getVisibility() == View.VISIBLE;
	}    
     
     public boolean isRunAnimation() {
    	 return mIsRunningAnimation;
     }
    
	
     
     /**
      * 하부 List또는 local player의 상태에 따라 delete key를 표시할 것인지 결정한다. 
      * @param contentsCount : 리스트에 존재하는 컨텐츠의 수, lissting이 아닌 경우에는 0 이하로 설정.
      */
     public void updateDeleteButton(int contentsCount) {

    	 if (mDeleteButton != null) {    		 
    		 // Shown only with at least one item in VIEWSTATE_CAP, VIEWSTATE_REC or
    		 // VIEWSTATE_REC_RADIO. Callers pass -1 or 0 to force it hidden, as setScanningStart
    		 // and setAirPlayerStart do.
    		 int visibility = (contentsCount > 0 && 
    				 ( (getViewState() == VIEWSTATE_CAP) ||
    				   (getViewState() == VIEWSTATE_REC) ||
    				   (getViewState() == VIEWSTATE_REC_RADIO)
    				  )
    			    ) ? View.VISIBLE : View.GONE;
    		 
    		 if (mDeleteButton.getVisibility() != visibility) {
    			 mDeleteButton.setVisibility(visibility);
    		 }
    	 }
     }
     
    /**
     * 지연 시간 후 Hold 버튼이 숨겨지도록 다시 예약한다.
     * @param delay : 지연시킬 시간.
     */
	private void resetHoldCallback(int delay) {
    	mHoldButton.removeCallbacks(mHoldRunnable);
    	// A delay of 0 still goes through the message queue, so the hide runs after the current
    	// event handling finishes.
    	mHoldButton.postDelayed(mHoldRunnable, delay);
	}

	private void log(String strMSG)
	{
		if (DEBUG) {
			DMBUtil.dmbLog(TAG, strMSG);
		}
	}
	
    /**
     * Action 버튼 영역의 visible상태를 취득한다.
     * @return : visible상태일 경우 true, 아닐 경우 false
     */
    public boolean isActionButtonVisible() {
    	// Both the overlay and the action row must be VISIBLE.
    	return getVisibility() == View.VISIBLE && mActionButtons.getVisibility() == View.VISIBLE ? true : false;
    }
    
    
    public void destroyView() {
    	DMBUtil.dmbLog("VisibilityCheck", "destroyView");
    	clearAllAnimation();
    	
    	mIndicators.setVisibility(GONE);
    	mActionButtons.setVisibility(GONE);
    	mHoldButton.setVisibility(GONE);
    	mRecordInfo.setVisibility(GONE);

    	// Base call, so the annunciator request and animation branches of setVisibility are
    	// skipped on teardown.
    	super.setVisibility(GONE);
    }
    
    @Override 
    public void setVisibility(int visibility)
    {
    	log("setVisibility[" + visibility + "]");
    	
    	// Any running fade is stopped first, so a new show or hide never overlaps an old one.
    	clearAllAnimation();
    	
    	if (visibility != View.VISIBLE) {
    		mAnnunciatorListener.onAnnunciatorRequest (false);
    	}

    	// The full show path runs only when not held, not recording and with the action row GONE.
    	// With the row already visible, control falls through to the branches below.
    	if (visibility == View.VISIBLE && mIsHold == false && isRecording() == false && (mActionButtons.getVisibility() == GONE) ) {
    		if(getVisibility() != View.VISIBLE) {
    			super.setVisibility(View.VISIBLE);
    		}
    		mIndicators.startAnimation(mAnimationShow);
    		mActionButtons.startAnimation(mAnimationShow);
    		
    		mIndicators.setVisibility(View.VISIBLE);
    		mActionButtons.setVisibility(View.VISIBLE);
    		
    		if (isDualWindowMode() == false) {
    			mHoldButton.startAnimation(mAnimationShow);
    			mHoldButton.setVisibility(View.VISIBLE);
    			// Passing false only cancels a pending hide, so here the hold button stays up with
    			// no timeout.
    			setHoldCallback(false);
    		}
    		
    	} else if (isRecording() && mIsHold == false) {
    		setRecordingVisibility(visibility);
    	} else if (getVisibility() != visibility && mIsHold == false){
        	startAnimation(visibility == View.VISIBLE ? mAnimationShow : mAnimationHide);
    		setHoldCallback(false);
    		super.setVisibility(visibility);
    	}
    }
    
    /**
     * Also resets mIsRunningAnimation directly, so clicks are not left blocked when a fade is cut
     * short.
     */
    private void clearAllAnimation() {
    	mIsRunningAnimation = false;
    	
    	clearAnimation();
    	mIndicators.clearAnimation();
    	mHoldButton.clearAnimation();
    	mActionButtons.clearAnimation();
    	mRecordInfo.clearAnimation();
    }
    
    private void setRecordingVisibility(int visibility) {
    	   // The overlay is only ever made visible here, never hidden, so the record info stays on
    	   // screen while the rows and hold button are hidden with GONE.
    	   if (super.getVisibility() != View.VISIBLE && visibility == View.VISIBLE) {
    		   super.setVisibility(View.VISIBLE);
    	   }
    	   
    	   Animation animation = visibility == View.VISIBLE ? mAnimationShow : mAnimationHide;
    	   int recordVisibility = visibility == View.VISIBLE ? View.VISIBLE : View.GONE;
    	   
    	   clearAllAnimation();
    	   
    	   mIndicators.startAnimation(animation);
    	   mActionButtons.startAnimation(animation);
     	   mIndicators.setVisibility(recordVisibility);
    	   mActionButtons.setVisibility(recordVisibility);
           log("mRecordInfoWeakField: " + mRecordInfoWeakField + " recordVisibility: " + recordVisibility);
           // The weak-field display is used only when the field is weak and the rows are being
           // hidden; showing the rows always turns it off.
           if(mRecordInfoWeakField && recordVisibility != View.VISIBLE) {
               mRecordInfo.setVisibilityOnWeakFiled(true);
           } else {
               mRecordInfo.setVisibilityOnWeakFiled(false);
           }    	

    	   if (isDualWindowMode() == false) {
    		mHoldButton.startAnimation(animation);
			mHoldButton.setVisibility(recordVisibility);
			setHoldCallback(false);
    	   }
    }
    
    public void setRecordingWeakVisibility(boolean visibility) {
        int isIndicatorVisible = mIndicators.getVisibility();
        
        log("setRecordingWeakVisibility: " + mRecordInfoWeakField + " isIndicatorVisible: " + isIndicatorVisible);
        // The requested visibility is used only when the field is weak and the indicator row is
        // not VISIBLE; otherwise the weak-field display is turned off.
        if(mRecordInfoWeakField && isIndicatorVisible != View.VISIBLE) {
            mRecordInfo.setVisibilityOnWeakFiled(visibility);
        } else {
            mRecordInfo.setVisibilityOnWeakFiled(false);
        }
    }
    
    
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
    	if (hasWindowFocus){
    		log("clean animation flag [Window Focus]");
    		// Regaining focus resets the animation flag so clicks are not left blocked by a fade
    		// whose end was never reported.
    		mIsRunningAnimation = false;
    	}
    	
    	// Publishes the focus state on the application object for code outside this view.
    	mDMBApp.mDMBLayout_IndicatorFocused = hasWindowFocus;
    	super.onWindowFocusChanged(hasWindowFocus);
    }
    
    /**
     * 
     * 레이아웃 내부의 워젯이 click된 경우의 동작을 처리한다.
     */
	@Override
	public void onClick(View v)
	{
		log("onClick[" + v.getId() + "]");
		
		// Ignores clicks on hidden buttons, during a fade, or while the overlay is hidden.
		if (v.getVisibility() != View.VISIBLE || mIsRunningAnimation == true || getVisibility() != View.VISIBLE) {
			log("return on Click");
			return;
		}
		
		// The hold button toggles hold here; every other button goes to mIndicatorListener.
		if(v != null && v.getId() == R.id.hold) {
			setHoldStatus(!mIsHold);
		} else {
			if (mIndicatorListener != null) {
				mIndicatorListener.onButtonClicked(v);
			}
		}
	}
	
    public void setFileNameVisibility(int visible) {
    	// Values other than VISIBLE, GONE and INVISIBLE are ignored.
    	if(((visible==View.VISIBLE)||(visible==View.GONE)||(visible==View.INVISIBLE))&&(mFileName!=null)) {
    		mFileName.setVisibility(visible);
    	}
    }
	
	public void updateLocalVoiceState( int LocalVoiceTriggerStatus ){
		log("updateLocalVoiceState[" + LocalVoiceTriggerStatus + "]");
		// An unknown status leaves the icon as it is, but the listener below is still told about
		// it.
		switch( LocalVoiceTriggerStatus ){
			case DMBVCmd.LOCALVOICE_STATE_OFF:
				mLocalVoice.setVisibility(View.GONE);
				break;
			case DMBVCmd.LOCALVOICE_STATE_TRIGGER_OFF:
				mLocalVoice.setVisibility(View.VISIBLE);
				mLocalVoice.setImageResource( R.drawable.stat_sys_local_stand );
				break;
			case DMBVCmd.LOCALVOICE_STATE_TRIGGER_ON:
				mLocalVoice.setVisibility(View.VISIBLE);
				mLocalVoice.setImageResource( R.drawable.stat_sys_local_on );
				break;
		}
		
		if( mLocalVoiceStatusListener != null ){
			mLocalVoiceStatusListener.onLocalVoiceStatusChanged(LocalVoiceTriggerStatus);
		}
	}

	@Override
	public void clearAnimation() {
		log("clean animation flag");
		mIsRunningAnimation = false;
		super.clearAnimation();
	}
	

	/**
	 * Only onFling does any work; every other callback reports the event as not consumed.
	 */
	private GestureDetector.OnGestureListener mGestureListener = new GestureDetector.OnGestureListener() {
	
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}
		
		@Override
		public void onShowPress(MotionEvent e) {
		}
		
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			return false;
		}
		
		@Override
		public void onLongPress(MotionEvent e) {
			
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
	
			boolean consumed = false;
			
			// Both limits must be passed: vertical speed above the derived 33.3 value and vertical
			// travel above the derived 10 value, in raw coordinates. Horizontal motion is not
			// checked.
			if(Math.abs(velocityY) > DMBUtil.getDensityPixel(mContext, FLING_VEROCITY_THREASHOLD) &&
			   Math.abs(e2.getRawY() - e1.getRawY()) > DMBUtil.getDensityPixel(mContext, FLING_DISTANCEY_THREASHOLD)) {
				consumed = true;

		    	if(e2.getRawY() - e1.getRawY() > 0) {
		    		if(mAnnunciatorListener!=null) {
		    			DMBUtil.dmbLog("GESTURE", "onFling 1");
		    		}
		    	}
			}
	
	        return consumed;
		}
		
		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}
	
	};

	@Override
	public void setLocalPlayerDone(boolean bEnable) {
	}

	@Override
	public void setLocalPlayerPause(boolean bEnable) {
		// GONE hides the signal bars without stopping a later updateRSSI from showing them again.
		mRssi.setVisibility(View.GONE);
		mRssiIcon.setVisibility(View.GONE);
	}
	

	private void updateGoAotButton() {
		
		int viewState = getViewState();
		// Hidden in VIEWSTATE_REC, VIEWSTATE_REC_RADIO and VIEWSTATE_CAP, shown in every other
		// state.
		int visibility = viewState == VIEWSTATE_REC ||
						 viewState == VIEWSTATE_REC_RADIO ||
						 viewState == VIEWSTATE_CAP  ? View.GONE : View.VISIBLE;
		
		mGoAotButton.setVisibility(visibility);
	}
	

	@Override
	public void setLocalPlayerStart(boolean bEnable) {
		if(DEBUG) log("setLocalPlayerStart1");
		mRssiIcon.setVisibility(View.GONE);
		mRssi.setVisibility(View.GONE);
		
		updateGoAotButton();
	}
	
	@Override
	public void setAirPlayerStart(boolean isRadio) {
		mRssiIcon.setVisibility(View.VISIBLE);
		mRssi.setVisibility(View.VISIBLE);
		updateGoAotButton();
		// A count of 0 always hides the delete button in the air player.
		updateDeleteButton(0);
		
		if (mCaptureButton != null)
			mCaptureButton.setVisibility((isRadio||getChannelCount()==0) ? View.GONE : View.VISIBLE);
		if (mRecordButton != null)
			mRecordButton.setVisibility(getChannelCount()==0 ? View.GONE : View.VISIBLE);
		if (mFileName != null)
			mFileName.setVisibility(INVISIBLE);
		
	}

	@Override
	public void setLocalPlayerStart(int recType) {
		if(DEBUG) log("setLocalPlayerStart2");
		mRssiIcon.setVisibility(View.GONE);
		mRssi.setVisibility(View.GONE);
		updateGoAotButton();
		// Unlike the boolean overload, this one also hides the capture and record buttons.
		setRecordKeyEnable(false);
	}

	@Override
	public void setScanningStart() {
		updateDeleteButton(-1);
		updateGoAotButton();
		setRecordKeyEnable(false);
		mFileName.setVisibility(INVISIBLE);
	}

	@Override
	public void setViewStateNone() {
		updateDeleteButton(getContentsCount());
		updateGoAotButton();
		mFileName.setVisibility(INVISIBLE);
	}

	@Override
	public void setLocalPlayerReady(boolean bEnable) {
		updateGoAotButton();
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		// Refreshes the clock before the rest so a locale change picks up the new time pattern.
		updateTime();
		super.onConfigurationChanged(newConfig);
		
		int viewState = getViewState();
		if (viewState == VIEWSTATE_CAP ||
			viewState == VIEWSTATE_REC ||
			viewState == VIEWSTATE_REC_RADIO) {

				// In these three states the file name shows in portrait and is hidden in
				// landscape.
				mFileName.setVisibility(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ? 
										View.VISIBLE : View.INVISIBLE);
		
			}		
	}

	@Override
	public void onRecordStateChanged(boolean isRecording) {
		mRecordInfo.setRecordingState(isRecording);
		// Any record-state change starts outside weak-field mode.
		mRecordInfoWeakField = false;

		if (mCaptureButton != null && mRecordButton != null) {
			if (isRecording) {
		        mRecordButton.setIconResource(isRecording ?
		        						R.drawable.icon_save : R.drawable.icon_record);
		        // While recording, the record button shows the save icon and capture stays enabled
		        // only in VIEWSTATE_AIR.
		        mCaptureButton.setEnabled(getViewState() == VIEWSTATE_AIR);
			} else {
		        mRecordButton.setIconResource(R.drawable.icon_record);		        		
			}

			// Pressed states are cleared so neither button stays drawn pressed after the state
			// switch.
			mCaptureButton.setPressed(false);
			mRecordButton.setPressed(false);
		} else {
			DMBUtil.dmbErrorLog(TAG, "onRecordStateChanged failed : child view is null");
		}
		
	}
	/**
	 * viewtype에 따라 보여지는 child view의 visibility 상태를 변경한다.
	 * capture, record, filename, hold button이 해당됨
	 * @param width : view의 width
	 * @param height : view의 height
	 */
	@Override
	public void onWindowSizeChanged(int width, int height) {

		if (mBattery != null && mTime != null && mHoldButton != null) {
			// Dual-window mode hides the battery, clock and hold button; otherwise they are shown.
			int visibility = isDualWindowMode() ? View.GONE : View.VISIBLE;
			
			mBattery.setVisibility(visibility);
			mTime.setVisibility(visibility);
			mHoldButton.setVisibility(visibility);
		}
		
		if (mCaptureButton != null && mRecordButton != null) {
			int visible = View.VISIBLE;
			if (getViewState() == VIEWSTATE_AIR) {
				
		    	// In VIEWSTATE_AIR landscape, capture and record are both hidden when dual-window
		    	// width is below the limit. In portrait only record follows the height limit and
		    	// capture is left as it is. Any other orientation leaves record visible.
		    	if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
		    		visible = isDualWindowMode() && width < mMinWidthButtonInterval ? View.GONE : View.VISIBLE;
		    		mCaptureButton.setVisibility(visible);
		    	} else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
		    		visible = isDualWindowMode() && height < mMinHeightRecordInterval ? View.GONE : View.VISIBLE;
		    	}
		    	mRecordButton.setVisibility(visible);
		    	
			}  else if (getViewState() == VIEWSTATE_AIR_RADIO ) {
				if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					visible = isDualWindowMode() && width < mMinWidthButtonInterval ? View.GONE : View.VISIBLE;
					// Radio never shows capture in landscape.
					mCaptureButton.setVisibility(View.GONE);
					
				} else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
		    		visible = isDualWindowMode() && height < mMinHeightRecordInterval ? View.GONE : View.VISIBLE;
				}
				mRecordButton.setVisibility(visible);
			}
		}
			
		
		if (mFileName != null){
			int viewState = getViewState();
			// In dual-window mode the file name shows in every state except VIEWSTATE_NONE and
			// VIEWSTATE_SCANNING. Otherwise it is hidden in landscape and in portrait air states,
			// and other portrait states keep their current visibility.
			if (isDualWindowMode()) {
				int visibility = viewState == VIEWSTATE_NONE ||
									viewState == VIEWSTATE_SCANNING   ? View.INVISIBLE : View.VISIBLE;
				mFileName.setVisibility(visibility);
			} else {
				if( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ) {
					mFileName.setVisibility(View.INVISIBLE);
				} else if((getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) &&
						(viewState == VIEWSTATE_AIR || viewState == VIEWSTATE_AIR_RADIO)) {
					mFileName.setVisibility(View.INVISIBLE);
				}
			}
		}
	}
	
	public void setCurChannelInfo(String channelInfo) {
		if ( mFileName  != null ){
			mFileName.setText(channelInfo);
			DMBUtil.dmbLog("INDICATORDUALWINDOW", "CHANNELINFO : "+mFileName.getText());
		}
	}
	
	public void updateMotionRecogIcon(boolean onOff) {
		if (mMotionIcon != null) {
			mMotionIcon.setVisibility(onOff ? VISIBLE:GONE);
		}
	}
	
	/**
	 * capture, record button의 visible 상태를 변경한다.
	 * @param enabled : visible 상태일 경우 true, 아닐 경우 false로 설정
	 */
	private void setRecordKeyEnable(boolean enabled) {
		// Both buttons must exist, or neither is changed.
		if (mCaptureButton != null && mRecordButton != null) {
			int visibility =  enabled ? View.VISIBLE : View.GONE;
			mCaptureButton.setVisibility(visibility);
			mRecordButton.setVisibility(visibility);
		}
	}
	/**
	 * 1. child view들의 onTouch 이벤트가 부모의 설정된 onTouch listener로 전달되도록 모든 child들의 onTouch listener를 설정한다.
	 * 2. 부모의 onTouch 이벤트가 처리되기 전에 따로 보여지는 Indicator 등에 대한 onTouch이벤트를 따로 처리해줌.
	 * @param vRoot : 대상이 되는 부모 view
	 * @param listener : 보여지는 Indicator 등에 대한 onTouch이벤트
	 */
	@Override
	public void setAllChildTouchInterface(ViewGroup vRoot, View.OnTouchListener listener) {
		// The listener is stored first because setAllChildTouchListener reads it from the field.
		mTouchListener = listener;
		setAllChildTouchListener(vRoot);
	}
	
	@Override
	protected void setAllChildTouchListener(ViewGroup vRoot) {
		final int numChildren = vRoot.getChildCount();
		
		for( int index = 0 ; index < numChildren ; index++ ) {
			final View vChild = vRoot.getChildAt(index);
			// Every descendant gets the outside listener except the view with id indicator, which
			// gets this class so onTouch can also feed the fling detector. Its own children are
			// not visited.
			if (vChild.getId() != R.id.indicator) {
				if(vChild instanceof ViewGroup){
					vChild.setOnTouchListener(mTouchListener);
		            // Recursion goes through setAllChildTouchInterface, which stores the same
		            // listener again and walks the nested group.
		            setAllChildTouchInterface((ViewGroup)vChild, mTouchListener);
		        } else {
		        	vChild.setOnTouchListener(mTouchListener); 
		        }
			} else {
				vChild.setOnTouchListener(this);
			}
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean ret = false;
		if(mTouchListener != null) {
			// The outside listener decides whether the touch is consumed; the gesture detector
			// always sees the event, but its result is ignored.
			ret = mTouchListener.onTouch(v, event);
		}
		mGestureDetector.onTouchEvent(event);
		return ret;
	}

	public void updateMotionRecogIcon(int state) {
		if (mMotionIcon != null) {
			// ON shows the normal icon, DISABLED shows the off icon, OFF hides it, and any other
			// value is ignored. The boolean overload only toggles visibility and keeps the current
			// image.
			switch (state) {
			case DMBMotion.MOTION_STATE_ON:
				mMotionIcon.setVisibility(VISIBLE);
				mMotionIcon.setImageResource(R.drawable.stat_sys_motion);
				break;
			case DMBMotion.MOTION_STATE_OFF:
				mMotionIcon.setVisibility(GONE);				
				break;
				
			case DMBMotion.MOTION_STATE_DISABLED:
				mMotionIcon.setVisibility(VISIBLE);
				mMotionIcon.setImageResource(R.drawable.stat_sys_motion_off);
				break;

			default:
				break;
			}
		}
	}
	
	
	public void setShowRssiIcon(boolean isShown) {
		// INVISIBLE, not GONE, is what updateRSSI checks on mRssiIcon, so hiding here also stops
		// later signal updates from showing the bars.
		mRssiIcon.setVisibility(isShown?VISIBLE:INVISIBLE);
		mRssi.setVisibility(isShown ? VISIBLE : INVISIBLE);
	}
	
	public boolean getRecordWeakFieldVisibility(){
        boolean result = false;
        DMBUtil.dmbLog("cc1232", "getRecordWeakFieldVisibility : "+mRecordInfo.getVisibility());
        // False unless the record info is visible; then it reports whether its weak-field display
        // is on.
        if ( mRecordInfo != null ){
            if ( mRecordInfo.getVisibility() == View.VISIBLE )
            {
                result = mRecordInfo.getVisibilityOnWeakFiled();
            }
        }
        return result;
    }

    
	/**
	 * Receives each status passed to updateLocalVoiceState, including values that left the icon
	 * unchanged.
	 */
	public interface ILocalVoiceStatusInterface {
		public void onLocalVoiceStatusChanged( int status );
	}

	/**
	 * Indicator에 있는 버튼 클릭에 대한 이벤트를 수신하기 위한 Interface
	 */
	public interface IIndicatorInterface {
		public void onButtonClicked(View v);
	}
	
	/**
	 * Hold 상태가 변경되었을 때 이벤트를 수신하기 위한 Interface
	 */
	public interface IHoldStateInterface {
		public void onHoldStateChanged(boolean isHold);
	}
}
