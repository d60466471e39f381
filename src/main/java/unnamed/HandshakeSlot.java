package unnamed;

/** Holder for the current handshake timeout listener. */
public final class HandshakeSlot {
  /**
   * Volatile so a write from the socket thread is seen by threads reading the slot.
   */
  public volatile HandshakeTimeoutListener handshake;
}
