package com.obnonor.dch.device.schedule;

import com.obnonor.lib.utils.LogUtil;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the screen-side form of an advanced schedule: an array of seven day objects, weekday 0
 * (Sunday) to 6 (Saturday), each holding an array of "HH:mm" start and end times. A day is cut
 * into grid slots of GRID_MINUTES each; an end of "00:00" means the end of the day.
 */
public class AdvancedScheduleHelper {
    private static final String TAG = "AdvancedScheduleHelper";

    public static final String SCHEDULE_NAME = "scheduleName";
    public static final String SCHEDULE = "schedule";
    public static final String DAY = "day";
    public static final String SCHEDULE_ARRAY = "scheduleArray";
    public static final String START_TIME = "startTime";
    public static final String END_TIME = "endTime";

    public static final int GRID_MINUTES = 30;
    public static final int MINUTES_PER_DAY = 24 * 60;

    /**
     * Seven empty days in weekday order, so weekday n sits at index n.
     */
    public JSONArray initialSchedule() {
        JSONArray schedule = new JSONArray();
        try {
            for (int weekday = 0; weekday < 7; weekday++) {
                JSONObject day = new JSONObject();
                day.put(DAY, weekday);
                day.put(SCHEDULE_ARRAY, new JSONArray());
                schedule.put(day);
            }
        } catch (JSONException e) {
            LogUtil.e(TAG, "initialSchedule error: " + e.toString());
        }
        return schedule;
    }

    /**
     * Takes "H:m" or "HH:mm" and gives the slot holding that time, for example "9:30" gives 19.
     * "24:00" gives the slot count of a day.
     */
    public int timeToGridPosition(String time) {
        String[] parts = time.split(":");
        int hour = Integer.parseInt(parts[0].trim());
        int minute = Integer.parseInt(parts[1].trim());
        return (hour * 60 + minute) / GRID_MINUTES;
    }

    /**
     * The start time of a slot as "HH:mm". The slot after the last one is written "00:00".
     */
    public String gridPositionToTime(int position) {
        int minutes = (position * GRID_MINUTES) % MINUTES_PER_DAY;
        return String.format(Locale.ENGLISH, "%02d:%02d", minutes / 60, minutes % 60);
    }

    /**
     * Appends the slots startPosition to endPosition, both included, to the weekday's array. For
     * example slots 18 to 19 add 09:00 to 10:00.
     */
    public void addSchedule(JSONArray schedule, int weekday, int startPosition, int endPosition) {
        try {
            for (int i = 0; i < schedule.length(); i++) {
                JSONObject day = schedule.getJSONObject(i);
                if (day.optInt(DAY, -1) == weekday) {
                    JSONObject interval = new JSONObject();
                    interval.put(START_TIME, gridPositionToTime(startPosition));
                    interval.put(END_TIME, gridPositionToTime(endPosition + 1));
                    day.getJSONArray(SCHEDULE_ARRAY).put(interval);
                    break;
                }
            }
        } catch (JSONException e) {
            LogUtil.e(TAG, "addSchedule error: " + e.toString());
        }
    }
}
