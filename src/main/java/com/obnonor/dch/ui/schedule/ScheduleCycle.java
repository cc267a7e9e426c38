/*
 * Lists the localized cycle names and remembers which one is chosen by index.
 */
package com.obnonor.dch.ui.schedule;

import android.content.Context;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.lib.utils.LogUtil;

import java.util.ArrayList;

import org.cylatro.utils.ReflectionUtil;

public class ScheduleCycle extends ArrayList<String>{
	private static final long serialVersionUID = 1L;
	
	private final String DEFAULT_CYCLE_PREFIX = "schedule_cycle";
	private int currentIndex = 0;
	
	public ScheduleCycle(Context context) {
		// Each array entry, together with the prefix, is turned into a string resource id, and
		// that resource's text is stored, so list order follows the array.
		String[] cycle = context.getResources().getStringArray(R.array.device_schedule_cycle);
		
		for (String item: cycle) {
			int resourceId = ReflectionUtil.getStringResIdByName(DEFAULT_CYCLE_PREFIX, item);
			add(context.getString(resourceId));
			LogUtil.d(DEFAULT_CYCLE_PREFIX, ""+resourceId);
		}
	}
	public int getSelectedIndex() {
		return currentIndex;
	}
	public void setSelected(int index) {
		currentIndex = index;
	}
	/**
	 * Matches against the stored display text; with no match the index stays as it was, and with
	 * duplicates the last match wins.
	 */
	public void setSelected(String str) {
		for (int i=0; i<size();i++) {
			if (str.equals(get(i))) {
				currentIndex = i;
			}
		}
	}
	public String getSelectedCycleString() {
		return get(currentIndex);
	}
}
