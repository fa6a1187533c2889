/*
 * An image view used as a background layer that shows a radio skin image, a plain colour fill
 * while loading, or a caller-supplied bitmap, or is hidden altogether. The show methods make the
 * view visible; hide removes it from layout.
 */
package com.almero.app.tdmb.View;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.almero.app.tdmb.R;

public class DmbAotBackgroundView extends ImageView {

    public DmbAotBackgroundView(Context context) {
        super(context);
    }

    public DmbAotBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DmbAotBackgroundView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public void showRadioSkin() {
        setVisibility(View.VISIBLE);
        // The skin is centred without scaling.
        setImageResource(R.drawable.aot_dmb_default_radio);
        setScaleType(ImageView.ScaleType.CENTER);
    }
    
    public void showLoadingBackground() {
        setVisibility(View.VISIBLE);
        setImageDrawable(new ColorDrawable(getResources().getColor(R.color.aotBackground)));
    }
    
    public void hide() {
        setVisibility(View.GONE);
    }
    
    /**
     * Does not change visibility, so the bitmap stays unseen until a show method runs. The bitmap
     * is stretched to fill the view.
     */
    public void setSlsBitmap(Bitmap bitmap) {
        setImageDrawable(new BitmapDrawable(getContext().getResources(), bitmap));
        setScaleType(ImageView.ScaleType.FIT_XY);
    }
}
