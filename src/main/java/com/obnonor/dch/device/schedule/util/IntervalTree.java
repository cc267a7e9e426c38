package com.obnonor.dch.device.schedule.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Maps intervals to values, kept in interval order (by start, then end) in a balanced search tree.
 * Keys are found by compareTo, so a key is reached by any interval with the same two ends.
 */
public class IntervalTree<K extends Interval<?>, V> {
    private final TreeMap<K, V> mTree = new TreeMap<K, V>();

    /**
     * A key equal to an existing one replaces that entry's value.
     */
    public void insert(K interval, V value) {
        mTree.put(interval, value);
    }

    public V delete(K interval) {
        return mTree.remove(interval);
    }

    public void clear() {
        mTree.clear();
    }

    public int size() {
        return mTree.size();
    }

    /**
     * A copy of the keys in order, so the tree can be changed while the result is walked.
     */
    public List<K> getKeys() {
        return new ArrayList<K>(mTree.keySet());
    }

    /**
     * The key at the given position in interval order. Throws IndexOutOfBoundsException outside
     * 0 to size() - 1.
     */
    public K getKeyAt(int index) {
        if (index < 0 || index >= mTree.size()) {
            throw new IndexOutOfBoundsException("Index " + index + ", size " + mTree.size());
        }
        int i = 0;
        for (K key : mTree.keySet()) {
            if (i == index) {
                return key;
            }
            i++;
        }
        return null;
    }

    /**
     * Every key overlapping the interval, touching ends included, in interval order. Keys start in
     * ascending order, so the walk stops at the first key starting after the interval's end.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public List<K> getOverlappingIntervals(K interval) {
        List<K> result = new ArrayList<K>();
        Comparable end = (Comparable) interval.getEnd();
        for (Map.Entry<K, V> entry : mTree.entrySet()) {
            K key = entry.getKey();
            if (end.compareTo(key.getStart()) < 0) {
                break;
            }
            if (((Interval) key).overlaps(interval)) {
                result.add(key);
            }
        }
        return result;
    }
}
