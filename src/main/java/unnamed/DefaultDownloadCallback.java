/*
 * Implements DownloadCallback with a stored kind; neither switch branch does any work, so updates
 * are accepted and dropped.
 */
package unnamed;

/**
 * onUpdate has no effect for any kind.
 */
public final class DefaultDownloadCallback implements DownloadCallback {
    public final int kind;

    public DefaultDownloadCallback(int kind) {
        this.kind = kind;
    }

    @Override // unnamed.DownloadCallback
    public final void onUpdate(DownloadItem item) {
        switch (this.kind) {
            case 0:
                return;
            default:
                return;
        }
    }
}
