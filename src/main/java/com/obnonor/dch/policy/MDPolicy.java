/*
 * Holds one automation policy: a notifier whose event triggers it and a list of reactors, built
 * from a cloud record or assembled locally. Each setter returns a promise. When the policy already
 * has a cloud id and commit is true, the setter first pushes the change through the cloud object
 * from MDManager and updates the local field only after that call succeeds. Otherwise it changes
 * the field and resolves at once. Reactor edits work on a copy of the list, which replaces the
 * live list once the cloud accepts it, and clone gives a deep copy for editing.
 */
package com.obnonor.dch.policy;

import com.obnonor.dch.MDManager;
import com.obnonor.dch.cloud.MDCloud;
import com.obnonor.dch.cloud.data.MDCloudPolicy;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.lanlato.utils.Deferred;
import org.lanlato.utils.Promise;

public class MDPolicy implements Cloneable {
    private static final String TAG = "MDPolicy";

    private int mId;
    private String mName;
    private String mDescription;
    private boolean mNotification;
    private boolean mEnabled;

    private MDPolicyNotifier mNotifier;
    private ArrayList<MDPolicyReactor> mReactorList;

    /**
     * A new policy starts with id -1, so it is treated as not on the cloud until setId gives it a
     * positive id.
     */
    public MDPolicy() {
        mReactorList = new ArrayList<>();
        mId = -1;
        mEnabled = true;
    }

    /**
     * Reads the scalar fields from the cloud record and treats any positive flag as true; only the
     * first notifier is kept, and mNotifier stays null when the notifier list is empty.
     */
    public MDPolicy(MDCloudPolicy cloudPolicy) {
        mReactorList = new ArrayList<>();

        mId = cloudPolicy.policy_index;
        mName = cloudPolicy.policy_name;
        mDescription = cloudPolicy.policy_desc;
        mNotification = cloudPolicy.policy_notification > 0;
        mEnabled = cloudPolicy.policy_enable > 0;

        List<MDCloudPolicy.MDCloudPolicyNotifier> notifierList = cloudPolicy.notifier;

        if(notifierList.size() > 0) {
            MDCloudPolicy.MDCloudPolicyNotifier cloudNotifier = notifierList.get(0);
            mNotifier = new MDPolicyNotifier(cloudNotifier);
        }

        List<MDCloudPolicy.MDCloudPolicyReactor> reactorList = cloudPolicy.reactor;
        // Consecutive camera reactors are grouped into a single camera reactor
        int cameraActionGroupCount = 0;
        MDPolicyCameraReactor ipcamReactor = null;
        for (MDCloudPolicy.MDCloudPolicyReactor r : reactorList) {
            MDPolicyReactor reactor = new MDPolicyReactor(r);

            // cameraActionGroupCount counts how many entries the open camera group holds, up to
            // three; the third entry joins the group whatever its module type, and that closes the
            // group. Example with types Camera, Camera, Switch, Camera: the first three become one
            // camera reactor holding two members besides itself, then the last Camera opens a new
            // group, which the check after the loop adds.
            switch (cameraActionGroupCount) {
                case 0:
                    if (r.module_type.equals("Camera")) {
                        ipcamReactor = new MDPolicyCameraReactor(r);
                        cameraActionGroupCount++;
                    } else {
                        mReactorList.add(reactor);
                    }
                    break;
                case 1:
                    if (r.module_type.equals("Camera")) {
                        ipcamReactor.addReactorInGroupList(reactor);
                        cameraActionGroupCount++;
                    } else {
                        // A non-camera entry after a lone camera closes the group: the camera
                        // reactor goes in first and this entry second, which keeps the cloud
                        // order.
                        cameraActionGroupCount = 0;
                        mReactorList.add(ipcamReactor);
                        mReactorList.add(reactor);
                    }
                    break;
                case 2:
                    ipcamReactor.addReactorInGroupList(reactor);
                    cameraActionGroupCount++;
                    cameraActionGroupCount = 0;
                    // A copy is stored, so the list entry gets its own group list, rebuilt by
                    // copyReactor, rather than the object held in ipcamReactor.
                    mReactorList.add(ipcamReactor.copyReactor());
                    break;
            }
        }
        // Adds a group that is still open when the entries run out, holding one or two entries.
        if (cameraActionGroupCount > 0) {
            mReactorList.add(ipcamReactor);
        }
    }

    /**
     * An id of zero also counts as not stored on the cloud.
     */
    private boolean onCloud() {
        return (mId > 0);
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    /**
     * On the cloud with commit, mName changes only after the cloud call succeeds, so a rejected
     * promise leaves the old name; the description, notification and notifier setters follow the
     * same pattern.
     */
    public Promise<Boolean> setName(final String name, boolean commit) {
        final Deferred<Boolean> deferred = new Deferred<>();
        if(onCloud() && commit) {
            MDCloud cloud = MDManager.getInstance().getCloud();
            cloud.setPolicyName(this, name)
                    .done(new Promise.Done<Boolean>() {
                        @Override
                        public void onDone(Boolean result) {
                            mName = name;
                            deferred.resolve(true);
                        }
                    })
                    .fail(new Promise.Fail() {
                        @Override
                        public void onFail(Exception e) {
                            deferred.reject(e);
                        }
                    });
        } else {
            mName = name;
            deferred.resolve(true);
        }

        return deferred.promise();
    }

    public String getDescription() {
        return mDescription;
    }

    public Promise<Boolean> setDescription(final String description, boolean commit) {
        final Deferred<Boolean> deferred = new Deferred<>();
        if(onCloud() && commit) {
            MDCloud cloud = MDManager.getInstance().getCloud();
            cloud.setPolicyDescription(this, description)
                    .done(new Promise.Done<Boolean>() {
                        @Override
                        public void onDone(Boolean result) {
                            mDescription = description;
                            deferred.resolve(true);
                        }
                    })
                    .fail(new Promise.Fail() {
                        @Override
                        public void onFail(Exception e) {
                            deferred.reject(e);
                        }
                    });
        } else {
            mDescription = description;
            deferred.resolve(true);
        }

        return deferred.promise();
    }

    public boolean getNotification() {
        return mNotification;
    }

    public Promise<Boolean> setNotification(final boolean notification, boolean commit) {
        final Deferred<Boolean> deferred = new Deferred<>();

        if(onCloud() && commit) {
            MDCloud cloud = MDManager.getInstance().getCloud();
            cloud.setPolicyNotification(this, notification)
                    .done(new Promise.Done<Boolean>() {
                        @Override
                        public void onDone(Boolean result) {
                            mNotification = notification;
                            deferred.resolve(true);
                        }
                    })
                    .fail(new Promise.Fail() {
                        @Override
                        public void onFail(Exception e) {
                            deferred.reject(e);
                        }
                    });
        } else {
            mNotification = notification;
            deferred.resolve(true);
        }

        return deferred.promise();
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    /**
     * Unlike the other setters this one has no commit flag and always goes to the cloud, even for
     * a policy without a cloud id; mEnabled changes only on success.
     */
    public Promise<Boolean> setEnabled(final boolean enabled) {
        final Deferred<Boolean> deferred = new Deferred<>();
        MDCloud cloud = MDManager.getInstance().getCloud();
        cloud.setPolicyEnabled(this, enabled)
                .done(new Promise.Done<Boolean>() {
                    @Override
                    public void onDone(Boolean result) {
                        mEnabled = enabled;
                        deferred.resolve(true);
                    }
                })
                .fail(new Promise.Fail() {
                    @Override
                    public void onFail(Exception e) {
                        deferred.reject(e);
                    }
                });

        return deferred.promise();
    }

    /**
     * True only when the notifier and every reactor report online, and it returns false at the
     * first offline reactor; a notifier must be set.
     */
    public boolean isOnline(){
        boolean result = false;

        if(mNotifier.isOnline()) {
            for(MDPolicyReactor r : mReactorList) {
                if(!r.isOnline()) { return false; }
            }
            result = true;
        }

        return result;
    }

    public MDPolicyNotifier getNotifier() {
        return mNotifier;
    }

    public Promise<Boolean> setNotifier(final MDPolicyNotifier notifier, boolean commit) {
        final Deferred<Boolean> deferred = new Deferred<>();

        if(onCloud() && commit) {
            MDCloud cloud = MDManager.getInstance().getCloud();
            cloud.setPolicyNotifier(this, notifier)
                    .done(new Promise.Done<Boolean>() {
                        @Override
                        public void onDone(Boolean result) {
                            mNotifier = notifier;
                            deferred.resolve(true);
                        }
                    })
                    .fail(new Promise.Fail() {
                        @Override
                        public void onFail(Exception e) {
                            deferred.reject(e);
                        }
                    });
        } else {
            mNotifier = notifier;
            deferred.resolve(true);
        }

        return deferred.promise();
    }

    /**
     * Returns the live list, so changes made through it bypass the cloud sync done by the add,
     * remove and set methods.
     */
    public List<MDPolicyReactor> getReactorList() {
        return mReactorList;
    }

    /**
     * Returns the reactor with the index-th smallest delay by running index+1 rounds of selection
     * on a copy, which leaves mReactorList in its stored order. Ties go to the earlier entry,
     * because only a strictly smaller delay replaces the minimum. Example with delays 5, 0, 5, 2
     * and index 1: round one takes 0 and round two takes 2, so the delay-2 reactor is returned. An
     * index at or past the list size gives null.
     */
    public MDPolicyReactor getReactor(int index){
        MDPolicyReactor reactor = null;

        if(index < mReactorList.size()) {
            ArrayList<MDPolicyReactor> originList = new ArrayList<>(mReactorList);
            ArrayList<MDPolicyReactor> sortedList = new ArrayList<>();

            for (int i = 0; i < index + 1; i++) {
                MDPolicyReactor minReactor = originList.get(0);
                for (int j = 1; j < originList.size(); j++) {
                    if (minReactor.getDelay() > originList.get(j).getDelay()) {
                        minReactor = originList.get(j);
                    }
                }
                sortedList.add(minReactor);
                // remove(Object) drops the first element equal to the chosen minimum, so the next
                // round skips it.
                originList.remove(minReactor);
            }
            reactor = sortedList.get(index);
        }

        return reactor;
    }

    /**
     * The cloud gets the full new list, and the live list is replaced only when that call
     * succeeds, so a failure leaves it unchanged.
     */
    public Promise<Boolean> addReactor(MDPolicyReactor reactor, boolean commit) {
        final Deferred<Boolean> deferred = new Deferred<>();
        if(onCloud() && commit) {
            final ArrayList<MDPolicyReactor> reactorList = new ArrayList<>(mReactorList);
            reactorList.add(reactor);
            commitReactor(reactorList, deferred);
        } else {
            mReactorList.add(reactor);
            deferred.resolve(true);
        }

        return deferred.promise();
    }

    /**
     * Removes the first element equal to reactorToRemove; a reactor that is not in the list leaves
     * it as it is, but the list is still committed when the policy is on the cloud.
     */
    public Promise<Boolean> removeReactor(MDPolicyReactor reactorToRemove, boolean commit) {
        final Deferred<Boolean> deferred = new Deferred<>();
        if(onCloud() && commit) {
            final ArrayList<MDPolicyReactor> reactorList = new ArrayList<>(mReactorList);
            reactorList.remove(reactorToRemove);
            commitReactor(reactorList, deferred);
        } else {
            mReactorList.remove(reactorToRemove);
            deferred.resolve(true);
        }

        return deferred.promise();
    }

    /**
     * Finds the reactor's position by equality; if the reactor is not in the list, indexOf gives
     * -1 and the set call throws IndexOutOfBoundsException.
     */
    public Promise<Boolean> setReactor(MDPolicyReactor reactor, boolean commit) {
        int index = mReactorList.indexOf(reactor);
        return setReactor(index, reactor, commit);
    }

    public Promise<Boolean> setReactor(final int index, final MDPolicyReactor reactor, boolean commit) {
        final Deferred<Boolean> deferred = new Deferred<>();
        if(onCloud() && commit) {
            final ArrayList<MDPolicyReactor> reactorList = new ArrayList<>(mReactorList);
            reactorList.set(index, reactor);
            commitReactor(reactorList, deferred);
        } else {
            mReactorList.set(index, reactor);
            deferred.resolve(true);
        }

        return deferred.promise();
    }

    /**
     * Shared by the reactor edits: sends the candidate list and, on success, makes it the live
     * list and resolves the caller's deferred, or rejects that deferred on failure. The promise
     * returned is the one the caller already returns.
     */
    private Promise<Boolean> commitReactor(final ArrayList<MDPolicyReactor> reactorList, final Deferred<Boolean> deferred) {
        MDCloud cloud = MDManager.getInstance().getCloud();
        cloud.setPolicyReactorList(this, reactorList)
                .done(new Promise.Done<Boolean>() {
                    @Override
                    public void onDone(Boolean result) {
                        mReactorList = reactorList;
                        deferred.resolve(true);
                    }
                })
                .fail(new Promise.Fail() {
                    @Override
                    public void onFail(Exception e) {
                        deferred.reject(e);
                    }
                });

        return deferred.promise();
    }

    /**
     * Pushes the whole policy in one cloud call and returns its promise directly; local fields are
     * not touched.
     */
    public Promise<Boolean> commit() {
        MDCloud cloud = MDManager.getInstance().getCloud();
        return cloud.setPolicy(this);
    }

    /**
     * A JSONException is printed, and the object built up to that point is returned.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", mId);
            json.put("name", mName);
            json.put("desc", mDescription);
            json.put("notification", mNotification);
            json.put("enabled", mEnabled);
            json.put("notifier", mNotifier);
            json.put("reactor", mReactorList);
        } catch(JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }

    @Override
    public MDPolicy clone() throws CloneNotSupportedException {
        MDPolicy policy = (MDPolicy) super.clone();
        policy.mId = mId;
        policy.mName = mName;
        policy.mDescription = mDescription;
        policy.mNotification = mNotification;
        policy.mEnabled = mEnabled;
        policy.mNotifier = mNotifier == null ? null : (MDPolicyNotifier)mNotifier.clone();
        policy.mReactorList = cloneReactor(mReactorList);

        return policy;
    }

    /**
     * Clones each reactor in order; a camera reactor's clone rebuilds its own group list.
     */
    private ArrayList<MDPolicyReactor> cloneReactor(ArrayList<MDPolicyReactor> reactors)  throws CloneNotSupportedException {
        ArrayList<MDPolicyReactor> cloneList = new ArrayList<>(reactors.size());
        for(MDPolicyReactor r : reactors) {
            cloneList.add((MDPolicyReactor)r.clone());
        }

        return cloneList;
    }
}
