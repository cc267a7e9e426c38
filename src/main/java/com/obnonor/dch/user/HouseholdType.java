/*
 * Household kinds paired with the lowercase strings the profile parser matches.
 */
package com.obnonor.dch.user;

public enum HouseholdType {
	
	HOUSE ("house"),
	APARTMENT ("apartment"),
	UNKNOWN (""),
	;
	
	private String mValue;
	
	HouseholdType(String value){
		mValue = value;
	}
	
	public String getValue(){
		return mValue;
	}
}
