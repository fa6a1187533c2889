/*
 * Describes one stored file or section entry: its file name, type code, display name and optional
 * thumbnail bytes. When no display name is given, one is built from a type prefix plus a date-time
 * parsed from the file name. Video entries are marked as having a thumbnail from construction.
 */
package com.almero.app.tdmb.DataType;

import android.text.TextUtils;
import android.text.format.DateFormat;

import com.almero.app.tdmb.Utils.DMBUtil;

public class DMBContent{
	public static final int FILETYPE_IMAGE	= 1;						
	public static final int FILETYPE_AUDIO	= 3;
	public static final int FILETYPE_VIDEO	= 4;
	
	public static final String FILE_CAP_PREFIX = "DMB_C";
	
	public static final String	FILE_EXT_IMAGE = ".jpg";
	public static final String FILE_EXT_VIDEO = ".ts";
	
	public static final String FILE_THUMB_IMAGE   = "_Thumb.jpg";
	
	/**
	 * Section values share the file type field; 0 and 2 do not collide with the file type codes 1,
	 * 3 and 4.
	 */
	public static final int SECTION_CAPTURE = 0;
	public static final int SECTION_RECORD = 2;
	public static final String SECTION = "section";
	
	private String mFileName;
	private String mDisplayName;
	private int mFileType;
	private boolean mHasThumbnail;
	private byte[] mThumbnail;
	

	public static final String FILE_REC_PREFIX = "DMB_R";
	public static final String FILE_VREC_PREFIX = "DMB_VR";
		
	public static final int DISPLAYNAME_MAX_LENGTH = 20;
	
	public DMBContent(){}
	
	/**
	 * The file name must be non-null for image, video and audio types, since it is cut or replaced
	 * before parsing.
	 */
	public DMBContent(String filname, int fileType){
		mFileType = fileType;
		mFileName = filname;
		mDisplayName = getDisplayName(filname, fileType);
		
		if(mFileType == FILETYPE_VIDEO){
			mHasThumbnail  = true;
		}
		
	}
	
	public DMBContent(String filname, String displayName, int fileType){
		mFileType = fileType;
		mFileName = filname;
		mDisplayName = displayName;
		
		if(mFileType == FILETYPE_VIDEO){
			mHasThumbnail  = true;
		}
		
	}
	
	/**
	 * Builds the name by trimming the file name per type, then formatting the rest as epoch
	 * milliseconds with "yyMMdd-kkmmss". Video "R1000" becomes "1000" and yields "DMB_R" plus the
	 * formatted time; a name that does not parse yields only the prefix, such as "DMB_R".
	 */
	private String getDisplayName(String strFilname, int nFileType){
		long lTimeName;
		StringBuilder DisplayName = new StringBuilder();
		
		switch(nFileType){
		case FILETYPE_IMAGE :
			DisplayName.append(FILE_CAP_PREFIX);
			// Drops the last two characters, so "123456XY" becomes "123456".
			strFilname = strFilname.substring(0, strFilname.length()-2);
			break;
		case FILETYPE_VIDEO :
			DisplayName.append(FILE_REC_PREFIX);
			strFilname = strFilname.replace("R", "");
			break;
		case FILETYPE_AUDIO :
			DisplayName.append(FILE_VREC_PREFIX);
			strFilname = strFilname.replace("VR", "");
			break;
		}
				
		try{			
			lTimeName = Long.valueOf(strFilname);
			DisplayName.append(DateFormat.format("yyMMdd-kkmmss", lTimeName));
		}catch(NumberFormatException e){
			DMBUtil.dmbErrorLog("DMBContent", e.getMessage());
		}
	
		return DisplayName.toString();
	}
	
	
	public int getFileType(){
		return mFileType;
	}
	
	public byte[] getThumbnail(){
		return mThumbnail;
	}
	
	public String getFileName(){
		return mFileName;
	}
	
	public void setFileType(int nFileType){
		mFileType = nFileType;
		// Only sets the thumbnail flag; changing away from video does not clear it.
		if(mFileType == FILETYPE_VIDEO){
			mHasThumbnail  = true;
		}
	}
	
	public void setThumbnail(byte[] Thumb){
		mThumbnail = Thumb;
	}
	
	public void setFileName(String strFileName){
		mFileName = strFileName;
	}
	
	public boolean hasThumbnail(){
		return this.mHasThumbnail;
	}
	
	/**
	 * True when the type code is a section value rather than a file type.
	 */
	public boolean isSection(){
		return (mFileType == SECTION_CAPTURE || mFileType == SECTION_RECORD);
	}
	
	public void setThumbnailDeleted(){
		mHasThumbnail = false;
	}
	
	/**
	 * Maps a file type to its section: image gives SECTION_CAPTURE, audio and video give
	 * SECTION_RECORD, and any other type gives -1.
	 */
	public static int getSection(int conetntsType){
		int nSection = -1;
		if(conetntsType == DMBContent.FILETYPE_IMAGE){
			nSection = DMBContent.SECTION_CAPTURE;
		}else if(conetntsType == DMBContent.FILETYPE_AUDIO || conetntsType == DMBContent.FILETYPE_VIDEO){
			nSection = DMBContent.SECTION_RECORD;
		}
		
		return nSection;
	}
	
	public void setDisplayName(String displayName){
		mDisplayName = displayName;
	}
	
	public String getDisplayName(){
		// Falls back to the file name when the display name is null or empty.
		return TextUtils.isEmpty(mDisplayName) ? mFileName : mDisplayName;		
	}
}
