/*
 * Holds one lock user-code slot read from a JSON object: its index, user name and creation time,
 * each stored as a string. optString turns missing keys into empty strings, and a null object
 * throws.
 */
package com.obnonor.dch.device.yalelock;

import java.io.Serializable;

import org.json.JSONObject;

public class UserCode implements Serializable {
    private final String KEY_INDEX = "Index";
    private final String KEY_NAME = "UserName";
    private final String KEY_TIME = "TimeCreated";

    private String mIndex;
    private String mName;
    private String mTime;

    public UserCode(JSONObject object) {
        mIndex = object.optString(KEY_INDEX);
        mName = object.optString(KEY_NAME);
        mTime = object.optString(KEY_TIME);
    }

    public String getIndex() {
        return mIndex;
    }

    public String getName() {
        return mName;
    }

    public String getTime() {
        return mTime;
    }
}
