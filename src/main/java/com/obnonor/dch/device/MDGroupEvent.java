/*
 * Turns a JSON array of objects into a list of event groups, one per element. Each key of an
 * element becomes an MDEvent whose description is looked up by the notifier or reactor prefix plus
 * the key. Subclasses read the groups by index through getActionList.
 */
package com.obnonor.dch.device;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Iterator;

import org.cylatro.utils.ReflectionUtil;
import org.json.JSONArray;
import org.json.JSONObject;

public class MDGroupEvent {
    protected ArrayList<ArrayList<MDEvent>> mGroupEvent;

    public MDGroupEvent(@NonNull JSONArray jsonArray, boolean notifier) {
        this.mGroupEvent = new ArrayList<>();

        for (int i = 0; i < jsonArray.length(); i++) {
            ArrayList<MDEvent> eventList = new ArrayList<>();
            JSONObject jsonObject = jsonArray.optJSONObject(i);

            // Event order within a group follows the iteration order of the object's keys.
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                String id = iterator.next();
                String description = ReflectionUtil.getStringByName((notifier ? MDEventMapping.NOTIFIER_PRE_STRING : MDEventMapping.REACTOR_PRE_STRING) + id);
                MDEvent event = new MDEvent(id, description);
                eventList.add(event);
            }

            mGroupEvent.add(eventList);
        }
    }

    public ArrayList<MDEvent> getEventList(int index) {
        return mGroupEvent.get(index);
    }

    public int size() {
        return mGroupEvent.size();
    }

    /**
     * Concatenates the listed groups in argument order into a new list; any index at or beyond
     * size() throws.
     */
    protected ArrayList<MDEvent> getActionList(int... subGroup) {
        ArrayList<MDEvent> actionList = new ArrayList<>();

        for (int index : subGroup)
            actionList.addAll(mGroupEvent.get(index));

        return actionList;
    }
}
