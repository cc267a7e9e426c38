/*
 * A compound control that shows an entered value on the left and a unit label on the right, built
 * from the cell_unit_btn layout. The unit text and the hint come from XML attributes. Only the
 * constructor that takes attributes inflates the layout and binds the two text views.
 */
package com.obnonor.dch.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarano.mydlinkmyhome.R;

public class HouseholdButton extends RelativeLayout {
    private TextView mLeftText;
    private TextView mRightText;

    private String mUnit;
    private String mHint;

    public HouseholdButton(Context context) {
        super(context);
    }

    public HouseholdButton(Context context, AttributeSet attrs) {
        // The layout is inflated before findViewById runs, because the two text views exist only
        // after inflation.
        super(context, attrs);
        /* Customized XML Items */
        View.inflate(context, R.layout.cell_unit_btn, this);
        TypedArray ta = context.obtainStyledAttributes(attrs,
                R.styleable.HouseholdButton);
        mLeftText = (TextView) findViewById(R.id.unit_btn_left_text);
        mRightText = (TextView) findViewById(R.id.unit_btn_right_text);
        mUnit = ta.getString(R.styleable.HouseholdButton_unit_type);
        mHint = ta.getString(R.styleable.HouseholdButton_android_hint);
        mRightText.setText(mUnit);
        mLeftText.setHint(mHint);

        ta.recycle();
    }

    public HouseholdButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    /**
     * Does nothing unless the text views were bound. unit must not be null. An empty string hides
     * the unit label but keeps its space, because INVISIBLE still takes part in layout; any other
     * value shows it. Despite the parameter name, the value goes to the left text.
     */
    public void setText(String unit) {
        if (mRightText != null && mLeftText != null) {
            if (unit.equals("")){
                mRightText.setVisibility(View.INVISIBLE);
            } else {
                mRightText.setVisibility(View.VISIBLE);
            }
            mLeftText.setText(unit);
        }
    }

    /**
     * Reads back the left-hand value, which setText writes.
     */
    public String getText(){
        return mLeftText.getText().toString();
    }

}
