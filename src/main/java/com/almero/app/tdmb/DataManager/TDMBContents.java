/*
 * Keeps an ordered list of DMBContent entries (image, audio and video files plus section entries)
 * and offers lookup by index, search and removal by file name, and stepping to the next entry of
 * the same type. Every public method is synchronized on the instance, so callers on different
 * threads use the list one at a time. The private helper isSameTypeContent is only called from
 * inside those locked methods. New single entries go to the front, so index 0 is the most recently
 * added. Most bad indexes produce -1, null or "" and an error log rather than an exception.
 */
package com.almero.app.tdmb.DataManager;

import com.almero.app.tdmb.DataType.DMBContent;
import com.almero.app.tdmb.Utils.DMBUtil;

import java.util.ArrayList;
import java.util.Collection;

public class TDMBContents {
	/**
	 * Backing list; list order defines every index that the methods here take or return.
	 */
	private ArrayList<DMBContent> mContents = new ArrayList<DMBContent>();
	private static final String TAG = "TDMBContentsInfo";
	private static final boolean DEBUG = true;
	
	
	public TDMBContents(){
		
	}
	
	/**
	 * Copies the element references into the new list, so later changes to the passed collection
	 * do not reach this store.
	 */
	public <T extends DMBContent> TDMBContents(Collection<T> contents){
		mContents.addAll(contents);
	}
	
	/**
	 * Returns the backing list itself, not a copy, so changes made through it show up here.
	 */
	public synchronized ArrayList<DMBContent> getContentsList(){
		return mContents;		
	}
	
	/**
	 * An empty list gives 0; -1 is returned only when the list is null.
	 */
	public synchronized int getTotalConetntsCount(){
		int nTotalContentsCount = -1;
		
		if(mContents == null) {
			logE("FAILED : [getTotalConetntsCount] - Contents list is null");
			return nTotalContentsCount;
		}

		return mContents.size();
	}
	
	/**
	 * Returns the index of the nearest other entry whose file type matches the entry at
	 * nCurrentPos, wrapping around the list. Example with types [1,4,1,4]: from 0 forward it skips
	 * 1 and returns 2; from 0 backward it scans 3 and then 2 and returns 2.
	 */
	public synchronized int stepContentType(boolean bFoward, int nCurrentPos){
		DMBContent currentContent;
		int returnIndex = -1;
		
		if(mContents == null || nCurrentPos <0 || nCurrentPos >= mContents.size()){
			logE("FAILED : [stepContentType] - Contents list is null");
			return returnIndex;
		}
		
			
		currentContent = mContents.get(nCurrentPos);	
		
		// Forward search checks the entries after the current one up to the end, then wraps and
		// checks 0 up to pos-1; the current index itself is never returned.
		if(bFoward){	
			if((nCurrentPos+1) < mContents.size()){
				for(int i= nCurrentPos+1; i<mContents.size(); i++){
					if(isSameTypeContent(currentContent, i))	{
						returnIndex = i;	
						return returnIndex;	
					}
						
				}
			}		 
				
			for(int i = 0; i<nCurrentPos; i++){
				if(isSameTypeContent(currentContent, i))	{
					returnIndex = i;		
					return returnIndex;	
				}
			}
		}else{
			// Backward search checks pos-1 down to 0, then wraps and checks from the last index
			// down to pos+1.
			if((nCurrentPos-1) >= 0){
				for(int i = nCurrentPos-1; i>=0; i--){
					if(isSameTypeContent(currentContent, i)){
						returnIndex = i;		
						return returnIndex;	
					}
				}
			}
				
			for(int i = mContents.size()-1; i>nCurrentPos; i--){
				if(isSameTypeContent(currentContent, i)){
					returnIndex = i;	
					return returnIndex;	
				}
			}
		}
				    
		// Reached only when no other entry shares the type, for example when the list holds a
		// single entry.
		return returnIndex;			
	}	
	
	public synchronized DMBContent getAt(int nIndex){
		DMBContent returnContent = null;
		if(mContents == null || nIndex<0 || nIndex>=mContents.size()){
			logE("FAILED : getAt["+nIndex+"]");
			return returnContent;
		}
	
		return mContents.get(nIndex);				
	}
	
	/**
	 * String.matches treats the argument as a regular expression that must match the whole file
	 * name; the first matching index is returned.
	 */
	public synchronized int getDeleteFileIndex(String strDeleteFileName){
		if(mContents == null || strDeleteFileName == null){
			logE("FAILED : getDeleteFileIndex["+strDeleteFileName+"]");
			return -1;
		}

		for(int i=0; i<=mContents.size()-1; i++){
			if(mContents.get(i).getFileName().matches(strDeleteFileName)){
				log("DeleteFileIndex : "+i);
				return i;
			}
		}

		return -1;
	}
	
	public synchronized String getDisplayName(int nIndex){
		if(mContents == null || nIndex<0 || nIndex>=mContents.size()){
			logE("FAILED : getFileName["+nIndex+"]");
			return "";
		}
		
		DMBContent content = mContents.get(nIndex);
		if(content == null) {
			logE("FAILED : getFileName["+nIndex+"]");
			return "";
		}
		
		return content.getDisplayName();
	}
	
	public synchronized String getFileName(int nIndex){
		if(mContents == null || nIndex<0 || nIndex>=mContents.size()){
			logE("FAILED : getFileName["+nIndex+"]");
			return "";
		}
		
		DMBContent content = mContents.get(nIndex);
		if(content == null) {
			logE("FAILED : getFileName["+nIndex+"]");
			return "";
		}
		
		return content.getFileName();
	}
	
	/**
	 * Returns the entry's file type code, one of DMBContent's FILETYPE values or a section value.
	 */
	public synchronized int getContensType(int nIndex){
		
		if(mContents == null || nIndex<0 || nIndex>=mContents.size()){
			logE("FAILED : getFileType["+nIndex+"]");
			return -1;
		}
		
		DMBContent content = mContents.get(nIndex);
		if(content == null){
			logE("FAILED : getFileType["+nIndex+"]");
		}
			
		return mContents.get(nIndex).getFileType();
	}
	
	/**
	 * Inserts at index 0, shifting existing entries up by one; content must be non-null because
	 * its file name is logged first.
	 */
	public synchronized void addContents(DMBContent content){
		if(mContents == null){
			logE("FAILED : addContents[contents list is null]");
			return;
		}
		
		log("add["+content.getFileName()+"]");
		mContents.add(0, content);			
	}
	
	/**
	 * Uses the same whole-name regular-expression match as getDeleteFileIndex, removes only the
	 * first hit, and returns it, or null when nothing matches.
	 */
	public synchronized DMBContent removeContents(String strFileName){
		DMBContent removeContent = null;
		if(mContents == null ||  strFileName == null){
			logE("FAILED : removeContents[contents list is null]");
			return removeContent;
		}
	
		log("remove["+strFileName+"]");
		
		for(int i=0; i<=mContents.size()-1; i++) {
			if(mContents.get(i).getFileName().matches(strFileName)) {
				removeContent = mContents.get(i);
				mContents.remove(removeContent);
				break;
			}
		}

		return removeContent;
	}
	
	/**
	 * Removes at most one entry: the first whose name matches DMBContent.SECTION and whose type
	 * equals nSection.
	 */
	public synchronized void removeSection(int nSection) {
		if(mContents != null || nSection == DMBContent.SECTION_CAPTURE || nSection == DMBContent.SECTION_RECORD){
			log("remove section ["+nSection+"]");
		} else {
			logE("FAILED : removeContents[contents list is null]");
			return;
		}
		
		for(int i=0; i<=mContents.size()-1; i++) {
			DMBContent removeContent = mContents.get(i);
			if(removeContent.getFileName().matches(DMBContent.SECTION) && 
					removeContent.getFileType() == nSection) {
				mContents.remove(removeContent);
				break;
			}
		}

	}
	
	/**
	 * Unlike the other index methods, an out-of-range index here throws ArrayList's
	 * IndexOutOfBoundsException.
	 */
	public synchronized void removeContents(int nIndex){
		if(mContents == null){
			logE("FAILED : removeContents[contents list is null]");
			return;
		}
		log("remove["+nIndex+"]");
		mContents.remove(nIndex);	
	}
	
	/**
	 * Any failure, such as a bad index, is caught and logged instead of thrown.
	 */
	public synchronized void setDisplayName(int nIndex, String displayName){
		try{
			log("setDisplayName["+nIndex+"]["+displayName+"]");
			DMBContent content = mContents.get(nIndex);
			content.setDisplayName(displayName);
		}catch(Exception e){
			logE(e.getMessage());
		}
							
	}
	
	public synchronized void clear(){
		if(mContents != null) mContents.clear();
	}
	
	/**
	 * Appends at the end, while addContents inserts at the front.
	 */
	public synchronized void addAll(ArrayList<DMBContent> contents){
		mContents.addAll(contents);
	}
	
	/**
	 * Compares file type codes only; names and display names are ignored.
	 */
	private boolean isSameTypeContent(DMBContent source, int nDestIndex){
		DMBContent nextContent = mContents.get(nDestIndex);
		if(nextContent.getFileType() == source.getFileType())
			return true;
		else
			return false;
	}
	
	
	private void log(String strMSG){
		DMBUtil.dmbLog(TAG, strMSG);
	}	
	
	private void logE(String strMSG){
		DMBUtil.dmbErrorLog(TAG, strMSG);
	}	
}
