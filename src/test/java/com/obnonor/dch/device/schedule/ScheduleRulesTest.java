/*
 * Checks the schedule model without any device. Interval and the IntervalTree behind
 * MDAdvancedSchedule.Day merge the times within a day. fromHNAP and toHNAP convert between HNAP's
 * 12-hour JSON and Time values for advanced and basic schedules. Two helpers build intervals and
 * print them, so each assertion compares plain strings, and every test builds its own schedule.
 */
package com.obnonor.dch.device.schedule;

import com.obnonor.dch.device.schedule.util.Interval;
import com.obnonor.dch.device.schedule.util.IntervalTree;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the schedule screens rest on: intervals of a day, HNAP times, the basic day bits. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleRulesTest {

    /**
     * Builds an interval from two hour and minute pairs; at(13, 0, 24, 0) gives an end at 24:00,
     * which shown prints as 24:0.
     */
    private static Interval<Time> at(int h0, int m0, int h1, int m1) {
        return new Interval<Time>(new Time(h0, m0), new Time(h1, m1));
    }

    /**
     * Prints each interval as start-end. An end whose day of year is past 1 has rolled over
     * midnight and is printed as 24:0, so a whole day reads 0:0-24:0 instead of ending at 0:0.
     */
    private static String shown(Iterable<Interval<Time>> intervals) {
        List<String> all = new ArrayList<>();
        for (Interval<Time> i : intervals)
            all.add(i.getStart() + "-" + (i.getEnd().get(Calendar.DAY_OF_YEAR) > 1 ? "24:0" : i.getEnd().toString()));
        return all.toString();
    }

    /** Touching or overlapping intervals merge; a day merged up to 00:00-24:00 is all-day. */
    @Test
    public void aDayMergesOverlappingIntervalsInOrder() {
        // Intervals that only touch count as overlapping, so 9-10 and 10-11 can merge; a half-hour
        // gap keeps 9-10 and 10:30-11 apart.
        assertTrue(at(9, 0, 10, 0).overlaps(at(10, 0, 11, 0)));
        assertFalse(at(9, 0, 10, 0).overlaps(at(10, 30, 11, 0)));
        MDAdvancedSchedule.Day day = new MDAdvancedSchedule("x").getDay(MDAdvancedSchedule.Day.DAY_MON);
        day.addInterval(at(12, 0, 13, 0));
        day.addInterval(at(9, 0, 10, 0));
        // Though added out of order, the intervals come back sorted by start: 9-10 and 10-11 join
        // into 9-11, and 12-13 stays separate.
        day.addInterval(at(10, 0, 11, 0));
        assertEquals("[9:0-11:0, 12:0-13:0]", shown(day.getIntervals()));
        assertEquals("12:0", day.getKeyAt(1).getStart().toString());
        IntervalTree<Interval<Time>, Boolean> tree = day;
        // 10:30-12:00 touches both 9-11 and 12-13, so the tree finds two; adding it then merges
        // everything into 9-13.
        assertEquals(2, tree.getOverlappingIntervals(at(10, 30, 12, 0)).size());
        day.addInterval(at(10, 30, 12, 0));
        assertEquals("[9:0-13:0]", shown(day.getIntervals()));
        day.addInterval(at(0, 0, 9, 0));
        day.addInterval(at(13, 0, 24, 0));
        // 0-9 and 13-24 close the remaining gaps, leaving a single interval from midnight to
        // midnight.
        assertTrue(day.isAllDay());
        assertEquals(1, day.size());
    }

    /**
     * HNAP's 12-hour times: 12 AM is 0:00 as a start and 24:00 as an end; days 1..7 are Monday to
     * Sunday; an all-day day goes out as one ScheduleAllDay entry.
     */
    @Test
    public void advancedScheduleReadsAndWritesHnapTimes() throws Exception {
        // Day 7 is Sunday. Hour 10 with TimeMidDateValue true is 22:00, and hour 12 with false is
        // midnight, taken as an end, so Sunday reads 22:0-24:0. Day 9 lies outside 1..7 and is
        // absent from toHNAP's output.
        MDAdvancedSchedule s = MDAdvancedSchedule.fromHNAP(new JSONObject("{ScheduleName:'W',ScheduleInfoList:["
                + "{ScheduleDate:7,ScheduleAllDay:false,ScheduleStartTimeInfo:{TimeHourValue:10,TimeMinuteValue:0,TimeMidDateValue:true},"
                + "ScheduleEndTimeInfo:{TimeHourValue:12,TimeMinuteValue:0,TimeMidDateValue:false}},"
                + "{ScheduleDate:2,ScheduleAllDay:true},{ScheduleDate:9,ScheduleAllDay:true}]}"));
        assertEquals("[22:0-24:0]", shown(s.getDay(MDAdvancedSchedule.Day.DAY_SUN).getIntervals()));
        assertTrue(s.getDay(MDAdvancedSchedule.Day.DAY_TUE).isAllDay());
        JSONObject hnap = s.toHNAP();
        // Two entries go out, Tuesday before Sunday, so the output follows day order, not the
        // input's; the all-day Tuesday is one entry.
        assertEquals(2, hnap.getJSONArray("ScheduleInfoList").length());
        JSONObject tuesday = hnap.getJSONArray("ScheduleInfoList").getJSONObject(0);
        assertEquals(2, tuesday.getInt("ScheduleDate"));
        assertTrue(tuesday.getBoolean("ScheduleAllDay"));
        JSONObject sunday = hnap.getJSONArray("ScheduleInfoList").getJSONObject(1);
        assertEquals("{\"TimeHourValue\":10,\"TimeMinuteValue\":0,\"TimeMidDateValue\":true}", sunday.getJSONObject("ScheduleStartTimeInfo").toString());
        assertEquals("{\"TimeHourValue\":12,\"TimeMinuteValue\":0,\"TimeMidDateValue\":false}", sunday.getJSONObject("ScheduleEndTimeInfo").toString());

        // An overnight entry keeps its order, read and written back.
        s = MDAdvancedSchedule.fromHNAP(new JSONObject("{ScheduleName:'N',ScheduleInfoList:[{ScheduleDate:1,ScheduleAllDay:false,"
                + "ScheduleStartTimeInfo:{TimeHourValue:10,TimeMinuteValue:0,TimeMidDateValue:true},"
                + "ScheduleEndTimeInfo:{TimeHourValue:2,TimeMinuteValue:0,TimeMidDateValue:false}}]}"));
        // 10 PM to 2 AM stays one interval whose end is earlier than its start, rather than being
        // split over two days.
        assertEquals("[22:0-2:0]", shown(s.getDay(MDAdvancedSchedule.Day.DAY_MON).getIntervals()));
        JSONObject monday = s.toHNAP().getJSONArray("ScheduleInfoList").getJSONObject(0);
        assertEquals("{\"TimeHourValue\":10,\"TimeMinuteValue\":0,\"TimeMidDateValue\":true}", monday.getJSONObject("ScheduleStartTimeInfo").toString());
        assertEquals("{\"TimeHourValue\":2,\"TimeMinuteValue\":0,\"TimeMidDateValue\":false}", monday.getJSONObject("ScheduleEndTimeInfo").toString());
    }

    /** Basic day bits: Monday 0x01 .. Saturday 0x20, Sunday 0x40; times in 12-hour form. */
    @Test
    public void basicScheduleDayBitsAndTimes() throws Exception {
        // ScheduleRepeatDay 65 is 0x41, which is Sunday 0x40 plus Monday 0x01. Hour 12 with false
        // reads as 0:15 and hour 12 with true as 12:45.
        MDBasicSchedule s = MDBasicSchedule.fromHNAP(new JSONObject("{ScheduleName:'B',ScheduleRepeatCycle:30,ScheduleRepeatDay:65,"
                + "ScheduleStartTimeInfo:{TimeHourValue:12,TimeMinuteValue:15,TimeMidDateValue:false},"
                + "ScheduleEndTimeInfo:{TimeHourValue:12,TimeMinuteValue:45,TimeMidDateValue:true}}"));
        assertTrue(s.getRepeatDay(0x40) && s.getRepeatDay(0x01));
        // 0x3e covers Tuesday to Saturday and shares no bit with 0x41, so it reads false.
        assertFalse(s.getRepeatDay(0x3e));
        assertEquals("0:15", s.getTimeStart().toString());
        assertEquals("12:45", s.getTimeEnd().toString());
        // 13:15 is written back as hour 1 with TimeMidDateValue true: 13 minus 12, in the
        // afternoon half.
        s.getTimeStart().set(Calendar.HOUR_OF_DAY, 13);
        // This replaces the stored days, so 0x22 (Tuesday 0x02 plus Saturday 0x20) comes out, not
        // 0x63.
        s.setRepeatDay(0x20 | 0x02);
        JSONObject hnap = s.toHNAP();
        assertEquals("{\"TimeHourValue\":1,\"TimeMinuteValue\":15,\"TimeMidDateValue\":true}", hnap.getJSONObject("ScheduleStartTimeInfo").toString());
        assertEquals(0x22, hnap.getInt("ScheduleRepeatDay"));
        // The repeat cycle was never changed and is written back as it was read.
        assertEquals(30, hnap.getInt("ScheduleRepeatCycle"));
    }
}
