/*
 * Wraps either one device property or a group of child actions as a Get, Set or Clean request sent
 * asynchronously over HNAP. A single action builds one call from its property, adds module and
 * controller extras, and on completion updates the device's action cache. It then reports the
 * outcome to the optional listener and to the default EventBus. A group batches each child's
 * request into one GetMultipleHNAPs call, and the nested callback pairs each nested result with
 * the child at the same position in mActions. Subclasses can replace request building and response
 * handling through the customHNAPCall and customHNAPCallback hooks.
 */
package com.obnonor.dch.device;

import com.obnonor.dch.MDManager;
import com.obnonor.dch.hnap.MDHnap;
import com.obnonor.dch.hnap.MDHnap.Result;
import com.obnonor.dch.hnap.MDHnap.Verb;
import com.obnonor.dch.hnap.MDHnapException;
import com.obnonor.lib.utils.LogUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ksoap2x.serialization.SoapObject;

public class MDAction implements MDActionContainer {
    private static final String TAG = "MDAction";

    /**
     * SOAP action name of the wrapper call into which the nested methods batch their child
     * requests.
     */
    private static final String MULTI_HNAP = "GetMultipleHNAPs";

    /**
     * Keys for the extras map handed to addProperty; ModuleID and Controller are filled in by the
     * do-action methods, while the log keys are left for callers to supply.
     */
    public static final String EXTRA_MODULE_ID = "ModuleID";
    public static final String EXTRA_CONTROLLER = "Controller";
    public static final String EXTRA_LOG_MAX_COUNT = "MaxCount";
    public static final String EXTRA_LOG_PAGE_OFFSET = "PageOffset";
    public static final String EXTRA_LOG_START_TIME = "StartTime";
    public static final String EXTRA_LOG_END_TIME = "EndTime";

    private MDDevice mDevice;
    /**
     * Null for a group built from child actions; single-action paths then either refuse to send or
     * skip all cache work.
     */
    private MDProperty mProperty = null;
    /**
     * Value from the last set, kept so the Set callback can write it into the cache once the
     * device answers OK.
     */
    private Object mValue = null;
    protected String mName;
    /**
     * For a group this holds the first child's HNAP name, and it stays that name even after a
     * later child with a different name clears mSameHnap.
     */
    protected String mHnap = null;
    /**
     * Starts true and turns false once any child's HNAP name differs from mHnap; after that no
     * further children are compared.
     */
    private boolean mSameHnap = true;
    /**
     * -1 means no module, and then no ModuleID extra is added to requests.
     */
    private int mModuleID = -1;

    /**
     * Three views of the children kept in step by the group constructor and addAction; a duplicate
     * name keeps both entries in the lists but only the last one in the map.
     */
    private List<MDAction> mActions;
    private List<String> mActionNames;
    private Map<String, MDAction> mActionMap;

    protected OnActionResultListener mListener = null;

    private class SameHnapCall {
        public MDAction action;
        public Object value;
        public Map<String, Object> extras;

        public SameHnapCall(MDAction action, Object value, Map<String, Object> extras) {
            this.action = action;
            this.value = value;
            this.extras = extras;
        }
    }

    /**
     * Returned by a subclass's customHNAPCallback to replace the result and value that the default
     * handling would derive, and to skip its cache updates.
     */
    public class CustomHNAPCallbackResult {
        public Result result;
        public Object value;

        public CustomHNAPCallbackResult(Result result, Object value) {
            this.result = result;
            this.value = value;
        }
    }

    /**
     * Posted on the default EventBus after each action completes; type is copied from the action's
     * property, so it is null for a group, and vmId defaults to -1.
     */
    public class EventActionResult {
        public MDHnap.Verb verb;
        public MDAction action;
        public MDHnap.Result result;
        public Object value = null;
        public MDProperty.Type type;
        public int vmId;

        public EventActionResult(MDHnap.Verb verb, MDAction action, MDHnap.Result result, Object value, int vmId) {
            this.verb = verb;
            this.action = action;
            this.result = result;
            this.value = value;
            this.type = action.getType();
            this.vmId = vmId;
        }
        public EventActionResult(MDHnap.Verb verb, MDAction action, MDHnap.Result result, Object value) {
            this(verb, action, result, value, -1);
        }
    }

    /**
     * Gets the same verb, action, result and value as the EventBus post, and is called just before
     * that post.
     */
    public interface OnActionResultListener {
        public void onActionResult(MDHnap.Verb verb, MDAction action, MDHnap.Result result, Object value);
    }

    /**
     * Single-property action; when a property is given, its HNAP name and display name are copied
     * in here.
     */
    MDAction(MDDevice device, int moduleID, MDProperty property) {
        mDevice = device;
        mModuleID = moduleID;
        mProperty = property;
        if (mProperty != null) {
            mHnap = property.hnap();
            mName = property.name();
        }
    }

    /**
     * Group constructor: indexes the children by name and checks whether they share one HNAP name.
     * A child's name comes from its property, or from its own mHnap when it is itself a group;
     * children named A, A, B leave mHnap as A and mSameHnap false.
     */
    MDAction(MDDevice device, String name, int moduleID, List<MDAction> actions) {
        mDevice = device;
        mModuleID = moduleID;
        mName = name;
        mActions = actions;
        mActionNames = new ArrayList<String>();
        mActionMap = new HashMap<String, MDAction>();
        for (MDAction action: mActions) {
            mActionMap.put(action.getName(), action);
            mActionNames.add(action.getName());

            if (mSameHnap) {
                String actionHnap;
                if (action.getProperty() != null) {
                    actionHnap = action.getProperty().hnap();
                }
                else {
                    actionHnap = action.mHnap;
                }
                if (mHnap == null) {
                    mHnap = actionHnap;
                }
                else if (!mHnap.equals(actionHnap)) {
                    mSameHnap = false;
                }
            }
        }
    }

    protected MDAction(MDDevice device, MDProperty property) {
        this(device, -1, property);
    }

    MDAction(MDDevice device, String name, List<MDAction> actions) {
        this(device, name, -1, actions);
    }

    /**
     * Pushes the device down the whole tree, so nested groups also send through the new device.
     */
    void setDevice(MDDevice device) {
        mDevice = device;
        if (mActions == null) {
            return;
        }
        for (MDAction action: mActions) {
            action.setDevice(device);
        }
    }

    /**
     * Adds each action through addAction in list order and returns this so calls can be chained.
     */
    public MDAction addActions(List<MDAction> actions) {
        for (MDAction action: actions) {
            addAction(action);
        }

        return this;
    }

    /**
     * Creates the three collections on first use, so an action built from a property can also gain
     * children; the HNAP-sharing check matches the group constructor.
     */
    public MDAction addAction(MDAction action) {
        if (mActions == null) {
            mActions = new ArrayList<MDAction>();
            mActionNames = new ArrayList<String>();
            mActionMap = new HashMap<String, MDAction>();
        }

        mActions.add(action);
        mActionMap.put(action.getName(), action);
        mActionNames.add(action.getName());

        if (mSameHnap) {
            String hnap;
            if (action.getProperty() != null) {
                hnap = action.getProperty().hnap();
            }
            else {
                hnap = action.mHnap;
            }
            if (mHnap == null) {
                mHnap = hnap;
            }
            else if (!mHnap.equals(hnap)) {
                mSameHnap = false;
            }
        }

        return this;
    }

    /**
     * The returned name is mName, which the property constructor already copied from the property.
     */
    public String getName() {
        if (mProperty != null) {
            mProperty.name();
        }
        return mName;
    }

    public MDDevice getDevice() {
        return mDevice;
    }

    public int getModuleId() {
        return mModuleID;
    }

    public MDProperty getProperty() {
        return mProperty;
    }

    /**
     * Null for a group, since only a property carries a type.
     */
    public MDProperty.Type getType() {
        return mProperty != null ? mProperty.type() : null;
    }

    @Override
    public MDAction getAction(String name) {
        return mActionMap != null ? mActionMap.get(name) : null;
    }

    @Override
    public List<MDAction> getActions() {
        // Returns the live list rather than a copy, or null when there are no children.
        return mActions != null ? mActions: null;
    }

    public List<String> getActionNames() {
        return mActionNames != null ? mActionNames : null;
    }

    @Override
    public int numActions() {
        // Gives 0 rather than null for an action with no children.
        return mActions != null ? mActions.size() : 0;
    }

    /**
     * Reads the Get slot of the device's action cache, the same slot the callbacks fill on
     * success; a group gives null.
     */
    public Object getCached() {
        return mProperty != null ? mDevice.actionCache.getValue(Verb.Get, mProperty) : null;
    }

    /**
     * Writes into the same Get slot that getCached reads; it does nothing for a group.
     */
    public void setCache(Object value) {
        if (mProperty != null) {
            mDevice.actionCache.setValue(Verb.Get, mProperty, value);
        }
    }

    /**
     * Yields one entry per child in mActions order, each being that child's getCached, which is
     * null for a child group or when nothing is cached.
     */
    public List<Object> getCachedNested() {
        List<Object> results;

        if (mActions == null) {
            LogUtil.w(TAG, "No nested actions found.");
            results = null;
        }
        else {
            results = new ArrayList<Object>();
            for (MDAction action: mActions) {
                Object result = action.getCached();
                results.add(result);
            }
        }

        return results;
    }

    /**
     * Returns the cached value before the request is even sent; the fresh value arrives later
     * through the listener and EventBus. Whether sending failed is not reported here.
     */
    public Object get(Map<String, Object> extras) {
        Object result = getCached();
        doAction(Verb.Get, null, extras);
        return result;
    }

    /**
     * Like get, but for all children: returns their cached values at once and fires one batched
     * Get.
     */
    public List<Object> getNested(List<Map<String, Object>> extrasList) {
        List<Object> list;

        if (mActions == null) {
            LogUtil.w(TAG, "No nested actions found.");
            list = null;
        }
        else {
            list = getCachedNested();
            doActionNested(Verb.Get, mActions, null, extrasList);
        }

        return list;
    }

    /**
     * mValue is stored before sending so the Set callback can cache it; true only means the
     * request was dispatched, not that the device accepted it.
     */
    public boolean set(Object value, Map<String, Object> extras) {
        mValue = value;
        return doAction(Verb.Set, value, extras);
    }

    /**
     * valueList and extrasList are read by child position, so when given they need at least as
     * many entries as mActions.
     */
    public boolean setNested(List<Object> valueList, List<Map<String, Object>> extrasList) {
        boolean ok;

        if (mActions == null) {
            LogUtil.w(TAG, "No nested actions found.");
            ok = false;
        }
        else {
            ok = doActionNested(Verb.Set, mActions, valueList, extrasList);
        }

        return ok;
    }

    /**
     * On an OK answer, the callback clears this property's cached Get value.
     */
    public boolean clean(Map<String, Object> extras) {
        return doAction(Verb.Clean, null, extras);
    }

    /**
     * Sends one batched Clean for all children; returns false without sending when there are none.
     */
    public boolean cleanNested(List<Map<String, Object>> extrasList) {
        boolean ok;

        if (mActions == null) {
            LogUtil.w(TAG, "No nested actions found.");
            ok = false;
        }
        else {
            ok = doActionNested(Verb.Clean, mActions, null, extrasList);
        }

        return ok;
    }

    /**
     * Holds a single listener; setting another replaces it, and null stops listener calls while
     * EventBus posts go on.
     */
    public void setOnActionResultListener(OnActionResultListener listener) {
        mListener = listener;
    }

    /**
     * Hook for subclasses: a non-null call is sent as is, skipping property checks and the
     * automatic ModuleID and Controller extras.
     */
    protected MDHnap customHNAPCall(Verb verb, Object value, Map<String, Object> extras) {
        return null;
    }

    /**
     * Hook for subclasses: a non-null result overrides both status and value, even for a failed
     * call, and skips the default cache updates.
     */
    protected CustomHNAPCallbackResult customHNAPCallback(MDHnap call) {
        return null;
    }

    /**
     * Same batching as doActionNested, except that a nested call is first looked up by HNAP name
     * in a local map. Only a newly built call gets the property's cached data for a Set.
     */
    private boolean doActionNestedNew(Verb verb, List<MDAction> actionList, List<Object> valueList, List<Map<String, Object>> extrasList) {
        boolean ok;

        if (actionList == null) {
            LogUtil.w(TAG, "No nested actions found.");
            ok = false;
        }
        else {
            try {
                Map<String, MDHnap> sameHnap = new HashMap<String, MDHnap>();
                int i = 0;
                MDHnap hnap = MDHnap.build(mDevice, MULTI_HNAP).setDebug(true);

                for (MDAction action: actionList) {
                    Map<String, Object> extras;
                    // i pairs each child with the entry at the same position in valueList and
                    // extrasList.
                    if (extrasList != null) {
                        extras = extrasList.get(i);
                    }
                    else {
                        extras = null;
                    }

                    Object value;
                    if (valueList != null) {
                        value = valueList.get(i);
                    }
                    else {
                        value = null;
                    }

                    MDHnap nestedHnap = action.customHNAPCall(verb, value, extras);
                    if (nestedHnap == null) {
                        // A caller-supplied extras map is changed in place, since ModuleID and
                        // Controller are put into it.
                        if (extras == null) {
                            extras = new HashMap<String, Object>();
                        }
                        if (action.mModuleID != -1) {
                            extras.put(EXTRA_MODULE_ID, action.mModuleID);
                        }

                        String mid = MDManager.getInstance().getCloud().getMobileId();
                        if (mid != null) {
                            extras.put(EXTRA_CONTROLLER, mid);
                        }

                        // The default path needs the child to have a property; a child group here
                        // needs its own customHNAPCall.
                        String soapAction = action.mProperty.hnap();
                        SoapObject cache = null;
                        if (sameHnap.containsKey(soapAction)) {
                            nestedHnap = sameHnap.get(soapAction);
                        }
                        else {
                            nestedHnap = MDHnap.build(mDevice, verb, action.mProperty.hnap());
                            cache = mDevice.actionCache.getCache(action.mProperty);
                        }

                        if (verb == Verb.Set) {
                            action.mValue = value;
                            nestedHnap.addProperty(action.mProperty, cache, value, extras);
                        }
                        else {
                            nestedHnap.addProperty(action.mProperty, null, extras);
                        }
                    }

                    hnap.addHnap(nestedHnap);
                    ++i;
                }

                hnap.callAsync(mActionCallbackNested);
                ok = true;
            }
            catch (MDHnapException e) {
                LogUtil.w(TAG, "Failed to call HNAP method: " + e.getMessage());
                ok = false;
            }
        }

        return ok;
    }

    /**
     * Builds one GetMultipleHNAPs wrapper holding a nested call per child, in list order, which is
     * the order the nested callback relies on when it matches results to mActions.
     */
    private boolean doActionNested(Verb verb, List<MDAction> actionList, List<Object> valueList, List<Map<String, Object>> extrasList) {
        boolean ok;

        if (actionList == null) {
            LogUtil.w(TAG, "No nested actions found.");
            ok = false;
        }
        else {
            try {
                MDHnap hnap = MDHnap.build(mDevice, MULTI_HNAP).setDebug(true);

                int i = 0;
                for (MDAction action: actionList) {
                    Map<String, Object> extras;
                    if (extrasList != null) {
                        extras = extrasList.get(i);
                    }
                    else {
                        extras = null;
                    }

                    Object value;
                    if (valueList != null) {
                        value = valueList.get(i);
                    }
                    else {
                        value = null;
                    }

                    // A custom nested call is added as is, with no ModuleID or Controller extras.
                    MDHnap nestedHnap = action.customHNAPCall(verb, value, extras);
                    if (nestedHnap == null) {
                        if (extras == null) {
                            extras = new HashMap<String, Object>();
                        }
                        if (action.mModuleID != -1) {
                            extras.put(EXTRA_MODULE_ID, action.mModuleID);
                        }

                        // The controller extra is the cloud's mobile id, added only when one is
                        // known.
                        String mid = MDManager.getInstance().getCloud().getMobileId();
                        if (mid != null) {
                            extras.put(EXTRA_CONTROLLER, mid);
                        }

                        nestedHnap = MDHnap.build(mDevice, verb, action.mProperty.hnap());
                        if (verb == Verb.Set) {
                            // Each child keeps its own pending value so the nested callback can
                            // cache it after an OK reply.
                            action.mValue = value;
                            // For Set, the cached data from this property's last successful Get is
                            // passed along with the new value.
                            nestedHnap.addProperty(action.mProperty, mDevice.actionCache.getCache(action.mProperty), value, extras);
                        }
                        else {
                            // Get and Clean send neither cached data nor a value.
                            nestedHnap.addProperty(action.mProperty, null, extras);
                        }
                    }

                    hnap.addHnap(nestedHnap);
                    ++i;
                }

                // ok means only that the batch was dispatched; per-child outcomes arrive through
                // mActionCallbackNested.
                hnap.callAsync(mActionCallbackNested);
                ok = true;
            }
            catch (MDHnapException e) {
                LogUtil.w(TAG, "Failed to call HNAP method: " + e.getMessage());
                ok = false;
            }
        }

        return ok;
    }

    /**
     * Returns false without sending when neither the hook nor the property can build a call;
     * exceptions while building or dispatching also give false.
     */
    private boolean doAction(Verb verb, Object value, Map<String, Object> extras) {
        boolean ok;
        try {
            MDHnap hnap = customHNAPCall(verb, value, extras);

            if (hnap == null) {
                // compundName(verb) being null is taken to mean the property does not support this
                // verb, so nothing is sent.
                if (mProperty == null || mProperty.compundName(verb) == null) {
                    LogUtil.w(TAG, verb.name() + " action is not supported by the associated property spec");
                    ok = false;
                } else {
                    if (extras == null) {
                        extras = new HashMap<String, Object>();
                    }
                    if (mModuleID != -1) {
                        extras.put(EXTRA_MODULE_ID, mModuleID);
                    }
                    String mid = MDManager.getInstance().getCloud().getMobileId();
                    if (mid != null) {
                        extras.put(EXTRA_CONTROLLER, mid);
                    }

                    hnap = MDHnap.build(mDevice, verb, mProperty.hnap()).setDebug(true);
                    if (verb == Verb.Set) {
                        // For Set, the request carries both the new value and the cached data from
                        // this property's last successful Get.
                        hnap.addProperty(mProperty, mDevice.actionCache.getCache(mProperty), value, extras);
                    } else {
                        hnap.addProperty(mProperty, null, extras);
                    }

                    ok = true;
                }
            } else {
                ok = true;
            }

            // Dispatch happens only when either the hook or the property path produced a call.
            if (ok) {
                hnap.callAsync(mActionCallback);
            }
        }
        catch (MDHnapException e) {
            LogUtil.w(TAG, "Failed to call HNAP method: " + e.getMessage());
            ok = false;
        }

        return ok;
    }

    /**
     * Example output: {name: power, type: X, actions: [...] }, where type and actions appear only
     * when present.
     */
    @Override
    public String toString() {
        return "{" +
                "name: " + getName() +
                (getType() != null ? (", type: " + getType().name()) : "") +
                (numActions() > 0 ? (", actions: " + getActions()) : "") +
                " }";
    }

    /**
     * Handles the batched call's reply. Nested results are paired with children by position in
     * mActions, and each child triggers a listener call and an EventBus post.
     */
    private MDHnap.Callback mActionCallbackNested =
            new MDHnap.Callback() {
                @Override
                public void requestStarted(Verb verb, String method) {
                    LogUtil.i(TAG, "Calling nested " + verb.name() + method);
                }

                @Override
                public void requestFinished(Verb verb, String method, MDHnap call) {
                    Result result = call.getResult();
                    LogUtil.i(TAG, "Got result from nested " + verb.name() + method + ": " + result.status().name());

                    // When the wrapper itself is not OK, no per-child results are reported.
                    if (result.status() == Result.Status.OK) {
                        List<MDHnap> nestedCalls = call.getNestedCalls();

                        if (nestedCalls == null) {
                            LogUtil.w(TAG, "NO NESTED CALLS");
                        }

                        int i = 0;
                        for (MDHnap nestedCall : nestedCalls) {
                            MDAction action = mActions.get(i);
                            result = nestedCall.getResult();
                            // Each nested call's own verb is used, in place of the wrapper's.
                            verb = nestedCall.getVerb();
                            Object value = null;

                            LogUtil.i(TAG, "Got result from " + nestedCall.getSoapAction() + ": " + result.status().name());
                            // The child's hook is asked first; only without it does an OK status
                            // lead to cache updates.
                            CustomHNAPCallbackResult customRes = action.customHNAPCallback(nestedCall);
                            if (customRes != null) {
                                result = customRes.result;
                                value = customRes.value;
                            }
                            else if (result.status() == Result.Status.OK) {
                                switch (verb) {
                                    case Get:
                                        // Get stores both the decoded value and the reply's cache
                                        // data, which a later Set sends back.
                                        value = nestedCall.getProperty(action.mProperty);
                                        mDevice.actionCache.setCache(action.mProperty, nestedCall.getCache());
                                        break;
                                    case Set:
                                        // After a confirmed Set, the value is written to the Get
                                        // slot, so getCached shows it without a new Get.
                                        mDevice.actionCache.setValue(Verb.Get, action.mProperty, action.mValue);
                                        value = action.mValue;
                                        break;
                                    case Clean:
                                        // A confirmed Clean empties the cached Get value and
                                        // reports null.
                                        mDevice.actionCache.setValue(Verb.Get, action.mProperty, null);
                                        value = null;
                                        break;
                                }
                            }

                            if (mListener != null) {
                                mListener.onActionResult(verb, action, result, value);
                            }
                            EventBus.getDefault().post(new EventActionResult(verb, action, result, value));
                            ++i;
                        }
                    }
                }

                @Override
                public void requestException(Verb verb, String method, MDHnapException ex, MDHnap call) {
                    LogUtil.e(TAG, "Calling nested " + verb.name() + method + " failed: " + ex.getMessage());
                    List<MDHnap> nestedCalls = call.getNestedCalls();

                    if (nestedCalls == null) {
                        LogUtil.w(TAG, "NO NESTED CALLS");
                    }

                    // One EXCEPTION result is shared by every child, and each gets the exception
                    // message as its value.
                    Result result = new Result(Result.Status.EXCEPTION);
                    int i = 0;
                    for (MDHnap nestedCall : nestedCalls) {
                        MDAction action = mActions.get(i);
                        verb = nestedCall.getVerb();
                        if (mListener != null) {
                            mListener.onActionResult(verb, action, result, ex.getMessage());
                        }
                        EventBus.getDefault().post(new EventActionResult(verb, action, result, ex.getMessage()));
                        ++i;
                    }
                }

                @Override
                public void requestEnded(Verb verb, String method) {
                    LogUtil.i(TAG, "Finished calling nested " + verb.name() + method);
                }
            };


    /**
     * Handles the reply to a single-action call from doAction and reports it once, on behalf of
     * this action.
     */
    private MDHnap.Callback mActionCallback =
            new MDHnap.Callback() {
                @Override
                public void requestStarted(Verb verb, String method) {
                    LogUtil.i(TAG, "Calling " + verb.name() + method);
                }

                @Override
                public void requestFinished(Verb verb, String method, MDHnap call) {
                    Result result = call.getResult();
                    Object value = null;

                    LogUtil.i(TAG, "Got result from " + verb.name() + method + ": " + result.status().name());
                    // The hook is asked even when the status is not OK, so it can turn a failure
                    // into success.
                    CustomHNAPCallbackResult customRes = customHNAPCallback(call);
                    if (customRes != null) {
                        result = customRes.result;
                        value = customRes.value;
                    }
                    else if (result.status() == Result.Status.OK) {
                        // Cache updates mirror the nested callback: Get stores value and cache
                        // data, Set caches mValue, and Clean clears the Get slot.
                        switch (verb) {
                            case Get:
                                value = call.getProperty(mProperty);
                                mDevice.actionCache.setCache(mProperty, call.getCache());
                                break;
                            case Set:
                                mDevice.actionCache.setValue(Verb.Get, mProperty, mValue);
                                value = mValue;
                                break;
                            case Clean:
                                mDevice.actionCache.setValue(Verb.Get, mProperty, null);
                                value = null;
                                break;
                        }
                    }

                    if (mListener != null) {
                        mListener.onActionResult(verb, MDAction.this, result, value);
                    }
                    EventBus.getDefault().post(new EventActionResult(verb, MDAction.this, result, value));
                }

                @Override
                public void requestException(Verb verb, String method, MDHnapException ex, MDHnap call) {
                    LogUtil.e(TAG, "Calling " + verb.name() + method + " failed: " + ex.getMessage());
                    // The reported value is the exception message, not a property value.
                    Result res = new Result(Result.Status.EXCEPTION);
                    if (mListener != null) {
                        mListener.onActionResult(verb, MDAction.this, res, ex.getMessage());
                    }
                    EventBus.getDefault().post(new EventActionResult(verb, MDAction.this, res, ex.getMessage()));
                }

                @Override
                public void requestEnded(Verb verb, String method) {
                    LogUtil.i(TAG, "Finished calling " + verb.name() + method);
                }
            };
}
