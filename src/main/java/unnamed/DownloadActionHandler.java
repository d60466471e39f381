package unnamed;

import com.syvirix.app.Downloads;


/**
 * The type of target depends on the method: onUpdate casts it to Downloads, canRetry to
 * DownloadItem.
 */
public final class DownloadActionHandler implements DownloadCallback {
    public final int kind;
    public final Object target;

    public DownloadActionHandler(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override // unnamed.DownloadCallback
    public void onUpdate(DownloadItem item) {
        ((Downloads) this.target).postUpdate(item, null);
    }

    /**
     * Both kinds give the same answer, the item's cancelRequested flag (true stops the delta
     * build), so kind does not change the result.
     */
    public boolean canRetry() {
        switch (this.kind) {
            case 0: {
                DownloadItem item = (DownloadItem) this.target;
                return item.cancelRequested;
            }
            default: {
                DownloadItem item = (DownloadItem) this.target;
                return item.cancelRequested;
            }
        }
    }
}
