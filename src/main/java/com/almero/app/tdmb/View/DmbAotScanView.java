/*
 * Shows channel scan progress. startScan resets progress to 0 and shows the view, setProgress
 * updates the label text and the progress image together, and finishScan hides the view with GONE.
 */
package com.almero.app.tdmb.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.almero.app.tdmb.R;

public class DmbAotScanView extends RelativeLayout {
    private DMBScanProgressImageView mProgressImageView;
    private TextView mProgressTextView;

    public DmbAotScanView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public DmbAotScanView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DmbAotScanView(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mProgressImageView = (DMBScanProgressImageView)findViewById(R.id.aot_scan_progress_image);
        mProgressTextView = (TextView)findViewById(R.id.aot_scan_progress_text);
    }

    public void startScan() {
        setProgress(0);
        setVisibility(View.VISIBLE);
    }
    public void finishScan() {
        setVisibility(View.GONE);
    }
    public void setProgress(int progress) {
        // Negative values are ignored; 42 gives the scan label followed by " : 42 %".
        if (progress >= 0) {
            String string = getResources().getString(R.string.tkn_scan_channel);
            mProgressTextView.setText(string + " : " + progress + " %");
            mProgressImageView.setProgress(progress);
        }
    }
}
