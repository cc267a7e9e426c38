/*
 * Wraps one policy event or action as an id plus a readable description. The JSON constructor
 * reads the id, looks up a message template by a prefixed name, and fills it with up to two
 * "ReturnValue" entries. Equality compares ids only, so an event can also be matched against a
 * policy actor with the same id.
 */
package com.obnonor.dch.device;

import com.obnonor.dch.policy.MDPolicyActor;
import com.obnonor.lib.utils.LogUtil;

import java.util.Locale;

import org.cylatro.utils.ReflectionUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MDEvent {
    private static final String TAG = "MDEvent";

    public String id;
    public String description;

    public MDEvent(String id, String description) {
        this.id = id;
        this.description = description;
    }

    /**
     * The isNotifier flag picks both the JSON key and the lookup prefix, so the same class serves
     * events and actions. Any failure leaves description null, and a JSONException can also leave
     * id null.
     */
    public MDEvent(final MDModule module, JSONObject eventJson, boolean isNotifier) {
        String keyId;
        if (isNotifier)
            keyId = "EventID";
        else
            keyId = "ActionID";

        try {
            this.id = eventJson.getString(keyId);

            String message = null;

            if (isNotifier)
                message = ReflectionUtil.getStringByName("policy_event_" + id);
            else
                message = ReflectionUtil.getStringByName("policy_action_" + id);

            // The return leaves description null while id stays set, so callers must cope with an
            // event that has an id but no text.
            if (message == null) {
                LogUtil.e(TAG, "Unsupported event for module " + module.getType() + " / " + module.getSubType() + ", event id " + id);
                return;
            }

            JSONArray returnValues = eventJson.getJSONArray("ReturnValue");

            // 1. if json has no return values, simply return the simple lookup result
            // 2. 1 return value
            // 3. 2 return value
            // 4. otherwise, log as unsupported
            if (returnValues.length() == 0) {
                this.description = message;
            } else if (returnValues.length() == 1) {
                // Locale.US keeps number formatting fixed whatever the device locale is. For
                // example, a single ReturnValue of 5 is passed as the only format argument to the
                // template.
                this.description = String.format(Locale.US, message, returnValues.get(0));
            } else if (returnValues.length() == 2) {
                this.description = String.format(Locale.US, message, returnValues.get(0), returnValues.get(1));
            } else {
                LogUtil.e(TAG, "Unsupported number of ReturnValue: " + returnValues.length());
            }
        } catch (JSONException e) {
            LogUtil.e(TAG, "Event json object error: " + eventJson.toString());
        }
    }

    @Override
    public boolean equals(Object object) {
        if (object instanceof MDEvent) {
            MDEvent actor = (MDEvent) object;
            // Only the ids are compared; description plays no part.
            return this.id.equals(actor.id);
        } else if (object instanceof MDPolicyActor) {
            MDPolicyActor actor = (MDPolicyActor) object;
            return this.id.equals(actor.getId());
        } else
            return super.equals(object);
    }
}
