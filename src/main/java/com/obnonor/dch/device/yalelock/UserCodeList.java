/*
 * Turns a JSON array of user-code slots into a fixed table of twenty UserCode entries. It then
 * picks out the entries whose creation time is set and sorts them by descending time string. The
 * constructor has to run parsing, filtering and sorting in that order, because filtering reads the
 * table and sorting reads the filtered list. The free-slot and index lookups scan the whole table,
 * not the filtered list.
 */
package com.obnonor.dch.device.yalelock;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserCodeList implements Serializable {
    private final String NULL_TIME_CREATED = "{}";
    private final String UNKNOWN = "Unknown";
    /**
     * Table capacity. Entry i of the input goes into slot i, so an input array with more than
     * twenty entries throws ArrayIndexOutOfBoundsException.
     */
    private final int FULL_SIZE = 20;

    private UserCode[] mAllUserCodeList = new UserCode[FULL_SIZE];
    private ArrayList<UserCode> mValidUserCodeList = new ArrayList<UserCode>();

    public UserCodeList(JSONArray jsonArray) {
        parseJsonArray(jsonArray);
        initialValidUserCodeArray();
        sortValidListByTime();
    }

    private void parseJsonArray(JSONArray jsonArray) {
        if(jsonArray != null) {
            for(int i = 0; i < jsonArray.length(); i++) {
                // optJSONObject gives null for an entry that is not an object, and the UserCode
                // constructor then throws on it.
                JSONObject entry = jsonArray.optJSONObject(i);
                UserCode userCode = new UserCode(entry);
                mAllUserCodeList[i] = userCode;
            }
        }
    }

    private void initialValidUserCodeArray() {
        for(UserCode userCode: mAllUserCodeList) {
            // A slot counts as valid only if it holds a non-empty time other than "Unknown" or
            // "{}". Slots never filled by the input stay null and are skipped here.
            if(userCode!= null && userCode.getTime() != null && userCode.getTime().length() > 0) {
                if(!userCode.getTime().equals(UNKNOWN) && !userCode.getTime().equals(NULL_TIME_CREATED)) {
                    mValidUserCodeList.add(userCode);
                }
            }
        }
    }

    private void sortValidListByTime() {
        Collections.sort(mValidUserCodeList, new Comparator<UserCode>() {
            @Override
            public int compare(UserCode lhs, UserCode rhs) {
                // The arguments are swapped so that larger strings come first. The comparison is
                // plain lexicographic, so "b" sorts before "a".
                return rhs.getTime().compareTo(lhs.getTime());
            }
        });
    }

    public ArrayList<UserCode> getValidUserCodeArray() {
        // Returns the internal list itself, so any change the caller makes also changes this
        // object.
        return mValidUserCodeList;
    }

    public int size() {
        // Always twenty, the table capacity, whatever the number of entries parsed.
        return mAllUserCodeList.length;
    }

    public UserCode getFirstEmptyUserCode() {
        int index = 0;
        UserCode emptyUserCode = null;
        while(index < mAllUserCodeList.length) {
            UserCode userCode = mAllUserCodeList[index];
            // A free slot is a parsed entry whose time is null, "{}" or "Unknown". An empty time
            // string matches neither this test nor the valid filter. The method returns null when
            // no slot qualifies.
            if(userCode != null && (userCode.getTime() == null || userCode.getTime().equals(NULL_TIME_CREATED) || userCode.getTime().equals(UNKNOWN))) {
                emptyUserCode = userCode;
                break;
            }
            index++;
        }
        return emptyUserCode;
    }

    public UserCode getUserCodeByIndex(String  index) {
        int i =0;
        UserCode selectedCode = null;
        while(i < mAllUserCodeList.length) {
            UserCode userCode = mAllUserCodeList[i];
            // Exact string match on the Index field. The result is null when no parsed slot
            // matches, including when index is null.
            if(userCode != null && userCode.getIndex().equals(index)) {
                selectedCode = userCode;
                break;
            }
            i++;
        }
        return selectedCode;
    }
}
