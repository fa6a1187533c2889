/*
 * Holds a snapshot of the TDMB screen state and flattens it into a Parcel so it can be rebuilt
 * later. The snapshot covers the playing channel, view state, local player state, position and
 * file name, last tab, delete mode with its checked items, which dialogs are open, and the screen
 * hold. Setters fill it field by field, keeping booleans as 0 or 1 ints. writeToParcel and the
 * Parcel constructor move the fields in one fixed order, and the getters turn the ints back into
 * booleans or a fresh DMBLocalPlayInfo.
 */
package com.almero.app.tdmb.DataType;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseBooleanArray;

import com.almero.app.tdmb.Utils.DMBUtil;
import com.almero.app.tdmb.View.DMBFrameLayout;

public class DMBStateData implements Parcelable {
	
	/**
	 * These defaults (channel -1, view VIEWSTATE_NONE, other ints 0, empty file name) only apply
	 * to the no-argument constructor; the Parcel constructor overwrites every field.
	 */
	private int mPlayChannelID 	            		= -1;	// playing service ID
	private int mViewState							= DMBFrameLayout.VIEWSTATE_NONE; // none state
	private int mLocalPlayState;							// LocalPlay Player State
	private int mLastTabIndex;								// View, Edit Mode
	/**
	 * Flags from here on are ints so they can go through writeInt; setters store 1 for true and 0
	 * for false, and the getters treat any nonzero value as true.
	 */
	private int mIsDelMode;									// Delete Mode View
	private SparseBooleanArray mCheckedItems        = null;	// checked delete List
	private int mIsOpenDelDialog;							// DMBDialogDelete state open
	private int mIsOpenConfigDialog;						// DMBDialogConfig state open
	private int mIsOpenAutoCloseDialog;						// DMBDialogAutoClose state open
	private int mIsHold;									// Screen Lock State
	private int mIsLocalPlayHasThumb;						// LocalPlayer has thumbnail
	private int mLocalPlayTotalTime;						// local player total time
	private int mLocalPlayTime;								// local player play time
	private String mLocalPlayFileName	= "";
	
	/**
	 * Android uses this static CREATOR to rebuild instances from a Parcel; it only delegates to
	 * the Parcel constructor.
	 */
	public static final Parcelable.Creator<DMBStateData> CREATOR
			= new Parcelable.Creator<DMBStateData>() {
		public DMBStateData createFromParcel(Parcel in) {
			DMBUtil.dmbLog("PARCEL", "createFromParcel");
			return new DMBStateData(in);
		}

		public DMBStateData[] newArray(int size) {
			return new DMBStateData[size];
		}
	};
	
	public DMBStateData(){
		super();
	}
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them, so adding, removing or moving a
	 * field on one side without the other shifts every later value. A null checked-item array
	 * written on the other side comes back as null.
	 */
	public DMBStateData(Parcel in) {
		DMBUtil.dmbLog("PARCEL", "TDMBStateData read parcel");	
		mPlayChannelID 			= in.readInt();
		mViewState 				= in.readInt();
		mLocalPlayState 		= in.readInt();
		mLastTabIndex 			= in.readInt();
		mIsDelMode 			    = in.readInt();
		mCheckedItems			= in.readSparseBooleanArray();
		mIsOpenDelDialog        = in.readInt();
		mIsOpenConfigDialog     = in.readInt();
		mIsOpenAutoCloseDialog  = in.readInt();
		mIsHold 	 			= in.readInt();
		mIsLocalPlayHasThumb	= in.readInt();
		mLocalPlayTotalTime 	= in.readInt();
		mLocalPlayTime 			= in.readInt();
		mLocalPlayFileName      = in.readString();
	}

	/**
	 * Returns 0 because nothing written here carries file descriptors.
	 */
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		DMBUtil.dmbLog("PARCEL", "TDMBStateData write parcel");
		dest.writeInt(mPlayChannelID);
		dest.writeInt(mViewState);
		dest.writeInt(mLocalPlayState);
		dest.writeInt(mLastTabIndex);
		dest.writeInt(mIsDelMode);
		dest.writeSparseBooleanArray(mCheckedItems);
		dest.writeInt(mIsOpenDelDialog);
		dest.writeInt(mIsOpenConfigDialog);
		dest.writeInt(mIsOpenAutoCloseDialog);
		dest.writeInt(mIsHold);
		dest.writeInt(mIsLocalPlayHasThumb);
		dest.writeInt(mLocalPlayTotalTime);
		dest.writeInt(mLocalPlayTime);
		dest.writeString(mLocalPlayFileName);
	}
	
	public void setPlayChannelID(int chID){
		mPlayChannelID = chID;
	}
	
	/**
	 * A scanning state is stored as VIEWSTATE_AIR, so values saved through this setter are never
	 * VIEWSTATE_SCANNING; any other value is stored as given.
	 */
	public void setViewState(int viewState){
		if (viewState == DMBFrameLayout.VIEWSTATE_SCANNING) {
			viewState = DMBFrameLayout.VIEWSTATE_AIR;
		} 
			
		mViewState = viewState;
	}
	
	public void setLocaPlayerState(int locaPlayerState){
		mLocalPlayState = locaPlayerState;
	}
	
	public void setLastTabIndex(int lastTabIndex){
		mLastTabIndex = lastTabIndex;
	}
	
	public void setDelMode(boolean isDelMode){
		mIsDelMode =  isDelMode ? 1:0;
	}
	
	/**
	 * Keeps the caller's array object itself, so later changes the caller makes to it show up here
	 * and in what is written to a Parcel.
	 */
	public void setCheckedItems(SparseBooleanArray sparseArray) {
		mCheckedItems = sparseArray;
	}
	
	public void setOpenDelDailog(boolean isOpenDailog) {
		mIsOpenDelDialog = isOpenDailog ? 1:0;
	}	
	
	public void setOpenConfigDailog(boolean isOpenDailog) {
		mIsOpenConfigDialog = isOpenDailog ? 1:0;
	}
	
	public void setOpenAutoCloseDailog(boolean isOpenDailog) {
		mIsOpenAutoCloseDialog = isOpenDailog ? 1:0;
	}
	
	public void setHold(boolean isHold){
		mIsHold = isHold ? 1:0;
	}
	
	public void setHasThumbnail(boolean hasThumbnail){
		mIsLocalPlayHasThumb = hasThumbnail ? 1:0;
	}
	
	/**
	 * Copies total time, play time and file name out of info, which must not be null; its enabled
	 * state is not kept.
	 */
	public void setLocalPlayInfo(DMBLocalPlayInfo info){
		mLocalPlayTotalTime = info.getPlayTotalTime();
		mLocalPlayTime = info.getPlayTime();
		mLocalPlayFileName = info.getPlayFileName();
	}
	
	public int getPlayChannelID(){
		return mPlayChannelID;
	}
	
	public int getViewState(){
		return mViewState;
	}
	
	public int getLocaPlayerState(){
		return mLocalPlayState;
	}
	
	public int getLastTabIndex(){
		return mLastTabIndex;
	}
	
	
	public boolean isDelMode(){
		return 	mIsDelMode == 0 ? false:true;
	}
	
	public SparseBooleanArray getCheckedItems() {
		return mCheckedItems;
	}

	public boolean isOpenDelDailog() {
		return mIsOpenDelDialog == 0 ? false:true;
	}
	
	public boolean isOpenConfigDailog() {
		return mIsOpenConfigDialog == 0 ? false:true;
	}
	
	public boolean isOpenAutoCloseDailog() {
		return mIsOpenAutoCloseDialog == 0 ? false:true;
	}
	
	public boolean isHold(){
		return mIsHold == 0 ? false:true;
	}
	
	public boolean hasThumbnail(){
		return mIsLocalPlayHasThumb == 0 ? false:true;
	}
	
	/**
	 * Builds a new DMBLocalPlayInfo on every call from the stored times and name, with the enabled
	 * state always false, so changing the returned object does not alter this snapshot.
	 */
	public DMBLocalPlayInfo getLocalPlayInfo(){
		DMBLocalPlayInfo info = new DMBLocalPlayInfo();
		info.setPlayTotalTime(mLocalPlayTotalTime);
		info.setPlayTime(mLocalPlayTime);
		info.setEnabledState(false);
		info.setPlayFileName(mLocalPlayFileName);
		return info;
	}
	
	@Override
	public String toString() {
		// Debug text of the stored values, with flags printed as their 0 or 1 ints.
		String strTemp  = "TDMB STATE : [mPlayChannelID] - " + mPlayChannelID 
				+ "\n             [mViewState] - " + mViewState
				+ "\n             [mLocalPlayState] - " + mLocalPlayState
				+ "\n             [mLastTabIndex] - " + mLastTabIndex
				+ "\n             [mIsDelMode] - " + mIsDelMode
				+ "\n             [mIsOpenDelDialog] - " + mIsOpenDelDialog
				+ "\n             [mIsOpenConfigDialog] - " + mIsOpenConfigDialog
				+ "\n             [mIsOpenAutoCloseDialog] - " + mIsOpenAutoCloseDialog                
				+ "\n             [mIsHold] - " + mIsHold
				+ "\n             [mIsLocalPlayHasThumb] - " + mIsLocalPlayHasThumb
				+ "\n             [mLocalPlayTotalTime] - " + mLocalPlayTotalTime
				+ "\n             [mLocalPlayTime] - " + mLocalPlayTime
				+ "\n             [HasThumbnail] - " + mIsLocalPlayHasThumb;
		return strTemp;
	}
}
