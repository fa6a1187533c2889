/*
 * A SurfaceView that paints its background with the aotBackground color after inflation, and again
 * each time it is set to INVISIBLE or GONE.
 */
package com.almero.app.tdmb.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.View;

import com.almero.app.tdmb.R;

public class DmbAotSurfaceView extends SurfaceView {

    public DmbAotSurfaceView(Context context) {
        super(context);
    }

    public DmbAotSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DmbAotSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setBackgroundColor(getResources().getColor(R.color.aotBackground));
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Any state but VISIBLE repaints the color; becoming visible leaves the current background
        // as it is.
        if (visibility != View.VISIBLE)
            setBackgroundColor(getResources().getColor(R.color.aotBackground));
    }
}
