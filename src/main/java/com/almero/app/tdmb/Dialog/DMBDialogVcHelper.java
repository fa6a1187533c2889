/*
 * Shows a timed voice command help popup with a play section and a screen section, stacked in
 * portrait and placed side by side in landscape. show draws the popup, lays it out for the current
 * orientation and registers for configuration callbacks, so a rotation while it is visible lays it
 * out again. Dismissal unregisters the callbacks and then notifies the dismiss listener.
 */
package com.almero.app.tdmb.Dialog;

import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.almero.app.tdmb.R;
import com.almero.app.tdmb.Utils.DMBUtil;

public class DMBDialogVcHelper implements ComponentCallbacks, DMBDialog.onDismissListener 
{
	private Context mContext;
	private DMBDialog mDialog;
	private LinearLayout mPlayHelperLinearLayout;
	private LinearLayout mScreenHelperLinearLayout;
	/**
	 * The configuration snapshot taken at show, which later changes are diffed against.
	 */
	private Configuration mConfiguration = new Configuration();
	/**
	 * onDismiss calls this without a null check, so it must be set before the popup can be
	 * dismissed.
	 */
	private IVcHelperDismissListener mDimissListener;	

	public interface IVcHelperDismissListener
	{
		public void onDismiss();
	}
	public DMBDialogVcHelper(Context context)
	{
		mContext = context;
    	mDialog = new DMBDialog(context, R.layout.dmbpop_voice_command_helper, true);
    	mDialog.setDuration(5000);
    	mPlayHelperLinearLayout = (LinearLayout)mDialog.getViewByID(R.id.play_helper);
    	mScreenHelperLinearLayout = (LinearLayout)mDialog.getViewByID(R.id.screen_helper);
    	mDialog.setOnDismissListener(this);
	}
	
	public void setDimissListener(IVcHelperDismissListener dimissListener)
	{
		mDimissListener = dimissListener;
	}
	
	/**
	 * Returns true only when this call actually showed the popup, and false when it was already
	 * showing.
	 */
	public boolean show()
	{
		boolean bDir = true;
		if(mDialog != null && !mDialog.isShowing())
		{
			mDialog.show(false);
			// Each showing registers again, as each dismissal unregisters.
			mContext.registerComponentCallbacks(this);
			// Only an initial size; layoutToOrientation replaces it a few lines below.
			mDialog.setWindowSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			mConfiguration.setTo(mContext.getResources().getConfiguration());
			int nOrientation = mConfiguration.orientation;
			// Only the exact portrait value selects the portrait layout; any other value,
			// undefined included, gets the landscape layout.
			if (nOrientation == Configuration.ORIENTATION_PORTRAIT){
				bDir = true;
			}else {
				bDir = false;
			}
			layoutToOrientation(bDir);
			bDir = true;
		} else {
			bDir = false;
		}

		return bDir;
	}
	
	public void close()
	{
		if(mDialog != null) {
			mDialog.close(-1);
		}
	}
	
	/**
	 * Portrait sizes the window to full width by 393 dp; landscape sizes it to 456 dp by 334 dp.
	 */
	private void layoutToOrientation(boolean portrait) // true : portrait, false : landscape
	{
		layoutChildToOrientation(mPlayHelperLinearLayout, portrait);
		layoutChildToOrientation(mScreenHelperLinearLayout, portrait);
		mDialog.setWindowSize((portrait ? ViewGroup.LayoutParams.MATCH_PARENT : DMBUtil.getDensityPixel(mContext, 456)),(portrait ? DMBUtil.getDensityPixel(mContext, 393) : DMBUtil.getDensityPixel(mContext, 334)));
	}
	
	/**
	 * Expects a title at child 0 and helper content at child 1, both with
	 * LinearLayout.LayoutParams. In landscape the title is fixed at 176 dp and weight 1 lets the
	 * helper fill the remaining width.
	 */
	private void layoutChildToOrientation(LinearLayout linearLayout, boolean portrait) 
	{
	    linearLayout.setOrientation(portrait ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);      
	    View groupTitle = linearLayout.getChildAt(0);
	    View groupHelperView = linearLayout.getChildAt(1);
	    
	    LinearLayout.LayoutParams groupTitleLayoutParams = (LinearLayout.LayoutParams) groupTitle.getLayoutParams();
	    groupTitleLayoutParams.width = portrait ? LinearLayout.LayoutParams.MATCH_PARENT : DMBUtil.getDensityPixel(mContext, 176);
	    groupTitleLayoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
	    
	    LinearLayout.LayoutParams groupHelperViewLayoutParams = (LinearLayout.LayoutParams) groupHelperView.getLayoutParams();
	    groupHelperViewLayoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
	    groupHelperViewLayoutParams.height = portrait ? LinearLayout.LayoutParams.MATCH_PARENT : LinearLayout.LayoutParams.WRAP_CONTENT;
	    groupHelperViewLayoutParams.weight = portrait ? 0 : 1;	    
	}
	
	/**
	 * Runs while the dialog shows. The snapshot is updated only when the orientation bit (0x0080)
	 * differs.
	 */
	public void onConfigurationChanged(Configuration newConfig) 
	{
		int nDiffResult = mConfiguration.diff(newConfig);
		if((nDiffResult & ActivityInfo.CONFIG_ORIENTATION) == ActivityInfo.CONFIG_ORIENTATION) // orientation changed
		{
			boolean portrait = false;
			// Reads the orientation from the new configuration, because the snapshot still holds
			// the old one at this point.
			int nOrientation = newConfig.orientation;
			if (nOrientation == Configuration.ORIENTATION_PORTRAIT){
				portrait = true;
			}
			layoutToOrientation(portrait);
			mConfiguration.setTo(newConfig);
		}
	}

	@Override
	public void onLowMemory() {
		
	}

	@Override
	public void onDismiss(int result) {
		// Unregisters first, so no layout callback runs after the listener has been told.
		mContext.unregisterComponentCallbacks(this);
		mDimissListener.onDismiss();
	}
	
}
