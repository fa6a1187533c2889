/*
 * Drives a soft-key bar built on a view flipper with two pages: an air page (type icon, channel
 * and service text, playlist and up/down buttons) and a local page (play/pause, rewind,
 * fast-forward, seek bar, file name). The overridden state hooks (air start, local start, pause,
 * done, scanning, none, recording and window-size changes) switch the flipper page and recompute
 * which buttons are enabled or visible. They decide this from channel and content counts, view
 * state, recording and dual-window width. Air-page views are found in the constructor, but
 * local-page views stay null until initLocalSoftKey runs, so most local handling checks for null
 * first. Fades run on setVisibility; while one runs, the layout disables itself and only records
 * enable requests.
 */
package com.almero.app.tdmb.View;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.almero.app.tdmb.DataType.DMBChannel;
import com.almero.app.tdmb.R;
import com.almero.app.tdmb.Utils.DMBUtil;

public class Layout_SoftKey extends DMBFrameLayout implements Animation.AnimationListener {
	private static final String TAG = Layout_SoftKey.class.getSimpleName();
	/**
	 * Being a compile-time true constant, every log call below is written out.
	 */
	private static final boolean DEBUG = true;
	
	/**
	 * Child indices of mViewFlipper: the air page is its first child and the local page its
	 * second.
	 */
	private static final int AIR_SOFTKEY = 0;
	private static final int LOCAL_SOFTKEY = 1;
	
	/**
	 * Width limits, passed through DMBUtil.getDensityPixel in initSotKey and compared with window
	 * widths in dual-window mode.
	 */
	private static final int MINIMUM_WIDTH_LOCALCONTROLKEY = 175;
	private static final int MINIMUM_WIDTH_PLAYLIST = 357;
	
    private Animation mAnimationShow;
    private Animation mAnimationHide;
    private Animation mAnimationAirSotKeyIn;
    private Animation mAnimationAirSotKeyOut;
    
    private DMBWdgViewFlipper mViewFlipper;
    
    //air play
    private LinearLayout mAirSoftKey;
    private DMBWdgTextView mChannelInfo;
    private DMBWdgTextView mServiceInfo;
    private LinearLayout mLocalPlayControlSoftKey;
    private ImageView mPlayTypeIcon;
    private View mSplit;

    //play list
    private DMBWdgButton mButtonPlayList;
    private DMBWdgButton mButtonPlayListUp;
    private DMBWdgButton mButtonPlayListDown;

    // local play
    private LinearLayout mLocalSoftKey;
    private RelativeLayout mLocalSoftKeyBottom;
    private DMBWdgButton mButtonPlay;
    private DMBWdgButton mButtonRew;
    private DMBWdgButton mButtonFF;
    private DMBWdgTextView mLocalFileName;
    private SeekBar mLocalPlaySeekBar;
    private View mRewDivider;
    private View mFFDivider;
    private View mPauseDivider;
    private View mPlayDivider;

    /**
     * Set by onAnimationStart and cleared by onAnimationEnd or clearAnimation; while true,
     * setEnabled does not touch the children.
     */
    private boolean mIsRunningAnimation = false;
    /**
     * Last value passed to setEnabled, reapplied to the frame itself when an animation ends.
     */
    private boolean mIsEnabled = true;
    
    /**
     * Pixel results of the two width constants, computed once at construction.
     */
    private int mMinimumWidthPlayList;
    private int mMinimumWidthLocalControlkey;

    /**
     * constructor function
     */
    public Layout_SoftKey(Context context) {
    	this(context, (AttributeSet)null);
    }

    public Layout_SoftKey(Context context, AttributeSet attrs) {
    	super(context, attrs);
		
		// Runs after super so the inflated children are added to this already-built frame.
		initSotKey(context);
    }

    /**
     * initialize function
     */
    private void initSotKey(Context context) {
    	log("Init SotKey");
    	
		LayoutInflater infService = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflates into this layout itself, so the findViewById calls below search the new
		// children.
		infService.inflate(R.layout.layout_softkey, this);
    	
        mViewFlipper = (DMBWdgViewFlipper) findViewById(R.id.softkeyflipper);
    	// Local-page views are not looked up here; they stay null until initLocalSoftKey.
    	mLocalPlayControlSoftKey = (LinearLayout) findViewById(R.id.local_controlkey);
    	mAirSoftKey = (LinearLayout) findViewById(R.id.playinfosoftkey);
    	
    	mPlayTypeIcon = (ImageView) findViewById(R.id.play_type_icon);
    	
    	mChannelInfo = (DMBWdgTextView) findViewById(R.id.playinformation);
        mServiceInfo = (DMBWdgTextView) findViewById(R.id.play_service_info);
        
        mButtonPlayList = (DMBWdgButton) findViewById(R.id.chinfoname);
        mButtonPlayListUp = (DMBWdgButton) findViewById(R.id.chup_btn);
        mButtonPlayListDown = (DMBWdgButton) findViewById(R.id.chdown_btn);
        
        mSplit = (View) findViewById(R.id.chinfoname_split);
        
        mPlayTypeIcon.setImageDrawable(null);
        
        mAnimationShow = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
        mAnimationHide = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
        mAnimationAirSotKeyIn = AnimationUtils.loadAnimation(getContext(), R.anim.anim_airskey_appear);
        mAnimationAirSotKeyOut = AnimationUtils.loadAnimation(getContext(), R.anim.anim_airskey_disappear);
        
        // All four animations report to this class, so any of them toggles mIsRunningAnimation and
        // the frame's enabled state.
        mAnimationShow.setAnimationListener(this);
        mAnimationHide.setAnimationListener(this);
        mAnimationAirSotKeyIn.setAnimationListener(this);
        mAnimationAirSotKeyOut.setAnimationListener(this);
        
        mMinimumWidthPlayList = DMBUtil.getDensityPixel(context, MINIMUM_WIDTH_PLAYLIST);
        mMinimumWidthLocalControlkey = DMBUtil.getDensityPixel(context, MINIMUM_WIDTH_LOCALCONTROLKEY);
    }

    /**
     * Walks the tree depth-first: groups are recursed into but not themselves enabled or disabled,
     * and only clickable leaf views change, so labels keep their state.
     */
    private void setChildEnabled(ViewGroup vRootView, boolean bEnable) {
    	log("setChildEnabled :" + bEnable);
    	
    	if (vRootView == null) return;
    	
    	for (int i = 0; i < vRootView.getChildCount(); i++) {
            View vChild = vRootView.getChildAt(i);

            if (vChild instanceof ViewGroup) {
            	setChildEnabled((ViewGroup)vChild, bEnable);
            } else if (vChild.isClickable()) {
            	vChild.setEnabled(bEnable);
            }
        }
    }

    public void setChannelInfoPopBtnState(int nFileCount) {
    	// Needs at least two files to step between, e.g. 1 disables up/down and
    	// rewind/fast-forward while 2 enables them.
    	boolean bEnable = nFileCount > 1;
    	log("Enable State : " + bEnable);
    	
    	mButtonPlayListUp.setEnabled(bEnable);
    	mButtonPlayListDown.setEnabled(bEnable);
    	
    	if (mButtonFF != null) {
    		mButtonFF.setEnabled(bEnable);
    	}

    	if (mButtonRew  != null) {
    		mButtonRew.setEnabled(bEnable);
    	}
    	
        // The list button instead needs just one channel or one content item, so a single file
        // still leaves it enabled.
        bEnable = getContentsCount() >= 1 || getChannelCount() >= 1;
        
    	mButtonPlayList.setEnabled(bEnable);
    }

    public void setLocalplayCtrlVisibility(int nVisivility) {
    	if (mLocalPlayControlSoftKey != null) {
    		mLocalPlayControlSoftKey.setVisibility(nVisivility);
    	}
    }
    
    public boolean isRunAnimation() {
    	return mIsRunningAnimation;
    }
    
    /**
     * Returns false when v is the air page, the local bottom bar, or the local control key while
     * it is visible. A hidden control key counts as touchable, and any other view returns true.
     */
    public boolean isTouchable(View v) {
        return ((mAirSoftKey == null || !mAirSoftKey.equals(v))
        		&& (mLocalSoftKeyBottom == null || !mLocalSoftKeyBottom.equals(v))) &&
        		(mLocalPlayControlSoftKey == null || !mLocalPlayControlSoftKey.equals(v)
                        || mLocalPlayControlSoftKey.getVisibility() != View.VISIBLE);
    }
    
    @Override
    public void setEnabled(boolean bEnable) {
    	log("setEnabled : " + bEnable);
    	// The request is stored even during an animation, so onAnimationEnd can restore it on the
    	// frame.
    	mIsEnabled = bEnable;
        if (!mIsRunningAnimation) {
	    	// Only the page currently visible gets its children updated; the hidden page keeps its
	    	// old child states.
	    	if (mAirSoftKey.getVisibility() == View.VISIBLE) {
	    		setChildEnabled(mAirSoftKey, bEnable);
	    	} else if (mLocalSoftKey != null && mLocalSoftKey.getVisibility() == View.VISIBLE) {
	    		setChildEnabled(mLocalSoftKey, bEnable);
	    	}
        }
    }

    public void setLocalPlayDone(boolean bEnable) {
    	log("SetLocalPlayDone");

    	// setPause first sets play, rewind, fast-forward and seek to bEnable; the lines below then
    	// force rewind, fast-forward and seek off, so only the play button follows bEnable.
    	setPause(bEnable);

    	if (mButtonPlay != null && mButtonRew != null && mButtonFF != null && mLocalPlaySeekBar != null) {
	    	mButtonPlay.setPressed(false);
	    	mButtonRew.setPressed(false);
	    	mButtonFF.setPressed(false);
	    	
	    	mButtonRew.setEnabled(false);
	    	mButtonFF.setEnabled(false);
	    	mLocalPlaySeekBar.setEnabled(false);
    	} else {
    		logE("setLocalPlayDone failed : child view is null");
    	}
    }

    public void setPause(boolean bEnable) {
    	log("SetPause");
    	
    	if (mButtonPlay != null && mButtonRew != null && mButtonFF != null && mLocalPlaySeekBar != null) {
	    	// In the paused state the button shows the play icon, while setResume switches it to
	    	// the pause icon.
	    	mButtonPlay.setIconResource(R.drawable.icon_play_selector);
	    	mButtonPlay.setPressed(false);
	    	setLocalControllerEnabled(bEnable);
    	} else {
    		logE("setPause failed : child view is null");
    	}
    }

    public void setResume(boolean bEnable) {
    	log("SetResume");
    	
    	if (mButtonPlay != null && mButtonRew != null && mButtonFF != null && mLocalPlaySeekBar != null) {
	    	mButtonPlay.setPressed(false);
	    	setLocalControllerEnabled(bEnable);
	    	mButtonPlay.setIconResource(R.drawable.icon_pause);
    	} else {
    		logE("setPause failed : child view is null");
    	}
    }

    public void setPlayInfo(int channelType, String strChInfo, String strSvcInfo) {
    	log("SetPlayInfo Channel [" + strChInfo + "] Service info [" + strSvcInfo + "]");
    	
    	// An empty or null channel text clears the icon and both texts, whatever the type and
    	// service text.
    	if (TextUtils.isEmpty(strChInfo)) {
    		mPlayTypeIcon.setImageDrawable(null);
    		mChannelInfo.setText("");
    		mServiceInfo.setText("");
    	} else {
	        // channel type icon
	    	if (channelType == DMBChannel.CHTYPE_AUDIO || channelType == DMBChannel.CHTYPE_VRADIO) {
	    		mPlayTypeIcon.setImageResource(R.drawable.icon_radio2);
	        } else if (channelType == DMBChannel.CHTYPE_VIDEO) {
	    		mPlayTypeIcon.setImageResource(R.drawable.list_icon_tv_selected);
	        } else {
	    		mPlayTypeIcon.setImageDrawable(null);
	        }
    		
	    	// no service info -> no type icon
	    	if (strSvcInfo == null) {
	    		mPlayTypeIcon.setImageDrawable(null);
	    	}
	    	
	    	// The channel text is wrapped in bold tags and parsed as HTML, while the service text
	    	// is set plain.
	    	mChannelInfo.setText(Html.fromHtml("<b>" + strChInfo + "</b>"));
	        mServiceInfo.setText(strSvcInfo);
    	}
    }
    
	public void setPlayInfo(int channelType, CharSequence strChInfo, CharSequence strSvcInfo) {
		log("SetPlayInfo Channel [" + strChInfo + "] Service info [" + strSvcInfo + "]");
		setPlayInfo(channelType, strChInfo.toString(), strSvcInfo.toString());
	}

    public void initLocalSoftKey(View v) {
    	// Shows the local page before looking up its views; the View argument is not read.
    	mViewFlipper.setDisplayedChild(LOCAL_SOFTKEY);

        mLocalSoftKey = (LinearLayout) findViewById(R.id.localsoftkey);
        
        mButtonPlay = (DMBWdgButton) findViewById(R.id.localplay_pause);
        mButtonRew = (DMBWdgButton) findViewById(R.id.localplay_rew);
        mButtonFF = (DMBWdgButton) findViewById(R.id.localplay_ff);
        
        mLocalFileName = (DMBWdgTextView) findViewById(R.id.file_name);
        mLocalPlaySeekBar = (SeekBar) findViewById(R.id.local_playprgbar);
        mRewDivider = (View) findViewById(R.id.rew_split);
        mFFDivider = (View) findViewById(R.id.ff_split);
        mPauseDivider = (View) findViewById(R.id.pause_split);
        mPlayDivider = (View) findViewById(R.id.play_divider);
        
        // Starts with an empty name so nothing stale shows before setFileName is called.
        mLocalFileName.setText("");
    }
    
    public void setFileName(String strFileName) {
    	if (mLocalFileName != null) {
    		mLocalFileName.setText(strFileName);
    	}
    }
    
    public String getFileName() {
    	return mLocalFileName.getText().toString();
    }

    public void clearLocalKey() {
    	if (mButtonRew != null && mButtonPlay != null && mButtonFF != null) {
	    	mButtonRew.setPressed(false);
	    	mButtonPlay.setPressed(false);
	    	mButtonFF.setPressed(false);
    	} else {
    		logE("clearLocalKey failed : local button not inited");
    	}
    }

    public void setVisibilityImmediatly(int visibility) {
    	log("setVisibilityImmediatly : " + visibility);
    	
        // Cancels a running fade so the visibility below takes effect at once without animation.
        if (mIsRunningAnimation) {
        	clearAnimation();
        }
        
    	// Channel changing stays off while recording or scanning, e.g. a recording in progress
    	// disables the list button and up/down.
    	setChangeChannelEnabled(!isRecording() && getViewState() != VIEWSTATE_SCANNING);
    	
        super.setVisibility(visibility);
    }

	@Override
    public void clearAnimation() {
    	// Clears the flag directly because a cleared animation may not report its end to
    	// onAnimationEnd.
    	mIsRunningAnimation = false;
        super.clearAnimation();

        if (mViewFlipper == null) {
        	logE("clearAnimation failed");
        }
        
        if (mViewFlipper != null) {
        	// Removing the flipper animations makes later page switches instant.
        	mViewFlipper.setInAnimation(null);
        	mViewFlipper.setOutAnimation(null);
        }
    }

	@Override
	public void onAnimationEnd(Animation animation) {
		mIsRunningAnimation = false;
		// Calls the superclass method, so only the frame's own enabled state is restored, not the
		// children handled by this class's setEnabled.
		super.setEnabled(mIsEnabled);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
		mIsRunningAnimation = true;
		// Disables the frame for the length of the fade so it ignores input while animating.
		super.setEnabled(false);
	}

    @Override
    public void setVisibility(int visibility) {
    	log("setVisibility : " + visibility + " C[" + getVisibility() + "] - View State[" + getViewState() + "]");
    	
        // Repeating the current visibility returns here without restarting a fade or recomputing
        // channel buttons.
        if (visibility == getVisibility()) return;
        
        if (mIsRunningAnimation) {
        	clearAnimation();
        }
        
        // VISIBLE fades in and INVISIBLE fades out; GONE starts no animation and only takes effect
        // through super.setVisibility below.
        switch (visibility) {
        case View.VISIBLE:
        	clearAnimation();
            startAnimation(mAnimationShow);
            break;
			
        case View.INVISIBLE:
        	clearAnimation();
            startAnimation(mAnimationHide);
            break;
        }
        
        setChangeChannelEnabled(!isRecording() && getViewState() != VIEWSTATE_SCANNING);
        
        // The fade was started before the visibility changes, so the animation is already set when
        // the view is shown or hidden.
        super.setVisibility(visibility);
    }

    @Override
    public void setLocalPlayerDone(boolean bEnable) {
    	log("SetLocalPlayerDone");
    	
    	setLocalPlayDone(bEnable);
    }

    @Override
    public void setLocalPlayerPause(boolean bEnable) {
    	log("SetLocalPlayerPause");
    	setPause(bEnable);
    }
	
    @Override
    public void setLocalPlayerStart(boolean bEnable) {
    	log("SetLocalPlayerStart");
    	setResume(bEnable);
    	
    	if (mLocalFileName != null) {
    		// In dual-window mode the name becomes INVISIBLE rather than GONE, so its space in the
    		// layout is kept.
    		int visibility = isDualWindowMode() ? View.INVISIBLE : View.VISIBLE;  
    		mLocalFileName.setVisibility(visibility);
    	}
    }

    @Override
    public void setAirPlayerStart(boolean isRadio) {
    	log("SetAirPlayerStart : " + isRadio);
    	
    	int resId;
    	// With no channels the texts are cleared first, but the type icon is still set by the
    	// radio/TV choice below.
    	if (getChannelCount() == 0) {
    		mPlayTypeIcon.setImageDrawable(null);
    		setPlayInfo(DMBChannel.CHTYPE_INVALID, "", "");
    	}
    	
		// A current channel of the visual-radio type also gets the radio icon even when isRadio is
		// false.
		if (isRadio || getCurrentChType() == DMBChannel.CHTYPE_VRADIO) {
			resId = R.drawable.icon_radio2;
		} else {
			resId = R.drawable.list_icon_tv_selected;
		}
		
		mPlayTypeIcon.setImageResource(resId);
        mViewFlipper.setInAnimation(null);
        mViewFlipper.setOutAnimation(null);
    	mViewFlipper.setDisplayedChild(AIR_SOFTKEY);
    	
    	if (mLocalPlayControlSoftKey != null) {
    		mLocalPlayControlSoftKey.setVisibility(View.GONE);
    	}
    	
    	// Up/down need more than one channel and no recording, e.g. one channel disables them
    	// while the list button below stays enabled.
    	boolean bEnable = getChannelCount() > 1 && !isRecording();
        mButtonPlayListUp.setEnabled(bEnable);
        mButtonPlayListDown.setEnabled(bEnable);
        
        bEnable = (getChannelCount() >= 1 || getContentsCount() >= 1) && !isRecording();
        
    	mButtonPlayList.setEnabled(bEnable);
    }
    
    @Override
    public void setLocalPlayerStart(int recType) {
    	log("SetLocalPlayerStart : " + recType);

    	mViewFlipper.setInAnimation(null);
        mViewFlipper.setOutAnimation(null);
    	mViewFlipper.setDisplayedChild(LOCAL_SOFTKEY);
    	
    	if (mButtonRew != null && mButtonFF != null) {
	    	// In capture state the two side buttons show up/down icons; in every other state they
	    	// show previous/next icons.
	    	final int rewResId = (recType == VIEWSTATE_CAP) ? 
	    			R.drawable.icon_play_up : R.drawable.icon_previous_selector;
	    	final int ffResId = (recType == VIEWSTATE_CAP) ?
	    			R.drawable.icon_play_down : R.drawable.icon_next_selector;
	    	
	    	mButtonRew.setIconResource(rewResId);
	    	mButtonFF.setIconResource(ffResId);
    	}
    	
    	if (recType == VIEWSTATE_CAP) {
    		mLocalPlayControlSoftKey.setVisibility(View.GONE);
    		mButtonPlay.setVisibility(View.INVISIBLE);
    	} else if (mLocalPlayControlSoftKey != null && mButtonPlay != null && mButtonRew != null && mButtonFF != null) {
    		mLocalPlayControlSoftKey.setVisibility(View.VISIBLE);
    		mButtonPlay.setVisibility(View.VISIBLE);
    		mButtonRew.setVisibility(View.VISIBLE);
    		mButtonFF.setVisibility(View.VISIBLE);
    		// Shows the pause icon but leaves all local controls disabled; another call such as
    		// setLocalPlayerReady must enable them.
    		setResume(false);
    	}
    	
		log("SetLocalPlayerStart : [Rec Type] - " + recType + 
				" [Ch Count] - " + getChannelCount() + " [File Conut] - " + getContentsCount());
    	
    	if (mButtonRew != null && mButtonFF != null && mRewDivider != null && mPauseDivider != null &&
    			mFFDivider != null) {
	    	// Reads as (more than one content and not recording) or not capture, e.g. capture with
	    	// three files and no recording is VISIBLE, while capture with one file is GONE.
	    	int nVisibility = (getContentsCount() > 1 && !isRecording()
	    			|| recType != VIEWSTATE_CAP) ? View.VISIBLE : View.GONE;
	
	    	mButtonRew.setVisibility(nVisibility);
	    	mButtonFF.setVisibility(nVisibility);
	    	mRewDivider.setVisibility(nVisibility);
	    	mFFDivider.setVisibility(nVisibility);
	    	mPauseDivider.setVisibility(nVisibility);
    	}
    	
        boolean bEnable = getContentsCount() >= 1 || getChannelCount() >= 1;
        
    	mButtonPlayList.setEnabled(bEnable && !isRecording());

    	if (mButtonPlay != null && mPlayDivider != null) {
    		// In capture state this GONE overrides the INVISIBLE set on the play button above.
    		int nVisibility = (recType == VIEWSTATE_CAP) ?
        			View.GONE : View.VISIBLE;
        	mButtonPlay.setVisibility(nVisibility);
        	mPlayDivider.setVisibility(nVisibility);
    	}
    	
    	if (mLocalFileName != null) {
    		int nVisibility = isDualWindowMode() ? View.INVISIBLE : View.VISIBLE;  
    		mLocalFileName.setVisibility(nVisibility);
    	}
    }
    
    @Override
    public void setScanningStart() {
    	log("SetScanningStart");
    	
    	// Clears both the shown info and the stored current-channel info, then shows the air page
    	// with every control disabled.
    	setPlayInfo(DMBChannel.CHTYPE_INVALID, "", "");
        setCurChInfo(DMBChannel.CHTYPE_INVALID, "", "");
    	mViewFlipper.setDisplayedChild(AIR_SOFTKEY);
    	
    	if (mLocalPlayControlSoftKey != null) {
    		mLocalPlayControlSoftKey.setVisibility(View.GONE);
    	}
    	
    	setLocalControllerEnabled(false);
    	setChangeChannelEnabled(false);
    }

    @Override
    public void setViewStateNone() {
    	log("SetViewStateNone");
    	
        mPlayTypeIcon.setImageDrawable(null);    	
    	setPlayInfo(DMBChannel.CHTYPE_INVALID, "", "");
    	setCurChInfo(DMBChannel.CHTYPE_INVALID, "", "");
    	
    	setLocalControllerEnabled(false);

    	if (mLocalFileName != null) {
    		mLocalFileName.setText("");
    	}
    	
    	// The list button is only forced off when there are neither channels nor contents;
    	// otherwise it keeps its earlier state.
    	if (getChannelCount() < 1 && getContentsCount() < 1) {
    		mButtonPlayList.setEnabled(false);
    	}
    	
	    if (mButtonPlayListUp != null && mButtonPlayListDown != null) {
		    mButtonPlayListUp.setEnabled(false);
		    mButtonPlayListDown.setEnabled(false);
	    }
        
    	if (mButtonRew != null && mButtonFF != null) {
	    	mButtonRew.setEnabled(false);
	    	mButtonFF.setEnabled(false);
    	}
    	
    	if (mLocalPlayControlSoftKey != null) {
    		mLocalPlayControlSoftKey.setVisibility(View.GONE);
    	}
    }
    
    @Override
    public void setLocalPlayerReady(boolean bEnable) {
    	setLocalControllerEnabled(bEnable);
    }

    private void setChangeChannelEnabled(boolean bEnable) {
        // The list button needs at least one channel or content item in addition to bEnable.
        final boolean bPlayableListBtn = getContentsCount() != 0 || getChannelCount() != 0;
        
	    mButtonPlayList.setEnabled(bPlayableListBtn && bEnable);

        final int viewState = getViewState();
        // channel up/down needs channels in states 1001/1002, otherwise at least two contents
        if (viewState == VIEWSTATE_AIR || viewState == VIEWSTATE_AIR_RADIO) {
        	bEnable = bEnable && getChannelCount() != 0;
        } else {
        	// In every other state, none disables stepping, and otherwise at least two contents
        	// are needed, e.g. one file disables up/down.
        	bEnable = bEnable && viewState != VIEWSTATE_NONE && getContentsCount() >= 2;
        }
        
        if (mButtonPlayListUp != null && mButtonPlayListDown != null) {
    	    mButtonPlayListUp.setEnabled(bEnable);
    	    mButtonPlayListDown.setEnabled(bEnable);
        }

        if (mButtonRew != null && mButtonFF != null) {
        	// In a dual window narrower than the control-key minimum, rewind and fast-forward are
        	// left as they are; onWindowSizeChanged handles that width.
        	if (!isDualWindowMode() || getWindowWidth() >= mMinimumWidthLocalControlkey) {
	    	    // The ternary applies to the whole or-expression, so the buttons are hidden only
	    	    // when stepping is disabled and the state is capture.
	    	    mButtonRew.setVisibility(bEnable
	    	    		|| getViewState() != VIEWSTATE_CAP ?
	    	    				View.VISIBLE : View.GONE);
	    	    		
	    	    mButtonFF.setVisibility(bEnable
	    	    		|| getViewState() != VIEWSTATE_CAP ?
	    	    				View.VISIBLE : View.GONE);
        	}
        }
    }
    
    /**
     * Changes all four controls or none, so before initLocalSoftKey the call has no effect.
     */
    private void setLocalControllerEnabled(boolean bEnabeld) {
       if (mButtonPlay != null && mButtonRew != null && mButtonFF != null && mLocalPlaySeekBar != null) {
           mButtonPlay.setEnabled(bEnabeld);
           mButtonRew.setEnabled(bEnabeld);
           mButtonFF.setEnabled(bEnabeld);
           mLocalPlaySeekBar.setEnabled(bEnabeld);
       }
    }

    @Override
    public void onWindowSizeChanged(int width, int height) {
    	if (mButtonPlayList != null) {
			// The list button and its divider are hidden only when dual-window mode and a width
			// below the playlist minimum hold together.
			final int visibility = isDualWindowMode() && width < mMinimumWidthPlayList ? 
					View.GONE : View.VISIBLE;  
			mButtonPlayList.setVisibility(visibility);
			mSplit.setVisibility(visibility);
    	}
    	
    	if (mPlayTypeIcon != null && mChannelInfo != null && mServiceInfo != null) {
			// The channel icon and texts are hidden in any dual window, regardless of width.
			final int visibility = isDualWindowMode() ? View.GONE : View.VISIBLE;  
			mPlayTypeIcon.setVisibility(visibility);
			mChannelInfo.setVisibility(visibility);
	        mServiceInfo.setVisibility(visibility);
    	}

    	if (mLocalFileName != null) {
    		int nVisibility = isDualWindowMode() ? View.INVISIBLE : View.VISIBLE;  
    		mLocalFileName.setVisibility(nVisibility);
    	}
    	
		// The play control key is resized only in the two recording states; in other states its
		// visibility is left unchanged.
		if (mLocalPlayControlSoftKey != null && mButtonPlay != null && mPlayDivider != null
				&& (getViewState() == VIEWSTATE_REC ||
				getViewState() == VIEWSTATE_REC_RADIO)) {
			// Outside dual-window mode it is always VISIBLE; in dual-window mode it is GONE below
			// the control-key minimum and VISIBLE from it upward.
			final int visibility = !isDualWindowMode() ? View.VISIBLE :
				width < mMinimumWidthLocalControlkey ? View.GONE : View.VISIBLE;  
			mLocalPlayControlSoftKey.setVisibility(visibility);
			mPlayDivider.setVisibility(visibility);
			mButtonPlay.setVisibility(visibility);
		}
		
		if (mButtonRew != null && mButtonFF != null && mRewDivider != null && mPauseDivider != null &&
    			mFFDivider != null) {
	    	// First the same content/capture test as in setLocalPlayerStart, then the width rule,
	    	// e.g. a non-capture state in a dual window below the minimum gives GONE.
	    	final int nVisibility = getContentsCount() > 1 && !isRecording()
	    			|| getViewState() != VIEWSTATE_CAP ?
	    			(!isDualWindowMode() ? View.VISIBLE :
	    				width < mMinimumWidthLocalControlkey ? View.GONE : View.VISIBLE) :
	    			View.GONE;
	
	    	mButtonRew.setVisibility(nVisibility);
	    	mButtonFF.setVisibility(nVisibility);
	    	mRewDivider.setVisibility(nVisibility);
	    	mPauseDivider.setVisibility(nVisibility);
	    	mFFDivider.setVisibility(nVisibility);
    	}
    }

    @Override
    public void onRecordStateChanged(boolean isRecording) {
    	// Starting a recording disables channel changing; stopping it enables it again within the
    	// count and state limits of setChangeChannelEnabled.
    	setChangeChannelEnabled(!isRecording);
    }
    
    private void logE(String strMSG) {
    	// Error logs are written regardless of DEBUG.
    	DMBUtil.dmbErrorLog(TAG, strMSG);
    }
    
    private void log(String strMSG) {
        if (DEBUG)
        	DMBUtil.dmbLog(TAG, strMSG);
    }
}
