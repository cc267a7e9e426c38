/*
 * Sends a device in setup the network it should join. customHNAPCall turns the chosen site-survey
 * entry and the password extra into one SetAPClientSettings call, and customHNAPCallback reports
 * OK or ERROR for it. Only the Set verb builds a call, and the answer carries no value back.
 */
package com.obnonor.dch.device.sitesurvey;

import com.obnonor.dch.device.MDAction;
import com.obnonor.dch.device.MDDevice;
import com.obnonor.dch.device.MDProperty;
import com.obnonor.dch.hnap.MDHnap;
import com.obnonor.dch.hnap.MDHnapBody;
import com.obnonor.dch.hnap.MDHnapException;
import com.obnonor.dch.hnap.MDHnapProperty;
import com.obnonor.lib.utils.LogUtil;

import java.util.Map;

import org.cylatro.utils.ConfigKey;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tells a device in setup to join a router (SetAPClientSettings). set() takes one network of the
 * site survey (a JSONObject as SiteSurveyAction gives it) and the router password in the "Key"
 * extra.
 */
public class APClientAction extends MDAction {
    private static final String TAG = "APClientAction";

    private static final String SET_AP_CLIENT_SETTINGS = "SetAPClientSettings";
    private static final String HNAP_ENABLED = "Enabled";
    private static final String HNAP_RADIO_ID = "RadioID";
    private static final String HNAP_MAC_ADDRESS = "MacAddress";
    private static final String HNAP_SUPPORTED_SECURITY = "SupportedSecurity";
    private static final String HNAP_SECURITY_INFO = "SecurityInfo";

    public APClientAction(MDDevice device) {
        super(device, null);
        mName = ConfigKey.KEY_AP_CLIENT;
        mHnap = "APClientSettings";
    }

    @Override
    protected MDHnap customHNAPCall(MDHnap.Verb verb, Object value, Map<String, Object> extras) {
        MDHnap call = null;
        try {
            switch (verb) {
                case Set:
                    // value is cast to JSONObject, so it must be one entry of the array
                    // SiteSurveyAction hands back.
                    JSONObject network = (JSONObject) value;
                    call = MDHnap.build(getDevice(), SET_AP_CLIENT_SETTINGS).setDebug(true);
                    // Enabled is always sent as the string "true". The other fields are copied
                    // from the network, and optString gives an empty string for any that are
                    // missing.
                    call.addProperty(new MDHnapProperty(HNAP_ENABLED, MDProperty.Type.STRING, "true"));
                    call.addProperty(new MDHnapProperty(HNAP_RADIO_ID, MDProperty.Type.STRING, network.optString(HNAP_RADIO_ID)));
                    call.addProperty(new MDHnapProperty(ConfigKey.KEY_SSID, MDProperty.Type.STRING, network.optString(ConfigKey.KEY_SSID)));
                    call.addProperty(new MDHnapProperty(HNAP_MAC_ADDRESS, MDProperty.Type.STRING, network.optString(HNAP_MAC_ADDRESS)));
                    // The first security entry of the network is sent back as the one to use.
                    JSONObject security = new JSONObject();
                    // getJSONArray throws when SupportedSecurity is missing, and getJSONObject(0)
                    // throws when it is empty. SiteSurveyAction always leaves an array there, but
                    // an empty one for a network that listed no security, and such a network ends
                    // in the JSONException branch below.
                    security.put(HNAP_SECURITY_INFO, network.getJSONArray(HNAP_SUPPORTED_SECURITY).getJSONObject(0));
                    // The property is named SupportedSecurity and built from an object whose only
                    // member is SecurityInfo, so the device gets back the nesting that
                    // SiteSurveyAction flattened.
                    call.addProperty(MDHnapBody.serialize(security, HNAP_SUPPORTED_SECURITY));
                    call.addProperty(new MDHnapProperty(ConfigKey.KEY_KEY, MDProperty.Type.STRING, extras.get(ConfigKey.KEY_KEY)));
                    break;
                default:
                    break;
            }
        } catch (MDHnapException e) {
            LogUtil.w(TAG, "Failed to build HNAP call: " + e.getLocalizedMessage());
        } catch (JSONException e) {
            LogUtil.w(TAG, "Failed to read the network to join: " + e.getLocalizedMessage());
            // A network that could not be read gives null rather than a call missing its security
            // or password.
            call = null;
        }
        // Null for any verb other than Set
        return call;
    }

    @Override
    protected CustomHNAPCallbackResult customHNAPCallback(MDHnap call) {
        MDHnap.Result result = call.getResult();
        // Starts as ERROR with no value. Only an OK answer to a Set call replaces the result, and
        // the value stays null in every case.
        CustomHNAPCallbackResult cbResult = new CustomHNAPCallbackResult(new MDHnap.Result(MDHnap.Result.Status.ERROR), null);

        if (call.getVerb() == MDHnap.Verb.Set && result.status() == MDHnap.Result.Status.OK) {
            LogUtil.i(TAG, "Got result from " + call.getSoapAction() + ": " + result.status().name());
            cbResult.result = result;
        }
        return cbResult;
    }
}
