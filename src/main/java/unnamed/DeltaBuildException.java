package unnamed;

/**
 * The delta rebuild or the block-signature pass stopped because the download was paused or
 * cancelled. Callers treat it as a cancel, not as a bad package.
 */
public final class DeltaBuildException extends Exception {
    public DeltaBuildException() {
        super();
    }
}
