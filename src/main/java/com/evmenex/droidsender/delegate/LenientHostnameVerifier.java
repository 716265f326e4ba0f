/*
 * Delegates every hostname check to the HttpsURLConnection default verifier as it stood when this
 * class was initialized, so a default set later is not picked up.
 */
package com.evmenex.droidsender.delegate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

//Lenient hostname verifier — uses the platform hostname verifier

class LenientHostnameVerifier implements HostnameVerifier {
    private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    @Override
    public boolean verify(String hostname, SSLSession session) {
        return PLATFORM_VERIFIER.verify(hostname, session);
    }
}
