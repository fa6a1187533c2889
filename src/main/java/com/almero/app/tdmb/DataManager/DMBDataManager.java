/*
 * Keeps the app's in-memory channel list and recorded-content list, persists them through
 * DMBDatabase, and reads and writes settings through DMBPreferences. One shared instance is handed
 * out by getInstance, which counts references, and each getInstance call is meant to be matched by
 * close. Database reloads come back through the loadedChannels and loadedContens callbacks, which
 * replace and re-sort the lists and then notify the single registered IDataChangedListener on the
 * main thread. A channel scan runs as readyToScan, then any number of appendScanningChannelData
 * batches, then commitChannelData. Content writes and deletes update both the database and the
 * list, which also holds section header entries.
 */
package com.almero.app.tdmb.DataManager;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.almero.app.tdmb.DataType.DMBChannel;
import com.almero.app.tdmb.DataType.DMBContent;
import com.almero.app.tdmb.Utils.DMBAppWidgetProvider;
import com.almero.app.tdmb.Utils.DMBUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class DMBDataManager implements DMBDatabase.IDatabaseLoadInterface{


	private final static String TAG = "DMBDataManager";
	/**
	 * Gates both log and logE, so error messages are also silenced when this is false.
	 */
	private final static boolean DEBUG = true;

	private Context mContext;

	private TDMBChannels mChannelList;
	private TDMBContents mContentsList;

	private DMBPreferences mPreference;
	/**
	 * Shared instance that getInstance hands out; close sets it back to null once the last
	 * reference is released.
	 */
	private static DMBDataManager mDataManager;
	private DMBDatabase mDatabase;

	/**
	 * Static count of outstanding getInstance calls; close decrements it and tears down only when
	 * it reaches zero.
	 */
	private static int mReferenceCount = 0;
	/**
	 * True from readyToScan until commitChannelData or restoreChannelData resets it.
	 */
	private boolean mIsScanning;

	// Data정보가 변경될 경우 Activity 전달을 위한.
	private IDataChangedListener mDataChangedListener;

	//===================================================

	public interface IDataChangedListener {
		/**
		 * Fired after the channel list changes: on the main thread from loadedChannels, and on the
		 * caller's thread from readyToScan and appendScanningChannelData.
		 */
		public void onChDataChanged();
		public void onContentsChanged();
	}

	public DMBDataManager(Context context) {
		super();
		mContext = context;
		mChannelList = new TDMBChannels();
		mContentsList = new TDMBContents();
		mPreference = new DMBPreferences(mContext);
		mDatabase = new DMBDatabase(context, this);
		// Brightness bounds are read once, here; setBrightness and getBrightness cap values
		// against the maximum.
		mMinimumBrightness = DMBUtil.getSystemMinBrightness(context);
		mMaximumBrightness = DMBUtil.getSystemMaxBrightness(context);
        // A reported bound below 1 is replaced by a default, e.g. a reported maximum of 0 becomes
        // 255.
        if(mMinimumBrightness < 1) mMinimumBrightness = 10;
        if(mMaximumBrightness < 1) mMaximumBrightness = 255;
	}

	/**
	 * Only the first call uses its context to build the instance; later calls return the same
	 * object and ignore theirs. Every call, including the first, adds one reference that close
	 * must release.
	 */
	public static synchronized DMBDataManager getInstance(Context context) {
		if(mDataManager == null) {
			mDataManager = new DMBDataManager(context);
		}

		mReferenceCount++;
		return mDataManager;
	}

	//==============================
	//	DMBPreference data
	//==============================

	private int mMinimumBrightness;
	private int mMaximumBrightness;
	
	public int getDMBAutostop()
	{
		// -1 is returned when preferences are unavailable.
		int result = -1;
		if(mPreference == null) 
		{
			logE("Preference not ready");
		}
		else
		{
			result =  mPreference.getAutoStopElapse();
		}
		return result;
	}

	public void setDMBAutostop(int autostop)
	{
		if(mPreference == null) 
		{
			logE("Preference not ready");
		}
		else
		{
			mPreference.setAutoStopElapse(mContext, autostop);
		}
	}

	/**
	 * Finds the saved channel name in the current list, comparing case-insensitively, and returns
	 * the first matching position. It returns -1 when nothing is saved or no channel matches. The
	 * name is what gets persisted, so the index follows whatever order the favorite sort currently
	 * gives.
	 */
	public int getLastChannelIndex()
	{
		int index = -1;

		String lastChChannelName = null;
		if(mPreference == null) 
		{
			logE("Preference not ready");
		}
		else
		{
			lastChChannelName = mPreference.getLastChannelName();
			if(!TextUtils.isEmpty(lastChChannelName) && mChannelList != null) {

				String channelName = "";
				DMBChannel ch = null;
				for(int i=0; i<mChannelList.getChannelCount(); i++) {
					ch = mChannelList.getChannelAt(i);
					if(ch != null) {
						channelName = ch.getChannelName();
						if(!TextUtils.isEmpty(channelName) && channelName.equalsIgnoreCase(lastChChannelName)) {
							index = i;
							return index;
						}
					}
				}
			}
		}
		return index;
	}

	public void setLastChannelName(String lastChChannelName) {
		if(mPreference == null) 
		{
			logE("Preference not ready");
		}
		else
		{
			mPreference.setLastChannelName(mContext, lastChChannelName);
		}
	}

	/**
	 * Only the upper bound is enforced: with a maximum of 255, a request of 300 is stored as 255,
	 * while values below the minimum are stored unchanged.
	 */
	public void setBrightness(int brightness) {
		if(mPreference == null) 
		{
			logE("Preference not ready");
		}
		else
		{
			if(brightness > mMaximumBrightness) brightness = mMaximumBrightness;
			mPreference.setBrightness(mContext, brightness);
		}
	}

	public int getBrightness() {
	    // -2 marks missing preferences, unlike the -1 that the other getters use.
	    int result = -2;
        if(mPreference == null) 
        {
            logE("Preference not ready");
        }
        else
        {
            result = mPreference.getBrightness();
            if(result > mMaximumBrightness) result = mMaximumBrightness;
        }
	    return result;
	}
	
	/**
	 * Resolves the name through getChannelName, which yields "" if the channel list has been
	 * released, then asks home-screen widgets to refresh.
	 */
	public void setLastChannelName(int index) {
		if(mPreference == null)
		{
			logE("Preference not ready");
		}
		else
		{
			mPreference.setLastChannelName(mContext, getChannelName(index));
			sendLastChInfoToWidget(index);
		}
	}

	/**
	 * Broadcasts ACTION_APPWIDGET_UPDATE to the provider with the ids of all its current widgets,
	 * so each one redraws from stored state.
	 */
	public void sendLastChInfoToWidget(int index) {
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(mContext);

		int[] widgetIds = widgetManager.getAppWidgetIds(new ComponentName(mContext, DMBAppWidgetProvider.class));

		Intent intentToWidget = new Intent(mContext, DMBAppWidgetProvider.class);
		intentToWidget.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		intentToWidget.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);

		mContext.sendBroadcast(intentToWidget);
	}

	public int getScreenSize() {

		int nScreenSize = -1;
		if(mPreference == null)
		{
			logE("Preference not ready");
		}
		else
		{
			nScreenSize = mPreference.getScreenSize();
		}
		return nScreenSize;
	}

	public void setScreenSize(int nSize) {
		if(mPreference == null)
		{
			logE("Preference not ready");
		}
		else
		{
			mPreference.setScreenSize(mContext, nSize);
		}
	}

	public float getScanArea()
	{
		float scan = -1.f;
		if(mPreference == null) 
		{
			logE("Preference not ready");
		}
		else
		{
			scan = mPreference.getScanArea();
		}
		return scan;
	}

	public void setScanArea(float scan)
	{
		if(mPreference == null) 
		{
			logE("Preference not ready");
		}
		else
		{
			mPreference.setScanArea(mContext, scan);
		}
	}

	public void setDataListener(IDataChangedListener listener) {
		mDataChangedListener = listener;
	}

	/**
	 * Releases one reference. While other holders remain, it returns without touching any data.
	 * The last release empties both lists, closes the database and clears the shared instance, so
	 * the next getInstance builds a fresh one. After that, this object's channel getters return
	 * -1, "" or null.
	 */
	public synchronized void close() {

		mReferenceCount--;
		if(mReferenceCount > 0) {
			logE("increase another context");
			return;
		}

		log("close data manager!");

		if(mChannelList != null) {
			mChannelList.clear();
			mChannelList = null;
		}

		if(mContentsList != null) {
			mContentsList.clear();
			mContentsList = null;
		}
		
		if(mDatabase != null) {
			mDatabase.closeDatabase();
			mDatabase = null;
		}
		
		log("close data manager : " + mDataManager);
		mDataManager = null;
	}

	//=====================
	//  Channel data
	//=====================

	public boolean isScanning() {
		return mIsScanning;
	}
	
	public int getChannelCount() {
		// -1 signals a released list, distinct from 0 for an empty one.
		int nCnt = -1;
		if(mChannelList != null) {
			nCnt = mChannelList.getChannelCount();
		}else{
			logE("Channel list is null");
		}
		return nCnt;
	}

	public int getChType(int nIndex) {
		int nType = DMBChannel.CHTYPE_INVALID;
		if(mChannelList != null) {
			nType = mChannelList.getChannelType(nIndex);
		}else{
			logE("Channel list is null");
		}
		return nType;
	}

	public String getServiceName(int nIndex) {
		String name = "";
		if(mChannelList != null) {
			name = mChannelList.getServiceName(nIndex);
		}else{
			logE("Channel list is null");
		}
		return name;
	}

	public String getChannelName(int nIndex) {
		String name = "";
		if(mChannelList != null) {
			name = mChannelList.getChannelName(nIndex);
		}else{
			logE("Channel list is null");
		}
		return name;
	}

	public synchronized ArrayList<DMBChannel> getChannelList() {
		ArrayList<DMBChannel> chList = null;
		if(mChannelList != null) {
			chList = mChannelList.getChannelList();
		}else{
			logE("Channel list is null");
		}
		return chList;
	}

	/**
	 * Only the first call of a scan clears the list. Repeated calls while scanning keep the
	 * channels gathered so far, but they still notify the listener.
	 */
	public void readyToScan() {	

		if(mChannelList == null) 
		{
			logE("Channel list is null");
		}
		else 
		{
			if(!mIsScanning) 
			{
				mIsScanning = true;
				mChannelList.clear();
			}

			if(mDataChangedListener != null) {
				mDataChangedListener.onChDataChanged();
			}
		}
	}

	public void appendScanningChannelData(TDMBChannels channel) {
		
		if(mChannelList != null) 
		{
			// Each incoming channel takes its favorite flag and check time from the database by
			// name before the merge, so previously favorited channels sort to the top as soon as
			// they are found.
			ArrayList<DMBChannel> channels = channel.getChannelList();
			for( DMBChannel ch : channels) 
			{
				String channelName = ch.getChannelName();
				ch.setFavorites(mDatabase.isFavoriteChannel(channelName));
				ch.setFavoritesCheckedTime(mDatabase.getFavoriteCheckTime(channelName));
			} 
			
			mChannelList.appendChannelList(channel);
			// The whole list is re-sorted after every batch, so positions seen by the UI can
			// change between batches.
			Collections.sort(mChannelList.getChannelList(), new FavoriteComparator());

			if(mDataChangedListener != null) 
			{
				mDataChangedListener.onChDataChanged();
			}

		}
		else
		{
			logE("Channel list is null");
		}
	}

	public int getChannelID(int nIndex) {
		
		// Returns -1 when getChannelAt yields no channel for the index.
		int nChID = -1;
		DMBChannel ch = mChannelList.getChannelAt(nIndex);
		if(ch == null) {
			return nChID;
		}
		nChID = ch.getChID();
		return nChID;
	}

	/**
	 * Linear search that returns the first position whose channel id matches, or -1 if none does.
	 */
	public int getPositionFromID(int nChID)
	{		
		ArrayList<DMBChannel> chList = mChannelList.getChannelList();
		int position = -1;
		for(int i=0 ; i < chList.size(); i++)
		{
			DMBChannel ch = mChannelList.getChannelAt(i);
			if(ch.getChID() == nChID)
			{
				position = i;
				break;
			}
		}

		return position;
	}

	/**
	 * Same lookup as getPositionFromID, but it reads entries from the list directly.
	 */
	public int getChannelIndex(int nChannelID) {
		int nIndex = -1;
		ArrayList<DMBChannel> chList = mChannelList.getChannelList();
		for(int i=0; i < chList.size(); i++) {
			DMBChannel ch = chList.get(i);
			int nChID = ch.getChID();
			if(nChID == nChannelID) {
				nIndex = i;
				break;
			}
		}
		return nIndex;
	}

	/**
	 * Ends the scan and then throws away the scanned list in favor of a database reload.
	 */
	public boolean commitChannelData(TDMBChannels channel) {
		boolean result = false;

		if(mChannelList == null) 
		{
			logE("Channel list is null");
		}
		else 
		{
			log("commit channel data");
			mIsScanning = false;

			// Must be taken before restoreChannelData, because that call clears the list.
			boolean isEmpty = mChannelList.getChannelCount() > 0 ? false : true;
			restoreChannelData();

			// Nothing was scanned but channels remain stored in the DB
			if(isEmpty && getChannelDBTotalCount() > 0) 
			{
				result = true;
			}
		}
		return result;
	}

	/**
	 * Empties the list and asks the database to reload; the channels come back through
	 * loadedChannels, not through this call.
	 */
	public void restoreChannelData() {

		log("restoreChannelData");

		if(mChannelList == null || mDatabase == null) 
		{
			logE("Channel list is null");
		}
		else 
		{
			mChannelList.clear();
			mDatabase.reloadChannels(false);
			mIsScanning = false;
		}
	}

	public int getChannelDBTotalCount() {
		// -1 means the database was released by close.
		int count = -1;

		if(mDatabase == null) 
		{
			logE("Channel list is null");
		}
		else 
		{
			count = mDatabase.getChannelDBTotalCount();
		}
		return count;
	}

	//=============================
	//  Favorites
	//=============================

	public void setCheckFavorite(int position) {
	
		if(mDatabase == null) 
		{
			logE("Channel list is null");
		}
		else 
		{
			DMBChannel ch = mChannelList.getChannelAt(position);
			if(ch != null) {
				boolean fav = ch.isFavorites();
				ch.setFavorites(!fav);
				ch.setFavoritesCheckedTime(System.currentTimeMillis());
				mDatabase.updateFavoriteChannelInfo(ch);
				Collections.sort(mChannelList.getChannelList(), new FavoriteComparator());
			}
		}

	}

	//======================================
	// ContentsList 
	//======================================

	public int getContentsCount() {
		int nCnt = -1;
		if(mContentsList != null) {
			nCnt = mContentsList.getTotalConetntsCount();
		}
		return nCnt;
	}
	
	/**
	 * Adds the database counts of recordings and images, e.g. 3 recordings and 2 images give 5;
	 * section entries are not counted.
	 */
	public int getContentsNoneSectionCount() {
		int nCnt = -1;
		if(mContentsList != null) {
			nCnt = getRecordContentsCount();
			nCnt += getImageContentCount();
		}
		return nCnt;
	}

	public int getRecordContentsCount() {
		int DBCnt = -1;
		if(mDatabase != null) {
			DBCnt = mDatabase.getRecordContentCount();
		}
		return DBCnt;
	}
	
	public int getImageContentCount() {
		int nCnt = -1;
		if(mDatabase != null) {
			nCnt = mDatabase.getImageContentCount();
		}
		return nCnt;
	}
	
	public int getSectionCount() {
		int DBCnt = -1;
		if(mDatabase != null) {
			DBCnt = mDatabase.getSectionCount();
		}
		return DBCnt;
	}

	public int getContentStepIndex(boolean isNext, int curIndex) {
		int nIndex = -1;
		if(mContentsList != null) {
		   nIndex = mContentsList.stepContentType(isNext, curIndex);
		}
		return nIndex;
	}
	
	/**
	 * Maps the type at the position to a database count: images give the image count, audio or
	 * video give the recording count, and any other type gives -1.
	 */
	public int getContentsTypeCount(int position) {
		int nCnt = -1;
		if(mContentsList != null) {
			int nType = mContentsList.getContensType(position);
				if(nType == DMBContent.FILETYPE_IMAGE) {
					nCnt = getImageContentCount();
				}
				else if(nType == DMBContent.FILETYPE_AUDIO || nType == DMBContent.FILETYPE_VIDEO) {
					nCnt = getRecordContentsCount();
				}
		}
		return nCnt;
	}
	
	public String getFileName(int nIndex) {
		String fileName = "";
		if(mContentsList != null) {
			fileName = mContentsList.getFileName(nIndex);
		}
		return fileName;
	}

	public int getContentsType(int nIndex){
		int nType = -1;
		if(mContentsList != null) {
			nType = mContentsList.getContensType(nIndex);
		}
		return nType;
	}

	public synchronized ArrayList<DMBContent> getContentsList() {

		ArrayList<DMBContent> chContentsList = null;
		if(mContentsList != null) {
			chContentsList = mContentsList.getContentsList();
		}
		return chContentsList;
	}

	public String getDisplayName(int nIndex){
		String displayName = "";
		if(mContentsList != null) {
			displayName = mContentsList.getDisplayName(nIndex);
		}
		return displayName;
	}

	public void writeDMBFileDMB(DMBContent dmbContent) {
		if(mContentsList != null && mDatabase != null) {

			// addContent reports whether a section for this file type already exists. When it does
			// not, a header entry for the type's section is added to the list alongside the new
			// content.
			boolean existSameSection = mDatabase.addContent(dmbContent);
			if(!existSameSection){
				int nSectionRes = DMBContent.getSection(dmbContent.getFileType());
				if(nSectionRes != -1){
					DMBContent sectionContent = new DMBContent(DMBContent.SECTION,nSectionRes);
					mContentsList.addContents(sectionContent);
				}
			}

			mContentsList.addContents(dmbContent);
			// Re-sorted after both insertions so the new entry and any new header take their
			// ordered places.
			Collections.sort(mContentsList.getContentsList(), new ContentComparator());

			if(mDataChangedListener != null) {
				mDataChangedListener.onContentsChanged();
			}
		}
	}

	/**
	 * False when the list was released or no entry exists at the index.
	 */
	public boolean isSection(int index){
		boolean isSection = false;
		if(mContentsList != null){
			DMBContent dmbContent = mContentsList.getAt(index);
			if(dmbContent != null){
				isSection = dmbContent.isSection();
			}
		}
		return isSection;
	}

	public void deleteDMBFileDB(String fileName) {
		if(mContentsList != null && mDatabase != null) {
			
			// Removes the list entry by file name. The section header goes too when the database
			// holds fewer than 2 items of that type, because the database row is only removed
			// further down; e.g. with one video left the count is 1, so the video header is
			// dropped.
			DMBContent deletedContent = mContentsList.removeContents(fileName);
			if(deletedContent != null) {
				if(mDatabase.getContentTypeCount(deletedContent.getFileType()) < 2) {
					mContentsList.removeSection(DMBContent.getSection(deletedContent.getFileType()));
				}
			}
			
			if(deletedContent != null && deletedContent.hasThumbnail()) {
				// The thumbnail file is named after the content file plus FILE_THUMB_IMAGE.
				DMBUtil.deleteFile(mContext, fileName+DMBContent.FILE_THUMB_IMAGE);
			}

			DMBUtil.deleteFile(mContext, fileName);
			mDatabase.removeContent(fileName);
			Collections.sort(mContentsList.getContentsList(), new ContentComparator());

			if(mDataChangedListener != null) {
				mDataChangedListener.onContentsChanged();
			}
		}
	}
	
	/**
	 * Returns true when the type's section header was removed as well, which tells the caller that
	 * positions after the index have shifted by more than one entry.
	 */
	public boolean deleteDMBFileDB(int index) {
		boolean isDeletedSection = false;
		if(mContentsList != null && mDatabase != null) {
			
			DMBContent deletedContent = mContentsList.getAt(index);
			if(deletedContent == null){
				return isDeletedSection;
			}

			if(deletedContent.hasThumbnail()) {
				// File names are read by the original index before any section removal changes
				// positions.
				DMBUtil.deleteFile(mContext, mContentsList.getFileName(index)+DMBContent.FILE_THUMB_IMAGE);
			}

			DMBUtil.deleteFile(mContext, mContentsList.getFileName(index));

			if(deletedContent != null) {
				// The type count is taken before the database row is removed, so a result below 2
				// means this is the last item of its type.
				if(mDatabase.getContentTypeCount(deletedContent.getFileType()) < 2) {
					mContentsList.removeSection(DMBContent.getSection(deletedContent.getFileType()));
					isDeletedSection = true;
					// Decremented so the removal by position below targets this entry after the
					// header entry is gone.
					index--;
				}
			}

			mDatabase.removeContentDataBase(deletedContent.getFileName());
			mContentsList.removeContents(index);

			if(mDataChangedListener != null) {
				mDataChangedListener.onContentsChanged();
			}
		}
		return isDeletedSection;
	}

	public int getDeleteFileIndex(String fileName) {
		int nIndex = -1;
		if(mContentsList != null) {
			nIndex = mContentsList.getDeleteFileIndex(fileName);
		}
		return nIndex;
	}

	/**
	 * Updates the content object, its database row and the list entry in that order. The listener
	 * fires only when an entry exists at the index.
	 */
	public void setDisplayName(int nIndex, String shownName) {

		if(mContentsList != null && mDatabase != null) {
			DMBContent content = mContentsList.getAt(nIndex);
			if(content != null){
    			content.setDisplayName(shownName);
    			mDatabase.updateContent(content);
    			mContentsList.setDisplayName(nIndex, shownName);
    
    			if(mDataChangedListener != null) {
    				mDataChangedListener.onContentsChanged();
    			}
			}
		}
	}

	//=======================================
	// DB Loader callback
	//=======================================

	@Override
	public void loadedChannels(TDMBChannels Channels) {
		// Replaces the whole channel list with the loaded one and sorts it before notifying. The
		// notification is posted to the main looper so the listener runs on the main thread.
		log("loadedChannels["+Channels.getChannelCount()+"]");
		mChannelList.clear();
        mChannelList.addAll(Channels.getChannelList());
        Collections.sort(mChannelList.getChannelList(), new FavoriteComparator());
		mMainLooperHandler.post(new Runnable(){
			@Override
			public void run() {
				if(mDataChangedListener != null) {
					mDataChangedListener.onChDataChanged();
				}
			}
		});
	}

	@Override
	public void loadedContens(ArrayList<DMBContent> contents) {
		// Replaces and sorts the content list like loadedChannels, then notifies on the main
		// thread.
		log("loadedContens["+contents.size()+"]");
		mContentsList.clear();
		mContentsList.addAll(contents);
		Collections.sort(mContentsList.getContentsList(), new ContentComparator());
		
		mMainLooperHandler.post(new Runnable(){
			@Override
			public void run() {
				if(mDataChangedListener != null) {
					mDataChangedListener.onContentsChanged();
				}
			}
		});
	}
	
	/**
	 * Field initializer, so the handler exists before the constructor body runs.
	 */
	private Handler mMainLooperHandler = new Handler(Looper.getMainLooper());

	private class ContentComparator implements Comparator<DMBContent> {

		@Override
		public int compare(DMBContent lhs, DMBContent rhs) {

			// Orders by file type first, then by the number left after removing "VR" and "R" from the file
			// name. For example, "R12" sorts before "R100".
			int compareResult = lhs.getFileType() - rhs.getFileType();
			
			if(compareResult == 0) {
				try {
					// If either name does not parse as a number, the exception is swallowed and
					// the pair counts as equal at this step. Collections.sort is stable, so such
					// items keep their relative order.
					compareResult = Long.compare(fileNameToLong(lhs.getFileName()), fileNameToLong(rhs.getFileName()));
				} catch(NumberFormatException e) { }
			}
			
			return compareResult;
		}
		
		private long fileNameToLong (String strFileName) throws NumberFormatException {
			// "VR" must be stripped before "R": "VR12" becomes "12", while stripping "R" first
			// would leave "V12" and fail to parse.
			return Long.valueOf(strFileName.replace("VR","").replace("R",""));
		}
	}

	/**
	 * Favorites come first, then the most recent check time, then the channel type order from
	 * getChannelPriority.
	 */
	private class FavoriteComparator implements Comparator<DMBChannel> {

		@Override
		public int compare(DMBChannel lhs, DMBChannel rhs) {
			
			int compareResult = 0;
			
			compareResult = compareFavorite(lhs.isFavorites(), rhs.isFavorites());
			if(compareResult == 0) {
				compareResult = compareTime(lhs.getFavoritesCheckedTime(), rhs.getFavoritesCheckedTime());
				if(compareResult == 0) {
					compareResult = compareChannelType(lhs.getChType(), rhs.getChType());
				}
			}
			
			return compareResult;
		}
		
		private int compareFavorite(boolean lhs, boolean rhs) {
			// A favorite on the left yields -1, so favorites come before non-favorites.
			if(lhs == false && rhs == true) {
				return 1;
			}
			if(lhs == true && rhs == false) {
				return -1;
			}
			return 0;
		}
		
		// Most recently checked first
		private int compareTime(long lhs, long rhs) {
			return Long.compare(rhs, lhs);
		}
		
		/**
		 * Lower priority sorts first. Video maps to 1 and audio to 2, so video channels come
		 * before audio when the other keys tie.
		 */
		private int compareChannelType(int lhs, int rhs) {
			
			int lhsPriority = getChannelPriority(lhs);
			int rhsPriority = getChannelPriority(rhs);
			
			return lhsPriority - rhsPriority;
		}
		
		// Channel type 2 sorts before channel type 1
		private int getChannelPriority(int channelType) {
			
			// Types other than audio and video use their own value as the priority.
			int priority = channelType;

			switch (channelType) {
				case DMBChannel.CHTYPE_AUDIO : {
					priority = 2;
				} break;
				
				case DMBChannel.CHTYPE_VIDEO : {
					priority = 1;
				} break;
			}
			
			return priority;
		}
	}

	//=======================================
	// utils
	//=======================================

	private void log(String strMSG) {
		if(DEBUG) {
			DMBUtil.dmbLog(TAG, strMSG);
		}
	}

	private void logE(String strMSG) {
		if(DEBUG) {
			DMBUtil.dmbErrorLog(TAG, strMSG);
		}
	}



}
