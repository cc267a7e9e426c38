/*
 * Builds a channel entry from one JSON object. The channel key gets a fixed prefix and is looked
 * up as a string by name, the url is kept as given, and the image name is resolved to a drawable
 * resource id, both lookups going through ReflectionUtil.
 */
package com.obnonor.dch.ifttt;

import org.cylatro.utils.ReflectionUtil;
import org.json.JSONException;
import org.json.JSONObject;

public class IFTTTChannel {

	private static final String JSON_KEY_CHANNEL = "channel";
	private static final String JSON_KEY_URL = "url";
	private static final String JSON_KEY_IMAGE = "image";
	
	private static final String STRING_NAME_PRIFIX = "ifttt_channel_";
	
	private String name;
	private String url;
	private int imageId;
	
	public IFTTTChannel(JSONObject jsonObject) {
		try {
			String channel = jsonObject.getString(JSON_KEY_CHANNEL); 
			name = ReflectionUtil.getStringByName(STRING_NAME_PRIFIX + channel);
			url = jsonObject.getString(JSON_KEY_URL);
			String image = jsonObject.getString(JSON_KEY_IMAGE);
			imageId = ReflectionUtil.getDrawableResIdByName(image);
		} catch (JSONException e) {
			// A missing key stops parsing at that field, so later fields keep their defaults (null
			// or 0) while the object is still constructed.
			e.printStackTrace();
		}		
	}

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}
	
	public int getImageId() {
		return imageId;
	}
}
