package com.almero.app.tdmb.Interface;

import android.view.SurfaceHolder;

import java.util.ArrayList;

/**
 * Player commands; every cmd method returns an int status code to the caller.
 */
public interface IDMBController {

	public abstract int cmdDisplayVideo();

	public abstract int cmdInit();

	/**
	 * Exit takes the observer to be told about the outcome, unlike the other commands.
	 */
	public abstract int cmdExit(IObserver cb);

	public abstract int cmdPlay();

	public abstract int cmdStop();

	public abstract int cmdInActive();

	public abstract int cmdPause();

	public abstract int cmdResume();

	public abstract int cmdCapture(String path, boolean displayMsg, int width, int height);
	/**
	 * Multi-capture takes a list of paths rather than one, plus the channel number.
	 */
	public abstract int cmdMultiCapture(ArrayList<String> path, boolean displayMsg, int width, int height, int chNo);

	/**
	 * Scan length is passed as a float total time.
	 */
	public abstract int cmdChannelScan(float TotalScanTime);

	public abstract int cmdCancelChannelScan(Object arg);

	public abstract int cmdRecord(String filepath, String filename, int Quality, int width,
			int height);

	public abstract int cmdStopRecord(Object arg);

	public abstract int cmdCancelRecord(Object arg);

	public abstract int cmdChSelect(int frequencyIndex);

	public abstract int cmdSetVideoDisplay(SurfaceHolder surfaceHolder);

	public abstract int cmdPlayFile(String path, int duration, boolean isLive);

	public abstract int cmdPlayAir(int duration);

	public abstract int cmdFileSelect(String filePath, int pos);

	public abstract int cmdMove(int sec);
	
	public abstract int cmdSetDisplayRSSI(int mode);
}
