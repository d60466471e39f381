package unnamed;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Wraps the platform default verifier. A connection is accepted when the certificate matches
 * endpoint.second (the SNI name); the hostname argument is never consulted.
 */
public final class DelegatingHostnameVerifier implements HostnameVerifier {
    public final KeyPair endpoint;

    public DelegatingHostnameVerifier(KeyPair endpoint) {
        this.endpoint = endpoint;
    }

    // The certificate is checked against the endpoint's host name, not the connection's address
    @Override // javax.net.ssl.HostnameVerifier
    public final boolean verify(String hostname, SSLSession session) {
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(this.endpoint.second, session);
    }
}
