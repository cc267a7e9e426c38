/*
 * Asks a device in setup for the Wi-Fi networks it sees. customHNAPCall builds the GetSiteSurvey
 * call, customHNAPCallback checks the answer, and parseNetworks turns the APStatInfoLists property
 * into the sorted array handed back. The parsed entries are reshaped in place so each carries
 * SupportedSecurity as an array, the form APClientAction reads when told to join one.
 */
package com.obnonor.dch.device.sitesurvey;

import com.obnonor.dch.device.MDAction;
import com.obnonor.dch.device.MDDevice;
import com.obnonor.dch.device.MDProperty;
import com.obnonor.dch.hnap.MDHnap;
import com.obnonor.dch.hnap.MDHnapBody;
import com.obnonor.dch.hnap.MDHnapException;
import com.obnonor.lib.utils.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.cylatro.utils.ConfigKey;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks a device in setup which Wi-Fi networks it can see (GetSiteSurvey). On an OK answer the value
 * handed back is a JSONArray of networks, strongest first, each with SSID, MacAddress, Channel,
 * SignalStrength, RadioID and SupportedSecurity as an array of {SecurityType, ...} entries.
 * Networks without a name are left out.
 */
public class SiteSurveyAction extends MDAction {
    private static final String TAG = "SiteSurveyAction";

    private static final String GET_SITE_SURVEY = "GetSiteSurvey";
    private static final String HNAP_AP_LIST = "APStatInfoLists";
    private static final String HNAP_SUPPORTED_SECURITY = "SupportedSecurity";
    private static final String HNAP_SECURITY_INFO = "SecurityInfo";

    public SiteSurveyAction(MDDevice device) {
        super(device, null);
        mName = ConfigKey.KEY_SITE_SURVEY;
        mHnap = "SiteSurvey";
    }

    @Override
    protected MDHnap customHNAPCall(MDHnap.Verb verb, Object value, Map<String, Object> extras) {
        MDHnap call = null;
        try {
            switch (verb) {
                case Get:
                    // Get is the only verb handled, and the call carries no properties of its own.
                    call = MDHnap.build(getDevice(), GET_SITE_SURVEY).setDebug(true);
                    break;
                default:
                    break;
            }
        } catch (MDHnapException e) {
            LogUtil.w(TAG, "Failed to build HNAP call: " + e.getLocalizedMessage());
        }
        // Null for any verb other than Get
        return call;
    }

    @Override
    protected CustomHNAPCallbackResult customHNAPCallback(MDHnap call) {
        MDHnap.Result result = call.getResult();
        CustomHNAPCallbackResult cbResult = new CustomHNAPCallbackResult(new MDHnap.Result(MDHnap.Result.Status.ERROR), null);

        if (call.getVerb() == MDHnap.Verb.Get && result.status() == MDHnap.Result.Status.OK) {
            try {
                // value is set before result, so a JSONException in parseNetworks changes neither.
                // The callback then gives no value and an ERROR status, even though the device
                // answered OK.
                cbResult.value = parseNetworks(call.getProperty(HNAP_AP_LIST));
                cbResult.result = result;
            } catch (JSONException e) {
                LogUtil.w(TAG, "Failed to parse site survey: " + e.getMessage());
            }
        }
        return cbResult;
    }

    private JSONArray parseNetworks(Object apList) throws JSONException {
        // A missing APStatInfoLists, or one that does not parse to a JSONArray, gives an empty
        // array under an OK result rather than an error.
        Object parsed = (apList != null) ? MDHnapBody.parsePrimitive(MDProperty.Type.LIST, apList) : null;
        List<JSONObject> networks = new ArrayList<JSONObject>();
        if (parsed instanceof JSONArray) {
            JSONArray aps = (JSONArray) parsed;
            for (int i = 0; i < aps.length(); i++) {
                JSONObject ap = aps.optJSONObject(i);
                // Entries that are not JSON objects are skipped along with the unnamed networks.
                if (ap == null || ap.optString(ConfigKey.KEY_SSID).length() == 0) {
                    continue;
                }
                // <SupportedSecurity><SecurityInfo>..</SecurityInfo>..</SupportedSecurity> becomes
                // an array of the SecurityInfo entries.
                JSONArray securities = new JSONArray();
                JSONObject supported = ap.optJSONObject(HNAP_SUPPORTED_SECURITY);
                if (supported != null) {
                    Object infos = supported.opt(HNAP_SECURITY_INFO);
                    // A device listing one SecurityInfo gives an object rather than an array, so
                    // it is wrapped. Without SupportedSecurity the array stays empty.
                    if (infos instanceof JSONArray) {
                        securities = (JSONArray) infos;
                    } else if (infos != null) {
                        securities.put(infos);
                    }
                }
                // Overwrites the nested object in the parsed entry itself, so APClientAction can
                // later read the first entry with getJSONArray.
                ap.put(HNAP_SUPPORTED_SECURITY, securities);
                networks.add(ap);
            }
        }

        Collections.sort(networks, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                // The larger strength comes first. For 40 and 75, compare(a=40, b=75) gives 75 -
                // 40 = 35, so 75 sorts ahead. A missing strength counts as 0, and Collections.sort
                // is stable, so equal strengths keep the device's order.
                return b.optInt(ConfigKey.KEY_SIGNAL_STRENGTH) - a.optInt(ConfigKey.KEY_SIGNAL_STRENGTH);
            }
        });
        return new JSONArray(networks);
    }
}
