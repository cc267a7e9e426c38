/*
 * Stand-in host for the live-update relay (not the real service): the mobile relay the cloud names
 * in get_mobile_relay, which MDMonitor dials over TLS on 127.0.0.1. A connection opens with
 * "POST /connect" carrying "did" (the mobile id) and "hash" (the relay hash); the cloud stand-in
 * tells which account the pair belongs to, else the connection is closed. Then the relay streams
 * that account's device events one message at a time ("POST /notify", headers, blank line, the
 * JSON {"request_id","notify_id","created_at","data"}), waiting for the app's "response!" ack
 * before the next one. A test (or another stand-in) reports an account's device event with
 * notify(); what the cloud keeps of it (1001 online, 1006 firmware upgrade status) is recorded there.
 */
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MonitorRelayStandIn {
    private static final char[] STORE_PASSWORD = "standin".toCharArray();
    private static final Pattern FIELD = Pattern.compile("\"(did|hash)\":\"([^\"]*)\"");
    private static final String ACK = "response!";

    private final CloudStandIn cloud;
    private final SecureRandom random = new SecureRandom();
    private final List<Session> sessions = new ArrayList<>();
    private final Map<String, Integer> connections = new HashMap<>();
    private SSLContext context;
    private ServerSocket server;

    private static class Session {
        String email;
        Socket socket;
        final BlockingQueue<String> queue = new LinkedBlockingQueue<>();
        final Semaphore acks = new Semaphore(0);
    }

    public MonitorRelayStandIn(CloudStandIn cloud) {
        this.cloud = cloud;
    }

    /**
     * Makes the relay's key and certificate (keytool), listens on 127.0.0.1 (ephemeral port).
     * trustContext() is the host's trust in that certificate.
     */
    public synchronized void start() throws IOException {
        if (server != null)
            return;
        try {
            File store = File.createTempFile("relay-standin", ".p12");
            store.delete();
            store.deleteOnExit();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "relay", "-keyalg", "EC", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                    "-validity", "3650", "-storetype", "PKCS12", "-keystore", store.getPath(),
                    "-storepass", new String(STORE_PASSWORD)).redirectErrorStream(true).start();
            keytool.getInputStream().readAllBytes();
            if (keytool.waitFor() != 0)
                throw new IOException("keytool failed");
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                keys.load(in, STORE_PASSWORD);
            }
            KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
            trusted.load(null, null);
            trusted.setCertificateEntry("relay", keys.getCertificate("relay"));
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, STORE_PASSWORD);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trusted);
            context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        } catch (InterruptedException | java.security.GeneralSecurityException e) {
            throw new IOException("relay stand-in key", e);
        }
        server = context.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(this::acceptLoop, "monitor-relay-standin");
        accept.setDaemon(true);
        accept.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** An SSL context that trusts this relay's certificate (and its key). */
    public SSLContext trustContext() {
        return context;
    }

    private void acceptLoop() {
        while (true) {
            Socket socket;
            try {
                socket = server.accept();
            } catch (IOException e) {
                return;
            }
            Thread t = new Thread(() -> serve(socket), "monitor-relay-session");
            t.setDaemon(true);
            t.start();
        }
    }

    /**
     * Reads the connect request and checks mid and hash with the cloud; then a writer sends the
     * queued events, each after the ack of the one before, while this thread reads the acks until
     * the stream ends.
     */
    private void serve(Socket socket) {
        Session session = new Session();
        session.socket = socket;
        Thread writer = null;
        try {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            StringBuilder header = new StringBuilder();
            Map<String, String> fields = new HashMap<>();
            while (!fields.containsKey("hash") || !header.toString().endsWith("\r\n")) {
                int c = in.read();
                if (c < 0)
                    return;
                header.append((char) c);
                Matcher m = FIELD.matcher(header);
                while (m.find())
                    fields.put(m.group(1), m.group(2));
            }
            session.email = cloud.accountOfRelay(fields.get("did"), fields.get("hash"));
            if (session.email == null)
                return;
            writer = new Thread(() -> write(session, out), "monitor-relay-writer");
            writer.setDaemon(true);
            synchronized (this) {
                sessions.add(session);
                connections.merge(session.email.toLowerCase(Locale.US), 1, Integer::sum);
            }
            writer.start();
            StringBuilder ack = new StringBuilder();
            for (int c = in.read(); c >= 0; c = in.read()) {
                ack.append((char) c);
                if (ack.toString().endsWith(ACK)) {
                    ack.setLength(0);
                    session.acks.release();
                }
            }
        } catch (IOException e) {
            // the stream ends
        } finally {
            synchronized (this) {
                sessions.remove(session);
            }
            if (writer != null)
                writer.interrupt();
            try {
                socket.close();
            } catch (IOException e) {
                // closed already
            }
        }
    }

    /** One write per message: MDMonitor takes each read as one whole message. */
    private void write(Session session, OutputStream out) {
        try {
            while (true) {
                String body = session.queue.take();
                out.write(("POST /notify HTTP/1.1\r\nContent-Type: text\r\nContent-Length: "
                        + body.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + body).getBytes(StandardCharsets.UTF_8));
                out.flush();
                session.acks.acquire();
            }
        } catch (IOException | InterruptedException e) {
            try {
                session.socket.close();
            } catch (IOException ignored) {
                // closed already
            }
        }
    }

    /**
     * A device event of the account (notify_id 1001 device state, 1002 op status, 1004 contact,
     * 1005 siren, 1006 firmware, 1007 lock) with its data ({"did", "vm_id" or "module_id", and
     * "online", "opstatus", "contact_state", "issounding", "upgrade_status" or "current_state"}).
     * What the cloud keeps (1001 online, 1006 upgrade status) is recorded there; the event goes to
     * every open stream of the account. Returns their number.
     */
    public int notify(String email, int notifyId, JSONObject data) {
        try {
            JSONObject device = cloud.getDevice(data.getString("did"));
            if (device != null && (notifyId == 1001 || notifyId == 1006)) {
                JSONObject target = device;
                JSONArray vms = device.optJSONArray("virtual_module");
                for (int i = 0; data.has("vm_id") && vms != null && i < vms.length(); i++) {
                    if (vms.getJSONObject(i).optInt("vm_id") == data.getInt("vm_id"))
                        target = vms.getJSONObject(i);
                }
                if (notifyId == 1001)
                    target.put("online", data.optInt("online"));
                else
                    target.getJSONObject("firmware").put("upgrade_status", data.optInt("upgrade_status"));
                cloud.putDevice(email, device);
            }
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            JSONObject event = new JSONObject();
            event.put("request_id", String.format("%016x", random.nextLong()));
            event.put("notify_id", String.valueOf(notifyId));
            event.put("created_at", format.format(new Date()));
            event.put("data", data);
            int sent = 0;
            synchronized (this) {
                for (Session s : sessions) {
                    if (s.email.equalsIgnoreCase(email)) {
                        s.queue.add(event.toString());
                        sent++;
                    }
                }
            }
            return sent;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** How many streams of the account have been opened so far (each reconnect adds one). */
    public synchronized int connections(String email) {
        Integer n = connections.get(email.toLowerCase(Locale.US));
        return n == null ? 0 : n;
    }

    /** Ends the account's open streams, as a relay restart would. */
    public synchronized void drop(String email) {
        for (Session s : sessions) {
            if (s.email.equalsIgnoreCase(email)) {
                try {
                    s.socket.close();
                } catch (IOException e) {
                    // closed already
                }
            }
        }
        sessions.removeIf(s -> s.email.equalsIgnoreCase(email));
    }
}
