/*
 * Holds the Ethernet manual page data for a device, built from a JSON flow object. The
 * "manualIcon" and "description" names are turned into resource ids through ReflectionUtil.
 */
package com.obnonor.dch.ui.config.ethernet;

import android.content.Context;

import java.io.Serializable;

import org.cylatro.utils.ReflectionUtil;
import org.json.JSONException;
import org.json.JSONObject;

public class EthernetInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private int mManualIconNameId;
    private String mDescritpion;

    /**
     * A missing key makes getString throw JSONException. The context is used only to resolve the
     * string, so just the int and String are stored and serialized.
     */
    public EthernetInfo(Context context, JSONObject flow) throws JSONException {

        int manualIconId = ReflectionUtil.getDrawableResIdByName(flow.getString("manualIcon"));
        String descriptionResIdName = flow.getString("description");
        int descriptionResId = ReflectionUtil.getStringResIdByName(descriptionResIdName);
        String description = context.getString(descriptionResId);

        mManualIconNameId = manualIconId;
        mDescritpion = description;
    }

    public int getManualIconId() {
        return mManualIconNameId;
    }

    public String getDescription() {
        return mDescritpion;
    }

}
