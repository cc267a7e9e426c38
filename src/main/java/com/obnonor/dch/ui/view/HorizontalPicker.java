/*
 * Subclass of the horizontalpicker library's picker that adds no behavior. Each constructor passes
 * its arguments straight to the matching superclass constructor, so the view can be used under
 * this package's name.
 */
package com.obnonor.dch.ui.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The horizontal value picker used on the settings screens.
 */
public class HorizontalPicker extends com.wefika.horizontalpicker.HorizontalPicker {

    public HorizontalPicker(Context context) {
        super(context);
    }

    public HorizontalPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HorizontalPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
