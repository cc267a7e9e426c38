/*
 * An ArrayList of Schedule objects with a fixed serialization version.
 */
package com.obnonor.dch.ui.schedule;

import java.util.ArrayList;

public class ScheduleArray extends ArrayList<Schedule> {
	private static final long serialVersionUID = 1L;
	
}
