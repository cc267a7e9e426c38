/*
 * Starts the stand-in hosts (not the real services) on 127.0.0.1 and points the app's host
 * settings at them: the vendor cloud's REST API, its error log and its forgot-password page.
 */
package standin;

import java.io.IOException;

public final class Hosts {
    private static CloudStandIn sCloud;

    private Hosts() {
    }

    /** Starts the stand-ins once per JVM and sets the system properties the app reads. */
    public static synchronized void start() {
        if (sCloud != null)
            return;
        CloudStandIn cloud = new CloudStandIn();
        try {
            cloud.start();
        } catch (IOException e) {
            throw new IllegalStateException("cloud stand-in did not start", e);
        }
        System.setProperty("mdcloud.api", cloud.baseUrl());
        System.setProperty("mdcloud.log", cloud.baseUrl());
        System.setProperty("mdcloud.forgot_password", cloud.forgotPasswordUrl());
        sCloud = cloud;
    }

    /** The cloud stand-in, or null before start(). */
    public static synchronized CloudStandIn cloud() {
        return sCloud;
    }
}
