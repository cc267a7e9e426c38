// Stand-in host for the cameras' signalling server (not the real service): on 127.0.0.1, the
// pages the app's SignalingApiHelper and TunnelWorker ask (tsinfo.php device information,
// tsrelay.php relay parameters, tssmc.php key release), each a msg= query and an answer in the
// app's Encryption, the query signed with the camera's access key. It hands out a new bid and
// certificate per relay request and announces them to RelayStandIn. See notes/relay.md.
package standin;

import com.drarano.signal.Encryption;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SignalingStandIn {
    private static final String HOST = "127.0.0.1";
    /** TunnelWorker.CAP_HTTP_TUNNEL | CAP_AUTH_REQUIRED: two tunnels, each with a certificate. */
    private static final int CAMERA_CAP = 0x0010 | 0x0200;

    private final RelayStandIn relay;
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;

    private static final class Camera {
        final String authKey;
        final int port;
        boolean online = true;

        Camera(String authKey, int port) {
            this.authKey = authKey;
            this.port = port;
        }
    }

    private final Map<String, Camera> cameras = new HashMap<>();
    /** Open keys: bid -> did. */
    private final Map<String, String> keys = new HashMap<>();
    private final List<String> issued = new ArrayList<>();
    private final List<String> released = new ArrayList<>();

    public SignalingStandIn(RelayStandIn relay) {
        this.relay = relay;
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(HOST), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        server.stop(0);
    }

    /** The site address for a camera's cloud entry (mydlink signal_addr). */
    public String site() {
        return HOST + ":" + server.getAddress().getPort();
    }

    /**
     * A camera the server knows by its mydlink number did: its access key (cloud auth_key) and the
     * HTTP port it reports (at host, which the relay reaches).
     */
    public synchronized void addCamera(String did, String authKey, String host, int port) {
        cameras.put(did, new Camera(authKey, port));
        relay.addPeer(did, authKey, host, port);
    }

    /** Whether the camera is connected to the server; an offline camera gets no relay. */
    public synchronized void setOnline(String did, boolean online) {
        cameras.get(did).online = online;
    }

    /** Bids handed out so far. */
    public synchronized List<String> issued() {
        return new ArrayList<>(issued);
    }

    /** Bids whose key was released so far. */
    public synchronized List<String> released() {
        return new ArrayList<>(released);
    }

    private void handle(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        String plain = query != null && query.startsWith("msg=") ? new Encryption().decodeMessage(query.substring(4)) : null;
        String answer;
        synchronized (this) {
            answer = answer(ex.getRequestURI().getPath(), plain);
        }
        byte[] body = new Encryption().encodeMessage(answer).getBytes(StandardCharsets.US_ASCII);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private String answer(String page, String plain) {
        if (plain == null || !plain.contains("&key="))
            return "FAIL&error=bad_request";
        String req = plain.substring(0, plain.lastIndexOf("&key="));
        Map<String, String> p = new HashMap<>();
        for (String kv : req.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0)
                p.put(kv.substring(0, eq), kv.substring(eq + 1));
        }
        Camera cam = cameras.get(p.get("did"));
        if (cam == null)
            return "FAIL&error=unknown_device";
        if (!plain.substring(req.length() + 5).equals(md5(req + cam.authKey)))
            return "FAIL&error=bad_key";
        switch (page) {
            case "/tsinfo.php":
                return "SUCCESS&cap=" + CAMERA_CAP + "&ports=" + cam.port + ",443," + cam.port + ",443";
            case "/tsrelay.php": {
                if (!cam.online)
                    return "FAIL&error=device_not_ready";
                String bid = hex(8);
                String certificate = hex(16);
                keys.put(bid, p.get("did"));
                issued.add(bid);
                relay.expect(p.get("did"), bid, certificate);
                return "SUCCESS&params=" + relay.host() + "," + relay.host() + "," + relay.host() + "," + p.get("did")
                        + "," + bid + "," + relay.loginPort() + "," + relay.syncPort() + "," + certificate;
            }
            case "/tssmc.php": {
                String bid = p.get("bid");
                if (bid == null || !p.get("did").equals(keys.get(bid)))
                    return "FAIL&error=unknown_key";
                keys.remove(bid);
                released.add(bid);
                relay.release(bid);
                return "SUCCESS";
            }
            default:
                return "FAIL&error=unknown_page";
        }
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return String.format("%0" + (bytes * 2) + "x", new BigInteger(1, b));
    }

    private static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
