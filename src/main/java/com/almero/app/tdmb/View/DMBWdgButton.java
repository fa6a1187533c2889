/*
 * A custom Android View that draws an optional icon Drawable and an optional one- or two-line text
 * label inside its own bounds. The two-argument constructor reads the layout options from XML.
 * Layout is computed on demand: getIconWidth and getIconHeight size the icon, getIconViewRect and
 * getTxtViewRect split the drawing area between icon and text by mGravity, mOrientation and the
 * two placement flags, and getIconDrawRect, getTxtX and getTxtY pick exact positions inside those
 * areas. Icon bounds are stored on the Drawable by setBoundIconDrawable during measure, size
 * change and setIconDrawable, while text positions are recomputed on every draw. The view is
 * registered as its own platform click and long-click listener and forwards to the listeners given
 * to the overridden setters, optionally repeating long clicks every second while pressed.
 */
package com.almero.app.tdmb.View;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import com.almero.app.tdmb.R;
import com.almero.app.tdmb.Utils.DMBUtil;

import java.io.File;

/**
 * Acts as its own OnClickListener and OnLongClickListener; the caller's listeners are held
 * separately in mOnClickListener and mOnLongClickListener.
 */
public class DMBWdgButton extends View implements View.OnLongClickListener, View.OnClickListener {

	private static final boolean DEBUG = true;
	private static final String TAG = "DMBWdgButton";

    private static final String ATTR_SIZE_TEXT                  = "txt_size";

	/**
	 * Delay between ACTION_DOWN and the first repeated long click, and between later repeats.
	 */
	private final static int REPEAT_LONGCLICK_EVENT_TIME 		= 1000;	// ms
	
	/**
	 * Same values as the platform layout-params MATCH_PARENT and WRAP_CONTENT, so icon_width and
	 * icon_height read with getLayoutDimension can carry them; 0 is treated like LP_WRAP_CONTENT.
	 */
	private static final int LP_MATCH_PARENT = -1;
	private static final int LP_WRAP_CONTENT = -2;
	
	/**
	 * Values of icon_orientation: horizontal places icon and text side by side, vertical stacks
	 * them.
	 */
	private static final int ORIENTATION_HORIZONTAL = 0;
	private static final int ORIENTATION_VERTICAL = 1;
	
	private Context 			m_context;
    /**
     * log() writes only when this field refers to this same button, e.g. after
     * btn.setLogButton(btn).
     */
    private DMBWdgButton        mLogButton;
	private ColorStateList 		mTextColor;
	/**
	 * Color resolved from mTextColor for the current drawable state; cached so updateTextColors
	 * invalidates only when it changes.
	 */
	private int 				mCurrentTextColor;
	private Drawable 			mIconDrawable;
	private String 				mText;
	/**
	 * Requested icon size: 0 or LP_WRAP_CONTENT use the drawable's intrinsic size, LP_MATCH_PARENT
	 * fills the view, and any other non-negative value is used as pixels.
	 */
	private int 				mIconWidth;
	private int 				mIconHeight;
	private int 				mIconGravity = Gravity.CENTER;
    private int                 mTxtGravity = Gravity.CENTER;
    private int                 mGravity = Gravity.CENTER;
    /**
     * Negative means no txt_size attribute was given; the constructor then substitutes a default.
     */
    private float               mTextSize = -1;
	private Rect 				mIconMargin = new Rect();
    private Rect                mTextMargin = new Rect();
	private Paint 				mTextPaint = new Paint(); 
	/**
	 * While true, draw() skips the icon.
	 */
	private boolean				mIsIconAnimRunnning;
	
	private boolean				mIsLongClickEventRepeat;
	/**
	 * In vertical orientation, places the text above the icon instead of below it.
	 */
	private boolean				mIsTxtOnIcon;
	/**
	 * In horizontal orientation, places the icon after the text instead of before it.
	 */
	private boolean				mIsIconRightOfTxt;
	/**
	 * True when txt_size was given in dp or dip; such sizes are not rescaled when the system font
	 * scale changes.
	 */
	private boolean				mIsFixedTxtSize;
	
	private int					mOrientation;
	
	/**
	 * Reposts itself every REPEAT_LONGCLICK_EVENT_TIME while repeat mode is on and a listener
	 * exists. onTouchEvent starts it on ACTION_DOWN and removes it on up or cancel, so long clicks
	 * repeat only while the finger stays down. If either condition is false when it runs, it stops
	 * without reposting.
	 */
	private Runnable			mRunnableLongkClick 		= new Runnable() {

        public void run() {
            if (mIsLongClickEventRepeat && mOnLongClickListener != null) {
                // Now we perform the long click.
            	log("Send Long Click Event");
            	mOnLongClickListener.onLongClick(DMBWdgButton.this);
                postDelayed(mRunnableLongkClick, REPEAT_LONGCLICK_EVENT_TIME);
            }
        }
	};

	/**
	 * Gap between icon and text; getTxtViewRect uses it only in horizontal orientation.
	 */
	private int mCenterMargin;
    /**
     * Resource id behind mText, set by the constructor and both setTxt overloads so
     * onConfigurationChanged can reload the string.
     */
    private int mStringResID;
    /**
     * Font scale that mTextSize currently matches; onConfigurationChanged compares the new scale
     * with it.
     */
    private float mFontScale;

	// constructor
	public DMBWdgButton(Context context) {
		// The two-argument constructor, called with null attributes, already runs initButton, sets
		// the default text size and color, and registers both listeners.
		this(context, null);
		initButton(context);
		super.setOnClickListener(this);
	}
	
	public DMBWdgButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initButton(context);
		
		// getIndexCount covers only attributes present in the XML, so the switch sees each
		// supplied attribute once and the field defaults stay for the rest.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.dmbwdgbtn);
		if (a != null) {
			for (int i = 0; i < a.getIndexCount(); i++) {
				int attr = a.getIndex(i);
				
				// attr : R.styleable.dmbwdgbtn 내 속성 index
				switch (attr) {
				case R.styleable.dmbwdgbtn_txt:
                    // A reference such as @string/x yields a resource id, which is kept for
                    // reloading; a literal string yields -1 and is taken as is.
                    mStringResID = a.getResourceId(attr, -1);
                    if (mStringResID == -1) {
                        mText = a.getString(attr);
                    }
                    else {
                        mText = m_context.getString(mStringResID);
                    }
					break;
				case R.styleable.dmbwdgbtn_icon_gravity:
					mIconGravity = a.getInt(attr, Gravity.CENTER);
					break;
				case R.styleable.dmbwdgbtn_icon_marginLeft:
					mIconMargin.left = a.getDimensionPixelSize(attr, 0);
					break;
				case R.styleable.dmbwdgbtn_icon_marginTop:
					mIconMargin.top = a.getDimensionPixelSize(attr, 0);
					break;
				case R.styleable.dmbwdgbtn_icon_marginRight:
					mIconMargin.right = a.getDimensionPixelSize(attr, 0);
					break;
				case R.styleable.dmbwdgbtn_icon_marginBottom:
					mIconMargin.bottom = a.getDimensionPixelSize(attr, 0);
					break;
				case R.styleable.dmbwdgbtn_icon:
					setIconDrawable(a.getDrawable(attr));
					break;
				case R.styleable.dmbwdgbtn_txtColor:
					mTextColor = a.getColorStateList(attr);
					break;
				case R.styleable.dmbwdgbtn_icon_width:
					// getLayoutDimension keeps match_parent and wrap_content as LP_MATCH_PARENT
					// and LP_WRAP_CONTENT instead of converting them to pixels.
					mIconWidth = a.getLayoutDimension(attr, 0);
					break;
				case R.styleable.dmbwdgbtn_icon_height:
					mIconHeight = a.getLayoutDimension(attr, 0);
					break;
				case R.styleable.dmbwdgbtn_icon_orientation:
					mOrientation = a.getInt(attr, ORIENTATION_HORIZONTAL);
					break;
				case R.styleable.dmbwdgbtn_margineCenter:
					mCenterMargin = a.getLayoutDimension(attr, 0);
					break;
                case R.styleable.dmbwdgbtn_txt_size:
                    // Stored in pixels; the unit written in XML is no longer visible here, which
                    // is why the raw attribute scan below exists.
                    mTextSize = a.getDimension(attr, -1);
                    break;
                case R.styleable.dmbwdgbtn_txt_gravity:
                    mTxtGravity = a.getInt(attr, Gravity.CENTER);
                    break;
                case R.styleable.dmbwdgbtn_gravity:
                    mGravity = a.getInt(attr, Gravity.CENTER);
                    break;
                case R.styleable.dmbwdgbtn_txt_marginLeft:
                    mTextMargin.left = a.getDimensionPixelSize(attr, 0);
                    break;
                case R.styleable.dmbwdgbtn_txt_marginTop:
                    mTextMargin.top = a.getDimensionPixelSize(attr, 0);
                    break;
                case R.styleable.dmbwdgbtn_txt_marginRight:
                    mTextMargin.right = a.getDimensionPixelSize(attr, 0);
                    break;
                case R.styleable.dmbwdgbtn_txt_marginBottom:
                    mTextMargin.bottom = a.getDimensionPixelSize(attr, 0);
                    break;
				case R.styleable.dmbwdgbtn_txt_on_icon:
					mIsTxtOnIcon = a.getBoolean(attr, false);
					break;
				case R.styleable.dmbwdgbtn_icon_rightOf_txt:
					mIsIconRightOfTxt = a.getBoolean(attr, false);
					break;
				}
			}
			a.recycle();
		}

        // Font Size
        if (attrs != null) {
            // Scans the raw attribute values, where the unit suffix is still present, to detect a
            // dp or dip txt_size.
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                if (attrs.getAttributeName(i).equalsIgnoreCase(ATTR_SIZE_TEXT)) {
                    String strValue = attrs.getAttributeValue(i);
                    // dp , dip 만 지원함
                    if (strValue.endsWith("dip") || strValue.endsWith("dp")) {
                        mIsFixedTxtSize = true;
                    }
                }
            }
        }

		// Records the scale the text size was computed at, the baseline for later rescaling.
		mFontScale = getResources().getConfiguration().fontScale;
		setSoundEffectsEnabled(false);
		
		if (mTextSize < 0) {
			// Default size is the value DMBUtil.getDensityPixel gives for 14, multiplied by the
			// current font scale; e.g. a result of 28 at scale 1.15 gives 32.2.
			mTextSize = DMBUtil.getDensityPixel(m_context, 14) * getResources().getConfiguration().fontScale;
		}
	
		// Falls back to black when no txtColor was given; setTextColor also resolves
		// mCurrentTextColor.
		setTextColor(mTextColor != null ? mTextColor : ColorStateList.valueOf(Color.BLACK));
		mTextPaint.setTextSize(mTextSize);
		mTextPaint.setAntiAlias(true);
		// The view listens to itself so onClick and onLongClick can filter events before they
		// reach the listeners stored by the overridden setters.
		super.setOnLongClickListener(this);
		super.setOnClickListener(this);

	}
	@Override
	public void setOnClickListener(OnClickListener l) {
		mOnClickListener = l;
	}
	
	private OnClickListener mOnClickListener;
	private OnLongClickListener mOnLongClickListener;
	
	public void setTextColor(int color) {
		mTextColor = ColorStateList.valueOf(color);
		updateTextColors();
	}

	/**
	 * Throws NullPointerException on null, since updateTextColors dereferences mTextColor.
	 */
	public void setTextColor(ColorStateList colors) {
		if (colors == null) {
			throw new NullPointerException();
		}
	
		mTextColor = colors;
		updateTextColors();
	}
	
	/**
	 * Only records the flag; draw() hides the icon while it is true, but no redraw is requested
	 * here.
	 */
	public void setLoadingAnimation ( boolean bRunning )
	{
		log ( "setLoadingAnimation : " + bRunning );
		mIsIconAnimRunnning = bRunning;
	}
	
	/**
	 * Only invalidates; the icon bounds themselves are recomputed at the next measure or size
	 * change.
	 */
	public void setIconWidth ( int nIconWidht )
	{
		mIconWidth = nIconWidht;
		invalidate ();
	}
	
	public void setIconHeight ( int nIconHeight )
	{
		mIconHeight = nIconHeight;
		invalidate ();
	}
	
	public boolean isRunningIconAnim ()
	{
		return mIsIconAnimRunnning;
	}
	
	/**
	 * Margins set here take effect at the next measure or size change, when setBoundIconDrawable
	 * recomputes the bounds; no redraw is requested.
	 */
	public void setIconmarginLeft ( int nLeftMargin )
	{
		if (mIconMargin != null) {
			mIconMargin.left = nLeftMargin;
		}
	}
	
	public void setIconmarginRight ( int nRightMargin )
	{
		if (mIconMargin != null) {
			mIconMargin.right = nRightMargin;
		}
	}
	
	public void setIconmarginTop ( int nTopMargin )
	{
		if (mIconMargin != null) {
			mIconMargin.top = nTopMargin;
		}
	}
	
	public void setIconmarginBottom ( int nBottomMargin )
	{
		if (mIconMargin != null) {
			mIconMargin.bottom = nBottomMargin;
		}
	}
	
	/**
	 * Computes bounds at once from the current size and padding, syncs the drawable's state and
	 * visibility with the view's, then requests a redraw. The drawable must not be null, because
	 * isStateful is called on it.
	 */
	public void setIconDrawable(Drawable drawable) {
		mIconDrawable = drawable;
		setBoundIconDrawable ( mIconDrawable );
		if (mIconDrawable.isStateful()) {
			mIconDrawable.setState(getDrawableState());
		}
		
		mIconDrawable.setVisible(this.getVisibility() == View.VISIBLE, false);
		invalidate();
	}
	
	public void setIconResource(int nResourceID) {
		log("setIconResource");
		setIconDrawable ( getDrawable(nResourceID) );
	}

	/**
	 * Loads the icon from the URI's file path; if that yields no drawable, checkURI only logs
	 * whether the URI was null or unreadable, and the current icon stays.
	 */
	public void setIconUri(Uri u) {
		Drawable d = null;
		
		if (u != null) {
			d = Drawable.createFromPath(u.getPath());
		}
			
		if (d == null) {
			checkURI(u);
		} else {
			setIconDrawable(d);
		}
	}
	
	public void setTxt ( String strTxt ) {
		// A plain string has no resource id to reload on a configuration change.
		mStringResID = -1;
		mText = strTxt;
		invalidate();
	}

    /**
     * Resolves the string now and keeps the id so the text can be reloaded on a configuration
     * change.
     */
    public void setTxt ( int ResID ) {
        mStringResID = ResID;
        mText = getString(ResID);
        invalidate();
    }

	public void setLogButton ( DMBWdgButton btn ) {
		mLogButton = btn;
	}
	
	/**
	 * @param bOnOff : 롱클릭 반복 여부
	 */
	public void setOnLongClickRepeat ( boolean bOnOff ) {
		mIsLongClickEventRepeat = bOnOff;
	}
	
	private void updateTextColors()	{
		// A color list with no entry for the current state resolves to 0, fully transparent.
		int color = mTextColor.getColorForState(getDrawableState(), 0);
		if (color != mCurrentTextColor)	{
			mCurrentTextColor = color;
			invalidate();
		}
	}

	
	/**
	 * 지정된 Resource ID에 해당하는 {@link  Drawable}을 반환
	 * 
	 * @param nResourceID Resource Finder를 이용하여 얻을 Drawable의 Resource ID값
	 * @return ID에 해당하는 Drawable값 반환
	 */
	protected Drawable getDrawable(int nResourceID) {
		Drawable drawRet = null;
		if (m_context == null) {
			return null;
		}
		
		Resources resources = m_context.getResources();
		if (resources == null) {
			return null;
		}
		
		drawRet = resources.getDrawable(nResourceID);
		
		return drawRet;
	}
	
	private String getString(int nResourceID) {
		return m_context == null ? null : m_context.getString(nResourceID);
	}

	private void checkURI ( Uri u ) {
		if (u == null) {
			DMBUtil.dmbErrorLog(TAG, "URI is null");
			return;
		}

		File f = new File(u.getPath());
		if (f.canRead() == false) {
			DMBUtil.dmbErrorLog(TAG, "URI can not readable");
		}
	}
	
	private void initButton ( Context context ) {
		m_context = context;
	}
	
	private void log ( String strMSG ) {
		// Compares by identity, since View does not override equals.
		if (mLogButton != null && mLogButton.equals(this)) {
			DMBUtil.dmbLog(TAG, strMSG);
		}		
	}

    /**
     *
     * @return : 텍스트 출력용 영역을 담은 Rect 반환
     */
	private Rect getTxtViewRect () {
		// Starts from the full drawing rect, which includes scroll offsets but not padding, and
		// trims off the space the icon occupies.
		Rect r 				= new Rect ();
		getDrawingRect(r);

		if ( mText == null || mIconMargin == null ) {
			return r;
		}

		// The area split uses the view gravity, not mTxtGravity; the text gravity only positions
		// the text inside the result.
		int nHorizontalAlign= mGravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        int nVerticalAlign 	= mGravity & Gravity.VERTICAL_GRAVITY_MASK;
		
		// Icon footprints include the icon margins, e.g. a 40 px icon with margins 4 and 6 takes
		// 50 px.
		int nIconWidth 		= getIconWidth() + mIconMargin.left + mIconMargin.right;
		int nIconHeight 	= getIconHeight() + mIconMargin.top + mIconMargin.bottom;

        Rect txtBound = new Rect();
		mTextPaint.getTextBounds(mText, 0, mText.length(), txtBound);

		switch (nHorizontalAlign) {

		case Gravity.LEFT:
            // With left gravity the icon sits before the text, so the text area starts after the
            // icon and the center gap.
            if (mOrientation == ORIENTATION_HORIZONTAL && mIsIconRightOfTxt == false) {
				r.left += nIconWidth + mCenterMargin;
			}
			break;
		
		case Gravity.RIGHT:
            if (mOrientation == ORIENTATION_HORIZONTAL && mIsIconRightOfTxt) {
				r.right -= nIconWidth + mCenterMargin;
			}
			break;
			
		default:
			if (mOrientation == ORIENTATION_HORIZONTAL) {
				if (mIsIconRightOfTxt) {
					r.right -= nIconWidth + mCenterMargin;
				} else {
                    // Centers icon, gap and text as a group: width 200, icon 40, gap 10 and text
                    // 60 give left = (200 - 110) / 2 = 45, then 45 + 50 = 95 for the text start.
                    if (nIconWidth != 0) {
                        r.left = (r.width() - (txtBound.width() + nIconWidth + mCenterMargin)) / 2;
                    }
					r.left += nIconWidth + mCenterMargin;
				}
			}
			break;
		}
		
		switch (nVerticalAlign) {
		
		case Gravity.TOP:
            // Vertical layout removes the full icon height from the side the icon occupies.
            if (mOrientation == ORIENTATION_VERTICAL && mIsTxtOnIcon == false) {
				r.top += nIconHeight;
			}
			break;

		case Gravity.BOTTOM:
            if (mOrientation == ORIENTATION_VERTICAL && mIsTxtOnIcon) {
				r.bottom -= nIconHeight;
			}
			break;

		default:
            if (mOrientation == ORIENTATION_VERTICAL) {
				if (mIsTxtOnIcon) {
					r.bottom -= nIconHeight;
				} else {
					r.top += nIconHeight;
				}
			}
			break;
		}
		
		return r;
	}

    /**
     * Icon의 그려질 위치를 Rect로 반환받는다.
     * @param drawable
     * @param rParentPadding : View의 Padding 값
     * @return : Icon의 그려질 위치를 담은 Rect
     */
	private Rect getIconViewRect (Drawable drawable, Rect rParentPadding ) {
		Rect r = null;

		// Without a paint the rect starts at zero size and is only shifted by the padding.
		if (mTextPaint == null) {
			if (mIconDrawable != null) {
				r = new Rect();
				
				r.left 		+= rParentPadding.left;
				r.top 		+= rParentPadding.top;
				r.right 	-= rParentPadding.right;
				r.bottom	-= rParentPadding.bottom;				
			}
		} else {
			if (mIconMargin == null) {
				return r;
			}

			r = new Rect();
            Rect txtBound = new Rect();
			getDrawingRect(r);
			
			// Icon alone: it may use the whole view inside the padding.
			if (mText == null) {
				r.left 		+= rParentPadding.left;
				r.top 		+= rParentPadding.top;
				r.right 	-= rParentPadding.right; 
				r.bottom	-= rParentPadding.bottom; 
			} else {
				int nHorizontalAlign= mGravity & Gravity.HORIZONTAL_GRAVITY_MASK;
                int nVerticalAlign 	= mGravity & Gravity.VERTICAL_GRAVITY_MASK;
				
				int nIconWidth 		= getIconWidth() + mIconMargin.left + mIconMargin.right; 

				// Text height comes from the glyph bounds, while the width uses measureText plus
				// the text margins, or the longer-line width for two-line text.
				mTextPaint.getTextBounds(mText, 0, mText.length(), txtBound);
				int fTxtHeight = txtBound.height();

				float fTxtWidth;
				if (isMultiLineText(mText) == false) {
					fTxtWidth = mTextPaint.measureText(mText) + mTextMargin.left + mTextMargin.right;
				} else {
					fTxtWidth = getMultiLineTextWidth(mText, mTextMargin.left, mTextMargin.right);
				}
				
				// Merges the view gravity into the icon gravity field; the change persists, so
				// these bits stay in mIconGravity for later calls and for getIconDrawRect.
				mIconGravity |= nHorizontalAlign | nVerticalAlign;
				
				switch (nHorizontalAlign) {
				
				// Horizontal cases reserve the text width on the text's side, leaving the icon
				// area on the other side.
				case Gravity.LEFT:
						if (mOrientation == ORIENTATION_HORIZONTAL) {
							if (mIsIconRightOfTxt) {
								r.left += fTxtWidth;
							}
						}
					break;

				case Gravity.RIGHT:
					if (mOrientation == ORIENTATION_HORIZONTAL) {
						if (mIsIconRightOfTxt) {
							r.left += r.right - nIconWidth; 
						} else {
							r.right	-= fTxtWidth; 
						}
					}
					break;
					
				default:
					if (mOrientation == ORIENTATION_HORIZONTAL) {
						if (mIsIconRightOfTxt) {
							r.left +=fTxtWidth;
						} else {
							r.right	-= fTxtWidth; 
						}
					}
					break;
				}
				
				switch (nVerticalAlign) {
				
				// Vertical cases reserve the text height plus text margins, or just the text
				// height for centered gravity, on the text's side.
				case Gravity.TOP:
					if (mOrientation == ORIENTATION_VERTICAL) {
						if (mIsTxtOnIcon) {
							r.top += mTextMargin.top + fTxtHeight + mTextMargin.bottom; 
						}
					}
					break;
	
				case Gravity.BOTTOM:
					if (mOrientation == ORIENTATION_VERTICAL) {
						if (mIsTxtOnIcon == false) {
							r.bottom -= mTextMargin.top + fTxtHeight + mTextMargin.bottom;
						}
					}
					break;
	
				default:
                    if (mOrientation == ORIENTATION_VERTICAL) {
						if (mIsTxtOnIcon) {
							r.top += fTxtHeight;
						} else {
							r.bottom -= fTxtHeight;
						}
					}
					break;
				}
				
				// Padding is applied last, after the text area has been removed.
				r.left 		+= rParentPadding.left;
				r.top 		+= rParentPadding.top;
				r.right 	-= rParentPadding.right;
				r.bottom	-= rParentPadding.bottom;
			}

		}

		return r;
	}
	
	private void setBoundIconDrawable ( Drawable drawable ) {
		if (drawable == null) {
			return;
		}

		// Padding is passed along so the icon area stays inside it.
		Rect rParentPadding = new Rect(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
		Rect r = getIconDrawRect(drawable, rParentPadding);
		if (r != null) {
			drawable.setBounds(r);
		}
	}

    /**
     *
     * @return : 텍스트가 그려질 X 좌표값 반환
     */
	private int getTxtX ()	{
		if (mTextPaint == null) {
			return -1;
		}

		Rect txtViewR 	= getTxtViewRect ();
		int nXPos 		= -1;
		// The paint alignment is set together with x so drawText anchors the string at its left
		// edge, right edge or center.
		switch (mTxtGravity & Gravity.HORIZONTAL_GRAVITY_MASK) {

		case Gravity.LEFT:
            mTextPaint.setTextAlign ( Align.LEFT );	
			nXPos = txtViewR.left + mTextMargin.left;
			break;
	
		case Gravity.RIGHT:	
            mTextPaint.setTextAlign ( Align.RIGHT );
			nXPos = txtViewR.right - mTextMargin.right;
			break;
			
		default:	
            mTextPaint.setTextAlign ( Align.CENTER );
			// Center of the text area shifted by the difference of the left and right margins;
			// e.g. left 95, width 105 and zero margins give 147.
			nXPos = txtViewR.width()/2 + txtViewR.left + mTextMargin.left - mTextMargin.right;
			break;
		}		
		
		return nXPos;
	}

    /**
     *
     * @return : 텍스트가 그려질 Y 좌표값 반환
     */
	private int getTxtY () {
		if (mTextPaint == null) {
			return -1;
		}
			
		Rect txtBound	= new Rect ();
		Rect txtViewR 	= getTxtViewRect ();
		int nYPos 		= -1;
		
		// drawText takes a baseline, so the top and centered cases add the glyph height to reach
		// it.
		mTextPaint.getTextBounds(mText, 0, mText.length(), txtBound);
		
		switch (mTxtGravity & Gravity.VERTICAL_GRAVITY_MASK) {
		
		case Gravity.TOP:
			nYPos = txtViewR.top + txtBound.height() + mTextMargin.top;
			break;

		case Gravity.BOTTOM:
			nYPos = txtViewR.bottom - mTextMargin.bottom;
			break;

		default:
			// Centers the glyph box: area top 0, height 100 and text height 20 give 0 + 40 + 20 =
			// 60, plus the top margin.
			nYPos = txtViewR.top + (txtViewR.height()-txtBound.height()) / 2 + txtBound.height() + mTextMargin.top;
			break;
		}
		return nYPos; 
	}


    /**
     * Icon Drawable이 그려질 정확한 위치의 Rect 반환
     * @param drawable
     * @param rParentPadding : View의 Padding 값
     * @return : Icon의 그려질 위치를 담은 Rect
     */
	protected Rect getIconDrawRect ( Drawable drawable, Rect rParentPadding ) {
		if (drawable == null) {
			return null;
		}

		Rect retRect;
		retRect = new Rect();
		
		// The icon is placed inside the area left after the text was removed; a null area means no
		// bounds are set.
		Rect viewRect = getIconViewRect(drawable, rParentPadding);
		if (viewRect == null) {
			return null;
		}	

		int nIconWidth 	= getIconWidth();
		int nIconHeight 	= getIconHeight();

		// Clamps the icon so it never exceeds its area; e.g. a 60 px icon in a 50 px area becomes
		// 50 px.
		if ( nIconWidth > viewRect.width() ) {
			nIconWidth = viewRect.width();
		}

		if ( nIconHeight > viewRect.height() ) {
			nIconHeight = viewRect.height();
		}
		
		// Before layout the view has no width, so an empty rect is returned and real bounds come
		// later from onSizeChanged or onMeasure.
		if ( getWidth() == 0 ) {
			return retRect;
		}

		switch (mIconGravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
		
		case Gravity.LEFT:
			retRect.left	= viewRect.left + ( mIconMargin == null ? 0 : mIconMargin.left );
			retRect.right	= retRect.left + nIconWidth;
			break;

		case Gravity.RIGHT:
			retRect.right	= viewRect.right - ( mIconMargin == null ? 0 : mIconMargin.right );
			retRect.left	= retRect.right - nIconWidth;
			break;

		default:
			// The left margin shifts the centered icon instead of shrinking its area.
			retRect.left	= viewRect.left + (viewRect.width() - nIconWidth) / 2 + ( mIconMargin == null ? 0 : mIconMargin.left );
			retRect.right	= retRect.left + nIconWidth;
			break;
		}
		
		switch ( mIconGravity & Gravity.VERTICAL_GRAVITY_MASK) {
		
		case Gravity.TOP:
			retRect.top		= viewRect.top + ( mIconMargin != null ? mIconMargin.top : 0 );
			retRect.bottom	= retRect.top + nIconHeight;
			break;

		case Gravity.BOTTOM:
			retRect.bottom	= viewRect.bottom - ( mIconMargin != null ? mIconMargin.bottom : 0 );
			retRect.top		= retRect.bottom - nIconHeight;
			break;

		default:
			retRect.top 	= ( mIconMargin != null ? mIconMargin.top : 0 ) + viewRect.top + (viewRect.height() - nIconHeight) / 2;
			retRect.bottom 	= retRect.top + nIconHeight;
			break;
		}

		return retRect;
	}

    /**
     *
     * @return : Icon의 Width 값
     */
	protected int getIconWidth () {
		int nWidth 			= 0;
		// When text exists, a match-parent icon in horizontal orientation leaves room for the
		// text's measured width.
		boolean bIsMixingState 	= mText != null;
		
		Drawable drawIcon = null;
		
		if (mIconDrawable != null) {
			drawIcon = mIconDrawable ;
		} 
		
		if (drawIcon != null) {
			if (mIconWidth == 0 || mIconWidth == LP_WRAP_CONTENT) {
				nWidth = drawIcon.getIntrinsicWidth();
			} else if ( mIconWidth == LP_MATCH_PARENT ) {
				// E.g. view width 200 and text measuring 60 give an icon width of 140.
				nWidth = bIsMixingState && mOrientation == ORIENTATION_HORIZONTAL ? (int) (getWidth() - mTextPaint.measureText(mText)) : getWidth();
			} else if ( mIconWidth >= 0 ) {
				nWidth = mIconWidth;
			}
		}

		return nWidth;
	}
	
	protected int getIconHeight () {
		int nHeight 			= 0;
		boolean bIsMixingState 	= mText != null;

		Drawable drawIcon = null;

		if (mIconDrawable != null) {
			drawIcon = mIconDrawable;
		}
		
		if (drawIcon != null) {
			if (mIconHeight == 0 || mIconHeight == LP_WRAP_CONTENT) {
				nHeight = drawIcon.getIntrinsicHeight();
			} else if (mIconHeight == LP_MATCH_PARENT) {
				// In vertical orientation a match-parent icon leaves room for the text glyph
				// height: height 120 and text height 20 give 100.
				if (bIsMixingState && mOrientation == ORIENTATION_VERTICAL) {
					Rect r = new Rect();
					if (mText != null) {
						mTextPaint.getTextBounds(mText, 0, mText.length(), r);
					}
					nHeight = getHeight() - r.height(); 
				} else {
					nHeight = getHeight();
				}
			} else if (mIconHeight >= 0) {
				nHeight = mIconHeight;
			}
		}

		return nHeight;
	}
	
	/**
	 * 해당 Button을 활성화/비활성화 시킨다.
	 * @param enabled : View를 활성화/비활성화 한다. 
	 */
	public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
    }
	
	@Override
	protected void drawableStateChanged() {
		// Extra logging only for the view with this specific id.
		if (R.id.chlist_localplay_pause == this.getId()) {
			DMBUtil.dmbLog(TAG, "drawableStateChanged");
		}
		
		// The icon follows the view's pressed, enabled and other drawable states.
		if (mIconDrawable != null) {
			if (mIconDrawable.isStateful()) {
				mIconDrawable.setState(getDrawableState());
			}
		}
		
		super.drawableStateChanged();
		
		// Stateless colors resolve the same in every state, so they need no update.
		if (mTextColor != null && mTextColor.isStateful()) {
			updateTextColors();
		}
		
		invalidate();
	}
	
	@Override
	public void draw(Canvas canvas) {
		// INVISIBLE 상태에서는 그리지 않음
		if (this.getVisibility() == View.INVISIBLE) {
			return;
		}

		// The superclass draws the background first, then the icon and text are painted over it.
		super.draw(canvas);

		// The icon is hidden while the loading animation flag is set.
		if (mIconDrawable != null && mIsIconAnimRunnning == false) {
			log("draw icon drawable");
			mIconDrawable.draw(canvas);
		}
	
		// Applied on every draw, because the single paint carries only one color.
		mTextPaint.setColor(mCurrentTextColor);
		
		if (this.mText != null) {
			// Both positions depend on the current size and text, so they are recomputed on every
			// draw.
			int x = getTxtX();
			int y = getTxtY();
			if (isMultiLineText(this.mText) == false) {
				canvas.drawText(this.mText, x, y, mTextPaint);
			} else {
				drawMultiLineText(mText, canvas, x, y);
			}
		}
	}

	
	/**
	 * Icon bounds depend on the view size, so they are recomputed whenever it changes.
	 */
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		setLoadingAnimation ( mIsIconAnimRunnning );
		setBoundIconDrawable ( mIconDrawable );
		
		super.onSizeChanged(w, h, oldw, oldh);
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setLoadingAnimation(mIsIconAnimRunnning);
		setBoundIconDrawable(mIconDrawable);

		Drawable d = getBackground();

		// The desired size is the background's intrinsic size, or 100 by 100 without a background;
		// icon and text size play no part.
		int w = d == null ? 100 : d.getIntrinsicWidth();
		int h = d == null ? 100 : d.getIntrinsicHeight();

		int mw = widthMeasureSpec;
		int mh = heightMeasureSpec;

		int measuredWidth = w;
		int measuredHeight = h;

		int widthMode = MeasureSpec.getMode(mw);
		int widthSize = MeasureSpec.getSize(mw);

		int heightMode = MeasureSpec.getMode(mh);
		int heightSize = MeasureSpec.getSize(mh);

		// EXACTLY takes the given size, AT_MOST caps the desired size (desired 120 with a limit of
		// 80 gives 80), and UNSPECIFIED keeps the desired size.
		measuredWidth = widthMode == MeasureSpec.EXACTLY ? widthSize : widthMode == MeasureSpec.AT_MOST ? Math.min(w, widthSize) : w;
		measuredHeight = heightMode == MeasureSpec.EXACTLY ? heightSize : heightMode == MeasureSpec.AT_MOST ? Math.min(h, heightSize) : h;

		// The superclass result is overwritten by the following setMeasuredDimension.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(measuredWidth, measuredHeight);
	}


	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean bRet = false;
		
		// Events whose acting pointer is not pointer 0 are consumed without further handling, so
		// extra fingers neither press nor click.
		if (ev.getPointerId(ev.getActionIndex()) != 0) {
			return true;
		} else {
			DMBUtil.dmbLog("TOUCH", "INDEX[" + ev.getActionIndex() + "] PID[" + ev.getPointerId(ev.getActionIndex()) + "]ID[" + getId() + "] ACTION[" + ev.getActionMasked() + "]");
			bRet = super.onTouchEvent(ev) ;
		}
		
		switch ( ev.getActionMasked() ) {
		
		case MotionEvent.ACTION_DOWN:
			// Removing first keeps at most one pending repeat, even after repeated downs.
			removeCallbacks(mRunnableLongkClick);
			postDelayed(mRunnableLongkClick, REPEAT_LONGCLICK_EVENT_TIME);
			invalidate();
			break;
			
		// Here pointer 0 lifts while another finger stays down; it counts as a click and then ends
		// the press like an up.
		case MotionEvent.ACTION_POINTER_UP:
			performClick();
			// fall through

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (this.isPressed()) {
				setPressed(false);
			}
			// Stops the long-click repeat once the press ends.
			removeCallbacks(mRunnableLongkClick);
			invalidate();
			break;

		default:
			break;
		}

		return bRet;
	}

	
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		// Any exception while reloading or rescaling is only logged, and the view still redraws.
		try {
            // -1 is a plain string and 0 no text at all; neither has a resource to reload.
            if (mStringResID > 0) {
			    mText = m_context.getString(mStringResID);
            }
			if (mIsFixedTxtSize == false) {
				// fontSize Scale이 변하였는지 확인함
				if ( mFontScale > newConfig.fontScale || mFontScale < newConfig.fontScale ) {
					// Rescales by the ratio of the scales: 28 px at scale 1.0 becomes 36.4 at 1.3.
					mTextSize = mTextSize * newConfig.fontScale / mFontScale;
					mTextPaint.setTextSize(mTextSize);
					mFontScale = getResources().getConfiguration().fontScale;
				}
			}
		} catch (Exception e) {
			log("resource found exception");
		}
		
		invalidate();
		super.onConfigurationChanged(newConfig);
		log("onConfigurationChanged");
	}
	
	

	@Override
	public boolean onLongClick(View v) {
        // In repeat mode the platform's single long click is consumed here, since
        // mRunnableLongkClick delivers long clicks instead; returning true also keeps the platform
        // from performing a click on release.
        if (mIsLongClickEventRepeat == false && mOnLongClickListener != null) {
            return mOnLongClickListener.onLongClick(v);
        }
        return true;
	}

	@Override
	public void setOnLongClickListener(OnLongClickListener l) {
		mOnLongClickListener = l;
		// Re-registers this view, which also makes it long-clickable, so onLongClick stays the
		// entry point.
		super.setOnLongClickListener(this);
	}

    /**
     *
     * @param str
     * @return : 인자값으로 들어온 텍스트중에 개행 문자가 있는지 확인
     */
	private boolean isMultiLineText(String str) {
		// Only the presence of a newline is checked; drawing and measuring then split at the first
		// one.
		int nPosNewLine = str.indexOf("\n");
		if (nPosNewLine != -1) {
			return true;
		} else {
			return false;
		}
	}
	
	private void drawMultiLineText(String str, Canvas canvas, int x, int y) {
		// Only the first newline splits; any later newlines stay inside the second line, which is
		// drawn a fixed 28 units below the first whatever the text size.
		int nPosNewLine = str.indexOf("\n");
		String preText = str.substring(0, nPosNewLine);
		String surText = str.substring(nPosNewLine + 1, str.length()); 
		
		canvas.drawText(preText, x, y, mTextPaint);
		canvas.drawText(surText, x, y + 28, mTextPaint);
	}
	
	private float getMultiLineTextWidth(String str, int leftMargin, int rightMargin) {
		int nPosNewLine = str.indexOf("\n");
		String preText = str.substring(0, nPosNewLine);
		String surText = str.substring(nPosNewLine + 1, str.length());
		
		// Picks the line with more characters, the second on a tie, and measures only that one, so
		// lines are not compared by pixel width.
		if (preText.length() > surText.length()) {
			return mTextPaint.measureText(preText) + leftMargin + rightMargin;
		} else {
			return mTextPaint.measureText(surText) + leftMargin + rightMargin;
		}
	}
	
	@Override
	protected void onAttachedToWindow() {
		log("onAttachedToWindow");
		
		// Makes sure the paint and margin rects exist before any layout or drawing after
		// attachment.
		if (mTextPaint == null) {
			mTextPaint = new Paint(); 
		}
	
		if (mIconMargin == null) {
			mIconMargin = new Rect();
		}
		
		if (mTextMargin == null) {
			mTextMargin = new Rect();
		}
		
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		log("onDetachedFromWindow");
		super.onDetachedFromWindow();
	}
	
	@Override
	public void onClick(View v) {
		// Clicks on a view that is not VISIBLE are dropped here.
		if (this.getVisibility() == VISIBLE) {
			if (mOnClickListener != null) {
				mOnClickListener.onClick(v);
			}
		}
	}
}
