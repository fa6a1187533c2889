/*
 * Abstract frame layout that holds player UI state: view state, local-play state, recording flag,
 * window size, dual-window flag, channel counts and type. It pushes each change down the view tree
 * so nested instances stay in step. The setters store the value, call an abstract hook for the
 * subclass, then walk the children recursively; each nested instance found gets the same call.
 * setViewState resets the local-play state and picks the hook to run. setLocalPlayState acts only
 * while the view state is VIEWSTATE_REC.
 */
package com.almero.app.tdmb.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.almero.app.tdmb.DataType.DMBLocalPlayInfo;
import com.almero.app.tdmb.Utils.DMBUtil;

public abstract class DMBFrameLayout extends FrameLayout {
    private static final String  TAG   = "DMBFrameLayout";
    private static final boolean DEBUG = true;

    /**
     * setViewState sets READY for the two recorded view states and NONE for the other states it
     * handles.
     */
    public static final int LOCALPLAY_STATE_REC_NONE  = 2000;
    public static final int LOCALPLAY_STATE_REC_READY = 2001;
    public static final int LOCALPLAY_STATE_REC_PLAY  = 2002;
    public static final int LOCALPLAY_STATE_REC_PAUSE = 2003;
    public static final int LOCALPLAY_STATE_REC_DONE  = 2004;

    /**
     * A value outside this list is still stored by setViewState, but it runs no hook and leaves
     * the local-play state unchanged.
     */
    public static final int VIEWSTATE_NONE  = 1000;
    public static final int VIEWSTATE_AIR   = 1001;
    public static final int VIEWSTATE_AIR_RADIO = 1002;
    public static final int VIEWSTATE_CAP   = 1003;
    public static final int VIEWSTATE_REC   = 1004;
    public static final int VIEWSTATE_REC_RADIO = 1005;
    public static final int VIEWSTATE_SCANNING = 1006;

    private int   mViewState  = VIEWSTATE_NONE;
    private int   mLocalPlayState = LOCALPLAY_STATE_REC_NONE;
    private boolean mIsRecording;
    /**
     * MATCH_PARENT in both dimensions means full size; setWindowSize treats any other pair as
     * dual-window mode.
     */
    private int mWindowWidth = ViewGroup.LayoutParams.MATCH_PARENT;
    private int mWindowHeight = ViewGroup.LayoutParams.MATCH_PARENT;
    private int mChannelCount;
    private int mContentsCount;
    protected int mCurrentChType;
    private boolean mIsDualWindow;
    /**
     * setLocalPlayInfo replaces this object outright; the file-name and time setters write into
     * whichever object is current.
     */
    private DMBLocalPlayInfo mLocalPlayInfo = new DMBLocalPlayInfo();
    private View.OnTouchListener mTouchListener;
    private View.OnFocusChangeListener mFocusChangeListener;

    public DMBFrameLayout(Context context) {
        this(context, null);
    }

    public DMBFrameLayout(Context context, AttributeSet attrs) {
       super(context, attrs);
    }

    public void setRecordingState(boolean isRecording){
        // Acting only on a real change keeps repeat calls from re-running the hook and the walk
        // over the children.
        if(mIsRecording != isRecording){
            mIsRecording = isRecording;
            onRecordStateChanged(isRecording);
            // Only direct children are visited. Each child instance then walks its own children,
            // so an instance nested under a plain ViewGroup is not reached.
            setChildRecordState(this, isRecording);
        }
    }

    public boolean isRecording() {
        return mIsRecording;
    }

    private void updateWindowSize(int width, int height) {
	mWindowWidth = width;
	mWindowHeight = height;
    }

    /**
     * Acts only while the view state is VIEWSTATE_REC; in every other state, VIEWSTATE_REC_RADIO
     * included, the call does nothing.
     */
    public void setLocalPlayState(View root, int nMode, boolean bEnable){
        log("SetLocalPlayState : "+ nMode);
        if(mViewState == VIEWSTATE_REC){
            mLocalPlayInfo.setEnabledState(bEnable);
            // The mode is stored even when no case below matches; then no hook runs, but the
            // children are still updated.
            mLocalPlayState = nMode;
            switch (nMode) {
                case LOCALPLAY_STATE_REC_READY:
                    setLocalPlayerReady(bEnable);
                    break;
                case LOCALPLAY_STATE_REC_PLAY:
                    setLocalPlayerStart(bEnable);
                    break;
                case LOCALPLAY_STATE_REC_PAUSE:
                    setLocalPlayerPause(bEnable);
                    break;
                case LOCALPLAY_STATE_REC_DONE:
                    // Finishing resets the play position to zero before the subclass hook sees the
                    // done state.
                    mLocalPlayInfo.setPlayTime(0);
                    setLocalPlayerDone(bEnable);
                    break;
                default :
                    break;
            }
            // Children are reached through the root argument, not through this view; each nested
            // instance applies its own VIEWSTATE_REC check.
            if(root instanceof ViewGroup){
                setChildLocalPlayerState((ViewGroup)root, nMode, bEnable);
            }
        }
    }

    public void setWindowMode(View root, boolean bDualMode){
        mIsDualWindow = bDualMode;
        if(root instanceof ViewGroup){
            setChildViewWindowMode((ViewGroup)root, bDualMode);
        }
    }

    /**
     * The caller's object is stored as is, so the setters below also change the object the caller
     * holds.
     */
    public void setLocalPlayInfo(DMBLocalPlayInfo localInfo){
        mLocalPlayInfo = localInfo;
    }

    public void setLocalPlayFileName(String strFileName){
        mLocalPlayInfo.setPlayFileName(strFileName);
    }
    public void setLocalPlayTotalTime(int nTime){
        mLocalPlayInfo.setPlayTotalTime(nTime);
    }

    public void setLocalPlayTime(int nTime){
        mLocalPlayInfo.setPlayTime(nTime);
    }

    public DMBLocalPlayInfo getLocalPlayInfo(){
        return mLocalPlayInfo;
    }

    public int getLocalPlayState(){
        return mLocalPlayState;
    }

    public int getChannelCount(){
        return mChannelCount;
    }

    public int getContentsCount(){
        return mContentsCount;
    }

    /**
     * Counts, channel type and state are stored before any hook runs, so subclass hooks can read
     * them through the getters.
     */
    public void setViewState(View root, int viewState, int channelCount, int contetntsCount, int nChType) {
        mViewState = viewState;
        mChannelCount = channelCount;
        mContentsCount = contetntsCount;
        log("SetViewState : " + mViewState);
        mCurrentChType = nChType;
        switch (viewState) {
            case VIEWSTATE_AIR:
                // AIR passes false and AIR_RADIO passes true to the shared air-player hook.
                setAirPlayerStart(false);
                mLocalPlayState = LOCALPLAY_STATE_REC_NONE;
                break;
            case VIEWSTATE_AIR_RADIO:
                setAirPlayerStart(true);
                mLocalPlayState = LOCALPLAY_STATE_REC_NONE;
                break;
            case VIEWSTATE_CAP:
                // The int overload of setLocalPlayerStart receives the view state;
                // setLocalPlayState uses the boolean overload instead.
                setLocalPlayerStart(viewState);
                mLocalPlayState = LOCALPLAY_STATE_REC_NONE;
                break;
            case VIEWSTATE_REC:
                setLocalPlayerStart(VIEWSTATE_REC);
                mLocalPlayState = LOCALPLAY_STATE_REC_READY;
                break;
            case VIEWSTATE_REC_RADIO:
                setLocalPlayerStart(VIEWSTATE_REC_RADIO);
                mLocalPlayState = LOCALPLAY_STATE_REC_READY;
                break;
            case VIEWSTATE_NONE:
                setViewStateNone();
                mLocalPlayState = LOCALPLAY_STATE_REC_NONE;
                break;
            case VIEWSTATE_SCANNING:
                setScanningStart();
                mLocalPlayState = LOCALPLAY_STATE_REC_NONE;
                break;
            default :
                break;
        }

        // Each nested instance found below root runs this whole method with itself as root, so the
        // walk continues under it from there.
        if(root instanceof ViewGroup){
            setChildPlayerState((ViewGroup)root, viewState, channelCount, contetntsCount, nChType);
        }
    }

    public int getViewState(){
        return mViewState;
    }

    public void setAllChildTouchInterface(ViewGroup vRoot, OnTouchListener l){
        mTouchListener = l;
        setAllChildTouchListener(vRoot);
    }

    public void setAllChildEnable(boolean bEnable){
    	setAllChildEnable(this, bEnable);
    }

    /**
     * Sets every descendant's enabled flag, but at the first DMBTabPager it stops scanning that
     * group. The pager's own children and any later siblings are left as they were.
     */
    protected void setAllChildEnable(ViewGroup vRoot, boolean bEnable){
    	for(int i=0; i<vRoot.getChildCount(); i++){
    		View vChild = vRoot.getChildAt(i);
    		if(vChild instanceof DMBTabPager){
    			vChild.setEnabled(bEnable);
    			break;
    		}else{
    			if(vChild instanceof DMBFrameLayout){
    				// Nested instances recurse through their own copy of this protected method, so
    				// a subclass override governs its own subtree.
    				vChild.setEnabled(bEnable);
    				((DMBFrameLayout)vChild).setAllChildEnable((ViewGroup)vChild, bEnable);
    			}else if(vChild instanceof ViewGroup){
    				vChild.setEnabled(bEnable);
    				setAllChildEnable((ViewGroup)vChild, bEnable);
    			}else{
    				vChild.setEnabled(bEnable);
    			}
    		}
    	}
    }

    public void setAllChildFocusChangeInterface(ViewGroup vRoot, OnFocusChangeListener l){
        mFocusChangeListener = l;
        setAllChildFocusChangeListenerListener(vRoot);
    }

    public int getCurrentChType(){
        return mCurrentChType;
    }

    public boolean isDualWindowMode() {
        return mIsDualWindow;
    }
    public void setDualWindowMode(boolean bDualMode){
        mIsDualWindow = bDualMode;
    }

    public int getWindowWidth() {
        return mWindowWidth;
    }
    public int getWindowHeight() {
        return mWindowHeight;
    }

    /**
     * Both views are removed from the indicator's parent; rssi is removed only if it sits in that
     * same parent.
     */
    public void removeIndicator(Layout_Indicator vIndicator, Layout_WeakRssi rssi){
        if(vIndicator != null){
            View v = (View)vIndicator.getParent();
            if(v != null && v instanceof ViewGroup) {
                ((ViewGroup)v).removeView(vIndicator);
                ((ViewGroup)v).removeView(rssi);
            }
        }
    }

    /**
     * Empty defaults here and in the few methods below; subclasses override the ones they use.
     */
    public void setIndicator(Layout_Indicator vIndicator, Layout_WeakRssi rssi){
    }

    public void setReplayProgressBar() {}

    public void setCurChInfo(int channelType, CharSequence strChInfo, CharSequence strSvcInfo){
        // strChInfo and strSvcInfo must be non-null because toString is called on both.
        setCurChInfo(channelType, strChInfo.toString(), strSvcInfo.toString());
    }
    /**
     * The CharSequence overload converts and forwards here, so one override in a subclass covers
     * both.
     */
    public void setCurChInfo(int channelType, String strChInfo, String strSvcInfo){
    }
    public boolean clickScreen(){
        return false;
    }

    /**
     * Each child gets the listener. For a ViewGroup child, the public setter is called on this
     * view with the child as root; it stores the same listener again and walks that subtree. The
     * root passed in is never given the listener itself.
     */
    protected void setAllChildTouchListener(ViewGroup vRoot){
        for(int i=0; i<vRoot.getChildCount(); i++){
            View vChild = vRoot.getChildAt(i);
            if(vChild instanceof ViewGroup){
                vChild.setOnTouchListener(mTouchListener);
                setAllChildTouchInterface((ViewGroup)vChild, mTouchListener);
            }else{
                vChild.setOnTouchListener(mTouchListener);
            }
        }
    }

    /**
     * Children receive mIsRecording, which setRecordingState has already set before calling this.
     */
    private void setChildRecordState(ViewGroup vg, boolean isRecording){
        for(int i=0; i<vg.getChildCount(); i++){
            View v = vg.getChildAt(i);
            if(v instanceof DMBFrameLayout){
                ((DMBFrameLayout)v).setRecordingState(mIsRecording);
            }
        }
    }

    public void setWindowSize(int width, int height){
	// Example: (MATCH_PARENT, MATCH_PARENT) gives single-window mode; (640, 360), or one dimension
	// sized with the other MATCH_PARENT, gives dual-window mode.
	setDualWindowMode((width == ViewGroup.LayoutParams.MATCH_PARENT && height == ViewGroup.LayoutParams.MATCH_PARENT) ? false : true);
	updateWindowSize(width, height);
        // The hook runs after the stored size and flag change, so it can read them through the
        // getters.
        onWindowSizeChanged(width, height);
        setWindowSize(this, width, height);
    }

    /**
     * Hooks called by the state setters above. Each runs on the instance whose state just changed,
     * before that instance's children are updated.
     */
    public abstract void onRecordStateChanged(boolean isRecording);
    public abstract void onWindowSizeChanged(int width, int height);
    public abstract void setLocalPlayerReady(boolean bEnable);
    public abstract void setLocalPlayerStart(boolean bEnable);
    public abstract void setLocalPlayerStart(int viewState);
    public abstract void setLocalPlayerPause(boolean bEnable);
    public abstract void setLocalPlayerDone(boolean bEnable);
    public abstract void setScanningStart();
    public abstract void setAirPlayerStart(boolean isRadio);
    public abstract void setViewStateNone();

    /**
     * Descends into every ViewGroup, instance or not. It updates nested instances directly through
     * their fields and hook instead of calling their public setWindowSize, so no subtree is walked
     * twice.
     */
    private void setWindowSize(ViewGroup vg, int width, int height){
        for(int i=0; i<vg.getChildCount(); i++){
            View v = vg.getChildAt(i);
            if(v instanceof ViewGroup){
                if(v instanceof DMBFrameLayout){
            	    ((DMBFrameLayout)v).updateWindowSize(width, height);
            	    ((DMBFrameLayout)v).setDualWindowMode((width == ViewGroup.LayoutParams.MATCH_PARENT && height == ViewGroup.LayoutParams.MATCH_PARENT) ? false : true);
            	    ((DMBFrameLayout)v).onWindowSizeChanged(width, height);
                }
                setWindowSize((ViewGroup)v, width, height);
            }
        }
    }

    /**
     * Walks the whole tree under the given root. Each DMBFrameLayout found gets the full
     * setViewState handling, which walks its own subtree.
     */
    private void setChildPlayerState(ViewGroup vg, int nMode, int channelCount, int contetntsCount, int nChType){
        for(int i=0; i<vg.getChildCount(); i++){
            View v = vg.getChildAt(i);
            // Non-ViewGroup children are skipped; a DMBFrameLayout is always a ViewGroup.
            if(v instanceof ViewGroup){
                if(v instanceof DMBFrameLayout){
                    ((DMBFrameLayout)v).setViewState(v, nMode, channelCount, contetntsCount, nChType);
                }else{
                    setChildPlayerState((ViewGroup)v, nMode, channelCount, contetntsCount, nChType);
                }
            }
        }
    }

    private void setChildLocalPlayerState(ViewGroup vg, int nMode, boolean bEnable){
        for(int i=0; i<vg.getChildCount(); i++){
            View v = vg.getChildAt(i);
            if(v instanceof ViewGroup){
                if(v instanceof DMBFrameLayout){
                    ((DMBFrameLayout)v).setLocalPlayState(v, nMode, bEnable);
                }else{
                    setChildLocalPlayerState((ViewGroup)v, nMode, bEnable);
                }
            }
        }
    }

    private void setChildViewWindowMode(ViewGroup vg, boolean bDualMode){
        for(int i=0; i<vg.getChildCount(); i++){
            View v = vg.getChildAt(i);
            if(v instanceof ViewGroup){
                if(v instanceof DMBFrameLayout){
                    ((DMBFrameLayout)v).setWindowMode(v, bDualMode);
                }
                // The walk also continues below an instance after that instance has walked its own
                // subtree, so deeper instances receive the same flag again.
                setChildViewWindowMode((ViewGroup)v, bDualMode);
            }
        }
    }

    private void setAllChildFocusChangeListenerListener(ViewGroup vRoot){
        for(int i=0; i<vRoot.getChildCount(); i++){
            View vChild = vRoot.getChildAt(i);
            if(vChild instanceof ViewGroup){
                vChild.setOnFocusChangeListener(mFocusChangeListener);
                setAllChildFocusChangeListenerListener((ViewGroup)vChild);
            }else{
                vChild.setOnFocusChangeListener(mFocusChangeListener);
            }
        }
    }

    /**
     * Reports pressed when any descendant ViewGroup, or any DMBWdgButton leaf, is pressed, so this
     * layout reads as pressed while such a child is.
     */
    @Override
    public boolean isPressed() {
	return isChildPressed(this) || super.isPressed();
    }

    private boolean isChildPressed(ViewGroup vRoot){
        for(int i=0; i<vRoot.getChildCount(); i++){
            View vChild = vRoot.getChildAt(i);
            if(vChild instanceof ViewGroup){
                if(vChild.isPressed() || isChildPressed((ViewGroup)vChild)){
            	return true;
                }
            }else if(vChild instanceof DMBWdgButton){
        	if(vChild.isPressed()){
        	    return true;
        	}
            }
        }
        return false;
    }

    private void log(String strMSG) {
        if (DEBUG) {
            DMBUtil.dmbLog(TAG, strMSG);
        }
    }
}
