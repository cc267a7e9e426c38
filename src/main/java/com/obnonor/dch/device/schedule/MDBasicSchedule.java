package com.obnonor.dch.device.schedule;

import com.obnonor.lib.utils.LogUtil;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A named schedule with one start and end time, a repeat cycle in minutes (0 for none) and a day
 * mask: Monday to Saturday are bits 0x01 to 0x20 and Sunday is 0x40.
 */
public class MDBasicSchedule {
    private static final String TAG = "MDBasicSchedule";

    private static final String HNAP_SCHEDULE_NAME = "ScheduleName";
    private static final String HNAP_START_TIME = "ScheduleStartTimeInfo";
    private static final String HNAP_END_TIME = "ScheduleEndTimeInfo";
    private static final String HNAP_REPEAT_CYCLE = "ScheduleRepeatCycle";
    private static final String HNAP_REPEAT_DAY = "ScheduleRepeatDay";
    private static final String HNAP_TIME_HOUR = "TimeHourValue";
    private static final String HNAP_TIME_MINUTE = "TimeMinuteValue";
    private static final String HNAP_TIME_MID = "TimeMidDateValue";

    private String mName;
    // Callers change these in place through getTimeStart and getTimeEnd, so they are never null.
    private Time mTimeStart = new Time(0, 0);
    private Time mTimeEnd = new Time(0, 0);
    private int mRepeatCycle = 0;
    private int mRepeatDay = 0;

    MDBasicSchedule(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public Calendar getTimeStart() {
        return mTimeStart;
    }

    public Calendar getTimeEnd() {
        return mTimeEnd;
    }

    public int getRepeatCycle() {
        return mRepeatCycle;
    }

    public void setRepeatCycle(int minutes) {
        mRepeatCycle = minutes;
    }

    /**
     * True when any bit of dayMask is set, for example getRepeatDay(0x40) for Sunday.
     */
    public boolean getRepeatDay(int dayMask) {
        return (mRepeatDay & dayMask) != 0;
    }

    public void setRepeatDay(int dayMask) {
        mRepeatDay = dayMask;
    }

    /**
     * Missing times stay at 00:00, and a missing cycle or day mask at 0.
     */
    static MDBasicSchedule fromHNAP(JSONObject hnap) {
        MDBasicSchedule schedule = new MDBasicSchedule(hnap.optString(HNAP_SCHEDULE_NAME));
        JSONObject startTime = hnap.optJSONObject(HNAP_START_TIME);
        if (startTime != null) {
            schedule.mTimeStart = hnapTimeToTime(startTime);
        }
        JSONObject endTime = hnap.optJSONObject(HNAP_END_TIME);
        if (endTime != null) {
            schedule.mTimeEnd = hnapTimeToTime(endTime);
        }
        schedule.mRepeatCycle = hnap.optInt(HNAP_REPEAT_CYCLE, 0);
        schedule.mRepeatDay = hnap.optInt(HNAP_REPEAT_DAY, 0);
        return schedule;
    }

    /**
     * Times are written in the same 12-hour form as the advanced schedules.
     */
    JSONObject toHNAP() {
        JSONObject hnap = new JSONObject();
        try {
            hnap.put(HNAP_SCHEDULE_NAME, getName());
            hnap.put(HNAP_START_TIME, MDAdvancedSchedule.calTimeToHnapTime(mTimeStart));
            hnap.put(HNAP_END_TIME, MDAdvancedSchedule.calTimeToHnapTime(mTimeEnd));
            hnap.put(HNAP_REPEAT_CYCLE, mRepeatCycle);
            hnap.put(HNAP_REPEAT_DAY, mRepeatDay);
        } catch (JSONException e) {
            LogUtil.e(TAG, "Failed to serialise schedule to HNAP: " + e.getMessage());
        }
        return hnap;
    }

    /**
     * A template that has every field present but set to an empty string.
     */
    static JSONObject emptyHNAP() {
        JSONObject hnap = new JSONObject();
        try {
            hnap.put(HNAP_SCHEDULE_NAME, "");
            hnap.put(HNAP_START_TIME, emptyHnapTime());
            hnap.put(HNAP_END_TIME, emptyHnapTime());
            hnap.put(HNAP_REPEAT_CYCLE, "");
            hnap.put(HNAP_REPEAT_DAY, "");
        } catch (JSONException e) {
            LogUtil.w(TAG, "Failed to serialize to HNAP: " + e.getMessage());
        }
        return hnap;
    }

    private static JSONObject emptyHnapTime() throws JSONException {
        JSONObject time = new JSONObject();
        time.put(HNAP_TIME_HOUR, "");
        time.put(HNAP_TIME_MINUTE, "");
        time.put(HNAP_TIME_MID, "");
        return time;
    }

    /**
     * 12 AM becomes 0, 12 PM stays 12 and 1 PM becomes 13.
     */
    private static Time hnapTimeToTime(JSONObject hnapTime) {
        int hour = hnapTime.optInt(HNAP_TIME_HOUR, 12);
        int minute = hnapTime.optInt(HNAP_TIME_MINUTE, 0);
        boolean isPM = hnapTime.optBoolean(HNAP_TIME_MID);
        return new Time((hour % 12) + (isPM ? 12 : 0), minute);
    }
}
