package com.obnonor.dch.ui.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Row of radio buttons drawn as one segmented switch.
 */
public class SegmentedGroup extends info.hoang8f.android.segmented.SegmentedGroup {

    public SegmentedGroup(Context context) {
        super(context);
    }

    public SegmentedGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
