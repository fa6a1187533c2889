/*
 * Keeps an sp text size that is reapplied when the system font scale changes. The constructor
 * saves the raw textSize attribute string and a copy of the current configuration. setTextSize
 * with sp units overwrites that string. updateTextSize parses the number before "sp" and sets it
 * again; it runs on every text change, and when the configuration diff shows a font-scale change.
 */
package com.almero.app.tdmb.View;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.CheckedTextView;

import com.almero.app.tdmb.Utils.DMBUtil;

public class DMBCheckedTextView extends CheckedTextView {

	private Configuration mConfiguration = new Configuration();
	private String mTextSizeValue;

	public DMBCheckedTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		if (attrs != null) {
			for (int i = 0; i < attrs.getAttributeCount(); i++) {
				// The value is kept exactly as written; only strings containing "sp" are reapplied
				// later, so other units are skipped by updateTextSize.
				if (attrs.getAttributeName(i).equalsIgnoreCase("textSize")) {
					mTextSizeValue = attrs.getAttributeValue(i);
					DMBUtil.dmbLog("DMBCheckedTextView",
							"mTextSizeValue " + mTextSizeValue);
				}
			}
		}

		mConfiguration.setTo(context.getResources().getConfiguration());
	}

	public DMBCheckedTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DMBCheckedTextView(Context context) {
		this(context, null);
	}

	@Override
	public void setTextSize(int unit, float size) {

		if (unit == TypedValue.COMPLEX_UNIT_SP) {
			mTextSizeValue = String.valueOf(size) + "sp";
		}
		super.setTextSize(unit,size);
	}

	public void updateTextSize() {

		try {
			if (TextUtils.isEmpty(mTextSizeValue) == false
					&& mTextSizeValue.contains("sp")) {

				// Example: "14.0sp" splits to "14.0" and parses to 14.0; a string that fails to
				// parse throws and is only logged.
				float textSize = Float
						.valueOf(mTextSizeValue.split("sp")[0]);
				// This goes through the overridden setTextSize, which rewrites the stored string
				// in the same "<number>sp" form.
				setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
			}

		} catch (Exception e) {
			DMBUtil.dmbLog("DMBCheckedTextView",
					"updateTextSize Exception : " + e.getMessage());
		}
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {

		int nDiffResult = mConfiguration.diff(newConfig);

		if ((nDiffResult & ActivityInfo.CONFIG_FONT_SCALE) == ActivityInfo.CONFIG_FONT_SCALE) {
			updateTextSize();
			requestLayout();
		}

		// The snapshot is replaced after the diff so the next change is compared with this
		// configuration, not the one from construction.
		mConfiguration.setTo(newConfig);
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start,
			int lengthBefore, int lengthAfter) {
		updateTextSize();
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
	}

}
