/*
 * Builds and drives a player's on-screen display inside one RelativeLayout: a background and
 * loading image, a title, previous and next channel buttons, an info text line, channel info and a
 * resize handle. After inflation it wires click and focus listeners, plus its own touch listener.
 * A tap toggles the display, a drag past the threshold hides it, and every event is passed on to
 * an optional move listener and a scale gesture detector. The flags mOnResize, mLoadingFlag and
 * mWeakFieldFlag are shared state: during a resize, loading and weak-field calls only record
 * flags, and onResizeEnd replays them. A private Handler hides the display 5 s after the clear
 * timer is last set, and channel changes go out as empty messages to the handler given by
 * setAotMessageHandler.
 */
package com.almero.app.tdmb.View;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.almero.app.tdmb.Controller.TDMBController;
import com.almero.app.tdmb.DmbAotPlayer;
import com.almero.app.tdmb.R;
import com.almero.app.tdmb.Utils.DMBUtil;
import com.almero.app.tdmb.Utils.DmbAotMessage;
import com.almero.app.tdmb.Utils.DmbAotScaleGestureListener;

public class DmbAotPlayerView extends RelativeLayout {
    private static final String TAG = "DmbAotPlayerView";
    private static final boolean DEBUG = true;
    
    // Player message handler
    private Handler mAotMessageHandler;

    // Onscreen display
    private DmbAotBackgroundView mBackgroundView;
    private DmbAotLoadingImageView mLoadingView;
    private DmbAotPlayerTitleView mPlayerTitleView;
    private RelativeLayout mChannelNavigatorMain;
    private ImageView mPreviousChannelButton;
    private ImageView mNextChannelButton;
    private DMBWdgTextView mScreenInfoTextView;
    private DmbAotChannelInfoView mChannelInfoView;
    private DmbAotResizerView mResizerView;
    
    /**
     * Message code seen only by mHandler, which hides the display when it arrives.
     */
    private static final int HANDLER_MESSAGE_CLEAR_SCREEN = 1000;
    /**
     * Delay in milliseconds given to sendEmptyMessageDelayed, so the display clears 5 s after the
     * timer was last set.
     */
    private static final int CLEAR_SCREEN_TIMER_ELAPSE = 5000;
    
    /**
     * Set when a channel button or the title gains focus. While it is true, button clicks do not
     * restart the clear timer. Only a tap, an UP whose recorded previous action was DOWN, clears
     * it again.
     */
    private boolean mFocusMode;
    private boolean mOnResize;
    /**
     * Kept so onResizeEnd can call startLoading again, because calls made during a resize leave
     * the views untouched.
     */
    private boolean mLoadingFlag;
    /**
     * Reapplied after a resize and whenever this view is made visible; startAirPlay clears it.
     */
    private boolean mWeakFieldFlag;
    
    private ScaleGestureDetector mScaleDetector;
    private DmbAotScaleGestureListener mOnScaleGestureListener = new DmbAotScaleGestureListener();
    
    /**
     * Read by onResizeStart: the background stays visible during a resize only for audio.
     */
    private int mPlayingChannelType = TDMBController.PLAYTYPE_VIDEO;

    public DmbAotPlayerView(Context context) {
        super(context);
    }

    public DmbAotPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DmbAotPlayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mBackgroundView = (DmbAotBackgroundView)findViewById(R.id.aot_background);
        mLoadingView = (DmbAotLoadingImageView)findViewById(R.id.aot_loading_image_view);
        mPlayerTitleView = (DmbAotPlayerTitleView)findViewById(R.id.aot_player_title);
        mChannelNavigatorMain = (RelativeLayout)findViewById(R.id.aot_channel_navigator);
        mPreviousChannelButton = (ImageView)findViewById(R.id.aot_channel_prev);
        mNextChannelButton = (ImageView)findViewById(R.id.aot_channel_next);
        mScreenInfoTextView = (DMBWdgTextView)findViewById(R.id.aot_screen_info);
        mChannelInfoView = (DmbAotChannelInfoView)findViewById(R.id.aot_channel_info);
        mResizerView = (DmbAotResizerView)findViewById(R.id.aot_resizer);

        // The same focus listener goes on both buttons and the title, so focusing any of them
        // stops the auto-hide.
        mPreviousChannelButton.setOnClickListener(mPreviousChannelButtonClickListener);
        mPreviousChannelButton.setOnFocusChangeListener(mOnFocusChangeListener);
        mNextChannelButton.setOnClickListener(mNextChannelButtonClickListener);
        mNextChannelButton.setOnFocusChangeListener(mOnFocusChangeListener);
        mPlayerTitleView.setOnFocusChangeListener(mOnFocusChangeListener);

        setOnTouchListener(mTouchListener);
        
        // Fed every event from mTouchListener; its listener gets the resize listener in
        // setOnResizeListener.
        mScaleDetector = new ScaleGestureDetector(getContext(), mOnScaleGestureListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops any pending clear message, so the handler does not change child views after
        // detach.
        killClearScreenTimer();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        log("onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }
    
    /**
     * If the title view exists, the handler must be a DmbAotPlayer.AotMessageHandler, or the cast
     * throws ClassCastException. Before inflation only the field is set, and the title never
     * receives the handler.
     */
    public void setAotMessageHandler(Handler aotMessageHandler) {
        mAotMessageHandler = aotMessageHandler;
        if (mPlayerTitleView != null)
            mPlayerTitleView.setAotMessageHandler((DmbAotPlayer.AotMessageHandler)aotMessageHandler);
    }
    
    private OnTouchListener mMoveListener;
    /**
     * Receives each touch event this view gets, except while two or more pointers are down.
     */
    public void setMoveListener(OnTouchListener moveListener) {
        mMoveListener = moveListener;
    }
    
    public void setSlsInfo(int slsBufferSize, byte[] slsBuffer) {
        if (slsBufferSize > 0 && slsBuffer != null) {
            // Decodes the first slsBufferSize bytes as an image, so the size must not exceed the
            // array length.
            Bitmap slsBitmap = BitmapFactory.decodeByteArray(slsBuffer, 0, slsBufferSize);
            mBackgroundView.setSlsBitmap(slsBitmap);
        }
    }
    
    /**
     * Rewrites the caller's array in place when it ends in a tab. A charset other than the two
     * handled leaves the text as it is, but still makes the view visible.
     */
    public void setDlsInfo(int charset, int dlsBufferSize, byte[] dlsBuffer) {
        if (dlsBufferSize > 0 && dlsBuffer != null) {
            // Drop a trailing tab character
            if (dlsBuffer[dlsBufferSize-1] == DMBWdgTextView.DLS_CHAR_TAB)
                dlsBuffer[dlsBufferSize-1] = 0x00;
            // An unsupported charset name throws here; the catch logs it and skips setVisibility.
            try {
                if (charset == DMBWdgTextView.DLS_CHARSET_UNICODE) {
                    mScreenInfoTextView.setText(new String(dlsBuffer, 0, dlsBufferSize, "UTF-16"));
                } else if (charset == DMBWdgTextView.DLS_CHARSET_KSC5601) {
                    mScreenInfoTextView.setText(new String(dlsBuffer, 0, dlsBufferSize, "KSC5601"));
                }
                mScreenInfoTextView.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                log("setDlsInfo - Exception : " + e.getMessage());
            }
        }
    }
    
    /**
     * Resets the type to video. During a resize only the flag and type change; onResizeEnd calls
     * this again afterwards.
     */
    public void startLoading() {
        mLoadingFlag = true;
        mPlayingChannelType = TDMBController.PLAYTYPE_VIDEO;
        if (!mOnResize) {
            mBackgroundView.showLoadingBackground();
            mLoadingView.setVisibility(View.VISIBLE);
            // Resource id 0 is the value onResizeEnd checks before showing the info text again.
            mScreenInfoTextView.setTextResource(0);
        }
    }
    
    public void finishLoading() {
        mLoadingFlag = false;
        if (!mOnResize) {
            mBackgroundView.hide();
            mLoadingView.setVisibility(View.GONE);
        }
    }
    
    /**
     * Any channel type besides the two handled still records the type and clears the weak-field
     * flag, but changes no view.
     */
    public void startAirPlay(int channelType) {
        mWeakFieldFlag = false;
        mPlayingChannelType = channelType;
        switch (channelType) {
            case TDMBController.PLAYTYPE_VIDEO:
                startVideoPlay();
                break;
            case TDMBController.PLAYTYPE_AUDIO:
                startRadioPlay();
                break;
        }
    }
    
    private void startVideoPlay() {
        finishLoading();
        mBackgroundView.hide();
    }
    
    private void startRadioPlay() {
        finishLoading();
        // The radio skin stays on screen during a resize, because onResizeStart skips the
        // background for audio.
        mBackgroundView.showRadioSkin();
        mScreenInfoTextView.setTextResource(0);
    }
    
    public void setAntennaLevel(int antennaLevel) {
        mChannelInfoView.setAntennaLevel(antennaLevel);
    }
    
    public void setWeakField(boolean bWeakField) {
        mWeakFieldFlag = bWeakField;
        
        // During a resize only the flag is stored; onResizeEnd calls this again with it.
        if (mOnResize) {
            log("setWeakField return by onResize flag "+mWeakFieldFlag);
        } else {
            if (bWeakField) {
                mScreenInfoTextView.setTextResource(R.string.tkn_weakfield1);
                mScreenInfoTextView.setVisibility(View.VISIBLE);
                mLoadingView.setVisibility(View.VISIBLE);
            } else {
                mScreenInfoTextView.setVisibility(View.GONE);
                mLoadingView.setVisibility(View.GONE);
            }
            
            // Places the info text above the channel info when the navigator is shown, and at the
            // parent bottom otherwise.
            LayoutParams screenInfoTextParams = (LayoutParams)mScreenInfoTextView.getLayoutParams();
            if (mChannelNavigatorMain.getVisibility() == View.VISIBLE) {
                screenInfoTextParams.addRule(RelativeLayout.ABOVE, R.id.aot_channel_info);
                int[] rules= screenInfoTextParams.getRules();
                // Writing 0 into the rules array drops the bottom alignment, so the ABOVE rule
                // decides the position.
                rules[RelativeLayout.ALIGN_PARENT_BOTTOM] = 0;
            } else {
                screenInfoTextParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }
        }
    }

    /**
     * Making this view visible also restores the full display, starts the 5 s clear timer and
     * reapplies a pending weak-field state.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        
        if (visibility == View.VISIBLE) {
            mChannelNavigatorMain.setVisibility(View.VISIBLE);
            mPlayerTitleView.setVisibility(View.VISIBLE);
            mChannelInfoView.setVisibility(View.VISIBLE);
            mResizerView.setImageAlpha(false);
            setClearScreenTimer();
            if (mWeakFieldFlag) {
                setWeakField(true);
            }
        }
    }
    
    /**
     * Unlike showChannelInfoView(false), this uses INVISIBLE and leaves the timer and the info
     * text layout rules as they are.
     */
    public void hidePlayerOsd() {
        mChannelNavigatorMain.setVisibility(View.INVISIBLE);
        mPlayerTitleView.setVisibility(View.INVISIBLE);
        mChannelInfoView.setVisibility(View.INVISIBLE);
        mResizerView.setImageAlpha(true);
    }

    public void setChannelInfo(String channelName, String serviceLabel) {
        mChannelInfoView.setChannelInfo(channelName, serviceLabel);
    }

    /**
     * Without a message handler the click does nothing, not even a timer restart.
     */
    private View.OnClickListener mPreviousChannelButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mAotMessageHandler != null) {
                mAotMessageHandler.sendEmptyMessage(DmbAotMessage.DMB_AOT_MESSAGE_PLAY_PREVIOUS_CHANNEL);
                if (!mFocusMode)
                    setClearScreenTimer();
            }
        }
    };
    private View.OnClickListener mNextChannelButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mAotMessageHandler != null) {
                mAotMessageHandler.sendEmptyMessage(DmbAotMessage.DMB_AOT_MESSAGE_PLAY_NEXT_CHANNEL);
                if (!mFocusMode)
                    setClearScreenTimer();
            }
        }
    };
    /**
     * Losing focus does not clear mFocusMode; only a tap does.
     */
    private View.OnFocusChangeListener mOnFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                mFocusMode = true;
                killClearScreenTimer();
            }
        }
    };
    /**
     * A Handler built with no arguments is bound to the looper of the thread that creates this
     * view, so the hide runs on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            log("handleMessage " + msg.what);
            switch (msg.what) {
            case HANDLER_MESSAGE_CLEAR_SCREEN:  // Clear onscreen display
                showChannelInfoView(false);
                break;
            }
            super.handleMessage(msg);
        }
    };
    private View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        // Raw screen pixels. A move of more than 10 along either axis counts as a move.
        private static final float MOVE_THRESHOLD = 10;
        // Set by a second pointer going down and cleared on UP. While set, drags do not hide the
        // display and the move listener gets nothing.
        private boolean mZoomMode = false;
        // An UP counts as a tap only when this holds ACTION_DOWN, meaning no move past the
        // threshold and no second pointer came in between.
        private int mPrevTouchAction;
        private float mTouchedDownX = 0;
        private float mTouchedDownY = 0;
        private boolean isOverThreshold(MotionEvent event) {
            // Example: DOWN at (100,100), MOVE to (105,112). dy is 12, which is over 10, so it
            // counts as a move, though dx is only 5.
            return (Math.abs(mTouchedDownX - event.getRawX()) > MOVE_THRESHOLD) || (Math.abs(mTouchedDownY - event.getRawY()) > MOVE_THRESHOLD);
        }
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            
            boolean overThreshold = false;
            
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    mTouchedDownX = event.getRawX();
                    mTouchedDownY = event.getRawY();
                    break;
                case MotionEvent.ACTION_UP:
                    mZoomMode = false;
                    if (mPrevTouchAction == MotionEvent.ACTION_DOWN) {
                        mFocusMode = false;
                        // A tap shows the display when the navigator is hidden and hides it when
                        // shown.
                        showChannelInfoView((mChannelNavigatorMain.getVisibility() != View.VISIBLE) ? true : false);
                    }
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    mZoomMode = true;
                    break;
                case MotionEvent.ACTION_MOVE:
                    overThreshold = isOverThreshold(event);
                    if (!mZoomMode && overThreshold)
                        showChannelInfoView(false);
                    break;
            }
            
            // Remember the action, except for moves still within the threshold
            if (overThreshold || event.getAction() != MotionEvent.ACTION_MOVE) {
                // Moves still within the threshold are not recorded, so a slightly jittery tap
                // still has DOWN as its previous action.
                mPrevTouchAction = event.getAction();
            }
            
            // Forwarded after this view's own handling, so the move listener sees the display
            // state already updated.
            if (mMoveListener != null && !mZoomMode)
                mMoveListener.onTouch(v, event);
            
            mScaleDetector.onTouchEvent(event);
            
            // Returning true consumes the DOWN, so the rest of the gesture keeps arriving here.
            return true;
        }
    };
    

    
    public void setOnResizeListener(DmbAotResizerView.OnResizeListener resizeListener) {
        // One listener serves both the handle drag and the pinch gesture.
        mResizerView.setOnResizeListener(resizeListener);
        mOnScaleGestureListener.setOnResizeListener(resizeListener);
    }

    /**
     * The navigator's visibility is the state checked. Showing makes the children visible only if
     * it is hidden, but always restarts the timer, so each tap extends the display by 5 s. Hiding
     * sets GONE and cancels the timer.
     */
    public void showChannelInfoView(boolean show) {
        LayoutParams screenInfoTextParams = (LayoutParams)mScreenInfoTextView.getLayoutParams();
        if (show) {
            if (mChannelNavigatorMain.getVisibility() != View.VISIBLE) {
                mChannelNavigatorMain.setVisibility(View.VISIBLE);
                mPlayerTitleView.setVisibility(View.VISIBLE);
                mChannelInfoView.setVisibility(View.VISIBLE);
                mResizerView.setImageAlpha(false);
                screenInfoTextParams.addRule(RelativeLayout.ABOVE, R.id.aot_channel_info);
                // A value of 0 removes the parent-bottom rule, so the text sits above the channel
                // info.
                screenInfoTextParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            }
            setClearScreenTimer();
        } else {
            if (mChannelNavigatorMain.getVisibility() == View.VISIBLE) {
                mChannelNavigatorMain.setVisibility(View.GONE);
                mPlayerTitleView.setVisibility(View.GONE);
                mChannelInfoView.setVisibility(View.GONE);
                screenInfoTextParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                mResizerView.setImageAlpha(true);
            }
            killClearScreenTimer();
        }
    }
    
    /**
     * Every visible child becomes INVISIBLE, with two exceptions: the audio background stays
     * shown, and the resizer stays visible with a transparent image so it keeps receiving the
     * drag.
     */
    public void onResizeStart() {
        mOnResize = true;
        int childCount = getChildCount();
        for (int i=0; i<childCount; i++) {
            View child = getChildAt(i);
            if (child != null && child.getVisibility() == View.VISIBLE) {
                if (child instanceof DmbAotBackgroundView && mPlayingChannelType == TDMBController.PLAYTYPE_AUDIO) {
                    continue;
                } else if (child instanceof DmbAotResizerView) {
                    mResizerView.setImageAlpha(true);
                    continue;
                }
                child.setVisibility(View.INVISIBLE);
            }
        }
    }
    
    public void onResizeEnd() {
        // Cleared first, so the replayed startLoading and setWeakField calls below reach the
        // views.
        mOnResize = false;
        
        if (mLoadingFlag) {
            log("onResizeEnd startLoading()");
            startLoading();
        }
        if (mWeakFieldFlag) {
            log("onResizeEnd setWeakField(true)");
            setWeakField(mWeakFieldFlag);
        }
        // Brings back the navigator, title and channel info that onResizeStart hid, and restarts
        // the clear timer.
        showChannelInfoView(true);
        mResizerView.setImageAlpha(false);
        // The info text is shown again only when there is no weak field and its resource id is 0,
        // the value startLoading and startRadioPlay set.
        if (!mWeakFieldFlag && mScreenInfoTextView.getTextResource() == 0)
            mScreenInfoTextView.setVisibility(View.VISIBLE);
    }
    
    private void setClearScreenTimer() {
        // Removing first leaves at most one pending clear message, so each call restarts the 5 s
        // countdown.
        killClearScreenTimer();
        mHandler.sendEmptyMessageDelayed(HANDLER_MESSAGE_CLEAR_SCREEN, CLEAR_SCREEN_TIMER_ELAPSE);
    }
    private void killClearScreenTimer() {
        mHandler.removeMessages(HANDLER_MESSAGE_CLEAR_SCREEN);
    }
    private void log(String msg) {
        if (DEBUG) DMBUtil.dmbLog(TAG, msg);
    }
}
