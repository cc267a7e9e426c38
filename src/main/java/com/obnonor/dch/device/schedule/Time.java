/*
 * A calendar that carries a time of day. It can be built from an hour and minute, or parsed from
 * "HH:mm" or "hh:mma" text with shared SimpleDateFormat instances, and it prints as hour and
 * minute.
 */
package com.obnonor.dch.device.schedule;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

public class Time extends GregorianCalendar {
    private static final long serialVersionUID = -8409326906864586110L;

    private static final SimpleDateFormat hourMinute24 = new SimpleDateFormat("HH:mm");
    private static final SimpleDateFormat hourMinute = new SimpleDateFormat("hh:mma");

    public Time() {
        super();
    }

    public Time(int hour, int minute) {
        super();
        setTimeInMillis(0);
        set(HOUR_OF_DAY, hour);
        set(MINUTE, minute);
    }

    public static Time fromStr24(String timeStr) throws ParseException {
        Time t = new Time();
        t.setTime(hourMinute24.parse(timeStr));
        return t;
    }

    public static Time fromStr12(String timeStr) throws ParseException {
        Time t = new Time();
        t.setTime(hourMinute.parse(timeStr));
        return t;
    }

    @Override
    public String toString() {
        // Neither field is zero-padded, so 9:05 prints as "9:5" and 14:30 as "14:30".
        return get(HOUR_OF_DAY) + ":" + get(MINUTE);
    }
}
