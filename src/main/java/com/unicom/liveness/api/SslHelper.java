/*
 * Supplies the TLS pieces that HttpClientFactory installs: a socket factory whose trust comes from
 * the platform's default trust store, and a hostname verifier that delegates to
 * HttpsURLConnection's default verifier.
 */
package com.unicom.liveness.api;

import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class SslHelper {

    public static HostnameVerifier createHostnameVerifier() {
        return new HostnameVerifier() {
            @Override
            public boolean verify(String s, SSLSession sslSession) {
                // The default verifier is looked up on every check, so a default installed later
                // on HttpsURLConnection still applies.
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
            }
        };
    }

    public static SSLSocketFactory createSocketFactory() {
        SSLSocketFactory sslSocketFactory;
        try {
            SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, createTrustManagers(), new SecureRandom());
            sslSocketFactory = sslContext.getSocketFactory();
        } catch (Exception e) {
            // Any failure to obtain or initialise the context is rethrown unchecked, so building
            // the HTTP client fails instead of going on without a socket factory.
            throw new RuntimeException(e);
        }
        return sslSocketFactory;
    }

    // 使用系统默认信任的证书
    private static TrustManager[] createTrustManagers() throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory load the system's default trusted certificates.
        factory.init((KeyStore) null);
        return factory.getTrustManagers();
    }

}
