// Stand-in host for IP cameras (not a real camera): one HTTP server on 127.0.0.1 per camera,
// answering the CGI interface the app's camera classes use (com.obnonor.dch.device.ipcam, the
// tunnel's common/info.cgi probe) in the key=value lines their parsers read, keeping what is set,
// and sending generated media (see CameraMedia). Four kinds: NIPCA, NIPCA with challenge
// authentication and SD card, legacy, and the legacy DCS-5025. See notes/camera.md.
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class CameraStandIn {

    /** The camera families the app tells apart, each with the model it stands for. */
    public enum Kind {
        /** Plain NIPCA (MDHNipcaCamera), Basic auth. */
        NIPCA("DCS-935L"),
        /** NIPCA with common/authentication.cgi, sid-signed requests and SD card (MDHNipcaAuthCamera). */
        NIPCA_AUTH("DCS-8200LH"),
        /** Legacy CGI names (MDHLegacyCamera), Basic auth. */
        LEGACY("DCS-5010L"),
        /** Legacy DCS-5025 (DCS5025L), Basic auth. */
        DCS5025("DCS-5025L");

        public final String model;

        Kind(String model) {
            this.model = model;
        }

        /** The kind for a model name, by the same prefixes the app's camera classes test; else null. */
        public static Kind forModel(String model) {
            if (model.startsWith("DCS-8200LH") || model.startsWith("DCS-8330LH") || model.startsWith("DCS-935LH")) {
                return NIPCA_AUTH;
            } else if (model.startsWith("DCS-5025")) {
                return DCS5025;
            } else if (model.startsWith("DCS-5010")) {
                return LEGACY;
            } else if (model.startsWith("DCS-935")) {
                return NIPCA;
            }
            return null;
        }

        boolean legacy() {
            return this == LEGACY || this == DCS5025;
        }
    }

    private static final String HOST = "127.0.0.1";
    private static final String CRLF = "\r\n";
    private static final String BOUNDARY = "standinframe";
    /** Streams end by themselves after this much, or earlier when the client closes. */
    private static final int MAX_FRAMES = 3000;
    private static final int MAX_AUDIO_SECONDS = 120;
    private static final int MAX_NOTIFY_SECONDS = 600;
    private static final int SD_TOTAL_KB = 8 * 1024 * 1024;

    private final Kind kind;
    private final String mac;
    private final String password;
    private HttpServer server;
    private ExecutorService pool;
    private final AtomicInteger frameCounter = new AtomicInteger();
    private final SecureRandom random = new SecureRandom();

    /** Kept settings, one Config per config CGI path. */
    private final Map<String, Config> configs = new HashMap<String, Config>();
    /** NIPCA video profiles 1..n (config/video.cgi?profileid=n). */
    private final List<Profile> profiles = new ArrayList<Profile>();
    private int pan;
    private int tilt;

    /** Login sessions by cookie, oldest first; at most 32 are kept. */
    private final Map<String, Session> sessions = new LinkedHashMap<String, Session>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Session> eldest) {
            return size() > 32;
        }
    };

    private final List<Recording> recordings = new ArrayList<Recording>();
    private final Map<String, byte[]> sdFiles = new LinkedHashMap<String, byte[]>();

    private CameraStandIn(Kind kind, String mac, String password) {
        this.kind = kind;
        this.mac = mac;
        this.password = (password != null) ? password : "";
        initConfigs();
        if (kind == Kind.NIPCA_AUTH) {
            initRecordings();
        }
    }

    /** Starts a camera of the kind on an ephemeral port of 127.0.0.1. */
    public static CameraStandIn start(Kind kind, String mac, String password) throws IOException {
        return start(kind, mac, password, 0);
    }

    /** Starts a camera of the kind on 127.0.0.1:port (0 for an ephemeral port). */
    public static CameraStandIn start(Kind kind, String mac, String password, int port) throws IOException {
        CameraStandIn camera = new CameraStandIn(kind, mac, password);
        camera.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(HOST), port), 0);
        camera.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "camera-standin-" + kind.name());
            t.setDaemon(true);
            return t;
        });
        camera.server.setExecutor(camera.pool);
        camera.server.createContext("/", camera::handle);
        camera.server.start();
        return camera;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            pool.shutdownNow();
            server = null;
        }
    }

    public String getHost() {
        return HOST;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public Kind getKind() {
        return kind;
    }

    public String getModel() {
        return kind.model;
    }

    public String getMac() {
        return mac;
    }

    /**
     * Adds two SD-card recordings (a video and a picture set) triggered by the module moduleId of
     * the device with triggerMac, so the app's filter by trigger finds them. NIPCA_AUTH only.
     */
    public synchronized void addTrigger(String triggerMac, int moduleId, String triggerType) {
        long now = System.currentTimeMillis() / 1000 * 1000;
        addRecording(true, new Date(now - 12 * 60 * 1000L), triggerType, triggerMac, moduleId);
        addRecording(false, new Date(now - 100 * 60 * 1000L), triggerType, triggerMac, moduleId);
    }

    // ---------------------------------------------------------------------------------------
    // Kept settings

    private static final Predicate<String> YES_NO = oneOf("yes", "no");
    private static final Predicate<String> ON_OFF = oneOf("on", "off");
    private static final Predicate<String> ANY = v -> !v.isEmpty();

    private static Predicate<String> oneOf(String... values) {
        List<String> list = Arrays.asList(values);
        return list::contains;
    }

    private static Predicate<String> range(int lo, int hi) {
        return v -> {
            try {
                int i = Integer.parseInt(v);
                return i >= lo && i <= hi;
            } catch (NumberFormatException e) {
                return false;
            }
        };
    }

    /** The key=value settings of one CGI: values in reply order, and a rule per settable key. */
    private static final class Config {
        final LinkedHashMap<String, String> values = new LinkedHashMap<String, String>();
        final Map<String, Predicate<String>> rules = new HashMap<String, Predicate<String>>();

        Config put(String key, String value, Predicate<String> rule) {
            values.put(key, value);
            if (rule != null) {
                rules.put(key, rule);
            }
            return this;
        }

        /** Takes the request's values for settable keys that pass their rule; ignores the rest. */
        void apply(Map<String, String> params) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                Predicate<String> rule = rules.get(e.getKey());
                if (rule != null && rule.test(e.getValue())) {
                    values.put(e.getKey(), e.getValue());
                }
            }
        }

        String get(String key) {
            return values.get(key);
        }

        String reply() {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> e : values.entrySet()) {
                sb.append(e.getKey()).append('=').append(e.getValue()).append(CRLF);
            }
            return sb.toString();
        }
    }

    private static final class Profile {
        final int id;
        final String codec;
        final String resolutions;
        final Config config = new Config();

        Profile(int id, String codec, String resolution, String resolutions, boolean h264) {
            this.id = id;
            this.codec = codec;
            this.resolutions = resolutions;
            config.put("profileid", String.valueOf(id), null)
                    .put("resolution", resolution, oneOf(resolutions.split(",")))
                    .put("codec", codec, null)
                    .put("qualitymode", h264 ? "CBR" : "Fixquality", oneOf("CBR", "VBR", "Fixquality"))
                    .put("quality", "Medium", oneOf("VeryLow", "Low", "Medium", "High", "VeryHigh"))
                    .put("framerate", h264 ? "15" : "5", range(1, 30))
                    .put("bitrate", h264 ? "768" : "512", range(32, 8192));
        }
    }

    private static final String MOTION_AREA_FULL = repeat('F', 300);

    private static String repeat(char c, int n) {
        char[] a = new char[n];
        Arrays.fill(a, c);
        return new String(a);
    }

    private void initConfigs() {
        if (kind.legacy()) {
            configs.put("image.cgi", new Config()
                    .put("VideoResolution", "2", oneOf("1", "2", "3"))
                    .put("VideoResolution264", "2", oneOf("1", "2", "3"))
                    .put("CompressionRate", "2", range(1, 5))
                    .put("FrameRate", "7", range(1, 30)));
            configs.put("audiocfg.cgi", new Config().put("AudioEnable", "1", oneOf("0", "1")));
            configs.put("daynight.cgi", new Config().put("DayNightMode", "0", oneOf("0", "1", "2", "3")));
            configs.put("motion.cgi", new Config()
                    .put("MotionDetectionEnable", "1", oneOf("0", "1"))
                    .put("MotionDetectionBlockSet", repeat('1', 25), v -> v.matches("[01]{25}"))
                    .put("MotionDetectionSensitivity", "80", range(0, 100)));
            configs.put("sdbdetection.cgi", new Config()
                    .put("SoundDetectionEnable", "0", oneOf("0", "1"))
                    .put("SoundDetectionDB", "80", oneOf("50", "55", "60", "65", "70", "75", "80", "85", "90")));
            configs.put("wireless.cgi", new Config().put("APEnable", "0", oneOf("0", "1")));
        } else {
            configs.put("config/mic.cgi", new Config().put("enable", "yes", YES_NO));
            configs.put("config/icr.cgi", new Config().put("mode", "auto", oneOf("auto", "day", "night")));
            configs.put("config/motion.cgi", new Config()
                    .put("enable", "yes", YES_NO)
                    .put("mbmask", MOTION_AREA_FULL, v -> v.matches("[0-9A-Fa-f]{300}"))
                    .put("sensitivity", "80", range(0, 100))
                    .put("pir", "no", YES_NO)
                    .put("pir_sensitivity", "50", range(0, 100)));
            configs.put("config/audio_detection.cgi", new Config()
                    .put("enable", "no", YES_NO)
                    .put("sensitivity", "80", range(0, 100)));
            configs.put("config/sensor.cgi", new Config().put("mirror", "off", ON_OFF).put("flip", "off", ON_OFF));
            configs.put("config/privacy.cgi", new Config().put("enable", "no", YES_NO).put("manual", "off", ON_OFF));
            configs.put("config/camera_info.cgi", new Config().put("name", kind.model, ANY));
            configs.put("config/wireless_ap.cgi", new Config().put("enable", "off", ON_OFF));
            if (kind == Kind.NIPCA) {
                String list = "1280x720,640x360,320x180";
                profiles.add(new Profile(1, "H.264", "1280x720", list, true));
                profiles.add(new Profile(2, "H.264", "640x360", list, true));
                profiles.add(new Profile(3, "MJPEG", "640x360", list, false));
            } else {
                String list = "1920x1080,1280x720,640x360,320x180";
                profiles.add(new Profile(1, "MJPEG", "1280x720", list, false));
                profiles.add(new Profile(2, "H.264", "1280x720", list, true));
                profiles.add(new Profile(3, "H.264", "640x360", list, true));
            }
        }
    }

    private static String legacyResolution(String code) {
        switch (code) {
            case "1":
                return "320x240";
            case "3":
                return "1280x720";
            default:
                return "640x480";
        }
    }

    private synchronized String streamInfo() {
        StringBuilder sb = new StringBuilder();
        if (kind.legacy()) {
            Config image = configs.get("image.cgi");
            sb.append("vprofilenum=2").append(CRLF);
            sb.append("vprofile1=MJPEG").append(CRLF);
            sb.append("vprofileres1=").append(legacyResolution(image.get("VideoResolution"))).append(CRLF);
            sb.append("vprofile2=H.264").append(CRLF);
            sb.append("vprofileres2=").append(legacyResolution(image.get("VideoResolution264"))).append(CRLF);
            sb.append("resolutions=320x240,640x480,1280x720").append(CRLF);
        } else {
            sb.append("vprofilenum=").append(profiles.size()).append(CRLF);
            for (Profile p : profiles) {
                sb.append("vprofile").append(p.id).append('=').append(p.codec).append(CRLF);
                sb.append("vprofileres").append(p.id).append('=').append(p.config.get("resolution")).append(CRLF);
                sb.append("resolutionlist").append(p.id).append('=').append(p.resolutions).append(CRLF);
            }
        }
        return sb.toString();
    }

    private static int[] size(String resolution) {
        String[] wh = resolution.split("x");
        return new int[] { Integer.parseInt(wh[0]), Integer.parseInt(wh[1]) };
    }

    /** Picture settings as they are now. */
    private synchronized CameraMedia.Look look() {
        CameraMedia.Look look = new CameraMedia.Look();
        switch (kind) {
            case NIPCA_AUTH:
                look.color = new java.awt.Color(30, 130, 120);
                break;
            case LEGACY:
                look.color = new java.awt.Color(170, 100, 40);
                break;
            case DCS5025:
                look.color = new java.awt.Color(110, 70, 150);
                break;
            default:
                break;
        }
        look.pan = pan;
        look.tilt = tilt;
        if (kind.legacy()) {
            look.night = configs.get("daynight.cgi").get("DayNightMode").equals("3");
        } else {
            look.night = configs.get("config/icr.cgi").get("mode").equals("night");
            look.mirror = configs.get("config/sensor.cgi").get("mirror").equals("on");
            look.flip = configs.get("config/sensor.cgi").get("flip").equals("on");
            look.privacy = configs.get("config/privacy.cgi").get("manual").equals("on");
        }
        return look;
    }

    /** {width, height, fps} of the MJPEG stream and the snapshot. */
    private synchronized int[] mjpegFormat() {
        if (kind.legacy()) {
            Config image = configs.get("image.cgi");
            int[] wh = size(legacyResolution(image.get("VideoResolution")));
            return new int[] { wh[0], wh[1], Integer.parseInt(image.get("FrameRate")) };
        }
        for (Profile p : profiles) {
            if (p.codec.equals("MJPEG")) {
                int[] wh = size(p.config.get("resolution"));
                return new int[] { wh[0], wh[1], Integer.parseInt(p.config.get("framerate")) };
            }
        }
        return new int[] { 640, 360, 5 };
    }

    private synchronized boolean micOn() {
        return kind.legacy() ? configs.get("audiocfg.cgi").get("AudioEnable").equals("1")
                : configs.get("config/mic.cgi").get("enable").equals("yes");
    }

    // ---------------------------------------------------------------------------------------
    // HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            while (path.startsWith("/")) {
                path = path.substring(1);
            }
            Map<String, String> params = parseQuery(ex.getRequestURI().getRawQuery());
            if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
                byte[] body = readAll(ex.getRequestBody());
                params.putAll(parseQuery(new String(body, StandardCharsets.UTF_8)));
            }

            if (!path.equals("common/info.cgi")
                    && !(kind == Kind.NIPCA_AUTH && path.equals("common/authentication.cgi"))) {
                boolean allowed = (kind == Kind.NIPCA_AUTH) ? sessionAllowed(ex, path, params) : basicAllowed(ex);
                if (!allowed) {
                    if (kind == Kind.NIPCA_AUTH && !MEDIA.contains(path)) {
                        text(ex, 200, "resultcode=unauthorized" + CRLF);
                    } else {
                        ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"" + kind.model + "\"");
                        text(ex, 401, "resultcode=unauthorized" + CRLF);
                    }
                    return;
                }
            }
            // A camera ends each answer by closing the connection, so a client that stops reading
            // an endless stream drops it instead of reading it to its end.
            ex.getResponseHeaders().set("Connection", "close");
            route(ex, path, params);
        } catch (IOException e) {
            // the client went away
        } finally {
            ex.close();
        }
    }

    /** Paths whose answer is media, not key=value text; they get 401 when not allowed. */
    private static final List<String> MEDIA = Arrays.asList("video/mjpg.cgi", "video/video.cgi", "image/jpeg.cgi",
            "audio/ACAS.cgi", "config/notify_stream.cgi", "config/sdcard_download.cgi");

    private void route(HttpExchange ex, String path, Map<String, String> params) throws IOException {
        // shared by all kinds
        switch (path) {
            case "common/info.cgi":
                text(ex, 200, info());
                return;
            case "config/stream_info.cgi":
                text(ex, 200, streamInfo());
                return;
            case "video/mjpg.cgi":
                mjpegStream(ex);
                return;
            case "image/jpeg.cgi":
                snapshot(ex);
                return;
            case "config/ptz_move_rel.cgi":
                text(ex, 200, ptzMove(params));
                return;
            case "config/ptz_home.cgi":
                text(ex, 200, ptzHome(params));
                return;
            default:
                break;
        }
        if (kind.legacy()) {
            switch (path) {
                case "h264.cgi":
                    legacyH264Stream(ex);
                    return;
                case "audio.cgi":
                    wavStream(ex);
                    return;
                case "sounddb.cgi":
                    legacySoundLevels(ex);
                    return;
                default:
                    break;
            }
        } else {
            switch (path) {
                case "config/video.cgi":
                    text(ex, 200, videoConfig(params));
                    return;
                case "video/video.cgi":
                    nipcaH264Stream(ex, params);
                    return;
                case "audio/ACAS.cgi":
                    nipcaAudioStream(ex);
                    return;
                case "config/notify_stream.cgi":
                    nipcaSoundLevels(ex);
                    return;
                default:
                    break;
            }
        }
        if (kind == Kind.NIPCA_AUTH) {
            switch (path) {
                case "common/authentication.cgi":
                    text(ex, 200, authentication(ex, params));
                    return;
                case "config/keepalive.cgi":
                    text(ex, 200, "status=yes" + CRLF);
                    return;
                case "config/sdcard.cgi":
                    text(ex, 200, sdStatus());
                    return;
                case "config/sdcard_format.cgi":
                    text(ex, 200, sdFormat(params));
                    return;
                case "config/sdcard_list_filter.cgi":
                    json(ex, sdListFilter(params));
                    return;
                case "config/sdcard_list_cal.cgi":
                    json(ex, sdListCal(params));
                    return;
                case "config/sdcard_delete.cgi":
                    text(ex, 200, sdDelete(params));
                    return;
                case "config/sdcard_download.cgi":
                    sdDownload(ex, params);
                    return;
                default:
                    break;
            }
        }
        Config config;
        synchronized (this) {
            config = configs.get(path);
        }
        if (config != null) {
            String reply;
            synchronized (this) {
                config.apply(params);
                reply = config.reply();
            }
            text(ex, 200, reply);
            return;
        }
        text(ex, 404, "resultcode=not found" + CRLF);
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String key = eq >= 0 ? pair.substring(0, eq) : pair;
                String value = eq >= 0 ? pair.substring(eq + 1) : "";
                params.put(decode(key), decode(value));
            }
        }
        return params;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
            return s;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    private static void text(HttpExchange ex, int code, String body) throws IOException {
        send(ex, code, "text/plain", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void json(HttpExchange ex, String body) throws IOException {
        send(ex, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream os = ex.getResponseBody();
            os.write(body);
            os.flush();
        }
    }

    private static void pause(long millis) throws IOException {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("stopped");
        }
    }

    // ---------------------------------------------------------------------------------------
    // Authentication

    /** Basic auth with user admin and the camera's password, as the app puts it in its URLs. */
    private boolean basicAllowed(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
            return false;
        }
        try {
            String given = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
            return given.equals("admin:" + password);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static final class Session {
        String challenge;
        String publicKey;
        String privateKey;
        boolean loggedIn;
    }

    private static String hmacMd5(String key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacMD5");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacMD5"));
            byte[] out = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : out) {
                sb.append(String.format(Locale.US, "%02X", b & 0xff));
            }
            return sb.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format(Locale.US, "%02X", x & 0xff));
        }
        return sb.toString();
    }

    private static String cookieUid(HttpExchange ex) {
        List<String> cookies = ex.getRequestHeaders().get("Cookie");
        if (cookies != null) {
            for (String line : cookies) {
                for (String part : line.split(";")) {
                    String p = part.trim();
                    if (p.startsWith("uid=")) {
                        return p.substring(4);
                    }
                }
            }
        }
        return null;
    }

    /**
     * act=request: a new session with challenge, public key and cookie. act=login: the session
     * named by the uid cookie logs in when loginpassword is HMAC-MD5(private key, challenge),
     * where the private key is HMAC-MD5(public key + password, challenge), both upper-case hex.
     */
    private synchronized String authentication(HttpExchange ex, Map<String, String> params) {
        String act = params.get("act");
        String user = params.get("username");
        if ("request".equals(act)) {
            if (user == null || !user.equalsIgnoreCase("admin")) {
                return "LoginResult=Failed" + CRLF;
            }
            Session s = new Session();
            s.challenge = randomHex(16);
            s.publicKey = randomHex(16);
            s.privateKey = hmacMd5(s.publicKey + password, s.challenge);
            String cookie = randomHex(8);
            sessions.put(cookie, s);
            return "LoginResult=OK" + CRLF + "Challenge=" + s.challenge + CRLF + "PublicKey=" + s.publicKey + CRLF
                    + "Cookie=" + cookie + CRLF;
        } else if ("login".equals(act)) {
            Session s = sessions.get(String.valueOf(cookieUid(ex)));
            String given = params.get("loginpassword");
            if (s != null && given != null && given.equalsIgnoreCase(hmacMd5(s.privateKey, s.challenge))) {
                s.loggedIn = true;
                return "LoginResult=success" + CRLF;
            }
            return "LoginResult=failed" + CRLF;
        }
        return "LoginResult=Failed" + CRLF;
    }

    /** A logged-in uid cookie, and sid = HMAC-MD5(private key, "ts/path") for the request's ts. */
    private synchronized boolean sessionAllowed(HttpExchange ex, String path, Map<String, String> params) {
        Session s = sessions.get(String.valueOf(cookieUid(ex)));
        String ts = params.get("ts");
        String sid = params.get("sid");
        return s != null && s.loggedIn && ts != null && sid != null
                && sid.equalsIgnoreCase(hmacMd5(s.privateKey, ts + "/" + path));
    }

    // ---------------------------------------------------------------------------------------
    // Text CGIs

    private static String macWithColons(String mac) {
        String hex = mac.replaceAll("[^0-9A-Fa-f]", "").toUpperCase(Locale.US);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            if (sb.length() > 0) {
                sb.append(':');
            }
            sb.append(hex, i, i + 2);
        }
        return sb.toString();
    }

    private synchronized String info() {
        String name = kind.legacy() ? kind.model : configs.get("config/camera_info.cgi").get("name");
        return "model=" + kind.model + CRLF + "name=" + name + CRLF + "macaddr=" + macWithColons(mac) + CRLF;
    }

    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    private synchronized String ptzMove(Map<String, String> params) {
        try {
            pan = clamp(pan + Integer.parseInt(params.getOrDefault("p", "0")), -180, 180);
            tilt = clamp(tilt + Integer.parseInt(params.getOrDefault("t", "0")), -160, 160);
        } catch (NumberFormatException e) {
            // nothing moves
        }
        return "pan=" + pan + CRLF + "tilt=" + tilt + CRLF;
    }

    private synchronized String ptzHome(Map<String, String> params) {
        if ("go".equals(params.get("act"))) {
            pan = 0;
            tilt = 0;
        }
        return "pan=" + pan + CRLF + "tilt=" + tilt + CRLF;
    }

    private synchronized Profile profile(String id) {
        for (Profile p : profiles) {
            if (String.valueOf(p.id).equals(id)) {
                return p;
            }
        }
        return null;
    }

    private synchronized String videoConfig(Map<String, String> params) {
        Profile p = profile(params.getOrDefault("profileid", "1"));
        if (p == null) {
            return "resultcode=invalid profileid" + CRLF;
        }
        p.config.apply(params);
        return p.config.reply();
    }

    // ---------------------------------------------------------------------------------------
    // Media

    private void mjpegStream(HttpExchange ex) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace;boundary=" + BOUNDARY);
        ex.sendResponseHeaders(200, 0);
        OutputStream os = ex.getResponseBody();
        for (int i = 0; i < MAX_FRAMES; i++) {
            int[] format = mjpegFormat();
            byte[] jpg = CameraMedia.jpeg(format[0], format[1], look(), frameCounter.incrementAndGet());
            String head = "--" + BOUNDARY + CRLF + "Content-Type: image/jpeg" + CRLF + "Content-Length: " + jpg.length
                    + CRLF + CRLF;
            os.write(head.getBytes(StandardCharsets.ISO_8859_1));
            os.write(jpg);
            os.write(CRLF.getBytes(StandardCharsets.ISO_8859_1));
            os.flush();
            pause(1000 / clamp(format[2], 1, 30));
        }
    }

    private void snapshot(HttpExchange ex) throws IOException {
        int[] format = mjpegFormat();
        send(ex, 200, "image/jpeg", CameraMedia.jpeg(format[0], format[1], look(), frameCounter.incrementAndGet()));
    }

    /** video/video.cgi?profileid=n: 40-byte NIPCA headers, each followed by one H.264 access unit. */
    private void nipcaH264Stream(HttpExchange ex, Map<String, String> params) throws IOException {
        Profile p = profile(params.getOrDefault("profileid", "1"));
        if (p == null || !p.codec.equals("H.264")) {
            text(ex, 404, "resultcode=no such H.264 profile" + CRLF);
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, 0);
        OutputStream os = ex.getResponseBody();
        for (int i = 0; i < MAX_FRAMES; i++) {
            int[] wh;
            int fps;
            synchronized (this) {
                wh = CameraMedia.h264Size(size(p.config.get("resolution"))[0], size(p.config.get("resolution"))[1]);
                fps = clamp(Integer.parseInt(p.config.get("framerate")), 1, 30);
            }
            int n = frameCounter.incrementAndGet();
            byte[] frame = CameraMedia.annexBFrame(CameraMedia.picture(wh[0], wh[1], look(), n), n);
            os.write(CameraMedia.nipcaHeader(frame.length, System.currentTimeMillis(), fps, wh[0], wh[1]));
            os.write(frame);
            os.flush();
            pause(1000 / fps);
        }
    }

    /** h264.cgi: a 128-byte header, then H.264 access units in Annex B form. */
    private void legacyH264Stream(HttpExchange ex) throws IOException {
        int[] wh;
        int fps;
        synchronized (this) {
            Config image = configs.get("image.cgi");
            int[] res = size(legacyResolution(image.get("VideoResolution264")));
            wh = CameraMedia.h264Size(res[0], res[1]);
            fps = clamp(Integer.parseInt(image.get("FrameRate")), 1, 30);
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, 0);
        OutputStream os = ex.getResponseBody();
        os.write(CameraMedia.legacyVideoHeader(fps, wh[0], wh[1], 512));
        for (int i = 0; i < MAX_FRAMES; i++) {
            int n = frameCounter.incrementAndGet();
            os.write(CameraMedia.annexBFrame(CameraMedia.picture(wh[0], wh[1], look(), n), n));
            os.flush();
            pause(1000 / fps);
        }
    }

    private static final int AUDIO_BLOCK_SAMPLES = 512;

    /** audio/ACAS.cgi: 40-byte NIPCA headers, each followed by a block of PCM (silent while the mic is off). */
    private void nipcaAudioStream(HttpExchange ex) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, 0);
        OutputStream os = ex.getResponseBody();
        long start = System.currentTimeMillis();
        long blocks = (long) MAX_AUDIO_SECONDS * CameraMedia.AUDIO_SAMPLE_RATE / AUDIO_BLOCK_SAMPLES;
        for (long b = 0; b < blocks; b++) {
            byte[] pcm = CameraMedia.tone(b * AUDIO_BLOCK_SAMPLES, AUDIO_BLOCK_SAMPLES, micOn());
            os.write(CameraMedia.nipcaHeader(pcm.length, System.currentTimeMillis(), CameraMedia.AUDIO_CHANNELS,
                    CameraMedia.AUDIO_SAMPLE_RATE, CameraMedia.AUDIO_BITS));
            os.write(pcm);
            os.flush();
            paceAudio(start, b + 1);
        }
    }

    /** audio.cgi: a WAV header, then PCM (silent while the mic is off). */
    private void wavStream(HttpExchange ex) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "audio/wav");
        ex.sendResponseHeaders(200, 0);
        OutputStream os = ex.getResponseBody();
        long blocks = (long) MAX_AUDIO_SECONDS * CameraMedia.AUDIO_SAMPLE_RATE / AUDIO_BLOCK_SAMPLES;
        os.write(CameraMedia.wavHeader((int) (blocks * AUDIO_BLOCK_SAMPLES * 2)));
        long start = System.currentTimeMillis();
        for (long b = 0; b < blocks; b++) {
            os.write(CameraMedia.tone(b * AUDIO_BLOCK_SAMPLES, AUDIO_BLOCK_SAMPLES, micOn()));
            os.flush();
            paceAudio(start, b + 1);
        }
    }

    /** Keeps audio in real time: block n is due n block lengths after the start. */
    private static void paceAudio(long start, long sent) throws IOException {
        long due = start + sent * AUDIO_BLOCK_SAMPLES * 1000L / CameraMedia.AUDIO_SAMPLE_RATE;
        long wait = due - System.currentTimeMillis();
        if (wait > 0) {
            pause(wait);
        }
    }

    /** config/notify_stream.cgi: one "audio_detect_val=<level>" line per second. */
    private void nipcaSoundLevels(HttpExchange ex) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "text/plain");
        ex.sendResponseHeaders(200, 0);
        OutputStream os = ex.getResponseBody();
        for (int t = 0; t < MAX_NOTIFY_SECONDS; t++) {
            os.write(("audio_detect_val=" + CameraMedia.soundLevel(t) + CRLF).getBytes(StandardCharsets.US_ASCII));
            os.flush();
            pause(1000);
        }
    }

    /** sounddb.cgi: one level per second, as a single character code followed by NUL. */
    private void legacySoundLevels(HttpExchange ex) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, 0);
        OutputStream os = ex.getResponseBody();
        for (int t = 0; t < MAX_NOTIFY_SECONDS; t++) {
            os.write(new byte[] { (byte) CameraMedia.soundLevel(t), 0 });
            os.flush();
            pause(1000);
        }
    }

    // ---------------------------------------------------------------------------------------
    // SD card (NIPCA_AUTH)

    private static final class Recording {
        final boolean video;
        final String path;
        final List<String> names = new ArrayList<String>();
        final Date time;
        final String triggerType;
        final String triggerSource;
        final int triggerId;

        Recording(boolean video, String path, Date time, String triggerType, String triggerSource, int triggerId) {
            this.video = video;
            this.path = path;
            this.time = time;
            this.triggerType = triggerType;
            this.triggerSource = triggerSource;
            this.triggerId = triggerId;
        }
    }

    private static final int PICTURES_PER_SET = 3;

    private void initRecordings() {
        long now = System.currentTimeMillis() / 1000 * 1000;
        long minute = 60 * 1000L;
        addRecording(true, new Date(now - 5 * minute), "motion", mac, 1);
        addRecording(false, new Date(now - 47 * minute), "sound", mac, 2);
        addRecording(true, new Date(now - 180 * minute), "motion", mac, 1);
        addRecording(false, new Date(now - 26 * 60 * minute), "motion", mac, 1);
        addRecording(true, new Date(now - 50 * 60 * minute), "sound", mac, 2);
        addRecording(false, new Date(now - 75 * 60 * minute), "motion", mac, 1);
    }

    private static String thumbnailName(String name) {
        return "." + name.split("\\.", 2)[0] + ".jpg";
    }

    private synchronized void addRecording(boolean video, Date time, String triggerType, String source, int id) {
        // File names come from the time, so a second already taken moves the recording earlier.
        while (recordingAt(video, time)) {
            time = new Date(time.getTime() - 1000);
        }
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(time);
        String clock = new SimpleDateFormat("HHmmss", Locale.US).format(time);
        Recording r = new Recording(video, (video ? "video/" : "picture/") + day, time, triggerType, source, id);
        CameraMedia.Look look = look();
        look.pan = 0;
        look.tilt = 0;
        look.privacy = false;
        int counter = (int) ((time.getTime() / 1000) % 100000);
        if (video) {
            String name = clock + ".mp4";
            r.names.add(name);
            sdFiles.put(r.path + "/" + name, CameraMedia.mp4(256, 144, look, counter, 8));
            sdFiles.put(r.path + "/" + thumbnailName(name), CameraMedia.jpeg(160, 90, look, counter));
        } else {
            for (int i = 1; i <= PICTURES_PER_SET; i++) {
                String name = clock + "_" + i + ".jpg";
                r.names.add(name);
                sdFiles.put(r.path + "/" + name, CameraMedia.jpeg(640, 360, look, counter + i));
                sdFiles.put(r.path + "/" + thumbnailName(name), CameraMedia.jpeg(160, 90, look, counter + i));
            }
        }
        recordings.add(r);
    }

    private boolean recordingAt(boolean video, Date time) {
        for (Recording r : recordings) {
            if (r.video == video && r.time.getTime() / 1000 == time.getTime() / 1000) {
                return true;
            }
        }
        return false;
    }

    private synchronized String sdStatus() {
        long used = 0;
        for (byte[] f : sdFiles.values()) {
            used += f.length;
        }
        int free = (int) (SD_TOTAL_KB - (used + 1023) / 1024);
        return "status=ready" + CRLF + "free=" + free + CRLF + "total=" + SD_TOTAL_KB + CRLF;
    }

    private String sdFormat(Map<String, String> params) throws IOException {
        if ("go".equals(params.get("format"))) {
            pause(1000);
            synchronized (this) {
                recordings.clear();
                sdFiles.clear();
            }
        }
        return sdStatus();
    }

    private static Date parseTime(String value, String pattern) {
        if (value == null || value.isEmpty() || value.equals("0")) {
            return null;
        }
        try {
            return new SimpleDateFormat(pattern, Locale.US).parse(value);
        } catch (ParseException e) {
            return null;
        }
    }

    private static String normalMac(String mac) {
        return mac == null ? "" : mac.replaceAll("[^0-9A-Fa-f]", "").toUpperCase(Locale.US);
    }

    /** Newest first; optional start and end time (yyyyMMddHHmmss, inclusive) and trigger; paged. */
    private synchronized String sdListFilter(Map<String, String> params) {
        Date start = parseTime(params.get("starttime"), "yyyyMMddHHmmss");
        Date end = parseTime(params.get("endtime"), "yyyyMMddHHmmss");
        String source = params.get("trigger_source");
        String triggerId = params.get("trigger_id");
        List<Recording> found = new ArrayList<Recording>();
        for (Recording r : recordings) {
            if (start != null && r.time.before(start)) continue;
            if (end != null && r.time.after(end)) continue;
            if (source != null && !normalMac(source).equals(normalMac(r.triggerSource))) continue;
            if (triggerId != null && !triggerId.equals(String.valueOf(r.triggerId))) continue;
            found.add(r);
        }
        found.sort((a, b) -> b.time.compareTo(a.time));
        int pageSize = parseInt(params.get("pagesize"), 20);
        int page = Math.max(1, parseInt(params.get("page"), 1));
        List<Recording> shown = found;
        if (pageSize > 0) {
            int from = Math.min(found.size(), (page - 1) * pageSize);
            shown = found.subList(from, Math.min(found.size(), from + pageSize));
        }
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        StringBuilder sb = new StringBuilder("{\"result\":{\"code\":0},\"total\":" + found.size() + ",\"List\":[");
        for (int i = 0; i < shown.size(); i++) {
            Recording r = shown.get(i);
            if (i > 0) sb.append(',');
            sb.append("{\"file_type\":\"").append(r.video ? "video" : "picture").append('"');
            if (r.video) {
                sb.append(",\"file_path\":").append(quote(r.path));
                sb.append(",\"file_name\":").append(quote(r.names.get(0)));
            } else {
                StringBuilder paths = new StringBuilder();
                StringBuilder names = new StringBuilder();
                for (int k = 0; k < r.names.size(); k++) {
                    if (k > 0) {
                        paths.append(',');
                        names.append(',');
                    }
                    paths.append(quote(r.path));
                    names.append(quote(r.names.get(k)));
                }
                sb.append(",\"file_path\":[").append(paths).append(']');
                sb.append(",\"file_name\":[").append(names).append(']');
            }
            sb.append(",\"file_time\":\"").append(fmt.format(r.time)).append('"');
            sb.append(",\"trigger_type\":").append(quote(r.triggerType));
            sb.append(",\"trigger_id\":\"").append(r.triggerId).append('"');
            sb.append(",\"trigger_source\":").append(quote(r.triggerSource)).append('}');
        }
        return sb.append("]}").toString();
    }

    /** The days (yyyyMMdd) with recordings between starttime and endtime, both inclusive. */
    private synchronized String sdListCal(Map<String, String> params) {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd", Locale.US);
        String start = params.get("starttime");
        String end = params.get("endtime");
        TreeSet<String> days = new TreeSet<String>();
        for (Recording r : recordings) {
            String day = fmt.format(r.time);
            if (start != null && !start.equals("0") && day.compareTo(start) < 0) continue;
            if (end != null && !end.isEmpty() && day.compareTo(end) > 0) continue;
            days.add(day);
        }
        StringBuilder sb = new StringBuilder("{\"result\":{\"code\":0},\"List\":[");
        boolean first = true;
        for (String d : days) {
            if (!first) sb.append(',');
            sb.append('"').append(d).append('"');
            first = false;
        }
        return sb.append("]}").toString();
    }

    /**
     * name=":path/file:path/file..." deletes each file and its thumbnail; items answers
     * "path/file|type|status" per file, status 0 deleted, 1 not there.
     */
    private synchronized String sdDelete(Map<String, String> params) {
        StringBuilder items = new StringBuilder();
        int num = 0;
        for (String entry : params.getOrDefault("name", "").split(":")) {
            if (entry.isEmpty()) {
                continue;
            }
            num++;
            int slash = entry.lastIndexOf('/');
            String path = slash >= 0 ? entry.substring(0, slash) : "";
            String name = entry.substring(slash + 1);
            int status = 1;
            String type = "unknown";
            for (Iterator<Recording> it = recordings.iterator(); it.hasNext();) {
                Recording r = it.next();
                if (r.path.equals(path) && r.names.remove(name)) {
                    sdFiles.remove(entry);
                    sdFiles.remove(path + "/" + thumbnailName(name));
                    status = 0;
                    type = r.video ? "video" : "picture";
                    if (r.names.isEmpty()) {
                        it.remove();
                    }
                    break;
                }
            }
            if (items.length() > 0) {
                items.append(':');
            }
            items.append(entry).append('|').append(type).append('|').append(status);
        }
        return "sd_status=ready" + CRLF + "num=" + num + CRLF + "items=" + items + CRLF;
    }

    /** path and file name one stored file; a Range of "bytes=n-" sends the rest from n. */
    private void sdDownload(HttpExchange ex, Map<String, String> params) throws IOException {
        String path = params.getOrDefault("path", "");
        String file = params.getOrDefault("file", "");
        byte[] data;
        synchronized (this) {
            data = sdFiles.get(path + "/" + file);
        }
        if (data == null) {
            // A text answer, as the app expects for a missing file.
            text(ex, 200, "sd_status=ready" + CRLF + "file=" + file + " not exist" + CRLF + "result=fail" + CRLF);
            return;
        }
        String type = file.endsWith(".mp4") ? "video/mp4" : "image/jpeg";
        Headers headers = ex.getResponseHeaders();
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
            int from = parseInt(range.substring(6, range.length() - 1), 0);
            if (from >= data.length) {
                headers.set("Content-Range", "bytes */" + data.length);
                send(ex, 416, type, new byte[0]);
                return;
            }
            headers.set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
            send(ex, 206, type, Arrays.copyOfRange(data, from, data.length));
            return;
        }
        send(ex, 200, type, data);
    }

    private static int parseInt(String s, int fallback) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException | NullPointerException e) {
            return fallback;
        }
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
