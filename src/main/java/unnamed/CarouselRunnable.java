/*
 * Runs one of two carousel jobs picked by kind: kind 0 re-lays out the pager's children, and any
 * other kind advances an auto-slide carousel one page and then schedules the next slide.
 */
package unnamed;

public final class CarouselRunnable implements Runnable {
   public final int kind;
   public final SwipePagerLayout pager;

   public CarouselRunnable(SwipePagerLayout pager, int kind) {
      this.kind = kind;
      this.pager = pager;
   }

   @Override
   public final void run() {
      switch(this.kind) {
         case 0:
            this.pager.layoutChildren();
            break;
         default:
            // Skipped while the user is dragging or with fewer than two pages; the modulo wraps
            // the last page back to the first (3 children, page 2 → page 0).
            if (pager.getChildCount() > 1 && !pager.dragging) {
               pager.animateToPage(true, (pager.currentPage + 1) % pager.getChildCount());
            }

            pager.scheduleAutoSlide();
      }

   }
}
