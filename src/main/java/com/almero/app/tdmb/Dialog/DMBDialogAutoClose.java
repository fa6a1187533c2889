/*
 * Wraps a single-choice DMB dialog for picking an auto-close interval and reports the outcome
 * through IAutoClosePopListener. The constructor builds the dialog with the current choice
 * checked. Tapping an item closes the dialog with that item's index, and the dismiss callback
 * turns that result into either a selection event or a plain dismiss event.
 */
package com.almero.app.tdmb.Dialog;

import android.content.Context;
import android.content.DialogInterface;

import com.almero.app.tdmb.R;

public class DMBDialogAutoClose extends DMBDialogWrapper implements
        DMBDialog.onDismissListener {

    /**
     * Values 0 to 6 double as positions in R.array.autoclose, because the current one is passed as
     * the checked item of the list.
     */
    public final static int AUTOCLOSE_RELEASE = 0;
    public final static int AUTOCLOSE_05MIN = 1;
    public final static int AUTOCLOSE_10MIN = 2;
    public final static int AUTOCLOSE_20MIN = 3;
    public final static int AUTOCLOSE_30MIN = 4;
    public final static int AUTOCLOSE_40MIN = 5;
    public final static int AUTOCLOSE_1HOUR = 6;

    public interface IAutoClosePopListener {
        void onAutoCloseDialogEvent(int evt, int data);
    }

    public final static int EVT_SELECT_ITEM = 1001;
    public final static int EVT_DIALOG_DISMISS = 1002;

    private IAutoClosePopListener mAutoCloseListener;
    public void setAutoClosePopListener(IAutoClosePopListener l) {
        mAutoCloseListener = l;
    }

    private int mCurrentElapseId = AUTOCLOSE_RELEASE;

    public DMBDialogAutoClose(Context context, int elapse_id) {
        mContext = context;
        mCurrentElapseId = elapse_id;

        initDialog();
    }

    public void show() {
        if (!mDialog.isShowing())
            mDialog.show(true);

    }

    /**
     * Does nothing once onDismiss has cleared mDialog or while the dialog is not showing.
     */
    public void close(int nResult) {
        if (mDialog != null && mDialog.isShowing())
            mDialog.close(nResult);
    }

    /**
     * The clicked id becomes the close result, which onDismiss then reports as the selected item.
     */
    private DialogInterface.OnClickListener mOnClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
            close(id);
        }
    };

    private void initDialog() {
        mDialog = new DMBDialog(mContext);
        mDialog.setTitle(R.string.tkn_submenu_autostop);
        mDialog.setSingleChoiceItems(R.array.autoclose, mCurrentElapseId,
                mOnClickListener);
        mDialog.setOnDismissListener(this);
        mDialog.setCancelButtonListener(null);
    }

    @Override
    public void onDismiss(int nResult) {
        // mDialog is cleared before notifying, so a second dismiss for the same dialog reports
        // nothing. A result of zero or more is sent as EVT_SELECT_ITEM with that index, and a
        // negative one as EVT_DIALOG_DISMISS.
        if (mDialog != null) {
            mDialog = null;
            if (mAutoCloseListener != null && nResult >= 0) {
                mAutoCloseListener.onAutoCloseDialogEvent(EVT_SELECT_ITEM,
                        nResult);
            } else if (mAutoCloseListener != null) {
                mAutoCloseListener.onAutoCloseDialogEvent(EVT_DIALOG_DISMISS,
                        nResult);
            }
        }
    }

}
