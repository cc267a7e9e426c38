/*
 * Checks how a cloud rule's JSON becomes an MDPolicy and goes back out. Gson reads the text into
 * an MDCloudPolicy, and the MDPolicy constructor folds a run of camera reactors into one
 * MDPolicyCameraReactor. MDCloud's reactorListToJsonRepresentation and
 * notifierToJsonRepresentation then write the reactor and notifier arrays again. The test first
 * waits for Start.launch to give MDManager a cloud, because both writers are methods on that
 * instance. The last part hands MDEventMapping an unordered camera array and checks the order it
 * writes back.
 */
package com.obnonor.dch.cloud;

import com.google.gson.Gson;
import com.obnonor.dch.MDManager;
import com.obnonor.dch.Start;
import com.obnonor.dch.cloud.data.MDCloudPolicy;
import com.obnonor.dch.policy.MDPolicy;
import com.obnonor.dch.policy.MDPolicyCameraReactor;
import com.obnonor.dch.policy.MDPolicyReactor;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The rule JSON the cloud keeps and the app sends: camera reactors grouped and flattened, the notifier. */
@RunWith(RobolectricTestRunner.class)
public class RuleJsonTest {

    /**
     * Builds one reactor object in the cloud's form, varying only module type, sub type and
     * action; all other fields are fixed, so the array joined from these strings can be compared
     * character for character with what the app writes back.
     */
    private static String reactor(String type, String sub, String action) {
        return "{\"did\":\"d1\",\"vm_mg_id\":\"\",\"mac\":\"m\",\"module_id\":\"1\",\"module_type\":\"" + type
                + "\",\"sub_type\":\"" + sub + "\",\"action_id\":\"" + action + "\",\"action_desc\":\"\",\"delay_action\":5}";
    }

    @Test
    public void cameraReactorsAreGroupedThenFlattenedAndTheNotifierIsAnArray() throws Exception {
        Start.launch();
        // Waits up to 10000 ms for the manager to have a cloud, since getCloud is read on the next
        // line and the cloud is needed for the writers below.
        Start.until(() -> MDManager.getInstance().getCloud() != null, 10000);
        MDCloud cloud = MDManager.getInstance().getCloud();
        // Five reactors: three camera actions in a row, one plug action, then one with an empty
        // module type that the policy marks general.
        String reactors = "[" + reactor("Camera", "Camera Module", "viewpoint_home") + "," + reactor("Camera", "Camera Module", "camera_snapshot")
                + "," + reactor("Camera", "Camera Module", "send_to_sd_card") + "," + reactor("Smart Plug", "Socket", "socket_on")
                + "," + reactor("", "", "send_email") + "]";
        // policy_notification 1 and policy_enable 0 are the values getNotification and isEnabled
        // are checked against below.
        MDPolicy policy = new MDPolicy(new Gson().fromJson("{\"policy_index\":7,\"policy_name\":\"R\",\"policy_notification\":1,\"policy_enable\":0,"
                + "\"notifier\":[{\"did\":\"d2\",\"vm_mg_id\":\"1\",\"mac\":\"m2\",\"module_id\":\"2\",\"module_type\":\"Contact Sensor\","
                + "\"sub_type\":\"Contact Sensor\",\"event_id\":\"contact_opened\"}],\"reactor\":" + reactors + "}", MDCloudPolicy.class));

        // Three camera reactors in a row make one, whose id is its action; a general action is kept apart.
        assertEquals(3, policy.getReactorList().size());
        // Traced: reactors 0 to 2 fold into this entry, the plug becomes entry 1 and the email
        // action entry 2, giving size 3; the entry's id is camera_snapshot although its group
        // starts with viewpoint_home.
        MDPolicyCameraReactor camera = (MDPolicyCameraReactor) policy.getReactorList().get(0);
        assertEquals("camera_snapshot", camera.getId());
        assertEquals(3, camera.getReactorGroup().size());
        MDPolicyReactor email = policy.getReactorList().get(2);
        assertTrue(email.isGeneral());
        assertFalse(email.canEdit());
        assertTrue(policy.getNotification());
        assertFalse(policy.isEnabled());

        // A group ending the list is kept; a copy (this rule has no description) owns its group.
        MDPolicy trailing = new MDPolicy(new Gson().fromJson("{\"policy_index\":8,\"notifier\":[],\"reactor\":["
                + reactor("Smart Plug", "Socket", "socket_on") + "," + reactor("Camera", "Camera Module", "viewpoint_home") + "]}", MDCloudPolicy.class));
        // A plug followed by a single camera reactor gives two entries, so a camera run at the
        // very end of the list still becomes an entry.
        assertEquals(2, trailing.getReactorList().size());
        assertEquals("viewpoint_home", trailing.getReactorList().get(1).getId());
        // In the clone, the group's first member is the cloned camera reactor itself, while the
        // second member is a new object rather than the original policy's.
        MDPolicyCameraReactor copied = (MDPolicyCameraReactor) policy.clone().getReactorList().get(0);
        assertSame(copied, copied.getReactorGroup().get(0));
        assertNotSame(camera.getReactorGroup().get(1), copied.getReactorGroup().get(1));

        // Sent back flat, in the cloud's order, without the "general" flag.
        assertEquals(reactors, cloud.reactorListToJsonRepresentation(policy.getReactorList()).toString());
        // The notifier comes back as an array with an empty event_desc added, though the input had
        // no such field.
        assertEquals("[{\"did\":\"d2\",\"vm_mg_id\":\"1\",\"mac\":\"m2\",\"module_id\":\"2\",\"module_type\":\"Contact Sensor\",\"sub_type\":\"Contact Sensor\","
                + "\"event_id\":\"contact_opened\",\"event_desc\":\"\"}]", cloud.notifierToJsonRepresentation(policy.getNotifier()).toString());

        // The editor's array is read by id, whatever its order: view point first again.
        JSONArray shuffled = new JSONArray("[" + reactor("Camera", "Camera Module", "send_to_email") + ","
                + reactor("Camera", "Camera Module", "camera_record_video") + "," + reactor("Camera", "Camera Module", "viewpoint_current") + "]");
        // The actions arrive as send_to_email, camera_record_video, viewpoint_current and are
        // written back reversed: view point, then record, then email.
        JSONArray read = com.obnonor.dch.device.MDEventMapping.getInstance().getCameraReactorByString(shuffled.toString()).toJsonArray();
        assertEquals("viewpoint_current", read.getJSONObject(0).getString("action_id"));
        assertEquals("camera_record_video", read.getJSONObject(1).getString("action_id"));
        assertEquals("send_to_email", read.getJSONObject(2).getString("action_id"));
    }
}
