/*
 * Shows a Nest thermostat's set temperature in one of three panels: a single target, a heat and
 * cool pair, or an off panel. onCreateView inflates the layout, caches the views in
 * initialComponent, then calls update with the thermostat held by the base class. Callers may call
 * update again later with fresh data. update picks the panel from the away mode and the HVAC mode,
 * and showContent hides the other two. Click listeners can be set before or after the views exist,
 * because each setter stores the listener and also applies it when the view is already there.
 */
package com.obnonor.dch.ui.nest.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.ui.nest.NestTemperature;
import com.obnonor.nest.NestThermostat;

public class NestThermostatTemperatureFragment extends NestThermostatDefaultFragment {
    /**
     * Listeners are held here and attached in initialComponent. Once the views exist, the setters
     * also attach directly.
     */
    private View.OnClickListener mOnTemperatureClickListener;
    private View.OnClickListener mOnTemperatureHeatClickListener;
    private View.OnClickListener mOnTemperatureCoolClickListener;

    /**
     * Starts empty so showContent has nothing to loop over until update fills it with the three
     * panels.
     */
    private ViewGroup[] mContents = new ViewGroup[0];
    private LinearLayout mOffContent;
    private LinearLayout mTargetContent;
    private TextView mTargetInteger;
    private TextView mTargetDecimal;
    private TextView mTargetUnit;
    private RelativeLayout mLeafContent;
    private LinearLayout mLeafHeatContent;
    private TextView mLeafHeatInteger;
    private TextView mLeafHeatDecimal;
    private TextView mLeafHeatUnit;
    private LinearLayout mLeafCoolContent;
    private TextView mLeafCoolInteger;
    private TextView mLeafCoolDecimal;
    private TextView mLeafCoolUnit;

    /**
     * Fragments are rebuilt through a no-argument constructor, so the thermostat travels in the
     * arguments bundle built by getThermostatBundle.
     */
    public static NestThermostatTemperatureFragment newInstance(NestThermostat thermostat) {
        NestThermostatTemperatureFragment fragment = new NestThermostatTemperatureFragment();
        fragment.setArguments(getThermostatBundle(thermostat));
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_thermostat_temperature, container, false);
        initialComponent(layout);
        // The panel fields are assigned only in the line above, so any update call made earlier
        // stored the thermostat but drew nothing.
        update(mThermostat);
        return layout;
    }

    /**
     * Must run before update can draw anything: it fills every panel and text field, and attaches
     * whichever listeners have been stored so far, or none if a setter has not been called yet.
     */
    private View initialComponent(View layout) {
        mTargetContent = (LinearLayout) layout.findViewById(R.id.thermostat_temperature_target);
        mTargetContent.setOnClickListener(mOnTemperatureClickListener);
        mTargetInteger = (TextView) layout.findViewById(R.id.thermostat_temperature_target_integer);
        mTargetDecimal = (TextView) layout.findViewById(R.id.thermostat_temperature_target_decimal);
        mTargetUnit = (TextView) layout.findViewById(R.id.thermostat_temperature_target_unit);

        mLeafContent = (RelativeLayout) layout.findViewById(R.id.thermostat_temperature_leaf);

        mLeafHeatContent = (LinearLayout) layout.findViewById(R.id.thermostat_temperature_leaf_heat_content);
        mLeafHeatContent.setOnClickListener(mOnTemperatureHeatClickListener);
        mLeafHeatInteger = (TextView) layout.findViewById(R.id.thermostat_temperature_leaf_heat_integer);
        mLeafHeatDecimal = (TextView) layout.findViewById(R.id.thermostat_temperature_leaf_heat_decimal);
        mLeafHeatUnit = (TextView) layout.findViewById(R.id.thermostat_temperature_leaf_heat_unit);

        mLeafCoolContent = (LinearLayout) layout.findViewById(R.id.thermostat_temperature_leaf_cool_content);
        mLeafCoolContent.setOnClickListener(mOnTemperatureCoolClickListener);
        mLeafCoolInteger = (TextView) layout.findViewById(R.id.thermostat_temperature_leaf_cool_integer);
        mLeafCoolDecimal = (TextView) layout.findViewById(R.id.thermostat_temperature_leaf_cool_decimal);
        mLeafCoolUnit = (TextView) layout.findViewById(R.id.thermostat_temperature_leaf_cool_unit);

        mOffContent = (LinearLayout) layout.findViewById(R.id.thermostat_off);
        return layout;
    }

    public void update(NestThermostat thermostat) {
        mThermostat = thermostat;
        // Rebuilt on each call so it holds the current panel references; before onCreateView these
        // are null, but each update method checks its own panel first, so showContent is reached
        // only after the views were looked up.
        mContents = new ViewGroup[]{mTargetContent, mLeafContent, mOffContent};
        // Example: HOME with HEAT shows the single target in red, and HOME with BOTH shows the
        // pair in green. AWAY or AUTO with HEAT, COOL or BOTH shows the pair in light gray. OFF
        // shows the off panel under any of these away modes.
        switch (mThermostat.awayMode) {
            case HOME:
                switch (mThermostat.hvacMode) {
                    case HEAT:
                        updateTargetView(R.color.red_nest_thermostat);
                        break;
                    case COOL:
                        updateTargetView(R.color.blue_nest_thermostat);
                        break;
                    case BOTH:
                        updateBothView(R.color.green_nest_thermostat);
                        break;
                    case OFF:
                        updateOffView();
                        break;
                }
                break;
            case AWAY:
            case AUTO:
                switch (mThermostat.hvacMode) {
                    case HEAT:
                    case COOL:
                    case BOTH:
                        updateBothView(R.color.gray_nest_thermostat_light);
                        break;
                    case OFF:
                        updateOffView();
                        break;
                }
                break;
        }
    }

    /**
     * Shows only myContent, found by reference comparison, and uses GONE rather than INVISIBLE so
     * the hidden panels take no space in the layout.
     */
    private void showContent(ViewGroup myContent) {
        for (ViewGroup content : mContents) {
            content.setVisibility(content == myContent ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Used only for HEAT or COOL at home; only the integer and decimal fields take the mode
     * colour, and the unit keeps its layout colour.
     */
    private void updateTargetView(int colorId) {
        if (mTargetContent != null) {
            showContent(mTargetContent);
            int color = getResources().getColor(colorId);
            mTargetInteger.setTextColor(color);
            mTargetDecimal.setTextColor(color);
            // Both number fields take their text from the one NestTemperature built from the
            // single target setpoint.
            NestTemperature temperature = new NestTemperature(mThermostat.getTargetTemperature());
            mTargetInteger.setText(temperature.getTemperatureInteger());
            mTargetDecimal.setText(temperature.getTemperatureDecimal());
            mTargetUnit.setText(mThermostat.getTemperatureScale(getActivity()));
        }
    }

    /**
     * The heat side shows the high setpoint and the cool side the low one. All four number fields
     * share one colour, which is green for a range at home and light gray for AWAY or AUTO.
     */
    private void updateBothView(int colorId) {
        if (mLeafContent != null) {
            showContent(mLeafContent);
            int color = getResources().getColor(colorId);
            mLeafHeatInteger.setTextColor(color);
            mLeafHeatDecimal.setTextColor(color);
            mLeafCoolInteger.setTextColor(color);
            mLeafCoolDecimal.setTextColor(color);
            NestTemperature heatTemperature = new NestTemperature(mThermostat.getTargetTemperatureHigh());
            mLeafHeatInteger.setText(heatTemperature.getTemperatureInteger());
            mLeafHeatDecimal.setText(heatTemperature.getTemperatureDecimal());
            mLeafHeatUnit.setText(mThermostat.getTemperatureScale(getActivity()));
            NestTemperature coolTemperature = new NestTemperature(mThermostat.getTargetTemperatureLow());
            mLeafCoolInteger.setText(coolTemperature.getTemperatureInteger());
            mLeafCoolDecimal.setText(coolTemperature.getTemperatureDecimal());
            mLeafCoolUnit.setText(mThermostat.getTemperatureScale(getActivity()));
        }
    }

    /**
     * The off panel shows no values, so switching panels is all this does.
     */
    private void updateOffView() {
        if (mOffContent != null) {
            showContent(mOffContent);
        }
    }

    /**
     * All three setters follow the same rule. The listener is always stored for
     * initialComponent; once the view exists it also goes straight onto the view.
     */
    public void setOnTemperatureClickListener(View.OnClickListener listener) {
        // The single-target panel is visible only for HEAT or COOL at home, so this listener fires
        // only in those modes.
        mOnTemperatureClickListener = listener;
        if (mTargetContent != null) {
            mTargetContent.setOnClickListener(listener);
        }
    }

    /**
     * Goes on the heat half of the pair panel only, not on the whole pair panel.
     */
    public void setOnLeafHeatClickListener(View.OnClickListener listener) {
        mOnTemperatureHeatClickListener = listener;
        if (mLeafHeatContent != null) {
            mLeafHeatContent.setOnClickListener(listener);
        }
    }

    /**
     * Goes on the cool half of the pair panel only, so heat and cool taps can be told apart.
     */
    public void setOnLeafCoolClickListener(View.OnClickListener listener) {
        mOnTemperatureCoolClickListener = listener;
        if (mLeafCoolContent != null) {
            mLeafCoolContent.setOnClickListener(listener);
        }
    }
}
