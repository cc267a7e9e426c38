/*
 * Shows one series of dated values in a BlockAndBrokenLineGraph, built from fragment arguments: a
 * JSON array of objects with "date" and "val", a unit label, and start and end time strings.
 * onCreateView parses the arguments, then sets segments, levels, axis limits and labels on the
 * graph. Only after that does it post the values through mHandler, so setBrokenLineData finds the
 * segment count and limits already set and keeps them.
 */
package com.obnonor.lib.graph;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.lib.utils.LogUtil;
import com.obnonor.utils.DateUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphFragment extends Fragment {

	public static final String BUNDLE_DATA = "data";
	public static final String BUNDLE_UNIT = "unit";
	public static final String BUNDLE_STARTTIME = "start_time";
	public static final String BUNDLE_ENDTIME = "end_time";
	private static final String TAG = "GraphFragment";
	BlockAndBrokenLineGraph mGraph;
	private ArrayList<String> mTimeList = new ArrayList<String>();
	private ArrayList<Double> mValueList = new ArrayList<Double>();
	private String mUnitString;
	private String mStartTimeString;
	private String mEndTimeString;
	private Handler mHandler = new Handler();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_graph, container, false);
		mGraph = (BlockAndBrokenLineGraph) layout.findViewById(R.id.line_graph);
		initData();
		initGraph();
		mHandler.post(assignAllData);
		return layout;
	}

	private void initData() {
		mValueList.clear();
		mTimeList.clear();
		Bundle bundle = getArguments();
		mUnitString = bundle.getString(BUNDLE_UNIT, null);
		mStartTimeString = bundle.getString(BUNDLE_STARTTIME, null);
		mEndTimeString = bundle.getString(BUNDLE_ENDTIME, null);
		String data = bundle.getString(BUNDLE_DATA, null);
		if (data != null) {
			LogUtil.i("data",data);
			try {
				JSONArray dataArray = new JSONArray(data);
				// Walks the array from the end, so kept values come out in reverse array order;
				// entries whose date string sorts before the start time (plain string comparison)
				// are dropped.
				for (int i = dataArray.length() - 1; i >= 0; i--) {
					JSONObject object = dataArray.optJSONObject(i);
					if (object != null) {
						String time = object.getString("date");
						if (time.compareTo(mStartTimeString)>=0) {
							mValueList.add(object.getDouble("val"));
							mTimeList.add(time);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	private void initGraph() {
		// One segment per day from start to end inclusive, as DateUtil.getDaysOfDate counts days,
		// so times one day apart give 2 segments.
		mGraph.setNumberOfSegment(getSegment());
		mGraph.setNumberOfLevels(4);
		setMaxAndMinLineValue();
		// Segment of the first kept value, counted in days from the start time; 0 when nothing was
		// kept.
		mGraph.setFirstDataPosition(getFirstDataPosition());
		mGraph.setXUnitData(mTimeList);
		mGraph.setBrokenLineTitle(mUnitString);
		mGraph.setFirstXUnit(mStartTimeString);
		mGraph.setLastXUnit(mEndTimeString);
		mGraph.setTextSize(getDisplayDensity());
	}

	private int getSegment() {
			long dayDiff = DateUtil.getDaysOfDate(mStartTimeString, mEndTimeString);
			int segment=(int) (dayDiff+1);
			LogUtil.i(TAG, "segment"+segment);
			return segment;
	}

	private int getFirstDataPosition() {
		int firstDataPosition = 0;
		if (!mTimeList.isEmpty()) {
			String firstTime = mTimeList.get(0);
			long daydiff = DateUtil.getDaysOfDate(mStartTimeString, firstTime);
			firstDataPosition = (int) daydiff;
		}
		return firstDataPosition;
	}

	/**
	 * Widens the integer limits so the range divides by 4 and every level label is whole: equal
	 * values 5 become 3..7, equal values 1 become 0..4, 1..7 becomes 0..8, and 10..15 becomes
	 * 7..15.
	 */
	private void setMaxAndMinLineValue() {
		int minValue = getMinValue();
		int maxValue = getMaxValue();
		int numberOfLevels = 4;
		int difference = (maxValue - minValue);
		int left = difference % numberOfLevels;
		if (maxValue == minValue) {
			if (minValue < 2) {
				minValue = 0;
				maxValue = 4;
			} else {
				minValue = minValue - 2;
				maxValue = maxValue + 2;
			}
		} else if (left != 0) {
			if (minValue < 3) {
				minValue = 0;
				maxValue = (int) (Math.ceil(maxValue / (double) numberOfLevels) * numberOfLevels);
			} else {
				minValue = minValue - (numberOfLevels - left);
			}
		}

		// Set before setBrokenLineData runs, so the graph keeps these limits instead of computing
		// its own.
		mGraph.setMaxBrokenLineData(maxValue);
		mGraph.setMinBrokenLineData(minValue);
	}

	/**
	 * Floor of the smallest value and, below, ceiling of the largest, each 0 for an empty list, so
	 * the limits enclose every value.
	 */
	private int getMinValue() {
		double minValue = 0;
		if (mValueList.size() > 0) {
			minValue = mValueList.get(0);
		}
		for (double values : mValueList) {
			minValue = Math.min(values, minValue);
		}
		return (int) Math.floor(minValue);
	}

	private int getMaxValue() {
		double maxValue = 0;
		if (mValueList.size() > 0) {
			maxValue = mValueList.get(0);
		}
		for (double values : mValueList) {
			maxValue = Math.max(values, maxValue);
		}
		return (int) Math.ceil(maxValue);
	}

	private Runnable assignAllData = new Runnable() {

		@Override
		public void run() {
			mGraph.setBrokenLineData(mValueList);
		}
	};
	
	/**
	 * Density bucket for setTextSize, read from the activity's default display, so the fragment
	 * must be attached.
	 */
	private int getDisplayDensity() {
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.densityDpi;
	}

}
