/*
 * Turns a filter-list reply into PlaybackNodes: it reads result.code, then builds one node from
 * each object in the "List" array. PlaybackNode catches its own field errors, so bad fields give
 * half-filled nodes, while an element that is not an object stops the loop and keeps the nodes
 * built before it.
 */
package com.obnonor.dch.device.ipcam.nipca.sdplayback;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaybackNodeParser {

	private ArrayList<PlaybackNode> mPlaybackNodes;
	private JSONObject mJsonString;
	private int mResult;

	public PlaybackNodeParser(String jsonString) {
		try {

			mJsonString = new JSONObject(jsonString);

			// A missing "result" or "List" throws before the list is created, leaving it null; the
			// manager rejects on that.
			mResult = mJsonString.getJSONObject("result").getInt("code");

			JSONArray nodes = mJsonString.getJSONArray("List");

			if (nodes != null) {
				mPlaybackNodes = new ArrayList<PlaybackNode>();

				for (int i = 0; i < nodes.length(); i++) {

					mPlaybackNodes.add(new PlaybackNode(nodes.getJSONObject(i)));

				}

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public ArrayList<PlaybackNode> getPlaybackNodes() {
		return mPlaybackNodes;
	}

	public int getResultCode() {
		return mResult;
	}

}
