/*
 * Stand-in host for the vendor cloud's REST API (not the real service): a small working
 * replacement on 127.0.0.1 that MDCloud (MDCloudServer, MDErrorMessageServer) and the sign-in
 * screen's forgot-password page talk to. It keeps accounts, tokens, devices, groups, rules, meter
 * readings, uploaded pictures, push tokens and mobile relay ids in memory.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudStandIn {
    public static final String DEMO_EMAIL = "demo@home.example";
    public static final String DEMO_PASSWORD = "demo1234";
    /** A second account whose sign-in reports migration 1 once (the migration wait screen). */
    public static final String MIGRATION_EMAIL = "migrate@home.example";
    public static final String MIGRATION_PASSWORD = "migrate1234";

    /** Error numbers of the {"errno","errmsg"} body; 40000 is the app's token-expired code. */
    public static final int ERR_TOKEN = 40000;
    public static final int ERR_PARAM = 40001;
    public static final int ERR_LOGIN = 40100;
    public static final int ERR_EXISTS = 40101;
    public static final int ERR_NOT_FOUND = 40400;

    private static final String API = "/mobile/v1";
    private static final String SITE = "us-openapi.vendor-cloud.example";
    private static final String SITE_EU = "eu-openapi.vendor-cloud.example";
    private static final List<String> EU_COUNTRIES = Arrays.asList("AT", "BE", "BG", "CH", "CY", "CZ",
            "DE", "DK", "EE", "ES", "FI", "FR", "GB", "GR", "HR", "HU", "IE", "IS", "IT", "LT", "LU",
            "LV", "MT", "NL", "NO", "PL", "PT", "RO", "SE", "SI", "SK");
    private static final long TOKEN_LIFETIME_MS = 24L * 60 * 60 * 1000;
    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";
    /** The page the forgot-password form closes with (ForgetPasswordActivity's callback). */
    private static final String FORGOT_PASSWORD_DONE = "http://localhost/?error={\"type\":\"User\",\"code\":73,\"message\":\"current action is canceled by signin action.\"}&";

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    /** Devices the cloud knows (they reported in) but no account has bound yet, by did. */
    private final Map<String, JSONObject> unbound = new LinkedHashMap<>();
    /** Meter readings (kWh per reading) by "did/module_id", keyed by time in ms. */
    private final Map<String, TreeMap<Long, Double>> readings = new HashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final Map<String, String> uploadSignatures = new HashMap<>();
    private final List<JSONObject> errorReports = new ArrayList<>();
    private final List<String> passwordResets = new ArrayList<>();
    private String mobileRelayServer = "https://127.0.0.1";
    private int nextUserId = 1000;

    private HttpServer server;
    private ExecutorService executor;

    static class Account {
        String email;
        String password;
        String userId;
        String site;
        int migration;
        /** Profile fields under their cloud names. */
        final JSONObject profile = new JSONObject();
        final List<JSONObject> devices = new ArrayList<>();
        final List<JSONObject> groups = new ArrayList<>();
        final List<JSONObject> policies = new ArrayList<>();
        int nextGroupId = 1;
        int nextPolicyIndex = 1;
        /** mid to relay hash. */
        final Map<String, String> relays = new LinkedHashMap<>();
        final List<JSONObject> pushTokens = new ArrayList<>();
        final Map<String, String> activationCodes = new HashMap<>();
    }

    static class Session {
        Account account;
        long expires;
    }

    /** An answer with HTTP status 4xx and the {"errno","errmsg"} body MDCloud's ErrorHandler reads. */
    static class CloudError extends Exception {
        final int status;
        final int errno;

        CloudError(int status, int errno, String errmsg) {
            super(errmsg);
            this.status = status;
            this.errno = errno;
        }
    }

    public CloudStandIn() {
        try {
            seed();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /* -------------------- server -------------------- */

    public synchronized void start() throws IOException {
        if (server != null)
            return;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "cloud-standin");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** http://127.0.0.1:port, the API and error-log prefix. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** The prefix SignInActivity appends the language code to. */
    public String forgotPasswordUrl() {
        return baseUrl() + API + "/user/forgot_password?language=";
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            byte[] body = readAll(ex.getRequestBody());
            if (path.startsWith("/upload/")) {
                upload(ex, method, path, body);
                return;
            }
            Map<String, String> params = parseForm(ex.getRequestURI().getRawQuery());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded"))
                params.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
            String token = ex.getRequestHeaders().getFirst("token");

            if (path.equals(API + "/user/mydlink_forgot_password")) {
                String language = params.containsKey("language") ? params.get("language") : "";
                ex.getResponseHeaders().set("Location", forgotPasswordUrl() + enc(language));
                ex.sendResponseHeaders(302, -1);
                ex.close();
                return;
            }
            if (path.equals(API + "/user/forgot_password")) {
                send(ex, 200, "text/html; charset=utf-8", forgotPasswordPage(params).getBytes(StandardCharsets.UTF_8));
                return;
            }

            JSONObject data;
            synchronized (this) {
                if (path.equals("/err-report"))
                    data = errorReport(new String(body, StandardCharsets.UTF_8));
                else if (path.startsWith(API + "/"))
                    data = api(path.substring(API.length()), params, token);
                else
                    throw new CloudError(404, ERR_NOT_FOUND, "no such path");
            }
            JSONObject answer = new JSONObject();
            answer.put("data", data);
            send(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (CloudError e) {
            sendError(ex, e.status, e.errno, e.getMessage());
        } catch (JSONException | RuntimeException e) {
            sendError(ex, 400, ERR_PARAM, String.valueOf(e.getMessage()));
        }
    }

    private JSONObject api(String call, Map<String, String> p, String token) throws CloudError, JSONException {
        switch (call) {
            case "/user/signup":
                return signup(p);
            case "/user/signin":
                return signin(p);
        }
        Session session = session(token);
        Account a = session.account;
        switch (call) {
            case "/user/logout":
                sessions.remove(token);
                return new JSONObject();
            case "/user/init":
                return init(a);
            case "/user/refresh_token":
                sessions.remove(token);
                return new JSONObject().put("token", newSession(a));
            case "/user/profile":
                return profile(a);
            case "/user/update":
                return updateProfile(a, p);
            case "/service/get_uploaded_url":
                return uploadUrl(p);
            case "/user/register_push_token":
                return registerPushToken(a, p);
            case "/user/get_mobile_relay":
                return relay(a, p.get("mid"));
            case "/user/get_activation_code":
                return activationCode(a, p);
            case "/device/all":
                return new JSONObject().put("devices", copies(a.devices));
            case "/device/info":
                return copy(device(a, p.get("did")));
            case "/device/bind":
                return bind(a, take(p.get("did")), p.get("footprint"));
            case "/device/bind_mydlink":
                return bind(a, takeByMac(p.get("mac"), p.get("mydlink_id")), p.get("footprint"));
            case "/device/migration":
                return migrate(a, p);
            case "/device/update":
                return updateDevice(a, p);
            case "/device/update_sortable":
                sortByKey(a.devices, "did", p.get("sortable"));
                return new JSONObject();
            case "/device/remove":
                return removeDevice(a, p.get("did"));
            case "/device/fw_upgrade":
                return firmwareUpgrade(a, p);
            case "/device/report":
                return report(a, p);
            case "/group/all":
                return new JSONObject().put("groups", copies(a.groups));
            case "/group/add":
                return addGroup(a, p);
            case "/group/update":
                return updateGroup(a, p);
            case "/group/update_devices":
                group(a, p.get("group_id")).put("devices", required(p, "devices"));
                return new JSONObject();
            case "/group/remove":
                a.groups.remove(group(a, p.get("group_id")));
                return new JSONObject();
            case "/group/update_sortable":
                sortByKey(a.groups, "group_id", p.get("sortable"));
                return new JSONObject();
            case "/policy/all":
                return new JSONObject().put("policy_list", copies(a.policies));
            case "/policy/add":
                return addPolicy(a, p);
            case "/policy/update":
                return updatePolicy(a, p);
            case "/policy/update_policy_enable":
                policy(a, p.get("policy_index")).put("policy_enable", integer(p, "policy_enable"));
                return new JSONObject();
            case "/policy/remove":
                a.policies.remove(policy(a, p.get("policy_index")));
                return new JSONObject();
        }
        throw new CloudError(404, ERR_NOT_FOUND, "no such call " + call);
    }

    /* -------------------- account -------------------- */

    private JSONObject signup(Map<String, String> p) throws CloudError, JSONException {
        String email = required(p, "email").trim();
        String password = required(p, "password");
        if (!email.contains("@") || password.length() < 6)
            throw new CloudError(400, ERR_PARAM, "invalid e-mail or password");
        if (accounts.containsKey(key(email)))
            throw new CloudError(400, ERR_EXISTS, "account already exists");
        Account a = addAccount(email, password, opt(p, "country_code"), opt(p, "first_name"), opt(p, "last_name"));
        a.profile.put("language", opt(p, "language"));
        return signedIn(a, p.get("mid"));
    }

    private JSONObject signin(Map<String, String> p) throws CloudError, JSONException {
        Account a = accounts.get(key(opt(p, "email")));
        if (a == null || !a.password.equals(p.get("passwd")))
            throw new CloudError(400, ERR_LOGIN, "wrong e-mail or password");
        JSONObject data = signedIn(a, p.get("mid"));
        // The migration of an old account finishes while the app shows its wait screen.
        a.migration = 0;
        return data;
    }

    private JSONObject signedIn(Account a, String mid) throws JSONException {
        JSONObject relay = relay(a, mid);
        JSONObject data = new JSONObject();
        data.put("token", newSession(a));
        data.put("api_site", a.site);
        data.put("user_id", a.userId);
        data.put("email", a.email);
        data.put("migration", a.migration);
        data.put("mid", relay.getString("mid"));
        data.put("mobile_relay", relay);
        // The app builds its lists from the sign-in answer (MDManager.OnCloudLogin).
        data.put("devices", copies(a.devices));
        data.put("groups", copies(a.groups));
        data.put("policy_list", copies(a.policies));
        return data;
    }

    private JSONObject init(Account a) throws JSONException {
        JSONObject data = new JSONObject();
        data.put("email", a.email);
        data.put("user_id", a.userId);
        data.put("api_site", a.site);
        data.put("migration", a.migration);
        data.put("devices", copies(a.devices));
        data.put("groups", copies(a.groups));
        data.put("policy_list", copies(a.policies));
        return data;
    }

    private JSONObject profile(Account a) throws JSONException {
        JSONObject data = copy(a.profile);
        data.put("user_id", a.userId);
        data.put("email", a.email);
        return data;
    }

    /** Retrofit leaves null String fields out, so only the fields sent are changed. */
    private JSONObject updateProfile(Account a, Map<String, String> p) throws JSONException {
        for (String name : new String[] {"language", "first_name", "middle_name", "last_name", "picture",
                "country", "household_type", "currency"}) {
            if (p.containsKey(name))
                a.profile.put(name, p.get(name));
        }
        for (String name : new String[] {"gender", "temperature_unit", "room_number", "floor_number", "member_number"}) {
            if (p.containsKey(name))
                a.profile.put(name, Integer.parseInt(p.get(name)));
        }
        if (p.containsKey("electricity_rate"))
            a.profile.put("electricity_rate", Double.parseDouble(p.get("electricity_rate")));
        return new JSONObject();
    }

    private String newSession(Account a) {
        Session s = new Session();
        s.account = a;
        s.expires = System.currentTimeMillis() + TOKEN_LIFETIME_MS;
        String token = hex(16);
        sessions.put(token, s);
        return token;
    }

    private Session session(String token) throws CloudError {
        Session s = token == null ? null : sessions.get(token);
        if (s == null || s.expires < System.currentTimeMillis()) {
            sessions.remove(token);
            throw new CloudError(403, ERR_TOKEN, "token expired");
        }
        return s;
    }

    /** Keeps the mid the phone sends, or issues one; each mid has its own relay hash. */
    private JSONObject relay(Account a, String mid) throws JSONException {
        if (mid == null || mid.isEmpty())
            mid = hex(8);
        String hash = a.relays.get(mid);
        if (hash == null) {
            hash = hex(16);
            a.relays.put(mid, hash);
        }
        JSONObject relay = new JSONObject();
        relay.put("mid", mid);
        relay.put("relay_server", mobileRelayServer);
        relay.put("relay_hash", hash);
        return relay;
    }

    private JSONObject registerPushToken(Account a, Map<String, String> p) throws CloudError, JSONException {
        String pushToken = required(p, "push_token");
        for (int i = a.pushTokens.size() - 1; i >= 0; i--) {
            if (pushToken.equals(a.pushTokens.get(i).optString("push_token")))
                a.pushTokens.remove(i);
        }
        JSONObject entry = new JSONObject();
        for (String name : new String[] {"app_id", "platform", "push_token", "language", "deve"})
            entry.put(name, opt(p, name));
        a.pushTokens.add(entry);
        return new JSONObject();
    }

    private JSONObject activationCode(Account a, Map<String, String> p) throws CloudError, JSONException {
        String service = required(p, "service");
        String code = String.format(Locale.US, "%06d", random.nextInt(1000000));
        a.activationCodes.put(service, code);
        return new JSONObject().put("code", code);
    }

    private JSONObject errorReport(String body) throws JSONException {
        JSONObject report = new JSONObject(body);
        errorReports.add(report);
        return new JSONObject();
    }

    private String forgotPasswordPage(Map<String, String> p) {
        String email = p.get("email");
        String message = "";
        if (email != null) {
            passwordResets.add(email);
            message = "<p>If " + html(email) + " has an account, a link to set a new password has been sent to it.</p>";
        }
        String language = p.containsKey("language") ? p.get("language") : "";
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Forgot password</title></head><body>"
                + "<h1>Forgot password</h1>" + message
                + "<form method=\"get\" action=\"" + API + "/user/forgot_password\">"
                + "<input type=\"hidden\" name=\"language\" value=\"" + html(language) + "\">"
                + "<p><input type=\"email\" name=\"email\" placeholder=\"E-mail\"></p>"
                + "<p><input type=\"submit\" value=\"Send\"></p></form>"
                + "<p><a href=\"" + html(FORGOT_PASSWORD_DONE.replace("{", "%7B").replace("}", "%7D")
                        .replace("\"", "%22").replace(" ", "%20")) + "\">Back to sign in</a></p>"
                + "</body></html>";
    }

    /* -------------------- devices -------------------- */

    private JSONObject bind(Account a, JSONObject device, String footprint) throws CloudError, JSONException {
        if (footprint != null)
            device.put("footprint", footprint);
        putDevice(a, device);
        return new JSONObject().put("did", device.getString("did"));
    }

    private JSONObject take(String did) throws CloudError {
        JSONObject device = did == null ? null : unbound.remove(did);
        if (device == null)
            throw new CloudError(404, ERR_NOT_FOUND, "device not registered");
        return device;
    }

    private JSONObject takeByMac(String mac, String mydlinkId) throws CloudError, JSONException {
        for (JSONObject device : unbound.values()) {
            if (device.optString("mac").equalsIgnoreCase(mac)) {
                unbound.remove(device.getString("did"));
                JSONObject mydlink = device.optJSONObject("mydlink");
                if (mydlink != null && mydlinkId != null)
                    mydlink.put("mydlink_id", mydlinkId);
                return device;
            }
        }
        throw new CloudError(404, ERR_NOT_FOUND, "device not registered");
    }

    /** A legacy device is known by its MAC; unknown ones become new cloud devices here. */
    private JSONObject migrate(Account a, Map<String, String> p) throws CloudError, JSONException {
        String mac = required(p, "mac");
        for (JSONObject device : unbound.values()) {
            if (device.optString("mac").equalsIgnoreCase(mac))
                return bind(a, take(device.getString("did")), null);
        }
        JSONObject device = device(hex(8), mac, required(p, "model"), opt(p, "hardware_version"),
                required(p, "model"), "1.00", null, null, new JSONArray());
        return bind(a, device, null);
    }

    private JSONObject updateDevice(Account a, Map<String, String> p) throws CloudError, JSONException {
        JSONObject device = device(a, p.get("did"));
        JSONObject target = device;
        String vmId = p.get("vm_id");
        if (vmId != null)
            target = virtualModule(device, vmId);
        if (p.containsKey("nickname"))
            target.put(vmId != null ? "vm_nickname" : "nickname", p.get("nickname"));
        if (p.containsKey("color"))
            target.put("color", p.get("color"));
        JSONObject image = target.getJSONObject("image");
        if (p.containsKey("image_type"))
            image.put("type", integer(p, "image_type"));
        if (p.containsKey("image_value"))
            image.put("value", p.get("image_value"));
        if (p.containsKey("timezone"))
            device.put("timezone", p.get("timezone"));
        return new JSONObject();
    }

    private JSONObject removeDevice(Account a, String did) throws CloudError, JSONException {
        JSONObject device = device(a, did);
        a.devices.remove(device);
        // The device can be set up again, by this or another account.
        unbound.put(did, device);
        return new JSONObject();
    }

    private JSONObject firmwareUpgrade(Account a, Map<String, String> p) throws CloudError, JSONException {
        JSONObject target = device(a, p.get("did"));
        if (p.get("vm_id") != null)
            target = virtualModule(target, p.get("vm_id"));
        target.getJSONObject("firmware").put("upgrade_status", integer(p, "upgrade_status"));
        return new JSONObject();
    }

    private JSONObject device(Account a, String did) throws CloudError {
        for (JSONObject device : a.devices) {
            if (device.optString("did").equals(did))
                return device;
        }
        throw new CloudError(404, ERR_NOT_FOUND, "no such device");
    }

    private JSONObject virtualModule(JSONObject device, String vmId) throws CloudError, JSONException {
        JSONArray vms = device.optJSONArray("virtual_module");
        for (int i = 0; vms != null && i < vms.length(); i++) {
            if (String.valueOf(vms.getJSONObject(i).getInt("vm_id")).equals(vmId))
                return vms.getJSONObject(i);
        }
        throw new CloudError(404, ERR_NOT_FOUND, "no such virtual device");
    }

    /**
     * Daily totals of the kept readings, one item per day that has readings, from the first day
     * of the month before end_date up to end_date, in the device's time zone; newest first (the
     * chart reads them backwards).
     */
    private JSONObject report(Account a, Map<String, String> p) throws CloudError, JSONException {
        JSONObject device = device(a, p.get("did"));
        if (integer(p, "type") != 1)
            throw new CloudError(400, ERR_PARAM, "unsupported report type");
        TimeZone zone = TimeZone.getTimeZone(device.optString("timezone", "UTC"));
        SimpleDateFormat format = new SimpleDateFormat(DATE_TIME, Locale.US);
        format.setTimeZone(zone);
        long end;
        try {
            end = format.parse(required(p, "end_date")).getTime();
        } catch (ParseException e) {
            throw new CloudError(400, ERR_PARAM, "bad end_date");
        }
        Calendar day = Calendar.getInstance(zone, Locale.US);
        day.setTimeInMillis(end);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        day.add(Calendar.MONTH, -1);
        day.set(Calendar.DATE, 1);

        TreeMap<Long, Double> kept = readings.get(device.getString("did") + "/" + integer(p, "module_id"));
        JSONArray items = new JSONArray();
        double total = 0;
        while (kept != null && day.getTimeInMillis() <= end) {
            long from = day.getTimeInMillis();
            day.add(Calendar.DATE, 1);
            SortedMap<Long, Double> part = kept.subMap(from, Math.min(day.getTimeInMillis(), end + 1));
            if (part.isEmpty())
                continue;
            double sum = 0;
            for (double v : part.values())
                sum += v;
            sum = Math.round(sum * 1000) / 1000.0;
            total += sum;
            items.put(new JSONObject().put("date", format.format(from)).put("val", sum));
        }
        JSONObject data = new JSONObject();
        data.put("did", device.getString("did"));
        data.put("unit", "kWh");
        JSONArray newestFirst = new JSONArray();
        for (int i = items.length() - 1; i >= 0; i--)
            newestFirst.put(items.get(i));
        data.put("items", newestFirst);
        data.put("total_items", items.length());
        data.put("total_val", Math.round(total * 1000) / 1000.0);
        return data;
    }

    /* -------------------- groups and rules -------------------- */

    private JSONObject addGroup(Account a, Map<String, String> p) throws CloudError, JSONException {
        JSONObject group = new JSONObject();
        group.put("group_id", a.nextGroupId++);
        group.put("nickname", opt(p, "nickname"));
        group.put("group_master", false);
        group.put("color", opt(p, "color"));
        group.put("image", new JSONObject().put("type", integer(p, "image_type")).put("value", opt(p, "image_value")));
        group.put("devices", p.containsKey("devices") ? p.get("devices") : "[]");
        a.groups.add(group);
        return new JSONObject().put("group_id", group.getInt("group_id"));
    }

    private JSONObject updateGroup(Account a, Map<String, String> p) throws CloudError, JSONException {
        JSONObject group = group(a, p.get("group_id"));
        if (p.containsKey("nickname"))
            group.put("nickname", p.get("nickname"));
        if (p.containsKey("color"))
            group.put("color", p.get("color"));
        JSONObject image = group.getJSONObject("image");
        if (p.containsKey("image_type"))
            image.put("type", integer(p, "image_type"));
        if (p.containsKey("image_value"))
            image.put("value", p.get("image_value"));
        return new JSONObject();
    }

    private JSONObject group(Account a, String id) throws CloudError {
        for (JSONObject group : a.groups) {
            if (String.valueOf(group.optInt("group_id")).equals(id))
                return group;
        }
        throw new CloudError(404, ERR_NOT_FOUND, "no such group");
    }

    private JSONObject addPolicy(Account a, Map<String, String> p) throws CloudError, JSONException {
        JSONObject policy = new JSONObject();
        policy.put("policy_index", a.nextPolicyIndex++);
        policy.put("policy_enable", 1);
        setPolicy(policy, p);
        a.policies.add(policy);
        return new JSONObject().put("policy_index", policy.getInt("policy_index"));
    }

    private JSONObject updatePolicy(Account a, Map<String, String> p) throws CloudError, JSONException {
        setPolicy(policy(a, p.get("policy_index")), p);
        return new JSONObject();
    }

    private void setPolicy(JSONObject policy, Map<String, String> p) throws CloudError, JSONException {
        policy.put("policy_name", opt(p, "policy_name"));
        policy.put("policy_desc", opt(p, "policy_desc"));
        policy.put("policy_notification", integer(p, "policy_notification"));
        policy.put("notifier", new JSONArray(required(p, "notifier")));
        policy.put("reactor", new JSONArray(required(p, "reactor")));
    }

    private JSONObject policy(Account a, String index) throws CloudError {
        for (JSONObject policy : a.policies) {
            if (String.valueOf(policy.optInt("policy_index")).equals(index))
                return policy;
        }
        throw new CloudError(404, ERR_NOT_FOUND, "no such policy");
    }

    /** Puts the listed items first, in the order of the comma-separated keys. */
    private static void sortByKey(List<JSONObject> list, String key, String sortable) {
        if (sortable == null || sortable.isEmpty())
            return;
        List<JSONObject> sorted = new ArrayList<>();
        for (String id : sortable.split(",")) {
            for (JSONObject item : list) {
                if (item.opt(key) != null && String.valueOf(item.opt(key)).equals(id.trim()) && !sorted.contains(item))
                    sorted.add(item);
            }
        }
        for (JSONObject item : list) {
            if (!sorted.contains(item))
                sorted.add(item);
        }
        list.clear();
        list.addAll(sorted);
    }

    /* -------------------- uploads -------------------- */

    private JSONObject uploadUrl(Map<String, String> p) throws CloudError, JSONException {
        String bucket = required(p, "upload_bucket");
        String path = "/upload/" + bucket + "/" + hex(12) + ".jpg";
        String signature = hex(16);
        uploadSignatures.put(path, signature);
        JSONObject data = new JSONObject();
        data.put("upload_bucket", bucket);
        data.put("upload_url", baseUrl() + path + "?signature=" + signature);
        return data;
    }

    /** PUT with the signature given out stores the picture; GET returns it. */
    private void upload(HttpExchange ex, String method, String path, byte[] body) throws IOException {
        Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
        byte[] picture;
        synchronized (this) {
            if (method.equals("PUT")) {
                String signature = uploadSignatures.get(path);
                if (signature == null || !signature.equals(query.get("signature"))) {
                    send(ex, 403, "text/plain", "bad signature".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                uploads.put(path, body);
                picture = new byte[0];
            } else {
                picture = uploads.get(path);
            }
        }
        if (picture == null)
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        else
            send(ex, 200, method.equals("PUT") ? "text/plain" : "image/jpeg", picture);
    }

    /* -------------------- for other stand-ins and tests -------------------- */

    /** Adds the device JSON (MDCloudDevice's shape) to the account, or replaces the one with its did. */
    public synchronized void putDevice(String email, JSONObject device) {
        putDevice(accounts.get(key(email)), device);
    }

    private void putDevice(Account a, JSONObject device) {
        String did = device.optString("did");
        for (int i = 0; i < a.devices.size(); i++) {
            if (a.devices.get(i).optString("did").equals(did)) {
                a.devices.set(i, device);
                return;
            }
        }
        a.devices.add(device);
    }

    /** Unbinds a device from the account (a device reset to its factory state). */
    public synchronized void removeDevice(String email, String did) {
        accounts.get(key(email)).devices.removeIf(d -> d.optString("did").equals(did));
    }

    /** A copy of a bound device, by did, or null. */
    public synchronized JSONObject getDevice(String did) {
        for (Account a : accounts.values()) {
            for (JSONObject device : a.devices) {
                if (device.optString("did").equals(did))
                    return copy(device);
            }
        }
        return null;
    }

    /** Copies of the account's devices, in its order. */
    public synchronized List<JSONObject> devices(String email) {
        return copyList(accounts.get(key(email)).devices);
    }

    public synchronized List<JSONObject> groups(String email) {
        return copyList(accounts.get(key(email)).groups);
    }

    public synchronized List<JSONObject> policies(String email) {
        return copyList(accounts.get(key(email)).policies);
    }

    public synchronized JSONObject profile(String email) {
        try {
            return profile(accounts.get(key(email)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A device that reported in to the cloud and waits to be bound (/device/bind by did,
     * /device/bind_mydlink or /device/migration by MAC).
     */
    public synchronized void registerDevice(JSONObject device) {
        unbound.put(device.optString("did"), device);
    }

    /** Keeps a reading of a meter module: kWh used in the time before timeMillis. */
    public synchronized void addMeterReading(String did, int moduleId, long timeMillis, double kwh) {
        TreeMap<Long, Double> kept = readings.get(did + "/" + moduleId);
        if (kept == null) {
            kept = new TreeMap<>();
            readings.put(did + "/" + moduleId, kept);
        }
        kept.merge(timeMillis, kwh, Double::sum);
    }

    /** The relay_server handed out with each mid ("https://host", MDMonitor drops the scheme). */
    public synchronized void setMobileRelayServer(String url) {
        mobileRelayServer = url;
    }

    public synchronized String getMobileRelayServer() {
        return mobileRelayServer;
    }

    /** The account e-mail a mobile relay id and hash belong to, or null. */
    public synchronized String accountOfRelay(String mid, String relayHash) {
        for (Account a : accounts.values()) {
            if (relayHash != null && relayHash.equals(a.relays.get(mid)))
                return a.email;
        }
        return null;
    }

    /** Ends every session of the account: its next call answers errno 40000. */
    public synchronized void expireTokens(String email) {
        sessions.values().removeIf(s -> s.account.email.equalsIgnoreCase(email));
    }

    public synchronized void setMigration(String email, int migration) {
        accounts.get(key(email)).migration = migration;
    }

    public synchronized List<JSONObject> pushTokens(String email) {
        return copyList(accounts.get(key(email)).pushTokens);
    }

    public synchronized String activationCode(String email, String service) {
        return accounts.get(key(email)).activationCodes.get(service);
    }

    public synchronized List<JSONObject> errorReports() {
        return copyList(errorReports);
    }

    public synchronized List<String> passwordResets() {
        return new ArrayList<>(passwordResets);
    }

    /** The bytes stored at an uploaded picture's URL, or null. */
    public synchronized byte[] uploaded(String url) {
        int at = url.indexOf("/upload/");
        return at < 0 ? null : uploads.get(url.substring(at).split("\\?")[0]);
    }

    /* -------------------- seed -------------------- */

    private Account addAccount(String email, String password, String country, String firstName, String lastName) throws JSONException {
        Account a = new Account();
        a.email = email;
        a.password = password;
        a.userId = String.valueOf(nextUserId++);
        a.site = EU_COUNTRIES.contains(country) ? SITE_EU : SITE;
        a.profile.put("first_name", firstName);
        a.profile.put("middle_name", "");
        a.profile.put("last_name", lastName);
        a.profile.put("gender", -1);
        a.profile.put("country", country);
        a.profile.put("language", "en");
        a.profile.put("household_type", "");
        a.profile.put("room_number", 0);
        a.profile.put("floor_number", 0);
        a.profile.put("member_number", 0);
        a.profile.put("temperature_unit", 0);
        a.profile.put("currency", "GBP");
        a.profile.put("electricity_rate", 0);
        a.profile.put("picture", "");
        accounts.put(key(email), a);
        return a;
    }

    private void seed() throws JSONException {
        Account a = addAccount(DEMO_EMAIL, DEMO_PASSWORD, "GB", "Alex", "Demo");
        a.profile.put("gender", 1);
        a.profile.put("household_type", "house");
        a.profile.put("room_number", 6);
        a.profile.put("floor_number", 2);
        a.profile.put("member_number", 3);
        a.profile.put("electricity_rate", 0.15);

        a.devices.add(device("demo-plug", "02:00:00:00:01:01", "DSP-W215", "B1", "Living Room Plug", "2.20", null, null,
                modules(module(1, "Socket", "Both", "Smart Plug", "Socket"),
                        module(2, "Power Meter", "Notifier", "Power Meter", "Power Meter"),
                        module(3, "Temperature", "Notifier", "Temperature Sensor", "Temperature Sensor"))));
        a.devices.get(0).getJSONObject("firmware").put("uptodate", 1);
        a.devices.add(device("demo-plug-basic", "02:00:00:00:01:02", "DSP-W110", "A1", "Desk Lamp", "1.10", null, null,
                modules(module(1, "Socket", "Both", "Smart Plug", "Socket"))));
        a.devices.add(device("demo-motion", "02:00:00:00:01:03", "DCH-S150", "A1", "Hallway Motion", "1.22", null, null,
                modules(module(1, "Motion", "Notifier", "Motion Sensor", "Motion Detector"))));
        a.devices.add(device("demo-water", "02:00:00:00:01:04", "DCH-S160", "A1", "Kitchen Water", "1.20", null, null,
                modules(module(1, "Water", "Notifier", "Water Sensor", "Water Detector"))));
        a.devices.add(device("demo-sound", "02:00:00:00:01:05", "DCH-S165", "A1", "Nursery Sound", "1.00", null, null,
                modules(module(1, "Sound", "Notifier", "Sound Sensor", "Sound Detector"))));
        a.devices.add(device("demo-siren", "02:00:00:00:01:06", "DCH-S220", "A1", "Siren", "1.10", null, null,
                modules(module(1, "Siren", "Reactor", "Siren", "Siren Alarm"))));

        JSONArray vms = new JSONArray();
        vms.put(virtualModule(1, "Front Door", "DCH-Z110", "A1", new int[] {2, 3}));
        vms.put(virtualModule(2, "Smoke Alarm", "DCH-Z310", "A1", new int[] {4}));
        vms.put(virtualModule(3, "Garage Sensor", "DCH-Z120", "A1", new int[] {5, 6, 7}));
        vms.put(virtualModule(4, "Z-Wave Siren", "DCH-Z510", "A1", new int[] {8}));
        vms.put(virtualModule(5, "Front Door Lock", "Yale Door Lock", "A1", new int[] {9}));
        a.devices.add(device("demo-gateway", "02:00:00:00:01:07", "DCH-G020", "A1", "Z-Wave Hub", "1.30", vms, null,
                modules(module(1, "Gateway", "None", "Gateway", "Z-Wave Controller"),
                        module(2, "Contact", "Notifier", "Contact Sensor", "Contact Sensor"),
                        module(3, "Temperature", "Notifier", "Temperature Sensor", "Temperature Sensor"),
                        module(4, "Smoke", "Notifier", "Smoke Sensor", "Smoke Detector"),
                        module(5, "Motion", "Notifier", "Motion Sensor", "Motion Detector"),
                        module(6, "Light", "Notifier", "Light Sensor", "Ambient Light Sensor"),
                        module(7, "Temperature", "Notifier", "Temperature Sensor", "Temperature Sensor"),
                        module(8, "Siren", "Reactor", "Siren", "Siren Alarm"),
                        module(9, "Lock", "Both", "Lock", "Lock"))));
        a.devices.add(device("demo-meter", "02:00:00:00:01:08", "DCH-Z710", "A1", "Home Energy", "1.00", null, null,
                modules(module(1, "Power Meter", "Notifier", "Power Meter", "Power Meter"))));
        a.devices.add(device("demo-cam-935", "02:00:00:00:02:01", "DCS-935L", "A1", "Living Room Camera", "1.10", null,
                mydlink("30000001"), new JSONArray()));
        a.devices.add(device("demo-cam-8200", "02:00:00:00:02:02", "DCS-8200LH", "A1", "Garage Camera", "1.02", null,
                mydlink("30000002"), modules(module(1, "Camera", "Reactor", "Camera", "Camera Module"),
                        module(2, "Motion", "Notifier", "Camera", "Motion Detection"),
                        module(3, "Sound", "Notifier", "Camera", "Sound Detection"))));
        a.devices.add(device("demo-cam-5010", "02:00:00:00:02:03", "DCS-5010L", "A1", "Baby Camera", "1.14", null,
                mydlink("30000003"), new JSONArray()));
        a.devices.add(device("demo-cam-2530", "02:00:00:00:02:04", "DCS-2530L", "A1", "Porch Camera", "1.00", null,
                mydlink("30000004"), new JSONArray()));

        a.groups.add(seedGroup(a, "Living Room", "Blue", "207",
                "[{\"did\":\"demo-plug\"},{\"did\":\"demo-motion\"},{\"did\":\"demo-cam-935\"}]"));
        a.groups.add(seedGroup(a, "Entrance", "Green", "203",
                "[{\"did\":\"demo-gateway\",\"vm_mg_id\":\"1\"},{\"did\":\"demo-gateway\",\"vm_mg_id\":\"5\"},{\"did\":\"demo-cam-8200\"}]"));

        a.policies.add(seedPolicy(a, "Hallway light", "Motion in the hallway turns on the living room plug", 0,
                actor("demo-motion", "", "02:00:00:00:01:03", "1", "Motion Sensor", "Motion Detector").put("event_id", "motion_detected"),
                actor("demo-plug", "", "02:00:00:00:01:01", "1", "Smart Plug", "Socket").put("action_id", "socket_on").put("delay_action", 0)));
        a.policies.add(seedPolicy(a, "Water alarm", "Water in the kitchen sounds the siren", 1,
                actor("demo-water", "", "02:00:00:00:01:04", "1", "Water Sensor", "Water Detector").put("event_id", "water_detected"),
                actor("demo-siren", "", "02:00:00:00:01:06", "1", "Siren", "Siren Alarm").put("action_id", "siren_on").put("delay_action", 0)));
        a.policies.add(seedPolicy(a, "Door opened", "The front door opens: Z-Wave siren after 30 s", 1,
                actor("demo-gateway", "1", "02:00:00:00:01:07", "2", "Contact Sensor", "Contact Sensor").put("event_id", "contact_opened"),
                actor("demo-gateway", "4", "02:00:00:00:01:07", "8", "Siren", "Siren Alarm").put("action_id", "siren_on").put("delay_action", 30)));
        a.policies.get(2).put("policy_enable", 0);

        // Hourly readings from the first day of last month up to now.
        Random r = new Random(7);
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Europe/London"), Locale.US);
        long now = c.getTimeInMillis();
        c.add(Calendar.MONTH, -1);
        c.set(Calendar.DATE, 1);
        c.set(Calendar.HOUR_OF_DAY, 1);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        for (; c.getTimeInMillis() <= now; c.add(Calendar.HOUR_OF_DAY, 1)) {
            int hour = c.get(Calendar.HOUR_OF_DAY);
            boolean evening = hour >= 18 && hour <= 22;
            addMeterReading("demo-plug", 2, c.getTimeInMillis(), round3((evening ? 0.12 : 0.02) + r.nextDouble() * 0.02));
            addMeterReading("demo-meter", 1, c.getTimeInMillis(), round3((evening ? 0.9 : 0.25) + r.nextDouble() * 0.2));
        }

        Account m = addAccount(MIGRATION_EMAIL, MIGRATION_PASSWORD, "US", "Sam", "Legacy");
        m.migration = 1;
        m.devices.add(device("migrate-plug", "02:00:00:00:03:01", "DSP-W215", "B1", "Old Plug", "2.20", null, null,
                modules(module(1, "Socket", "Both", "Smart Plug", "Socket"))));
    }

    /** A device JSON in MDCloudDevice's shape; the mydlink object is for cameras. */
    private JSONObject device(String did, String mac, String model, String hw, String nickname, String firmware,
            JSONArray virtualModules, JSONObject mydlink, JSONArray modules) throws JSONException {
        JSONObject d = new JSONObject();
        d.put("did", did);
        d.put("mac", mac);
        d.put("model", model);
        d.put("nickname", nickname);
        d.put("hardware_version", hw);
        d.put("timezone", "Europe/London");
        d.put("online", 1);
        d.put("color", "Gray");
        d.put("image", new JSONObject().put("type", 1).put("value", ""));
        d.put("firmware", new JSONObject().put("version", firmware).put("uptodate", 0).put("upgrade_status", 0));
        // The relay that reaches the device (requestProxy); the device stand-in sets its own.
        d.put("relay", new JSONObject().put("server", "127.0.0.1").put("p", "tt=" + hex(8)));
        d.put("module_info", modules);
        d.put("virtual_module", virtualModules != null ? virtualModules : new JSONArray());
        if (mydlink != null)
            d.put("mydlink", mydlink);
        return d;
    }

    private static JSONArray modules(JSONObject... modules) {
        JSONArray list = new JSONArray();
        for (JSONObject module : modules)
            list.put(module);
        return list;
    }

    private static JSONObject module(int id, String nickname, String cat, String type, String subtype) throws JSONException {
        JSONObject m = new JSONObject();
        m.put("module_id", id);
        m.put("nickname", nickname);
        m.put("cat", cat);
        m.put("type", type);
        m.put("subtype", subtype);
        m.put("isbuiltin", 1);
        return m;
    }

    private static JSONObject virtualModule(int id, String nickname, String model, String hw, int[] modules) throws JSONException {
        JSONObject vm = new JSONObject();
        vm.put("vm_id", id);
        vm.put("vm_nickname", nickname);
        vm.put("model", model);
        vm.put("hardware_version", hw);
        vm.put("online", 1);
        vm.put("color", "Gray");
        vm.put("image", new JSONObject().put("type", 1).put("value", ""));
        vm.put("firmware", new JSONObject().put("version", "1.00").put("uptodate", 0).put("upgrade_status", 0));
        JSONArray ids = new JSONArray();
        for (int m : modules)
            ids.put(m);
        vm.put("module_id", ids);
        return vm;
    }

    /** A camera's way in: LAN and WAN address, signalling site, relay keys. */
    private JSONObject mydlink(String mydlinkId) throws JSONException {
        JSONObject m = new JSONObject();
        m.put("mydlink_id", mydlinkId);
        m.put("password", "123456");
        m.put("public_ip", "127.0.0.1");
        m.put("public_port", "80");
        m.put("private_ip", "127.0.0.1");
        m.put("private_port", "80");
        m.put("signal_addr", "127.0.0.1");
        m.put("auth_key", hex(8));
        m.put("access_token", hex(16));
        return m;
    }

    private static JSONObject seedGroup(Account a, String name, String color, String icon, String devices) throws JSONException {
        JSONObject g = new JSONObject();
        g.put("group_id", a.nextGroupId++);
        g.put("nickname", name);
        g.put("group_master", false);
        g.put("color", color);
        g.put("image", new JSONObject().put("type", 1).put("value", icon));
        g.put("devices", devices);
        return g;
    }

    private static JSONObject seedPolicy(Account a, String name, String desc, int notification, JSONObject notifier,
            JSONObject reactor) throws JSONException {
        JSONObject p = new JSONObject();
        p.put("policy_index", a.nextPolicyIndex++);
        p.put("policy_name", name);
        p.put("policy_desc", desc);
        p.put("policy_notification", notification);
        p.put("policy_enable", 1);
        p.put("notifier", new JSONArray().put(notifier));
        p.put("reactor", new JSONArray().put(reactor));
        return p;
    }

    private static JSONObject actor(String did, String vmId, String mac, String moduleId, String type, String subtype) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("did", did);
        o.put("vm_mg_id", vmId);
        o.put("mac", mac);
        o.put("module_id", moduleId);
        o.put("module_type", type);
        o.put("sub_type", subtype);
        return o;
    }

    /* -------------------- helpers -------------------- */

    private static String key(String email) {
        return email == null ? "" : email.trim().toLowerCase(Locale.US);
    }

    private static String required(Map<String, String> p, String name) throws CloudError {
        String v = p.get(name);
        if (v == null)
            throw new CloudError(400, ERR_PARAM, "missing " + name);
        return v;
    }

    private static String opt(Map<String, String> p, String name) {
        String v = p.get(name);
        return v == null ? "" : v;
    }

    private static int integer(Map<String, String> p, String name) throws CloudError {
        try {
            return Integer.parseInt(required(p, name));
        } catch (NumberFormatException e) {
            throw new CloudError(400, ERR_PARAM, "bad " + name);
        }
    }

    private static double round3(double v) {
        return Math.round(v * 1000) / 1000.0;
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b)
            s.append(String.format("%02x", x));
        return s.toString();
    }

    private static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONArray copies(List<JSONObject> list) {
        JSONArray array = new JSONArray();
        for (JSONObject o : list)
            array.put(copy(o));
        return array;
    }

    private static List<JSONObject> copyList(List<JSONObject> list) {
        List<JSONObject> copies = new ArrayList<>();
        for (JSONObject o : list)
            copies.add(copy(o));
        return copies;
    }

    private static Map<String, String> parseForm(String s) {
        Map<String, String> map = new LinkedHashMap<>();
        if (s == null || s.isEmpty())
            return map;
        for (String pair : s.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0)
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void sendError(HttpExchange ex, int status, int errno, String errmsg) throws IOException {
        String body;
        try {
            body = new JSONObject().put("errno", errno).put("errmsg", errmsg).toString();
        } catch (JSONException e) {
            body = "{\"errno\":" + errno + "}";
        }
        send(ex, status, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
