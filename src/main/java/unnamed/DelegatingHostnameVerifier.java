package unnamed;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Wraps the platform default verifier. A connection is accepted when the certificate matches
 * delegate.second (the SNI name); the hostname argument is never consulted.
 */
public final class DelegatingHostnameVerifier implements HostnameVerifier {
    public final KeyPair delegate;

    public DelegatingHostnameVerifier(KeyPair endpoint) {
        this.delegate = endpoint;
    }

    // Сертификат проверяется по имени хоста конечной точки, а не по адресу соединения
    @Override // javax.net.ssl.HostnameVerifier
    public final boolean verify(String hostname, SSLSession session) {
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(this.delegate.second, session);
    }
}
