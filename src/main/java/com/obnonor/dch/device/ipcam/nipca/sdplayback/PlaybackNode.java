/*
 * Holds one recording entry from the device list: a Video entry has one path and one name, while a
 * Picture entry has parallel path and name lists, along with a capture time and a trigger type.
 * Nodes are built from list JSON or from a single path and name, and toJSONObject writes the same
 * keys back out. An index i means the same position in both lists.
 */
package com.obnonor.dch.device.ipcam.nipca.sdplayback;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaybackNode {
	public enum NodeType {
		Unknown, Video, Picture;

		public static NodeType parseType(String name) {
			// Matching ignores case, and any other text gives Unknown.
			return name.equalsIgnoreCase("video") ? Video : (name
					.equalsIgnoreCase("picture") ? Picture : Unknown);
		}
	}

	private final String KEY_FILE_TYPE = "file_type";
	private final String KEY_FILE_PATH = "file_path";
	private final String KEY_FILE_NAME = "file_name";
	private final String KEY_FILE_TIME = "file_time";
	private final String KEY_TRIGGER_TYPE = "trigger_type";
	private ArrayList<String> mPathList = new ArrayList<String>();
	private ArrayList<String> mNameList = new ArrayList<String>();

	private NodeType mType;
	private Date mTime;
	private String mTriggerType;

	public PlaybackNode(String Path, String Name, NodeType type) {
		mPathList.add(Path);
		mNameList.add(Name);
		mType = type;
	}

	public PlaybackNode(JSONObject obj) {

		try {
			this.mType = NodeType.parseType(obj.getString(KEY_FILE_TYPE));

			// An Unknown type adds nothing to either list, so getNodeItemSize returns 0 and the
			// default getters throw.
			if (mType.equals(NodeType.Video)) {
				String path = obj.getString(KEY_FILE_PATH);
				String name = obj.getString(KEY_FILE_NAME);
				mPathList.add(path);
				mNameList.add(name);
			} else if (mType.equals(NodeType.Picture)) {
				JSONArray pathArr = obj.getJSONArray(KEY_FILE_PATH);
				JSONArray nameArr = obj.getJSONArray(KEY_FILE_NAME);
				// The loop follows the name array; a shorter path array throws, which leaves the
				// lists partly filled and the time and trigger type unset.
				for (int i = 0; i < nameArr.length(); i++) {
					mPathList.add(pathArr.get(i).toString());
					mNameList.add(nameArr.get(i).toString());
				}
			}

			// If the time string does not match yyyyMMddHHmmss, mTime stays null, and the trigger
			// type is also left unset because it is read afterwards.
			SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
			this.mTime = df.parse(obj.getString(KEY_FILE_TIME));

			this.mTriggerType = obj.getString(KEY_TRIGGER_TYPE);

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	public ArrayList<String> getPaths() {
		return mPathList;
	}

	public ArrayList<String> getNames() {
		return mNameList;
	}

	public String getPath(int i) {
		return mPathList.get(i);
	}

	public String getName(int i) {
		return mNameList.get(i);
	}

	public String getDefaultPath() {
		return mPathList.get(0);
	}

	public String getDefaultName() {
		return mNameList.get(0);
	}

	public String getNameWithPath() {
		return getNameWithPath(0);
	}

	/**
	 * Joins path and name with "/", e.g. "dir" and "x.mp4" give "dir/x.mp4".
	 */
	public String getNameWithPath(int i) {
		return (getPath(i) + "/" + getName(i));
	}

	public String getThumbnailName() {
		return getThumbnailName(0);
	}

	/**
	 * Takes the name up to its first dot and wraps it as "." + base + ".jpg", e.g. "clip.mp4"
	 * gives ".clip.jpg"; Video nodes ignore i and always use the first name.
	 */
	public String getThumbnailName(int i) {
		String[] pair;

		if (getType() == NodeType.Video)
			pair = getDefaultName().split("\\.", 2);
		else
			pair = getNames().get(i).split("\\.", 2);

		return "." + pair[0] + ".jpg";
	}
	public int getNodeItemSize() {
		return mNameList.size();
	}

	public NodeType getType() {
		return mType;
	}

	public Date getTime() {
		return mTime;
	}

	public String getTriggerType() {
		return mTriggerType;
	}

	@Override
	public String toString() {
		return getPaths().toString();
	}

	public JSONObject toJSONObject() {

		JSONObject obj = new JSONObject();

		try {
			obj.put(KEY_FILE_TYPE, mType);

			if (mType.equals(NodeType.Video)) {
				obj.put(KEY_FILE_PATH, mPathList.get(0));
				obj.put(KEY_FILE_NAME, mNameList.get(0));
			} else if (mType.equals(NodeType.Picture)) {

				JSONArray pathJsonArray = new JSONArray();
				JSONArray nameJsonArray = new JSONArray();

				for (int i = 0; i < mPathList.size(); i++) {
					pathJsonArray.put(mPathList.get(i));
					nameJsonArray.put(mNameList.get(i));
				}

				obj.put(KEY_FILE_PATH, pathJsonArray);
				obj.put(KEY_FILE_NAME, nameJsonArray);
			}

			// Putting a null value removes the key, so a node without a time is written with no
			// file_time entry.
			obj.put(KEY_FILE_TIME, mTime == null ? null : new SimpleDateFormat("yyyyMMddHHmmss").format(mTime));
			obj.put(KEY_TRIGGER_TYPE, mTriggerType);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}
}
