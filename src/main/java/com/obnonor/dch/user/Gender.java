/*
 * Gender choices paired with the integer codes the profile stores; -1 means unchosen.
 */
package com.obnonor.dch.user;

public enum Gender {
	
	NOT_CHOOSE(-1), FEMALE(0), MALE(1);
	
	private int mValue;
	
	private Gender(int genderValue) {
		mValue = genderValue;
	}
	
	public int getValue(){
		return mValue;
	}

}
