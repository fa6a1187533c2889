/*
 * Shows a small volume popup at the top right with a vertical seek bar, a step label and a type
 * icon. The popup closes itself after a duration of 3000: each step change restarts it, a touch on
 * the bar suspends it with -1, and release restarts it. Every progress change, from the user or
 * from setVolumeStep, updates the label and reaches the listener. Dismissal clears the dialog, so
 * each instance is shown once.
 */
package com.almero.app.tdmb.Dialog;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.almero.app.tdmb.R;
import com.almero.app.tdmb.Utils.DMBUtil;
import com.almero.app.tdmb.View.DMBVerticalSeekBar;

public class DMBDialogVolume implements DMBDialog.onDismissListener, SeekBar.OnSeekBarChangeListener
{
    private Context mContext;
    private DMBDialog mDialog;
    private TextView mStepTextView;
    private ImageView mVolumeIcon;
    private DMBVerticalSeekBar mSeekBar;
    private DialogVolumeInterface mListener;
    private DMBDialog.IDMBDialogKeyListener mKeyListener;
    
    public void setDialogVolumeListener(DialogVolumeInterface listener)
    {
        mListener = listener;
    }
    
    public interface DialogVolumeInterface
    {
        public void onDismiss();
        public void onVolumeChange(int value);
    }
    
    public DMBDialogVolume(Context context)
    {
        mContext = context;
        mDialog = new DMBDialog(mContext, R.layout.dmbpop_volume, true);
        mDialog.setOnDismissListener(this);
        mDialog.setDuration(3000);
        // Offsets of 5 dp and 43 dp, taken from the top-right corner set by the gravity below.
        mDialog.setWindowPosition(DMBUtil.getDensityPixel(context, 5), DMBUtil.getDensityPixel(context, 43));
        mDialog.setGravity(Gravity.TOP | Gravity.RIGHT);
        mStepTextView = (TextView)mDialog.getViewByID(R.id.volume_step);
        mVolumeIcon = (ImageView)mDialog.getViewByID(R.id.volume_icon);
        mSeekBar = (DMBVerticalSeekBar)mDialog.getViewByID(R.id.volume_seekbar);
        mSeekBar.setOnSeekBarChangeListener(this);
    }
    
    public void show()
    {
        if (mDialog != null)
            mDialog.show(false);
    }
    
    public void close()
    {
        if (mDialog != null)
            mDialog.close(-1);
    }
    
    /**
     * The listener is stored even when the dialog is gone.
     */
    public void setDialogKeyEvtListener(DMBDialog.IDMBDialogKeyListener listener)
    {
        mKeyListener = listener;
        if (mDialog != null)
            mDialog.setDialogKeyEvtListener(mKeyListener);
    }
    
    /**
     * Clamps to the bar's range. With a maximum of 15, a step of 20 becomes 15 and -3 becomes 0.
     */
    public void setVolumeStep(int step)
    {
        if (step < 0)
            step = 0;
        else if (step > mSeekBar.getMax())
            step = mSeekBar.getMax();
        
        mSeekBar.setProgressAndThumb(step);
        if (mDialog != null)
            mDialog.setDuration(3000);
    }
    
    public void setVolumeTypeIcon(Drawable d)
    {
        if (mVolumeIcon != null)
            mVolumeIcon.setImageDrawable(d);
    }
    
    public void setVolumeTypeIconResource(int resId)
    {
        if (mVolumeIcon != null)
            mVolumeIcon.setImageResource(resId);
    }

    /**
     * After dismissal mDialog is null, so show, close, the key setter and the duration resets do
     * nothing. Showing again needs a new instance.
     */
    @Override
    public void onDismiss(int result)
    {
        if (mListener != null)
            mListener.onDismiss();
        mDialog = null;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // fromUser is not checked, so programmatic steps also update the label and the listener.
        if (mStepTextView != null)
            mStepTextView.setText(String.valueOf(progress));

        if (mListener != null)
            mListener.onVolumeChange(progress);
        // A held thumb keeps the popup open until it is released.
        if (mDialog != null && !seekBar.isPressed())
            mDialog.setDuration(3000);
    }

    /**
     * -1 holds the popup open for the whole drag; onStopTrackingTouch restores the 3000 timeout.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (mDialog != null)
            mDialog.setDuration(-1);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (mDialog != null)
            mDialog.setDuration(3000);
    }
}
