package com.obnonor.dch.cloud.data;

import java.util.List;

/**
 * One rule of the account as the cloud lists it (the "policy_list" array): a notifier event that
 * triggers the reactor actions.
 */
public class MDCloudPolicy {
    public int policy_index;
    public String policy_name;
    public String policy_desc;
    public int policy_notification;
    public int policy_enable;
    public List<MDCloudPolicyNotifier> notifier;
    public List<MDCloudPolicyReactor> reactor;

    /**
     * The module a notifier or reactor belongs to. vm_mg_id is empty for a module of the
     * physical device.
     */
    public static class MDCloudPolicyActor {
        public String did;
        public String vm_mg_id;
        public String mac;
        public String module_id;
        public String module_type;
        public String sub_type;
    }

    public static class MDCloudPolicyNotifier extends MDCloudPolicyActor {
        public String event_id;
    }

    public static class MDCloudPolicyReactor extends MDCloudPolicyActor {
        public String action_id;
        /**
         * Delay before the action runs.
         */
        public int delay_action;
    }
}
