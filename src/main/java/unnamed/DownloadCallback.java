/*
 * Single-method callback that receives a DownloadItem through onUpdate.
 */
package unnamed;

public interface DownloadCallback {
    void onUpdate(DownloadItem item);
}
