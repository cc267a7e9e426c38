package com.obnonor.dch.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Button made of an image with a text over it. Built in code it inflates the given layout; in XML
 * its children are the layout. The first ImageView and first TextView inside are the button's image
 * and text. Selected and pressed states pass down to them, so selector drawables follow the button.
 */
public class CustomButton extends FrameLayout {

    public CustomButton(Context context, int layoutResId) {
        super(context);
        LayoutInflater.from(context).inflate(layoutResId, this, true);
    }

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setText(CharSequence text) {
        getTextView().setText(text);
    }

    public void setTextSize(int unit, float size) {
        getTextView().setTextSize(unit, size);
    }

    public TextView getTextView() {
        return (TextView) findFirst(this, TextView.class);
    }

    public ImageView getImageView() {
        return (ImageView) findFirst(this, ImageView.class);
    }

    private static View findFirst(ViewGroup group, Class<? extends View> type) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (type.isInstance(child)) {
                return child;
            }
            if (child instanceof ViewGroup) {
                View found = findFirst((ViewGroup) child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
