/*
 * Lists the localized day names and keeps the chosen ones as bits of one int, bit i for list entry
 * i.
 */
package com.obnonor.dch.ui.schedule;

import android.content.Context;

import com.drarano.mydlinkmyhome.R;

import java.util.ArrayList;

import org.cylatro.utils.ReflectionUtil;

public class ScheduleDays extends ArrayList<String>{
	private static final long serialVersionUID = 1L;
	
	private final String DEFAULT_CYCLE_PREFIX = "schedule_days";
	public int currentIndex = 0;
	
	public ScheduleDays(Context context) {
		String[] days = context.getResources().getStringArray(R.array.device_schedule_days);
		
		for (String item : days) {
			int resourceId = ReflectionUtil.getStringResIdByName(DEFAULT_CYCLE_PREFIX, item);
			add(context.getString(resourceId));
		}
	}
	public void toggleIndex(int index) {
		// XOR flips one bit: from 0, toggling index 2 gives 4, and toggling it again gives 0.
		currentIndex ^= 1 << index;
	}
	public boolean isSelected(int index) {
		// Shift binds tighter than &, so this tests the single bit for index.
		return (currentIndex & 1 << index) != 0;
	}
	public int getSelectedIndex() {
		return currentIndex;
	}

}
