/*
 * Converts between hours, minutes and seconds, and formats a millisecond count as minutes and
 * seconds.
 */
package org.cylatro.utils;

import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class TimeUtils {

	/**
	 * 1 h 30 min gives 3600 + 1800 = 5400.
	 */
	public static int getSecondByHrAndMin(int hr, int min) {
		
		int resultSecond = 0;
		resultSecond += hr * 60 * 60;
		resultSecond += min * 60;
		
		return resultSecond;
	}

    /**
     * For 5400 seconds the result is 90 % 60 = 30, and getHourBySecond gives 1.
     */
    public static int getMinuteBySecond(int second) {
        return (second / 60) % 60;
    }

    public static int getHourBySecond(int second) {
        return second / 60 / 60;
    }

    /**
     * The result comes through a post to the main looper, so the listener always runs later on the
     * main thread, even when called from it. A null listener does nothing.
     */
    public static void getHrAndMinBySecond(final int second, final OnTimeParseFinishedListener listener) {
        if (listener != null) {

            final int hour = second / 60 / 60;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onTimeParseFinished(hour, getMinuteBySecond(second));
                }
            });
        }
    }

    /**
     * 83000 ms gives "01:23". Minutes wrap at 60 because only mm is printed.
     */
    public static String getMinSecByMillisecond(int millisecond) {
        SimpleDateFormat formatter = new SimpleDateFormat("mm:ss");
        // format the duration without the local zone offset
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(millisecond);
    }

    public interface OnTimeParseFinishedListener {
        public void onTimeParseFinished(int h, int m);
    }
}
