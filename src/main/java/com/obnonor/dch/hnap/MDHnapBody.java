/*
 * Wraps a SoapObject as the body of one HNAP request or response, and converts between SOAP trees
 * and Java or JSON values. For requests, mapProperty writes a value at the property's compound
 * name, creating nested child objects along the way. Before the value it writes argument and extra
 * fields and, when a cache is set, copies fields from that cached SoapObject. For responses,
 * traverse walks the same name path, records the deepest SoapObject it reached in mCache, and
 * hands the target to parsePrimitive. A multi-call body carries each sub-request as a child, and
 * the response constructor splits it back into per-call bodies.
 */
package com.obnonor.dch.hnap;

import com.obnonor.dch.device.MDProperty;
import com.obnonor.dch.device.MDProperty.Type;
import com.obnonor.dch.hnap.MDHnap.Result;
import com.obnonor.dch.hnap.MDHnap.Verb;
import com.obnonor.lib.utils.LogUtil;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2x.serialization.PropertyInfo;
import org.ksoap2x.serialization.SoapObject;
import org.ksoap2x.serialization.SoapPrimitive;

public class MDHnapBody {

    private static final String TAG = "MDHnapBody";
    /**
     * Appended to a method name to find its result element, and used to filter cached entries in
     * mapCachedProperties.
     */
    private static final String RESULT_SUFFIX = "Result";
    /**
     * Appended to each nested call's SOAP action to find that call's element in a combined
     * response, e.g. "GetFoo" becomes "GetFooResponse".
     */
    private static final String RESPONSE_SUFFIX = "Response";

    /**
     * Root element. It is created by the (ns, name) constructor for requests and supplied by the
     * caller for responses.
     */
    SoapObject mBodyRoot = null;
    /**
     * Set by traverse to the last SoapObject reached, or by setCache. When it is non-null,
     * mapProperty copies its fields into the request and still runs even if the value is null.
     */
    SoapObject mCache = null;

    /**
     * Computed lazily on the first getResult call; later calls return this same object whatever
     * method name they pass.
     */
    Result mResult = null;
    
    /**
     * Set to true by addRequest and when nested responses are split.
     */
    boolean isMulti = false;

    public MDHnapBody(String ns, String name) {
        mBodyRoot = new SoapObject(ns, name);
    }

    /**
     * Response constructor; a non-null nestedCalls list marks this body as a combined response for
     * those calls.
     */
    public MDHnapBody(SoapObject body, List<MDHnap> nestedCalls) {
        mBodyRoot = body;

        if (nestedCalls != null) {
            splitNestedCallResponses(nestedCalls);
        }
    }
    
    /**
     * For each call, looks up "<action>Response" under the root and gives the call its own body
     * built from it. Those bodies get a null list, so splitting never recurses.
     */
    private void splitNestedCallResponses(List<MDHnap> nestedCalls) {
        for (MDHnap hnap : nestedCalls) {
            String requestName = hnap.getSoapAction();
            try {
                Object res = mBodyRoot.getProperty(requestName+RESPONSE_SUFFIX);
                // A missing element, or one that is not a SoapObject (ClassCastException), lands
                // in the catch. That call is logged and left without a response body, and the loop
                // goes on with the next call.
                hnap.setResponseBody(new MDHnapBody((SoapObject)res, null));
            } catch (RuntimeException e) {
                LogUtil.e(TAG, "Failed to find expected response in MultiHNAP call");
            }
        }
        
        isMulti = true;
    }

    void setCache(SoapObject cache) {
        mCache = cache;
    }

    SoapObject getCache() {
        return mCache;
    }

    /**
     * Reads the primitive "<method>Result", e.g. method "Login" reads "LoginResult". If it is
     * absent or not a plain SoapPrimitive, or Result.fromString throws, the default new Result()
     * is kept.
     */
    Result getResult(String method) {
        if (mResult == null) {
            mResult = new Result();
            String resultName = method + RESULT_SUFFIX;
            
            if (mBodyRoot.hasProperty(resultName)) {
                try {
                    Object obj = mBodyRoot.getProperty(resultName);
                    // Exact class comparison, so a subclass of SoapPrimitive or a SoapObject
                    // result is ignored.
                    if (obj != null && obj.getClass().equals(SoapPrimitive.class)) {
                        SoapPrimitive primitive = (SoapPrimitive)obj;
                        mResult = Result.fromString(primitive.toString());
                    }
                } catch (Exception e) {
                    LogUtil.e(TAG, "Failed to parse response result string");
                }
            }
        }

        return mResult;
    }

    /**
     * Nests another request body as a child named after its root, which is how several calls are
     * combined into one. The passed body's namespace is cleared in place before nesting.
     */
    void addRequest(MDHnapBody body) {
        body.mBodyRoot.setNamespace("");
        mBodyRoot.addProperty(body.mBodyRoot.getName(), body.mBodyRoot);
        isMulti = true;
    }

    void addProperty(PropertyInfo propertyInfo) {
        mBodyRoot.addProperty(propertyInfo);
    }

    /**
     * Returns null both when the child is missing (getProperty throws and the exception is
     * swallowed) and when the child is not a SoapObject.
     */
    private SoapObject getChildSoapObject(SoapObject object, String name) {
        try {
            Object childValue = object.getProperty(name);
            if (childValue != null && childValue instanceof SoapObject) {
                return (SoapObject)childValue;
            }
        } catch (RuntimeException e) {}

        return null;
    }

    /**
     * If the named child is absent or is not a SoapObject, a new empty SoapObject is added under
     * that name and returned.
     */
    private SoapObject getOrAddChildSoapObject(SoapObject object, String name) {
        SoapObject child = getChildSoapObject(object, name);
        if (child == null) {
            child = new SoapObject();
            object.addProperty(name, child);
        }
        return child;
    }

    /**
     * Walks the parts from subPropertiesList. Each part but the last descends into, or creates, a
     * child object, and the value is written under the last part in the innermost object reached.
     */
    private void setCompoundProperty(SoapObject body, String property, Type pType, Object value) {
        Iterator<String> i = MDProperty.subPropertiesList(property).iterator();
        while (i.hasNext()) {
            String subProperty = i.next();
            if (!i.hasNext()) {
                body.addOrSetProperty(MDHnapBody.serialize(value, subProperty));
            } else {
                body = getOrAddChildSoapObject(body, subProperty);
            }
        }
    }

    @SuppressWarnings("unchecked")
    void mapProperty(Verb verb, MDProperty property, Object value, Map<String, Object> extras) {
        // A null compound name means this verb does not map the property, so nothing is written,
        // not even extras.
        String name = property.compundName(verb);
        if (name == null) {
            return;
        }

        SoapObject body = mBodyRoot;
        
        JSONObject propertyArgs = property.args(verb);
        // Argument and extra fields are written before the null-value check, so they reach the
        // request even when there is no value to set.
        if (propertyArgs != null) {
            mapExtras(propertyArgs, body, extras);
        }

        // With neither a value nor a cache there is nothing more to write.
        if (value == null && mCache == null) {
            return;
        }

        // An empty name on an OBJECT property puts the fields straight onto the root. Cached
        // fields go first, so same-named value fields written afterwards through addOrSetProperty
        // take their place.
        if (name.length() == 0 && property.type() == Type.OBJECT) {
            LogUtil.d(TAG, "Set whole value object as root primitive");
            if (mCache != null) {
                if (propertyArgs != null) {
                    mapCachedProperties(body, mCache, propertyArgs);
                } else {
                    mapCachedProperties(body, mCache);
                }
            }

            // With arguments, only JSON fields named by the argument keys are copied; without
            // them, every field is copied.
            if (value != null && propertyArgs != null) {
                mapFromJSONObject(body, value, propertyArgs);
            } else if (value != null) {
                populateSoapObjectFromJSONObject(body, value);
            }
            return;
        }
        
        // Otherwise the name is walked part by part. When the last part is reached, body is its
        // parent, so cached fields land beside the value rather than on the root.
        Iterator<String> i = MDProperty.subPropertiesList(name).iterator();
        while (i.hasNext()) {
            String subProperty = i.next();
            if (!i.hasNext()) {
                if (mCache != null) {
                    if (propertyArgs != null) {
                        mapCachedProperties(body, mCache, propertyArgs);
                    } else {
                        mapCachedProperties(body, mCache);
                    }
                }

                if (value != null) {
                    body.addOrSetProperty(MDHnapBody.serialize(value, subProperty));
                }
            } else {
                body = getOrAddChildSoapObject(body, subProperty);
            }
        }
    }

    /**
     * Returns the text after the last dot, e.g. "Settings.Radio.Mode" gives "Mode"; a name with no
     * dot is returned whole.
     */
    private String terminalSubProperty(String property) {
        List<String> parts = Arrays.asList(property.split("\\."));
        return parts.get(parts.size() - 1);
    }

    @SuppressWarnings("unchecked")
    private void mapFromJSONObject(SoapObject object, Object value, JSONObject propertyArgs) {
        JSONObject jsonObject = (JSONObject)value;
        
        Iterator<String> argsIt = propertyArgs.keys();
        while (argsIt.hasNext()) {
            String propertyArg = argsIt.next();
            String terminalPropArg = terminalSubProperty(propertyArg);
            if (jsonObject.has(terminalPropArg)) {
                Object item = jsonObject.opt(terminalPropArg);
                if (item != null) {
                    object.addOrSetProperty(MDHnapBody.serialize(item, terminalPropArg));
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void mapCachedProperties(SoapObject body, SoapObject cache, JSONObject propertyArgs) {
        Iterator<String> argsIt = propertyArgs.keys();
        while (argsIt.hasNext()) {
            String propertyArg = argsIt.next();
            String terminalPropArg = terminalSubProperty(propertyArg);
            if (cache.hasProperty(terminalPropArg)) {
                int i = cache.propertyIndex(terminalPropArg);
                PropertyInfo p = new PropertyInfo();
                cache.getPropertyInfo(i, p);
                body.addOrSetProperty(p);
            }
        }
    }

    /**
     * Copies every cached entry by index except those excluded below. For example, "GetFooResult"
     * is skipped, while "FooResult" and "GetFoo" are kept.
     */
    private void mapCachedProperties(SoapObject body, SoapObject cache) {
        int len = cache.getPropertyCount();
        for (int i = 0; i < len; i++) {
            PropertyInfo p = new PropertyInfo();
            cache.getPropertyInfo(i, p);
            
            // Skip "Get...Result" entries carried over from the cached response
            if (!(p.getName().startsWith("Get") && p.getName().endsWith(RESULT_SUFFIX))) {
                body.addOrSetProperty(p);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void mapExtras(JSONObject propertyArgs, SoapObject body, Map<String, Object> extras) {
        {
            Iterator<String> argsIt = propertyArgs.keys();
            while (argsIt.hasNext()) {
                String arg = argsIt.next();
                Type argType = Type.fromString(propertyArgs.optString(arg));

                if (argType == null) {
                    setCompoundProperty(body, arg, Type.STRING, propertyArgs.optString(arg));
                }
            }
        }

        if (extras != null) {
            Iterator<String> extrasIt = extras.keySet().iterator();
            while (extrasIt.hasNext()) {
                String extra = extrasIt.next();
                
                if (propertyArgs.has(extra)) {
                    Type extraType = Type.fromString(propertyArgs.optString(extra));
                    if (extraType != null) {
                        setCompoundProperty(body, extra, extraType, extras.get(extra));
                    }
                }
            }
        }
    }

    /**
     * An empty name parses the whole root. Otherwise the name parts are walked, descending through
     * SoapObjects and parsing the last part. If the last part is absent, the result stays as the
     * deepest SoapObject reached, or null if none was reached.
     */
    Object traverse(Verb verb, MDProperty property) {
        Object result = null;

        String name = property.compundName(verb);

        if (name == null) {
            return null;
        }

        SoapObject body = mBodyRoot;
        // Resetting the cache to the root means a walk that never descends leaves the root as the
        // cache.
        mCache = mBodyRoot;

        if (name.length() == 0) {
            LogUtil.d(TAG, "Get whole response as primitive");
            result = parsePrimitive(property.type(), body);

        } else {
            Iterator<String> i = MDProperty.subPropertiesList(name).iterator();
            while (i.hasNext()) {
                String subProperty = i.next();
                // Absent parts are skipped rather than ending the walk. For example, path "A.B" on
                // a root with no "A" but with a "B" parses the root's "B".
                if (!body.hasProperty(subProperty)) {
                    continue;
                }
                Object obj = body.getProperty(subProperty);
                if (obj == null) {
                    return null;
                } else if (!i.hasNext()) {
                    LogUtil.d(TAG, "Get sub property "+subProperty+": Primitive");
                    result = parsePrimitive(property.type(), obj);
                } else if (obj.getClass().equals(SoapObject.class)) {
                    body = (SoapObject) obj;
                    mCache = body;
                    result = body;
                    LogUtil.d(TAG, "Get sub property "+subProperty+": SoapObject");
                } else {
                    result = null;
                    LogUtil.e(TAG, "Get sub property "+subProperty+": Error - neither a SoapObject nor a Primitive");
                }
            }
        }

        return result;
    }

    /**
     * Builds a PropertyInfo whose SOAP type comes from the given Type rather than from the value's
     * class.
     */
    public static PropertyInfo serializePrimitive(String name, Type type, Object value) {
        PropertyInfo pi = new PropertyInfo();
        pi.setType(type.getSoapType());
        pi.setName(name);
        pi.setValue(value);
        return pi;
    }
    
    /**
     * The value must be a JSONObject. Every non-null field is written through addOrSetProperty,
     * keyed by its field name.
     */
    public static void populateSoapObjectFromJSONObject(SoapObject so, Object value) {
        JSONObject jsonObject = (JSONObject)value;
        
        Iterator<String> it = jsonObject.keys();
        while (it.hasNext()) {
            String key = it.next();
            Object item = jsonObject.opt(key);
            if (item != null) {
                so.addOrSetProperty(serialize(item, key));
            }
        }
    }

    @SuppressWarnings("unchecked")
    public static Object serializeObject(Object value, String name) {
        SoapObject so = new SoapObject();

        JSONObject jsonObject = (JSONObject)value;

        Iterator<String> it = jsonObject.keys();
        while (it.hasNext()) {
            String key = it.next();
            Object item = jsonObject.opt(key);
            if (item != null) {
                so.addProperty(serialize(item, key));
            }
        }

        return so;
    }

    /**
     * Names complex array elements after their array, e.g. "PortList" gives elements named "Port".
     * For any other array name the element name stays null.
     */
    private static void guessComplexObjectArrayElementName(PropertyInfo arrayElementPi,
            String arrayName) {
        if (arrayName != null && arrayName.length() > 0 && arrayName.endsWith("List")) {
            arrayElementPi.setName(arrayName.substring(0, arrayName.length() - 4));
        }
    }

    @SuppressWarnings("unchecked")
    public static PropertyInfo serialize(Object value, String name) {
        PropertyInfo pi = new PropertyInfo();
        pi.setName(name);

        if (value instanceof Integer) {
            pi.setType(MDProperty.Type.INT.getSoapType());
            if (name == null) {
                pi.setName("int");
            }

        } else if (value instanceof Boolean) {
            pi.setType(MDProperty.Type.BOOL.getSoapType());
            if (name == null) {
                pi.setName("bool");
            }

        } else if (value instanceof Long) {
            pi.setType(MDProperty.Type.LONG.getSoapType());
            if (name == null) {
                pi.setName("long");
            }

        } else if (value instanceof String) {
            pi.setType(MDProperty.Type.STRING.getSoapType());
            if (name == null) {
                pi.setName("string");
            }

        } else if (value instanceof JSONArray) {
            pi.setType(MDProperty.Type.OBJECT.getSoapType());
            // The array's name is passed down so that complex elements can be named from it.
            value = serializeJSONArray(value, name);

        } else if (value instanceof JSONObject) {
            pi.setType(MDProperty.Type.OBJECT.getSoapType());
            value = serializeObject(value, null);
        }

        pi.setValue(value);

        return pi;
    }

    @SuppressWarnings("unchecked")
    private static Object serializeJSONArray(Object value, String name) {
        SoapObject so = new SoapObject();

        JSONArray jsonArray = (JSONArray) value;
        int len = jsonArray.length();
        for (int i = 0; i < len; i++) {
            Object item = jsonArray.opt(i);
            if (item != null) {
                PropertyInfo pi = serialize(item, null);

                if (item instanceof JSONArray || item instanceof JSONObject) {
                    guessComplexObjectArrayElementName(pi, name);
                }

                so.addProperty(pi);
            }
        }

        return so;
    }

    /**
     * The argument must not be null, since getClass is called first. SoapPrimitive text is
     * converted by type. Non-SoapPrimitive values are returned unchanged when their class matches
     * the type, turned into a JSONArray for LIST or a JSON tree for OBJECT, and otherwise given as
     * toString.
     */
    public static Object parsePrimitive(Type type, Object primitive) {
        Object result;
        
        if (primitive.getClass().equals(SoapPrimitive.class)) {
            SoapPrimitive soapPrimitive = (SoapPrimitive)primitive;
            String s = soapPrimitive.toString();
            result = s;
            // "{}" is read as empty text, so STRING gives "" and BOOL gives false, while INT or
            // LONG throw NumberFormatException.
            if (s.equals("{}")) {
                s = "";
                result = s;
            }
            switch (type) {
                case BOOL:
                    // Yields true only for "true" in any letter case; any other text gives false.
                    result = Boolean.parseBoolean(s);
                    break;
                    
                case INT:
                    result = Integer.parseInt(s);
                    break;

                case LONG:
                    result = Long.parseLong(s); 
                    break;
                    
                // STRING, LIST and OBJECT on primitive text keep the string unchanged.
                default:
            }
        } else {
            if ((primitive instanceof Boolean && type == Type.BOOL) ||
                (primitive instanceof Integer && type == Type.INT) ||
                (primitive instanceof Long && type == Type.LONG) ||
                (primitive instanceof String && type == Type.STRING)) {
                result = primitive;
            } else if (type == Type.LIST) {
                result = parseList(primitive);
            } else if (type == Type.OBJECT) {
                try {
                    result = parseObject(primitive);
                } catch (JSONException e) {
                    LogUtil.e(TAG, "Failed to parse primitive as object: "+e.getMessage());
                    result = null;
                }
            } else {
                result = primitive.toString();
            }
        }
        
        return result;
    }

    /**
     * Converts each child with parseObject; a child that throws JSONException is logged and left
     * out. A non-SoapObject input gives null.
     */
    private static JSONArray parseList(Object object) {
        JSONArray array;

        if (object instanceof SoapObject) {
            SoapObject soapList = (SoapObject) object;
            array = new JSONArray();
            int len = soapList.getPropertyCount();
            for (int i = 0; i < len; i++) {
                 try {
                    array.put(parseObject(soapList.getProperty(i)));
                } catch (JSONException e) {
                    LogUtil.d(TAG, "Failed to parse list item: "+e.getMessage());
                }
            }
        } else {
            array = null;
        }

        return array;
    }

    /**
     * True for names ending in "List" or "list", e.g. "PortList". Otherwise a SoapObject counts as
     * a list when its first child's name maps to a primitive type, e.g. a first child named
     * "string". Empty objects are not lists.
     */
    private static boolean isList(String name, Object object) {
        if (name.matches("^.*[Ll]ist$")) {
            return true;
        } else if (object instanceof SoapObject) {
            SoapObject soapObject = (SoapObject) object;
            if (soapObject.getPropertyCount() > 0) {
                PropertyInfo pi = new PropertyInfo();
                getObjectWithInfo(soapObject, 0, pi);
                Type type = objectType(pi);
                if (type == Type.OBJECT) {
                    return false;
                } else {
                    return true;
                }
            }
        }
        
        return false;
    }
    
    /**
     * Maps the element names that serialize gives to unnamed primitives back to their types; any
     * other name, including null, means OBJECT.
     */
    private static Type objectType(PropertyInfo objectInfo) {
        String name = objectInfo.getName();
        Type value = Type.OBJECT;
        
        if (name == null) {
            // Nothing to do
        } else if (name.equals("int")) {
            value = Type.INT;
        } else if (name.equals("long")) {
            value = Type.LONG;
        } else if (name.equals("bool")) {
            value = Type.BOOL;
        } else if (name.equals("string")) {
            value = Type.STRING;
        }

        return value;
    }

    @SuppressWarnings("unchecked")
    private static Object parseObject(Object object) throws JSONException {
        Object result;
        
        if (object instanceof SoapObject) {
            SoapObject parent = (SoapObject) object;
            JSONObject json = new JSONObject();
            result = json;

            PropertyInfo pi = new PropertyInfo();
            int len = parent.getPropertyCount();
            for (int i = 0; i < len; i++) {
                Object child = getObjectWithInfo(parent, i, pi);

                JSONArray childBucket = json.optJSONArray(pi.name);
                if (childBucket == null) {
                    childBucket = new JSONArray();
                    json.put(pi.name, childBucket);
                }

                if (isList(pi.name, child)) {
                    JSONArray tmpList = parseList(child);
                    childBucket.put(tmpList);
                } else {
                    childBucket.put(parseObject(child));
                }
            }

            Iterator<String> it = json.keys();
            while (it.hasNext()) {
                String key = it.next();
                JSONArray childBucket = json.getJSONArray(key);
                if (childBucket.length() == 1) {
                    json.put(key, childBucket.get(0));
                }
            }
        } else {
            result = parsePrimitive(MDProperty.Type.STRING, object);
        }

        return result;
    }

    /**
     * An entry with neither a name nor a type takes its name from its value, which is cast to
     * SoapObject, and is typed as an object, so parseObject always has a key to bucket it under.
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
