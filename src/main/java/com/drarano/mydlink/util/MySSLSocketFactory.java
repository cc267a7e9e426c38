/*
 * Builds a TLS socket factory whose trust decision comes either from a key store holding up to two
 * given CA certificates or from a trust manager that performs no checks. Each call makes a fresh
 * SSLContext, so the factories share no state.
 */
package com.drarano.mydlink.util;

import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/** TLS sockets for the devices' HTTPS ports, which carry self-signed certificates. */
public class MySSLSocketFactory {

    /**
     * With verify set, only servers whose chain leads to ca1 or ca2 are trusted; otherwise any
     * server certificate is accepted.
     */
    public SSLSocketFactory createSSLSocketFactory(Certificate ca1, Certificate ca2, boolean verify)
            throws Exception {
        TrustManager[] trustManagers;
        if (verify) {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // A key store must be loaded before entries can be set; a null stream and password
            // give an empty store that then holds only the given certificates.
            keyStore.load(null, null);
            if (ca1 != null) keyStore.setCertificateEntry("ca1", ca1);
            if (ca2 != null) keyStore.setCertificateEntry("ca2", ca2);
            // Built from this store alone, the trust managers ignore the platform's CA set, so in
            // verify mode only ca1 and ca2 can anchor a chain.
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);
            trustManagers = tmf.getTrustManagers();
        } else {
            trustManagers = new TrustManager[]{new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }};
        }
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trustManagers, new SecureRandom());
        return context.getSocketFactory();
    }
}
