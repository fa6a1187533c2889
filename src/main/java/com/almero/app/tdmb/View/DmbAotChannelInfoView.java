/*
 * Shows a signal-strength icon with a level image and a channel label. onFinishInflate finds the
 * three children and maps levels 0 to 5 to drawables; setAntennaLevel and setChannelInfo update
 * them afterwards. setVisibility applies the same visibility to the children as well as the
 * container.
 */
package com.almero.app.tdmb.View;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.almero.app.tdmb.R;

public class DmbAotChannelInfoView extends RelativeLayout {
    
    private ImageView mAntennaIconView;
    private ImageView mAntennaLevelView;
    private DMBWdgTextView mChannelTextView;
    
    /**
     * Level-to-drawable table, filled in onFinishInflate with one entry for each level from 0 to
     * 5.
     */
    private SparseIntArray mResourceAntena = new SparseIntArray();

    public DmbAotChannelInfoView(Context context) {
        super(context);
    }

    public DmbAotChannelInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DmbAotChannelInfoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Must run before the other methods, because all of them use the children found here.
     */
    @Override
    protected void onFinishInflate() {
        mAntennaIconView  = (ImageView)findViewById(R.id.aot_rssi_icon);
        mAntennaLevelView = (ImageView)findViewById(R.id.aot_rssi_level);
        mChannelTextView  = (DMBWdgTextView)findViewById(R.id.aot_channel_text_view);
        
        mResourceAntena.put(0, R.drawable.aot_dmb_icon_antena_0);
        mResourceAntena.put(1, R.drawable.aot_dmb_icon_antena_1);
        mResourceAntena.put(2, R.drawable.aot_dmb_icon_antena_2);
        mResourceAntena.put(3, R.drawable.aot_dmb_icon_antena_3);
        mResourceAntena.put(4, R.drawable.aot_dmb_icon_antena_4);
        mResourceAntena.put(5, R.drawable.aot_dmb_icon_antena_5);
    }

    @Override
    public void setVisibility(int visibility) {
        mAntennaIconView.setVisibility(visibility);
        mAntennaLevelView.setVisibility(visibility);
        mChannelTextView.setVisibility(visibility);
        super.setVisibility(visibility);
    }
    
    public void setAntennaLevel(int level) {
        // A negative level hides the level image, and the image is also cleared, because
        // SparseIntArray.get returns 0 for a missing key and setImageResource(0) shows nothing.
        // Levels above 5 show the level-5 image; e.g. 7 shows level 5.
        if(level < 0) {
            mAntennaLevelView.setVisibility(View.INVISIBLE);
        } else {
            mAntennaLevelView.setVisibility(View.VISIBLE);
        }
                
        // clamp to the 6 antenna levels (0-5)
        level = (level > 5) ? 5 : level;
        
        mAntennaLevelView.setImageResource(mResourceAntena.get(level));
    }
    
    public void setChannelInfo(String channelName, String serviceName) {
        // Shows the name followed by the service in parentheses; e.g. channel "A" and service "B"
        // give "A (B)".
        mChannelTextView.setText(channelName + " (" + serviceName + ")");
    }
}
