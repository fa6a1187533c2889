/*
 * Shows a resizable floating playback panel. It holds a player view and a channel-list view, which
 * it looks up after inflation, and a surface view that it creates on first use and places beneath
 * them. Most public calls forward to one of the two child views. The handler given to
 * setAotMessageHandler is shared with both children and also receives surface lifecycle events.
 * Width and height keep a fixed 0.75 ratio, both in resize and in the screen-fit clamp in
 * onConfigurationChanged, and these two methods share the saved previous-size fields.
 * onFinishInflate must run before any forwarding method, because until then both child view fields
 * are null.
 */
package com.almero.app.tdmb.View;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.almero.app.tdmb.Controller.TDMBController;
import com.almero.app.tdmb.DataManager.DMBDataManager;
import com.almero.app.tdmb.R;
import com.almero.app.tdmb.Utils.DMBUtil;
import com.almero.app.tdmb.Utils.DmbAotMessage;

public class DmbAotView extends FrameLayout {
	/**
	 * Height is derived from width with this ratio. For example, 400 px wide gives 300 px tall,
	 * and a 500 px height gives a width of 500 / 0.75 = 666 px.
	 */
	public static final float VIEWSIZE_RATIO = 0.75f;
	/**
	 * Exclusive bounds, in dp, on the panel width that resize will accept.
	 */
	private static final float VIEWSIZE_MINIMUM_DP = 180;
	private static final float VIEWSIZE_MAXIMUM_DP = 344;
	
	/**
	 * The size saved before onConfigurationChanged shrank the panel to fit the screen. Zero in
	 * both fields means nothing is saved; resize clears them, so a manual resize is never undone
	 * by a later restore.
	 */
	private int mPreviousWidth = 0;
	private int mPreviousHeight = 0;
	
	private DmbAotPlayerView mPlayerView;
	private DmbAotChannelListView mChannelListView;
	private DmbAotSurfaceView mSurfaceView;

	private Handler mAotMessageHandler;
	
	/**
	 * Each callback wraps its arguments and calls handleMessage directly. The handler therefore
	 * runs at once on the callback's thread instead of going through its message queue. Nothing is
	 * delivered while no handler is set.
	 */
	private SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			if (mAotMessageHandler != null) {
				DmbAotMessage.DmbAotSurfaceCallbackObject object = new DmbAotMessage.DmbAotSurfaceCallbackObject(holder, format, width, height);
				Message message = mAotMessageHandler.obtainMessage(DmbAotMessage.DMB_AOT_MESSAGE_SURFACE_CHANGED, object);
				mAotMessageHandler.handleMessage(message);
			}
		}

		public void surfaceCreated(SurfaceHolder holder) {
			if (mAotMessageHandler != null) {
				DmbAotMessage.DmbAotSurfaceCallbackObject object = new DmbAotMessage.DmbAotSurfaceCallbackObject(holder);
				Message message = mAotMessageHandler.obtainMessage(DmbAotMessage.DMB_AOT_MESSAGE_SURFACE_CREATED, object);
				mAotMessageHandler.handleMessage(message);
			}			
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
			if (mAotMessageHandler != null) {
				DmbAotMessage.DmbAotSurfaceCallbackObject object = new DmbAotMessage.DmbAotSurfaceCallbackObject(holder);
				Message message = mAotMessageHandler.obtainMessage(DmbAotMessage.DMB_AOT_MESSAGE_SURFACE_DESTROYED, object);
				mAotMessageHandler.handleMessage(message);
			}
		}
	};
	
	public DmbAotView(Context context) {
		super(context);
	}
	
	public DmbAotView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DmbAotView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		// Both lookups must find their views; otherwise every method that forwards to them throws
		// NullPointerException.
		mPlayerView = ((DmbAotPlayerView) findViewById(R.id.aot_player_view));
		mChannelListView = ((DmbAotChannelListView) findViewById(R.id.aot_channel_list_main));
	}
	
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		// Alternates between two paths. If an earlier change saved a size, restore it and clear
		// the saved size. Otherwise save the current size and shrink it to fit the screen.
		ViewGroup.LayoutParams params = getLayoutParams();
		
		if (mPreviousWidth > 0 && mPreviousHeight > 0) {
			params.width = mPreviousWidth;
			params.height = mPreviousHeight;
			setLayoutParams(params);
			
			mPreviousWidth = 0;
			mPreviousHeight = 0;
		} else {
			mPreviousWidth = params.width;
			mPreviousHeight = params.height;

			// Screen width and height are read from the configuration in dp and passed through
			// DMBUtil.getDensityPixel, so they can be compared with the layout size in pixels.
			float dpMaxWidth = DMBUtil.getDensityPixel(getContext(), getResources().getConfiguration().screenWidthDp);
			float dpMaxHeight = DMBUtil.getDensityPixel(getContext(), getResources().getConfiguration().screenHeightDp);
			
			// Width is checked before height. For example, with a screen maximum of 720 and a
			// width of 800, the result is 720 by 540. With a height of 600 against a maximum of
			// 500, the result is 500 tall and 666 wide.
			if (params.width > dpMaxWidth) {
				params.width = (int) dpMaxWidth;
				params.height = (int) (params.width * VIEWSIZE_RATIO);
			} else if (params.height > dpMaxHeight) {
				params.height = (int) dpMaxHeight;
				params.width = (int) (params.height / VIEWSIZE_RATIO);
			} else {
				// The panel already fits, so nothing is saved and the next change does not try to
				// restore a size.
				mPreviousWidth = 0;
				mPreviousHeight = 0;
			}
			
			setLayoutParams(params);
		}
		
		super.onConfigurationChanged(newConfig);
	}
	
	public void setAotMessageHandler(Handler handler) {
		mAotMessageHandler = handler;
		// Requires onFinishInflate to have run. The same handler is shared with both children and
		// with the surface callbacks.
		mPlayerView.setAotMessageHandler(mAotMessageHandler);
		mChannelListView.setAotMessageHandler(mAotMessageHandler);
	}
	
	public void setMoveListener(OnTouchListener moveListener) {
		mPlayerView.setMoveListener(moveListener);
	}
	
	public void setSlsInfo(int slsSize, byte[] slsInfo) {
		mPlayerView.setSlsInfo(slsSize, slsInfo);
	}
	
	public void setDlsInfo(int dlsCharacterSet, int dlsSize, byte[] dlsInfo) {
		mPlayerView.setDlsInfo(dlsCharacterSet, dlsSize, dlsInfo);
	}
	
	public void startScanning() {
		// The first call to getSurfaceView creates the surface. Scanning hides it and resets the
		// antenna level to 0 before the list starts its scan.
		getSurfaceView().setVisibility(View.INVISIBLE);
		mPlayerView.setAntennaLevel(0);
		mChannelListView.startScan();
	}
	
	public void disableScanButton() {
		mChannelListView.disableScanButton();
	}
	
	public void appendChannelData() {
		mChannelListView.appendChannelData();
	}
	
	public void finishScan() {
		mChannelListView.finishScan();
	}
	
	public boolean isScanning() {
		return mChannelListView.isScanning();
	}
	
	public void startLoading() {
		getSurfaceView().setVisibility(View.VISIBLE);
		mPlayerView.startLoading();
	}
	
	public void finishLoading() {
		mPlayerView.finishLoading();
	}
	
	public void startAirPlay(int channelType, boolean isSavedEvent) {
		// May create the surface on first call.
		DmbAotSurfaceView aotSurfaceView = getSurfaceView();
		
		// Audio hides the surface. Any other play type keeps it visible, with an opaque black
		// background for saved events and a transparent one otherwise.
		if (channelType == TDMBController.PLAYTYPE_AUDIO) {
			aotSurfaceView.setVisibility(View.INVISIBLE);
		} else {
			if (isSavedEvent) {
				aotSurfaceView.setBackgroundColor(0xFF000000);
			} else {
				aotSurfaceView.setBackgroundColor(Color.TRANSPARENT);
			}
		}
		
		mPlayerView.startAirPlay(channelType);
	}
	
	public void setAntennaLevel(int level) {
		mPlayerView.setAntennaLevel(level);
	}

	public void setScanProgress(int progress) {
		mChannelListView.setScanProgress(progress);
	}
	
	public void setWeakField(boolean isWeakField) {
		getSurfaceView().setVisibility(View.VISIBLE);
		mPlayerView.setWeakField(isWeakField);
	}
	
	public void showChannelList(DMBDataManager dmbDataManager) {
		mChannelListView.setDatabase(dmbDataManager);
		mChannelListView.setVisibility(View.VISIBLE);
		mPlayerView.setVisibility(View.GONE);
	}
	
	public void showPlayer() {
		mChannelListView.setVisibility(View.GONE);
		mPlayerView.setVisibility(View.VISIBLE);
	}
	
	public void hidePlayerOsd() {
		mPlayerView.hidePlayerOsd();
	}
	
	public void setCurrentChannelIndex(int index) {
		mChannelListView.setCurrentChannelIndex(index);
	}

	public void setChannelInfo(String channelName, String serviceName) {
		mPlayerView.setChannelInfo(channelName, serviceName);
	}
	
	public void showChannelInfoView(boolean show) {
		mPlayerView.showChannelInfoView(show);
	}
	
	public void setOnResizeListener(DmbAotResizerView.OnResizeListener listener) {
		mPlayerView.setOnResizeListener(listener);
	}
	
	/**
	 * dx is added to the current width and the height follows the ratio. The change is applied
	 * only when the new width lies strictly between 180 and 344 dp. For example, at density 2, a
	 * width of 400 plus dx 50 gives 450 px, which is 225 dp, so it is accepted with a height of
	 * 337. The method returns true even when the size is rejected.
	 */
	public boolean resize(float dx, float dy) {
		ViewGroup.LayoutParams params = getLayoutParams();
		int targetWidth = params.width;
		
		// Resize size / Width 
		targetWidth = (int) (targetWidth + dx);
		
		// Keep the width between the minimum and maximum dp
		if (VIEWSIZE_MINIMUM_DP < targetWidth / getResources().getDisplayMetrics().density
				&& VIEWSIZE_MAXIMUM_DP > targetWidth / getResources().getDisplayMetrics().density) {
			params.width = targetWidth;
			params.height = (int) (params.width * VIEWSIZE_RATIO);
			setLayoutParams(params);
			
			// Clearing the saved size stops a later configuration change from restoring a size
			// from before this resize.
			mPreviousWidth = 0;
			mPreviousHeight = 0;
		}
		
		return true;
	}

	public void onResizeStart() {
		mPlayerView.onResizeStart();
	}

	public void onResizeEnd() {
		mPlayerView.onResizeEnd();
	}
	
	/**
	 * SurfaceView background color를 수동으로 설정한다
	 */
	public void setSurfaceBackground() {
		getSurfaceView().setBackgroundColor(getResources().getColor(R.color.aotBackground));
	}
	
	/**
	 * Creates the surface once, under the view's lock, with 5 dp margins on each side. It is added
	 * at child index 0 so it draws behind the player and list views. Registering mSurfaceCallback
	 * is what routes the surface's lifecycle events to the shared handler.
	 */
	private synchronized DmbAotSurfaceView getSurfaceView() {
		if (mSurfaceView == null) {
			mSurfaceView = new DmbAotSurfaceView(getContext()); 

			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			params.leftMargin = DMBUtil.getDensityPixel(getContext(), 5.0f);
			params.rightMargin = DMBUtil.getDensityPixel(getContext(), 5.0f);
			params.topMargin = DMBUtil.getDensityPixel(getContext(), 5.0f);
			params.bottomMargin = DMBUtil.getDensityPixel(getContext(), 5.0f);
			
			mSurfaceView.setLayoutParams(params);
			mSurfaceView.setBackgroundResource(R.color.aotBackground);
			addView(mSurfaceView, 0);
			
			mSurfaceView.getHolder().addCallback(mSurfaceCallback);
		}
		
		return mSurfaceView;
	}
}
