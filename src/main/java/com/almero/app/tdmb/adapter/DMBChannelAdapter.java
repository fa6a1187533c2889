/*
 * Binds a list of DMBChannel objects to list rows, showing the channel name, the service name in
 * parentheses, an icon chosen by channel type and, with the default row layout, a favorite star.
 * Callers register type icons with setChTypeIcon before rows are drawn. They switch rows on or off
 * with setEnabled or setViewEnabled, and the change shows only when getView next binds a row. A
 * click on the star passes the row position to IFavoritesClickListener and then redraws the list
 * so the star matches the updated favorite flag.
 */
package com.almero.app.tdmb.adapter;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.almero.app.tdmb.DataType.DMBChannel;
import com.almero.app.tdmb.R;

import java.util.List;

public class DMBChannelAdapter extends ArrayAdapter<DMBChannel> {
	
	private Context mContext;
	private boolean mEnabled = true;
	
	/**
	 * Maps a channel type to a drawable resource ID; an unregistered type reads back as 0, which
	 * setViewImage treats as no icon.
	 */
	private SparseIntArray mChTypeIcon = new SparseIntArray();
	private int mResID;
	
	
	public interface IFavoritesClickListener {
		public void checkFavorite(int position);
	}
	
	private IFavoritesClickListener mFavoriteClickListener;
	private View.OnClickListener mFavoriteIconClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
				if(v.getId() == R.id.list_favorites_icon) {
					// The tag is the row position stored by getView; it is rewritten on every
					// bind, so a recycled view reports the row it currently shows.
					mFavoriteClickListener.checkFavorite((Integer) v.getTag());
					notifyDataSetChanged();
				}
			}
	};
	
	public DMBChannelAdapter(Context context, int nResID, List<DMBChannel> objects) {
		super(context, 0, objects);
		
		mContext = context;
		mResID = nResID;
	}
	
	// Favorite Item Check
	public DMBChannelAdapter(Context context, List<DMBChannel> objects, IFavoritesClickListener l) {
		super(context, 0, objects);

		mContext = context;
		mFavoriteClickListener = l;
		
	}
	
	public void setChTypeIcon(int nChType, int drawableResourceID) {
		mChTypeIcon.put(nChType, drawableResourceID);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View retView = convertView;
	
		if(retView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
			retView = inflater.inflate( mResID > 0 ?
											mResID : 
											R.layout.dmb_listitem_channel,
											parent, 
											false);
		}
		
		DMBChannel channelInfo = getItem(position);
		
		TextView tvChName = (TextView) retView.findViewById(R.id.ch_name);
		if(tvChName != null) {
			tvChName.setText(channelInfo.getChannelName());
		}
		
		TextView tvSvcName = (TextView) retView.findViewById(R.id.service_name);
		if(tvSvcName != null) {
			tvSvcName.setText("(" + channelInfo.getServiceName() + ")");
		}
		
		ImageView ivTypeIcon = (ImageView) retView.findViewById(R.id.list_channel_item_type);
		setViewImage(ivTypeIcon, channelInfo.getChType());
		
		// Only the default layout (mResID 0 or below, as the favorites constructor leaves it) gets
		// the star wiring; custom layouts skip it.
		if(mResID <= 0) {
			ImageView favoriteIcon = (ImageView) retView.findViewById(R.id.list_favorites_icon);
			favoriteIcon.setTag(position);
			favoriteIcon.setOnClickListener(mFavoriteIconClickListener);
			favoriteIcon.setImageResource(channelInfo.isFavorites() ? R.drawable.btn_star_sel_dark : R.drawable.btn_star_non_dark);
		}
		
		// For a ViewGroup the descendants are toggled recursively while the root itself is left as
		// it is; a plain view is toggled directly.
		if(retView instanceof ViewGroup) {
			setAllChildEnable( (ViewGroup)retView, mEnabled );
		}
		else {
			retView.setEnabled( mEnabled );
		}
		
		return retView;
	}
	
	public void setAllChildEnable(ViewGroup vRoot, boolean bEnable) {
		View vChild;
		
		for(int i=0; i < vRoot.getChildCount(); i++)
		{
			vChild = vRoot.getChildAt(i);
			
			if( vChild instanceof ViewGroup ) {
				vChild.setEnabled(bEnable);
				
				setAllChildEnable((ViewGroup)vChild, bEnable);
			}
			else {
				vChild.setEnabled(bEnable);
			}
		}
	}
	
	public void setEnabled(boolean bEnabled) {
		mEnabled = bEnabled;
	}
	
	public void setViewImage(ImageView v, int nChType) {
		if(mChTypeIcon == null) return;
		if(v == null) return;
		
		// SparseIntArray.get yields 0 for an unregistered type, so the > 0 check skips it;
		// registered drawables must be state lists because of the StateListDrawable cast.
		Integer nResID = mChTypeIcon.get(nChType);
		if(nResID != null && nResID > 0) {
			StateListDrawable d = (StateListDrawable) mContext.getResources().getDrawable(nResID);
			if(d != null)
				v.setImageDrawable(d);
		}
	}
	
	public void setViewEnabled(boolean enabled) {
		mEnabled = enabled;
	}
}
