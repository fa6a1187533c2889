/*
 * Lists DMBContent entries either as section header rows (capture or record) or as file rows with
 * a name, a thumbnail and, in multiple-choice mode, a checkbox. getView picks a layout through
 * createView and inflates a new one when a recycled view is of the other kind. Checked states live
 * in a boolean array sized by setListCheckItem, read by getCheckedState and changed by the
 * setChecked overloads, which ignore section rows and can notify a DMBMultiCheckFileListener. The
 * checkbox takes no clicks itself; key presses on it toggle the stored state, and setChoiceMode
 * must be called before rows are redrawn to switch modes.
 */
package com.almero.app.tdmb.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.almero.app.tdmb.DataType.DMBContent;
import com.almero.app.tdmb.R;
import com.almero.app.tdmb.Utils.DMBMultiCheckFileListener;
import com.almero.app.tdmb.Utils.DMBUtil;

import java.io.File;
import java.util.List;

public class DMBContentsAdapter extends ArrayAdapter<DMBContent> {
	
	private Context mContext;
	/**
	 * Indexed by list position; stays null until setListCheckItem gets a positive count, and
	 * readers guard against null or empty but not against a position past its length.
	 */
	private boolean[] mIsMultiCheckedItems;
	/**
	 * A positive value replaces the default content row layout; createView also compares it with
	 * the channel-file-list layout to pick the dialog section header.
	 */
	private int mResID;
	private int mChoiceMode = ListView.CHOICE_MODE_SINGLE; // listView Choice item mode.  
	private DMBMultiCheckFileListener mCheckStateListener;
	
	public DMBContentsAdapter(Context context, int nResID, List<DMBContent> objects) {
		super(context, 0, objects);
		
		mContext = context;
		mResID = nResID;
	}
	
	public DMBContentsAdapter(Context context, List<DMBContent> objects) {
		super(context, 0, objects);
		
		mContext = context;
	}
	
	public void setChoiceMode(int nChoiceMode){
		mChoiceMode = nChoiceMode;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View retView = convertView;
		
		DMBContent content = getItem(position);
		
		// file types 0 (capture) and 2 (record) are section headers
		boolean isSection = (content.getFileType() == DMBContent.SECTION_CAPTURE
						  || content.getFileType() == DMBContent.SECTION_RECORD)
						  ? true : false;
		
		if(retView == null) {
			retView = createView(parent, isSection);
		}
		
		// The check treats R.id.contentitem as present in content layouts and absent in section
		// layouts, so a section view recycled into a file row, for example, fails the test and is
		// inflated anew.
		LinearLayout rootLayout = (LinearLayout) retView.findViewById(R.id.contentitem);
		if((isSection && rootLayout != null)
			|| (!isSection && rootLayout == null)) {
			retView = createView(parent, isSection);
			rootLayout = (LinearLayout) retView.findViewById(R.id.contentitem);
		}
		
		TextView tvFileName = (TextView) retView.findViewById(R.id.file_name);
		FrameLayout checkboxLayout = (FrameLayout) retView.findViewById(R.id.checkbox_layout);
		if(isSection) {
			TextView sectionName = (TextView) retView.findViewById(R.id.section_name);
			sectionName.setText( 
					content.getFileType() == DMBContent.SECTION_CAPTURE ?
							R.string.tkn_section_capture : R.string.tkn_section_record
							);
			
			// Header rows are made non-clickable and non-focusable, and isEnabled also reports
			// them as disabled, so the list does not treat them as items.
			retView.setClickable(false);
			retView.setFocusable(false);
			retView.setSelected(false);
			retView.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return false;
				}
			});
		}
		else {
			
			// Custom layouts may name the text view ch_name; the checkbox and text-color setup
			// below runs only when the view found is file_name.
			if(tvFileName == null) {
				tvFileName = (TextView) retView.findViewById(R.id.ch_name);
			}
			
			if(tvFileName.getId() == R.id.file_name) {
				
				if(mChoiceMode == ListView.CHOICE_MODE_MULTIPLE) {
					
					if(checkboxLayout != null) {
						checkboxLayout.setVisibility(View.VISIBLE);
						// The checkbox does not take clicks itself; row clicks and the key
						// listener from setCheckBox change the stored state instead.
						retView.findViewById(R.id.checkbox_view).setClickable(false);
					}
					
					tvFileName.setTextColor(Color.WHITE);
					setCheckBox(mContext, (CheckBox) retView.findViewById(R.id.checkbox_view), position);
				} else {
					if(checkboxLayout != null) {
						checkboxLayout.setVisibility(View.GONE);
					}
					
					tvFileName.setTextColor(mContext.getResources().getColorStateList(R.drawable.dmb_list_item_text_color));
				}
			}
			setViewText(tvFileName, content.getDisplayName(), content.getFileType());
			
			ImageView ivPlayState = (ImageView) retView.findViewById(R.id.play_state);
			ImageView ivFileThumbnail = (ImageView)retView.findViewById(R.id.file_thumb);
			if(ivPlayState != null && ivFileThumbnail != null) {
		        BitmapFactory.Options options = new BitmapFactory.Options();
		        // Decodes at half width and height, so a 640x480 thumbnail loads as 320x240, a
		        // quarter of the pixels.
		        options.inSampleSize = 2;
		        String strThumbFileName = null;
		        boolean useDefaultScreen = false;
				int nPlayStateVisibility = View.INVISIBLE;
				
				switch(content.getFileType()) {
				case DMBContent.FILETYPE_VIDEO : { // video with thumbnail
					strThumbFileName = DMBUtil.getThumbnailFullPath(mContext, 
							content.getFileName());
					// Without a saved thumbnail file the video row falls back to the default image
					// but still shows the play icon.
					if(!new File(strThumbFileName).isFile()){
						useDefaultScreen = true;
					}
					nPlayStateVisibility = View.VISIBLE;
					break;
				}
				case DMBContent.FILETYPE_AUDIO : { // video with default thumbnail
					useDefaultScreen = true;
					nPlayStateVisibility = View.VISIBLE;
					break;
				}
				case DMBContent.FILETYPE_IMAGE : { // image
					strThumbFileName = DMBUtil.getFileFullPath(mContext, 
							content.getFileName());
					break;
				}
				default : {
					
						nPlayStateVisibility = View.INVISIBLE;
					}
				}
				
				ivPlayState.setVisibility(nPlayStateVisibility);
				
				// Image rows decode the file itself; audio rows, videos without a thumbnail and
				// unknown types either set useDefaultScreen or leave strThumbFileName null, so
				// they get the default picture.
				if(!useDefaultScreen && strThumbFileName != null && !TextUtils.isEmpty(strThumbFileName)) {
					Bitmap thumbnailBMP = BitmapFactory.decodeFile(strThumbFileName, options);
					ivFileThumbnail.setImageBitmap(thumbnailBMP);
				} else {
					ivFileThumbnail.setImageResource(R.drawable.list_thumbnail_default);
				}
			}
		}
		
		return retView;
	}
	
	
	
	@Override
	public boolean isEnabled(int position) {
		
		DMBContent content = getItem(position);
		// Section rows report as disabled so the ListView neither selects nor clicks them.
		if(content != null && content.isSection()) 
			return false;
		else
			return super.isEnabled(position);
	}
	
	public void setViewText(TextView v, String text, int nFileType) {
		
		if(v != null) {
			v.setText(text);
		}
	}
	
	public boolean getCheckedState(int position) {
		// Returns false until setListCheckItem has allocated the array.
		return mIsMultiCheckedItems != null && mIsMultiCheckedItems.length > 0? 
				mIsMultiCheckedItems[position] : false;
	}
	
	/**
	 * Toggles the stored state of a file row; with needNotify true the listener receives the new
	 * value, otherwise the change is silent. Section rows and an unallocated array are ignored.
	 */
	public void setChecked(int position, boolean needNotify) {
		DMBContent content = getItem(position);
		
		if(content == null || content.isSection()) return;
		
		if(mIsMultiCheckedItems != null && mIsMultiCheckedItems.length > 0) {
//			Forcus.checked state 변경이 아닌 아이템 클릭이면 CheckBox상태를 토글과 같이 변경해줌.
			if(needNotify) {
				mIsMultiCheckedItems[position] = !mIsMultiCheckedItems[position];
				
				if(mCheckStateListener != null) {
					mCheckStateListener.onChangedCheckState(position, mIsMultiCheckedItems[position]);
				}
			} else {
				mIsMultiCheckedItems[position] = !mIsMultiCheckedItems[position];
			}
		}
	}
	
	/**
	 * Sets an explicit state instead of toggling, with the same section, allocation and
	 * notification rules as the two-argument overload.
	 */
	public void setChecked(int position, boolean checkState, boolean needNotify) {
		DMBContent content = getItem(position);
		
		if(content == null || content.isSection()) return;
		
		if(mIsMultiCheckedItems != null && mIsMultiCheckedItems.length > 0) {
			if(needNotify) {
				mIsMultiCheckedItems[position] = checkState;
				
				if(mCheckStateListener != null) {
					mCheckStateListener.onChangedCheckState(position, mIsMultiCheckedItems[position]);
				}
			} else {
				mIsMultiCheckedItems[position] = checkState;
			}
		}
	}
	
	public void setListCheckItem(int nListCount){
		// A zero or negative count keeps the previous array, or null, so states from an earlier
		// list survive.
		if(nListCount > 0) mIsMultiCheckedItems = new boolean[nListCount];
	}
	
	public void setOnChangedCheckStateListener(DMBMultiCheckFileListener l){
		mCheckStateListener = l;
	}
	
	private void setCheckBox(Context context, CheckBox view, final int nPos){
		
		// The listener is replaced on every bind because nPos is captured and checkbox views are
		// recycled across positions.
		view.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				
				boolean bConsumed = true;
				
				switch(keyCode) { 
					// Enter toggles on key-up and shows the pressed look on key-down; the key is
					// consumed for every action.
					case KeyEvent.KEYCODE_ENTER: {
						if(event.getAction() == KeyEvent.ACTION_UP ) {
							
							setChecked(nPos, !getCheckedState(nPos), true);
						} else if(event.getAction() == KeyEvent.ACTION_DOWN) {
							v.setPressed(true);
						}
						
						break;
					}
					
					// Center toggles on key-up but returns false, so the event is not consumed
					// here and keeps propagating.
					case KeyEvent.KEYCODE_DPAD_CENTER: {
						if(event.getAction() == KeyEvent.ACTION_UP ) {
							setChecked(nPos, !getCheckedState(nPos), true);
						}
						bConsumed = false;
						break;
					}
					
					default: {
						bConsumed = false;
					}
				}
				
				return bConsumed; 
			}
		});
		
		// Syncs the recycled checkbox with the stored state; without the array it keeps whatever
		// state it last had.
		if(mIsMultiCheckedItems != null && mIsMultiCheckedItems.length > 0) {
			view.setChecked(mIsMultiCheckedItems[nPos]);
		}
	}
	
	private View createView(ViewGroup parent, boolean isSection) {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
		// Section rows use the dialog header when mResID is the channel-file-list layout and the
		// standard header otherwise; file rows use mResID if positive, else the default content
		// layout.
		return inflater.inflate(isSection ?
									(mResID == R.layout.dmb_listitem_chfillist ?
											R.layout.dmb_listitem_dialog_section :
											R.layout.dmb_listitem_section) :
									(mResID > 0 ?
											mResID :
											R.layout.dmb_listitem_content),
									parent,
									false);
	}
	
}
