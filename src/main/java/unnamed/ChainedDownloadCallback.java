package unnamed;

/**
 * Forwards a sub-download's progress to its parent item.
 */
public final class ChainedDownloadCallback implements DownloadCallback {

    public final DownloadItem source;
    public final long offset;
    public final DownloadCallback next;

    public ChainedDownloadCallback(DownloadItem source, long offset, DownloadCallback next) {
        this.source = source;
        this.offset = offset;
        this.next = next;
    }

    @Override
    public final void onUpdate(DownloadItem part) {
        // The piece's download loop polls its own flag, so a pause or cancel of the world reaches
        // it here.
        part.cancelRequested = source.cancelRequested;
        // Parent bytes are the offset plus the part's bytes: an offset of 5000 plus 200 gives
        // 5200.
        source.bytesDone = offset + part.bytesDone;
        source.speed = part.speed;
        next.onUpdate(source);
    }
}
