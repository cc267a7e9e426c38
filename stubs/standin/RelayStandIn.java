// Stand-in hosts for the cameras' relay server (not a real relay): on 127.0.0.1, the legacy relay
// (login port: HEALTH, AUTH_REQ / challenge / RELAY_FETCH_REQ; sync port: ADOPT_CH_REQ, OK cookie,
// AOK, AUTH_REQUIRED) and the HTTP relay (index.php: nonce, session, download and upload streams),
// as the app's RelayTunnelConnection and HttpTunnel speak them. Behind each tunnel it plays the
// camera's side: the channels in the tunnel's frames (see TunnelData) are connected to the camera
// stand-in. Keys (bid, certificate) are announced by SignalingStandIn. See notes/relay.md.
package standin;

import com.drarano.mydlink.util.Common;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RelayStandIn {
    private static final String HOST = "127.0.0.1";
    private static final int AUTH_REQ = 11;
    private static final int CHALL_REQ = 71;
    private static final int CHALL_REP = 72;
    private static final int REP_OK = 80;
    private static final int REP_FAIL = 81;
    private static final int RELAY_FETCH_REQ = 41;
    private static final int ADOPT_CH_REQ = 61;
    private static final int HEALTH = 91;
    private static final int AUTH_REQUIRED = 0x50;
    private static final int FRAME = 1024;
    private static final int OK_COOKIE = 0x4F4B0000;
    private static final int AOK_COOKIE = 0x414F4B00;
    private static final int DATA_COOKIE = 0x44415400;
    private static final int KEEP_ALIVE_COOKIE = 0x4B414C00;
    private static final int INIT = (int) Common.CHANNEL_STATE_INIT;
    private static final int DATA = (int) Common.CHANNEL_STATE_DATA;
    private static final int EXIT = (int) Common.CHANNEL_STATE_EXIT;
    /** The HTTP relay's key, as the app's HttpTunnel has it. */
    private static final String PRE_KEY = "9f61e8207bac11e0819a0800200c9a66";
    /** Bytes of one upload stream of the HTTP relay before the client opens the next. */
    private static final int UPLOAD_LENGTH = 64 * 1024;

    private final SecureRandom random = new SecureRandom();
    private ServerSocket login;
    private ServerSocket sync;
    private ServerSocket http;

    /** A camera as the relay reaches it: its access key and its HTTP server. */
    private static final class Peer {
        final String authKey;
        final String host;
        final int port;

        Peer(String authKey, String host, int port) {
            this.authKey = authKey;
            this.host = host;
            this.port = port;
        }
    }

    /** A key announced by the signalling server: the app's bid for a camera, its certificate. */
    private static final class Key {
        final String did;
        final String bid;
        final String certificate;

        Key(String did, String bid, String certificate) {
            this.did = did;
            this.bid = bid;
            this.certificate = certificate;
        }
    }

    private final Map<String, Peer> peers = new HashMap<>();
    private final Map<String, Key> keys = new HashMap<>();
    /** Fetched pairings of the login port waiting for their sync connection, by pair key (hex). */
    private final Map<String, String> pairings = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, HttpSession> httpSessions = new HashMap<>();
    private final Map<String, HttpSession> httpNonces = new HashMap<>();
    private final List<String> commands = new ArrayList<>();
    private int keepAlives;

    public synchronized void start() throws IOException {
        InetAddress host = InetAddress.getByName(HOST);
        login = new ServerSocket(0, 50, host);
        sync = new ServerSocket(0, 50, host);
        http = new ServerSocket(0, 50, host);
        acceptLoop(login, this::login);
        acceptLoop(sync, this::sync);
        acceptLoop(http, this::http);
    }

    public synchronized void stop() {
        for (Closeable c : new Closeable[] {login, sync, http})
            closeQuietly(c);
        for (Session s : new ArrayList<>(sessions.values()))
            s.close();
    }

    public String host() {
        return HOST;
    }

    public int loginPort() {
        return login.getLocalPort();
    }

    public int syncPort() {
        return sync.getLocalPort();
    }

    public int httpPort() {
        return http.getLocalPort();
    }

    /** Lets the relay reach camera did (peer id) with its access key at host:port. */
    public synchronized void addPeer(String did, String authKey, String host, int port) {
        peers.put(did, new Peer(authKey, host, port));
    }

    /** A key the signalling server handed out: bid may open one tunnel to did with certificate. */
    public synchronized void expect(String did, String bid, String certificate) {
        keys.put(bid, new Key(did, bid, certificate));
    }

    /** Drops the key of bid and closes its tunnel. */
    public void release(String bid) {
        Session s;
        synchronized (this) {
            keys.remove(bid);
            s = sessions.get(bid);
        }
        if (s != null)
            s.close();
    }

    /** Bids of the tunnels open now. */
    public synchronized List<String> sessions() {
        return new ArrayList<>(sessions.keySet());
    }

    /** The commands received so far, in order ("HEALTH", "AUTH_REQ", "CHALL_REP ok", ...). */
    public synchronized List<String> commands() {
        return new ArrayList<>(commands);
    }

    /** Keep-alive frames received so far. */
    public synchronized int keepAlives() {
        return keepAlives;
    }

    private synchronized void log(String command) {
        commands.add(command);
    }

    private interface Handler {
        void handle(Socket s) throws IOException;
    }

    private void acceptLoop(ServerSocket server, Handler handler) {
        daemon("relay-standin-accept", () -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    s.setTcpNoDelay(true);
                    daemon("relay-standin", () -> {
                        try {
                            handler.handle(s);
                        } catch (IOException e) {
                            // the client went away
                        } finally {
                            closeQuietly(s);
                        }
                    });
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    // ---- legacy relay ----

    /** Login port: HEALTH, or AUTH_REQ, challenge, RELAY_FETCH_REQ; then held until the client closes. */
    private void login(Socket s) throws IOException {
        DataInputStream in = new DataInputStream(s.getInputStream());
        OutputStream out = s.getOutputStream();
        byte[] head = readFully(in, 2);
        if (head[1] == HEALTH) {
            log("HEALTH");
            out.write(new byte[] {1, REP_OK});
            return;
        }
        if (head[1] != AUTH_REQ)
            return;
        log("AUTH_REQ");
        byte[] challenge = new byte[8];
        random.nextBytes(challenge);
        out.write(concat(new byte[] {1, CHALL_REQ}, challenge));
        byte[] rep = readFully(in, 34);
        boolean ok = rep[1] == CHALL_REP && Arrays.equals(Arrays.copyOfRange(rep, 2, 34), encode(challenge));
        log("CHALL_REP " + (ok ? "ok" : "wrong"));
        out.write(new byte[] {1, (byte) (ok ? REP_OK : REP_FAIL)});
        if (!ok)
            return;
        byte[] fetch = readFully(in, 34);
        String did = new String(fetch, 2, 32, StandardCharsets.US_ASCII).replace("\0", "");
        byte[] pair = new byte[8];
        random.nextBytes(pair);
        synchronized (this) {
            ok = fetch[1] == RELAY_FETCH_REQ && peers.containsKey(did) && keyOf(did) != null;
            if (ok)
                pairings.put(hex(encode(pair)), did);
        }
        log("RELAY_FETCH_REQ " + did + (ok ? " ok" : " unknown"));
        out.write(ok ? concat(new byte[] {1, REP_OK}, pair) : new byte[] {1, REP_FAIL, 0, 0, 0, 0, 0, 0, 0, 0});
        while (ok && in.read() >= 0) {
            // the login connection lives as long as the client keeps it
        }
    }

    /** Sync port: ADOPT_CH_REQ with the pair key, OK cookie, AOK, AUTH_REQUIRED; then the tunnel's frames. */
    private void sync(Socket s) throws IOException {
        DataInputStream in = new DataInputStream(s.getInputStream());
        OutputStream out = s.getOutputStream();
        byte[] adopt = readFully(in, 34);
        String did;
        synchronized (this) {
            did = adopt[1] == ADOPT_CH_REQ ? pairings.remove(hex(Arrays.copyOfRange(adopt, 2, 34))) : null;
        }
        log("ADOPT_CH_REQ " + (did != null ? "ok" : "unknown"));
        if (did == null)
            return;
        out.write(ByteBuffer.allocate(FRAME).putInt(0, OK_COOKIE).array());
        if (ByteBuffer.wrap(readFully(in, FRAME)).getInt(0) != AOK_COOKIE)
            return;
        log("AOK");
        Key key = authorize(did, readFully(in, FRAME));
        if (key == null)
            return;
        out.write(ByteBuffer.allocate(FRAME).put(0, (byte) 1).put(1, (byte) AUTH_REQUIRED).array());
        Session session = open(key, out, s);
        if (session == null)
            return;
        byte[] frame = new byte[FRAME];
        try {
            while (true) {
                in.readFully(frame);
                session.onFrame(frame);
            }
        } catch (IOException e) {
            session.close();
        }
    }

    /** AUTH_REQUIRED |1|0x50|MD5(access key + certificate)|: the key of did it proves, or null. */
    private synchronized Key authorize(String did, byte[] auth) {
        Peer peer = peers.get(did);
        if (peer == null || auth[0] != 1 || auth[1] != AUTH_REQUIRED)
            return null;
        for (Key k : keys.values())
            if (k.did.equals(did) && !sessions.containsKey(k.bid)
                    && Arrays.equals(Arrays.copyOfRange(auth, 2, 18), md5(peer.authKey + k.certificate))) {
                log("AUTH_REQUIRED " + k.bid);
                return k;
            }
        log("AUTH_REQUIRED wrong");
        return null;
    }

    private synchronized Key keyOf(String did) {
        for (Key k : keys.values())
            if (k.did.equals(did) && !sessions.containsKey(k.bid))
                return k;
        return null;
    }

    private synchronized Session open(Key key, OutputStream out, Closeable connection) {
        if (!keys.containsKey(key.bid) || sessions.containsKey(key.bid))
            return null;
        Session session = new Session(key.bid, peers.get(key.did), out, connection);
        sessions.put(key.bid, session);
        return session;
    }

    // ---- HTTP relay ----

    /** One HTTP relay session: its id, current nonce, tunnel key and streams. */
    private static final class HttpSession {
        final String bid;
        final String did;
        String id;
        String nonce;
        Socket download;
        Session session;

        HttpSession(String bid, String did) {
            this.bid = bid;
            this.did = did;
        }
    }

    private void http(Socket s) throws IOException {
        InputStream in = s.getInputStream();
        OutputStream out = s.getOutputStream();
        Map<String, String> h = readHeaders(in);
        if (h == null)
            return;
        String act = h.getOrDefault("act", "");
        String nonce = h.getOrDefault("nonce", "");
        String authKey = h.getOrDefault("auth-key", "");
        log("HTTP " + act);
        if (act.equals("connect")) {
            Map<String, String> form = form(new String(readFully(new DataInputStream(in),
                    Integer.parseInt(h.getOrDefault("content-length", "0"))), StandardCharsets.UTF_8));
            HttpSession hs;
            synchronized (this) {
                if (nonce.equals("0")) {
                    hs = new HttpSession(form.get("User-Id"), form.get("Peer-Id"));
                    hs.nonce = newHex(8);
                    httpNonces.put(hs.nonce, hs);
                    respond(out, "Nonce: " + hs.nonce, "");
                    return;
                }
                hs = httpNonces.remove(nonce);
                if (hs == null || !authKey.equals(hex(md5(nonce + PRE_KEY)))) {
                    out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    return;
                }
                hs.id = newHex(8);
                hs.nonce = newHex(8);
                httpSessions.put(hs.id, hs);
            }
            respond(out, "Session-Id: " + hs.id + "\r\nNonce: " + hs.nonce, "pl=" + UPLOAD_LENGTH);
            return;
        }
        HttpSession hs;
        synchronized (this) {
            hs = httpSessions.get(h.getOrDefault("session-id", ""));
            if (hs == null || !authKey.equals(hex(md5(hs.nonce + PRE_KEY))))
                return;
            hs.nonce = newHex(8);
        }
        if (act.equals("download")) {
            out.write(("HTTP/1.1 200 OK\r\nNonce: " + hs.nonce + "\r\n\r\n\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            synchronized (this) {
                hs.download = s;
            }
            while (in.read() >= 0) {
                // frames go out on this stream until the client closes it
            }
            if (hs.session != null)
                hs.session.close();
        } else if (act.equals("upload")) {
            DataInputStream body = new DataInputStream(in);
            byte[] frame = new byte[FRAME];
            int read = 0;
            if (hs.session == null) {
                body.readFully(frame);
                read += FRAME;
                Key key = authorize(hs.did, frame);
                Socket download;
                synchronized (this) {
                    download = hs.download;
                }
                if (key == null || !key.bid.equals(hs.bid) || download == null)
                    return;
                OutputStream down = download.getOutputStream();
                synchronized (down) {
                    down.write(ByteBuffer.allocate(FRAME).put(0, (byte) 1).put(1, (byte) AUTH_REQUIRED).array());
                }
                hs.session = open(key, down, download);
                if (hs.session == null)
                    return;
            }
            try {
                for (; read < UPLOAD_LENGTH; read += FRAME) {
                    body.readFully(frame);
                    hs.session.onFrame(frame);
                }
                out.write(("HTTP/1.1 200 OK\r\nNonce: " + hs.nonce + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            } catch (IOException e) {
                hs.session.close();
            }
        }
    }

    private static void respond(OutputStream out, String headers, String body) throws IOException {
        out.write(("HTTP/1.1 200 OK\r\n" + headers + "\r\nContent-Length: " + body.length()
                + "\r\nConnection: close\r\n\r\n" + body).getBytes(StandardCharsets.US_ASCII));
    }

    /** The request's headers, names in lower case; null at the end of the stream. */
    private static Map<String, String> readHeaders(InputStream in) throws IOException {
        Map<String, String> h = new HashMap<>();
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        boolean first = true;
        int c;
        while ((c = in.read()) >= 0) {
            if (c != '\n') {
                if (c != '\r')
                    line.write(c);
                continue;
            }
            String l = line.toString("US-ASCII");
            line.reset();
            if (l.isEmpty())
                return h;
            int colon = l.indexOf(':');
            if (!first && colon > 0)
                h.put(l.substring(0, colon).trim().toLowerCase(), l.substring(colon + 1).trim());
            first = false;
        }
        return null;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> m = new HashMap<>();
        for (String p : body.split("&")) {
            int eq = p.indexOf('=');
            if (eq > 0)
                m.put(p.substring(0, eq), p.substring(eq + 1));
        }
        return m;
    }

    // ---- the camera's side of a tunnel ----

    /** The camera's end of one tunnel: its channels, each a connection to the camera stand-in. */
    private final class Session {
        final String bid;
        final Peer peer;
        final OutputStream out;
        final Closeable connection;
        final Socket[] channels = new Socket[Common.MAX_CHANNEL_NUM];
        final boolean[] sentExit = new boolean[Common.MAX_CHANNEL_NUM];
        volatile boolean closed;

        Session(String bid, Peer peer, OutputStream out, Closeable connection) {
            this.bid = bid;
            this.peer = peer;
            this.out = out;
            this.connection = connection;
        }

        void onFrame(byte[] f) {
            if (closed)
                return;
            ByteBuffer b = ByteBuffer.wrap(f);
            if (b.getInt(0) == KEEP_ALIVE_COOKIE) {
                synchronized (RelayStandIn.this) {
                    keepAlives++;
                }
                return;
            }
            int ch = b.getInt(4);
            if (b.getInt(0) != DATA_COOKIE || ch < 0 || ch >= channels.length)
                return;
            int state = b.getInt(8);
            if (state == INIT) {
                open(ch, b.getInt(16));
            } else if (state == DATA) {
                Socket s;
                synchronized (this) {
                    s = channels[ch];
                }
                try {
                    if (s != null)
                        s.getOutputStream().write(f, 16, b.getInt(12));
                } catch (IOException e) {
                    closeQuietly(s);
                }
            } else if (state == EXIT) {
                Socket s;
                synchronized (this) {
                    s = channels[ch];
                    channels[ch] = null;
                }
                if (s != null)
                    closeQuietly(s);
                else
                    exit(ch);
            }
        }

        /** INIT: connects the channel to the camera when it asks for the camera's HTTP port. */
        private void open(int ch, int port) {
            Socket s = null;
            try {
                if (port == peer.port)
                    s = new Socket(peer.host, port);
            } catch (IOException e) {
                s = null;
            }
            synchronized (this) {
                channels[ch] = s;
                sentExit[ch] = false;
            }
            if (s == null) {
                exit(ch);
                return;
            }
            Socket camera = s;
            daemon("relay-standin-channel", () -> {
                byte[] buf = new byte[FRAME - 16];
                try {
                    InputStream in = camera.getInputStream();
                    int n;
                    while ((n = in.read(buf)) > 0)
                        send(ch, DATA, buf, n);
                } catch (IOException e) {
                    // the camera or the app closed the channel
                }
                closeQuietly(camera);
                synchronized (this) {
                    if (channels[ch] == camera)
                        channels[ch] = null;
                }
                exit(ch);
            });
        }

        private void exit(int ch) {
            synchronized (this) {
                if (sentExit[ch])
                    return;
                sentExit[ch] = true;
            }
            try {
                send(ch, EXIT, new byte[0], 0);
            } catch (IOException e) {
                close();
            }
        }

        private void send(int ch, int state, byte[] payload, int length) throws IOException {
            ByteBuffer f = ByteBuffer.allocate(FRAME).putInt(DATA_COOKIE).putInt(ch).putInt(state).putInt(length);
            f.put(payload, 0, length);
            synchronized (out) {
                out.write(f.array());
                out.flush();
            }
        }

        void close() {
            closed = true;
            synchronized (RelayStandIn.this) {
                if (sessions.get(bid) == this)
                    sessions.remove(bid);
            }
            closeQuietly(connection);
            synchronized (this) {
                for (int i = 0; i < channels.length; i++)
                    if (channels[i] != null)
                        closeQuietly(channels[i]);
            }
        }
    }

    // ---- helpers ----

    /** The 32 bytes a challenge (or pair) code of 8 bytes is encoded to: method i+1 for byte i. */
    private static byte[] encode(byte[] code) {
        byte[] out = new byte[32];
        byte[] four = new byte[4];
        for (int i = 0; i < 8; i++) {
            Common.EncodeValue(code[i], four, i + 1);
            System.arraycopy(four, 0, out, i * 4, 4);
        }
        return out;
    }

    private static byte[] readFully(DataInputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        in.readFully(b);
        return b;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    private static byte[] md5(String s) {
        try {
            return MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private String newHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return hex(b);
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b)
            sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private static void closeQuietly(Closeable c) {
        try {
            if (c != null)
                c.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
