/*
 * Manages full-screen popup menus built from layout resources: addMenu registers a layout under a
 * sequential menu ID, setMenu shows one in a focusable PopupWindow, and close or closeImmediatly
 * takes it down. Only one popup exists at a time, held in mPopupWindow. Key events reach the inner
 * DMBPop_BGLayout, which offers them to the registered listener first and closes the menu when
 * Menu, Back or Delete is released. When a dismiss animation is set, close plays it, and this
 * class, as its AnimationListener, finishes the close in onAnimationEnd.
 */
package com.almero.app.tdmb.View;

import android.content.Context;
import android.content.res.Resources;
import android.media.AudioManager;
import android.oem.OemFramework;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.almero.app.tdmb.Utils.DMBUtil;

public class DMBWdgMenuWindow implements Animation.AnimationListener {
	/**
	 * Sees each key event that reaches the popup's background layout before it is handled there;
	 * returning true consumes it, so Menu, Back and Delete no longer close the menu.
	 */
	public interface IMenuKeyEventListner {
		public boolean onMenuKeyEvent(KeyEvent event);
	}
	
	private static final String TAG = "DMBWdgMenuWindow";
	private static final boolean DEBUG = true;
	
	private PopupWindow mPopupWindow;
	private SparseIntArray mViewResourceIdMap;
	/**
	 * Maps each menu ID to the view currently inflated for it; setMenu replaces the entry with a
	 * fresh inflation.
	 */
	private SparseArray<View> mViewMap;
	private IMenuKeyEventListner mKeyListener;
	private Context mContext;
	private Animation mModalAnimation;
	private Animation mDismissAnimation;
	/**
	 * Set by each setMenu and not reset on close, so it keeps the last shown ID afterwards.
	 */
	private int mOpenedMenuID;
	/**
	 * True while the dismiss animation plays; a second close during that time skips the animation.
	 */
	private boolean mIsRunAnimation;
	
	public DMBWdgMenuWindow(Context contexet) {
		
		mContext = contexet;
		initMenu();
	}

	public void setMenuKeyEventListenr(IMenuKeyEventListner l) {
		mKeyListener = l;
	}

	/**
	 * The new ID equals the number of menus already registered, so IDs run 0, 1, 2 in call order.
	 * Returns -1, registering nothing, when inflation yields no view.
	 */
	public int addMenu(int nMenuResID) {
		final View BgLayout = getLayout(nMenuResID);

		int nMenuID = -1;
		if( BgLayout != null ) {
			nMenuID = mViewResourceIdMap.size();

			mViewMap.put(nMenuID, BgLayout);
			mViewResourceIdMap.put(nMenuID, nMenuResID);
		}

		return nMenuID;
	}

	public void setMenu(int nMenuID) {
		log("setMenu : "+nMenuID);
		
		// A negative ID, or a popup already showing, makes this a no-op, so the current menu must
		// be closed before another is shown.
		if( nMenuID < 0 || mPopupWindow != null ) {
			return;
		}
		
		if( mViewResourceIdMap.size() == 0 ) {
			throw new NullPointerException();
		}

		if( mViewResourceIdMap.size() < nMenuID ) {
			throw new IllegalStateException();
		}

		mOpenedMenuID = nMenuID;

		final FrameLayout.LayoutParams LP = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

		mPopupWindow = new PopupWindow(mContext);

		final DMBPop_BGLayout BGLayout = new DMBPop_BGLayout(mContext);
		// The layout is inflated again on every show, so views fetched with getViewByID before
		// this call belong to the earlier inflation and are not the ones displayed.
		final View CurrentMenuView = getLayout(mViewResourceIdMap.get(nMenuID));
		mViewMap.put(nMenuID, CurrentMenuView);
		// The view was inflated with no parent, so its XML root layout params were not applied;
		// the explicit MATCH_PARENT params make it fill the background layout.
		BGLayout.addView(CurrentMenuView,LP);

		mPopupWindow.setBackgroundDrawable(null);
		mPopupWindow.setFocusable(true);
		mPopupWindow.setOutsideTouchable(false);
		mPopupWindow.setContentView(BGLayout);
		mPopupWindow.setWindowLayoutMode(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
		mPopupWindow.showAtLocation(BGLayout, Gravity.CENTER_HORIZONTAL, 0, 0);
		
		if(mModalAnimation != null) {
			if (mViewMap != null) {
				View vMenu = mViewMap.get(nMenuID);
				if (vMenu != null) {
					// The opening animation runs on the menu's android.R.id.list child when it has
					// one, otherwise on the whole menu view; close and closeImmediatly pick the
					// same target.
					View animView = vMenu.findViewById(android.R.id.list);

					if (animView != null) {
						animView.clearAnimation();
						animView.startAnimation(mModalAnimation);
					} else {
						vMenu.clearAnimation();
						vMenu.startAnimation(mModalAnimation);
					}
				}
			}
		}
				
		// If an id named menu_outside exists and the menu contains a view with it, tapping that
		// view closes the menu silently.
		int nOutsideID = getResIDByName("menu_outside");
		if( nOutsideID != -1 ) {
			View putSideView = getViewByID(nMenuID, nOutsideID);
			if( putSideView != null ) {
				putSideView.setSoundEffectsEnabled(false);
				putSideView.setOnClickListener(new View.OnClickListener() {						
					@Override
					public void onClick(View v) {
						close(mOpenedMenuID);
					}
				});
			}
		}
				
		WindowManager mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);		
		// PopupWindow adds BGLayout, or the decor view it wraps BGLayout in, to the window. The
		// root's params are therefore the window's params, and they only exist after showAtLocation.
		View popupRoot = BGLayout.getRootView();
		WindowManager.LayoutParams p = (WindowManager.LayoutParams) popupRoot.getLayoutParams();			
		log("Window Manager" + p);
		if (p != null) {
			// ORs the value 2 into the window's OEM flags, keeping any flags already set, then
			// pushes the changed params to the window manager.
			OemFramework.setOemFlags(p, OemFramework.getOemFlags(p) | 2);
			mWindowManager.updateViewLayout(popupRoot, p);		
		}
        
	}

	/**
	 * Acts on the current popup, so it must follow setMenu; before that, or after a close, the
	 * call is only logged.
	 */
	public void setDismissListener(PopupWindow.OnDismissListener listener) {
		if( mPopupWindow == null ) {
			log("setDismissListener mPopupWindow is null");
		} else {
			mPopupWindow.setOnDismissListener(listener);
		}
	}

	public int getDisplayedMenuID() {

		return mOpenedMenuID;
	}

	public boolean isMenuDisplayed() {
		return (mPopupWindow == null)?false:true;
	}

	
	/**
	 * Detaching the menu view and clearing mPopupWindow lets setMenu show a menu again. With no
	 * popup showing, it only logs.
	 */
	public void closeImmediatly(int nMenuID) {
		log("closeImmediatly : "+nMenuID);
		if( mPopupWindow == null ) {
			log("mPopupWindow is null");
			return ;
		}
		
		mIsRunAnimation = false;
		View vMenu = mViewMap.get(nMenuID);
		if (vMenu != null) {
			View animView = vMenu.findViewById(android.R.id.list);

			if (animView != null) {
				animView.clearAnimation();
			} else {
				vMenu.clearAnimation();
			}
		}
		View popContents = mPopupWindow.getContentView();
		if( popContents != null && popContents instanceof ViewGroup ) {
			((ViewGroup)popContents).removeAllViews();
		}
		mPopupWindow.dismiss();
		mPopupWindow = null;		
	}

	/**
	 * The first call starts the dismiss animation and onAnimationEnd completes the close; a call
	 * while that animation still runs, or any call with no dismiss animation set, closes at once.
	 */
	public void close(int nMenuID) {
		log("close : "+nMenuID);
		if (mDismissAnimation != null) {
			if (mIsRunAnimation) {
				log("mIsRunAnimation");
				closeImmediatly(nMenuID);
			} else {
				if (mViewMap != null) {
					View vMenu = mViewMap.get(nMenuID);
					if (vMenu != null) {
						View animView = vMenu.findViewById(android.R.id.list);
						mIsRunAnimation = true;
						if (animView != null) {
							animView.clearAnimation();
							animView.startAnimation(mDismissAnimation);
						} else {
							vMenu.clearAnimation();
							vMenu.startAnimation(mDismissAnimation);
						}
					}
				}
				mDismissAnimation.setAnimationListener(this);
			}
		} else {
			closeImmediatly(nMenuID);
		}
	}

	public void setModalAnimation(int animationId) {
		mModalAnimation = AnimationUtils.loadAnimation(mContext,
				animationId);
	}

	public void setDismissAnimation(int animationId) {
		mDismissAnimation = AnimationUtils.loadAnimation(mContext,
				animationId);
	}
	
	private void initMenu() {
		mViewResourceIdMap = new SparseIntArray();
		mViewMap = new SparseArray<View>();
	}


	private View getLayout(int nResID) {
		LayoutInflater LI = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View vContetnts = null;

		if( LI != null ) {
			vContetnts = LI.inflate(nResID, null);
			if( vContetnts == null ) {
				vContetnts = null;
			}
		}

		return vContetnts;		
	}

	/**
	 * The menu's root view is returned when its own id matches; otherwise its descendants are
	 * searched. Throws NullPointerException when no menu is registered and IllegalStateException
	 * when nMenuID is greater than the number registered.
	 */
	public View getViewByID(int nMenuID, int id) {
		if( mViewResourceIdMap.size() == 0 ) {
			throw new NullPointerException();
		}

		if( mViewResourceIdMap.size() < nMenuID ) {
			throw new IllegalStateException();
		}

		View vMenu = null;
		if( mViewMap != null ) {
			vMenu = mViewMap.get(nMenuID);
			if( vMenu != null ) {
				if( vMenu instanceof ViewGroup ) {
					if( vMenu.getId() != id ) {
						vMenu = getViewByID(vMenu, id);
					}
				} else {
					vMenu = getViewByID(vMenu, id);
				}
			}
		}

		return vMenu;		
	}


	
	
	/**
	 * getIdentifier returns 0 when no such id exists, which this maps to -1.
	 */
	private int getResIDByName(String strName) {
		final Resources rscs = mContext.getResources();
		if( rscs != null ) {
			final int nID = rscs.getIdentifier(strName, "id", mContext.getPackageName());
			if( nID != 0 ) {
				return nID;
			}
		}

		return -1;
	}

	/**
	 * Depth-first search in child order returning the first match; a nested ViewGroup is checked
	 * before its children, and a non-group root matches only itself.
	 */
	public View getViewByID(View RootView, int id) {
		if( RootView instanceof ViewGroup ) {
			for( int i = 0; i < ((ViewGroup)RootView).getChildCount(); i++ ) {
				View v = ((ViewGroup)RootView).getChildAt(i);
				if( v instanceof ViewGroup ) {
					if( v.getId() == id ) {
						return v;
					} else {
						v = getViewByID(v, id);
						if( v != null ) {
							return v;
						}
					}
				} else {
					if( v.getId() == id ) {
						return v;
					}
				}
			}
		} else {
			return (RootView.getId() == id)?RootView:null; 
		}

		return null;
	}

	
	private void log(String strMSG) {
		if( DEBUG ) {
			DMBUtil.dmbLog(TAG,strMSG);
		}
	}
	
	
	class DMBPop_BGLayout extends FrameLayout {
		AudioManager audioMng;
		public DMBPop_BGLayout(Context context) {
			super(context);
			audioMng = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		}
		
		
		@Override
		public boolean dispatchKeyEvent(KeyEvent event) {
			if( mKeyListener != null ) {
				if( mKeyListener.onMenuKeyEvent(event) ) {
					return true;
				}
			}

			// Only releases close the menu; the matching press falls through to super, and the
			// release is consumed here.
			if( event.getAction() == KeyEvent.ACTION_UP ) {
				switch(event.getKeyCode()) {
				case KeyEvent.KEYCODE_MENU:
				case KeyEvent.KEYCODE_BACK:
				case KeyEvent.KEYCODE_DEL:
					close(mOpenedMenuID);
					return true;

				}
			}

			
			return super.dispatchKeyEvent(event);
			
		}

	}








	/**
	 * Closes only when the finished animation is the dismiss one, using the last shown menu ID;
	 * the running flag is cleared in every case.
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
		log("onAnimationEnd : "+animation);
		if(mDismissAnimation.equals(animation)) {
			log("onAnimationEnd [mDismissAnimation]");
			closeImmediatly(mOpenedMenuID);
		}
		mIsRunAnimation = false;
	}


	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}


	@Override
	public void onAnimationStart(Animation animation) {
		log("onAnimationStart : " + animation);
		mIsRunAnimation = true;
	}
	
}
