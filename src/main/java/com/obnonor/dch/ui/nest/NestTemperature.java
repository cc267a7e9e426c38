/*
 * Holds a temperature as a whole part and one truncated tenths digit for display, joined with the
 * default locale's decimal separator.
 */
package com.obnonor.dch.ui.nest;

import java.io.Serializable;
import java.text.DecimalFormatSymbols;

public class NestTemperature implements Serializable {

	private double mValue;

	private int mInteger;

	private int mDecimal;

	public NestTemperature(double temperatureValue) {
		this.mValue = temperatureValue;
		this.mInteger = (int) temperatureValue;
		// Both parts truncate rather than round: 21.57 gives 21 and 215 % 10 = 5, shown as "21.5";
		// 20.0 gives decimal 0, which getTemperatureDecimal renders as nothing.
		this.mDecimal = ((int) (temperatureValue * 10) % 10);
	}

	public double getValue() {
		return mValue;
	}

	public String getValueString() {
		return getTemperatureInteger() + getTemperatureDecimal();
	}

	public String getTemperatureInteger() {
		return "" + mInteger;
	}

	public String getTemperatureDecimal() {
		DecimalFormatSymbols dfs = new DecimalFormatSymbols();
		char decimalChar = dfs.getDecimalSeparator();
		return mDecimal == 0 ? "" : "" + decimalChar + mDecimal;
	}

	public boolean compareDouble(double compareValue) {
		double error = 0.1;
		return Math.abs(this.mValue - compareValue) < error;
	}
}
