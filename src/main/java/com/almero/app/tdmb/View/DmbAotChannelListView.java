/*
 * Shows the DMB channel list with a scan button, and turns user taps into messages on a Handler
 * that the owner supplies through setAotMessageHandler. setDatabase must come first, because it
 * builds the adapter over the data manager's channel list. startScan, finishScan and
 * appendChannelData then refresh that adapter in place. During a scan the list frame is hidden and
 * the scanning view takes its place. isScanning reads the scanning view's visibility, and the scan
 * button's label follows it. The current channel is kept as the ListView's single checked row and
 * is brought into view with a posted smooth scroll.
 */
package com.almero.app.tdmb.View;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.almero.app.tdmb.DataManager.DMBDataManager;
import com.almero.app.tdmb.DataType.DMBChannel;
import com.almero.app.tdmb.R;
import com.almero.app.tdmb.Utils.DmbAotMessage;
import com.almero.app.tdmb.adapter.DMBChannelAdapter;

import java.util.ArrayList;

public class DmbAotChannelListView extends LinearLayout 
{
	private Button mScanButton;
	private DmbAotScanView mScanningView;
	private DMBWdgListView mChannelListView;
	private FrameLayout mChannelListMainView;
	
	private Handler mAotMessageHandler;
	private DMBDataManager mDmbDatabase;
	private DMBChannelAdapter mChannelListAdapter;
	private DMBWdgTextView mEmptyView;
	
	
	/**
	 * Marks the tapped row as the single checked item and asks the handler to play that channel,
	 * passing the row position as the message object (a boxed Integer). Nothing happens until a
	 * handler is set.
	 */
	private AdapterView.OnItemClickListener mChannelListItemClickListener = new AdapterView.OnItemClickListener () {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (mAotMessageHandler != null)
			{
				mChannelListView.setItemChecked(position, true);
				/// 2002: channel change request
				Message message = mAotMessageHandler.obtainMessage(DmbAotMessage.DMB_AOT_MESSAGE_PLAY_CHANNEL, position);
				mAotMessageHandler.sendMessage(message);
				
				// Redraws the rows so the new checked state shows.
				mChannelListAdapter.notifyDataSetChanged();
			}
		}
    };
    
    private OnClickListener mScanButtonClickListener = new OnClickListener ()
    {
		@Override
		public void onClick(View v) 
		{
			/// 2001: scan request
			if (mAotMessageHandler != null)
				mAotMessageHandler.sendEmptyMessage(DmbAotMessage.DMB_AOT_MESSAGE_SCAN_CHANNEL);
		}
    };

	public DmbAotChannelListView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
	}

	public DmbAotChannelListView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}

	public DmbAotChannelListView(Context context) 
	{
		super(context);
	}
	
	@Override
	protected void onFinishInflate() 
	{
		super.onFinishInflate();
		mScanButton = (Button)findViewById(R.id.aot_scan_button);
		mChannelListView = (DMBWdgListView)findViewById(R.id.aot_channel_listview);
		mScanningView = (DmbAotScanView)findViewById(R.id.aot_scanning_view);
		mEmptyView = (DMBWdgTextView)findViewById(R.id.aot_channel_empty_view);
		mChannelListMainView = (FrameLayout)findViewById(R.id.aot_channel_main_view);
		
		mScanButton.setOnClickListener(mScanButtonClickListener);
		
		mChannelListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mChannelListView.setOnItemClickListener(mChannelListItemClickListener);
		mChannelListView.setEmptyView(mEmptyView);
	}
	
	@Override
	protected void onConfigurationChanged(Configuration newConfig) 
	{		
		// Resources can differ per configuration, so the label and the pixel size from
		// getDimension are reapplied. The label stays in step with isScanning.
		mScanButton.setText(isScanning() ? R.string.tkn_cancel : R.string.tkn_channel_scan);
		mScanButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.aot_scan_button_size));
		super.onConfigurationChanged(newConfig);
	}
	
	public void setAotMessageHandler(Handler aotMessageHandler)
	{
		mAotMessageHandler = aotMessageHandler;
	}
	
	public void setDatabase(DMBDataManager database)
	{
		loadChannelList(database);
	}
	
	/**
	 * Needs setDatabase first, since the database and adapter are used here without null checks.
	 * Any checked row is cleared so no channel stays highlighted while a scan runs.
	 */
	public void startScan()
	{
		mDmbDatabase.readyToScan();
		
		mChannelListMainView.setVisibility(View.GONE);
		mScanningView.startScan();
		mScanButton.setText(R.string.tkn_cancel);
		
		int nActivatedPos = mChannelListView.getCheckedItemPosition();
		
		/// 01. Un Select CheckedState..
		if (nActivatedPos != ListView.INVALID_POSITION)
			mChannelListView.setItemChecked(nActivatedPos, false);
		
		mChannelListAdapter.notifyDataSetChanged();
	}
	
	public void disableScanButton()
	{
		mScanButton.setEnabled(false);
	}
	
	public void appendChannelData()
	{
		// Safe to call before setDatabase; it then does nothing.
		if(mChannelListAdapter != null)
			mChannelListAdapter.notifyDataSetChanged();
	}
	
	public void finishScan()
	{
		// Does nothing before setDatabase.
		if (mDmbDatabase != null)
		{
			mChannelListAdapter.notifyDataSetChanged();
			// Scrolls back to the top of the refreshed list.
			postSetSelection(mChannelListView, 0);
			
			mChannelListMainView.setVisibility(View.VISIBLE);
			mScanButton.setText(R.string.tkn_channel_scan);
			mScanButton.setEnabled(true);
			mScanningView.finishScan();
		}
	}
	
	public void setScanProgress(int progress)
	{
		mScanningView.setProgress(progress);
	}
	
	public boolean isScanning()
	{
		// Scanning state is not stored in this class; it is read from the scanning view's
		// visibility.
		return mScanningView.getVisibility() == View.VISIBLE ? true : false; 
	}
	
	public void setCurrentChannelIndex(final int currentChannelIndex)
	{
		// Returns early only when an adapter exists and is empty; before setDatabase it goes on.
		if (mChannelListAdapter != null && mChannelListAdapter.getCount() == 0)
			return;
		
		mChannelListView.setItemChecked(currentChannelIndex, true);
		// Scrolls only for index 0 or for a row outside the visible range. With rows 3 to 8
		// visible, index 10 scrolls and index 5 does not.
		if (currentChannelIndex == 0 || mChannelListView.getLastVisiblePosition() < currentChannelIndex 
		||  mChannelListView.getFirstVisiblePosition() > currentChannelIndex)
		{
			postSetSelection(mChannelListView, currentChannelIndex);
		}
	}
	
	/**
	 * 최초 데이터 설정. 
	 * */
	private void loadChannelList(DMBDataManager dmbDatabase)
	{
		// Only the first database is adopted. Later calls keep it and its adapter and only repeat
		// the current-channel check below. appendChannelData and finishScan only notify the
		// adapter, so new channels appear only if this same list object receives them.
		if(mDmbDatabase == null){
			mDmbDatabase = dmbDatabase;
			ArrayList<DMBChannel> Channels = dmbDatabase.getChannelList();
			mChannelListAdapter = new DMBChannelAdapter(getContext().getApplicationContext(), R.layout.dmb_aot_channel_list_item, Channels);
			// Audio and visual-radio channels share the radio icon; video channels get the TV
			// icon.
			mChannelListAdapter.setChTypeIcon(DMBChannel.CHTYPE_VIDEO, R.drawable.aot_list_icon_tv_selector);
			mChannelListAdapter.setChTypeIcon(DMBChannel.CHTYPE_AUDIO, R.drawable.aot_list_icon_radio_selector);
			mChannelListAdapter.setChTypeIcon(DMBChannel.CHTYPE_VRADIO, R.drawable.aot_list_icon_radio_selector);
			mChannelListView.setAdapter(mChannelListAdapter);
		}
			
		//채널리스트뷰 처음 들어왔을때는 현재 채널을 선택해준다. 
		if(mChannelListView.getCheckedItemCount() < 1 && !isScanning()){ //시럴행을 선택 안한 상태일때 
			setCurrentChannelIndex(mDmbDatabase.getLastChannelIndex());
		}
	}
	
	private void postSetSelection(final ListView lv, final int nSelectiedPosition) 
	{
		if (lv == null )
			return;
		
		// Posting defers the scroll until the list has handled pending work, such as the
		// notifyDataSetChanged calls made just before it.
		lv.post(new Runnable() {
		    @Override
		    public void run() {
		        if (lv != null)
		            lv.smoothScrollToPosition(nSelectiedPosition);
		    }
		});
	}
	
	@Override
	protected void onDetachedFromWindow() 
	{
		super.onDetachedFromWindow();
	}
}
