/*
 * Describes one HNAP-backed property: its name, the HNAP key it belongs to, a value type tied to a
 * ksoap2 class, and per-verb compound names and argument objects. The constructor is private, so
 * instances come from the nested Builder. The Builder fills the fields and derives a cache name as
 * the common suffix of the Get, Set and Clean compound names. subPropertiesList splits a dotted
 * compound name, and the property cache uses its last part to find the field inside a cached SOAP
 * object.
 */
package com.obnonor.dch.device;

import com.obnonor.dch.hnap.MDHnap;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.ksoap2x.serialization.PropertyInfo;

public class MDProperty {
    private static final String TAG = "MDProperty";

    public static enum Type {
        /**
         * Each constant carries the ksoap2 PropertyInfo class returned by getSoapType.
         */
        BOOL(PropertyInfo.BOOLEAN_CLASS),
        INT(PropertyInfo.INTEGER_CLASS),
        LONG(PropertyInfo.LONG_CLASS),
        STRING(PropertyInfo.STRING_CLASS),
        LIST(PropertyInfo.VECTOR_CLASS),
        OBJECT(PropertyInfo.OBJECT_CLASS);

        private Object type;
        Type(Object type) {
            this.type = type;
        }

        public Object getSoapType() {
            return type;
        }


        /**
         * Maps a "$"-prefixed type tag to a constant and returns null for any other text; a null
         * argument throws NullPointerException at the first equals.
         */
        public static Type fromString(String type) {
            return
                 type.equals("$bool") ? BOOL :
                 type.equals("$int") ? INT :
                 type.equals("$long") ? LONG :
                 type.equals("$string") ? STRING :
                 type.equals("$list") ? LIST :
                 type.equals("$object") ? OBJECT :
                 null;
        }
    }

    private String mName;
    private String mHnap;
    private Type mType;
    /**
     * Holds [min, max]; setRange fills it only for INT or LONG, and it stays null otherwise.
     */
    private int [] mRange = null;
    /**
     * Created on the first setSpecial call.
     */
    private Map<String, Object> mSpecial = null;
    /**
     * Set by setCompoundName; it stays null when all three names are null.
     */
    private String mPropertyCacheName =  null;
    /**
     * A verb with no entry makes compundName return null, which the property cache treats as "no
     * value for this verb".
     */
    private Map<MDHnap.Verb, String> mCompoundName = new HashMap<MDHnap.Verb, String>();
    private Map<MDHnap.Verb, JSONObject> mArgs = new HashMap<MDHnap.Verb, JSONObject>();
    private Map<MDHnap.Verb, Integer> mNumLevels = new HashMap<MDHnap.Verb, Integer>();


    private MDProperty() {
    }


    private static int countOccurrences(String in, char c) {
        int count = 0;
        for (int i = 0; i < in.length(); i++) {
            if (in.charAt(i) == c) {
                count++;
            }
        }
        return count;
    }

    // Returns the common suffix of both names, or the other name if one is null
    private static String commonName(String a, String b) {
        String s = null;


        if (a == null) {
            s = b;
        } else if (b == null) {
            s = a;
        } else {
            // Counts matching characters from the end. "Level" against "Light.Level" stops at the
            // shorter length 5 and gives "Level". Two names whose last characters differ give the
            // empty string.
            int alen = a.length();
            int blen = b.length();
            int minlen = Math.min(alen, blen);
            int i;
            for (i = 0; i < minlen; i++) {
                if (a.charAt(alen - 1 - i) != b.charAt(blen - 1 - i)) {
                    break;
                }
            }
            // i is the number of matching trailing characters, so this takes the last i characters
            // of a.
            s = a.substring(alen - i, alen);
        }

        return s;
    }

    public String name() {
        return mName;
    }

    public String compundName(MDHnap.Verb method) {
        return mCompoundName.get(method);
    }

    public JSONObject args(MDHnap.Verb method) {
        return mArgs.get(method);
    }

    public String hnap() {
        return mHnap;
    }

    public Type type() {
        return mType;
    }

    public static List<String> subPropertiesList(String propertyName) {
        // The dot is escaped because split takes a regex. "A.B.C" gives [A, B, C], and a name
        // without dots gives a one-element list.
        return Arrays.asList(propertyName.split("\\."));
    }


    static class Builder {
        private MDProperty p;

        private Builder() {
            p = new MDProperty();
        }

        public static Builder create(String name, String hnap, Type type) {
            Builder b = new Builder();
            b.p.mName = name;
            b.p.mHnap = hnap;
            b.p.mType = type;
            return b;
        }

        public MDProperty build() {
            return p;
        }

        public Builder setCompoundName(String get, String set, String clean) {
            p.mCompoundName.put(MDHnap.Verb.Get, get);
            p.mCompoundName.put(MDHnap.Verb.Set, set);
            p.mCompoundName.put(MDHnap.Verb.Clean, clean);


            // Null names are skipped by commonName. For example, get "GetX.Level", set "Level" and
            // clean null give commonName(set, null) = "Level", and then commonName("GetX.Level",
            // "Level") = "Level".
            p.mPropertyCacheName = commonName(get, commonName(set, clean));

            return this;
        }

        public Builder setArgs(MDHnap.Verb method, JSONObject args) {
            // A second call for the same verb replaces the earlier arguments.
            p.mArgs.put(method, args);


            return this;
        }


        public Builder setRange(int min, int max){
            // For any other type the range is dropped without notice.
            if(p.mType == Type.INT || p.mType == Type.LONG){
                p.mRange = new int[2];
                p.mRange[0] = min;
                p.mRange[1] = max;
            }
            return this;
        }

        public Builder setSpecial(String key, Object val){
            if(p.mSpecial == null ){
                p.mSpecial = new HashMap<String, Object>();
            }
            p.mSpecial.put(key, val);
            return this;
        }
    }
}
