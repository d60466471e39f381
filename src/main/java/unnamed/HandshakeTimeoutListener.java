package unnamed;

import java.net.Socket;
import java.util.concurrent.ScheduledFuture;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLSocket;

/**
 * The 15 s TLS handshake watchdog that TimedSocketFactory arms on every socket. A completed
 * handshake cancels it; if it fires first it marks the attempt stalled, which
 * ApiRouter.runWithTimeout (through the HandshakeSlot) and ApiRouter.failover (through retryState)
 * read to give up on this server and try the next one. The sockets are left open on purpose: a
 * close would end the stuck call with a plain "Socket closed" error before the caller has seen
 * the stall, and that error does not fail over. The stuck thread ends at its own read timeout.
 */
public final class HandshakeTimeoutListener implements HandshakeCompletedListener, Runnable {
    public final SSLSocket socket;
    /** The plain socket under a layered SSL socket, or null. */
    public final Socket wrapped;
    /** Set by TimedSocketFactory right after scheduling this watchdog. */
    public volatile ScheduledFuture<?> timeoutFuture;
    public volatile boolean stalled;

    public HandshakeTimeoutListener(SSLSocket socket, Socket wrapped) {
        this.socket = socket;
        this.wrapped = wrapped;
    }

    @Override
    public final void handshakeCompleted(HandshakeCompletedEvent event) {
        ScheduledFuture<?> future = timeoutFuture;
        if (future != null) {
            future.cancel(false);
        }
        try {
            socket.removeHandshakeCompletedListener(this);
        } catch (RuntimeException ignored) {
            // already removed, or the socket is closed
        }
    }

    /** Runs on the ApiRouter scheduler when 15 s pass without a completed handshake. */
    @Override
    public final void run() {
        stalled = true;
        // The layered socket's peer is the plain socket's; either names the server that hangs.
        Socket peer = wrapped != null ? wrapped : socket;
        Logger.recordTrail("net: TLS handshake stalled with " + peer.getInetAddress() + ":" + peer.getPort());
    }
}
