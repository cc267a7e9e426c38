/*
 * Reads and writes a device's list of named schedules over HNAP. customHNAPCall builds
 * GetScheduleSettings for Get, or SetScheduleSettings for Set; for Set it turns the JSONArray
 * value into one ScheduleInfoLists property per schedule. customHNAPCallback turns an OK Get reply
 * into a JSONArray of objects, each holding a ScheduleName and a ScheduleInfoList array, and
 * reports an OK Set with a null value. The parser builds the same shape that the serializer reads,
 * and getCached always returns null.
 */
package com.obnonor.dch.device.schedule;

import com.obnonor.dch.device.MDAction;
import com.obnonor.dch.device.MDDevice;
import com.obnonor.dch.device.MDProperty;
import com.obnonor.dch.hnap.MDHnap;
import com.obnonor.dch.hnap.MDHnapBody;
import com.obnonor.dch.hnap.MDHnapException;
import com.obnonor.dch.hnap.MDHnapProperty;
import com.obnonor.lib.utils.LogUtil;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2x.serialization.PropertyInfo;
import org.ksoap2x.serialization.SoapObject;

public class AdvancedScheduleAction extends MDAction {
    private static final String TAG = "AdvancedScheduleParser";

    private static final String GET_ADVANCED_SCHEDULE = "GetScheduleSettings";
    private static final String SET_ADVANCED_SCHEDULE = "SetScheduleSettings";
    private static final String HNAP_SCHEDULE_INFO_LISTS = "ScheduleInfoLists";
    private static final String HNAP_SCHEDULE_INFO_LIST = "ScheduleInfoList";
    private static final String HNAP_SCHEDULE_NAME = "ScheduleName";
    private static final String HNAP_SCHEDULE_INFO = "ScheduleInfo";
    /**
     * The same device that is passed to the superclass, kept here to build the requests.
     */
    private MDDevice mDevice;

    public AdvancedScheduleAction(MDDevice device) {
        super(device, null);
        mName = "AdvancedShedule";
        mHnap = "ScheduleSettings";
        mDevice = device;
    }

    @Override
    public Object getCached() {
        return null;
    }

    @Override
    protected MDHnap customHNAPCall(MDHnap.Verb verb, Object value, Map<String,Object> extra) {
        MDHnap call = null;

        try {
            switch (verb) {
                case Get:
                    call = MDHnap.build(mDevice, GET_ADVANCED_SCHEDULE);
                    break;
                case Set:
                    call = MDHnap.build(mDevice, SET_ADVANCED_SCHEDULE);
                    // value must be a non-null JSONArray, because a wrong type or a null raises an
                    // exception that neither catch below handles.
                    serializeAdvancedScheduleResponse(call, (JSONArray) value);
                    break;
            }
        } catch (MDHnapException e) {
            LogUtil.w(TAG, "Failed to build HNAP call: " + e.getLocalizedMessage());
        } catch (IllegalArgumentException e) {
            LogUtil.w(TAG, "Invalid schedule value for SetScheduleSettings: " + e.getLocalizedMessage());
            // A JSON error while serializing surfaces here as IllegalArgumentException, and
            // returning null keeps the partly filled request from being returned.
            call = null;
        }
        return call;
    }

    @Override
    protected CustomHNAPCallbackResult customHNAPCallback(MDHnap call) {
        // Preset to ERROR with no value; only an OK status for Get or Set replaces it.
        CustomHNAPCallbackResult cbResult = new CustomHNAPCallbackResult(new MDHnap.Result(MDHnap.Result.Status.ERROR), null);
        MDHnap.Result result;
        switch (call.getVerb()) {
            case Get:
                result = call.getResult();
                LogUtil.i(TAG, "Got result from " + call.getSoapAction() + ": " + result.status().name());

                if (result.status() == MDHnap.Result.Status.OK) {
                    // The parser can return null for a malformed body, so an OK result may still
                    // carry a null list.
                    JSONArray scheduleList = parseAdvancedScheduleResponse(call);

                    cbResult.result = result;
                    cbResult.value = scheduleList;
                }
                break;
            case Set:
                result = call.getResult();

                LogUtil.i(TAG, "Got result from " + call.getSoapAction() + ": " + result.status().name());

                if (result.status() == MDHnap.Result.Status.OK) {
                    cbResult.result = result;
                    cbResult.value = null;
                }
                break;
        }

        return cbResult;
    }

    private JSONArray parseAdvancedScheduleResponse(MDHnap res) {
        JSONArray scheduleListLists;

        // Checks the status itself so that a non-OK reply yields null rather than an empty array.
        if (res.getResult().status() != MDHnap.Result.Status.OK) {
            LogUtil.w(TAG, "Received ERROR response for GetScheduleSettings");
            scheduleListLists = null;
        } else {
            try {
                scheduleListLists = new JSONArray();

                SoapObject body = (SoapObject) res.getBody();
                int numSchedules = body.getPropertyCount();
                // Holds the info array of the most recent ScheduleName and is not reset between
                // ScheduleInfoLists groups, so each ScheduleInfo entry attaches to whatever name
                // came last, and entries seen before any name are dropped. Example: groups
                // {ScheduleName A, ScheduleInfo x, ScheduleInfo y} and {ScheduleName B,
                // ScheduleInfo z} give [{ScheduleName: A, ScheduleInfoList: [x, y]},
                // {ScheduleName: B, ScheduleInfoList: [z]}].
                JSONArray scheduleList = null;
                for (int i = 0; i < numSchedules; i++) {
                    // One PropertyInfo is refilled for the group and then for each of its
                    // children; the group's value is read into obj before the inner loop
                    // overwrites it.
                    PropertyInfo pi = new PropertyInfo();
                    Object obj = getObjectWithInfo(body, i, pi);
                    if (pi.getName().equals(HNAP_SCHEDULE_INFO_LISTS)) {
                        SoapObject schedule = (SoapObject) obj;
                        int numScheduleInfos = schedule.getPropertyCount();

                        for (int j = 0; j < numScheduleInfos; j++) {
                            Object prop = getObjectWithInfo(schedule, j, pi);
                            if (pi.getName().equals(HNAP_SCHEDULE_NAME)) {
                                String scheduleName = (String) MDHnapBody.parsePrimitive(MDProperty.Type.STRING, prop);
                                JSONObject json = new JSONObject();
                                json.put(HNAP_SCHEDULE_NAME, scheduleName);
                                scheduleList = new JSONArray();
                                // The empty array is placed in json before it is filled, and later
                                // ScheduleInfo entries are put into this same array object.
                                json.put(HNAP_SCHEDULE_INFO_LIST, scheduleList);
                                scheduleListLists.put(json);
                            } else if (pi.getName().equals(HNAP_SCHEDULE_INFO)) {
                                if (scheduleList != null) {
                                    JSONObject scheduleInfo = (JSONObject) MDHnapBody.parsePrimitive(MDProperty.Type.OBJECT, prop);
                                    scheduleList.put(scheduleInfo);

                                }
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                LogUtil.w(TAG, "JSON exception in response for GetScheduleSettings: " + e.getLocalizedMessage());
                scheduleListLists = null;
            } catch (RuntimeException e) {
                LogUtil.w(TAG, "Malformed response for GetScheduleSettings: " + e.getLocalizedMessage());
                scheduleListLists = null;
            }
        }

        return scheduleListLists;
    }

    /**
     * Each schedule becomes its own ScheduleInfoLists property, with ScheduleName first and then
     * its ScheduleInfo entries, which is the order the parser relies on. On a JSON error the loop
     * stops and an IllegalArgumentException is thrown, so the request is not sent.
     */
    private void serializeAdvancedScheduleResponse(MDHnap req, JSONArray jsonScheduleList) {
        try {
            // A null array throws NullPointerException here, which is not turned into
            // IllegalArgumentException.
            int scheduleListSize = jsonScheduleList.length();
            for (int i = 0; i < scheduleListSize; i++) {
                SoapObject schedule = new SoapObject();
                JSONObject jsonSchedule = jsonScheduleList.getJSONObject(i);
                String scheduleName = jsonSchedule.getString(HNAP_SCHEDULE_NAME);
                PropertyInfo pi = MDHnapBody.serializePrimitive(HNAP_SCHEDULE_NAME, MDProperty.Type.STRING, scheduleName);
                schedule.addProperty(pi);
                JSONArray jsonScheduleInfoList = jsonSchedule.getJSONArray(HNAP_SCHEDULE_INFO_LIST);
                int scheduleInfoSize = jsonScheduleInfoList.length();
                for (int j = 0; j < scheduleInfoSize; j++) {
                    pi = MDHnapBody.serialize(jsonScheduleInfoList.getJSONObject(j), HNAP_SCHEDULE_INFO);
                    schedule.addProperty(pi);
                }
                req.addProperty(new MDHnapProperty(HNAP_SCHEDULE_INFO_LISTS, MDProperty.Type.OBJECT, schedule));
            }
        } catch (JSONException e) {
            LogUtil.w(TAG, "JSON exception in serializing SetScheduleSettings: " + e.getLocalizedMessage());
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Fills pi with the name, type and value of the child at index and returns the value. When the
     * child has neither a name nor a type, it is treated as a nested SoapObject: its own element
     * name becomes pi's name and its type is set to object, so the parser's name checks still
     * match. A child of that kind that is not a SoapObject throws ClassCastException.
     */
    private static Object getObjectWithInfo(SoapObject so, int index, PropertyInfo pi) {
        so.getPropertyInfo(index, pi);
        if (pi.name == null && pi.type == null) {
            pi.setName(((SoapObject)pi.getValue()).getName());
            pi.setType(PropertyInfo.OBJECT_CLASS);
        }
        return pi.getValue();
    }
}
