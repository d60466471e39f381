/*
 * SSLSocketFactory that delegates socket creation. For each SSL socket it arms a
 * HandshakeTimeoutListener as both a handshake-completion listener and a task scheduled on
 * ApiRouter.scheduler after 15 seconds. The listener is also published to ApiRouter.retryState,
 * and to the HandshakeSlot from ApiRouter.threadScope when one is returned.
 */
package unnamed;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/** Pass-through factory that arms the handshake timer on every socket it creates. */
public final class TimedSocketFactory extends SSLSocketFactory {
  public final SSLSocketFactory delegate;
  public TimedSocketFactory(SSLSocketFactory delegate) { this.delegate = delegate; }
  @Override public String[] getDefaultCipherSuites() { return delegate.getDefaultCipherSuites(); }
  @Override public String[] getSupportedCipherSuites() { return delegate.getSupportedCipherSuites(); }
  public static void trackHandshake(Socket fresh, Socket wrapped) {
    // Non-SSL sockets are returned without a watchdog.
    if (fresh instanceof SSLSocket) {
      // wrapped is the underlying socket for layered creation and null otherwise.
      HandshakeTimeoutListener watchdog = new HandshakeTimeoutListener((SSLSocket) fresh, wrapped);
      ((SSLSocket) fresh).addHandshakeCompletedListener(watchdog);
      // handshake timeout: 15 s
      watchdog.timeoutFuture = ApiRouter.scheduler.schedule(watchdog, 15000L, TimeUnit.MILLISECONDS);
      ApiRouter.retryState.set(watchdog);
      HandshakeSlot slot = ApiRouter.threadScope.get();
      // The slot is optional; without one, only retryState holds the listener.
      if (slot != null) slot.handshake = watchdog;
    }
  }
  /**
   * Returns the delegate's socket itself, not a wrapper, and passes s to the watchdog as the
   * wrapped socket.
   */
  @Override public Socket createSocket(Socket s, String h, int p, boolean a) throws IOException { Socket fresh = delegate.createSocket(s, h, p, a); trackHandshake(fresh, s); return fresh; }
  @Override public Socket createSocket(String h, int p) throws IOException { Socket fresh = delegate.createSocket(h, p); trackHandshake(fresh, null); return fresh; }
  @Override public Socket createSocket(String h, int p, InetAddress a, int lp) throws IOException { Socket fresh = delegate.createSocket(h, p, a, lp); trackHandshake(fresh, null); return fresh; }
  @Override public Socket createSocket(InetAddress a, int p) throws IOException { Socket fresh = delegate.createSocket(a, p); trackHandshake(fresh, null); return fresh; }
  @Override public Socket createSocket(InetAddress a, int p, InetAddress la, int lp) throws IOException { Socket fresh = delegate.createSocket(a, p, la, lp); trackHandshake(fresh, null); return fresh; }
}
