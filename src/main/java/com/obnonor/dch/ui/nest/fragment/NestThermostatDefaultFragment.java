/*
 * Carries a NestThermostat through the fragment argument bundle. Subclass factories build the
 * bundle with getThermostatBundle, and onCreate reads it back into mThermostat.
 */
package com.obnonor.dch.ui.nest.fragment;

import android.app.Fragment;
import android.os.Bundle;

import com.obnonor.nest.NestThermostat;

import java.io.Serializable;

public class NestThermostatDefaultFragment extends Fragment
{
	private static final String THERMOSTAT = "thermostat";
	protected NestThermostat mThermostat;
	
	protected static Bundle getThermostatBundle(NestThermostat thermostat)
	{
		Bundle arg = new Bundle();
		arg.putSerializable(NestThermostatDefaultFragment.THERMOSTAT, thermostat);
		
		return arg;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Without arguments, mThermostat stays null.
		if (getArguments() != null)
		{
			Serializable obj = getArguments().getSerializable(NestThermostatDefaultFragment.THERMOSTAT);
			mThermostat = (NestThermostat) obj;
		}	
	}
}
