package com.obnonor.dch.device.migrate;

import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.drarano.mydlinkmyhome.R;
import com.obnonor.dch.MDManager;
import com.obnonor.dch.Start;
import com.obnonor.dch.device.MDDevice;
import com.obnonor.dch.device.MDNode;
import com.obnonor.dch.monitor.MDMonitorTest;
import com.obnonor.dch.ui.activity.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Map;

import standin.CloudStandIn;
import standin.HnapDeviceStandIn;
import standin.Hosts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MigrationTest {

    /**
     * A legacy plug the cloud lists for migration, found on the local network, is tapped in the
     * device list: migrate (name, time zone, registration), firmware upload, /device/migration.
     */
    @Test
    public void legacyPlugMigrates() throws Exception {
        migrate(120, "B1");
    }

    /** The W215 A1: my_cgi.cgi login and upload, then GetFirmwareValidation. */
    @Test
    public void w215a1Migrates() throws Exception {
        migrate(200, "A1");
    }

    private static void migrate(int firmware, String hardware) throws Exception {
        HnapDeviceStandIn dev = HnapDeviceStandIn.startUnconfigured(HnapDeviceStandIn.Kind.PLUG, "654321");
        dev.setNodeVersion(firmware);
        MainActivity main = MDMonitorTest.signIn();
        CloudStandIn cloud = Hosts.cloud();
        JSONObject d = cloud.getDevice("demo-plug");
        // A did of its own: the cloud stand-in keeps an earlier case's device (with that MAC).
        String did = "legacy-" + hardware;
        d.put("did", did).put("mac", dev.getMac()).put("nickname", "Old Plug").put("online", 0).put("hardware_version", hardware);
        d.getJSONObject("firmware").put("uptodate", 3);
        d.put("mydlink", new JSONObject().put("mydlink_id", "30000009").put("password", "654321"));
        cloud.putDevice(CloudStandIn.DEMO_EMAIL, d);
        MDManager.getInstance().refreshDeviceList();
        Start.until(() -> legacy(did) != null, 30000);

        Field f = MDManager.getInstance().getDiscovery().getClass().getDeclaredField("mNodes");
        f.setAccessible(true);
        // As discovery would keep finding it (a change of network clears the found nodes), also just
        // before the tap: without it the list waits 20 s for discovery on a clock that stands still.
        Map<String, MDNode> nodes = (Map<String, MDNode>) f.get(MDManager.getInstance().getDiscovery());
        MDNode node = new MDNode(dev.nodeJson());
        ExpandableListView list = main.findViewById(R.id.list);
        ExpandableListAdapter a = list.getExpandableListAdapter();
        Start.until(() -> {
            for (int i = 0; i < a.getGroupCount(); i++)
                if (a.getGroup(i) == legacy(did)) {
                    nodes.put(dev.getMac(), node);
                    return list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(i)), i);
                }
            return false;
        }, 30000);

        int before = cloud.devices(CloudStandIn.DEMO_EMAIL).size();
        Start.until(() -> {
            nodes.put(dev.getMac(), node);
            return dev.getFirmwareUploads() == 1;
        }, 60000);
        assertEquals("DSP-W215", dev.getDeviceName());
        assertTrue(dev.getAccount() != null);
        assertEquals(java.util.TimeZone.getDefault().getID(), dev.getTimezone());
        Start.until(() -> cloud.devices(CloudStandIn.DEMO_EMAIL).size() > before, 30000);
        Start.until(() -> java.util.TimeZone.getDefault().getID().equals(
                cloud.devices(CloudStandIn.DEMO_EMAIL).get(before).optString("timezone")), 30000);
        assertEquals("DSP-W215", cloud.devices(CloudStandIn.DEMO_EMAIL).get(before).getString("nickname"));
    }

    private static MDDevice legacy(String did) {
        for (MDDevice d : MDManager.getInstance().getDeviceListCopy())
            if (did.equals(d.getDeviceID()) && d instanceof MDLegacyDevice)
                return d;
        return null;
    }
}
