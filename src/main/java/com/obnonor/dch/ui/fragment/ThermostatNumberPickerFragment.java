/*
 * Builds the choices for a thermostat number picker from a serialized thermostat and a mode passed
 * as fragment arguments. onCreate reads the arguments, records the current high and low targets,
 * and then fills two parallel arrays: display strings in the inherited mList and NestTemperature
 * values. Values run downward from a maximum to a minimum in fixed steps. The range and step
 * depend on Celsius or Fahrenheit, and in the high/low modes the range is bounded by the other
 * setpoint plus a gap. mCurrentIndex is set to the entry that matches the mode's current target.
 */
package com.obnonor.dch.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.obnonor.dch.ui.nest.NestTemperature;
import com.obnonor.nest.NestThermostat;

import java.io.Serializable;

public class ThermostatNumberPickerFragment extends NumberPickerFragment
{
	private static final String THERMOSTAT = "thermostat";
	private static final String MODE = "mode";

	/**
	 * Same length and order as mList: index i holds the value shown as mList[i].
	 */
	private NestTemperature[] mTemperatureList;
	private ClickHvacMode mHvacMode;

	private NestThermostat mThermostat;

	/**
	 * Snapshot of the thermostat's high and low targets, taken before the list is built.
	 */
	private double mCurrentMaxTemperature;
	private double mCurrentMinTemperature;

	private final double MAX_C = 32;
	private final double MIN_C = 9;
	private final double MAX_F = 90;
	private final double MIN_F = 50;
	/**
	 * Step between adjacent entries: 0.5 degrees in Celsius, 1 in Fahrenheit.
	 */
	private final double C_NORMAL_DIVIDER = 0.5;
	private final double F_NORMAL_DIVIDER = 1;
	/**
	 * Minimum gap kept between the high and low setpoints: 1.5 °C or 3 °F.
	 */
	private final double C_MAX_MIN_DIVIDER = 1.5;
	private final double F_MAX_MIN_DIVIDER = 3;

	/**
	 * Stores the inputs in the arguments Bundle, which the framework keeps when the fragment is
	 * recreated.
	 */
	public static ThermostatNumberPickerFragment newInstance(NestThermostat thermostat, ClickHvacMode hvacMode)
	{
		ThermostatNumberPickerFragment fragment = new ThermostatNumberPickerFragment();
		Bundle arg = new Bundle();
		arg.putSerializable(THERMOSTAT, thermostat);
		arg.putSerializable(MODE, hvacMode);
		fragment.setArguments(arg);
		return fragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// With no arguments, neither array is built here.
		if (getArguments() != null)
		{
			mThermostat = (NestThermostat) getArguments().getSerializable(THERMOSTAT);
			mHvacMode = (ClickHvacMode) getArguments().getSerializable(MODE);

			// Must run before initialList, which reads the two recorded targets.
			initialCurrentTemperatureInfo();
			initialList();
		}
	}

	private void initialCurrentTemperatureInfo()
	{
		mCurrentMaxTemperature = mThermostat.getTargetTemperatureHigh();
		mCurrentMinTemperature = mThermostat.getTargetTemperatureLow();
	}

	private void initialList()
	{
		boolean isCelsius = mThermostat.isCelsius();
		double maxValue = isCelsius ? MAX_C : MAX_F;
		double minValue = isCelsius ? MIN_C : MIN_F;
		double normalDivider = isCelsius ? C_NORMAL_DIVIDER : F_NORMAL_DIVIDER;
		double maxMinDivider = isCelsius ? C_MAX_MIN_DIVIDER : F_MAX_MIN_DIVIDER;

		double currentTemperature = 0;

		switch (mHvacMode)
		{
			// The high setpoint may go no lower than low + gap; for example, with a Celsius low of
			// 20 the list runs from 32 down to 21.5.
			case LEAF_HEATER:
				currentTemperature = mThermostat.getTargetTemperatureHigh();
				minValue = mCurrentMinTemperature + maxMinDivider;
				break;
			// The low setpoint may go no higher than high − gap.
			case LEAF_COOL:
				currentTemperature = mThermostat.getTargetTemperatureLow();
				maxValue = mCurrentMaxTemperature - maxMinDivider;
				break;
			case TARGET:
				currentTemperature = mThermostat.getTargetTemperature();

				break;
		}

		// The int cast truncates. For Celsius TARGET this gives 1 + (32 − 9) / 0.5 = 47 entries,
		// 32.0 down to 9.0. A Fahrenheit range of 28.5 gives 29 entries, dropping the partial
		// step.
		int size = (int) (1 + (maxValue - minValue) / normalDivider);
		mTemperatureList = new NestTemperature[size];
		mList = new String[size];

		double number = maxValue;
		mTemperatureList[0] = new NestTemperature(number);
		mList[0] = number + "";

		for (int i = 1; i < size; i++)
		{
			number -= normalDivider;
			mTemperatureList[i] = new NestTemperature(number);
			mList[i] = mTemperatureList[i].getValue() + "";

			// If no entry matches the current temperature, mCurrentIndex keeps the value it
			// already had.
			if (mTemperatureList[i].compareDouble(currentTemperature))
			{
				mCurrentIndex = i;
			}
		}
	}

	public enum ClickHvacMode implements Serializable
	{
		TARGET,
		LEAF_HEATER,
		LEAF_COOL
	}
}
