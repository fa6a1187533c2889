/*
 * Holds process-wide UI focus flags and the file-delete mode as fields and accessors on the
 * Application object.
 */
package com.almero.app.tdmb;

import android.app.Application;

public class DMBApplication extends Application {

    public boolean mDMBPlayerFocused = false;
	public boolean mDMBDialogFocused = false;	
	public boolean mDMBWdgScrViewFocused = false;
	public boolean mDMBLayout_IndicatorFocused = false;
	public boolean mDMBMainLayoutChListFocused = false;
	public boolean mDMBMainLayoutSmartCoverFocused = false;
	public boolean mDMBAotPlayerFocused = false;	
	/**
	 * Starts OFF until setDeleteMode changes it.
	 */
	private fileDeleteMode mDeleteMode =  fileDeleteMode.DELETE_MODE_OFF;

	public enum fileDeleteMode {
	    DELETE_MODE_ON,
		DELETE_MODE_OFF,
		DELETE_MODE_DELETING //deleting
	}
    
    public boolean getFocused() {
		// A non-short-circuit OR of only four flags; widget-screen, smart-cover and always-on-top
		// focus are not counted.
		return mDMBPlayerFocused | mDMBDialogFocused | mDMBLayout_IndicatorFocused | mDMBMainLayoutChListFocused;
	}

    public void setDeleteMode(fileDeleteMode isdeleteMode ) {
        mDeleteMode = isdeleteMode;
    }

    public fileDeleteMode getDeleteMode() {
        return mDeleteMode;
    }
	
}
