/*
 * Declares the commands a DMB controller exposes, each returning an int. The commands cover
 * start-up and exit, playing live channels or recorded files, pausing, seeking, capturing,
 * recording, scanning for channels and choosing the video surface.
 */
package com.almero.app.tdmb.Interface;

import android.view.SurfaceHolder;

import java.util.ArrayList;

public interface IDMBController {

	public abstract int cmdDisplayVideo();

	public abstract int cmdInit();

	/**
	 * Exit takes an IObserver, the type that receives DMBEvent objects through dmb_event_handler.
	 */
	public abstract int cmdExit(IObserver cb);

	public abstract int cmdPlay();

	public abstract int cmdStop();

	public abstract int cmdInActive();

	public abstract int cmdPause();

	public abstract int cmdResume();

	/**
	 * Single capture writes to one path, with a flag for overwriting an existing file and the
	 * requested width and height.
	 */
	public abstract int cmdCapture(String path, boolean bOverWrite, int width, int height);
	/**
	 * Multi-capture takes a list of paths rather than one, plus the delay between captures.
	 */
	public abstract int cmdMultiCapture(ArrayList<String> path, boolean bOverWrite, int width, int height, int delayMSec);

	/**
	 * The scan area is passed as a float.
	 */
	public abstract int cmdChannelScan(float areaScan);

	public abstract int cmdCancelChannelScan(Object arg);

	public abstract int cmdRecord(String recordingFileName, String thumbnailFileName, int thumbnail_dx, int thumbnail_dy,
			int maxRecordedFileSize);

	public abstract int cmdStopRecord(Object arg);

	public abstract int cmdCancelRecord(Object arg);

	public abstract int cmdChSelect(int serviceChannel);

	public abstract int cmdSetVideoDisplay(SurfaceHolder surfaceHolder);

	/**
	 * File playback takes a start position and a flag for starting paused.
	 */
	public abstract int cmdPlayFile(String filePath, int startPosition, boolean pause);

	public abstract int cmdPlayAir(int serviceChannel);

	public abstract int cmdFileSelect(String filePath, int pos);

	public abstract int cmdMove(int dTime);
	
	public abstract int cmdSetDisplayRSSI(int mode);
}
