package com.obnonor.dch.device.schedule.util;

/**
 * A closed range from start to end. Intervals order by start, then by end, so two intervals
 * compare equal only when both ends are equal.
 */
public class Interval<T extends Comparable<? super T>> implements Comparable<Interval<T>> {
    private final T mStart;
    private final T mEnd;

    public Interval(T start, T end) {
        mStart = start;
        mEnd = end;
    }

    public T getStart() {
        return mStart;
    }

    public T getEnd() {
        return mEnd;
    }

    /**
     * Ranges that only touch count as overlapping, so 9:00-10:00 and 10:00-11:00 overlap.
     */
    public boolean overlaps(Interval<T> other) {
        return mStart.compareTo(other.mEnd) <= 0 && other.mStart.compareTo(mEnd) <= 0;
    }

    /**
     * The smallest interval covering both, from the earlier start to the later end.
     */
    public Interval<T> union(Interval<T> other) {
        T start = mStart.compareTo(other.mStart) <= 0 ? mStart : other.mStart;
        T end = mEnd.compareTo(other.mEnd) >= 0 ? mEnd : other.mEnd;
        return new Interval<T>(start, end);
    }

    @Override
    public int compareTo(Interval<T> other) {
        int result = mStart.compareTo(other.mStart);
        if (result == 0) {
            result = mEnd.compareTo(other.mEnd);
        }
        return result;
    }
}
