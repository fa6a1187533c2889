/*
 * A LinearLayout that acts as one Checkable by passing check changes on to the Checkable views it
 * holds. After inflation it records its Checkable descendants, without looking inside a view that
 * is itself Checkable. The first recorded view decides isChecked, and the layout's activated state
 * follows each change.
 */
package com.almero.app.tdmb.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class DMBWdgCheckableLinearLayout extends LinearLayout implements Checkable {
    private ArrayList<Checkable> mCheckboxList = new ArrayList<Checkable>();

    public DMBWdgCheckableLinearLayout(Context context) {
        super(context);
    }

    public DMBWdgCheckableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DMBWdgCheckableLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setAllChildCheckableCheck(DMBWdgCheckableLinearLayout.this);
    }

    private void setAllChildCheckableCheck(ViewGroup vg) {
        int childCount = vg.getChildCount();
        for(int i = 0 ; i < childCount ; i++) {
            View v = vg.getChildAt(i);
            if(v instanceof Checkable) {
                mCheckboxList.add((Checkable)v);
            } else if(v instanceof ViewGroup) {
                // Groups that are not Checkable are searched, so nested check boxes are found at
                // any depth.
                setAllChildCheckableCheck((ViewGroup)v);
            }
        }
    }

    /**
     * Only the view passed in is tested; Checkable views nested inside it are not recorded.
     */
    public void addView(View v, int index) {
        if(v instanceof Checkable) {
            mCheckboxList.add((Checkable)v);
        }
        super.addView(v, index);
    }

    @Override
    public boolean isChecked() {
        boolean ret = false;
        // With nothing recorded, the layout reads as unchecked.
        if(mCheckboxList != null && mCheckboxList.size() >= 1) {
            Checkable c = mCheckboxList.get(0);
            if(c != null) {
                ret = c.isChecked();
            }
        }
        return ret;
    }

    @Override
    public void setChecked(boolean checked) {
        if(mCheckboxList != null) {
            for(int i = 0 ; i < mCheckboxList.size() ; i++) {
                mCheckboxList.get(i).setChecked(checked);
            }
        }
        setActivated(checked);
    }

    @Override
    public void toggle() {
        if(mCheckboxList != null) {
            for(int i = 0 ; i < mCheckboxList.size() ; i++) {
                mCheckboxList.get(i).toggle();
            }
        }
        // Each view flips on its own, so they may disagree afterward; activated follows the first
        // one.
        setActivated(isChecked());
    }
}
