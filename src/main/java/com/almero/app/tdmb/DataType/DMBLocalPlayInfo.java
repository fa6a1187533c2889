/*
 * Tracks the state of local file playback: an enabled flag, the file name, and the total and
 * current play times, with no checks on the values.
 */
package com.almero.app.tdmb.DataType;

public class DMBLocalPlayInfo {
	private boolean mIsEnabled;
	/**
	 * Starts as "" rather than null, and reset returns it to "".
	 */
	private String  mPlayFileName = "";
	private int 	mPlayTotalTime;
	private int 	mPlayTime;
	
	public boolean isEnabled(){
		return mIsEnabled;
	}
	
	public String getPlayFileName(){
		return mPlayFileName;
	}
	
	public int getPlayTotalTime(){
		return mPlayTotalTime;
	}
	
	public int getPlayTime(){
		return mPlayTime;
	}
	
	
	public void setPlayTotalTime(int nTotalTime){
		mPlayTotalTime = nTotalTime;
	}
	
	public void setPlayTime(int nPlayTime){
		mPlayTime = nPlayTime;
	}
	
	public void setEnabledState(boolean bEnabled){
		mIsEnabled = bEnabled;
	}
	
	public void setPlayFileName(String strPlayFileName){
		mPlayFileName = strPlayFileName;
	}
	
	/**
	 * Clears the times and name but sets the enabled flag to true, not false.
	 */
	public void reset(){
		mPlayTotalTime 	= 0;
		mPlayTime		= 0;
		mIsEnabled		= true;
		mPlayFileName	= "";
	}
	
	public String toString(){
		
		return "[DMBLocalPlayInfo] - PlayFileName : "+ mPlayFileName + " Enabled State : "+
		mIsEnabled + " Total Play Time : " + mPlayTotalTime + " Play Time : " + mPlayTime;
	}
}
