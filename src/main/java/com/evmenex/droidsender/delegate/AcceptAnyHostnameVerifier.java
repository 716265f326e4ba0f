/*
 * Forwards each check to the default hostname verifier captured when this class was initialized,
 * so it gives the same answers as that verifier.
 */
package com.evmenex.droidsender.delegate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

class AcceptAnyHostnameVerifier implements HostnameVerifier {
    private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    public boolean verify(String hostname, SSLSession session) { return PLATFORM_VERIFIER.verify(hostname, session); }
}
