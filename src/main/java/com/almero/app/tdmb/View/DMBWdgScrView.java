/*
 * Shows the broadcast video surface and swaps the overlay layers above it: loading spinner, scan
 * progress, radio skin, captured image and default background. It also resizes those layers by
 * screen index, window size and a three-entry size table. Touches go through a GestureDetector and
 * a ScaleGestureDetector: a vertical drag in the outer 40% on either side shows the brightness or
 * volume gauge, a horizontal fling posts a previous or next request, and a pinch steps through the
 * size table. mTouchMode holds one gesture kind for a whole touch and is reset on ACTION_UP or
 * ACTION_CANCEL. Results go to an IDMBScreenListener, and window visibility goes to an
 * IDMBScreenVisibilityListener.
 */
package com.almero.app.tdmb.View;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.almero.app.tdmb.Controller.TDMBController;
import com.almero.app.tdmb.DMBApplication;
import com.almero.app.tdmb.R;
import com.almero.app.tdmb.Utils.DMBUtil;

/**
 * The view is its own click, long-click and SurfaceHolder callback; initScreenView registers all
 * three, and the surface callbacks below do nothing.
 */
public class DMBWdgScrView extends DMBFrameLayout implements View.OnLongClickListener, SurfaceHolder.Callback,
		View.OnClickListener {
	private static final String TAG = "DMBWdgScrView";

	private static final boolean DEBUG = true;

	private FrameLayout mSettingLayout;
	private SurfaceView mSurfaceView;
	private ImageView mDefaultBackground;
	private ImageView mRadioSkinView;
	private DMBWdgLoadingView mLoadingLayout;
	private DMBScanProgressImageView mScanProgressImageView;
	private DMBWdgTextView mScreenInfoView;
	private DMBWdgImgLinearLayout mLinearLayoutImageViewer;
	private DMBWdgTextView mDebugInfoView;
	private ImageView mImgContents;
	private LinearLayout mScreenLayout;
	private FrameLayout mScreenLayoutParent;
	private DMBWdgScrollGauge mBrightnessGauge;
	private DMBWdgScrollGauge mVolumeGauge;
	private DMBApplication mDMBApp;
	private Drawable mRadioSmartCoverSkin;
	private Drawable mRadioDefaultSkin;

	/**
	 * Selects the layout branch in setScreenSize, setDualWindowView and setScreenImage;
	 * VIEW_SCOVER also makes scroll, fling and pinch refuse to act.
	 */
	private int mScreenIndex = DMBWdgViewFlipper.VIEW_PLAYER;
	/**
	 * Last scan percentage; setScanInit resets it to 0 before setScanChannelStart prints it.
	 */
	private int mScanProgressRatio = 0;

	/**
	 * Filled from DMBUtil in initScreenView; the brightness gauge range is mMaxBrightness -
	 * mMinBrightness.
	 */
	private int mMaxBrightness = -1;
	private int mMinBrightness = -1;

	// Temp variable
	private int mEventDistanceX = 0;
	/**
	 * Absolute scroll distances summed across onScroll calls until a scroll starts; the compound
	 * += truncates each float step to int, so three steps of 0.9 add nothing.
	 */
	private int mEventDistanceY = 0;

	/**
	 * Row of mScreenSizeTable in use, 0 smallest to 2 full size; only setScreenSize changes it,
	 * and onSizeChanged reads it for the landscape surface buffer.
	 */
	private int mCurScrSize;
	/**
	 * Holds a DMBUtil DEBUG_SCREEN_* value; any value other than DEBUG_SCREEN_OFF lets a long
	 * click toggle the debug overlay.
	 */
	private int mDebugScreenMode;
	/**
	 * Each row holds {width, height} in pixels, filled from the raw display size in
	 * initScreenView.
	 */
	private final int[][] mScreenSizeTable = new int[MAX_SCREEN_SIZE_TABLE][2];

	// Touch event mode
	private static final int TOUCHMODE_NONE = 0;
	private static final int TOUCHMODE_SCROLL = 1;
	private static final int TOUCHMODE_MULTI = 2;
	private static final int TOUCHMODE_FLING = 3;
	/**
	 * Locks a touch to one gesture kind: once SCROLL, fling and pinch are refused; once MULTI or
	 * FLING, scroll is refused; onTouchEvent sets it back to NONE on up or cancel.
	 */
	private int mTouchMode;

	private static final int MAX_SCREEN_SIZE_TABLE = 3;
	// Screen size threshold
	private static final float SCALEFACTOR_SHRINK_THRESHOLD = 0.6f;
	/**
	 * onScale moves one size step when the scale factor goes above 1.4 or below 0.6.
	 */
	private static final float SCALEFACTOR_GROWUP_THRESHOLD = 1.4f;
	private static final int MINIMUM_HEIGHT_GESTURE = 146;
	private static final int MINIMUM_WIDTH_GESTURE = 213;
	/**
	 * In dual-window mode, scroll and fling are refused when the window height (portrait) or width
	 * (landscape) is below these values scaled by DMBUtil.getDensityPixel.
	 */
	private int mMinHeightGesture;
	private int mMinWidthGesture;

	/**
	 * A fling changes channel only when |velocityY| is above the scaled 33.3, vertical travel is
	 * below the scaled 186.6 and horizontal travel is above the scaled 80.
	 */
	private static final float SCREEN_CHCHANGE_DISTANCEX_THREASHOLD = 80.0f;
	private static final float SCREEN_CHCHANGE_DISTANCEY_THREASHOLD = 186.6f;
	private static final float SCREEN_CHCHANGE_VELOCITY_THREASHOLD = 33.3f;

	/**
	 * These are compared unscaled with the summed pixel distances: a gauge scroll starts when X
	 * stays under 30 while Y passes 50.
	 */
	private static final float SCREEN_VOLUME_CHANGE_DISTANCEX_THREASHOLD = 30.0f;
	private static final float SCREEN_VOLUME_CHANGE_DISTANCEY_THREASHOLD = 50.0f;

	private GestureDetector mGestureDetector;
	private ScaleGestureDetector mScaleDetector;

	private ImageView mImageBackground;
	private IDMBScreenListener mScreenListener;
	private IDMBScreenVisibilityListener mScreenVisibilityListener;

	private boolean mIsVolumeDisplayEnabled = true;

	/**
	 * Used as the volume gauge maximum.
	 */
	private static final int MAX_GAUGE_STEP = 15;

	/**
	 * Receives every screen event; onIsChChangeAvailable gates channel flings, and
	 * onRequestBrightness may return -1 to fall back to the system brightness.
	 */
	public interface IDMBScreenListener {
		public void onScreenSizeChanged(int newSize);

		public void onScreenClick();

		public void onScreenNext();

		public void onScreenPrev();

		public void onScreenLongClick(boolean isOn);

		public void onScreenBrightness(int val);

		public void onScreenVolume(int val);

		public void onLocalPlayerReStart();

		public boolean onIsChChangeAvailable();
		
		public int onRequestBrightness();
	}

	/**
	 * Called from onWindowVisibilityChanged: VISIBLE reports created, GONE reports destroyed, and
	 * INVISIBLE reports nothing.
	 */
	public interface IDMBScreenVisibilityListener {
		public void onScreenCreated();

		public void onScreenDestroyed();
	}

	/**
	 * A touch that starts at raw Y 75 or above the screen top never reaches the gesture detectors;
	 * a start below 75 dragged down more than 80 px is treated as a status bar pull.
	 */
	private static final int STATUSBAR_HEIGHT = 75;
	private static final int STATUSBAR_DRAG_DISTANCE = 80;
	private int mTouchDownStart, mTouchDownMove;
	private boolean isInvisibleByStatusBarArea;

	private GestureDetector.OnGestureListener mGestureListener = new GestureDetector.OnGestureListener() {

		public boolean onDown(MotionEvent motionevent) {
			return getScreenIndex() == DMBWdgViewFlipper.VIEW_SCOVER;
		}

		public void onShowPress(MotionEvent motionevent) {
		}

		public boolean onSingleTapUp(MotionEvent motionevent) {
			return false;
		}

		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

			boolean bResult = false;
			
			// Refused when a pinch or fling owns the touch, while scanning, with volume display
			// off, on VIEW_SCOVER, for a step with no vertical part, or without window focus.
			if (((mTouchMode != TOUCHMODE_NONE  && mTouchMode != TOUCHMODE_SCROLL)
					|| isScanning() || !isVolumeDisplayEnabled() || mScreenIndex == DMBWdgViewFlipper.VIEW_SCOVER || distanceY == 0.0f
					|| !hasWindowFocus() )) {
				
				log("Failed to scroll");
				
			} else {
				
				log("Width[" + getWindowWidth() + "] Height[" + getWindowHeight() + "] DualMode[" + isDualWindowMode() + "]");
				// Too-small dual windows get no gestures, and the distance sums are left as they
				// were.
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					if (getWindowHeight() < mMinHeightGesture && isDualWindowMode()) {
						log("not support window size! - PORTRAIT");
						return false;
					}
				} else {
					if (getWindowWidth() < mMinWidthGesture && isDualWindowMode()) {
						log("not support window size! - LANDSCAPE");
						return false;
					}
				}
				
				mEventDistanceX += Math.abs(distanceX);
				mEventDistanceY += Math.abs(distanceY);

				// Once mTouchMode is SCROLL, every later onScroll of the same touch comes here
				// without the threshold test, so the gauge follows each step; for example summed X
				// 10 and Y 60 starts the scroll.
				if ((mEventDistanceX < SCREEN_VOLUME_CHANGE_DISTANCEX_THREASHOLD && mEventDistanceY > SCREEN_VOLUME_CHANGE_DISTANCEY_THREASHOLD)
						|| mTouchMode == TOUCHMODE_SCROLL) {

					// Outside dual-window mode the longer raw side is the width and the shorter
					// the height, so raw 1080x1920 gives nWidth 1920 and nHeight 1080 in either
					// orientation.
					int nRawWidth = DMBUtil.getDisplayRawWidth(getContext());
					int nRawHeight = DMBUtil.getDisplayRawHeight(getContext());
					int nWidth = isDualWindowMode()?getWindowWidth():(nRawWidth > nRawHeight ? nRawWidth : nRawHeight);
					int nHeight = isDualWindowMode()?getWindowHeight():(nRawHeight > nRawWidth ? nRawWidth : nRawHeight);

					// In portrait the visible width is the shorter side; with 1080 the brightness
					// zone is X < 432 and the volume zone is X > 648.
					int checkWdith = (isOrientationPortrait() ? nHeight : nWidth);
					float X = e1.getX();
					float LeftArea = (float) (checkWdith * 0.4);
					float RightArea = (float) (checkWdith * 0.6);

					// The lock is set and the sums cleared, so the 30/50 test runs only once per
					// touch.
					mTouchMode = TOUCHMODE_SCROLL;
					mEventDistanceX = 0;
					mEventDistanceY = 0;

					// A start in the middle 20% shows no gauge but still returns true and keeps
					// the scroll lock.
					if (X < LeftArea || X > RightArea) { // Left side: brightness, right side: volume

						// The outer test already excludes the middle, so X >= LeftArea here means
						// X > RightArea.
						boolean isRightArea = (LeftArea > X ? false : true);

						if (isRightArea) {
							// The gauge setup runs only when the gauge is hidden, so later steps
							// just pass distanceY, which GestureDetector gives as previous minus
							// current Y and is positive when the finger moves up.
							setVisibileVolumeGauga();
							mVolumeGauge.drawstep((int) distanceY);

						} else {
							setVisibileBrightnessGauga();
							mBrightnessGauge.drawstep((int) distanceY);
						}
					}

					return true;
				}
			}
			return bResult;
		}

		public void onLongPress(MotionEvent motionevent) {
		}

		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

			boolean bResult = false;
			// Flings count only in NONE or FLING mode, when not scanning, off VIEW_SCOVER, and
			// when the listener says a channel change is possible.
			if ((mTouchMode == TOUCHMODE_FLING || mTouchMode == TOUCHMODE_NONE)
					&& !isScanning() && getScreenIndex() != DMBWdgViewFlipper.VIEW_SCOVER) {
				if (mScreenListener != null && mScreenListener.onIsChChangeAvailable()) {
					if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
						if (getWindowHeight() < mMinHeightGesture && isDualWindowMode()) {
							log("not support window size! - PORTRAIT");
							return false;
						}
					} else {
						if (getWindowWidth() < mMinWidthGesture && isDualWindowMode()) {
							log("not support window size! - LANDSCAPE");
							return false;
						}
					}

					// Velocity and travel limits are scaled by getDensityPixel and measured on raw
					// coordinates from the first down event.
					if (Math.abs(velocityY) > DMBUtil.getDensityPixel(getContext(), SCREEN_CHCHANGE_VELOCITY_THREASHOLD)
							&& Math.abs(e2.getRawY() - e1.getRawY()) < DMBUtil.getDensityPixel(getContext(),
									SCREEN_CHCHANGE_DISTANCEY_THREASHOLD)
							&& Math.abs(e2.getRawX() - e1.getRawX()) > DMBUtil.getDensityPixel(getContext(),
									SCREEN_CHCHANGE_DISTANCEX_THREASHOLD)) {
						if (mTouchMode != TOUCHMODE_SCROLL) {
							mTouchMode = TOUCHMODE_FLING;
							// A right swipe goes to the previous channel and a left swipe to the
							// next; e1 at raw X 500 and e2 at 300 give -200 and post requestNext,
							// so the listener runs after this touch is dispatched.
							post((e2.getRawX() - e1.getRawX() > 0) ? requestPrev : requestNext);

							bResult = true;
						}

					}
				}
			} 
			
			return bResult;
		}

	};

	private ScaleGestureDetector.SimpleOnScaleGestureListener mScaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {

		// A pinch starts only on VIEW_PLAYER and not during a gauge scroll; MULTI then blocks
		// scroll and fling until the finger lifts.
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			if (mTouchMode != TOUCHMODE_SCROLL) {
				if (getScreenIndex() == DMBWdgViewFlipper.VIEW_PLAYER) {
					mTouchMode = TOUCHMODE_MULTI;
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		}

		public boolean onScale(ScaleGestureDetector detector) {
			log("onScale " + mCurScrSize + mScreenSizeTable.length);
			// Crossing either threshold returns true even at the table ends, so the detector
			// restarts its factor from the current span; between 0.6 and 1.4 it returns false and
			// the factor keeps accumulating. For example, 1.5 at size 1 calls setScreenSize(2).
			if (isAvailableScreenSizeChange() && detector.getScaleFactor() > SCALEFACTOR_GROWUP_THRESHOLD) {
				if (mScreenSizeTable.length - 1 > mCurScrSize)
					setScreenSize(mCurScrSize + 1);
					return true;

			} else if (isAvailableScreenSizeChange() && detector.getScaleFactor() < SCALEFACTOR_SHRINK_THRESHOLD) {
				if (mCurScrSize > 0)
					setScreenSize(mCurScrSize - 1);
					return true;
			}

			return false;

		}

		public void onScaleEnd(ScaleGestureDetector detector) {
			log("onScaleEnd");
		}

	};

	/**
	 * Posted on every up or cancel; hides whichever gauge a scroll made visible.
	 */
	private Runnable mHideGuage = new Runnable() {
		@Override
		public void run() {

			if (mBrightnessGauge != null && mBrightnessGauge.getVisibility() == View.VISIBLE) {
				mBrightnessGauge.setVisibility(GONE);
			}

			if (mVolumeGauge != null && mVolumeGauge.getVisibility() == View.VISIBLE) {
				mVolumeGauge.setVisibility(GONE);
			}

		}
	};

	/**
	 * Posted from onFling, so the listener is called from the message queue, not inside gesture
	 * detection.
	 */
	private Runnable requestNext = new Runnable() {

		public void run() {
			if (mScreenListener != null) {
				mScreenListener.onScreenNext();
			}
		}
	};

	private Runnable requestPrev = new Runnable() {
		public void run() {
			if (mScreenListener != null)
				mScreenListener.onScreenPrev();
		}

	};

	/**
	 * The passed value is ignored; the posted runnable reads getStep when it runs.
	 */
	private DMBWdgScrollGauge.stepChangedListener mBrightnessChangeLsitener = new DMBWdgScrollGauge.stepChangedListener() {

		@Override
		public void onStepChanged(int value) {
			post(onBrightnessChanged);
		}

	};

	private DMBWdgScrollGauge.stepChangedListener mVolumeChangeLsitener = new DMBWdgScrollGauge.stepChangedListener() {

		@Override
		public void onStepChanged(int value) {
			post(onVolumChanged);
		}

	};

	public DMBWdgScrView(Context context) {
		super(context);
		// Inflation and view lookup happen here, so each field below is set once the constructor
		// returns.
		initScreenView(context);
	}

	public DMBWdgScrView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initScreenView(context);
	}

	public void setDMBScreenListener(IDMBScreenListener l) {
		mScreenListener = l;
	}

	public void setDMBScreenVisibilityListener(IDMBScreenVisibilityListener l) {
		mScreenVisibilityListener = l;
	}

	/**
	 * Only stores the index and, for VIEW_SCOVER, hides the gauges; the layout changes on the next
	 * setScreenSize or changeScreenSize.
	 */
	public void setScreenIndex(int index) {
		log("setScreenIndex : " + index);
		mScreenIndex = index;

		if (mScreenIndex == DMBWdgViewFlipper.VIEW_SCOVER) {

			if (mBrightnessGauge != null && mBrightnessGauge.getVisibility() == View.VISIBLE) {
				mBrightnessGauge.setVisibility(GONE);
			}

			if (mVolumeGauge != null && mVolumeGauge.getVisibility() == View.VISIBLE) {
				mVolumeGauge.setVisibility(GONE);
			}
		}
	}

	private int getScreenIndex() {
		return mScreenIndex;
	}

	private void initScreenView(Context context) {
		log("Init DMB Screen view...");
		// Inflating into this view must come first, since every findViewById below searches the
		// inflated children.
		LayoutInflater.from(context).inflate(R.layout.layout_screen, this);

		mDMBApp = (DMBApplication) context.getApplicationContext();

		mSurfaceView = (SurfaceView) findViewById(R.id.screensurfview);
		mLoadingLayout = (DMBWdgLoadingView) findViewById(R.id.loadinglayout);
		mScanProgressImageView = (DMBScanProgressImageView) findViewById(R.id.scan_progress_image);

		mDebugInfoView = (DMBWdgTextView) findViewById(R.id.debuginfo);

		mScreenInfoView = (DMBWdgTextView) findViewById(R.id.screeninfo);
		mRadioSkinView = (ImageView) findViewById(R.id.radio_skin);

		mLinearLayoutImageViewer = (DMBWdgImgLinearLayout) findViewById(R.id.imgviewer);
		mDefaultBackground = (ImageView) findViewById(R.id.default_bg);
		mImgContents = (ImageView) findViewById(R.id.img_contents);

		mScreenLayout = (LinearLayout) findViewById(R.id.screen_info);
		mScreenLayoutParent = (FrameLayout) findViewById(R.id.screen_info_parent);
		mSettingLayout = (FrameLayout) findViewById(R.id.setting_layout);

		mBrightnessGauge = (DMBWdgScrollGauge) findViewById(R.id.brightness_gauge);
		mVolumeGauge = (DMBWdgScrollGauge) findViewById(R.id.volume_gauge);

		mImageBackground = (ImageView) findViewById(R.id.screen_background);

		// Pixel limits for the dual-window gesture check, computed once from the context.
		mMinHeightGesture = DMBUtil.getDensityPixel(context, MINIMUM_HEIGHT_GESTURE);
		mMinWidthGesture = DMBUtil.getDensityPixel(context,MINIMUM_WIDTH_GESTURE);

		mBrightnessGauge.setStepChangedListener(mBrightnessChangeLsitener);
		mVolumeGauge.setStepChangedListener(mVolumeChangeLsitener);
   
		mRadioDefaultSkin = getContext().getResources().getDrawable(R.drawable.screen_default_radio);
		mRadioSmartCoverSkin = getContext().getResources().getDrawable(R.drawable.smart_cover_screen_default_radio);

		mRadioSkinView.setImageDrawable(mRadioDefaultSkin);

		mScanProgressImageView.setVisibility(View.INVISIBLE);
		mLoadingLayout.setVisibility(View.INVISIBLE);
		mDebugInfoView.setVisibility(View.INVISIBLE);
		mScreenInfoView.setVisibility(View.INVISIBLE);
		mRadioSkinView.setVisibility(View.INVISIBLE);
		mLinearLayoutImageViewer.setVisibility(View.INVISIBLE);

		setDebugText(0, 0, 0, 0); // For Debug
		
		mVolumeGauge.setIconResource(R.drawable.video_gesture_volume);

		// Screen taps play no click sound.
		setSoundEffectsEnabled(false);

		// Taps that fall through to super.onTouchEvent reach onClick and onLongClick below.
		super.setOnClickListener(this);
		super.setOnLongClickListener(this);
		mScaleDetector = new ScaleGestureDetector(getContext(), mScaleListener);
		mGestureDetector = new GestureDetector(getContext(), mGestureListener);

		// register surface view event
		getVideoHolder().addCallback(this);

		int nRawWidth = DMBUtil.getDisplayRawWidth(context);
		int nRawHeight = DMBUtil.getDisplayRawHeight(context);

		// Width and height are taken as the longer and shorter raw sides, so the table does not
		// depend on the start orientation.
		int nWidth = (nRawWidth > nRawHeight ? nRawWidth : nRawHeight);
		int nHeight = (nRawWidth > nRawHeight ? nRawHeight : nRawWidth);

		// Screen Width size is 62.5%
		// Screen height size is 83.0%

		mScreenSizeTable[2][0] = nWidth;
		mScreenSizeTable[2][1] = nHeight;

		mScreenSizeTable[1][0] = (nHeight * 4) / 3;
		mScreenSizeTable[1][1] = nHeight;

		mScreenSizeTable[0][0] = (int) (nWidth * 0.625f);
		mScreenSizeTable[0][1] = (int) (nHeight * 0.830f);

		// Only a landscape start fixes the buffer here; onSizeChanged resets it on later size
		// changes.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mSurfaceView.getHolder().setFixedSize(mScreenSizeTable[2][0], mScreenSizeTable[2][1]);
		}

		mMaxBrightness = DMBUtil.getSystemMaxBrightness(getContext());
		mMinBrightness = DMBUtil.getSystemMinBrightness(getContext());

		mIsVolumeDisplayEnabled = true;
	}

	/**
	 * Pinch resizing works only while video can be seen: no scan, loading or default background
	 * layer, and not VIEW_SCOVER.
	 */
	private boolean isAvailableScreenSizeChange() {
		return (mScanProgressImageView.getVisibility() != View.VISIBLE
				&& mLoadingLayout.getVisibility() != View.VISIBLE && mDefaultBackground.getVisibility() != View.VISIBLE && getScreenIndex() != DMBWdgViewFlipper.VIEW_SCOVER);
	}

	private void log(String strMSG) {
		if (DEBUG)
			DMBUtil.dmbLog(TAG, strMSG);
	}

	/**
	 * Full-window callers (both sizes MATCH_PARENT) fall back to setScreenSize; otherwise surface,
	 * image viewer, setting layout and skin are sized from the window, with LCDMaxHeight the
	 * shorter of raw width and raw height minus 75.
	 */
	public void setDualWindowView(int width, int height) {

		DMBUtil.dmbLog("DUALWINDOW[ScreenView]", "width[" + width + "] height[" + height + "]");
		DMBUtil.dmbLog("DUALWINDOW[ScreenView]", "mCurScrSize : "+mCurScrSize);

		if(getWindowWidth() == ViewGroup.LayoutParams.MATCH_PARENT && getWindowHeight() == ViewGroup.LayoutParams.MATCH_PARENT ) {
			setScreenSize(mCurScrSize);
		} else {

			int screenIndex = getScreenIndex();
			FrameLayout.LayoutParams LPSurface = (FrameLayout.LayoutParams) mSurfaceView.getLayoutParams();
			FrameLayout.LayoutParams LPFakeView = (FrameLayout.LayoutParams) mLinearLayoutImageViewer.getLayoutParams();
			FrameLayout.LayoutParams LPSettingView = (FrameLayout.LayoutParams) mSettingLayout.getLayoutParams();
			FrameLayout.LayoutParams LPSkineView = (FrameLayout.LayoutParams) mRadioSkinView.getLayoutParams();

			if( LPSurface != null && LPFakeView != null && LPSettingView != null && LPSkineView != null ) {
				
            	int LCDWidth = DMBUtil.getDisplayRawWidth(mContext);
            	int LCDHeight = DMBUtil.getDisplayRawHeight(mContext)-STATUSBAR_HEIGHT;		
				int LCDMaxHeight = LCDWidth > LCDHeight ? LCDHeight : LCDWidth;

                // Player: full window width and 4:3 height capped at LCDMaxHeight; raw 1080x1920
                // and width 1080 give LCDMaxHeight 1080 and a 1080x810 surface.
                if (screenIndex == DMBWdgViewFlipper.VIEW_PLAYER) {
					    LPSurface.width = width;
						LPFakeView.width = width;
						LPSettingView.width = width;
						LPSkineView.width = width;
						int modifiedHeight = (width*3) / 4;
						LPSettingView.height = LayoutParams.MATCH_PARENT;
						LPSurface.height = modifiedHeight >= LCDMaxHeight || height == ViewGroup.LayoutParams.MATCH_PARENT ? LCDMaxHeight : modifiedHeight;
						LPSkineView.height = LPSurface.height;
						// While capturing or in a recording state, the image viewer matches the
						// surface height; otherwise it fills the parent.
						LPFakeView.height = (getViewState() == VIEWSTATE_CAP || getLocalPlayState() == LOCALPLAY_STATE_REC_DONE || getLocalPlayState() == LOCALPLAY_STATE_REC_PAUSE
										|| getLocalPlayState() == LOCALPLAY_STATE_REC_READY) ? LPSurface.height : LayoutParams.MATCH_PARENT;
						LPSurface.gravity = Gravity.CENTER;
						LPFakeView.gravity = Gravity.CENTER;
						LPSettingView.gravity = Gravity.CENTER;
						LPSkineView.gravity = Gravity.CENTER;
					
					
				}else if (screenIndex == DMBWdgViewFlipper.VIEW_CHLIST) {
                // Channel list: height capped at 3/4 of LCDMaxHeight and width 4:3 of a smaller
                // height; with LCDMaxHeight 1080 and height 600 the surface becomes 800x600, and
                // with 900 it is capped to 1080x810.
                int nChlistMaxHeight = (LCDMaxHeight *3) / 4;
                int targetHeight = ( height > nChlistMaxHeight ? nChlistMaxHeight : height == ViewGroup.LayoutParams.MATCH_PARENT ? nChlistMaxHeight : height);
					LPSurface.height = targetHeight;
					LPFakeView.height = targetHeight;
					LPSettingView.height = targetHeight;
					LPSkineView.height = targetHeight;
					LPSettingView.width = LayoutParams.MATCH_PARENT;
					
					if(height < nChlistMaxHeight) {
						// MATCH_PARENT is -1, below any cap, so a matching-parent height keeps the
						// capped height and takes the window width.
						if(height == ViewGroup.LayoutParams.MATCH_PARENT) { 
							LCDMaxHeight = width;
						} else {
							LCDMaxHeight = (height*4) / 3;
						}
					}
					LPSurface.width = LCDMaxHeight;
					LPSkineView.width = LCDMaxHeight;
					LPFakeView.width = (getViewState() == VIEWSTATE_CAP || getLocalPlayState() == LOCALPLAY_STATE_REC_DONE || getLocalPlayState() == LOCALPLAY_STATE_REC_PAUSE
							|| getLocalPlayState() == LOCALPLAY_STATE_REC_READY) ? LPSurface.width : LayoutParams.MATCH_PARENT;
					LPSurface.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
					LPFakeView.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
					LPSettingView.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
					LPSkineView.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            	}                	
				
				
				mSurfaceView.setLayoutParams(LPSurface);
				mLinearLayoutImageViewer.setLayoutParams(LPFakeView);
				mSettingLayout.setLayoutParams(LPSettingView);
			} 
		}
	
	}
	
	// Handle Screen size change here!!
	public void setScreenSize(final int nSize) {
		// Acts only when the window is full size in both directions; with LayoutParams present it
		// sets the layout for the current index, stores nSize and notifies the listener.
		log("setScreenSize [" + nSize + "]" + " WW["+getWindowWidth() + "] WH["+getWindowHeight()+"]");

		if(getWindowWidth() == ViewGroup.LayoutParams.MATCH_PARENT && getWindowHeight() == ViewGroup.LayoutParams.MATCH_PARENT ) {
			int screenIndex = getScreenIndex();
			
			// For any index other than VIEW_PLAYER, an nSize outside 0..2 returns without changing
			// anything.
			if (screenIndex != DMBWdgViewFlipper.VIEW_PLAYER && (nSize < 0 || nSize >= mScreenSizeTable.length)) {
				log("setScreenSize return : out of bound size");
				return;
			}
			
			FrameLayout.LayoutParams llSettingView = (FrameLayout.LayoutParams) mSettingLayout.getLayoutParams();
			FrameLayout.LayoutParams LPSurface = (FrameLayout.LayoutParams) mSurfaceView.getLayoutParams();
			FrameLayout.LayoutParams LPFakeView = (FrameLayout.LayoutParams) mLinearLayoutImageViewer.getLayoutParams();
			FrameLayout.LayoutParams llScreenInfo = (FrameLayout.LayoutParams) mScreenLayoutParent.getLayoutParams();
			FrameLayout.LayoutParams LPSkineView = (FrameLayout.LayoutParams) mRadioSkinView.getLayoutParams();
			
			if( LPSurface != null && LPFakeView != null && LPSkineView != null && llSettingView != null ) {
				if (screenIndex == DMBWdgViewFlipper.VIEW_PLAYER  || screenIndex == DMBWdgViewFlipper.VIEW_CHLIST) {
					
					log("setScreenSize w : "+mScreenSizeTable[nSize][0]+" h : "+mScreenSizeTable[nSize][1]);
					mLoadingLayout.changeLoadingView(R.drawable.pt_spinner_white_76_dark);
					Drawable drawalbe = mRadioSkinView.getDrawable();
					// Drawable uses Object identity for equals, so only the cached smart cover
					// instance is swapped back; an SLS bitmap stays.
					if (drawalbe != null && drawalbe.equals(mRadioSmartCoverSkin)) {
						mRadioSkinView.setImageDrawable(mRadioDefaultSkin);
					}

				    LPSkineView.width = LayoutParams.MATCH_PARENT;
				    llScreenInfo.width = LayoutParams.MATCH_PARENT; 
				    LPSkineView.height =LayoutParams.MATCH_PARENT;
			    	llScreenInfo.height = LayoutParams.MATCH_PARENT;
					LPSurface.topMargin = 0;
				    llScreenInfo.topMargin = 0;
    
					// Player takes the table row for surface, image viewer and setting layout,
					// while the channel list fills the parent with all three.
					if (screenIndex == DMBWdgViewFlipper.VIEW_PLAYER ) {
						LPSurface.width = mScreenSizeTable[nSize][0];
						LPFakeView.width = mScreenSizeTable[nSize][0];
						llSettingView.width = mScreenSizeTable[nSize][0];
						
						LPSurface.height = mScreenSizeTable[nSize][1];
						LPFakeView.height = mScreenSizeTable[nSize][1];
						llSettingView.height = mScreenSizeTable[nSize][1];
					}else if (screenIndex == DMBWdgViewFlipper.VIEW_CHLIST) {
						LPSurface.width = LayoutParams.MATCH_PARENT;
						LPFakeView.width = LayoutParams.MATCH_PARENT;
						llSettingView.width = LayoutParams.MATCH_PARENT;
						
						LPSurface.height = LayoutParams.MATCH_PARENT;
						LPFakeView.height = LayoutParams.MATCH_PARENT;
						llSettingView.height = LayoutParams.MATCH_PARENT;
					}
					
					LPSurface.gravity = Gravity.CENTER;
					LPFakeView.gravity = Gravity.CENTER;
					llScreenInfo.gravity = Gravity.CENTER;
					llSettingView.gravity = Gravity.CENTER;
						
				} else if (screenIndex == DMBWdgViewFlipper.VIEW_SCOVER) {

					log("setScreenSize- VIEW_SCOVER");
					// Smart cover layout: spinner and default image switch to the cover resources,
					// and surface, skin and info area get fixed scaled sizes with a top margin.
					mLoadingLayout.changeLoadingView(R.drawable.smart_flip_tdmb_loading);
					mDefaultBackground.setImageResource(R.drawable.smart_cover_screen_default_tv);

					Drawable drawalbe = mRadioSkinView.getDrawable();
					
					if (drawalbe.equals(mRadioDefaultSkin)) {
						mRadioSkinView.setImageDrawable(mRadioSmartCoverSkin);
					}

					LPFakeView.width = LayoutParams.MATCH_PARENT;
					LPFakeView.height = LayoutParams.MATCH_PARENT;
					
					int scv_surf_width = DMBUtil.getDensityPixel(getContext(), DMBWdgViewFlipper.SCOVER_WIDTH_DP);

					LPSurface.width = llScreenInfo.width = scv_surf_width;
					LPSkineView.width = scv_surf_width; 
					int scv_surf_height = DMBUtil.getDensityPixel(getContext(),DMBWdgViewFlipper.SCOVER_HEIGHT_DP);

					LPSurface.height = llScreenInfo.height = scv_surf_height;
					LPSkineView.height = scv_surf_height;
					llScreenInfo.topMargin = LPSurface.topMargin =  DMBUtil.getDensityPixel(getContext(), DMBWdgViewFlipper.SCOVER_MARGIN_TOP_DP);

					LPSurface.gravity = Gravity.TOP| Gravity.CENTER_HORIZONTAL;
					llScreenInfo.gravity = Gravity.TOP| Gravity.CENTER_HORIZONTAL;

				}

				mSurfaceView.setLayoutParams(LPSurface);

				// Stored for VIEW_SCOVER as well, so changeScreenSize and onSizeChanged reuse the
				// same row later.
				mCurScrSize = nSize;

				if (mScreenListener != null) {
					mScreenListener.onScreenSizeChanged(mCurScrSize);
				}
				
			}
			
		}
	}

	public void changeScreenSize() {
		setScreenSize(mCurScrSize);
	}

	/**
	 * Shows one overlay layer and hides the rest: scan and loading go GONE (loading also stops its
	 * animation), the image viewer goes INVISIBLE, and the surface is never hidden. The info text
	 * is then always hidden, so callers that need it show it afterwards.
	 */
	private void setVisibleLayout(View vVisibleLayout) {
		if (!vVisibleLayout.equals(mScanProgressImageView)) {
			mScanProgressImageView.setVisibility(GONE);
			log("INVISIBLE : SCAN LAYOUT");
		}

		if (!vVisibleLayout.equals(mLoadingLayout)) {
			mLoadingLayout.setVisibility(GONE);
			mLoadingLayout.stopLoadingAnimation();
			log("INVISIBLE : LOADING LAYOUT");
		}

		// The info text sits 30 scaled px above the bottom over the radio skin, and centred with
		// no margin otherwise.
		if (!vVisibleLayout.equals(mRadioSkinView)) {
			mRadioSkinView.setVisibility(GONE);
			FrameLayout.LayoutParams llScreenInfo = (FrameLayout.LayoutParams) mScreenLayout.getLayoutParams();
			llScreenInfo.bottomMargin = DMBUtil.getDensityPixel(getContext(), 0);
			llScreenInfo.gravity = Gravity.CENTER;
			log("INVISIBLE : RADIO SKIN LAYOUT");
		} else {
			FrameLayout.LayoutParams llScreenInfo = (FrameLayout.LayoutParams) mScreenLayout.getLayoutParams();
			llScreenInfo.bottomMargin = DMBUtil.getDensityPixel(getContext(), 30);
			llScreenInfo.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		}

		if (!vVisibleLayout.equals(mLinearLayoutImageViewer)) {
			mLinearLayoutImageViewer.setVisibility(INVISIBLE);
			log("INVISIBLE : IMAGE CONTENTS LAYOUT");
		}

		if (!vVisibleLayout.equals(mDefaultBackground)) {
			mDefaultBackground.setVisibility(GONE);
			log("INVISIBLE : DEFAULT LAYOUT");
		}

		if (vVisibleLayout.getVisibility() != View.VISIBLE) {
			vVisibleLayout.setVisibility(View.VISIBLE);
			log("VISIBLE : " + vVisibleLayout);
		}

		mScreenInfoView.setVisibility(GONE);
	}

	private void setScreenText(String strMSG) {
		mScreenInfoView.setText(strMSG);
	}

	/**
	 * A null bitmap is ignored and leaves the current layer.
	 */
	public void setSLSBitmap(Bitmap bmpSLS) {
		if (bmpSLS != null) {
			log("SetVisibleLayout[SetSLSBitmap]");
			mRadioSkinView.setImageBitmap(bmpSLS);
			mRadioSkinView.setScaleType(ImageView.ScaleType.FIT_XY);
			setVisibleLayout(mRadioSkinView);
		}
	}

	public void setDLSInfo(String strDLSInfo) {
		// Text shorter than two characters throws IllegalStateException, and a null string throws
		// NullPointerException from length().
		if (strDLSInfo.length() < 2)
			throw new IllegalStateException();

		mScreenInfoView.setVisibility(View.VISIBLE);
		setScreenText(strDLSInfo);
	}

	public void setDebugText(int nSNR, int nPCBER, int RSBER, int nRSSI) {
		// for Debug
		mDebugInfoView.setText("SNR   :  " + nSNR + "\n" + "PCBER   :  " + nPCBER + "\n" + "RSBER   :  "
				+ RSBER + "\n" + "RSSI   :  " + nRSSI);
	}

	public SurfaceHolder getVideoHolder() {
		return mSurfaceView.getHolder();
	}

	/**
	 * Reset the scan progress and show the scan screen
	 */
	public void setScanInit(float areaInfo) {
		mScanProgressRatio = 0;
		this.setScanChannelStart(areaInfo);
	}

	/**
	 * nReport is shown as a percentage; the area label is the tkn_channel_scan_capital text unless
	 * areaInfo equals SCAN_AREA_WHOLE_COUNTRY.
	 */
	public void setScanReport(int nReport, float areaInfo) {
		log("setScanReport[" + nReport + "]");
		mScanProgressRatio = nReport;

		mScreenInfoView.setVisibility(View.VISIBLE);

		mScanProgressImageView.setProgress(nReport);
		String strScanAreaName = getContext().getResources().getString(R.string.tkn_channel_scan_capital);

		if(areaInfo == TDMBController.SCAN_AREA_WHOLE_COUNTRY) {
			strScanAreaName = getContext().getResources().getString(R.string.tkn_channel_scan_whole_country);
		}
		setScreenText(getContext().getResources().getString(R.string.tkn_scan_channel) + " : " + mScanProgressRatio + " % \n[" + strScanAreaName + "]");
	}

	public void setExit(boolean bDisplayExitText) {
		log("SetExit[bDisplayExitText]");
		
		// The background image is cleared before the layer is shown, so the exit screen shows an
		// empty default layer over the background view.
		mDefaultBackground.setImageDrawable(null);
		setVisibleBackgroundLayout(View.VISIBLE);
		setVisibleLayout(mDefaultBackground);
	}

	public boolean isCaptureViewVisible() {
		return (mLinearLayoutImageViewer.getVisibility() == VISIBLE);
	}

	public void setScreenImage(String strImgPath) {
			
		// In dual-window mode the image viewer is sized like the player or channel list surface in
		// setDualWindowView, using the stored window size.
		if( isDualWindowMode()) {

			int screenIndex = getScreenIndex();

			FrameLayout.LayoutParams LPFakeView = (FrameLayout.LayoutParams) mLinearLayoutImageViewer.getLayoutParams();

        	int LCDWidth = DMBUtil.getDisplayRawWidth(mContext);
        	int LCDHeight = DMBUtil.getDisplayRawHeight(mContext)-STATUSBAR_HEIGHT;
			int LCDMaxHeight = LCDWidth > LCDHeight ? LCDHeight : LCDWidth;
        	
            if (screenIndex == DMBWdgViewFlipper.VIEW_PLAYER) {

            int modifiedHeight = (getWindowWidth()*3) / 4;
			LPFakeView.height = modifiedHeight >= LCDMaxHeight || getWindowHeight() == ViewGroup.LayoutParams.MATCH_PARENT? LCDMaxHeight:modifiedHeight;
			LPFakeView.gravity = Gravity.CENTER;
		
    	} else if (screenIndex == DMBWdgViewFlipper.VIEW_CHLIST) {

			int nChlistMaxHeight = (LCDMaxHeight *3) / 4;
			LPFakeView.width = getWindowHeight() < nChlistMaxHeight ? (getWindowHeight() == ViewGroup.LayoutParams.MATCH_PARENT ? (getWindowWidth()) : (getWindowHeight()*4)/3) : LCDMaxHeight;
			LPFakeView.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
			
			}
			  
			mLinearLayoutImageViewer.setLayoutParams(LPFakeView);
		}
						
		log("setScreenImage " + strImgPath);

		mSurfaceView.setVisibility(View.INVISIBLE);
		mSurfaceView.setVisibility(View.VISIBLE);

		// Shows the image viewer and hides the other layers; the image or default background is
		// chosen next.
		setVisibleLayout(mLinearLayoutImageViewer);

		mImgContents.setImageDrawable(null);
		if (strImgPath != null) {
			setVisibleBackgroundLayout(View.INVISIBLE);
			// Drawable.createFromPath returns null when the file cannot be decoded, which leaves
			// the image view empty.
			mImgContents.setImageDrawable(Drawable.createFromPath(strImgPath));
			mImgContents.setScaleType(ImageView.ScaleType.FIT_XY);
		} else {
			setVisibleBackgroundLayout(View.VISIBLE);
			mDefaultBackground.setImageResource(R.drawable.screen_default_tv);
			mDefaultBackground.setVisibility(View.VISIBLE);
		}

		// Reapplies the full-window layout; in dual-window mode setScreenSize does nothing.
		setScreenSize(mCurScrSize);
	}

	public void setClearScreen() {
		log("current state : "+getViewState());
		// Does nothing when the default layer is already showing.
		if (mDefaultBackground.getVisibility() != View.VISIBLE) {
			log("SetVisibleLayout[m_LinearLayoutDefault]");
			setVisibleBackgroundLayout(View.VISIBLE);
			setVisibleLayout(mDefaultBackground);
		}
	}
	
	public void stopLoadingImg() {
		mLoadingLayout.setVisibility(GONE);
		mLoadingLayout.stopLoadingAnimation();
	}

	public void setLoadingImgStart() {
		log("SetVisibleLayout[m_LinearLayoutLoading]");
		setVisibleBackgroundLayout(View.VISIBLE);
		setVisibleLayout(mLoadingLayout);
		mLoadingLayout.startLoadingAnimation();
	}

	/**
	 * Scanning state is read from the scan layer's visibility, so any setVisibleLayout call for
	 * another layer ends it.
	 */
	public boolean isScanning() {
		return (mScanProgressImageView.getVisibility() == View.VISIBLE);
	}

	public void setScanChannelStart(float areaInfo) {
		log("SetVisibleLayout[m_LinearLayoutScan]");

		// Switching to the scan layer keeps the surface visible and shows the scan text after
		// setVisibleLayout has hidden it.
		mSurfaceView.setVisibility(View.INVISIBLE);
		mSurfaceView.setVisibility(View.VISIBLE);

		setVisibleBackgroundLayout(View.VISIBLE);
		setVisibleLayout(mScanProgressImageView);

		mScreenInfoView.setVisibility(View.VISIBLE);
		String strScanAreaName = getContext().getResources().getString(R.string.tkn_channel_scan_capital);

		if(areaInfo == TDMBController.SCAN_AREA_WHOLE_COUNTRY) {
			strScanAreaName = getContext().getResources().getString(R.string.tkn_channel_scan_whole_country);
		}

		setScreenText(getContext().getResources().getString(R.string.tkn_scan_channel) + " : " + mScanProgressRatio + " % \n[" + strScanAreaName + "]");
	}

	public void setDMBRadioStarted() {
		log("SetVisibleLayout[m_LinearLayoutRadioSkin]");

		mSurfaceView.setVisibility(View.INVISIBLE);
		mSurfaceView.setVisibility(View.VISIBLE);
		
		setVisibleBackgroundLayout(View.VISIBLE);

		// The skin is raised above its siblings before it is shown; the smart cover skin is used
		// while DMBUtil reports the cover not opened.
		mRadioSkinView.bringToFront();
		setVisibleLayout(mRadioSkinView);
		mRadioSkinView.setImageDrawable(!DMBUtil.isSmartCoverOpened(getContext()) ? mRadioSmartCoverSkin : mRadioDefaultSkin);
		mRadioSkinView.setScaleType(ImageView.ScaleType.CENTER);
	}

	public void setDMBVideoStarted() {
		log("SetVisibleLayout[mSurfaceView]");
		setVisibleLayout(mSurfaceView);
	}

	public void setVisibleBackgroundLayout(int nVisibility) {
		if (mImageBackground != null) {
			mImageBackground.setVisibility(nVisibility);
		}
	}

	/**
	 * The weak-field text is set after setLoadingImgStart, because setVisibleLayout hides the info
	 * text.
	 */
	public void setDMBWeakfield() {
		this.setLoadingImgStart();
		mScreenInfoView.setVisibility(View.VISIBLE);
		setScreenText(getContext().getString(R.string.tkn_weakfield1));
	}

	public void setDebugScreenOn(int nDebugScreenMode) {
		log("SetDebugScreenOn ..." + nDebugScreenMode);

		// Any mode other than OFF shows zeroed debug text; values other than ON_AFTER_SCAN are
		// stored as ALWAYS_ON.
		if (nDebugScreenMode != DMBUtil.DEBUG_SCREEN_OFF) {
			mDebugInfoView.setVisibility(View.VISIBLE);
			setDebugText(0, 0, 0, 0); // for Debug!!

			if (nDebugScreenMode == DMBUtil.DEBUG_SCREEN_ON_AFTER_SCAN) {
				mDebugScreenMode = DMBUtil.DEBUG_SCREEN_ON_AFTER_SCAN;
			} else {
				mDebugScreenMode = DMBUtil.DEBUG_SCREEN_ALWAYS_ON;
			}

		} else {

			mDebugInfoView.setVisibility(View.GONE);
			mDebugInfoView.setText("");

			mDebugScreenMode = DMBUtil.DEBUG_SCREEN_OFF;
		}
	}

	public int getDebugScreenOn() {
		log("GetDebugScreenOn ..." + mDebugScreenMode);
		return mDebugScreenMode;
	}

	public void setVolumeDisplay(boolean bOnOff){
		mIsVolumeDisplayEnabled = bOnOff;

	}

	public boolean isVolumeDisplayEnabled() {
		return mIsVolumeDisplayEnabled;
	}

	@Override
	protected void onAttachedToWindow() {
		log("onAttachedToWindow");
		super.onAttachedToWindow();
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		// Only VISIBLE and GONE reach the listener.
		if (mScreenVisibilityListener != null && visibility == View.VISIBLE) {
			mScreenVisibilityListener.onScreenCreated();
		} else if (mScreenVisibilityListener != null && visibility == View.GONE) {
			mScreenVisibilityListener.onScreenDestroyed();
		}
	}

	public void setSurfaceviewDestroy() {
		if (mSurfaceView != null) {
			mSurfaceView.setVisibility(View.GONE);
		}
	}
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		mSurfaceView.invalidate();
		// Publishes focus to the application object; onScroll also checks hasWindowFocus before
		// acting.
		mDMBApp.mDMBWdgScrViewFocused = hasWindowFocus;
		super.onWindowFocusChanged(hasWindowFocus);
	}
    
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
	public void setAirPlayerStart(boolean bRadio) {
		// With no channels the screen falls back to the empty-state image and message.
		if(getChannelCount() == 0){
			setViewStateNone();
		}
	}
	
	@Override
	public void setLocalPlayerStart(int nRecType) {
	}

	@Override
	public void setScanningStart() {
		log("SetScanningStart");
	}

	@Override
	public void setViewStateNone() {
		log("SetViewStateNone");
        // setScreenImage(null) shows the default background; the no-channel message is shown only
        // when the channel count is 0.
        setScreenImage(null);
        
        mScreenInfoView.setVisibility( (getChannelCount() == 0 ? View.VISIBLE : View.GONE) );
		mScreenInfoView.setTextResource((getChannelCount() == 0 ? R.string.tkn_msgbox_noch3 : 0));
	}

	@Override
	public void setLocalPlayerReady(boolean bEnable) {
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	
	private Runnable onVolumChanged = new Runnable() {

		@Override
		public void run() {
			// Runs on the UI thread via post. A volume step is not reported while the view state
			// is VIEWSTATE_CAP.
			if (mScreenListener != null && getViewState() != VIEWSTATE_CAP) {
				mScreenListener.onScreenVolume(mVolumeGauge.getStep());
			}
		}
	};

	/**
	 * Posted by the brightness gauge; reports the gauge's current step, unlike volume, even in
	 * VIEWSTATE_CAP.
	 */
	private Runnable onBrightnessChanged = new Runnable() {

		@Override
		public void run() {
			if (mScreenListener != null) {
				mScreenListener.onScreenBrightness(mBrightnessGauge.getStep());
			}
		}
	};

	public boolean onLongClick(View v) {
		
		log("onLongClick : " + isPressed());
		
		// Long clicks do nothing unless a debug mode is on; they then toggle the overlay and
		// report the new state.
		if (mDebugScreenMode != DMBUtil.DEBUG_SCREEN_OFF) {

			boolean isOn = false;
			if (mDebugInfoView.getVisibility() == View.VISIBLE) {
				mDebugInfoView.setVisibility(View.GONE);
				mDebugInfoView.setText("");
				isOn = false;

			} else if (mDebugInfoView.getVisibility() == View.GONE) {
				mDebugInfoView.setVisibility(View.VISIBLE);
				setDebugText(0, 0, 0, 0); // for Debug!!
				isOn = true;
			}

			if (mScreenListener != null) {
				mScreenListener.onScreenLongClick(isOn);
			}
		}

		// Returning false leaves the long press unhandled, so releasing the finger still triggers
		// onClick.
		return false;
	}

	public void setPressed(boolean pressed) {
		super.setPressed(pressed);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean retValue = true;

		// Must run before the check below, since it records mTouchDownStart on ACTION_DOWN.
		setVisibilityByStatusBarArea(event);
		
		// Touches that start at raw Y 75 or less never reach the gesture or scale detectors.
		if (mTouchDownStart > STATUSBAR_HEIGHT) {
			mGestureDetector.onTouchEvent(event);
			mScaleDetector.onTouchEvent(event);
		}
		
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			post(mHideGuage);
			mEventDistanceX = 0;
			mEventDistanceY = 0;		
			
			// Positions are cleared on every up or cancel, so the next touch starts fresh.
			mTouchDownStart = mTouchDownMove = 0;
			// A status bar pull ends here without super.onTouchEvent, so it never counts as a
			// click.
			if (isInvisibleByStatusBarArea) {
				isInvisibleByStatusBarArea = false;
				break;
			}
			
			// After a scroll, fling or pinch the up is consumed without super, so no click fires;
			// a plain tap falls through to default and reaches super.onTouchEvent.
			if (mTouchMode != TOUCHMODE_NONE) {
				mTouchMode = TOUCHMODE_NONE;
				setPressed(false);
				break;
			}
			
		default:
			retValue = super.onTouchEvent(event);
		}

		return retValue;
	}

	
	private void setVisibilityByStatusBarArea(MotionEvent event) {
		if (recordTouchPositionForStatusBar(event)) {
			// For example a down at raw Y 40 and an up at 150 give 110 > 80, which marks the touch
			// as a status bar pull.
			if (mTouchDownStart < STATUSBAR_HEIGHT 
				&& mTouchDownMove - mTouchDownStart > STATUSBAR_DRAG_DISTANCE) {
				isInvisibleByStatusBarArea = true;
			}
		}
	}
	
	private boolean recordTouchPositionForStatusBar(MotionEvent ev) {
		// Cleared on every event, so the flag is true only for the event that just computed it;
		// onTouchEvent reads it during that same up.
		isInvisibleByStatusBarArea = false;

		boolean recording = false;
		// getAction keeps pointer-index bits, so secondary pointer events match none of these
		// branches.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mTouchDownStart = (int) ev.getRawY();
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			mTouchDownMove = (int) ev.getRawY();
			recording = true;
		} else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
			mTouchDownMove = (int) ev.getRawY();
			recording = true;
		}

		return recording;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		
		log("onSizeChanged W[" + w + "] H[" + h + "] OW["+oldw+"] OH["+oldh+"]");
		
		int nRawWidth = DMBUtil.getDisplayRawWidth(getContext());
		int nRawHeight = DMBUtil.getDisplayRawHeight(getContext());

		super.onSizeChanged(w, h, oldw,oldh);
		
		LinearLayout.LayoutParams LPInfo = (LinearLayout.LayoutParams)mScreenInfoView.getLayoutParams();
		// On the first layout (oldh 0) the info text top margin scales by h / raw height, so 100
		// with h 1080 and raw height 1920 becomes 56; later it scales by surface height / h.
		if (oldh != 0) {
			LPInfo.topMargin = (int) (LPInfo.topMargin * ((float)mSurfaceView.getHeight() / (float)h));
			mScreenInfoView.setLayoutParams(LPInfo);
		} else {	
			LPInfo.topMargin = (int) (LPInfo.topMargin * ((float)h / (float)nRawHeight));
			mScreenInfoView.setLayoutParams(LPInfo);
			log("TOP margin 2 : "+LPInfo.topMargin);
		}
		
		int nHeight =  (nRawWidth > nRawHeight ? nRawHeight : nRawWidth);

		int screenIndex = getScreenIndex();

		// A width equal to the shorter raw side is treated as portrait and fixes a 4:3 buffer,
		// 1080 giving 1080x810; in landscape the buffer takes the current size table row.
		if (w == nHeight ) { // Change to Portrait mode!!
				
				log("Fix SurfaceView Size [Portrait]");
				mSurfaceView.getHolder().setFixedSize(nHeight, (nHeight *3)/4);
				
				if (DMBWdgViewFlipper.VIEW_SCOVER != screenIndex) {
					mLoadingLayout.changeLoadingView(R.drawable.pt_spinner_white_76_dark);
				}
				
		} else if (!isOrientationPortrait()) { //Change to Landscape mode!!

				log("Fix SurfaceView Size [LandScape]");
				mSurfaceView.getHolder().setFixedSize(mScreenSizeTable[mCurScrSize][0], mScreenSizeTable[mCurScrSize][1]);
							
				if (DMBWdgViewFlipper.VIEW_SCOVER != screenIndex) {
					mLoadingLayout.changeLoadingView(R.drawable.pt_spinner_white_76_dark);
				}
		}

		// Posted so the info text is laid out again after the margin change and this layout pass.
		post(new Runnable() {
			public void run(){
				mScreenInfoView.requestLayout();
			}
		});
		
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		
		// Reapplies the dual-window or full-window layout for the stored window size before the
		// parent handles the new configuration.
		setDualWindowView(getWindowWidth(), getWindowHeight());
		super.onConfigurationChanged(newConfig);
	}

	
	public void tempSize(){
		
		// Fixes the surface buffer to the smart cover size and switches to the cover spinner,
		// without touching LayoutParams.
		mSurfaceView.getHolder().setFixedSize(DMBUtil.getDensityPixel(
				getContext(), DMBWdgViewFlipper.SCOVER_WIDTH_DP), DMBUtil.getDensityPixel(getContext(), DMBWdgViewFlipper.SCOVER_HEIGHT_DP));
		mLoadingLayout.changeLoadingView(R.drawable.smart_flip_tdmb_loading);

	}
	@Override
	public void onClick(View v) {
		if (mScreenListener != null && v.equals(this)) {
			log("Click : Screen");
			mScreenListener.onScreenClick();
		}
	}

	private boolean isOrientationPortrait() {
			return (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? true
				: false);
	}

	public int getMaxBrightnessValue() {
		return mMaxBrightness;
	}

	public int getMinBrightnessValue() {
		return mMinBrightness;
	}

	/**
	 * Set up only when the gauge is hidden, so repeated onScroll calls skip this and just draw
	 * steps.
	 */
	private void setVisibileBrightnessGauga() {
		
		int LCDWidth = DMBUtil.getDisplayRawWidth(mContext);
		int LCDHeight = DMBUtil.getDisplayRawHeight(mContext)-STATUSBAR_HEIGHT;
		int LCDMaxHeight = LCDWidth > LCDHeight ? LCDHeight : LCDWidth;
		FrameLayout.LayoutParams LP = (FrameLayout.LayoutParams) mBrightnessGauge.getLayoutParams();

		if (mBrightnessGauge != null && mBrightnessGauge.getVisibility() != View.VISIBLE) {
    		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
    			int nChlistMaxHeight = (LCDMaxHeight *3) / 4;
    			// A short dual window in portrait centres the gauge with (window height - 378) /
    			// 2, so 700 gives a top margin of 161; otherwise the margin is a scaled 76.
    			if(isDualWindowMode() && getWindowHeight() < nChlistMaxHeight) {
    				LP.topMargin = (getWindowHeight() - 378)/2;
    			} else {
    				LP.topMargin = DMBUtil.getDensityPixel(getContext(), 76);
    			}
    		} else {
    			LP.topMargin = DMBUtil.getDensityPixel(getContext(), 76);
    		}
    		
			mBrightnessGauge.setLayoutParams(LP);
			mBrightnessGauge.setVisibility(View.VISIBLE);


			// -1 from the listener, or no listener, falls back to DMBUtil's system brightness.
			int currentBrightness = -1;
			if (mScreenListener != null)
				currentBrightness = mScreenListener.onRequestBrightness();
			
			if (currentBrightness == -1 )
				currentBrightness = DMBUtil.getSystemBrightness(getContext());

			// The gauge range is the width of the system brightness span, and the starting step is
			// the current brightness.
			mBrightnessGauge.setMax(mMaxBrightness - mMinBrightness);
			mBrightnessGauge.setStep(currentBrightness);

		}
	}

	private void setVisibileVolumeGauga() {
		
		int LCDWidth = DMBUtil.getDisplayRawWidth(mContext);
		int LCDHeight = DMBUtil.getDisplayRawHeight(mContext)-STATUSBAR_HEIGHT ;
		int LCDMaxHeight = LCDWidth > LCDHeight ? LCDHeight : LCDWidth;
    	FrameLayout.LayoutParams LP = (FrameLayout.LayoutParams) mVolumeGauge.getLayoutParams();
		
		// The volume gauge has 15 steps and starts from the system volume. It never appears while
		// the view state is VIEWSTATE_CAP.
		if (mVolumeGauge != null && mVolumeGauge.getVisibility() != View.VISIBLE && getViewState() != VIEWSTATE_CAP) {
    		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
    			int nChlistMaxHeight = (LCDMaxHeight *3) / 4;
    			if(isDualWindowMode() && getWindowHeight() < nChlistMaxHeight) {
    				LP.topMargin = (getWindowHeight() - 378)/2;
    				 
    			} else {
    				LP.topMargin = DMBUtil.getDensityPixel(getContext(), 76);
    			}
    		} else {
    			LP.topMargin = DMBUtil.getDensityPixel(getContext(), 76);
    		}
    		
			mVolumeGauge.setLayoutParams(LP);
			mVolumeGauge.setVisibility(View.VISIBLE);
			
			// The step range is fixed at MAX_GAUGE_STEP whatever the system volume range is.
			int currentVolume = DMBUtil.getSystemVolume(getContext());
			mVolumeGauge.setMax(MAX_GAUGE_STEP);
			mVolumeGauge.setStep(currentVolume);
			
		}
	}

	@Override
	public void onRecordStateChanged(boolean isRecording) {
		
	}
	@Override
	public void onWindowSizeChanged(int width, int height) {
		// Window size changes go through the same dual-window layout as configuration changes.
		setDualWindowView(width,height);
		
	}
}
