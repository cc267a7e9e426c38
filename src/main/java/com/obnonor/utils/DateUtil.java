/*
 * Counts the whole days between two timestamps written in the "yyyy-MM-dd HH:mm:ss" form.
 */
package com.obnonor.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {
	private static final long aDayInMilliSecond = 86400000;
	
	public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	
	public static long getDaysOfDate( String dateFrom, String dateTo )
	{
		Date date1 = null, date2 = null;
		try {
			date1 = DATE_FORMAT.parse(dateFrom);
			date2 = DATE_FORMAT.parse(dateTo);
		} catch (ParseException e) {
			e.printStackTrace();
			// If either string fails to parse, the result is 0, which looks the same as two times
			// on the same day.
			return 0;
		}
		long time1 = date1.getTime();
		long time2 = date2.getTime();
		
		// Long division truncates toward zero, so times 36 hours apart give 1, and minus 36 hours
		// gives -1.
		return (time2-time1)/(aDayInMilliSecond);
	}
}
