/*
 * Message codes for the always-on-top DMB player, plus a holder that packs SurfaceHolder.Callback
 * arguments into one message object. Codes in the 1000s cover the timer, exit and launch; the
 * 2000s cover channel control, surface events and view mode.
 */
package com.almero.app.tdmb.Utils;

import android.view.SurfaceHolder;

public class DmbAotMessage 
{
	public static final int DMB_AOT_MESSAGE_WEAKFIELD_TIMER_EXPIRED = 1001;
	public static final int DMB_AOT_MESSAGE_EXIT = 1002;	
	public static final int DMB_AOT_MESSAGE_RUN_ACTIVITY = 1003;
	public static final int DMB_AOT_MESSAGE_CAN_NOT_RUN = 1004;

	public static final int DMB_AOT_MESSAGE_SCAN_CHANNEL = 2001;
	public static final int DMB_AOT_MESSAGE_PLAY_CHANNEL = 2002;
	public static final int DMB_AOT_MESSAGE_PLAY_NEXT_CHANNEL = 2003;
	public static final int DMB_AOT_MESSAGE_PLAY_PREVIOUS_CHANNEL = 2004;

	public static final int DMB_AOT_MESSAGE_SURFACE_CREATED = 2005;
	public static final int DMB_AOT_MESSAGE_SURFACE_CHANGED = 2006;
	public static final int DMB_AOT_MESSAGE_SURFACE_DESTROYED = 2007;
	
	public static final int DMB_AOT_MESSAGE_CHANGE_VIEW_MODE = 2008;

	public static class DmbAotSurfaceCallbackObject {
		private SurfaceHolder mHolder;
		private int mFormat;
		private int mWidth;
		private int mHeight;

		public DmbAotSurfaceCallbackObject (SurfaceHolder holder, int format, int width, int height) {
			mHolder = holder;
			mFormat = format;
			mWidth = width;
			mHeight = height;
		}

		/**
		 * Used when only the holder is known, as for surface created and destroyed events; format,
		 * width and height then stay 0.
		 */
		public DmbAotSurfaceCallbackObject (SurfaceHolder holder) {
			mHolder = holder;
		}

		public SurfaceHolder getHolder() {
			return mHolder;
		}

		public int getFormat() {
			return mFormat;
		}

		public int getWidth() {
			return mWidth;
		}

		public int getHeight() {
			return mHeight;
		}
	}	
}
