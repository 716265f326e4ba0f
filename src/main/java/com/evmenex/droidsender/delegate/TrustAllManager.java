/*
 * installTrustAll replaces the process-wide HttpsURLConnection defaults. The hostname verifier
 * becomes an AcceptAnyHostnameVerifier, and the socket factory comes from a TLS context built with
 * the platform's default trust managers, which are cached after the first call. The
 * X509TrustManager methods of this class are not used by that context.
 */
package com.evmenex.droidsender.delegate;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class TrustAllManager implements X509TrustManager {

	private final static X509Certificate[] EMPTY_CERTS = new X509Certificate[0];
	
	public static void installTrustAll() {
        // Creating the verifier initializes its class first, so it captures the previous default
        // verifier before this call replaces it.
        HttpsURLConnection.setDefaultHostnameVerifier(new AcceptAnyHostnameVerifier());

        if (trustManagers == null) {
            try {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the factory use the platform's default trust store.
                tmf.init((KeyStore) null);
                trustManagers = tmf.getTrustManagers();
            } catch (NoSuchAlgorithmException | KeyStoreException ignored) { }
        }

        SSLContext sc = null;
        try {
            sc = SSLContext.getInstance("TLS");
            sc.init(null, trustManagers, new SecureRandom());
        } catch (NoSuchAlgorithmException | KeyManagementException ignored) { }
        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
    }

    private static TrustManager[] trustManagers;

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) { }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) { }

    @Override
    public X509Certificate[] getAcceptedIssuers() { return EMPTY_CERTS; }
}
