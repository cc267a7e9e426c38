/*
 * Splits a camera action array into named groups: indexes 0 and 2 are camera actions, 1 holds
 * viewpoints and 3 holds send-to targets.
 */
package com.obnonor.dch.device;

import java.util.ArrayList;

import org.json.JSONArray;

public class MDGroupCameraActionEvent extends MDGroupEvent {
    public MDGroupCameraActionEvent(JSONArray jsonArray, boolean notifier) {
        super(jsonArray, notifier);
    }

    public ArrayList<MDEvent> getCameraActionList() {
        // Group 0's entries come before group 2's in the combined list.
        return getActionList(0, 2);
    }

    public ArrayList<MDEvent> getViewpointList() {
        return getActionList(1);
    }

    public ArrayList<MDEvent> getSendToTargetList() {
        return getActionList(3);
    }
}
