/*
 * Tracks energy consumption against a budget, a billing start day and a warning percentage, read
 * from and written to a JSON settings object. The budget, billing-day and percentage setters
 * replace zero or negative values with defaults (1, 1, 80). getCurrentPercentage measures
 * consumption against the budget, and isWarning compares that result with the warning threshold.
 * toJSON writes only the settings, with the period fixed to "Monthly", and leaves out consumption.
 */
package com.obnonor.dch.power;

import com.obnonor.lib.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class PowerManagement {
	
	private static final String TAG = PowerManagement.class.getSimpleName();

	public static final String PM_CONSUMPTION_STRING = "TotalConsumption";

	public static final String PM_SETTINGS_ACTION = "PowerMeterSettings";
	private static final String PM_PERIODIC_STRING = "PeriodicType";
	public static final String PM_THRESHOLD_STRING = "Threshold";
	public static final String PM_STARTTIME_STRING = "StartTime";
	public static final String PM_PERCENTAGE_STRING = "Percentage";
	private static final String DEFAULT_PERIODIC = "Monthly";

	public static final int DEFAULT_THRESHOLD = 1;
	private static final int DEFAULT_STARTTIME = 1;
	private static final int DEFAULT_PERCENTAGE = 80;

	private int mConsumption;
	private int mBudget;
	private int mBillingDate;
	private int mWarningPercentage;

	public PowerManagement() {
		super();

		mConsumption = 0;
		mBudget = DEFAULT_THRESHOLD;
		mBillingDate = DEFAULT_STARTTIME;
		mWarningPercentage = DEFAULT_PERCENTAGE;
	}

	/**
	 * The fields are set only by updateFromJSON, so the defaults of the no-argument constructor
	 * don't apply here except through the setters.
	 */
	public PowerManagement(JSONObject json) {
		updateFromJSON(json);
	}

	public void updateFromJSON(JSONObject json) {
		// optInt gives 0 for a missing or non-numeric key; the setters below turn that into the
		// defaults, while consumption simply stays 0.
		int consumption = json.optInt(PM_CONSUMPTION_STRING);
		setConsumption(consumption);
		
		int budget = json.optInt(PM_THRESHOLD_STRING);
		setBudget(budget);

		int billingDate = json.optInt(PM_STARTTIME_STRING);
		setBillingDate(billingDate);

		int warningPercentage = json.optInt(PM_PERCENTAGE_STRING);
		setWarningPercentage(warningPercentage);
	}

	public int getConsumption() {
		return mConsumption;
	}
	
	public void setConsumption(int consumption) {
		mConsumption = consumption;
	}
	
	public int getBudget() {
		return mBudget;
	}
	
	public void setBudget(int budget) {
		// Keeping the budget at least 1 means the division in getCurrentPercentage never divides
		// by zero.
		if(budget<=0) {
			budget = DEFAULT_THRESHOLD;
		}
		mBudget = budget;
	}
	
	public int getBillingDate() {
		return mBillingDate;
	}
	
	public void setBillingDate(int date) {
		if(date<=0) {
			date = DEFAULT_STARTTIME;
		}
		mBillingDate = date;
	}
	
	public int getWarningPercentage() {
		return mWarningPercentage;
	}

	public void setWarningPercentage(int percentage) {
		if(percentage<=0) {
			percentage = DEFAULT_PERCENTAGE;
		}
		mWarningPercentage = percentage;
	}
	
	public int getCurrentPercentage() {
		// The cast truncates: consumption 90 with budget 120 gives 75.
		int percentage = (int)(mConsumption / (double)mBudget * 100);
		// Any overrun, large or small, is reported as 101, so callers can tell it apart from
		// exactly 100.
		if(percentage>100) {
			percentage = 101;
		}
		return percentage;
	}
	
	public boolean isWarning() {
		// With the default threshold of 80, a reading of 75 is not a warning and 80 or more is.
		return getCurrentPercentage()>=getWarningPercentage();
	}

	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		try {
			json.put(PM_PERIODIC_STRING, DEFAULT_PERIODIC);
			json.put(PM_THRESHOLD_STRING, mBudget);
			json.put(PM_STARTTIME_STRING, mBillingDate);
			json.put(PM_PERCENTAGE_STRING, mWarningPercentage);
		} catch (JSONException e) {
			// The exception is only logged, and the object is returned with whatever keys were put
			// before it.
			LogUtil.d(TAG, "should not happen");
		}
		return json;
	}

}
