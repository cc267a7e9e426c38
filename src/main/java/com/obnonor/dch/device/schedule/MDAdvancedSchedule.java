/*
 * Holds one named weekly schedule as seven Day trees, with Monday as 1 through Sunday as 7, each
 * keeping its active time ranges as intervals. fromHNAP fills the days from a JSON object with a
 * ScheduleName and a ScheduleInfoList, converting each entry's 12-hour start and end times into
 * Time values. toHNAP walks the days in order and writes one entry per interval, or a single entry
 * for an all-day day. The static helpers convert between Time and the HNAP hour, minute and
 * afternoon-flag objects.
 */
package com.obnonor.dch.device.schedule;

import com.obnonor.dch.device.schedule.util.Interval;
import com.obnonor.dch.device.schedule.util.IntervalTree;
import com.obnonor.lib.utils.LogUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONArrayList;
import org.json.JSONException;
import org.json.JSONObject;

public class MDAdvancedSchedule {
    private static final String TAG = "MDAdvancedSchedule";

    private static final String HNAP_SCHEDULE_NAME = "ScheduleName";
    private static final String HNAP_SCHEDULE_INFO_LIST = "ScheduleInfoList";
    private static final String HNAP_SCHEDULE_DATE = "ScheduleDate";
    private static final String HNAP_SCHEDULE_ALL_DAY = "ScheduleAllDay";
    private static final String HNAP_SCHEDULE_TIME_FORMAT = "ScheduleTimeFormat";
    private static final String HNAP_START_TIME = "ScheduleStartTimeInfo";
    private static final String HNAP_END_TIME = "ScheduleEndTimeInfo";
    private static final String HNAP_TIME_HOUR = "TimeHourValue";
    private static final String HNAP_TIME_MINUTE = "TimeMinuteValue";
    private static final String HNAP_TIME_MID = "TimeMidDateValue";

    /**
     * Runs from midnight to midnight; Day compares against it with compareTo to detect a whole-day
     * interval.
     */
    public static final Interval<Time> PERIOD_ALL_DAY = new Interval<Time>(new Time(0, 0), new Time(24, 0));
    private static final Time MIDNIGHT = new Time(0, 0);
    private static final Time MIDNIGHT24 = new Time(24, 0);

    private String mName;

    /**
     * Maps intervals to a Boolean that is always inserted as true, so only the keys carry meaning.
     * mIsAllDay records whether the whole-day interval is stored.
     */
    public static class Day extends IntervalTree<Interval<Time>,Boolean> {
        public static final int DAY_MON = 1;
        public static final int DAY_TUE = 2;
        public static final int DAY_WED = 3;
        public static final int DAY_THU = 4;
        public static final int DAY_FRI = 5;
        public static final int DAY_SAT = 6;
        public static final int DAY_SUN = 7;

        private int mDay = 0;
        private boolean mIsAllDay = false;

        Day(int day) {
            mDay = day;
        }

        public int getDay() {
            return mDay;
        }

        public void addInterval(Interval<Time> interval) {
            // A whole-day interval replaces everything already stored, since it covers every other
            // range.
            if (interval.compareTo(PERIOD_ALL_DAY) == 0) {
                clear();
                insert(interval, true);
                mIsAllDay = true;
            } else {
                // Every stored interval that getOverlappingIntervals returns is folded into the
                // new one with union and removed, and then the combined interval is inserted once.
                // If the combination equals the whole day, the flag is set.
                Interval<Time> merged = interval;
                List<Interval<Time>> overlapping = getOverlappingIntervals(interval);
                for (Interval<Time> i : overlapping) {
                    merged = merged.union(i);
                    delete(i);
                }
                insert(merged, true);
                mIsAllDay = merged.compareTo(PERIOD_ALL_DAY) == 0;
            }
        }

        public void deleteInterval(Interval<Time> interval) {
            // The flag drops only when the whole-day interval itself is removed; deleting a
            // part-day interval leaves it unchanged.
            if (interval.compareTo(PERIOD_ALL_DAY) == 0) {
                mIsAllDay = false;
            }
            delete(interval);
        }

        public Iterable<Interval<Time>> getIntervals() {
            return getKeys();
        }

        public boolean isAllDay() {
            return mIsAllDay;
        }
    }
    /**
     * The list index is the day minus one, so Monday is at 0 and Sunday at 6.
     */
    private List<Day> mDays;

    MDAdvancedSchedule(String name) {
        mName = name;
        mDays = new ArrayList<Day>();
        for (int i = 0; i < 7; ++i) {
            mDays.add(new Day(i + 1));
        }
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public Day getDay(int day) {
        // Days outside 1 to 7 give null: getDay(7) is Sunday at index 6, while getDay(0) or
        // getDay(-1) is null.
        return (day >= 1 && day <= 7) ? mDays.get(day - 1) : null;
    }

    static MDAdvancedSchedule fromCache(JSONObject cache) {
        return new MDAdvancedSchedule(null);
    }

    JSONObject toCache() {
        JSONObject cache = new JSONObject();

        return cache;
    }

    static MDAdvancedSchedule fromHNAP(JSONObject hnap) {
        MDAdvancedSchedule schedule = new MDAdvancedSchedule(null);
        schedule.mName = hnap.optString(HNAP_SCHEDULE_NAME);
        JSONArrayList<JSONObject> jsonScheduleInfoList = new JSONArrayList<JSONObject>(hnap.optJSONArray(HNAP_SCHEDULE_INFO_LIST));
        for (JSONObject jsonScheduleInfo : jsonScheduleInfoList) {
            // A missing date reads as -1, so getDay returns null and the entry is skipped.
            Day day = schedule.getDay(jsonScheduleInfo.optInt(HNAP_SCHEDULE_DATE, -1));
            // Once a day is whole-day, later entries for it are ignored, since it is already fully
            // covered.
            if (day != null && !day.isAllDay()) {
                // A missing ScheduleAllDay reads as false, so the entry is treated as a timed
                // range.
                boolean isAllDay = jsonScheduleInfo.optBoolean(HNAP_SCHEDULE_ALL_DAY);
                Interval<Time> interval;
                if (isAllDay) {
                    interval = PERIOD_ALL_DAY;
                } else {
                    JSONObject startTime = jsonScheduleInfo.optJSONObject(HNAP_START_TIME);
                    JSONObject endTime = jsonScheduleInfo.optJSONObject(HNAP_END_TIME);
                    interval = hnapToInterval(startTime, endTime);
                }
                day.addInterval(interval);
            }
        }
        return schedule;
    }

    JSONObject toHNAP() {
        JSONObject hnap = new JSONObject();
        try {
            hnap.put(HNAP_SCHEDULE_NAME, getName());
            JSONArray jsonScheduleInfoList = new JSONArray();
            hnap.put(HNAP_SCHEDULE_INFO_LIST, jsonScheduleInfoList);
            for (int i = 1; i < 8; ++i) {
                Day day = getDay(i);
                // Days with no intervals produce no entry at all.
                if (day.size() == 0) {
                    continue;
                } else if (day.isAllDay()) {
                    JSONObject jsonScheduleInfo = new JSONObject();
                    jsonScheduleInfo.put(HNAP_SCHEDULE_DATE, day.getDay());
                    jsonScheduleInfo.put(HNAP_SCHEDULE_ALL_DAY, true);
                    jsonScheduleInfo.put(HNAP_SCHEDULE_TIME_FORMAT, false);
                    // A whole-day entry is marked by ScheduleAllDay true, and both its start and
                    // its end are written as midnight.
                    jsonScheduleInfo.put(HNAP_START_TIME, calTimeToHnapTime(MIDNIGHT));
                    jsonScheduleInfo.put(HNAP_END_TIME, calTimeToHnapTime(MIDNIGHT));
                    jsonScheduleInfoList.put(jsonScheduleInfo);
                } else {
                    Iterable<Interval<Time>> intervals = day.getIntervals();
                    for (Interval<Time> interval : intervals) {
                        JSONObject jsonScheduleInfo = new JSONObject();
                        jsonScheduleInfo.put(HNAP_SCHEDULE_DATE, day.getDay());
                        jsonScheduleInfo.put(HNAP_SCHEDULE_ALL_DAY, false);
                        jsonScheduleInfo.put(HNAP_SCHEDULE_TIME_FORMAT, false);
                        jsonScheduleInfo.put(HNAP_START_TIME, calTimeToHnapTime(interval.getStart()));
                        jsonScheduleInfo.put(HNAP_END_TIME, calTimeToHnapTime(interval.getEnd()));
                        jsonScheduleInfoList.put(jsonScheduleInfo);
                    }
                }
            }
        } catch (JSONException e) {
            // On failure the partly filled object is still returned.
            LogUtil.e(TAG, "Failed to serialise schedule to HNAP: " + e.getMessage());
        }
        return hnap;
    }

    /**
     * Builds a template with every schedule key present and empty values, holding one ScheduleInfo
     * entry whose start and end objects list the hour, minute and afternoon keys.
     */
    static JSONObject emptyHNAP() {
        JSONObject hnap = new JSONObject();
        try {
            hnap.put(MDAdvancedSchedule.HNAP_SCHEDULE_NAME, "");
            JSONArray jsonScheduleInfoList = new JSONArray();
            hnap.put(MDAdvancedSchedule.HNAP_SCHEDULE_INFO_LIST, jsonScheduleInfoList);
            JSONObject jsonScheduleInfo = new JSONObject();
            jsonScheduleInfoList.put(jsonScheduleInfo);
            jsonScheduleInfo.put(MDAdvancedSchedule.HNAP_SCHEDULE_DATE, "");
            jsonScheduleInfo.put(MDAdvancedSchedule.HNAP_SCHEDULE_ALL_DAY, "");
            jsonScheduleInfo.put(MDAdvancedSchedule.HNAP_SCHEDULE_TIME_FORMAT, "");
            JSONObject startTime = new JSONObject();
            startTime.put(MDAdvancedSchedule.HNAP_TIME_HOUR, "");
            startTime.put(MDAdvancedSchedule.HNAP_TIME_MINUTE, "");
            startTime.put(MDAdvancedSchedule.HNAP_TIME_MID, "");
            JSONObject endTime = new JSONObject();
            endTime.put(MDAdvancedSchedule.HNAP_TIME_HOUR, "");
            endTime.put(MDAdvancedSchedule.HNAP_TIME_MINUTE, "");
            endTime.put(MDAdvancedSchedule.HNAP_TIME_MID, "");
            jsonScheduleInfo.put(MDAdvancedSchedule.HNAP_START_TIME, startTime);
            jsonScheduleInfo.put(MDAdvancedSchedule.HNAP_END_TIME, endTime);
        } catch (JSONException e) {
            LogUtil.w(TAG, "Failed to serialize to HNAP: " + e.getMessage());
        }
        return hnap;
    }

    static JSONObject calTimeToHnapTime(Time time) {
        JSONObject hnapTime = new JSONObject();
        try {
            // Calendar.HOUR is the 12-hour field from 0 to 11, AM_PM tells morning from afternoon,
            // and a 0 hour is written as 12. Example: a time whose fields read 1, 30 and PM goes
            // out as hour 1, minute 30, mid true, while fields 0, 0 and AM go out as 12, 0, false.
            int hour = time.get(Calendar.HOUR);
            int minute = time.get(Calendar.MINUTE);
            boolean isPm = time.get(Calendar.AM_PM) == Calendar.PM;
            if (hour == 0) {
                hour = 12;
            }
            hnapTime.put(HNAP_TIME_HOUR, hour);
            hnapTime.put(HNAP_TIME_MINUTE, minute);
            hnapTime.put(HNAP_TIME_MID, isPm);
        } catch (JSONException e) {
            LogUtil.w(TAG, "Failed to convert to HNAP time: " + e.getMessage());
        }
        return hnapTime;
    }

    // An interval whose end is before its start is split at midnight
    // into two HNAP intervals.
    static JSONObject[] intervalToHnap(Interval<Time> interval) {
        JSONObject[] hnapTimes;
        // Example: 22:00 to 02:00 has its end before its start and yields four objects, the pairs
        // 22:00 to 24:00 and 00:00 to 02:00; any other interval gives one start and end pair.
        if (interval.getEnd().before(interval.getStart())) {
            hnapTimes = new JSONObject[] {
                    calTimeToHnapTime(interval.getStart()),
                    calTimeToHnapTime(MIDNIGHT24),
                    calTimeToHnapTime(MIDNIGHT),
                    calTimeToHnapTime(interval.getEnd())
            };
        } else {
            hnapTimes = new JSONObject[] {
                    calTimeToHnapTime(interval.getStart()),
                    calTimeToHnapTime(interval.getEnd())
            };
        }
        return hnapTimes;
    }

    static Interval<Time> hnapToInterval(JSONObject hnapTimeStart, JSONObject hnapTimeEnd) {
        // Missing fields default to hour 1, minute 0 and morning. hour % 12 maps 12 to 0 before
        // the afternoon shift, so 12 AM becomes 0, 12 PM becomes 12 and 1 PM becomes 13.
        int hour = hnapTimeStart.optInt(HNAP_TIME_HOUR, 1);
        int minute = hnapTimeStart.optInt(HNAP_TIME_MINUTE, 0);
        boolean isPM = hnapTimeStart.optBoolean(HNAP_TIME_MID);
        hour = (hour % 12) + (isPM ? 12 : 0);
        Time timeStart = new Time(hour, minute);

        hour = hnapTimeEnd.optInt(HNAP_TIME_HOUR, 1);
        minute = hnapTimeEnd.optInt(HNAP_TIME_MINUTE, 0);
        isPM = hnapTimeEnd.optBoolean(HNAP_TIME_MID);
        // For the end time only, 12:00 AM means the end of the day, hour 24, so a range ending at
        // midnight stays after its start, while 12:30 AM still maps to 0:30. Example: 12 AM to 12
        // AM gives 00:00 to 24:00.
        if (!isPM && hour == 12 && minute == 0) {
            hour = 24;
        } else {
            hour = (hour % 12) + (isPM ? 12 : 0);
        }
        Time timeEnd = new Time(hour, minute);

        // An end still before the start keeps the overnight order: 10 PM to 2 AM becomes 22:00 to 02:00.
        return new Interval<Time>(timeStart, timeEnd);
    }
}
