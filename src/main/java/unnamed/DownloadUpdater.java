/*
 * Posted as a Runnable, it applies its stored message to a DownloadItem and, for every kind except
 * 1, also sets the item's state to 3; the fields are fixed at construction, so each instance
 * always applies the same update.
 */
package unnamed;

public final class DownloadUpdater implements Runnable {

    public final int kind;
    public final DownloadItem entry;
    public final String value;

    public DownloadUpdater(DownloadItem entry, String message, int kind) {
        this.kind = kind;
        this.entry = entry;
        this.value = message;
    }

    @Override
    public final void run() {
        // Kind 1 sets only the message (retry text). Every other kind also sets state 3.
        switch (kind) {
            case 0:
                entry.state = 3;
                entry.message = value;
                break;
            case 1:
                entry.message = value;
                break;
            default:
                entry.state = 3;
                entry.message = value;
                break;
        }
    }
}
