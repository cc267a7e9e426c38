/*
 * Turns a calendar reply into dates: it reads result.code, then parses each string in the "List"
 * array as yyyyMMdd. A JSON error before the array is read leaves the list null, while a bad date
 * string stops parsing but keeps the dates already added.
 */
package com.obnonor.dch.device.ipcam.nipca.sdplayback;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaybackCalendarParser {

	private ArrayList<Date> mDates;
	private JSONObject mJsonString;
	private int mResult;

	public PlaybackCalendarParser(String jsonString) {
		try {

			mJsonString = new JSONObject(jsonString);

			// getJSONObject and getJSONArray throw when a key is missing, so a reply without
			// "result" or "List" ends here with mDates still null.
			mResult = mJsonString.getJSONObject("result").getInt("code");

			JSONArray nodes = mJsonString.getJSONArray("List");

			if (nodes != null) {
				mDates = new ArrayList<Date>();

				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
				for (int i = 0; i < nodes.length(); i++) {

					mDates.add(sdf.parse(nodes.getString(i)));

				}

			}

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	public ArrayList<Date> getDates() {
		return mDates;
	}

	/**
	 * Stays 0 when "result.code" could not be read.
	 */
	public int getResultCode() {
		return mResult;
	}

}
