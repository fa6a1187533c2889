/*
 * Drives one popup menu window built from the select layout. That layout's id comes from addMenu,
 * and two more ids are derived from it by offsets of one and two. openMenu takes one of the three
 * ids and always shows the select layout. For the select-all and deselect-all ids it fills the
 * layout's list with the matching string array. openMenu also registers for component callbacks,
 * and these are unregistered when the popup is dismissed. While registered, an orientation change
 * closes an open menu at once. Tapping the first list item notifies the menu listener and closes
 * the menu, and menu key events go to the dialog key listener.
 */
package com.almero.app.tdmb.View;

import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.PopupWindow;

import com.almero.app.tdmb.Dialog.DMBDialog;
import com.almero.app.tdmb.R;
import com.almero.app.tdmb.Utils.DMBUtil;

public class Layout_Menu implements DMBWdgMenuWindow.IMenuKeyEventListner, ComponentCallbacks{
	private static final String TAG = "Layout_Menu";
	private static final boolean DEBUG = true;
	
	private Context mContext = null;
	/**
	 * Snapshot of the configuration taken when the menu opens. onConfigurationChanged compares
	 * against it to detect orientation changes.
	 */
	private Configuration mConfiguration = new Configuration();
	private ILayoutMenuListenr mMenuListener = null;
	
	private DMBDialog.IDMBDialogKeyListener mMenuKeyListener;
	
	/**
	 * The select-all and deselect-all ids are derived offsets, not separately added menus; callers
	 * pass one of these three values to openMenu.
	 */
	public int mSelectResId;
	public int mSelectAllResId;
	public int mDeselectAllResId;
	
	private DMBWdgMenuWindow mMenu = null;
	
	private void log(String strMSG) {
		DMBUtil.dmbLog(TAG, strMSG);
	}
	
	public Layout_Menu(Context con) {
		mContext = con;
		
		createMenu();
	}
	
	public interface ILayoutMenuListenr {
		public void onClickedCheckAllMenu();
		public void onClickedUnCheckAllMenu();
	}

	public void setMenuListenr(ILayoutMenuListenr listener) {
		mMenuListener = listener;
	}
	
	public void setMenuKeyListenr(DMBDialog.IDMBDialogKeyListener listener) {
		mMenuKeyListener = listener;
	}
	
	public boolean isOpenMenu() {
		return mMenu.isMenuDisplayed();
	}
	
	public void openMenu(int nMenuID) {
		if (DEBUG) {
			log("openMenu : " + nMenuID);
		}
		
		// Any other id throws IllegalStateException before any state changes.
		if (nMenuID != mSelectAllResId && nMenuID != mDeselectAllResId && nMenuID != mSelectResId)
			throw new IllegalStateException();

		mConfiguration.setTo(mContext.getResources().getConfiguration());
		
		mMenu.setModalAnimation(R.anim.anim_appear_menu);
		mMenu.setDismissAnimation(R.anim.anim_disapear_menu);

		// The window always shows the select layout; nMenuID only decides what initMenu puts in
		// its list.
		mMenu.setMenu(mSelectResId);
		
		// Paired with the unregister call in the dismiss listener that initMenu installs.
		mContext.registerComponentCallbacks(this);
		
		initMenu(nMenuID);
	}
	
	public void close() {
		if (DEBUG) {
			log("close");
		}
		
		if (mMenu.isMenuDisplayed()) {
			mMenu.close(mMenu.getDisplayedMenuID());
		}
	}
	
	public void closeImmediatly() {
		if (DEBUG) {
			log("closeImmediatly");
		}
		
		if (mMenu.isMenuDisplayed()) {
			mMenu.closeImmediatly(mMenu.getDisplayedMenuID());
		}
	}
	
	public View getViewByID(int nMenuID, int nResID) {
		return mMenu.getViewByID(nMenuID, nResID);
	}
	
	public void onLowMemory() {
		
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
		if (mMenu == null) {
			log("Menu is null");
			return;
		}
		
		// Only an orientation difference closes the menu; the snapshot is refreshed in every case.
		int nDiffResult = mConfiguration.diff(newConfig);
		if ((nDiffResult & ActivityInfo.CONFIG_ORIENTATION) == ActivityInfo.CONFIG_ORIENTATION
				&& mMenu.isMenuDisplayed())
		{
			mMenu.closeImmediatly(mMenu.getDisplayedMenuID());
		}
		mConfiguration.setTo(newConfig);
	}

	private boolean createMenu() {
		mMenu = new DMBWdgMenuWindow(mContext);
		if (mMenu == null) {
			log("mMenu is null");
			return false;
		}
		
		mMenu.setMenuKeyEventListenr(this);
		
		mSelectResId = mMenu.addMenu(R.layout.dmb_menu_select);
		// For example, if addMenu returns 10, select-all is 11 and deselect-all is 12.
		mSelectAllResId = mSelectResId + 1;
		mDeselectAllResId = mSelectResId + 2;

		return true;
	}
	
	private void initMenu(int nMenuID) {
		// For mSelectResId itself the list is left unchanged and only the dismiss listener is
		// installed.
		if (nMenuID == mSelectAllResId || nMenuID == mDeselectAllResId) {
			DMBWdgListView MenuItemList = (DMBWdgListView) mMenu.getViewByID(mSelectResId, android.R.id.list);
			
			// With no list view, the method returns before the dismiss listener below is
			// installed.
			if (MenuItemList == null)
				return;

			int arrayResource = -1;
			AdapterView.OnItemClickListener onItemClickListener = null;
			
			if (nMenuID == mSelectAllResId) {
				arrayResource = R.array.select_all;
				onItemClickListener = selectAllItemClickListener;
			} else if (nMenuID == mDeselectAllResId) {
				arrayResource = R.array.deselect_all;
				onItemClickListener = deselectAllItemClickListener;
			}
			
			String[] arrString = mContext.getResources().getStringArray(arrayResource);
			
			// A new adapter is built on every open, replacing the list's previous items.
			ArrayAdapter<CharSequence> menuItem = new ArrayAdapter<CharSequence>(
					mContext,
					R.layout.dmb_listitem_menu,
					R.id.menu_item
					);
			
			menuItem.addAll(arrString);
			
			MenuItemList.setAdapter(menuItem);

			MenuItemList.setFocusable(true);
			MenuItemList.setItemsCanFocus(true);
			MenuItemList.setOnItemClickListener(onItemClickListener);
		}

		mMenu.setDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				mContext.unregisterComponentCallbacks(Layout_Menu.this);
			}
		});
	}
	
	@Override
	public boolean onMenuKeyEvent(KeyEvent event) {
		
		// setMenuKeyListenr must be called before any key event arrives, or this throws
		// NullPointerException.
		return mMenuKeyListener.onDialogKeyEvent(event);
	}

	private AdapterView.OnItemClickListener deselectAllItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Only the first row reacts. setMenuListenr must have been called before, or this
			// throws NullPointerException.
			if (position == 0) {
				mMenuListener.onClickedUnCheckAllMenu();
				close();
			}
		}
	};
	
	private AdapterView.OnItemClickListener selectAllItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (position == 0) {
				mMenuListener.onClickedCheckAllMenu();
				close();
			}
		}
	};
	
}
