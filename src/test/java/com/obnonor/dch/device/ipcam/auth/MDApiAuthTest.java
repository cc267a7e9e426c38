/*
 * Drives CameraStandIn over plain HttpURLConnection to check MDApiAuth. login reads the challenge,
 * builds the encrypted password and puts the camera's answer into a session map the caller passes
 * in. hmacLogin then takes the cookie from that map for later requests, each of which carries a
 * sid made from the API path and a timestamp.
 */
package com.obnonor.dch.device.ipcam.auth;

import org.junit.Test;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import standin.CameraStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MDApiAuthTest {

    /**
     * Sends a GET and returns the body; the uid cookie is added only when one is given, because
     * the first challenge request has none.
     */
    static String get(CameraStandIn cam, String api, String cookie) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + cam.getHost() + ":" + cam.getPort() + "/" + api).openConnection();
        if (cookie != null)
            c.setRequestProperty("Cookie", "uid=" + cookie);
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes());
        }
    }

    /** Logs in with the challenge's HMAC-MD5 keys, as MDHNipcaAuthCamera does, and returns the session's auth. */
    static MDApiAuth login(CameraStandIn cam, String password, Map<String, String> session) throws Exception {
        // Each CRLF-separated line is split at '=' into key and value, giving the Challenge,
        // PublicKey and Cookie entries read below.
        for (String line : get(cam, "common/authentication.cgi?act=request&username=Admin", null).split("\r\n"))
            session.put(line.split("=")[0], line.split("=")[1]);
        MDApiAuth auth = new MDApiAuth(password);
        auth.setChallenge(session.get("Challenge"), session.get("PublicKey"));
        // The trimmed answer is stored under LoginResult, so a second login with the same map
        // replaces the first result.
        session.put("LoginResult", get(cam, "common/authentication.cgi?act=login&username=Admin&loginpassword="
                + auth.getEncryptedPassword(), session.get("Cookie")).trim());
        return auth;
    }

    /** The right password logs in and signs requests (sid of "ts/path"); a wrong one is refused. */
    @Test
    public void hmacLogin() throws Exception {
        CameraStandIn cam = CameraStandIn.start(CameraStandIn.Kind.NIPCA_AUTH, "B0C5540A0003", "secret");
        Map<String, String> session = new HashMap<>();
        MDApiAuth auth = login(cam, "secret", session);
        assertEquals("LoginResult=success", session.get("LoginResult"));
        String motion = get(cam, "config/motion.cgi?ts=42&sid=" + auth.sidForApi("config/motion.cgi", 42), session.get("Cookie"));
        assertTrue(motion.startsWith("enable="));
        // The sid made for ts 42 is sent with ts 43 and refused, so a sid only holds for the
        // timestamp it was computed with.
        assertEquals("resultcode=unauthorized\r\n", get(cam, "config/motion.cgi?ts=43&sid=" + auth.sidForApi("config/motion.cgi", 42), session.get("Cookie")));

        login(cam, "wrong", session);
        assertEquals("LoginResult=failed", session.get("LoginResult"));
        cam.stop();
    }
}
