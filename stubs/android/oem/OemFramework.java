// Stands in for the members the phone's own framework adds to AOSP classes: Window's
// RearCallback, setRearCallback and setDoubleTabDisable, WindowManager.LayoutParams.oemFlags,
// AbsListView's setDisableRearTouchEvent and dispatchRearTouchEvent, PowerManager's
// useScreenAutoBrightnessAdjustmentFeature, IWindowManager's getHallICState, View's
// OnVoiceListListener and setOnVoiceListListener, DevicePolicyManager's setTouchMode and
// Camera's isRunning. An instance member takes its object as the first argument. What is handed
// in is kept, so a test can play the phone's rear touch pad, voice engine and cover.
package android.oem;

import android.app.admin.DevicePolicyManager;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.view.IWindowManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

public class OemFramework {
	// Window.RearCallback: the rear touch pad's gestures.
	public interface RearCallback {
		boolean onTouchUp(MotionEvent event);
		boolean onTouchDown(MotionEvent event);
		boolean onScratchEvent(MotionEvent e1, MotionEvent e2);
		boolean onRearTouchEvent(MotionEvent event);
		void onLongPressWithGyroscope(MotionEvent event);
		void onLongPress(MotionEvent event);
		boolean onFlingUp(MotionEvent e1, MotionEvent e2, float velX);
		boolean onFlingDown(MotionEvent e1, MotionEvent e2, float velX);
		boolean onFlingLeft(MotionEvent e1, MotionEvent e2, float velX);
		boolean onFlingRight(MotionEvent e1, MotionEvent e2, float velX);
		boolean onDoubleTap(MotionEvent event);
	}

	// View.OnVoiceListListener: the voice engine hands the recognised words to it.
	public interface OnVoiceListListener {
		boolean onVoiceList(View v, ArrayList<String> command);
	}

	private static final Map<Window, RearCallback> sRearCallbacks = new WeakHashMap<Window, RearCallback>();
	private static final Map<WindowManager.LayoutParams, Integer> sOemFlags = new WeakHashMap<WindowManager.LayoutParams, Integer>();
	private static final Map<AbsListView, Boolean> sRearTouchDisabled = new WeakHashMap<AbsListView, Boolean>();
	private static final Map<View, OnVoiceListListener> sVoiceListeners = new WeakHashMap<View, OnVoiceListListener>();
	private static int sHallICState = 1;

	// Window.setRearCallback
	public static synchronized void setRearCallback(Window window, RearCallback callback) {
		sRearCallbacks.put(window, callback);
	}

	public static synchronized RearCallback getRearCallback(Window window) {
		return sRearCallbacks.get(window);
	}

	// Window.setDoubleTabDisable: no double tap reaches the window here, so there is nothing to disable.
	public static void setDoubleTabDisable(Window window, boolean disable) {
	}

	// WindowManager.LayoutParams.oemFlags
	public static synchronized int getOemFlags(WindowManager.LayoutParams params) {
		Integer flags = sOemFlags.get(params);
		return flags != null ? flags : 0;
	}

	public static synchronized void setOemFlags(WindowManager.LayoutParams params, int flags) {
		sOemFlags.put(params, flags);
	}

	// AbsListView.setDisableRearTouchEvent
	public static synchronized void setDisableRearTouchEvent(AbsListView list, boolean disable) {
		sRearTouchDisabled.put(list, disable);
	}

	// AbsListView.dispatchRearTouchEvent: a rear touch moves the list as a touch on it would,
	// unless rear touch is disabled on it.
	public static boolean dispatchRearTouchEvent(AbsListView list, MotionEvent event) {
		synchronized (OemFramework.class) {
			if (Boolean.TRUE.equals(sRearTouchDisabled.get(list)))
				return false;
		}
		return list.dispatchTouchEvent(event);
	}

	// PowerManager.useScreenAutoBrightnessAdjustmentFeature
	public static boolean useScreenAutoBrightnessAdjustmentFeature() {
		return SystemProperties.getBoolean("persist.power.useautobrightadj", false);
	}

	// IWindowManager.getHallICState: 1 while the cover is open.
	public static synchronized int getHallICState(IWindowManager wm) throws RemoteException {
		// The wm argument is ignored here. The result is the value last given to setHallICState,
		// or 1 until then, whereas the real IWindowManager call asks the window manager service.
		return sHallICState;
	}

	public static synchronized void setHallICState(int state) {
		sHallICState = state;
	}

	// View.setOnVoiceListListener
	public static synchronized void setOnVoiceListListener(View v, OnVoiceListListener l) {
		sVoiceListeners.put(v, l);
	}

	public static synchronized OnVoiceListListener getOnVoiceListListener(View v) {
		return sVoiceListeners.get(v);
	}

	// DevicePolicyManager.setTouchMode: there is no touch controller here to switch.
	public static void setTouchMode(DevicePolicyManager dpm, int type, int mode) {
	}

	// Camera.isRunning: no camera runs here.
	public static class Camera {
		public static int isRunning() {
			return 0;
		}
	}
}
