/*
 * Holds one device schedule: a name, start and end times in seconds, a selection flag, a cycle
 * choice and a set of chosen days. The cycle and days objects are lists built from string
 * resources when the schedule is created. The chosen cycle is kept as an index inside the cycle
 * object, and the chosen days as a bit mask inside the days object; reads and toggles are
 * forwarded to them.
 */
package com.obnonor.dch.ui.schedule;

import android.content.Context;

import java.io.Serializable;

public class Schedule implements Serializable {

	private static final long serialVersionUID = 1L;
	

	private boolean mSelected = false;
	private String mScheduleName;
	private int mStartTimeSecond;
	private int mEndTimeSecond;
	/**
	 * Final, so setScheduleCycle only moves the selected index and the list itself is never
	 * replaced.
	 */
	private final ScheduleCycle mCycle;
	private ScheduleDays mDays;

	public Schedule(Context context, String name, int startTime, int endTime) {
		mScheduleName = name;
		mStartTimeSecond = startTime;
		mEndTimeSecond = endTime;
		mCycle = new ScheduleCycle(context);
		mDays = new ScheduleDays(context);
	}
	public String getScheduleName() {
		return mScheduleName;
	}
	public void setScheduleName(String name) {
		this.mScheduleName = name;
	}
	public int getStartTimeSecond() {
		return mStartTimeSecond;
	}
	public int getEndTimeSecond() {
		return mEndTimeSecond;
	}
	public void setStartTimeSecond(int time) {
		this.mStartTimeSecond = time;
	}
	public void setEndTimeSecond(int time) {
		this.mEndTimeSecond = time;
	}
	public boolean getSelected() {
		return mSelected;
	}
	public void setSelected(boolean mSelected) {
		this.mSelected = mSelected;
	}
	public ScheduleCycle getScheduleCycle() {
		return mCycle;
	}
	public int getScheduleCycleIndex() {
		return mCycle.getSelectedIndex();
	}
	public void setScheduleCycle(int index) {
		this.mCycle.setSelected(index);
	}
	public ScheduleDays getDays() {
		return mDays;
	}
	public void setDays(ScheduleDays mDays) {
		this.mDays = mDays;
	}
	public void toggleDaysIndex(int index) {
		this.mDays.toggleIndex(index);
	}
	public boolean isDaysSelected(int index) {
		return mDays.isSelected(index);
	}
	public int getSelectedDays() {
		return mDays.getSelectedIndex();
	}
}
