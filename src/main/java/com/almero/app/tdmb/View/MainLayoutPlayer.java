/*
 * Overlay for a DMB player screen. It shows soft keys, an indicator and a volume layer over live
 * or recorded playback, and hides them after a period of inactivity by posting mHideRunnable. User
 * input arrives through onClick, onLongClick, onTouch, the seek bar callbacks and the indicator
 * listener, and is passed on to either the IDMBPlayerListener or the IViewInterface. The host
 * drives state through setAirPlayerStart, the setLocalPlayer* methods and setLocalPlayTime. The
 * indicator exists only after setIndicator, and the local playback controls exist only after their
 * ViewStub inflates, so most members check for null before use.
 */
package com.almero.app.tdmb.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.almero.app.tdmb.DataType.DMBChannel;
import com.almero.app.tdmb.DataType.DMBLocalPlayInfo;
import com.almero.app.tdmb.Interface.IViewInterface;
import com.almero.app.tdmb.R;
import com.almero.app.tdmb.Utils.DMBUtil;

import java.util.Locale;

/**
 * One instance handles the touch, seek bar, click, long-click and voice-status events of its own
 * children, so every control input passes through this class.
 */
public class MainLayoutPlayer extends DMBFrameLayout 
	implements View.OnTouchListener, SeekBar.OnSeekBarChangeListener, View.OnLongClickListener, View.OnClickListener, Layout_Indicator.ILocalVoiceStatusInterface{

	
	/**
	 * Host callbacks for channel navigation, the channel popup, the channel list and deleting the
	 * current recorded file, registered with setPlayerEventListener.
	 */
	public interface IDMBPlayerListener{
		
		public void onPlayerPrev();
		public void onPlayerNext();
		public void onPlayerChPopup();
		public void onPlayerGoChannelList();
		public void onLocalPlayerDeleteCurFile();
	}	
	
	private DMBWdgButton 				volumeBtn;
	private LinearLayout 				mVolumeLayer;
	private DMBWdgTextView				mLocalTotalTime;
	private DMBWdgTextView				mLocalPlayingTime;
	private SeekBar						mLocalSeekbar;
	private LinearLayout				mLocalPlayerKey;
	/**
	 * Set by onStartTrackingTouch and cleared on release, on focus loss in onTouch and in
	 * setLocalPlayerDone; while set, play-time updates leave the seek bar alone so the user's drag
	 * is not overwritten.
	 */
	private boolean						mIsTrackingSeekbar;
	private Layout_SoftKey				mLayoutSoftKey;
	
	private IDMBPlayerListener			mListener;
	private IViewInterface				mViewInterface;
	private Layout_Indicator            mIndicator;
	private Layout_WeakRssi             mWeakRssi;
	/**
	 * Last reported playback position in milliseconds; the seek sent on release is relative to
	 * this value.
	 */
	private int 	mLocalPlayTime;
	/**
	 * Latest user drag position of the seek bar, in milliseconds, because the bar's max is set to
	 * the total play time.
	 */
	private int		mTrackingMount;
	
	/**
	 * Milliseconds of inactivity before the soft keys and indicator are hidden.
	 */
	private static final int TIME_OF_HIDE = 5000; 
	 
	/**
	 * Minimum window width for showing the on-screen controls; passed through
	 * DMBUtil.getDensityPixel in initView before any comparison with window widths.
	 */
	private static final int MINIMUM_WIDTH_OSD_INTERVAL = 196;
	private int mMinWidthOSDInterval;
	private int mMinWidthLocalControlkeyInterval;
	
	private DMBWdgTextView 				mLocalFileName;

	/**
	 * Hides the controls only while the window has focus and this view is visible, so a hide that
	 * was posted earlier does nothing once either condition no longer holds.
	 */
	private Runnable mHideRunnable = new Runnable() {
		public void run() {		    
		    if(hasWindowFocus()  && getVisibility() == View.VISIBLE){
		        setChildVisibility(false);		        
		    }  
		}
	};
	
	public MainLayoutPlayer(Context context) {
		this(context, null);
	}
	
	public MainLayoutPlayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}
	
	public void setPlayerEventListener(IDMBPlayerListener listener){
		mListener = listener;
	}
	
	public void setViewEventListener(IViewInterface listener){
		mViewInterface = listener;
	}
	
	public void clearLocalKey(){
		mLayoutSoftKey.clearLocalKey();
	}
	
	/**
	 * Cancels the pending hide so it cannot run after teardown; the indicator may never have been
	 * attached, or may have been removed, hence the null checks.
	 */
	public void destroyView(){
	    log("Destroy View");
        removeCallbacks(mHideRunnable);	
        
        if(mLayoutSoftKey != null)
            mLayoutSoftKey.clearAnimation();
        
        if(mIndicator != null){
            mIndicator.clearAnimation();
            mIndicator.destroyView();
        }
	}
	
	/**
	 * Converts a millisecond time to a Time in hh:mm:ss format.
	 * @param nMilliSec millisecond time
	 * @return formatted string version of the millisecond value
	 */
	private CharSequence getStringFromTimeInt(int nMilliSec) {
        // Example: 3,725,000 ms gives 3725 s, which is hour 1, minute 2, second 5, formatted as
        // "01:02:05"; the hour is also taken modulo 60.
        int time = 0;

        time = nMilliSec / 1000;
        int hour = (time / 3600) % 60;
        int minute = (time / 60) % 60;
        int second = (time % 60);
          
        return String.format(Locale.KOREA, "%02d:%02d:%02d", hour, minute, second);
    }

	private void initView(Context context){
		log("initView");
		// Inflates into this layout, so the findViewById calls below search the player layout
		// itself.
		LayoutInflater.from(context).inflate(R.layout.mainlayout_player, this);
		mLayoutSoftKey = (Layout_SoftKey)findViewById(R.id.softkeyview);
		mVolumeLayer = (LinearLayout)findViewById(R.id.volume_layer);
		mLocalSeekbar = (SeekBar)findViewById(R.id.local_playprgbar);
		volumeBtn=(DMBWdgButton) findViewById(R.id.volume);
		mMinWidthOSDInterval =  DMBUtil.getDensityPixel(context, MINIMUM_WIDTH_OSD_INTERVAL);
		setAllChildTouchInterface(mLayoutSoftKey, this);
		
		View vBtnChUp = findViewById(R.id.chup_btn);
		View vBtnChInfo = findViewById(R.id.chinfoname);
		View vBtnChDown = findViewById(R.id.chdown_btn);

		vBtnChUp.setOnClickListener(this);
		vBtnChInfo.setOnClickListener(this);
		vBtnChDown.setOnClickListener(this);
		volumeBtn.setOnClickListener(this);
		
		// The local playback keys sit in a ViewStub and are wired up only in
		// mLocalSoftStubListener when it inflates, so their fields stay null until then.
		ViewStub LocalSoftKeyStub = (ViewStub)findViewById(R.id.localsoftkeystub);
		LocalSoftKeyStub.setOnInflateListener(mLocalSoftStubListener);
		
		// Starts the first hide countdown only if the view is already visible; otherwise the
		// countdown starts later through setChildVisibility or resetVisibilityTimer.
		if(getVisibility() == View.VISIBLE)
		postDelayed(mHideRunnable, TIME_OF_HIDE);
		
		// The constant used here is a static final declared below, so it is already set when the
		// constructor runs.
		mMinWidthLocalControlkeyInterval =  DMBUtil.getDensityPixel(context, MINIMUM_WIDTH_LOCALCONTROLKEY_INTERVAL);
	}

    private static final int MINIMUM_WIDTH_LOCALCONTROLKEY_INTERVAL = 274; 
    
	/**
	 * Shows or hides the soft key and indicator layouts and restarts the hide timer.
	 * @return false if the layouts are already visible as requested
	 */
    private boolean setChildVisibility(boolean bVisible) {
        log("SetChildVisibility : " + bVisible );

        final boolean ret;
        
        // While the indicator is on hold, every request is treated as a hide.
        if(mIndicator != null && mIndicator.getHoldStatus() == true)
            bVisible = false;
        
        final int nVisibility;
        if(bVisible == true){
            
            // MATCH_PARENT marks a full-width window. Any narrower measured width below
            // mMinWidthOSDInterval keeps the layouts INVISIBLE even on a show request, but the
            // hide timer is still re-armed because bVisible stays true.
            if((mIndicator != null && mIndicator.getWindowWidth() == ViewGroup.LayoutParams.MATCH_PARENT))
                nVisibility = View.VISIBLE;
            else{
                if(mIndicator != null && mIndicator.getWindowWidth() < mMinWidthOSDInterval){
                    nVisibility = View.INVISIBLE;
                } else {
                    nVisibility =  View.VISIBLE;
                }
            }
        } else {
            nVisibility = View.INVISIBLE; 
        }
        // A show request while the layouts are already shown returns false and leaves the running
        // timer alone; every other case cancels the pending hide first, so at most one hide is
        // queued.
        if(isChildLayoutVisibile() && bVisible && getVisibility() == View.VISIBLE) {
            log("Same state requested");
            ret = false;
            return ret;
        } else {
            removeCallbacks(mHideRunnable);
        }
        
        if (null != mLayoutSoftKey)
            mLayoutSoftKey.setVisibility(nVisibility);
       
        if (null != mIndicator)
            mIndicator.setVisibility(nVisibility);
        // Only a show request re-arms the timer; hiding leaves it cancelled.
        if(bVisible)
            postDelayed(mHideRunnable, TIME_OF_HIDE);
        
        ret = true;
        return ret;
    }

	
	/**
	 * While recording, the layouts count as shown when the soft key is not INVISIBLE (GONE passes)
	 * and the indicator's action button is visible. Otherwise the soft key must be missing or
	 * VISIBLE, and the action button visible.
	 */
	private boolean isChildLayoutVisibile(){
	    boolean visible = false;
	    
        if(isRecording()){
	        if(mLayoutSoftKey.getVisibility() == View.INVISIBLE || mIndicator == null || !mIndicator.isActionButtonVisible()){
	            visible = false;
	        } else {
	            visible = true;
	        }
	    } else {
	        if((mLayoutSoftKey == null || mLayoutSoftKey.getVisibility() == View.VISIBLE) && mIndicator != null && mIndicator.isActionButtonVisible()){
	            visible = true;
	        } else {
	            visible = false;
	        }
	    }
	    
	    return visible;
	}
	
	/**
	 * Walks the tree depth-first and returns false at the first DMBWdgButton or SeekBar that is
	 * currently pressed. A ViewGroup child is tested itself before its children are searched.
	 */
	private boolean isAvailableHold(ViewGroup vRoot){
        boolean ret = true;
	    for(int i = 0; i < vRoot.getChildCount() ; ++i){
	        View vChild = vRoot.getChildAt(i);
	        if(vChild instanceof ViewGroup){
	            if((vChild instanceof DMBWdgButton || vChild instanceof SeekBar) && vChild.isPressed()) {
	                ret = false;
	                break;
	            }
	               
	            if(isAvailableHold((ViewGroup)vChild) == false){
	                ret = false; 
                    break;
	            }
	        } else {
	            if((vChild instanceof DMBWdgButton || vChild instanceof SeekBar) && vChild.isPressed()) 
	                ret = false;
	            
	            if(ret == false){
	                break;
	            }
	        }
	    }
	    
	    return ret;
	}
	   
 	@Override
    public boolean clickScreen() {
	    log("clickScreen");
	    boolean ret = true;
    
        if(getWindowWidth() == ViewGroup.LayoutParams.MATCH_PARENT || getWindowWidth() >= mMinWidthOSDInterval){
            setChildVisibility(!isChildLayoutVisibile());
        }
        return ret;
    }

	/**
	 * Hides through setChildVisibility and returns true in every case.
	 */
	public boolean setChildLayoutInvisible() {
		log("SetSoftkeyInvisible");

        setChildVisibility(false);
        return true;
	}

	/**
	 * Pulls the stored play info into the labels and seek bar. The bar's max is the total time in
	 * milliseconds, so progress and the time labels share one unit.
	 */
	public void updateLocalInfo() {
	    DMBLocalPlayInfo localInfo = getLocalPlayInfo();
         
         if( localInfo == null ) {
           logE("FAILED[updateLocalInfo] - local info is null");
           return;
         }         
         
         if( mLocalTotalTime != null )
        	 mLocalTotalTime.setText( getStringFromTimeInt( localInfo.getPlayTotalTime() ));
          
         if( mLocalSeekbar != null ) 
        	 mLocalSeekbar.setMax(localInfo.getPlayTotalTime());
         
         if(mLocalFileName != null)
           mLocalFileName.setText(localInfo.getPlayFileName());
           
         mLocalPlayTime = localInfo.getPlayTime();
         if( mLocalPlayingTime != null )
        	 mLocalPlayingTime.setText( getStringFromTimeInt( mLocalPlayTime ));
         
         // Progress is not moved while the user is dragging or while the bar is disabled.
         if( mLocalSeekbar != null && 
        	 (!mIsTrackingSeekbar) &&
         	 mLocalSeekbar.isEnabled() )
        	 mLocalSeekbar.setProgress( mLocalPlayTime );
	}
	
	public void setFileName( String strFileName )
	{
		if( mLayoutSoftKey != null )
			mLayoutSoftKey.setFileName( strFileName );
	}

	@Override
	public void setReplayProgressBar()
	{
		if( mLocalSeekbar != null )
			mLocalSeekbar.setProgress( getLocalPlayInfo().getPlayTime() );
	}
	
	public void setTrackingStatus(boolean set)
	{
		mIsTrackingSeekbar = set;
	}

	public boolean getTrackingStatus()
    {
        return mIsTrackingSeekbar;
    }
	
	/**
	 * Checks the whole player layout for a pressed button or seek bar.
	 */
	public boolean isAvailableHold(){
	    return isAvailableHold(this);
	}
	
	public void setLocalPlayKey(int nVisivility){
		if(mLayoutSoftKey!= null)
			mLayoutSoftKey.setLocalplayCtrlVisibility(nVisivility);
	}
	
	public void setChannelInfoPopBtnState(int nFileCount){
		if( mLayoutSoftKey != null )
			mLayoutSoftKey.setChannelInfoPopBtnState(nFileCount);
	}
	
	/**
	 * Raw screen Y in pixels of the gesture's ACTION_DOWN and of its latest ACTION_MOVE; used to
	 * detect a drag that starts in the status bar.
	 */
	private int mTouchDownStart = 0; 
    private int mTouchDownMove = 0;
    
    /**
     * Makes the status-bar hide fire at most once per gesture; reset on each ACTION_DOWN and at
     * gesture end.
     */
    private boolean isInvisibleByStatusBarArea = false;
    /**
     * Compared with raw pixel coordinates and not scaled by density.
     */
    private final static int STATUSBAR_HEIGHT = 75;
    private final static int STATUSBAR_DRAG_DISTANCE = 80;
    
    @Override
    public void setVisibility(int visibility) {
    	log("setVisibility : " + visibility);
		// Any hide or gone state cancels the pending hide; becoming visible does not re-arm it
		// here.
		if (visibility != View.VISIBLE)
		{
			removeCallbacks(mHideRunnable);
		}
    	super.setVisibility(visibility);
    }
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
	    
	    // Recorded before the drop decision, so status-bar drags are tracked even when the touch
	    // is swallowed.
	    recordTouchPositionForStatusBar(ev);
	    
	    // While the controls are hidden, a touch is dropped unless the hold view is showing or the
	    // touch lands on it. A dropped event never reaches the children and is reported as
	    // unhandled.
	    boolean drop = !isChildLayoutVisibile() && mIndicator != null && mIndicator.isHoldVisible() == false && mIndicator.isPointInHoldView(ev) == false;
        
	    return drop ? false : super.dispatchTouchEvent(ev);
	}
	
	private void recordTouchPositionForStatusBar(MotionEvent ev){
	    
	    if(ev.getAction() == MotionEvent.ACTION_DOWN) {
	        mTouchDownStart = (int)ev.getRawY();
	        isInvisibleByStatusBarArea = false;
	    } else if(ev.getAction() == MotionEvent.ACTION_MOVE) {
	        mTouchDownMove =  (int)ev.getRawY();
	        
	        setVisibilityByStatusBarArea();
	        
	    } else if(ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            
            setVisibilityByStatusBarArea();
            
            mTouchDownStart = 0;
            mTouchDownMove = 0;
            isInvisibleByStatusBarArea = false;
        }
	}

    // Hides the controls when the touch starts in the status bar area and is dragged downwards
    private void setVisibilityByStatusBarArea(){
        
        // Example: a down at raw Y 40 (below 75) followed by a move to 130 gives 90 > 80, so the
        // controls hide; a move to 110 gives only 70 and nothing happens.
        if( isInvisibleByStatusBarArea == false && mTouchDownStart < STATUSBAR_HEIGHT && mTouchDownMove - mTouchDownStart > STATUSBAR_DRAG_DISTANCE) {
                            setChildVisibility(false);
                            isInvisibleByStatusBarArea = true;
        }
    }
    
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
        // With no indicator, or with hold active, the touch passes through untouched and the hide
        // timer is left as is.
        if(mIndicator == null || mIndicator.getHoldStatus()){
            return false;  
        }
        
        switch(event.getAction()){
            
            case MotionEvent.ACTION_DOWN:
                // A press during a soft key or indicator animation is consumed.
                if((mLayoutSoftKey != null && mLayoutSoftKey.isRunAnimation()) || (mIndicator != null && mIndicator.isRunAnimation()))
                    return true;  
                
                if(mIndicator != null && v.getId() == R.id.hold && mIndicator.getHoldStatus()){
                    mIndicator.setHoldCallback(false);
                }
                
                
                // Pausing the hide while a finger is down keeps the controls up during a press;
                // release or cancel re-arms the timer.
                removeCallbacks(mHideRunnable);
                return false;
            case MotionEvent.ACTION_UP:   
            case MotionEvent.ACTION_CANCEL:   
                if(mIndicator != null && mIndicator.getHoldStatus()){
                    mIndicator.setHoldCallback(true);
                }
                        
                    // Restarts the full countdown from the moment of release.
                    postDelayed(mHideRunnable, TIME_OF_HIDE);

            break;
        }
		// Touches on soft key views that the soft key reports as not touchable are consumed.
		if ( mLayoutSoftKey != null && !mLayoutSoftKey.isTouchable( v ) )
		{
			return true;
		}

		
		// If the seek bar has lost window focus, tracking is cleared and the touch consumed, so no
		// drag can begin.
		if ( mLocalSeekbar != null && mLocalSeekbar.equals( v ) )
		{
			if( !mLocalSeekbar.hasWindowFocus() )
		    {
		    	mIsTrackingSeekbar = false;
		    	return true;
		    }
		}

		if ( mLocalSeekbar != null && v.equals( mLocalSeekbar ) )
		{
			if( !mLocalSeekbar.hasWindowFocus() )
		    {
		    	mIsTrackingSeekbar = false;
		    	return true;
		    }
		}
		
		return false;
	}


	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	    log("onWindowFocusChanged[" + hasFocus + "]");
        // On regaining focus, shown controls get a fresh countdown and hidden ones get an
        // immediate hide, which brings the soft key and indicator to the same hidden state.
        if(hasFocus){
            if(isChildLayoutVisibile()){
                resetVisibilityTimer();
            }else {
            	if(this.getVisibility() == View.VISIBLE)
            		 post(mHideRunnable);
            }
        }
        else {
            // On focus loss the pending hide is cancelled; the runnable also checks focus when it
            // runs.
            removeCallbacks(mHideRunnable);
        }
	}
 
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Records only user drags made while tracking, so programmatic setProgress calls do not
		// change the seek target.
		if( mIsTrackingSeekbar ){
			if ( fromUser 
					&& mLocalSeekbar != null 
					&& mLocalSeekbar.equals(seekBar ) )
			mTrackingMount = progress;
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		log("onStartTrackingTouch : " );
		if( mLocalSeekbar != null && 
				mLocalSeekbar.equals(seekBar) )
			mIsTrackingSeekbar = true;
	}
	
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		log("onStopTrackingTouch : " );
	    if(mLocalSeekbar != null && mLocalSeekbar.equals( seekBar )  &&  mViewInterface != null )
	      if(mIsTrackingSeekbar)
	      {
	          mIsTrackingSeekbar = false;
	          // The seek is sent as an offset from the current position: at mLocalPlayTime 30000 a
	          // drag to 45000 sends 15000, and a drag to 10000 sends -20000.
	          mViewInterface.onRecFileMove(mTrackingMount - mLocalPlayTime);
	          log("Progress ((mTrackingMount-mLocalPlayTime)): " +(mTrackingMount-mLocalPlayTime) );
	      }
	}

	@Override
	public void setLocalPlayerReady( boolean bEnable )
	{
	}
	
    @Override
    public void setCurChInfo(int channelType, String strChInfo, String strSvcInfo) {
		log("setCurChInfo : ChType[" + channelType + "] Ch[" + strChInfo + "] Service[" + strSvcInfo + "]" );
        if(mLayoutSoftKey != null){
            // Null channel info resets the soft key to the invalid channel type with empty
            // strings; the indicator keeps its previous text in that case.
            if(strChInfo == null) {
                mLayoutSoftKey.setPlayInfo(DMBChannel.CHTYPE_INVALID, "", "");
            } else {
                mLayoutSoftKey.setPlayInfo(channelType, strChInfo, strSvcInfo);
                if ( mIndicator != null ) {
                    // The indicator gets the channel and service strings joined with no separator.
                    mIndicator.setCurChannelInfo(strChInfo + strSvcInfo);
                }
            }
        } else {
			logE("FAILED[setCurChInfo] - softkey not inited");
        }
    }
    
	@Override
	public void setCurChInfo(int channelType, CharSequence strChInfo, CharSequence strSvcInfo) 
	{
		// Converts both values to String and delegates to the String overload.
		setCurChInfo( channelType, strChInfo.toString(), strSvcInfo.toString() );
	}

    @Override
    public void setAirPlayerStart( boolean isRadio )
    {
    	log("setAirPlayerStart["+isRadio+"]");

        if(mVolumeLayer != null)
            mVolumeLayer.setVisibility(View.VISIBLE);
        
        if(getVisibility() == View.VISIBLE && hasWindowFocus()) {
            
            // Hold is read before setChildVisibility(true), because that call hides everything
            // while hold is on. The indicator is then shown again and its hold state redrawn.
            boolean bHold = mIndicator != null && mIndicator.getHoldStatus();
        	setAllChildEnable( true );
            setChildVisibility(true);
            // setChildVisibility returns early without re-arming when the controls are already
            // shown, so this call guarantees a fresh countdown.
            resetVisibilityTimer();
            
            if(mIndicator != null && bHold)
            {
                mIndicator.setVisibility(View.VISIBLE);
                mIndicator.drawHold(null);

            }
            
            if ( mIndicator != null )
            	mIndicator.updateDeleteButton(0);
        }
    
    }

	@Override
	public void setLocalPlayerStart(int curStatus) {
		log("setLocalPlayerStart["+1+"]");
	
		// Child controls are enabled only in the VIEWSTATE_CAP state, and the volume layer is
		// removed in that same state.
		setAllChildEnable(curStatus == VIEWSTATE_CAP);
		setChildVisibility(true);
		resetVisibilityTimer();

		if( mVolumeLayer != null )
			mVolumeLayer.setVisibility(curStatus == VIEWSTATE_CAP ? View.GONE : View.VISIBLE);
		
		if( mLocalPlayerKey != null )
		{
			// The local play keys are removed when there are fewer than two content items.
			if (getContentsCount() < 2)
			  mLocalPlayerKey.setVisibility(View.GONE);
		}
		
	}
	
	@Override
	public void setScanningStart()
	{
		setChildVisibility(false);
	}

    @Override
    public void setViewStateNone() {
    	log("SetViewStateNone");
        // Resets the play info and then refreshes the labels and seek bar from the cleared values.
        getLocalPlayInfo().reset();
        updateLocalInfo();
        setChildVisibility(true);
       	setAllChildEnable( true );
        if( mLocalPlayerKey != null )
        	mLocalPlayerKey.setVisibility(View.GONE);              
		if( mVolumeLayer != null )
			mVolumeLayer.setVisibility(View.GONE);
    }
    
    /**
     * Removing before posting keeps only one pending hide.
     */
    private void resetVisibilityTimer(){
        removeCallbacks(mHideRunnable);
        postDelayed(mHideRunnable,TIME_OF_HIDE);

    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        
        // Each key release restarts the countdown; key presses alone do not.
        if(event.getAction() == KeyEvent.ACTION_UP){
            resetVisibilityTimer();
        }
        
        return super.dispatchKeyEvent(event);
    }
   
	@Override
	public void setLocalPlayerDone( boolean bEnable )
	{
		log("SetLocalPlayerDone : " + bEnable);
		setAllChildEnable( true );
		
		// Clearing tracking stops a drag still in progress from sending a seek after playback has
		// ended.
		mIsTrackingSeekbar = false;
		if(mLocalSeekbar != null){
            mLocalSeekbar.setEnabled(false);
            mLocalSeekbar.setProgress(0);
        }


        if(mLocalPlayingTime != null)
            mLocalPlayingTime.setText("00:00:00");
        
        mLocalPlayTime = 0;
		// Shows the controls unless in dual-window mode with a width below the minimum.
		setChildVisibility(!(isDualWindowMode() && getWindowWidth() < mMinWidthOSDInterval));
	}


	@Override
	public void setLocalPlayerPause( boolean bEnable ) {
		log("setLocalPlayerPause["+bEnable+"]");
		setAllChildEnable( bEnable );	        
	}


	@Override
	public void setLocalPlayerStart( boolean bEnable ) {
		log("setLocalPlayerStart["+bEnable+"]");
		setAllChildEnable( bEnable );
	}
	
	@Override
	public void setLocalPlayFileName( String fileName )
	{
		super.setLocalPlayFileName( fileName );
		
		if( mLocalFileName != null )
	        mLocalFileName.setText( fileName );
		
       if ( mIndicator != null ) {
           mIndicator.setCurChannelInfo(fileName);
       }
	}
	
	@Override
	public void setLocalPlayTotalTime( int totalTime )
	{
		// The base class stores the value first; the label and max are then read back from the
		// stored play info.
		super.setLocalPlayTotalTime( totalTime );		
		if( mLocalTotalTime != null )
			mLocalTotalTime.setText( getStringFromTimeInt( getLocalPlayInfo().getPlayTotalTime() ));

		if( mLocalSeekbar != null )
		{
			mLocalSeekbar.setMax( getLocalPlayInfo().getPlayTotalTime() );
        }
	}
	
	@Override
	public void setLocalPlayTime( int playTime )
	{
		super.setLocalPlayTime( playTime );

		// The position is read back from the stored play info, so mLocalPlayTime matches what the
		// base class kept.
		mLocalPlayTime = getLocalPlayInfo().getPlayTime();
		if( mLocalPlayingTime != null )
			mLocalPlayingTime.setText( getStringFromTimeInt( mLocalPlayTime ));

		if( mLocalSeekbar != null && 
				(!mIsTrackingSeekbar) &&
				mLocalSeekbar.isEnabled() )
			mLocalSeekbar.setProgress( getLocalPlayInfo().getPlayTime() );
	}
	
    @Override
    public void setIndicator( Layout_Indicator vIndicator,Layout_WeakRssi weakRssi )
    {
       // Attaches only when both views are given; otherwise nothing is added and the call is only
       // logged. Both views become children of this layout, and indicator button clicks reach
       // mPlayerIndicatorListener.
       if(vIndicator != null && weakRssi != null){
            mIndicator = vIndicator;
            mWeakRssi=weakRssi;
            mWeakRssi.setIndicator(mIndicator);

            if(mIndicator !=null)
                mIndicator.setIndicatorListener(mPlayerIndicatorListener);
            

            addView(vIndicator);
            addView(mWeakRssi);
            mIndicator.setAllChildTouchInterface(mIndicator, this);

       } else {
           log( "parameter is null!!!");
       }
    }
    
    @Override
    public void removeIndicator(Layout_Indicator vIndicator, Layout_WeakRssi weakRssi)
    {
        super.removeIndicator( vIndicator, weakRssi );
        
        // References are cleared after the base removal, so later null checks skip the indicator.
        mIndicator = null;
        mWeakRssi = null;
    }


	@Override
	public void setLocalPlayInfo(DMBLocalPlayInfo localInfo) {
		super.setLocalPlayInfo(localInfo);
		updateLocalInfo();
	}

    @Override
    public void onRecordStateChanged(boolean isRecording) {
    }
    
	public void setHoldStateChanged(boolean bOnOff){
		
			if(this.getVisibility() == View.VISIBLE)
			{
				// Turning hold on hides the controls only when the soft key is visible; turning it
				// off changes nothing here.
				boolean ctrlVisibility = (mLayoutSoftKey.getVisibility() == View.VISIBLE);
				if( bOnOff && ctrlVisibility )
					setChildVisibility(false);
			}
	}
	
    public void setVolumeIconControl(boolean bOnOff)
    {
    	volumeBtn.setEnabled(bOnOff);
    }
    
    /**
     * Soft key actions need a player listener and a visible soft key, so clicks on hidden controls
     * are ignored.
     */
    private boolean isInterfaceActionAvailable(){
        return mListener != null && mLayoutSoftKey.getVisibility() == View.VISIBLE;
    }
    @Override
    public boolean onLongClick(View v) {
        
        if(isInterfaceActionAvailable() == false){
            logE("ON LONGCLICK FAILED : Interface not available");
            return false;
        }
        
        // Rewind and fast-forward repeat while held, since setOnLongClickRepeat is enabled at
        // inflation. Each call cancels the hide so the controls stay up during the seek. Returning
        // false leaves the long click unconsumed.
        switch (v.getId()) {
        case R.id.localplay_rew:
            if(isInterfaceActionAvailable()){
                removeCallbacks(mHideRunnable);
                mViewInterface.onRecFileRewLong();
            }
            break;
            
        case R.id.localplay_ff:
            if(isInterfaceActionAvailable()){
                removeCallbacks(mHideRunnable);
                mViewInterface.onRecFileFFLong();
            }
            break;
        }
        
        return false;
    }
    
    /**
     * Routes indicator buttons: delete goes to the player listener, and the others go to the view
     * interface. Record also restarts the hide countdown.
     */
    private Layout_Indicator.IIndicatorInterface mPlayerIndicatorListener = new Layout_Indicator.IIndicatorInterface() {
        
        @Override
        public void onButtonClicked(View v) {
            
            switch(v.getId()){
            case R.id.capture:
                if(mViewInterface != null)
                   mViewInterface.onCapture();
            break;
            
            case R.id.record:
                resetVisibilityTimer();
                if(mViewInterface != null)
                   mViewInterface.onRecord();
           
            break;
            
            case R.id.go_aot:
                if(mViewInterface != null)
                   mViewInterface.goAot();
            break;
            
            case R.id.delete:
                if(mListener != null)
                   mListener.onLocalPlayerDeleteCurFile();
                break;

            case R.id.volume:   
                if(mViewInterface != null)
                   mViewInterface.onVolume();
            break;
                
            }
        }
    };
 
    @Override
    public void onClick(View v) {
        
        int id = v.getId();
        
        // The hold button is handled even when the soft key is hidden or no player listener is
        // set.
        if(isInterfaceActionAvailable() == false && id != R.id.hold){ 
            logE("ON CLICK FAILED : Interface not available");
            return;
        }
		
        switch(id){
            
            case R.id.localplay_rew:
                
                // Each local command is followed by clearLocalKey on the soft key.
                if(mViewInterface!= null){
                     mViewInterface.onRecFileRew();
                     mLayoutSoftKey.clearLocalKey();
                }
              
            break;
                
            case R.id.localplay_pause:
                
                if(mViewInterface!= null){
                    mViewInterface.onRecFilePause();
                    mLayoutSoftKey.clearLocalKey();
                }
            
            break;
                
            case R.id.localplay_ff:
                
                if(mViewInterface!= null){
                    mViewInterface.onRecFileFF();
                    mLayoutSoftKey.clearLocalKey();
                }
            
            break;
            
            case R.id.chinfoname:
            {
                    mListener.onPlayerChPopup();
            break;
            }
            
            case R.id.chup_btn:
                mListener.onPlayerPrev();
            break;

            case R.id.chdown_btn:
                if(mListener != null) {
                    mListener.onPlayerNext();
                }
            break;
            

            case R.id.volume:   
                if(mViewInterface != null)
                    mViewInterface.onVolume();
            break;
        }
    }

    /**
     * The time labels are looked up in the whole layout, and the other controls in the inflated
     * view. The seek bar listener is attached here, so seek callbacks begin only after inflation.
     */
    private ViewStub.OnInflateListener mLocalSoftStubListener = new ViewStub.OnInflateListener() {
        
        @Override
        public void onInflate(ViewStub stub, View inflated) {
                 log("onInflate");
                  
                 mLayoutSoftKey.initLocalSoftKey(inflated);
                 mLocalTotalTime = (DMBWdgTextView) findViewById(R.id.local_totalplaytime);
                 mLocalPlayingTime = (DMBWdgTextView)findViewById(R.id.local_playtime);
                 mLocalPlayerKey = (LinearLayout)inflated.findViewById(R.id.localsoftkey);
                 mLocalFileName = (DMBWdgTextView)inflated.findViewById(R.id.file_name);
                 
                 setAllChildTouchInterface(mLocalPlayerKey,MainLayoutPlayer.this);

                 DMBWdgButton buttonRew = (DMBWdgButton)inflated.findViewById( R.id.localplay_rew);
                 DMBWdgButton buttonPlay = (DMBWdgButton)inflated.findViewById( R.id.localplay_pause);
                 DMBWdgButton buttonFF = (DMBWdgButton)inflated.findViewById( R.id.localplay_ff);
                 
                 buttonRew.setOnLongClickRepeat(true);
                 buttonFF.setOnLongClickRepeat(true);
                 buttonRew.setOnLongClickListener(MainLayoutPlayer.this);
                 buttonFF.setOnLongClickListener(MainLayoutPlayer.this);
                 
                 if( mLocalSeekbar != null )
                 {
                     mLocalSeekbar.setOnSeekBarChangeListener(MainLayoutPlayer.this);
                 }
                  buttonRew.setOnClickListener(MainLayoutPlayer.this);
                  buttonPlay.setOnClickListener(MainLayoutPlayer.this);
                  buttonFF.setOnClickListener(MainLayoutPlayer.this);
        
        }  
    };
    
   @Override
    public void onWindowSizeChanged(int width, int height) {
      // A dual-window width below the OSD minimum hides the controls first.
      if(isDualWindowMode() && width < mMinWidthOSDInterval)
          setChildLayoutInvisible();
      
        if(mVolumeLayer != null){
            
            // In these states the volume layer is left as is, and the return also skips the
            // weak-signal padding update below.
            if(getViewState() == VIEWSTATE_CAP ||  getViewState() == VIEWSTATE_NONE)
                return;
               
            int visible = View.VISIBLE; 
            
            // In dual-window mode the volume layer needs at least the local control key width; a
            // full window always shows it.
            if( isDualWindowMode() ){
                if(mMinWidthLocalControlkeyInterval<= width)
                    visible =  View.VISIBLE;
                else {
                     visible =  View.GONE;
                }
            }
            
            mVolumeLayer.setVisibility(visible);
        }
        
        // Padding is requested only outside dual-window mode.
        if(mWeakRssi != null)
            mWeakRssi.updatePaddingArea( !isDualWindowMode() ? true : false);
    }
   
	private void log(String strMSG) {
		DMBUtil.dmbLog("DMBMainLayoutPlayer", strMSG);
	}
	
	private void logE(String strMSG) {
		DMBUtil.dmbErrorLog("DMBMainLayoutPlayer", strMSG);
	}

    /**
     * The status value is not read: in dual-window mode a narrow window hides the controls, and
     * otherwise they are shown.
     */
    @Override
    public void onLocalVoiceStatusChanged(int locaVoiceStatus) {
    	
      if(isDualWindowMode() == true){
          
          if(getWindowWidth() < mMinWidthOSDInterval)
              setChildLayoutInvisible();
      }else {
          setChildVisibility(true);
      }
    }
	

}
