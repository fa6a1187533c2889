/*
 * Appends timestamped lines to a text file. A caller may set the directory and file name, then
 * calls start to open the stream, write for each message and end to close it; writes before start,
 * or after an open that failed, are skipped.
 */
package com.almero.app.tdmb.Utils;

import android.os.Environment;
import android.text.format.DateFormat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class DMBFileLog {
	private FileOutputStream mLogFileOutputStream;
	private String mFileDirPath = "";
	private String mFileName = "filelog.txt";
	public DMBFileLog(){
		// The directory defaults to external storage when it is mounted; otherwise it stays empty
		// until setDirPath changes it.
		if( Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			mFileDirPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		} else {
			mFileDirPath = "";
		}
	}
	
	public void setDirPath(String strPath){
		mFileDirPath = strPath;
	}
	
	public void setFileName(String strFileName){
		mFileName = strFileName;
	}
	
	public void start(){
    	try {
    		File dirPath = new File(mFileDirPath);
    		if( !dirPath.exists() ){
    			dirPath.mkdirs();
    		}
			File logFile = new File( mFileDirPath + "/" + mFileName);
			// Opening without append mode truncates an existing file, so each start begins a fresh
			// log.
			mLogFileOutputStream = new FileOutputStream(logFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}		

    }
    public void end(){
    	try {
    		if( mLogFileOutputStream != null ){
    			mLogFileOutputStream.close();
    		}
		} catch (Exception e) {
			e.printStackTrace();
		}		
    }
    public void write(String strMSG){
    	if( null != strMSG && 0 != strMSG.length() ){
    		if( mLogFileOutputStream != null ){
    			// Each line is the formatted time, the separator, the message and a newline;
    			// getBytes encodes with the platform default charset.
    			String timeLog = DateFormat.format("yyMMdd-kkmmss", System.currentTimeMillis()).toString();
    			String logString = timeLog + "   :   ";
    			logString += strMSG;
    			logString += "\n";
    			
    			try {
    				mLogFileOutputStream.write(logString.getBytes());
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    		}
        }
    }
}
