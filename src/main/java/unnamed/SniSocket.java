/*
 * Wraps an SSLSocket that the HTTP stack has already created and changes only how its TLS
 * parameters are set. The constructor writes the pinned server name into the delegate's parameters
 * at once, so even the first handshake carries it. Afterwards every parameter write passes through
 * withServerName before it reaches the delegate. All other calls, handshakes included, are
 * forwarded unchanged, and the wrapper holds no state beyond its two fields.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.SocketChannel;
import java.util.Collections;
import java.util.List;
import java.util.function.BiFunction;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * SSLSocket wrapper that pins the TLS SNI name to the server's configured name. The server URL
 * may be an IP address, for which the HTTP stack would send no SNI or the address itself; being
 * a wrapper, this socket also keeps the stack from replacing the name later (every
 * setSSLParameters goes through here and gets the name put back). Everything else is passed to
 * the delegate unchanged, including certificate and hostname checks.
 */
public final class SniSocket extends SSLSocket {
    /**
     * Owns the real connection. Every stream, option and close in this class acts on it, not on
     * the base Socket this class extends, which is never connected.
     */
    public final SSLSocket delegate;
    /**
     * Must be a legal host name, because SNIHostName throws IllegalArgumentException for one that
     * is not. That exception surfaces from the constructor or from any later setSSLParameters
     * call.
     */
    public final String host;

    public SniSocket(SSLSocket delegate, String host) {
        this.delegate = delegate;
        this.host = host;
        // Reads, edits and writes back the delegate's full parameter set, so its cipher suites,
        // protocols and other settings stay as they were. Doing this in the constructor puts the
        // name in place before any handshake can start.
        delegate.setSSLParameters(withServerName(delegate.getSSLParameters()));
    }

    /**
     * Changes the object it is given and returns that same object, so a caller's SSLParameters now
     * carry the pinned name too. Any list already in the parameters is replaced, whether it was
     * empty or held another name, and the result always has exactly one entry.
     */
    public final SSLParameters withServerName(SSLParameters parameters) {
        // A new one-element list is built on every call, so no list is shared between parameter
        // objects.
        parameters.setServerNames(Collections.singletonList(new SNIHostName(host)));
        return parameters;
    }

    // --- SSLSocket ---
    @Override public String[] getSupportedCipherSuites() { return delegate.getSupportedCipherSuites(); }
    @Override public String[] getEnabledCipherSuites() { return delegate.getEnabledCipherSuites(); }
    @Override public void setEnabledCipherSuites(String[] suites) { delegate.setEnabledCipherSuites(suites); }
    @Override public String[] getSupportedProtocols() { return delegate.getSupportedProtocols(); }
    @Override public String[] getEnabledProtocols() { return delegate.getEnabledProtocols(); }
    @Override public void setEnabledProtocols(String[] protocols) { delegate.setEnabledProtocols(protocols); }
    /**
     * On SSLSocket, getSession starts the handshake if none has run yet. That handshake happens on
     * the delegate, with the pinned name already set.
     */
    @Override public SSLSession getSession() { return delegate.getSession(); }
    @Override public SSLSession getHandshakeSession() { return delegate.getHandshakeSession(); }
    @Override public void addHandshakeCompletedListener(HandshakeCompletedListener l) { delegate.addHandshakeCompletedListener(l); }
    @Override public void removeHandshakeCompletedListener(HandshakeCompletedListener l) { delegate.removeHandshakeCompletedListener(l); }
    /**
     * The handshake sends whatever server name the delegate's parameters hold, and the constructor
     * and setSSLParameters keep that name equal to host.
     */
    @Override public void startHandshake() throws IOException { delegate.startHandshake(); }
    @Override public void setUseClientMode(boolean mode) { delegate.setUseClientMode(mode); }
    @Override public boolean getUseClientMode() { return delegate.getUseClientMode(); }
    @Override public void setNeedClientAuth(boolean need) { delegate.setNeedClientAuth(need); }
    @Override public boolean getNeedClientAuth() { return delegate.getNeedClientAuth(); }
    @Override public void setWantClientAuth(boolean want) { delegate.setWantClientAuth(want); }
    @Override public boolean getWantClientAuth() { return delegate.getWantClientAuth(); }
    @Override public void setEnableSessionCreation(boolean flag) { delegate.setEnableSessionCreation(flag); }
    @Override public boolean getEnableSessionCreation() { return delegate.getEnableSessionCreation(); }
    /**
     * Returns the delegate's parameters, which already contain host. A caller that edits them and
     * writes them back still ends up with the same name.
     */
    @Override public SSLParameters getSSLParameters() { return delegate.getSSLParameters(); }
    /**
     * This is the only path for parameter writes, so the name is reapplied on each one. A caller
     * cannot clear the name or swap it through this socket.
     */
    @Override public void setSSLParameters(SSLParameters parameters) { delegate.setSSLParameters(withServerName(parameters)); }
    @Override public String getApplicationProtocol() { return delegate.getApplicationProtocol(); }
    @Override public String getHandshakeApplicationProtocol() { return delegate.getHandshakeApplicationProtocol(); }
    /**
     * Protocol negotiation (ALPN) is left entirely to the delegate. Only the server name is
     * pinned.
     */
    @Override public void setHandshakeApplicationProtocolSelector(BiFunction<SSLSocket, List<String>, String> selector) { delegate.setHandshakeApplicationProtocolSelector(selector); }
    @Override public BiFunction<SSLSocket, List<String>, String> getHandshakeApplicationProtocolSelector() { return delegate.getHandshakeApplicationProtocolSelector(); }

    // --- Socket ---
    @Override public void connect(SocketAddress endpoint) throws IOException { delegate.connect(endpoint); }
    @Override public void connect(SocketAddress endpoint, int timeout) throws IOException { delegate.connect(endpoint, timeout); }
    @Override public void bind(SocketAddress local) throws IOException { delegate.bind(local); }
    @Override public InetAddress getInetAddress() { return delegate.getInetAddress(); }
    @Override public InetAddress getLocalAddress() { return delegate.getLocalAddress(); }
    @Override public int getPort() { return delegate.getPort(); }
    @Override public int getLocalPort() { return delegate.getLocalPort(); }
    @Override public SocketAddress getRemoteSocketAddress() { return delegate.getRemoteSocketAddress(); }
    @Override public SocketAddress getLocalSocketAddress() { return delegate.getLocalSocketAddress(); }
    @Override public SocketChannel getChannel() { return delegate.getChannel(); }
    /**
     * Application data is read from the delegate's stream, so it is decrypted there. The wrapper
     * adds no buffering of its own.
     */
    @Override public InputStream getInputStream() throws IOException { return delegate.getInputStream(); }
    /**
     * Writes also go straight to the delegate's stream, which encrypts them.
     */
    @Override public OutputStream getOutputStream() throws IOException { return delegate.getOutputStream(); }
    @Override public void setTcpNoDelay(boolean on) throws SocketException { delegate.setTcpNoDelay(on); }
    @Override public boolean getTcpNoDelay() throws SocketException { return delegate.getTcpNoDelay(); }
    @Override public void setSoLinger(boolean on, int linger) throws SocketException { delegate.setSoLinger(on, linger); }
    @Override public int getSoLinger() throws SocketException { return delegate.getSoLinger(); }
    @Override public void sendUrgentData(int data) throws IOException { delegate.sendUrgentData(data); }
    @Override public void setOOBInline(boolean on) throws SocketException { delegate.setOOBInline(on); }
    @Override public boolean getOOBInline() throws SocketException { return delegate.getOOBInline(); }
    @Override public void setSoTimeout(int timeout) throws SocketException { delegate.setSoTimeout(timeout); }
    @Override public int getSoTimeout() throws SocketException { return delegate.getSoTimeout(); }
    @Override public void setSendBufferSize(int size) throws SocketException { delegate.setSendBufferSize(size); }
    @Override public int getSendBufferSize() throws SocketException { return delegate.getSendBufferSize(); }
    @Override public void setReceiveBufferSize(int size) throws SocketException { delegate.setReceiveBufferSize(size); }
    @Override public int getReceiveBufferSize() throws SocketException { return delegate.getReceiveBufferSize(); }
    @Override public void setKeepAlive(boolean on) throws SocketException { delegate.setKeepAlive(on); }
    @Override public boolean getKeepAlive() throws SocketException { return delegate.getKeepAlive(); }
    @Override public void setTrafficClass(int tc) throws SocketException { delegate.setTrafficClass(tc); }
    @Override public int getTrafficClass() throws SocketException { return delegate.getTrafficClass(); }
    @Override public void setReuseAddress(boolean on) throws SocketException { delegate.setReuseAddress(on); }
    @Override public boolean getReuseAddress() throws SocketException { return delegate.getReuseAddress(); }
    @Override public void setPerformancePreferences(int connectionTime, int latency, int bandwidth) { delegate.setPerformancePreferences(connectionTime, latency, bandwidth); }
    /**
     * The wrapper owns no separate resources, so closing it only needs to close the delegate,
     * which ends the TLS session and the connection.
     */
    @Override public void close() throws IOException { delegate.close(); }
    @Override public void shutdownInput() throws IOException { delegate.shutdownInput(); }
    @Override public void shutdownOutput() throws IOException { delegate.shutdownOutput(); }
    /**
     * State queries report the delegate's state. The unused base socket would always answer as
     * unconnected.
     */
    @Override public boolean isConnected() { return delegate.isConnected(); }
    @Override public boolean isBound() { return delegate.isBound(); }
    @Override public boolean isClosed() { return delegate.isClosed(); }
    @Override public boolean isInputShutdown() { return delegate.isInputShutdown(); }
    @Override public boolean isOutputShutdown() { return delegate.isOutputShutdown(); }
    /**
     * Puts the pinned name ahead of the delegate's own description, so log lines show which name
     * was sent even when the address is an IP.
     */
    @Override public String toString() { return "SniSocket[" + host + "] " + delegate; }
}
