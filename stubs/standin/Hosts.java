/*
 * Starts the stand-in hosts (not the real services) on 127.0.0.1 and points the app's host
 * settings at them: the vendor cloud's REST API, its error log and its forgot-password page, and
 * one IP camera per camera of the demo account with the cameras' signalling and relay servers;
 * Nest's OAuth and Firebase servers; Google's sign-in and APIs.
 */
package standin;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class Hosts {
    private static CloudStandIn sCloud;
    private static final Map<String, CameraStandIn> sCameras = new HashMap<>();
    private static final Map<String, HnapDeviceStandIn> sDevices = new HashMap<>();
    private static MonitorRelayStandIn sMonitorRelay;
    private static NestOAuthStandIn sNestOAuth;
    private static NestFirebaseStandIn sNestFirebase;
    private static GoogleApisStandIn sGoogleApis;
    private static RelayStandIn sCameraRelay;
    private static SignalingStandIn sSignaling;

    private Hosts() {
    }

    /** Starts the stand-ins once per JVM and sets the system properties the app reads. */
    public static synchronized void start() {
        if (sCloud != null) {
            // Each Robolectric sandbox (test config) has its own stand-ins; the JVM-wide settings
            // are pointed back at this sandbox's, for the app classes it loads from now on.
            applySettings(sCloud);
            return;
        }
        CloudStandIn cloud = new CloudStandIn();
        try {
            cloud.start();
            sCameraRelay = new RelayStandIn();
            sCameraRelay.start();
            sSignaling = new SignalingStandIn(sCameraRelay);
            sSignaling.start();
            startCameras(cloud);
            sMonitorRelay = new MonitorRelayStandIn(cloud);
            sMonitorRelay.start();
            HnapDeviceStandIn.useSslContext(sMonitorRelay.trustContext());
            startDevices(cloud, CloudStandIn.DEMO_EMAIL);
            startDevices(cloud, CloudStandIn.MIGRATION_EMAIL);
            sNestOAuth = new NestOAuthStandIn();
            sNestOAuth.start();
            sNestFirebase = new NestFirebaseStandIn(sNestOAuth);
            sNestFirebase.start();
            sGoogleApis = new GoogleApisStandIn();
            sGoogleApis.start();
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("stand-in hosts did not start", e);
        }
        applySettings(cloud);
        sCloud = cloud;
    }

    private static void applySettings(CloudStandIn cloud) {
        System.setProperty("mdcloud.api", cloud.baseUrl());
        System.setProperty("mdcloud.log", cloud.baseUrl());
        System.setProperty("mdcloud.forgot_password", cloud.forgotPasswordUrl());
        // Nest's sign-in site and API host (one OAuth stand-in), its Firebase server, Google APIs.
        System.setProperty("nest.home", sNestOAuth.baseUrl());
        System.setProperty("nest.api", sNestOAuth.baseUrl());
        System.setProperty("nest.firebase", sNestFirebase.baseUrl());
        System.setProperty("mdcloud.googleapis", sGoogleApis.baseUrl());
        // The live-update relay: the cloud names it, MDMonitor dials its port, the host trusts its
        // certificate (as a phone with the stand-in's certificate installed).
        cloud.setMobileRelayServer("https://127.0.0.1");
        System.setProperty("mdmonitor.relay_port", String.valueOf(sMonitorRelay.port()));
        // The cameras' HTTP relay (HttpTunnel): the signalling names 127.0.0.1, this is its port.
        System.setProperty("mydlink.relay.http_port", String.valueOf(sCameraRelay.httpPort()));
        javax.net.ssl.SSLContext.setDefault(sMonitorRelay.trustContext());
        // HttpsURLConnection keeps the first default factory of the JVM; a test sandbox started
        // later (other Robolectric config) has its own stand-ins and key, so it is set again.
        javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(sMonitorRelay.trustContext().getSocketFactory());
    }

    /**
     * Starts a camera stand-in for each demo camera of a model it knows and points the cloud's
     * entry at it: MAC without separators, mydlink private/public port = the stand-in's port.
     */
    private static void startCameras(CloudStandIn cloud) throws IOException, JSONException {
        for (JSONObject d : cloud.devices(CloudStandIn.DEMO_EMAIL)) {
            CameraStandIn.Kind kind = CameraStandIn.Kind.forModel(d.getString("model"));
            JSONObject mydlink = d.optJSONObject("mydlink");
            if (kind == null || mydlink == null)
                continue;
            String mac = d.getString("mac").replace(":", "");
            CameraStandIn cam = CameraStandIn.start(kind, mac, mydlink.getString("password"));
            String port = String.valueOf(cam.getPort());
            d.put("mac", mac);
            mydlink.put("private_ip", cam.getHost()).put("public_ip", cam.getHost());
            mydlink.put("private_port", port).put("public_port", port);
            // the signalling site knows the camera (relay tunnel to it when it is not reachable)
            mydlink.put("signal_addr", sSignaling.site());
            sSignaling.addCamera(mydlink.getString("mydlink_id"), mydlink.getString("auth_key"), cam.getHost(), cam.getPort());
            cloud.putDevice(CloudStandIn.DEMO_EMAIL, d);
            sCameras.put(d.getString("did"), cam);
        }
    }

    /**
     * Starts an HNAP device stand-in (PIN 123456) for each of the account's devices of a model it
     * knows (cameras aside) and lets the cloud's entry reach it through the relay's requestProxy.
     */
    private static void startDevices(CloudStandIn cloud, String email) throws IOException, JSONException {
        for (JSONObject d : cloud.devices(email)) {
            HnapDeviceStandIn.Kind kind = HnapDeviceStandIn.Kind.forModel(d.getString("model"));
            if (kind == null || d.has("mydlink"))
                continue;
            HnapDeviceStandIn dev = HnapDeviceStandIn.start(kind, "123456");
            cloud.putDevice(email, dev.adopt(email, d));
            sDevices.put(d.getString("did"), dev);
        }
    }

    /** The HNAP device stand-in behind a device's did, or null. */
    public static synchronized HnapDeviceStandIn device(String did) {
        return sDevices.get(did);
    }

    /** The camera stand-in behind a demo camera's did, or null. */
    public static synchronized CameraStandIn camera(String did) {
        return sCameras.get(did);
    }

    /** The live-update relay stand-in, or null before start(). */
    public static synchronized MonitorRelayStandIn monitorRelay() {
        return sMonitorRelay;
    }

    /** The Nest Firebase stand-in, or null before start(). */
    public static synchronized NestFirebaseStandIn nestFirebase() {
        return sNestFirebase;
    }

    /** The Google sign-in and APIs stand-in, or null before start(). */
    public static synchronized GoogleApisStandIn googleApis() {
        return sGoogleApis;
    }

    /** The cameras' signalling server stand-in, or null before start(). */
    public static synchronized SignalingStandIn signaling() {
        return sSignaling;
    }

    /** The cameras' relay server stand-in, or null before start(). */
    public static synchronized RelayStandIn cameraRelay() {
        return sCameraRelay;
    }

    /** The cloud stand-in, or null before start(). */
    public static synchronized CloudStandIn cloud() {
        return sCloud;
    }
}
