/*
 * A bar whose view-mode button, found after inflation, posts DMB_AOT_MESSAGE_CHANGE_VIEW_MODE to
 * the handler set through setAotMessageHandler. Clicks made before a handler is set are dropped.
 */
package com.almero.app.tdmb.View;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.almero.app.tdmb.R;
import com.almero.app.tdmb.Utils.DmbAotMessage;

public class DmbAotTitleBarExView extends LinearLayout {
    private Handler mAotMessageHandler;
    private ImageView mViewModeButton;
    
    public DmbAotTitleBarExView(Context context) {
        super(context);
    }

    public DmbAotTitleBarExView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mViewModeButton = (ImageView)findViewById(R.id.aot_title_mode);
        mViewModeButton.setOnClickListener(mViewModeButtonClickListener);
    }

    private View.OnClickListener mViewModeButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Empty message only; the receiving handler decides what the mode change does.
            if (mAotMessageHandler != null)
                mAotMessageHandler.sendEmptyMessage(DmbAotMessage.DMB_AOT_MESSAGE_CHANGE_VIEW_MODE);
        }
    };

    public void enableViewModeButton(boolean bEnable) {
        // The button is looked up in onFinishInflate, so calling this before inflation throws a
        // NullPointerException.
        mViewModeButton.setEnabled(bEnable);
    }
    
    public void setAotMessageHandler(Handler aotMessageHandler) {
        mAotMessageHandler = aotMessageHandler;
    }
}
