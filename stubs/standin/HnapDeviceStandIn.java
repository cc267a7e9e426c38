/*
 * Stand-in host for HNAP home devices (not a real device): one small SOAP 1.1 over HTTP server per
 * device on 127.0.0.1 that answers the actions the app's device code sends to /HNAP1/ (Login with
 * its challenge, signed calls, GetMultipleHNAPs, device settings, module capabilities, the module
 * properties of assets/properties.json, schedules, site survey, registration) and keeps what it is
 * set. A shared HTTPS listener stands for the cloud relay's requestProxy path into the devices, and
 * the legacy firmware CGIs (web_cgi.cgi, my_cgi.cgi) are answered too. A device can announce itself
 * by JmDNS (_dhnap._tcp) on the loopback interface, as LAN discovery finds it.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Document;

public final class HnapDeviceStandIn {
    static final String NS = "http://purenetworks.com/HNAP1/";
    private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String RELAY_PATH = "/ws/api/requestProxy/";
    private static final String LEGACY_LOGIN_OK = "<?xml version=\"1.0\"?><root><redirect_page>default</redirect_page></root>";
    private static final String LEGACY_LOGIN_FAIL = "<?xml version=\"1.0\"?><root><redirect_page>login_fail</redirect_page></root>";
    private static final String KEY_PASS = "standin";

    /** The device kinds; module ids and names follow the cloud stand-in's demo devices. */
    public enum Kind {
        PLUG("DSP-W215", "B1", "2.20"),
        PLUG_BASIC("DSP-W110", "A1", "1.10"),
        MOTION("DCH-S150", "A1", "1.22"),
        WATER("DCH-S160", "A1", "1.20"),
        SOUND("DCH-S165", "A1", "1.00"),
        SIREN("DCH-S220", "A1", "1.10"),
        /** Door/window sensor with a temperature module. */
        CONTACT("DCH-Z110", "A1", "1.00"),
        /** Smoke and CO detector. */
        SMOKE("DCH-Z310", "A1", "1.00"),
        /** Multi-sensor: motion, light, temperature. */
        TEMPERATURE("DCH-Z120", "A1", "1.00"),
        LOCK("Yale Door Lock", "A1", "1.00"),
        /** Z-Wave gateway; its paired devices are virtual modules. */
        GATEWAY("DCH-G020", "A1", "1.30"),
        /** CT-clamp energy meter. */
        METER("DCH-Z710", "A1", "1.00"),
        /** An IP camera's HNAP side, as the setup wizard reaches it (its video is CameraStandIn's). */
        CAMERA("DCS-8200LH", "A1", "1.00");

        public final String model;
        public final String hardware;
        public final String firmware;

        Kind(String model, String hardware, String firmware) {
            this.model = model;
            this.hardware = hardware;
            this.firmware = firmware;
        }

        /** The kind whose model starts the given model name, or null. */
        public static Kind forModel(String model) {
            for (Kind k : values()) {
                if (model != null && model.startsWith(k.model))
                    return k;
            }
            return null;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    private static SSLContext sSsl;
    private static HttpsServer sRelay;
    private static final Map<String, HnapDeviceStandIn> sByDid = new ConcurrentHashMap<>();

    private final Kind kind;
    private String pin;
    private String model;
    private String hardware;
    private String firmware;
    private String mac;
    private String did;
    private final String footprint;
    private final String relayToken;
    private String deviceName;
    private String timezone;
    private String tzIndex = "";
    private String locale = "en-US";
    private int nodeVersion = 130;
    private final Set<String> refused = new HashSet<>();
    private boolean registered;
    private String account = "";
    private String apSsid;
    private String apKey;
    private String wifiKey;
    private boolean extAp;
    private long wpsUntil = -1;
    private String weaveStatus = "error";
    private long weaveUntil;
    private int firmwareUploads;
    private boolean cgiLoggedIn;
    private String pairModel = "DCH-Z110";
    private boolean excluding;
    private boolean regInfoError;

    private List<Module> modules = new ArrayList<>();
    private final List<Vm> vms = new ArrayList<>();
    private final List<Node> basicSchedules = new ArrayList<>();
    private final List<Node> advancedSchedules = new ArrayList<>();
    private final Map<Integer, String> moduleSchedules = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();

    private HttpServer server;
    private ExecutorService executor;
    private JmDNS mdns;
    private ServiceInfo announced;
    private int announcements;

    private static final class Session {
        String challenge;
        String publicKey;
        String privateKey;
        boolean loggedIn;
    }

    /** A device module: its answers by HNAP name, the names it takes Set for, its logs. */
    static final class Module {
        int id;
        String nickName;
        String cat;
        String type;
        String subType;
        boolean builtIn = true;
        String connType = "WiFi";
        final Map<String, Node> values = new LinkedHashMap<>();
        final Set<String> settable = new HashSet<>();
        final Map<String, List<Node>> logs = new LinkedHashMap<>();
        final List<String> extra = new ArrayList<>();
        String[] events = {};
        String[] actions = {};
        double watts;
        Node[] userCodes;
        long soundingUntil;
        long lastCodeStamp;

        Module(int id, String nickName, String cat, String type, String subType) {
            this.id = id;
            this.nickName = nickName;
            this.cat = cat;
            this.type = type;
            this.subType = subType;
        }

        Module value(String hnap, boolean settable, Object... fields) {
            Node n = new Node(hnap);
            for (int i = 0; i < fields.length; i += 2) {
                Object v = fields[i + 1];
                n.add(v instanceof Node ? ((Node) v).named((String) fields[i]) : new Node((String) fields[i], v));
            }
            values.put(hnap, n);
            if (settable)
                this.settable.add(hnap);
            return this;
        }

        Node node(String hnap) {
            return values.get(hnap);
        }

        /** Get, Set and Clean actions in the order the module was built. */
        List<String> soapActions() {
            List<String> list = new ArrayList<>();
            for (String hnap : values.keySet()) {
                list.add("Get" + hnap);
                if (settable.contains(hnap))
                    list.add("Set" + hnap);
            }
            for (String hnap : logs.keySet()) {
                list.add("Get" + hnap);
                list.add("Clean" + hnap);
            }
            list.addAll(extra);
            return list;
        }
    }

    /** A Z-Wave device paired to the gateway. */
    static final class Vm {
        int id;
        String nickName;
        String model;
        String wakeUp = "3600";
        final List<Integer> moduleIds = new ArrayList<>();
    }

    /** A plain XML element: text or children. */
    static final class Node {
        String name;
        String text;
        final List<Node> kids = new ArrayList<>();

        Node(String name) {
            this(name, "");
        }

        Node(String name, Object text) {
            this.name = name;
            this.text = text == null ? "" : String.valueOf(text);
        }

        Node add(Node n) {
            kids.add(n);
            return this;
        }

        Node add(String name, Object text) {
            return add(new Node(name, text));
        }

        Node named(String name) {
            this.name = name;
            return this;
        }

        Node child(String name) {
            for (Node k : kids) {
                if (k.name.equals(name))
                    return k;
            }
            return null;
        }

        List<Node> all(String name) {
            List<Node> list = new ArrayList<>();
            for (Node k : kids) {
                if (k.name.equals(name))
                    list.add(k);
            }
            return list;
        }

        /** The text of a child, or null when there is none. */
        String text(String name) {
            Node k = child(name);
            return k == null ? null : k.text;
        }

        void set(String name, Object value) {
            Node k = child(name);
            if (k == null)
                add(name, value);
            else
                k.text = String.valueOf(value);
        }

        Node copy() {
            Node n = new Node(name, text);
            for (Node k : kids)
                n.kids.add(k.copy());
            return n;
        }

        void write(StringBuilder sb) {
            sb.append('<').append(name).append('>');
            if (kids.isEmpty()) {
                escape(sb, text);
            } else {
                for (Node k : kids)
                    k.write(sb);
            }
            sb.append("</").append(name).append('>');
        }

        /** The value lists of this stand-in: <Name><int>1</int><int>2</int></Name>. */
        static Node ints(String name, Iterable<Integer> values) {
            Node n = new Node(name);
            for (Integer v : values)
                n.add("int", v);
            return n;
        }
    }

    private HnapDeviceStandIn(Kind kind, String pin) {
        this.kind = kind;
        this.pin = pin;
        this.model = kind.model;
        this.hardware = kind.hardware;
        this.firmware = kind.firmware;
        this.mac = String.format("02:00:00:%02X:%02X:%02X", RANDOM.nextInt(256), RANDOM.nextInt(256), RANDOM.nextInt(256));
        this.did = hex(8);
        this.footprint = hex(16);
        this.relayToken = "tt=" + hex(8);
    }

    /** Starts a set-up device: registered to the cloud, on the home Wi-Fi, with its demo state. */
    public static HnapDeviceStandIn start(Kind kind, String pin) throws IOException {
        HnapDeviceStandIn d = new HnapDeviceStandIn(kind, pin);
        synchronized (d) {
            d.factoryState(true);
            d.registered = true;
            d.apSsid = "HomeNet";
            d.apKey = "home-wifi-key";
        }
        d.listen(0);
        return d;
    }

    /** Starts a device in its factory state, as the setup wizard finds it. */
    public static HnapDeviceStandIn startUnconfigured(Kind kind, String pin) throws IOException {
        return startUnconfigured(kind, pin, 0);
    }

    /**
     * The same on a given port (0 = any): the legacy firmware upload of the migration dials port
     * 80 of the discovered address.
     */
    public static HnapDeviceStandIn startUnconfigured(Kind kind, String pin, int port) throws IOException {
        HnapDeviceStandIn d = new HnapDeviceStandIn(kind, pin);
        synchronized (d) {
            d.factoryState(false);
        }
        d.listen(port);
        return d;
    }

    private void listen(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "hnap-standin-" + model);
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/HNAP1", ex -> handle(ex, false));
        server.createContext("/web_cgi.cgi", this::webCgi);
        server.createContext("/my_cgi.cgi", this::myCgi);
        server.start();
        sByDid.put(did, this);
    }

    public synchronized void stop() {
        sByDid.remove(did);
        if (mdns != null) {
            try {
                mdns.close();
            } catch (IOException e) {
                // closing only
            }
            mdns = null;
        }
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /* -------------------- what other stand-ins and tests use -------------------- */

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getHost() {
        return "127.0.0.1";
    }

    /** The HNAP URL a local device is reached at (MDNode.getHnapUrl without the user info). */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/HNAP1/";
    }

    public Kind getKind() {
        return kind;
    }

    public synchronized String getPin() {
        return pin;
    }

    public synchronized String getModel() {
        return model;
    }

    public synchronized String getMac() {
        return mac;
    }

    public synchronized String getDid() {
        return did;
    }

    public synchronized String getFootprint() {
        return footprint;
    }

    public synchronized String getDeviceName() {
        return deviceName;
    }

    public synchronized String getTimezone() {
        return timezone;
    }

    public synchronized boolean isRegistered() {
        return registered;
    }

    /** The account SetDCHReg / SetmydlinkReg bound the device to. */
    public synchronized String getAccount() {
        return account;
    }

    /** The router network SetAPClientSettings joined, or null. */
    public synchronized String getApClientSsid() {
        return apSsid;
    }

    public synchronized String getApClientKey() {
        return apKey;
    }

    /** The device's own Wi-Fi key (WIFIPassword in device info). */
    public synchronized String getWifiKey() {
        return wifiKey;
    }

    public synchronized int getFirmwareUploads() {
        return firmwareUploads;
    }

    public synchronized List<Integer> getVirtualModuleIds() {
        List<Integer> ids = new ArrayList<>();
        for (Vm vm : vms)
            ids.add(vm.id);
        return ids;
    }

    /** Whether a SetZWaveUnPair for VirtualModuleID 0 has put the gateway into exclusion mode. */
    public synchronized boolean isExcluding() {
        return excluding;
    }

    /** While set, GetDCHRegInfo answers ERROR (the device has no registration data for the cloud). */
    public synchronized void setRegInfoError(boolean error) {
        regInfoError = error;
    }

    /** WPS pressed on the router, then on the device: it joins the home network HomeNet. */
    public synchronized void pressWps() {
        join("HomeNet", "home-wifi-key");
        reannounce();
    }

    /**
     * WPS pressed on the device while the extender's temporary AP is on and its WPS open
     * (SetTempExtAP, SetTriggerExtWPS): it joins that AP, which hands it the extender's home
     * network, and the extender's WPS ends in success. False (nothing joined) otherwise.
     */
    public boolean pressWps(HnapDeviceStandIn extender) {
        String ssid, key;
        synchronized (extender) {
            if (!extender.extAp || System.currentTimeMillis() >= extender.wpsUntil)
                return false;
            extender.wpsUntil = System.currentTimeMillis();
            ssid = extender.apSsid;
            key = extender.apKey;
        }
        synchronized (this) {
            join(ssid, key);
            reannounce();
        }
        return true;
    }

    /** The model the next SetZWavePair adds (DCH-Z110 door sensor or DCH-Z510 siren); null = none in range. */
    public synchronized void setPairModel(String model) {
        this.pairModel = model;
    }

    /** The mDNS "version" field: below 121 a legacy device, 200 the W215 A1 plug. */
    public synchronized void setNodeVersion(int version) {
        this.nodeVersion = version;
    }

    public synchronized void setFirmware(String version) {
        this.firmware = version;
    }

    /** The next call of that SOAP action is answered ERROR (a device refusing it once). */
    public synchronized void refuse(String action) {
        refused.add(action);
    }

    /** A field of a module answer, e.g. value(1, "SocketOPStatus", "OPStatus"); null if none. */
    public synchronized String value(int moduleId, String hnap, String field) {
        Module m = module(moduleId);
        Node n = m == null ? null : m.node(hnap);
        if (n == null)
            return null;
        refresh(m, hnap);
        Node f = find(n, field);
        return f == null ? null : f.text;
    }

    /** The kept schedules: basic then advanced entries as XML, then the module selections {id=name}. */
    public synchronized String schedules() {
        StringBuilder sb = new StringBuilder();
        for (Node s : basicSchedules)
            s.write(sb);
        for (Node s : advancedSchedules)
            s.write(sb);
        return sb.append(moduleSchedules).toString();
    }

    /** Changes a field of a module answer, as the device itself would (a sensor reading). */
    public synchronized void setValue(int moduleId, String hnap, String field, String value) {
        Node f = find(module(moduleId).node(hnap), field);
        f.text = value;
    }

    /** The entries of a module log (e.g. "MotionDetectorLogs"), newest first, as field maps. */
    public synchronized List<Map<String, String>> logs(int moduleId, String hnap) {
        List<Map<String, String>> list = new ArrayList<>();
        for (Node e : module(moduleId).logs.get(hnap)) {
            Map<String, String> m = new LinkedHashMap<>();
            for (Node k : e.kids)
                m.put(k.name, k.text);
            list.add(m);
        }
        return list;
    }

    /**
     * A detection by the module now: a new log entry (motion, water, sound, smoke), or for a
     * contact sensor the door opening or closing.
     */
    public synchronized void detect(int moduleId) {
        Module m = module(moduleId);
        long now = System.currentTimeMillis() / 1000;
        for (String hnap : m.logs.keySet()) {
            Node entry = logEntry(hnap, now);
            if (hnap.equals("ContactSensorLogs")) {
                Node state = m.node("ContactSensorState").child("ContactState");
                state.text = String.valueOf(!Boolean.parseBoolean(state.text));
                entry.add("ContactState", state.text);
            } else if (hnap.equals("WaterDetectorLogs")) {
                entry.add("IsWater", "true");
            } else if (hnap.equals("SoundDetectorLogs")) {
                entry.add("Type", "Threshold");
            } else if (hnap.equals("SmartLockLogs")) {
                entry.add("LockAction", "2").add("LockActionWhom", "");
            }
            m.logs.get(hnap).add(0, entry);
        }
    }

    /**
     * The discovery record (mDNS TXT fields plus address and port) in MDNode's JSON form. A device
     * that is bound reports dcs "Gervais" and mydlinkr "true", a new one dcs "24601".
     */
    public synchronized JSONObject nodeJson() {
        try {
            JSONObject o = new JSONObject();
            o.put("address", getHost());
            o.put("port", getPort());
            for (Map.Entry<String, String> e : txt().entrySet())
                o.put(e.getKey(), e.getValue());
            return o;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The _dhnap._tcp service a JmDNS instance can register for this device. */
    public synchronized ServiceInfo serviceInfo() {
        return ServiceInfo.create("_dhnap._tcp.local.", model + "-" + mac.replace(":", "").substring(8), getPort(), 0, 0, txt());
    }

    /**
     * Announces the _dhnap._tcp service by JmDNS on the loopback interface (own host name, so
     * several devices and hosts can announce at once). A state change its TXT record shows makes it
     * announce anew from a new JmDNS, as a device does on joining a network (JmDNS's setText on a
     * registered service can leave it unanswered).
     */
    public synchronized void announce() throws IOException {
        if (mdns == null && server != null) {
            mdns = JmDNS.create(InetAddress.getByName(getHost()), "standin-" + mac.replace(":", "").toLowerCase(Locale.ROOT) + "-" + (++announcements));
            announced = serviceInfo();
            mdns.registerService(announced);
        }
    }

    private void reannounce() {
        final JmDNS old;
        synchronized (this) {
            if (announced == null || txt().equals(txtOf(announced)))
                return;
            old = mdns;
            mdns = null;
            announced = null;
        }
        new Thread(() -> {
            try {
                old.close();
                announce();
            } catch (IOException e) {
                // announcing only
            }
        }, "standin-mdns").start();
    }

    private static Map<String, String> txtOf(ServiceInfo info) {
        Map<String, String> t = new LinkedHashMap<>();
        for (java.util.Enumeration<String> e = info.getPropertyNames(); e.hasMoreElements(); ) {
            String name = e.nextElement();
            t.put(name, info.getPropertyString(name));
        }
        return t;
    }

    private Map<String, String> txt() {
        Map<String, String> t = new LinkedHashMap<>();
        t.put("mac", mac);
        t.put("model_number", model);
        t.put("hardware_ver", hardware);
        t.put("version", String.valueOf(nodeVersion));
        // On its own Wi-Fi a new device says 24601, on the home network (not bound yet) Sinker.
        t.put("dcs", registered ? "Gervais" : apSsid != null ? "Sinker" : "24601");
        t.put("mydlinkr", registered ? "true" : "false");
        t.put("weaver", "false");
        return t;
    }

    /**
     * Takes the identity of a cloud device entry (MDCloudDevice's JSON: did, mac, nickname,
     * firmware, hardware version, time zone, module and virtual module names) and returns a copy
     * whose relay reaches this device through the requestProxy listener and whose module_info and
     * virtual_module list this device's modules (paired Z-Wave modules are not built in); the
     * device is bound to the account email.
     */
    synchronized JSONObject adopt(String email, JSONObject cloudDevice) throws JSONException {
        account = email;
        sByDid.remove(did);
        did = cloudDevice.getString("did");
        sByDid.put(did, this);
        mac = cloudDevice.optString("mac", mac);
        deviceName = cloudDevice.optString("nickname", deviceName);
        hardware = cloudDevice.optString("hardware_version", hardware);
        timezone = cloudDevice.optString("timezone", timezone);
        JSONObject fw = cloudDevice.optJSONObject("firmware");
        if (fw != null)
            firmware = fw.optString("version", firmware);
        JSONArray moduleList = cloudDevice.optJSONArray("module_info");
        for (int i = 0; moduleList != null && i < moduleList.length(); i++) {
            Module m = module(moduleList.getJSONObject(i).optInt("module_id"));
            if (m != null)
                m.nickName = moduleList.getJSONObject(i).optString("nickname", m.nickName);
        }
        Map<Integer, JSONObject> cloudVms = new HashMap<>();
        JSONArray vmList = cloudDevice.optJSONArray("virtual_module");
        for (int i = 0; vmList != null && i < vmList.length(); i++) {
            JSONObject cloudVm = vmList.getJSONObject(i);
            cloudVms.put(cloudVm.optInt("vm_id"), cloudVm);
            Vm vm = vm(cloudVm.optInt("vm_id"));
            if (vm != null)
                vm.nickName = cloudVm.optString("vm_nickname", vm.nickName);
        }
        JSONObject copy = new JSONObject(cloudDevice.toString());
        JSONObject own = cloudDeviceJson();
        copy.put("relay", own.get("relay"));
        copy.put("module_info", own.get("module_info"));
        JSONArray ownVms = own.getJSONArray("virtual_module");
        for (int i = 0; i < ownVms.length(); i++) {
            JSONObject cloudVm = cloudVms.get(ownVms.getJSONObject(i).getInt("vm_id"));
            if (cloudVm != null)
                ownVms.put(i, new JSONObject(cloudVm.toString()).put("module_id", ownVms.getJSONObject(i).get("module_id")));
        }
        copy.put("virtual_module", ownVms);
        return copy;
    }

    /** This device as the cloud lists it (MDCloudDevice's JSON), for a device waiting to be bound. */
    private synchronized JSONObject cloudDeviceJson() throws JSONException {
        JSONObject d = new JSONObject();
        d.put("did", did);
        d.put("mac", mac);
        d.put("model", model);
        d.put("nickname", deviceName);
        d.put("hardware_version", hardware);
        d.put("timezone", timezone == null ? "" : timezone);
        d.put("online", 1);
        d.put("color", "Gray");
        d.put("image", new JSONObject().put("type", 1).put("value", ""));
        d.put("firmware", new JSONObject().put("version", firmware).put("uptodate", 0).put("upgrade_status", 0));
        d.put("relay", new JSONObject().put("server", relayHost()).put("p", relayToken));
        JSONArray ms = new JSONArray();
        for (Module m : modules) {
            ms.put(new JSONObject().put("module_id", m.id).put("nickname", m.nickName).put("cat", m.cat)
                    .put("type", m.type).put("subtype", m.subType).put("isbuiltin", m.builtIn ? 1 : 0));
        }
        d.put("module_info", ms);
        JSONArray vs = new JSONArray();
        for (Vm vm : vms) {
            JSONArray ids = new JSONArray();
            for (int id : vm.moduleIds)
                ids.put(id);
            vs.put(new JSONObject().put("vm_id", vm.id).put("vm_nickname", vm.nickName).put("model", vm.model)
                    .put("hardware_version", "A1").put("online", 1).put("color", "Gray")
                    .put("image", new JSONObject().put("type", 1).put("value", ""))
                    .put("firmware", new JSONObject().put("version", "1.00").put("uptodate", 0).put("upgrade_status", 0))
                    .put("module_id", ids));
        }
        d.put("virtual_module", vs);
        if (kind == Kind.CAMERA) {
            d.put("mydlink", new JSONObject().put("mydlink_id", "").put("password", pin).put("public_ip", getHost())
                    .put("public_port", "80").put("private_ip", getHost()).put("private_port", "80").put("signal_addr", getHost()));
        }
        return d;
    }

    /** Joins a network; a device not bound yet then reports in to the cloud, which waits for its bind. */
    private synchronized void join(String ssid, String key) {
        apSsid = ssid;
        apKey = key;
        if (registered)
            return;
        try {
            Hosts.cloud().registerDevice(cloudDeviceJson());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /* -------------------- the relay (requestProxy) -------------------- */

    /**
     * The key (and trust) the relay listener serves with, e.g. the one the host already trusts for
     * its other stand-ins; to be given before the listener starts.
     */
    public static synchronized void useSslContext(SSLContext context) {
        if (sRelay == null)
            sSsl = context;
    }

    /**
     * Key and trust material of the relay listener: unless useSslContext gave one, a self-signed
     * certificate for IP 127.0.0.1, made once per JVM with the JDK's keytool. A client that should
     * reach the relay uses this context's socket factory (it trusts that certificate).
     */
    public static synchronized SSLContext sslContext() {
        if (sSsl == null) {
            try {
                File file = File.createTempFile("hnap-standin", ".p12");
                file.delete();
                Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                        "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                        "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
                        "-keystore", file.getPath(), "-storetype", "PKCS12",
                        "-storepass", KEY_PASS, "-keypass", KEY_PASS).redirectErrorStream(true).start();
                readAll(p.getInputStream());
                p.waitFor();
                KeyStore store = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(file)) {
                    store.load(in, KEY_PASS.toCharArray());
                }
                file.delete();
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(store, KEY_PASS.toCharArray());
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(store);
                SSLContext ctx = SSLContext.getInstance("TLS");
                ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
                sSsl = ctx;
            } catch (IOException | InterruptedException | GeneralSecurityException e) {
                throw new IllegalStateException("no certificate for the HNAP relay stand-in", e);
            }
        }
        return sSsl;
    }

    /**
     * "127.0.0.1:port" of the HTTPS listener that stands for the cloud relay: it answers
     * /ws/api/requestProxy/127.0.0.1:8080/HNAP1?did=<did>&... for the device of that did, the way
     * the relay reaches a device from inside (no login needed).
     */
    public static synchronized String relayHost() {
        if (sRelay == null) {
            try {
                HttpsServer relay = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
                relay.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
                relay.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "hnap-relay-standin");
                    t.setDaemon(true);
                    return t;
                }));
                relay.createContext(RELAY_PATH, HnapDeviceStandIn::relay);
                relay.start();
                sRelay = relay;
            } catch (IOException e) {
                throw new IllegalStateException("relay stand-in did not start", e);
            }
        }
        return "127.0.0.1:" + sRelay.getAddress().getPort();
    }

    private static void relay(HttpExchange ex) throws IOException {
        String did = query(ex.getRequestURI().getRawQuery()).get("did");
        HnapDeviceStandIn device = did == null ? null : sByDid.get(did);
        if (device == null) {
            readAll(ex.getRequestBody());
            send(ex, 404, "text/plain", "device not connected".getBytes(StandardCharsets.UTF_8));
            return;
        }
        device.handle(ex, true);
    }

    /* -------------------- HNAP -------------------- */

    private void handle(HttpExchange ex, boolean fromRelay) throws IOException {
        try {
            byte[] body = readAll(ex.getRequestBody());
            if (!ex.getRequestMethod().equals("POST")) {
                send(ex, 405, "text/plain", new byte[0]);
                return;
            }
            Node request;
            try {
                request = parse(body);
            } catch (Exception e) {
                send(ex, 400, "text/plain", ("bad SOAP envelope: " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
                return;
            }
            Node answer;
            synchronized (this) {
                if (request.name.equals("Login")) {
                    answer = login(request, ex.getRequestHeaders().getFirst("Cookie"));
                } else if (!fromRelay && !authorized(ex, request.name)) {
                    answer = null;
                } else {
                    answer = dispatch(request);
                }
            }
            reannounce();
            if (answer == null) {
                send(ex, 401, "text/plain", "unauthorized".getBytes(StandardCharsets.UTF_8));
                return;
            }
            StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
            sb.append("<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"")
                    .append(" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"").append(SOAP_NS).append("\">")
                    .append("<soap:Body>");
            sb.append('<').append(answer.name).append(" xmlns=\"").append(NS).append("\">");
            for (Node k : answer.kids)
                k.write(sb);
            sb.append("</").append(answer.name).append('>');
            sb.append("</soap:Body></soap:Envelope>");
            send(ex, 200, "text/xml; charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The first element inside the SOAP Body, by local names. */
    private static Node parse(byte[] body) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(body));
        Element soapBody = firstElement(doc.getDocumentElement(), "Body");
        Element action = soapBody == null ? null : firstElement(soapBody, null);
        if (action == null)
            throw new IllegalArgumentException("no action in the Body");
        return toNode(action);
    }

    private static Element firstElement(Element parent, String localName) {
        for (org.w3c.dom.Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (localName == null || localName.equals(n.getLocalName())))
                return (Element) n;
        }
        return null;
    }

    private static Node toNode(Element e) {
        Node n = new Node(e.getLocalName() != null ? e.getLocalName() : e.getNodeName());
        StringBuilder text = new StringBuilder();
        for (org.w3c.dom.Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c instanceof Element)
                n.kids.add(toNode((Element) c));
            else if (c.getNodeType() == org.w3c.dom.Node.TEXT_NODE || c.getNodeType() == org.w3c.dom.Node.CDATA_SECTION_NODE)
                text.append(c.getNodeValue());
        }
        n.text = n.kids.isEmpty() ? text.toString() : "";
        return n;
    }

    /**
     * Login "request" hands out a challenge, cookie and public key; Login "login" checks the
     * password the app's MDAuth derives from them and the PIN.
     */
    private Node login(Node req, String cookieHeader) {
        Node res = new Node("LoginResponse");
        if ("request".equals(req.text("Action"))) {
            Session s = new Session();
            s.challenge = hex(10).toUpperCase(Locale.US);
            s.publicKey = hex(10).toUpperCase(Locale.US);
            s.privateKey = hmac(s.publicKey + pin, s.challenge);
            String cookie = hex(5);
            sessions.put(cookie, s);
            res.add("LoginResult", "OK").add("Challenge", s.challenge).add("Cookie", cookie).add("PublicKey", s.publicKey);
            return res;
        }
        Session s = sessions.get(cookie(cookieHeader));
        String user = req.text("Username");
        boolean ok = s != null && "login".equals(req.text("Action")) && user != null && user.equalsIgnoreCase("admin")
                && hmac(s.privateKey, s.challenge).equalsIgnoreCase(String.valueOf(req.text("LoginPassword")));
        if (s != null)
            s.loggedIn = ok;
        res.add("LoginResult", ok ? "success" : "failed");
        return res;
    }

    /** HNAP_AUTH "<HMAC-MD5(private key, ts + quoted SOAP action)> <ts>" of a logged-in session. */
    private boolean authorized(HttpExchange ex, String action) {
        Session s = sessions.get(cookie(ex.getRequestHeaders().getFirst("Cookie")));
        String auth = ex.getRequestHeaders().getFirst("HNAP_AUTH");
        if (s == null || !s.loggedIn || auth == null)
            return false;
        String[] parts = auth.trim().split(" ");
        if (parts.length != 2)
            return false;
        String soapAction = ex.getRequestHeaders().getFirst("SOAPACTION");
        if (soapAction == null)
            soapAction = "\"" + NS + action + "\"";
        return parts[0].equalsIgnoreCase(hmac(s.privateKey, parts[1] + soapAction));
    }

    private static String cookie(String header) {
        if (header == null)
            return null;
        for (String c : header.split(";")) {
            c = c.trim();
            if (c.startsWith("uid="))
                return c.substring(4);
        }
        return null;
    }

    private Node dispatch(Node req) {
        Node res = new Node(req.name + "Response");
        String result;
        try {
            result = refused.remove(req.name) ? "ERROR" : act(req, res);
        } catch (RuntimeException e) {
            result = "ERROR";
            res.kids.clear();
        }
        res.kids.add(0, new Node(req.name + "Result", result));
        return res;
    }

    private String act(Node req, Node res) {
        switch (req.name) {
            case "GetMultipleHNAPs":
                for (Node nested : req.kids)
                    res.add(dispatch(nested));
                return "OK";
            case "GetDeviceSettings":
                return deviceSettings(res);
            case "SetDeviceSettings":
                if (req.text("DeviceName") != null)
                    deviceName = req.text("DeviceName");
                return "OK";
            case "GetDeviceSettings2":
                res.add("Username", "Admin").add("TimeZone", tzIndex).add("TZLocation", timezone == null ? "" : timezone)
                        .add("AutoAdjustDST", "true").add("Locale", locale).add("SSL", "false");
                return "OK";
            case "SetDeviceSettings2":
                if (req.text("TZLocation") != null)
                    timezone = req.text("TZLocation");
                if (req.text("TimeZone") != null)
                    tzIndex = req.text("TimeZone");
                if (req.text("Locale") != null)
                    locale = req.text("Locale");
                return "OK";
            case "SetTimeSettings":
                if (req.text("TimeZone") != null)
                    timezone = req.text("TimeZone");
                return "OK";
            case "GetModuleSOAPActions":
                return moduleSoapActions(res);
            case "GetModuleProfile":
                return moduleProfile(res);
            case "GetVirtualModule":
                return virtualModules(req, res);
            case "SetVirtualModule": {
                Vm vm = vm(Integer.parseInt(req.text("VirtualModuleID")));
                if (vm == null)
                    return "ERROR";
                if (req.text("NickName") != null)
                    vm.nickName = req.text("NickName");
                if (req.text("WakeUpInterval") != null && !req.text("WakeUpInterval").isEmpty())
                    vm.wakeUp = req.text("WakeUpInterval");
                return "OK";
            }
            case "GetActionSupport":
                return supportList(res, false);
            case "GetEventSupport":
                return supportList(res, true);
            case "SetFactoryDefault":
                if (!account.isEmpty())
                    Hosts.cloud().removeDevice(account, did);
                factoryState(false);
                sessions.clear();
                return "REBOOT";
            case "SetZWavePair":
                return kind == Kind.GATEWAY ? pair() : "ERROR";
            case "SetZWaveUnPair":
                // VirtualModuleID 0 puts the gateway into exclusion mode; a paired id is removed.
                if (kind != Kind.GATEWAY)
                    return "ERROR";
                for (Integer id : ints(req.child("VirtualModuleID"))) {
                    excluding |= id == 0;
                    unpair(id);
                }
                return "OK";
            case "ResetZWave":
                if (kind != Kind.GATEWAY)
                    return "ERROR";
                for (Integer id : getVirtualModuleIds())
                    unpair(id);
                return "OK";
            case "GetWLanRadios":
                res.add(new Node("RadioInfoList").add(new Node("RadioInfo").add("RadioID", "RADIO_2.4GHz")
                        .add("Frequency", "2.4").add("Channel", "6")));
                return "OK";
            case "GetWLanRadioSecurity":
                res.add("Enabled", "true").add("Type", "WPA2-PSK").add("Encryption", "AES").add("KeyRenewal", "3600")
                        .add("RadiusIP1", "").add("RadiusPort1", "0").add("Key", wifiKey);
                return "OK";
            case "SetWLanRadioSecurity":
                if (!"RADIO_2.4GHz".equals(req.text("RadioID")) || req.text("Key") == null || req.text("Key").length() < 8)
                    return "ERROR";
                wifiKey = req.text("Key");
                return "OK";
            case "GetBasicScheduleSettings":
                if (!basicSchedules.isEmpty()) {
                    Node list = new Node("BasicScheduleList");
                    for (Node s : basicSchedules)
                        list.add(s.copy());
                    res.add(list);
                }
                return "OK";
            case "SetBasicScheduleSettings": {
                Node list = req.child("BasicScheduleList");
                if (list == null)
                    return "ERROR";
                basicSchedules.clear();
                for (Node s : list.kids) {
                    if (s.text("ScheduleName") != null && !s.text("ScheduleName").isEmpty())
                        basicSchedules.add(s.copy().named("BasicSchedule"));
                }
                return "OK";
            }
            case "GetModuleSchedule": {
                Node list = new Node("ModuleScheduleList");
                for (Module m : modules) {
                    String name = moduleSchedules.get(m.id);
                    list.add(new Node("ModuleSchedule").add("ModuleID", m.id).add("ScheduleName", name == null ? "" : name)
                            .add("ScheduleType", name == null ? "false" : "true"));
                }
                if (!list.kids.isEmpty())
                    res.add(list);
                return "OK";
            }
            case "SetModuleSchedule": {
                Node list = req.child("ModuleScheduleList");
                if (list == null)
                    return "ERROR";
                for (Node s : list.kids) {
                    Module m = module(Integer.parseInt(s.text("ModuleID")));
                    if (m == null)
                        return "ERROR";
                    String name = s.text("ScheduleName");
                    if (name == null || name.isEmpty())
                        moduleSchedules.remove(m.id);
                    else
                        moduleSchedules.put(m.id, name);
                }
                return "OK";
            }
            case "GetScheduleSettings":
                for (Node s : advancedSchedules)
                    res.add(s.copy());
                return "OK";
            case "SetScheduleSettings":
                advancedSchedules.clear();
                for (Node s : req.all("ScheduleInfoLists")) {
                    if (s.text("ScheduleName") != null && !s.text("ScheduleName").isEmpty())
                        advancedSchedules.add(s.copy());
                }
                return "OK";
            case "GetDCHRegInfo":
                if (regInfoError)
                    return "ERROR";
                res.add("Footprint", footprint).add("Did", did).add("Registered", registered);
                return "OK";
            case "SetDCHReg":
            case "SetmydlinkReg":
                account = req.text("Account") == null ? "" : req.text("Account");
                registered = true;
                return "OK";
            case "SetDCHUnregistration":
                registered = false;
                account = "";
                return "OK";
            case "GetmydlinkRegInfo":
                res.add("Registered", registered).add("Account", account).add("Footprint", footprint)
                        .add("mydlinknumber", String.valueOf(30000000 + (footprint.hashCode() & 0xfffff)));
                return "OK";
            case "GetTempExtAP":
                res.add("Enabled", extAp);
                return "OK";
            case "SetTempExtAP":
                extAp = "true".equals(req.text("Enabled"));
                return "OK";
            case "SetTriggerExtWPS":
                // Open for WaitTime, or until a device joins the temporary AP by it (pressWps(extender)).
                wpsUntil = System.currentTimeMillis() + 120000;
                res.add("WaitTime", "120");
                return "OK";
            case "GetExtWPSStatus":
                res.add("Status", wpsUntil < 0 ? "ERROR" : System.currentTimeMillis() < wpsUntil ? "WPS_IN_PROGRESS" : "WPS_SUCCESS");
                return "OK";
            case "GetSiteSurvey":
                res.add(siteSurvey());
                return "OK";
            case "SetAPClientSettings":
                return apClient(req);
            case "SetWeaveReg":
                if (req.text("ticketId") == null || req.text("ticketId").isEmpty())
                    return "ERROR";
                weaveStatus = "success";
                weaveUntil = System.currentTimeMillis() + 2000;
                return "OK";
            case "GetWeaveReg":
                res.add("status", weaveStatus.equals("success") && System.currentTimeMillis() < weaveUntil ? "inProgress" : weaveStatus);
                return "OK";
            case "GetSocketSettings":
            case "SetSocketSettings":
                return socketSettings(req, res);
            case "GetFirmwareValidation":
                res.add("IsValid", firmwareUploads > 0).add("CountDown", "60");
                return "OK";
        }
        return moduleAction(req, res);
    }

    private String deviceSettings(Node res) {
        res.add("Type", kind == Kind.GATEWAY ? "Gateway" : "Sensor").add("DeviceName", deviceName)
                .add("VendorName", "Home Devices").add("ModelDescription", model).add("ModelName", model)
                .add("DeviceMacId", mac).add("FirmwareVersion", firmware).add("FirmwareRegion", "Default")
                .add("LastFirmwareVersion", firmware).add("HardwareVersion", hardware).add("HNAPVersion", "1.0")
                .add("PresentationURL", "/").add("CAPTCHA", "false");
        Node types = new Node("ModuleTypes");
        for (Module m : modules)
            types.add("string", m.type);
        res.add(types);
        Node actions = new Node("SOAPActions");
        for (String a : deviceActions())
            actions.add("string", NS + a);
        res.add(actions);
        return "OK";
    }

    private List<String> deviceActions() {
        List<String> list = new ArrayList<>();
        String[] common = {"Login", "GetMultipleHNAPs", "GetDeviceSettings", "SetDeviceSettings", "GetDeviceSettings2",
                "SetDeviceSettings2", "GetModuleSOAPActions", "GetModuleProfile", "GetActionSupport", "GetEventSupport",
                "SetFactoryDefault", "GetWLanRadios", "GetWLanRadioSecurity", "SetWLanRadioSecurity",
                "GetBasicScheduleSettings", "SetBasicScheduleSettings", "GetModuleSchedule", "SetModuleSchedule",
                "GetScheduleSettings", "SetScheduleSettings", "GetDCHRegInfo", "SetDCHReg", "SetDCHUnregistration",
                "GetTempExtAP", "SetTempExtAP", "GetExtWPSStatus", "SetTriggerExtWPS", "GetSiteSurvey",
                "SetAPClientSettings", "GetWeaveReg", "SetWeaveReg"};
        for (String a : common)
            list.add(a);
        if (kind == Kind.GATEWAY) {
            for (String a : new String[] {"GetVirtualModule", "SetVirtualModule", "SetZWavePair", "SetZWaveUnPair",
                    "ResetZWave"})
                list.add(a);
        }
        for (Module m : modules) {
            for (String a : m.soapActions()) {
                if (!list.contains(a))
                    list.add(a);
            }
        }
        return list;
    }

    /** One SOAPActions entry per module that has actions (the app needs two or more to list them). */
    private String moduleSoapActions(Node res) {
        Node list = new Node("ModuleSOAPList");
        for (Module m : modules) {
            List<String> actions = m.soapActions();
            if (actions.isEmpty())
                continue;
            Node entry = new Node("SOAPActions").add("ModuleID", m.id);
            for (String a : actions)
                entry.add("Action", a);
            list.add(entry);
        }
        if (!list.kids.isEmpty())
            res.add(list);
        return "OK";
    }

    private String moduleProfile(Node res) {
        Node list = new Node("ModuleList");
        for (Module m : modules) {
            list.add(new Node("ModuleInfo").add("ModuleID", m.id).add("ModuleNickName", m.nickName)
                    .add("ModuleCat", m.cat).add("ModuleType", m.type).add("ModuleSubType", m.subType)
                    .add("IsBuiltIn", m.builtIn).add("ModuleConnType", m.connType));
        }
        if (!list.kids.isEmpty())
            res.add(list);
        return "OK";
    }

    private String virtualModules(Node req, Node res) {
        String wanted = req.text("VirtualModuleID");
        Node list = new Node("VirtualModuleList");
        for (Vm vm : vms) {
            if (wanted != null && !wanted.isEmpty() && Integer.parseInt(wanted) != vm.id)
                continue;
            list.add(new Node("VirtualModule").add("VirtualModuleID", vm.id).add(Node.ints("ModuleID", vm.moduleIds))
                    .add("NickName", vm.nickName).add("ModelName", vm.model).add("HardwareVersion", "A1")
                    .add("FirmwareVersion", "1.00").add("FirmwareRegion", "EU").add("WakeUpInterval", vm.wakeUp));
        }
        if (wanted != null && !wanted.isEmpty() && list.kids.isEmpty())
            return "ERROR";
        if (!list.kids.isEmpty())
            res.add(list);
        return "OK";
    }

    /** ModuleEventList / ModuleActionList: the rule ids of MDHEvent.json / MDHAction.json per module. */
    private String supportList(Node res, boolean events) {
        String prefix = events ? "Module" + "Event" : "Module" + "Action";
        String item = events ? "Event" : "Action";
        Node list = new Node(prefix + "List");
        for (Module m : modules) {
            String[] ids = events ? m.events : m.actions;
            if (ids.length == 0)
                continue;
            Node infos = new Node(item + "InfoList");
            for (String id : ids) {
                String ret = "";
                if (id.startsWith("temperature_")) {
                    Node settings = m.node("TemperatureSettings");
                    ret = settings != null ? settings.text("LimitTemperature") : "30";
                }
                infos.add(new Node(item + "Info").add(item + "ID", id).add(new Node("ReturnValue").add("string", ret)));
            }
            list.add(new Node(prefix + "Info").add("ModuleID", m.id).add(infos));
        }
        if (!list.kids.isEmpty())
            res.add(list);
        return "OK";
    }

    private Node siteSurvey() {
        Node list = new Node("APStatInfoLists");
        list.add(ap("HomeNet", "02:11:22:33:44:01", "6", 92, "RADIO_2.4GHz", "WPA2-PSK"));
        list.add(ap("HomeNet-5G", "02:11:22:33:44:02", "36", 78, "RADIO_5GHz", "WPA2-PSK"));
        list.add(ap("Neighbour", "02:11:22:33:55:01", "11", 45, "RADIO_2.4GHz", "WPA-PSK"));
        list.add(ap("CafeFree", "02:11:22:33:66:01", "1", 30, "RADIO_2.4GHz", "NONE"));
        list.add(ap("", "02:11:22:33:77:01", "3", 20, "RADIO_2.4GHz", "WPA2-PSK"));
        return list;
    }

    private static Node ap(String ssid, String mac, String channel, int signal, String radio, String security) {
        Node info = new Node("SecurityInfo").add("SecurityType", security);
        if (!security.equals("NONE"))
            info.add(new Node("Encryptions").add("string", "AES"));
        return new Node("APStatInfo").add("SSID", ssid).add("MacAddress", mac).add("Channel", channel)
                .add("SignalStrength", signal).add("RadioID", radio).add(new Node("SupportedSecurity").add(info));
    }

    /** Joins a surveyed network; a secured one needs a key of 8 or more characters. */
    private String apClient(Node req) {
        String ssid = req.text("SSID");
        Node found = null;
        for (Node a : siteSurvey().kids) {
            if (!a.text("SSID").isEmpty() && a.text("SSID").equals(ssid))
                found = a;
        }
        if (found == null)
            return "ERROR";
        boolean open = found.child("SupportedSecurity").child("SecurityInfo").text("SecurityType").equals("NONE");
        String key = req.text("Key") == null ? "" : req.text("Key");
        if (!open && key.length() < 8)
            return "ERROR";
        join(ssid, key);
        return "OK";
    }

    /** The W215 A1's own socket call (migration): SocketInfoList/SocketInfo of the socket module. */
    private String socketSettings(Node req, Node res) {
        Module m = null;
        for (Module x : modules) {
            if (x.values.containsKey("SocketOPStatus"))
                m = x;
        }
        if (m == null)
            return "ERROR";
        Node status = m.node("SocketOPStatus").child("OPStatus");
        if (req.name.startsWith("Set")) {
            if (req.text("OPStatus") != null)
                status.text = req.text("OPStatus");
            if (req.text("NickName") != null)
                m.nickName = req.text("NickName");
            if (req.text("Description") != null)
                timezone = req.text("Description");
            return "OK";
        }
        res.add(new Node("SocketInfoList").add(new Node("SocketInfo").add("ModuleID", req.text("ModuleID") == null ? "0" : req.text("ModuleID"))
                .add("NickName", m.nickName).add("Description", timezone == null ? "" : timezone).add("OPStatus", status.text)));
        return "OK";
    }

    /* -------------------- module actions -------------------- */

    private String moduleAction(Node req, Node res) {
        String verb = req.name.startsWith("Get") ? "Get" : req.name.startsWith("Set") ? "Set"
                : req.name.startsWith("Clean") ? "Clean" : null;
        if (verb == null)
            return "ERROR";
        String hnap = req.name.substring(verb.length());
        String id = req.text("ModuleID");
        Module m = null;
        for (Module x : modules) {
            if (x.soapActions().contains(req.name) && (id == null || id.isEmpty() || id.equals(String.valueOf(x.id)))) {
                m = x;
                break;
            }
        }
        if (m == null)
            return "ERROR";

        if (m.logs.containsKey(hnap))
            return verb.equals("Get") ? getLogs(m, hnap, req, res) : cleanLogs(m, hnap);
        switch (req.name) {
            case "GetLockUserCodes": {
                Node list = new Node("UserCodeList");
                for (Node c : m.userCodes)
                    list.add(c.copy());
                res.add(list);
                return "OK";
            }
            case "SetLockUserCode":
                return setUserCode(m, req);
            case "SetSoundPlay": {
                Node settings = m.node("SirenAlarmSettings");
                int duration = parseInt(req.text("Duration"), parseInt(settings.text("Duration"), 30));
                m.soundingUntil = System.currentTimeMillis() + Math.max(1, duration) * 1000L;
                return "OK";
            }
            case "SetSoundStop":
                m.soundingUntil = 0;
                return "OK";
        }
        Node n = m.node(hnap);
        if (verb.equals("Get")) {
            refresh(m, hnap);
            for (Node k : n.kids)
                res.add(k.copy());
            return "OK";
        }
        if (verb.equals("Set") && m.settable.contains(hnap)) {
            String before = n.text("LockState");
            merge(n, req, true);
            if (hnap.equals("LockMechanism")) {
                String state = n.text("LockState");
                if (!state.equals("Secured") && !state.equals("Unsecured")) {
                    n.set("LockState", before);
                    return "ERROR";
                }
                if (!state.equals(before)) {
                    Node entry = logEntry("SmartLockLogs", System.currentTimeMillis() / 1000)
                            .add("LockAction", state.equals("Secured") ? "6" : "7").add("LockActionWhom", "");
                    m.logs.get("SmartLockLogs").add(0, entry);
                }
                res.add("WaitTime", "5");
            }
            return "OK";
        }
        return "ERROR";
    }

    /** Readings the device works out when asked: consumption of a switched plug, a sounding siren. */
    private void refresh(Module m, String hnap) {
        if (hnap.equals("CurrentPowerConsumption")) {
            boolean on = true;
            for (Module x : modules) {
                if (x.values.containsKey("SocketOPStatus"))
                    on = Boolean.parseBoolean(x.node("SocketOPStatus").text("OPStatus"));
            }
            m.node(hnap).set("CurrentConsumption", on ? String.format(Locale.US, "%.1f", m.watts) : "0.0");
        } else if (hnap.equals("SirenAlarmState")) {
            m.node(hnap).set("IsSounding", System.currentTimeMillis() < m.soundingUntil);
        }
    }

    /**
     * Writes the request's fields into the kept answer where they name a field of it (Set echoes
     * the last answer); ModuleID and Controller are the call's own.
     */
    private static void merge(Node target, Node req, boolean top) {
        for (Node r : req.kids) {
            if (top && (r.name.equals("ModuleID") || r.name.equals("Controller")))
                continue;
            Node t = target.child(r.name);
            if (t == null)
                continue;
            if (!r.kids.isEmpty() && !t.kids.isEmpty())
                merge(t, r, false);
            else if (r.kids.isEmpty() && t.kids.isEmpty())
                t.text = r.text;
        }
    }

    /** MaxCount entries of page PageOffset (from 1), newest first, within StartTime..EndTime. */
    private String getLogs(Module m, String hnap, Node req, Node res) {
        int max = parseInt(req.text("MaxCount"), 30);
        int page = Math.max(1, parseInt(req.text("PageOffset"), 1));
        long start = parseLong(req.text("StartTime"), Long.MIN_VALUE);
        long end = parseLong(req.text("EndTime"), Long.MAX_VALUE);
        String entryName = hnap.substring(0, hnap.length() - 1);
        Node list = new Node(entryName + "List");
        int skip = (page - 1) * max;
        for (Node e : m.logs.get(hnap)) {
            long ts = Long.parseLong(e.text("TimeStamp"));
            if (ts < start || ts > end)
                continue;
            if (skip-- > 0)
                continue;
            if (list.kids.size() >= max)
                break;
            list.add(e.copy().named(entryName));
        }
        if (!list.kids.isEmpty())
            res.add(list);
        return "OK";
    }

    private String cleanLogs(Module m, String hnap) {
        m.logs.get(hnap).clear();
        return "OK";
    }

    /** Index 1..20; a name and a code store the code, neither clears the slot. */
    private String setUserCode(Module m, Node req) {
        int index = parseInt(req.text("Index"), 0);
        if (index < 1 || index > m.userCodes.length)
            return "ERROR";
        Node slot = m.userCodes[index - 1];
        String name = req.text("UserName");
        String code = req.text("UserCode");
        if (name == null && code == null) {
            slot.set("UserName", "");
            slot.set("TimeCreated", "Unknown");
            return "OK";
        }
        if (name == null || name.isEmpty() || code == null || !code.matches("[0-9]{4,8}"))
            return "ERROR";
        long stamp = Math.max(System.currentTimeMillis() / 1000, m.lastCodeStamp + 1);
        m.lastCodeStamp = stamp;
        slot.set("UserName", name);
        slot.set("TimeCreated", String.valueOf(stamp));
        return "OK";
    }

    private static Node logEntry(String hnap, long timeStamp) {
        return new Node(hnap.substring(0, hnap.length() - 1)).add("TimeStamp", timeStamp);
    }

    private Module module(int id) {
        for (Module m : modules) {
            if (m.id == id)
                return m;
        }
        return null;
    }

    private Vm vm(int id) {
        for (Vm vm : vms) {
            if (vm.id == id)
                return vm;
        }
        return null;
    }

    private static Node find(Node n, String field) {
        for (Node k : n.kids) {
            if (k.name.equals(field))
                return k;
            Node f = find(k, field);
            if (f != null)
                return f;
        }
        return null;
    }

    private static List<Integer> ints(Node n) {
        List<Integer> list = new ArrayList<>();
        if (n == null)
            return list;
        if (n.kids.isEmpty()) {
            if (!n.text.trim().isEmpty())
                list.add(Integer.parseInt(n.text.trim()));
        } else {
            for (Node k : n.kids)
                list.add(Integer.parseInt(k.text.trim()));
        }
        return list;
    }

    /* -------------------- Z-Wave -------------------- */

    /** Pairing adds the next virtual module with the modules of pairModel. */
    private String pair() {
        if (pairModel == null)
            return "OK";
        int vmId = 1;
        int moduleId = 1;
        for (Vm vm : vms)
            vmId = Math.max(vmId, vm.id + 1);
        for (Module m : modules)
            moduleId = Math.max(moduleId, m.id + 1);
        Vm vm = new Vm();
        vm.id = vmId;
        vm.model = pairModel;
        vm.nickName = pairModel;
        List<Module> added = new ArrayList<>();
        if (pairModel.startsWith("DCH-Z510")) {
            added.add(siren(moduleId, "Siren"));
        } else if (pairModel.startsWith("DCH-Z310")) {
            added.add(smoke(moduleId));
        } else if (pairModel.startsWith("Yale")) {
            added.add(lock(moduleId));
        } else {
            added.add(contact(moduleId));
            added.add(zwaveTemperature(moduleId + 1));
        }
        for (Module m : added) {
            m.builtIn = false;
            m.connType = "Z-Wave";
            modules.add(m);
            vm.moduleIds.add(m.id);
        }
        vms.add(vm);
        try {
            Hosts.cloud().putDevice(account, adopt(account, Hosts.cloud().getDevice(did)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return "OK";
    }

    /** Removes a paired virtual module and its modules (as SetZWaveUnPair). */
    public synchronized void unpair(int vmId) {
        Vm vm = vm(vmId);
        if (vm == null)
            return;
        vms.remove(vm);
        for (Integer id : vm.moduleIds) {
            modules.remove(module(id));
            moduleSchedules.remove(id);
        }
    }

    /* -------------------- the kinds -------------------- */

    /**
     * The kind's modules with their demo readings and logs; a set-up gateway has the demo
     * account's five paired Z-Wave devices, a factory one none.
     */
    private void factoryState(boolean configured) {
        modules = new ArrayList<>();
        vms.clear();
        basicSchedules.clear();
        advancedSchedules.clear();
        moduleSchedules.clear();
        deviceName = model;
        timezone = null;
        tzIndex = "";
        registered = false;
        account = "";
        apSsid = null;
        apKey = null;
        wifiKey = pin + pin;
        extAp = false;
        wpsUntil = -1;
        switch (kind) {
            case PLUG:
                modules.add(socket(1));
                modules.add(meter(2, 21.5, false));
                modules.add(plugTemperature(3));
                break;
            case PLUG_BASIC:
                modules.add(socket(1));
                break;
            case MOTION:
                modules.add(motion(1));
                break;
            case WATER:
                modules.add(water(1));
                break;
            case SOUND:
                modules.add(sound(1));
                break;
            case SIREN:
                modules.add(siren(1, "Siren"));
                break;
            case CONTACT:
                modules.add(contact(1));
                modules.add(zwaveTemperature(2));
                break;
            case SMOKE:
                modules.add(smoke(1));
                break;
            case TEMPERATURE:
                modules.add(motion(1));
                modules.add(light(2));
                modules.add(zwaveTemperature(3));
                break;
            case LOCK:
                modules.add(lock(1));
                break;
            case METER:
                modules.add(meter(1, 412.5, true));
                break;
            case GATEWAY:
                modules.add(new Module(1, "Gateway", "None", "Gateway", "Z-Wave Controller"));
                if (configured) {
                    addVm(1, "Front Door", "DCH-Z110", contact(2), zwaveTemperature(3));
                    addVm(2, "Smoke Alarm", "DCH-Z310", smoke(4));
                    addVm(3, "Garage Sensor", "DCH-Z120", motion(5), light(6), zwaveTemperature(7));
                    addVm(4, "Z-Wave Siren", "DCH-Z510", siren(8, "Siren"));
                    addVm(5, "Front Door Lock", "Yale Door Lock", lock(9));
                }
                break;
        }
    }

    private void addVm(int id, String nickName, String model, Module... ms) {
        Vm vm = new Vm();
        vm.id = id;
        vm.nickName = nickName;
        vm.model = model;
        for (Module m : ms) {
            m.builtIn = false;
            m.connType = "Z-Wave";
            modules.add(m);
            vm.moduleIds.add(m.id);
        }
        vms.add(vm);
    }

    private static long ago(long minutes) {
        return System.currentTimeMillis() / 1000 - minutes * 60;
    }

    private static List<Node> log(Node... entries) {
        List<Node> list = new ArrayList<>();
        for (Node e : entries)
            list.add(e);
        return list;
    }

    private static Module socket(int id) {
        Module m = new Module(id, "Socket", "Both", "Smart Plug", "Socket").value("SocketOPStatus", true, "OPStatus", false);
        m.events = new String[] {"socket_turned_on", "socket_turned_off"};
        m.actions = new String[] {"socket_on", "socket_off"};
        return m;
    }

    private static Module meter(int id, double watts, boolean battery) {
        Node info = new Node("PowerMeterInfo").add("TotalConsumption", battery ? 180 : 42).add("Threshold", battery ? 250 : 60)
                .add("StartTime", 1).add("Percentage", 80).add("PeriodicType", "Monthly");
        Module m = new Module(id, "Power Meter", "Notifier", "Power Meter", "Power Meter")
                .value("CurrentPowerConsumption", false, "CurrentConsumption", "0.0")
                .value("PowerMeterSettings", true, "PowerMeterInfo", info);
        if (battery)
            m.value("BatteryLevel", false, "BatteryLevel", 95);
        m.watts = watts;
        m.events = new String[] {"power_over_budget"};
        return m;
    }

    private static Module plugTemperature(int id) {
        Module m = new Module(id, "Temperature", "Notifier", "Temperature Sensor", "Temperature Sensor")
                .value("CurrentTemperature", false, "CurrentTemperature", "24")
                .value("TemperatureSettings", true, "LimitTemperature", 60, "Enabled", true);
        m.events = new String[] {"temperature_above", "temperature_below"};
        return m;
    }

    private static Module zwaveTemperature(int id) {
        Module m = new Module(id, "Temperature", "Notifier", "Temperature Sensor", "Temperature Sensor")
                .value("CurrentTemperature", false, "CurrentTemperature", "21")
                .value("BatteryLevel", false, "BatteryLevel", 90);
        m.events = new String[] {"temperature_above", "temperature_below"};
        return m;
    }

    private static Module motion(int id) {
        Module m = new Module(id, "Motion", "Notifier", "Motion Sensor", "Motion Detector")
                .value("MotionDetectorSettings", true, "Enabled", true, "Sensitivity", 80);
        m.logs.put("MotionDetectorLogs", log(logEntry("MotionDetectorLogs", ago(35)), logEntry("MotionDetectorLogs", ago(190)),
                logEntry("MotionDetectorLogs", ago(1500))));
        m.events = new String[] {"motion_detected"};
        return m;
    }

    private static Module water(int id) {
        Module m = new Module(id, "Water", "Notifier", "Water Sensor", "Water Detector")
                .value("WaterDetectorSettings", true, "Enabled", true);
        m.logs.put("WaterDetectorLogs", log(logEntry("WaterDetectorLogs", ago(300)).add("IsWater", false),
                logEntry("WaterDetectorLogs", ago(320)).add("IsWater", true)));
        m.events = new String[] {"water_detected"};
        return m;
    }

    private static Module sound(int id) {
        Module m = new Module(id, "Sound", "Notifier", "Sound Sensor", "Sound Detector");
        m.logs.put("SoundDetectorLogs", log(logEntry("SoundDetectorLogs", ago(60)).add("Type", "Threshold"),
                logEntry("SoundDetectorLogs", ago(2000)).add("Type", "T3"),
                logEntry("SoundDetectorLogs", ago(4000)).add("Type", "GlassBreaking")));
        m.events = new String[] {"sound_detected"};
        return m;
    }

    private static Module siren(int id, String nickName) {
        Module m = new Module(id, nickName, "Reactor", "Siren", "Siren Alarm")
                .value("SirenAlarmState", false, "IsSounding", false)
                .value("SirenAlarmSettings", true, "Enabled", true, "SoundType", 1, "Volume", 80, "Duration", 30)
                .value("SirenAlarmSoundList", false, "SoundTypeList", Node.ints("SoundTypeList", List.of(1, 2, 3, 4, 5, 6)));
        m.extra.add("SetSoundPlay");
        m.extra.add("SetSoundStop");
        m.actions = new String[] {"siren_on", "siren_off"};
        return m;
    }

    private static Module contact(int id) {
        Module m = new Module(id, "Contact", "Notifier", "Contact Sensor", "Contact Sensor")
                .value("ContactSensorSettings", true, "Enabled", true)
                .value("ContactSensorState", false, "ContactState", true)
                .value("BatteryLevel", false, "BatteryLevel", 85);
        m.logs.put("ContactSensorLogs", log(logEntry("ContactSensorLogs", ago(12)).add("ContactState", true),
                logEntry("ContactSensorLogs", ago(14)).add("ContactState", false)));
        m.events = new String[] {"contact_opened", "contact_closed"};
        return m;
    }

    private static Module smoke(int id) {
        Module m = new Module(id, "Smoke", "Notifier", "Smoke Sensor", "Smoke Detector")
                .value("SmokeDetectorSettings", true, "Enabled", true, "Sensitivity", 50)
                .value("BatteryLevel", false, "BatteryLevel", 95);
        m.logs.put("SmokeDetectorLogs", log(logEntry("SmokeDetectorLogs", ago(4320))));
        m.events = new String[] {"smoke_detected", "co_detected"};
        return m;
    }

    private static Module light(int id) {
        Module m = new Module(id, "Light", "Notifier", "Light Sensor", "Ambient Light Sensor")
                .value("LightSensorSettings", true, "Enabled", true)
                .value("CurrentIllumination", false, "Illumination", 120);
        m.events = new String[] {"light_dark", "light_bright"};
        return m;
    }

    private static Module lock(int id) {
        Module m = new Module(id, "Lock", "Both", "Lock", "Lock")
                .value("LockMechanism", true, "LockState", "Secured")
                .value("LockSettings", true, "AutoLockTime", 30, "AudioFeedback", true)
                .value("BatteryLevel", false, "BatteryLevel", 70);
        m.logs.put("SmartLockLogs", log(logEntry("SmartLockLogs", ago(20)).add("LockAction", 6).add("LockActionWhom", ""),
                logEntry("SmartLockLogs", ago(95)).add("LockAction", 5).add("LockActionWhom", "Kim")));
        m.userCodes = new Node[20];
        for (int i = 0; i < m.userCodes.length; i++)
            m.userCodes[i] = new Node("UserCodeInfo").add("Index", i + 1).add("UserName", "").add("TimeCreated", "Unknown");
        m.userCodes[0].set("UserName", "Kim");
        m.userCodes[0].set("TimeCreated", String.valueOf(ago(60 * 24 * 30)));
        m.userCodes[1].set("UserName", "Sam");
        m.userCodes[1].set("TimeCreated", String.valueOf(ago(60 * 24 * 7)));
        m.extra.add("GetLockUserCodes");
        m.extra.add("SetLockUserCode");
        m.events = new String[] {"lock_locked", "lock_unlocked"};
        m.actions = new String[] {"lock_lock", "lock_unlock"};
        return m;
    }

    /* -------------------- legacy firmware CGIs -------------------- */

    /** Legacy firmware upload: POST web_cgi.cgi?<ts>&request=UpgradeFW, multipart "file1", HNAP cookie. */
    private void webCgi(HttpExchange ex) throws IOException {
        byte[] body = readAll(ex.getRequestBody());
        boolean ok;
        synchronized (this) {
            String query = ex.getRequestURI().getRawQuery();
            Session s = sessions.get(cookie(ex.getRequestHeaders().getFirst("Cookie")));
            ok = query != null && query.contains("request=UpgradeFW") && s != null && s.loggedIn
                    && hasPart(body, "file1");
            if (ok)
                firmwareUploads++;
        }
        send(ex, ok ? 200 : 403, "text/xml", ("<?xml version=\"1.0\"?><root><result>" + (ok ? "OK" : "ERROR")
                + "</result></root>").getBytes(StandardCharsets.UTF_8));
    }

    /** W215 A1: a form login (request=login, admin_user_pwd = PIN), then a multipart "file" upload. */
    private void myCgi(HttpExchange ex) throws IOException {
        byte[] body = readAll(ex.getRequestBody());
        String answer;
        int status = 200;
        synchronized (this) {
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/")) {
                if (cgiLoggedIn && hasPart(body, "file")) {
                    firmwareUploads++;
                    answer = "<?xml version=\"1.0\"?><root><result>OK</result></root>";
                } else {
                    status = 403;
                    answer = "<?xml version=\"1.0\"?><root><result>ERROR</result></root>";
                }
            } else {
                Map<String, String> form = query(new String(body, StandardCharsets.UTF_8));
                cgiLoggedIn = "login".equals(form.get("request")) && "admin".equals(form.get("admin_user_name"))
                        && pin.equals(form.get("admin_user_pwd"));
                answer = cgiLoggedIn ? LEGACY_LOGIN_OK : LEGACY_LOGIN_FAIL;
            }
        }
        send(ex, status, "text/xml", answer.getBytes(StandardCharsets.UTF_8));
    }

    private static boolean hasPart(byte[] body, String name) {
        return new String(body, StandardCharsets.ISO_8859_1).contains("name=\"" + name + "\"");
    }

    /* -------------------- helpers -------------------- */

    static String hmac(String key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacMD5");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacMD5"));
            byte[] digest = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest)
                sb.append(String.format("%02X", b & 0xff));
            return sb.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b)
            sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    private static int parseInt(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static long parseLong(String s, long fallback) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static Map<String, String> query(String s) {
        Map<String, String> map = new LinkedHashMap<>();
        if (s == null)
            return map;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static void escape(StringBuilder sb, String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                default: sb.append(c);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0)
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
