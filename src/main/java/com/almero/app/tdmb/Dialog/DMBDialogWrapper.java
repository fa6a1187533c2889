/*
 * A base class that holds a dialog, its context and a key listener for subclasses that create
 * mDialog themselves. Every method checks for a null dialog first, and the key listener is stored
 * even when no dialog exists yet.
 */
package com.almero.app.tdmb.Dialog;

import android.content.Context;

public class DMBDialogWrapper
{
    protected DMBDialog mDialog;
    protected Context mContext;
    protected DMBDialog.IDMBDialogKeyListener mKeyListener;
    
    public boolean isShowing()
    {
        if (mDialog != null && mDialog.isShowing())
            return true;
        else
            return false;
        
    }
    
    /**
     * Acts only while the dialog is showing.
     */
    public void closeImmediately()
    {
        if (mDialog != null)
        {
            if (mDialog.isShowing())
                mDialog.closeImmediately();
        }
    }
    
    /**
     * A null listener clears only the stored field; the dialog keeps whatever listener it had
     * before.
     */
    public void setKeyListener(DMBDialog.IDMBDialogKeyListener listener)
    {
        if (mDialog != null)
        {
            if (listener != null)
                mDialog.setDialogKeyEvtListener(listener);
        }
        
        mKeyListener = listener;
    }
    
    public DMBDialog.IDMBDialogKeyListener getKeyListener()
    {
        return mKeyListener;
    }
}
