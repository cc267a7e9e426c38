/*
 * Lookup and count of child actions, implemented by MDAction.
 */
package com.obnonor.dch.device;

import java.util.List;

interface MDActionContainer {
    public MDAction getAction(String name);
    public List<MDAction> getActions();
    public int numActions();
}
