/*
 * Callback that receives the index of the newly selected page.
 */
package unnamed;

public interface PageChangeListener2 {
    void onPageSelected(int page);
}
