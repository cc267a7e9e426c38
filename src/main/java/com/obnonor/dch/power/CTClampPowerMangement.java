/*
 * A power-management variant that adds an energy rate and a currency code and derives a cost from
 * them. Loading from JSON fills the base fields but resets the rate to 0 and the currency to GBP,
 * so both come only from the setters.
 */
package com.obnonor.dch.power;

import org.json.JSONObject;

public class CTClampPowerMangement extends PowerManagement {
	
	public static final String DEFAULT_CURRENCY_CODE = "GBP";
	
	private static final String TAG = CTClampPowerMangement.class.getSimpleName();
	
	private float mRate;
	private String mCurrencyCode;
	
	public CTClampPowerMangement() {
		super();
		
		mRate = 0;
		mCurrencyCode = DEFAULT_CURRENCY_CODE; 
	}
	
	public CTClampPowerMangement(JSONObject json) {
		updateFromJSON(json);
	}
	
	public void updateFromJSON(JSONObject json) {
		super.updateFromJSON(json);

		mRate = 0;
		mCurrencyCode = DEFAULT_CURRENCY_CODE;
	}

	public float getRate() {
		return mRate;
	}
	
	public void setRate(float rate) {
		mRate = rate;
	}
	
	public String getCurrencyCode() {
		return mCurrencyCode;
	}
	
	public void setCurrencyCode(String code) {
		// A null or empty code is ignored and the current code kept.
		if(code!=null && code.length()>0) {
			mCurrencyCode = code;
		}
	}
	
	/**
	 * For consumption 250 and rate 0.12 this gives 30.0, rounded to 30; with the default rate 0
	 * the cost is always 0.
	 */
	public int getCost() {
		return Math.round(getConsumption() * getRate());
	}

}
