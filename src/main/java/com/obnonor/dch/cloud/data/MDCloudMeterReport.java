package com.obnonor.dch.cloud.data;

import com.obnonor.dch.cloud.MDCloudResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A power meter report taken from the cloud's reply.
 */
public class MDCloudMeterReport {

    public enum ReportType {
        DAILY(1);

        private final int mId;

        ReportType(int id) {
            mId = id;
        }

        /**
         * The value sent as the report "type".
         */
        public int getId() {
            return mId;
        }
    }

    private final List<MDCloudMeterReportItem> mItems;
    private final String mUnit;

    public MDCloudMeterReport(MDCloudResponse.MDCloudResponseBody data) {
        mItems = data.items != null ? data.items : new ArrayList<MDCloudMeterReportItem>();
        mUnit = data.unit;
    }

    public String getUnitString() {
        return mUnit;
    }

    /**
     * The readings as a JSON array of {"date": ..., "val": ...} objects, in the cloud's order.
     */
    public JSONArray getReportItems() {
        JSONArray array = new JSONArray();
        for (MDCloudMeterReportItem item : mItems) {
            try {
                JSONObject object = new JSONObject();
                object.put("date", item.date);
                object.put("val", item.val);
                array.put(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return array;
    }
}
