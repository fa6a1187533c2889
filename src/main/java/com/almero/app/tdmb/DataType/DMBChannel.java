/*
 * Holds one channel's ID, type code, service and channel names, and a favorite flag with the time
 * it was set, as plain getters and setters with no checks.
 */
package com.almero.app.tdmb.DataType;

public class DMBChannel{
	/**
	 * Channel type codes used with setChType; -1 marks an invalid channel.
	 */
	public static final int CHTYPE_INVALID			= -1;
	public static final int CHTYPE_AUDIO			= 1;
	public static final int CHTYPE_VIDEO			= 2;
	public static final int CHTYPE_VRADIO			= 3;
	
	private int		mChannelID;
	private int		mChannelType;
	private String  mServiceName;
	private String  mChannelName;
	private boolean mCheckFavorite;
	
	/**
	 * Stays 0 until setFavoritesCheckedTime is called; setFavorites does not update it.
	 */
	private long    mCheckFavoriteTime = 0;
	
	public int getChID(){
		return this.mChannelID;
	}
	
	public int getChType(){
		return this.mChannelType;
	}
	
	public String getServiceName(){
		return this.mServiceName;
	}
	
	public String getChannelName(){
		return this.mChannelName;
	}
	
	public boolean isFavorites(){
		return this.mCheckFavorite;
	}
	
	public long getFavoritesCheckedTime(){
		return this.mCheckFavoriteTime;
	}
	
	
	public void setChID(int nChannelID){
		mChannelID = nChannelID;
	}
	
	public void setChType(int nChannelType){
		mChannelType = nChannelType;
	}
	
	public void setServiceName(String strServiceName){
		mServiceName = strServiceName;
	}
	
	public void setChannelName(String strChannelName){
		mChannelName = strChannelName;
	}
	
	public void setFavorites(boolean bCheckFavorite){
		mCheckFavorite = bCheckFavorite;
	}
	
	public void setFavoritesCheckedTime(long lCheckedTime){
		mCheckFavoriteTime = lCheckedTime;
	}
	
}
