/*
 * A TextView that can draw an outlined text stroke, greys its text and shadow while disabled, and
 * refreshes its text and size when the device configuration changes. The three-argument
 * constructor reads the outline colour and width from custom attributes. It also scans the raw XML
 * attributes to remember a text resource id, the shadow parameters and an sp text size string.
 * onConfigurationChanged compares the new configuration with a saved one: on a locale change it
 * reloads the remembered string, and on a font scale change it reapplies the sp size.
 * setEnabled(true) restores the colours saved in mTextColor, so the public colour setters keep
 * that field current.
 */
package com.almero.app.tdmb.View;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.TextView;

import com.almero.app.tdmb.R;
import com.almero.app.tdmb.Utils.DMBUtil;

public class DMBWdgTextView extends TextView{
    private static final String TAG = "DMBWdgTextView";
    private static final boolean DEBUG = true;

    //--------------------------------------------------------------------------
    // DLS Extension Tag Charset
    //--------------------------------------------------------------------------
    public static final int DLS_CHAR_TAB            = 0x0009;
    public static final int DLS_CHARSET_UNICODE     = 0x0004;
    public static final int DLS_CHARSET_KSC5601     = 0x0006;
    
    /**
     * Id of the string this view shows, reloaded on a locale change. It is -1 until set, and every
     * setText call resets it to 0.
     */
    private int mTextResourceId = -1;
    
    private int mShadowColor = Color.WHITE;
    private int mOutlineColor = Color.BLACK;
    
    private float mShadowRadus, mShadowDx, mShadowDy;
    
    /**
     * Text colours that setEnabled(true) puts back after the grey disabled colour.
     */
    private ColorStateList mTextColor;
    
    /**
     * Stroke width given to the paint in onDraw, read from the borderWidth attribute.
     */
    private int mBorderWidth;
    /**
     * log writes only when this field refers to this same view, so setLog(this) turns logging on
     * for one instance.
     */
    private DMBWdgTextView mLogView;
    
    /**
     * Last configuration applied; onConfigurationChanged diffs against it.
     */
    private Configuration mConfiguration = new Configuration();
    
    /**
     * Text size as a string ending in sp, e.g. "18.0sp", taken from XML or from setTextSize;
     * updateTextSize parses it back.
     */
    private String mTextSizeValue;
    
    /**
     * Set while onDraw recolours the paint for the outline pass, so the invalidations those colour
     * setters request are ignored instead of scheduling another draw.
     */
    private boolean mPreventInvalidate = false;
    
    //------------------------------------------------
    // Constructor
    //------------------------------------------------
    private static final String ATTR_ID_TAG = "@";
    private static final String ATTR_ID_TAG_REPLACE = "0";
    private static final String ATTR_NAME_TEXT = "text";
    
    private static final String ATTR_NAME_SHADOWCOLOR = "shadowColor";
    private static final String ATTR_NAME_SHADOWDX = "shadowDx";
    private static final String ATTR_NAME_SHADOWDY = "shadowDy";
    private static final String ATTR_NAME_SHADOWRADIUS = "shadowRadius";
    private static final String ATTR_NAME_TEXTSIZE = "textSize";
    
    public DMBWdgTextView(Context context) {
        super(context);
        
        mTextColor = getTextColors();
        
        setSoundEffectsEnabled(false);
        
        mConfiguration.setTo(context.getResources().getConfiguration());
    }
    
    /**
     * Runs the three-argument constructor with the default TextView style, then repeats the sound
     * and configuration setup that it already did.
     */
    public DMBWdgTextView(Context context, AttributeSet attrs){
        this(context, attrs, android.R.attr.textViewStyle);
        
        setSoundEffectsEnabled(false);
        
        mConfiguration.setTo(context.getResources().getConfiguration());
    }
  
    public DMBWdgTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        setSoundEffectsEnabled(false);
        
        TypedArray array = getContext().obtainStyledAttributes(
                attrs,
                R.styleable.DMBWdgTextView);
        
        // A border width of 0 means no outline is drawn.
        mOutlineColor = array.getColor(R.styleable.DMBWdgTextView_outlineColor, mOutlineColor);
        mBorderWidth = array.getInt(R.styleable.DMBWdgTextView_borderWidth, 0);
                
        // Raw attribute values are read directly, in addition to what TextView has already
        // applied, so that the values can be reapplied later.
        for(int i = 0; i < attrs.getAttributeCount(); i++){ 
            if(attrs.getAttributeName(i).equalsIgnoreCase(ATTR_NAME_TEXT)){
                String strValue = attrs.getAttributeValue(i);
                
                try{
                    // An empty value makes charAt(0) throw, and a non-numeric value makes parseInt
                    // throw; in both cases the catch logs and mTextResourceId stays -1.
                    StringBuilder strTagString = new StringBuilder().append(strValue.charAt(0));
                    
                    // 리소스 Text
                    if(strTagString.toString().equals(ATTR_ID_TAG)) {
                        log("get TEXT value : " + strValue);
                        // resource ID change
                        mTextResourceId = Integer.parseInt(attrs.getAttributeValue(i).replace(ATTR_ID_TAG, ATTR_ID_TAG_REPLACE));
                        
                    }
                    
                } catch(Exception e) {
                    log("DMBWdgTextView Exception : " + e.getMessage());
                }
            } else if(attrs.getAttributeName(i).equalsIgnoreCase(ATTR_NAME_SHADOWCOLOR)) {
                // The colour as TextView resolved it, so a colour resource reads as well as a
                // literal.
                mShadowColor = getShadowColor();
                
            } else if(attrs.getAttributeName(i).equalsIgnoreCase(ATTR_NAME_SHADOWDX)) {
                // The shadow offsets and radius parsed here are what setEnabled reapplies with
                // either the grey or the saved shadow colour.
                String strValue = attrs.getAttributeValue(i);
                mShadowDx = Float.parseFloat(strValue);
            
            } else if(attrs.getAttributeName(i).equalsIgnoreCase(ATTR_NAME_SHADOWDY)) {
                String strValue = attrs.getAttributeValue(i);
                mShadowDy = Float.parseFloat(strValue);
            
            } else if(attrs.getAttributeName(i).equalsIgnoreCase(ATTR_NAME_SHADOWRADIUS)) {
                String strValue = attrs.getAttributeValue(i);
                mShadowRadus = Float.parseFloat(strValue);
            } else if(attrs.getAttributeName(i).equalsIgnoreCase(ATTR_NAME_TEXTSIZE)) {
                mTextSizeValue = attrs.getAttributeValue(i);
            }
        }
        
        // Read after the superclass has applied the XML colours, so re-enabling restores them.
        mTextColor = getTextColors();
        
        mConfiguration.setTo(context.getResources().getConfiguration());
        
        array.recycle();
    }

    /**
     * Posted so that the layout request runs after the current configuration callback has
     * finished.
     */
    private void postRequstLayout() {
        post(new Runnable() {
            
            @Override
            public void run() {
                requestLayout();
            }
        });
    }
    
    private void log(String strMSG){
        if(!DEBUG) return;
        
        if(mLogView != null && mLogView.equals(this)) {
            DMBUtil.dmbLog(TAG, strMSG);
        }
    }
    
    public void setLog(DMBWdgTextView tv){
        mLogView = tv;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        
        // With a positive border width the text is drawn twice: first as a stroke in the outline
        // colour, then normally on top using the saved colours and paint style.
        if(mBorderWidth > 0) {
            mPreventInvalidate = true;
            
            ColorStateList state = getTextColors();
            Paint.Style style = getPaint().getStyle();
            
            getPaint().setStyle(Paint.Style.STROKE);
            getPaint().setStrokeWidth(mBorderWidth);
            // The base setters leave the colours saved for re-enabling as they are.
            super.setTextColor(mOutlineColor);
            
            super.onDraw(canvas);
            
            getPaint().setStyle(style);
            super.setTextColor(state);
            
            mPreventInvalidate = false;
        }
        
        super.onDraw(canvas);
    }
    
    @Override
    public void invalidate() {
        if(!mPreventInvalidate)
            super.invalidate();
    }
    
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        int nDiffResult = mConfiguration.diff(newConfig);
        
        // Change Language
        if( mTextResourceId > 0 && (nDiffResult & ActivityInfo.CONFIG_LOCALE) == ActivityInfo.CONFIG_LOCALE) {
            int nOldTextId = mTextResourceId;
            setText(getResources().getString(mTextResourceId));
            mTextResourceId = nOldTextId;
        }
        
        if((nDiffResult & ActivityInfo.CONFIG_FONT_SCALE) == ActivityInfo.CONFIG_FONT_SCALE) {
            log("onConfigurationChanged[updateTextSize] : " + getText());
            updateTextSize();
            postRequstLayout();
        }
        
        // update Configuration
         if(nDiffResult  != 0) mConfiguration.setTo(newConfig);
         invalidate();
        
         super.onConfigurationChanged(newConfig);
    }
    
    public void setTextResource(int nResID) {
        // An id of 0 clears the text and stores 0, so later locale changes reload nothing. The id
        // is stored after setText because setText resets it.
        if(nResID != 0) {
            setText(getResources().getString(nResID));
        } else {
            setText("");
        }
        
        mTextResourceId = nResID;
    }
    
    public int getTextResource() {
        return mTextResourceId;
    }
    
    @Override
    public void setText(CharSequence text, BufferType type) {        
        // Text is always stored as spannable, whatever type the caller asked for.
        super.setText(text, BufferType.SPANNABLE);
        mTextResourceId = 0;
    }
    
    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        // Reapplies the recorded sp size on each text change; e.g. "18.0sp" is set as 18.0 sp, and
        // setTextSize rewrites the same string.
        updateTextSize();
        super.onTextChanged(text,start,lengthBefore,lengthAfter);
    }
    
    @Override
    public void setEnabled(boolean enabled) {
        log("setEnabled : " + enabled);
        // Acts only on a real change, so a repeated disable does not overwrite the saved colours
        // with the grey.
        if(isEnabled() != enabled) {
            if(!enabled) {
                mTextColor = getTextColors();
                
                // The same opaque grey is used for the text and the shadow while the view is
                // disabled.
                ColorStateList colors = ColorStateList.valueOf(0xffababab);
                super.setTextColor(colors);
                setShadowLayer(mShadowRadus, mShadowDx, mShadowDy, 0xffababab);
                
            } else {
                setShadowLayer(mShadowRadus, mShadowDx, mShadowDy, mShadowColor);
                super.setTextColor(mTextColor);
            }
            
            super.setEnabled(enabled);
        }
    }
    
    /**
     * Sets the text color (Normal Status) for all the states (normal, selected, focused) to be this color.
     * 
     * @param colors ColorStateList object containing the text color for the different states
     */
    public void setTextColor(ColorStateList colors) {
        mTextColor = colors;
        super.setTextColor(colors);
    }
    
    /**
     * Sets the text color (Normal Status) for all the states (normal, selected, focused) to be this color.
     *
     * @param color A color value in the form 0xAARRGGBB. Do not pass a resource ID.
     */
    public void setTextColor(int color) {
        // The superclass turns the int into a colour list, which is read back so that the saved
        // colours match.
        super.setTextColor(color);
        mTextColor = getTextColors();
    }

    public void setTextSize(int unit, float size) {
        // Only sp sizes are recorded; sizes in other units leave the earlier recorded value in
        // place.
        if(unit == TypedValue.COMPLEX_UNIT_SP) {
            mTextSizeValue = String.valueOf(size) + "sp";
        }
        super.setTextSize(unit, size);
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Events whose acting pointer has an id other than 0 are consumed without being delivered,
        // so a second finger cannot press the view.
        if(event.getPointerId(event.getActionIndex()) != 0) {
            return true;
        }
        
        return super.dispatchTouchEvent(event);
    }
    
    public void updateTextSize() {
        try {
            // e.g. "18.0sp" splits to "18.0" and is set as 18 sp, which the framework scales by
            // the current font scale. Values without "sp", such as "24.0dip", are ignored.
            if (!TextUtils.isEmpty(mTextSizeValue) && mTextSizeValue.contains("sp")) {
                Float size = Float.valueOf(mTextSizeValue.split("sp")[0]);
                setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
            }
        } catch (Exception e) {
            log("updateTextSize Exception : " + e.getMessage());
        }
    }
}
