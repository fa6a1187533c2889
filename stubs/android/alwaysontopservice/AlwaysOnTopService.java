// Stands in for the phone's always-on-top service base android.alwaysontopservice.AlwaysOnTopService:
// a Service that shows a small window (an AlwaysOnTopWindow) holding a title bar (title, action,
// mini mode and close buttons, and the subclass's extra title view) above the subclass's content
// view. onCreate builds the window; then, posted to the main thread, onCreateAlwaysOnView,
// onCreateTitleBarExView, the window is shown and onWindowShown. A drag through getMoveListener()
// moves the window; the close button calls requestHideSelf, which closes the window and stops
// the service. Nothing else runs on this host, so isCameraRunning() is 0 and isMediaRunning false.
package android.alwaysontopservice;

import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AlwaysOnTopService extends Service {
	private AlwaysOnTopWindow mWindow;
	private LinearLayout mAlwaysOnTopBG;
	private LinearLayout mTitleBar;
	private TextView mTitleView;
	private ImageButton mActionBtn;
	private ImageButton mMiniModeBtn;
	private ImageButton mCloseBtn;
	private boolean mShown = false;
	private boolean mMoveVisibleWindow = true;
	private boolean mPositionFixing = false;

	// Moves the window by the drag. While the position is fixed the drag is not counted. When
	// the visible window is not to follow the drag, the window moves once, where the drag ends.
	private final View.OnTouchListener mMoveListener = new View.OnTouchListener() {
		private float mLastX;
		private float mLastY;
		private float mMoveX;
		private float mMoveY;

		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					WindowManager.LayoutParams lp = mWindow.getWindow().getAttributes();
					mMoveX = lp.x;
					mMoveY = lp.y;
					mLastX = event.getRawX();
					mLastY = event.getRawY();
					OnTitleMoveStart();
					break;
				case MotionEvent.ACTION_MOVE:
					drag(event);
					if (mMoveVisibleWindow) {
						moveWindow();
					}
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					drag(event);
					moveWindow();
					OnTitleMoveStop();
					break;
			}
			return true;
		}

		private void drag(MotionEvent event) {
			if (!mPositionFixing) {
				mMoveX += event.getRawX() - mLastX;
				mMoveY += event.getRawY() - mLastY;
			}
			mLastX = event.getRawX();
			mLastY = event.getRawY();
		}

		private void moveWindow() {
			WindowManager.LayoutParams lp = mWindow.getWindow().getAttributes();
			lp.x = (int) mMoveX;
			lp.y = (int) mMoveY;
			mWindow.getWindow().setAttributes(lp);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mWindow = new AlwaysOnTopWindow(this);

		mAlwaysOnTopBG = new LinearLayout(this);
		mAlwaysOnTopBG.setOrientation(LinearLayout.VERTICAL);

		mTitleBar = new LinearLayout(this);
		mTitleBar.setOrientation(LinearLayout.HORIZONTAL);
		mTitleBar.setGravity(Gravity.CENTER_VERTICAL);
		mTitleBar.setOnTouchListener(mMoveListener);
		mTitleView = new TextView(this);
		mTitleBar.addView(mTitleView, new LinearLayout.LayoutParams(0,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
		mActionBtn = new ImageButton(this);
		mTitleBar.addView(mActionBtn, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mMiniModeBtn = new ImageButton(this);
		mTitleBar.addView(mMiniModeBtn, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mCloseBtn = new ImageButton(this);
		mCloseBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				requestHideSelf();
			}
		});
		mTitleBar.addView(mCloseBtn, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mAlwaysOnTopBG.addView(mTitleBar, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mWindow.setContentView(mAlwaysOnTopBG);

		// The subclass's onCreate finishes before its views are asked for.
		new Handler(getMainLooper()).post(new Runnable() {
			public void run() {
				View content = onCreateAlwaysOnView();
				if (content != null) {
					mAlwaysOnTopBG.addView(content);
				}
				View titleBarEx = onCreateTitleBarExView();
				if (titleBarEx != null) {
					mTitleBar.addView(titleBarEx, mTitleBar.indexOfChild(mCloseBtn));
				}
				mWindow.show();
				mShown = true;
				onWindowShown();
			}
		});
	}

	@Override
	public void onDestroy() {
		mWindow.dismiss();
		mShown = false;
		super.onDestroy();
	}

	public View onCreateAlwaysOnView() {
		return null;
	}

	public View onCreateTitleBarExView() {
		return null;
	}

	public void onWindowShown() {
	}

	public void onWindowFocusChanged(boolean hasFocus) {
	}

	public void OnSaveState() {
	}

	public void OnRestoreState() {
	}

	public void OnTitleMoveStart() {
	}

	public void OnTitleMoveStop() {
	}

	public void OnMediaState(int type, int state) {
	}

	public boolean dispatchKeyEvent(KeyEvent event) {
		return false;
	}

	public Dialog getWindow() {
		return mWindow;
	}

	public LayoutInflater getLayoutInflater() {
		return LayoutInflater.from(this);
	}

	// The view gets the layout parameters its layout asks for inside the window.
	public View getLayoutInflater(int layoutId) {
		return getLayoutInflater().inflate(layoutId, mAlwaysOnTopBG, false);
	}

	public View.OnTouchListener getMoveListener() {
		return mMoveListener;
	}

	public void setMoveVisibleWindow(boolean moveVisibleWindow) {
		mMoveVisibleWindow = moveVisibleWindow;
	}

	public void setPositionFixing(boolean positionFixing) {
		mPositionFixing = positionFixing;
	}

	// The state is saved when the window hides and restored when it shows again.
	public void hideWindow() {
		OnSaveState();
		mWindow.hide();
		mShown = false;
	}

	// true shows the window again, false hides it.
	public void showWindow(boolean show) {
		if (!show) {
			hideWindow();
			return;
		}
		OnRestoreState();
		mWindow.show();
		mShown = true;
		onWindowShown();
	}

	public void requestHideSelf() {
		mWindow.dismiss();
		mShown = false;
		stopSelf();
	}

	public boolean isAlwaysOnViewShown() {
		return mShown;
	}

	public boolean isMediaRunning(int type) {
		return false;
	}

	public int isCameraRunning() {
		return 0;
	}

	public View getAlwaysOnTopBG() {
		return mAlwaysOnTopBG;
	}

	public View getTitleBar() {
		return mTitleBar;
	}

	public View getTitleView() {
		return mTitleView;
	}

	public View getActionBtn() {
		return mActionBtn;
	}

	public View getCloseBtn() {
		return mCloseBtn;
	}

	public void setActionBtnVisibility(int visibility) {
		mActionBtn.setVisibility(visibility);
	}

	public void setActionBtnOnClickListener(View.OnClickListener listener) {
		mActionBtn.setOnClickListener(listener);
	}

	public void setMiniModeBtnVisibility(int visibility) {
		mMiniModeBtn.setVisibility(visibility);
	}

	public void setTitleText(CharSequence text) {
		mTitleView.setText(text);
	}
}
