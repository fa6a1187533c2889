// Stands in for the phone's always-on-top window android.alwaysontopservice.AlwaysOnTopWindow:
// the small overlay window an AlwaysOnTopService shows, a Dialog-built window of type
// TYPE_APPLICATION_OVERLAY placed by its top left corner. Its key events and focus changes go
// to the service's hooks.
package android.alwaysontopservice;

import android.app.Dialog;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

public class AlwaysOnTopWindow extends Dialog {
	private final AlwaysOnTopService mService;

	public AlwaysOnTopWindow(AlwaysOnTopService service) {
		super(service, android.R.style.Theme_Panel);
		mService = service;
		// The window lives as long as the service: only requestHideSelf closes it.
		setCancelable(false);
		Window window = getWindow();
		window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
		// Touches outside the window reach the windows below it.
		window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		window.setGravity(Gravity.TOP | Gravity.LEFT);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (mService.dispatchKeyEvent(event)) {
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		mService.onWindowFocusChanged(hasFocus);
	}
}
