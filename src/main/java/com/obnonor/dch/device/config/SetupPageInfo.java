/*
 * Serializable holder for one setup page: a type, description text, an icon id and a list of
 * button ids. Only the type can change after construction.
 */
package com.obnonor.dch.device.config;

import java.io.Serializable;
import java.util.ArrayList;

public class SetupPageInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	public SetupPageInfo(String type, String description, int iconId, ArrayList<Integer> btnIds) {
		mType = type;
		mDescription = description;
		mIconId = iconId;
		// The list is stored by reference, so later changes by the caller show through getBtnIds.
		mBtnIds = btnIds;
	}
	
	private String mType;
	private String mDescription;
	private int mIconId;
	private ArrayList<Integer> mBtnIds;

	public String getType() {
		return mType;
	}

	public void setType(String mType) {
		this.mType = mType;
	}
	
	public String getDescription() {
		return mDescription;
	}

	public int getIconId() {
		return mIconId;
	}

	public ArrayList<Integer> getBtnIds() {
		return mBtnIds;
	}
}
