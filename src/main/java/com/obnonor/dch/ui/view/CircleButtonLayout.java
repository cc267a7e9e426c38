/*
 * Lays out toggle views in a LinearLayout and keeps their selected state under one of three rules
 * set by the two flags: exactly one selected, free toggling, or free toggling that never clears
 * the last selected view. Views added through addViewClickable or addViewAuto are recorded in
 * viewArray and get a click handler that applies the rule in force. When the state changed, the
 * listener is given the clicked view's position in viewArray on the main thread.
 */
package com.obnonor.dch.ui.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class CircleButtonLayout extends LinearLayout{
    /**
     * Views registered through addViewClickable, in add order; a view's index here is the position
     * reported to the listener and is compared with child indices in the click handler.
     */
    private ArrayList<View> viewArray;
    private boolean mSingleSelected = false;
    private boolean mAllowNoneSelected = false;
    protected OnCircleButtonToggledListener mListener;

    public CircleButtonLayout(Context context) {
        super(context);
        initialize();
    }

    public CircleButtonLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public CircleButtonLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    private void initialize() {
        viewArray = new ArrayList<View>();
    }
    @Override
    public void addView(View child) {
        super.addView(child);
    }

    public void addViewClickable(View child) {

        viewArray.add(child);
        child.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                boolean statusChanged = false;
                // Single mode takes precedence when both flags are set. The child at the clicked
                // view's index is selected and every other child is cleared, and a change is
                // reported even if that view was already selected.
                if (mSingleSelected) {
                    int count= getChildCount();
                    for(int i = 0 ; i < count; i ++) {
                        View child= getChildAt(i);
                        if(i == viewArray.indexOf(v)) {
                            child.setSelected(true);
                        }
                        else {
                            child.setSelected(false);
                        }
                    }
                    statusChanged = true;
                } else if (mAllowNoneSelected) {
                    // child is the view this handler was installed on, so only the clicked view
                    // flips.
                    child.setSelected(!child.isSelected());
                    statusChanged = true;
                } else {
                    ArrayList<Integer> selectedChildIndex = new ArrayList<Integer>();
                    int count= getChildCount();
                    for (int i = 0; i<count; i++){
                        View child = getChildAt(i);
                        if (child.isSelected()) {
                            selectedChildIndex.add(i);
                        }
                    }
                    // Keep at least one child selected
                    if (selectedChildIndex.size() != 1 || selectedChildIndex.get(0) != viewArray.indexOf(v)) {
                        child.setSelected((child.isSelected()) ? false : true);
                        statusChanged = true;
                    }
                }
                if (mListener != null && statusChanged) {
                    // Posting runs the callback on the main thread after this click handling has
                    // returned.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            mListener.onToggled(viewArray.indexOf(v));
                        }
                    });
                }
            }
        });
        addView(child);
    }

    public void addViewAuto(View child) {
        // Each auto-added view takes weight 1, so these views share the spare space equally, and
        // each fills the layout's full height.
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1);
        child.setLayoutParams(param);
        addViewClickable(child);
    }
    
    public void setOnCircleButtonToggledListener(OnCircleButtonToggledListener listener) {
        mListener = listener;
    }
    
    public void setSingleSelected(boolean singleSelected) {
        mSingleSelected = singleSelected;
    }
    
    public void setAllowNoneSelected(boolean allowNoneSelected) {
        mAllowNoneSelected = allowNoneSelected;
    }
    
    public interface OnCircleButtonToggledListener{
        public abstract void onToggled(int togglePosition);
    }
}
