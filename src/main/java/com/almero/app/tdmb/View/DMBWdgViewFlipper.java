/*
 * A ViewFlipper that switches between the player, channel list and cover children and resizes a
 * shared screen view to suit the child shown and the display's shape. setScreen must supply the
 * screen before setWindowSize or setScreenGravity is called, because both read its layout params
 * directly; setDisplayedChild skips the resize while no screen is set. Stub children are inflated
 * the first time they are displayed. The index shown before each switch is remembered so that
 * replaceOldChild can switch back.
 */
package com.almero.app.tdmb.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewStub;
import android.widget.ViewFlipper;

import com.almero.app.tdmb.Utils.DMBUtil;

public class DMBWdgViewFlipper extends ViewFlipper {
    
    public static final int VIEW_PLAYER              = 0;
    public static final int VIEW_CHLIST              = 1;
    public static final int VIEW_SCOVER              = 2;
    
    public static final int SCOVER_WIDTH_DP          = 276;
    public static final int SCOVER_HEIGHT_DP         = 209;
    public static final int SCOVER_MARGIN_DP         = 50;
    public static final int SCOVER_MARGIN_TOP_DP     = 15;
    
    private DMBWdgScrView mScreen;
    
    private Context mContext;
    
    private int mOldChild;
    
    public DMBWdgViewFlipper(Context context) {
        super(context);
        mContext = context;
    }
    
    public DMBWdgViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }
    
    public void setScreenGravity() {
        android.widget.FrameLayout.LayoutParams surfaceLP = (android.widget.FrameLayout.LayoutParams) mScreen.getLayoutParams();
        
        int nWidth = DMBUtil.getDisplayRawWidth(mContext);
        int nHeight = DMBUtil.getDisplayRawHeight(mContext);
        
        if(surfaceLP != null) {
            // On a square display neither branch runs, and the gravity is left as it was.
            if(nWidth > nHeight) {
                surfaceLP.gravity = Gravity.CENTER;
            } else if(nWidth < nHeight) {
                surfaceLP.gravity = Gravity.CENTER_HORIZONTAL|Gravity.TOP;
            }
            mScreen.setLayoutParams(surfaceLP);
        }
    }
    
    /**
     * Landscape: uses the given width at full height.
     * Portrait: uses a 4:3 area as wide as the shorter display side.
     */
    public void setWindowSize(int width, int height) {
        
        DMBUtil.dmbLog("ViewFlipper", "width[" + width + "] height[" + height + "]");
        android.widget.FrameLayout.LayoutParams surfaceLP = (android.widget.FrameLayout.LayoutParams) mScreen.getLayoutParams();
        
        int nWidth = DMBUtil.getDisplayRawWidth(mContext);
        int nHeight = DMBUtil.getDisplayRawHeight(mContext);
        
        if(surfaceLP != null) {
            if(nWidth > nHeight) {
                surfaceLP.width = width;
                surfaceLP.height = LayoutParams.MATCH_PARENT;
                surfaceLP.gravity = Gravity.CENTER;
                
            } else if(nWidth < nHeight) {
                // In portrait this is always the width, and the height is three quarters of it;
                // e.g. a display 1080 wide by 1920 tall gives 1080 by 810.
                surfaceLP.width = nWidth > nHeight ? nHeight : nWidth;
                surfaceLP.height = surfaceLP.width*3/4;
                surfaceLP.gravity = Gravity.CENTER_HORIZONTAL|Gravity.TOP;
            }
            mScreen.setLayoutParams(surfaceLP);
        }
    }
    
    @Override
    public void setDisplayedChild(int whichChild) {
        
        // Recorded before switching, so replaceOldChild returns to the child shown before this
        // call.
        mOldChild = getDisplayedChild();
        
        int nWidth = DMBUtil.getDisplayRawWidth(mContext);
        int nHeight = DMBUtil.getDisplayRawHeight(mContext);
        
        if(mScreen != null) {
            android.widget.FrameLayout.LayoutParams LP = (android.widget.FrameLayout.LayoutParams) mScreen.getLayoutParams();
            
            mScreen.setScreenIndex(whichChild);
            if(whichChild == VIEW_PLAYER) {
                // The player always takes the longer side as width; e.g. a raw 1080x1920 display
                // gives 1920x1080 in either orientation.
                int nPlayerWidth = nWidth > nHeight ? nWidth : nHeight;
                int nPlayerHeight = nWidth > nHeight ? nHeight : nWidth;
                LP.width = nPlayerWidth;
                LP.height = nPlayerHeight;
            } else {

				// Other children get a 4:3 area as wide as the shorter side; e.g. 1080 gives 1080
				// by 810.
				nWidth = nWidth > nHeight ? nHeight : nWidth;
				LP.width = nWidth;
				LP.height = nWidth * 3 / 4;
            }
            
            mScreen.setLayoutParams(LP);
            mScreen.changeScreenSize();
        }       
        
        // A ViewStub child is inflated first; inflation replaces the stub at the same index, so
        // the flipper then shows the real view.
        View v = getChildAt(whichChild);
        if(v instanceof ViewStub) {
            ((ViewStub)v).inflate();
        }
        
        super.setDisplayedChild(whichChild);
    }
    
    public void setScreen(DMBWdgScrView vScreen) {
        mScreen = vScreen;
        
    }
    
    public void replaceOldChild() {
        // Throws if the remembered index is no longer a valid child.
        if(mOldChild < 0 || mOldChild >= getChildCount())
            throw new IllegalStateException();
        
        setDisplayedChild(mOldChild);
    }
    
    public void setOldView(int nPosition) {
        // Out-of-range positions are ignored, and the previous value is kept.
        if(nPosition < 0 || nPosition >= getChildCount())
            return;
        
        mOldChild = nPosition;
    }
}
