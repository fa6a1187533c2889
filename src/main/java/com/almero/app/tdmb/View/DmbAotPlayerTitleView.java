/*
 * Title bar for the player with three image buttons, each of which posts one request to the
 * player's message handler. All three share one focus listener. setAotMessageHandler must be
 * called before any button is clicked, because the click listeners use the handler without a null
 * check.
 */
package com.almero.app.tdmb.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.almero.app.tdmb.DmbAotPlayer;
import com.almero.app.tdmb.R;
import com.almero.app.tdmb.Utils.DmbAotMessage;

public class DmbAotPlayerTitleView extends RelativeLayout 
{
	private ImageView mActionButtonView;
	private ImageView mViewModeButtonView;
	private ImageView mCloseButtonView;
	
	private DmbAotPlayer.AotMessageHandler mAotMessageHandler;
	
	public DmbAotPlayerTitleView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
	}

	public DmbAotPlayerTitleView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}

	public DmbAotPlayerTitleView(Context context) 
	{
		super(context);
	}
	
	@Override
	protected void onFinishInflate() 
	{
		mActionButtonView = (ImageView)findViewById(R.id.aot_player_app_icon);
		mViewModeButtonView = (ImageView)findViewById(R.id.aot_go_list_icon);
		mCloseButtonView = (ImageView)findViewById(R.id.aot_player_close_icon);
		
		mActionButtonView.setOnClickListener(mActionButtonClickListener);
		mViewModeButtonView.setOnClickListener(mViewModeButtonClickListener);
		mCloseButtonView.setOnClickListener(mCloseButtonClickListener);
	}
	
	@Override
	public void setOnFocusChangeListener(OnFocusChangeListener l) 
	{
		mActionButtonView.setOnFocusChangeListener(l);
		mViewModeButtonView.setOnFocusChangeListener(l);
		mCloseButtonView.setOnFocusChangeListener(l);
	}
	
	public void setAotMessageHandler(DmbAotPlayer.AotMessageHandler aotMessageHandler)
	{
		mAotMessageHandler = aotMessageHandler;
	}
	
	private OnClickListener mActionButtonClickListener = new OnClickListener ()
    {
		@Override
		public void onClick(View v) 
		{
			// The app icon asks the handler to bring up the activity.
			mAotMessageHandler.sendEmptyMessage(DmbAotMessage.DMB_AOT_MESSAGE_RUN_ACTIVITY);
		}
    };
    
    private OnClickListener mViewModeButtonClickListener = new OnClickListener ()
    {
		@Override
		public void onClick(View v) 
		{
			// The list icon asks the handler to switch the view mode.
			mAotMessageHandler.sendEmptyMessage(DmbAotMessage.DMB_AOT_MESSAGE_CHANGE_VIEW_MODE);
		}
    };
    
    private OnClickListener mCloseButtonClickListener = new OnClickListener ()
    {
		@Override
		public void onClick(View v) 
		{
			// Close goes through the handler's sendFinishAotMessage method instead of a plain
			// message code.
			mAotMessageHandler.sendFinishAotMessage();
		}
    };
}
