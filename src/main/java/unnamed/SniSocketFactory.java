/*
 * SSLSocketFactory that delegates socket creation and cipher-suite queries to another factory. It
 * then wraps each socket in an SniSocket built with the fixed host given to the constructor,
 * whatever host the caller passed.
 */
package unnamed;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/** Pass-through factory that wraps every socket it creates in an SniSocket for the given host. */
public final class SniSocketFactory extends SSLSocketFactory {
  public final SSLSocketFactory delegate;
  public final String host;
  public SniSocketFactory(SSLSocketFactory delegate, String host) { this.delegate = delegate; this.host = host; }
  @Override public String[] getDefaultCipherSuites() { return delegate.getDefaultCipherSuites(); }
  @Override public String[] getSupportedCipherSuites() { return delegate.getSupportedCipherSuites(); }
  /**
   * For a socket layered over an existing connection, the fixed host is also passed to the
   * delegate in place of h. The other variants connect to the caller's host or address as given.
   */
  @Override public Socket createSocket(Socket s, String h, int p, boolean a) throws IOException { return new SniSocket((SSLSocket) delegate.createSocket(s, host, p, a), host); }
  @Override public Socket createSocket(String h, int p) throws IOException { return new SniSocket((SSLSocket) delegate.createSocket(h, p), host); }
  @Override public Socket createSocket(String h, int p, InetAddress a, int lp) throws IOException { return new SniSocket((SSLSocket) delegate.createSocket(h, p, a, lp), host); }
  @Override public Socket createSocket(InetAddress a, int p) throws IOException { return new SniSocket((SSLSocket) delegate.createSocket(a, p), host); }
  @Override public Socket createSocket(InetAddress a, int p, InetAddress la, int lp) throws IOException { return new SniSocket((SSLSocket) delegate.createSocket(a, p, la, lp), host); }
}
