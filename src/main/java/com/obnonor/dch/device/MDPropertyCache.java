/*
 * Keeps a SOAP object per HNAP key for one device, and reads and writes property values inside
 * those objects. A property finds its object by its hnap() key, and within it by the last dotted
 * part of the compound name for the given verb. Writes through setValue and setCache call the
 * owning device's cache(). parse and serialize convert the map to and from a JSON object with the
 * same keys.
 */
package com.obnonor.dch.device;

import com.obnonor.dch.hnap.MDHnap;
import com.obnonor.dch.hnap.MDHnapBody;
import com.obnonor.lib.utils.LogUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2x.serialization.SoapObject;

class MDPropertyCache {
    private static final String TAG = "MDPropertyCache";

    private Map<String, SoapObject> mCache;
    private MDDevice mDevice;

    MDPropertyCache(MDDevice d) {
        mDevice = d;
        mCache = new HashMap<String, SoapObject>();
    }

    MDPropertyCache(MDDevice d, JSONObject jsonCache) {
        mDevice = d;
        mCache = new HashMap<String, SoapObject>();
        parse(jsonCache);
    }

    private void parse(JSONObject rawCache) {
        Iterator<String> hnapKeys = rawCache.keys();
        while(hnapKeys.hasNext()) {
            String key_hnap = hnapKeys.next();

            // Values that are not JSON objects are skipped.
            JSONObject json_soap_cache = rawCache.optJSONObject(key_hnap);
            if(json_soap_cache != null) {
            mCache.put(key_hnap,
                (SoapObject)MDHnapBody.serializeObject(json_soap_cache, null));
            }
        }
    }

    JSONObject serialize() {
        JSONObject jsonCache = new JSONObject();

        Iterator<String> hnaps = mCache.keySet().iterator();
        while(hnaps.hasNext()) {
            String key_hnap = hnaps.next();
            SoapObject soapCache = mCache.get(key_hnap);
            if(soapCache != null) {
                try {
                    jsonCache.put(key_hnap,
                    MDHnapBody.parsePrimitive(MDProperty.Type.OBJECT, soapCache));
                } catch (JSONException e) {
                    LogUtil.w(TAG, "Failed to serialize cache item: " + e.getMessage());
                }
            }
        }
        return jsonCache;
    }

    private String terminalSubProperty(String propertyName) {
        String property = null;
        if (null == propertyName) {
            return null;
        }
        List<String> propertyNames = MDProperty.subPropertiesList(propertyName);
        // Takes the last dotted segment: "Status.Level" gives "Level".
        property = propertyNames.get(propertyNames.size()-1);

        return property;
    }

    Object getValue(MDHnap.Verb method, MDProperty p) {
        SoapObject o = mCache.get(p.hnap());
        if(o != null) {
            String compoundName = p.compundName(method);
            // No compound name for this verb reads the same as an absent value.
            if (compoundName == null) {
                return null;
            }
            // An empty compound name means the whole cached object is the value.
            if (compoundName.length() == 0) {
                return MDHnapBody.parsePrimitive(p.type(), o);
            }
            String name = terminalSubProperty(compoundName);
            try {
                // A field missing from the cached object ends in the catch below and yields null.
                return MDHnapBody.parsePrimitive(p.type(), o.getProperty(name));
            } catch (RuntimeException e) {
                LogUtil.w(TAG, "Failed to find specified property in the cache.");
            }
        }
        return null;
    }

    boolean setValue(MDHnap.Verb method, MDProperty p, Object value) {
        // The result is true when an object already existed for this HNAP key, and false when a
        // new one had to be made.
        boolean added = true;
        SoapObject o = mCache.get(p.hnap());
        // The new empty object is put in the map before any field is written. With a null compound
        // name it still stays there, empty.
        if(o == null) {
            o = new SoapObject();
            setCache(p, o);
            added = false;
        }
        String compoundName = p.compundName(method);
        if(compoundName!=null){
            // for empty compound name (only applicable for objects)
            if (compoundName.length() == 0 && p.type() == MDProperty.Type.OBJECT) {
                // The value's fields are merged into the whole cached object.
                MDHnapBody.populateSoapObjectFromJSONObject(o, value);
            } else if (p.type() == MDProperty.Type.OBJECT && o.hasProperty(terminalSubProperty(compoundName))
                    && o.getProperty(terminalSubProperty(compoundName)) instanceof SoapObject) {
                // A set object updates the cached one field by field, so it reads back as an object.
                MDHnapBody.populateSoapObjectFromJSONObject((SoapObject) o.getProperty(terminalSubProperty(compoundName)), value);
            } else {
                // Primitives, and objects not yet cached as a nested SoapObject, are added or
                // replaced under the last segment of the name.
                String name = terminalSubProperty(compoundName);
                o.addOrSetProperty(
                        MDHnapBody.serializePrimitive(name, p.type(), value));
            }
            // Persists the change through the owning device.
            mDevice.cache();
        }
        return added;
    }

    SoapObject getCache(MDProperty p) {
        return mCache.get(p.hnap());
    }

    void setCache(MDProperty p, SoapObject c) {
        String hnap = p.hnap();

        mCache.put(hnap, c);
        mDevice.cache();
    }

}
