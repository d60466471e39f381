/*
 * Horizontal carousel that stacks its children in one FrameLayout and places each one by
 * translationX, computed from currentPage and dragOffset, instead of by layout. A touch becomes a
 * drag once horizontal movement passes touch slop; on release the page changes after a fling or a
 * drag of more than a quarter width, and dragOffset is animated back to zero. Auto-sliding posts
 * autoSlideRunnable after autoSlideDelay: a drag or detaching cancels it, while attaching or
 * ending a drag schedules it again, and autoSlideController is given the same delay or 0. Wrapping
 * from the last card to the first cross-fades instead of sliding.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

public final class SwipePagerLayout extends FrameLayout {

    public final int touchSlop;
    public int currentPage;
    /**
     * Pixel offset of all cards from their resting places, zero at rest; in left-to-right layouts
     * a positive value shifts cards right, uncovering the previous page.
     */
    public float dragOffset;
    public final CarouselRunnable autoSlideRunnable = new CarouselRunnable(this, 1);
    /**
     * A value of zero or less turns auto-sliding off.
     */
    public long autoSlideDelay;
    public PageChangeListener2 pageListener;
    public ValueAnimator pageAnimator;
    public float lastX;
    public VelocityTracker velocityTracker;
    public float downX;
    public float downY;
    public boolean dragging;

    public ProgressAnimator autoSlideController;

    public SwipePagerLayout(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public final void animateToPage(boolean smooth, int targetPage) {
        ValueAnimator animator = pageAnimator;
        if (animator != null) {
            animator.cancel();
        }
        int visibleIndex = currentPage;
        // The cross-fade is used only for a smooth jump from the last card to the first with at
        // least three cards.
        if (smooth && targetPage == 0 && visibleIndex == getChildCount() - 1 && visibleIndex > 1) {
            // Transition from the last card to the first through a cross-fade
            View currentCard = getChildAt(visibleIndex);
            View nextCard = getChildAt(0);

            currentPage = 0;
            dragOffset = 0f;
            layoutChildren();

            // layoutChildren has just moved the old card off screen and may have hidden it, so it
            // is shown again at 0 to overlap the new card during the fade.
            currentCard.setVisibility(VISIBLE);
            currentCard.setTranslationX(0f);

            nextCard.setAlpha(0f);
            nextCard.animate()
                    .alpha(1f)
                    .setDuration(450)
                    .withEndAction(new CarouselRunnable(this, 0))
                    .start();
            currentCard.animate()
                    .alpha(0f)
                    .setDuration(450)
                    .withEndAction(new TaskRunnable2(this, currentCard, 2))
                    .start();

            PageChangeListener2 listener = pageListener;
            if (listener != null) {
                listener.onPageSelected(currentPage);
            }
        } else {
            // The offset is rebased onto the new page so nothing jumps: on page 1 with offset -100
            // and width 1000, moving to page 2 starts at 900, the same screen position, and
            // animates to 0.
            float from = dragOffset + getWidth() * (targetPage - visibleIndex);
            currentPage = targetPage;
            dragOffset = from;
            pageAnimator = ValueAnimator.ofFloat(from, 0f);
            pageAnimator.setDuration(360);
            pageAnimator.setInterpolator(new DecelerateInterpolator(2f));
            pageAnimator.addUpdateListener(new AnimatorUpdateDispatcher(this, 2));
            pageAnimator.start();
            // The listener is told only when the page actually changes; settling back onto the
            // same page is silent.
            if (visibleIndex != targetPage) {
                PageChangeListener2 listener = pageListener;
                if (listener != null) {
                    listener.onPageSelected(currentPage);
                }
            }
        }
    }

    public final void layoutChildren() {
        int width = getWidth();
        // In right-to-left layouts all offsets are mirrored.
        int sign = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL ? -1 : 1;
        for (int index = 0; index < getChildCount(); index++) {
            View card = getChildAt(index);
            // With width 1000, currentPage 1 and dragOffset -200, child 2 sits at 800 and child 0
            // at -1200.
            float x = ((index - currentPage) * width + dragOffset) * sign;
            card.setTranslationX(x);

            // The current and neighbouring cards are visible, as well as those
            // that still fall at least partly on screen.
            boolean isNeighbour = Math.abs(index - currentPage) <= 1;
            boolean isOnScreen = Math.abs(x) < width;

            card.setVisibility((isNeighbour || isOnScreen) ? VISIBLE : INVISIBLE);
        }
    }

    public final void scheduleAutoSlide() {
        CarouselRunnable runnable = autoSlideRunnable;
        // Removing first keeps at most one auto-slide pending.
        removeCallbacks(runnable);
        // A post needs a positive delay, attachment to a window and system animations turned on;
        // otherwise nothing is posted and the controller is given 0.
        boolean isAnimating = autoSlideDelay > 0 && isAttachedToWindow() && ValueAnimator.areAnimatorsEnabled();
        if (isAnimating) {
            postDelayed(runnable, autoSlideDelay);
        }
        ProgressAnimator controller = autoSlideController;
        if (controller != null) {
            controller.animateClipLevel(isAnimating ? autoSlideDelay : 0L);
        }
    }

    public final void startDrag(MotionEvent event) {
        dragging = true;
        lastX = event.getX();

        // Cancelling the settle animation lets the drag continue from the current offset.
        ValueAnimator animator = pageAnimator;
        if (animator != null) {
            animator.cancel();
        }

        removeCallbacks(autoSlideRunnable);
        ProgressAnimator controller = autoSlideController;
        if (controller != null) {
            controller.animateClipLevel(0L);
        }

        ViewParent parent = getParent();
        // Stops parents from taking over the gesture once the drag has begun.
        parent.requestDisallowInterceptTouchEvent(true);
        // A new tracker is obtained for each drag and recycled when the gesture ends in
        // onTouchEvent.
        velocityTracker = VelocityTracker.obtain();
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        scheduleAutoSlide();
    }

    @Override
    public final void onDetachedFromWindow() {
        removeCallbacks(autoSlideRunnable);
        ProgressAnimator controller = autoSlideController;
        if (controller != null) {
            controller.animateClipLevel(0L);
        }
        ValueAnimator animator = pageAnimator;
        if (animator != null) {
            animator.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent e) {
        int action = e.getActionMasked();
        if (action != MotionEvent.ACTION_DOWN) {
            if (action == MotionEvent.ACTION_MOVE) {
                float dx = e.getX() - downX;
                float dy = e.getY() - downY;
                // Intercepts only with two or more children and horizontal movement past slop that
                // exceeds 1.2 times the vertical movement, so mostly vertical gestures reach the
                // parent; dx 30 with dy 20 qualifies, since 30 is more than 24, when the slop is
                // below 30.
                if (getChildCount() > 1 && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy) * 1.2f) {
                    startDrag(e);
                    return true;
                }
            }
        } else {
            // ACTION_DOWN only records the start point and clears dragging; it never intercepts,
            // so children still get taps.
            float x = e.getX();
            lastX = x;
            downX = x;
            downY = e.getY();
            dragging = false;
        }
        return false;
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Cards are repositioned after each layout because their places depend on the width.
        layoutChildren();
    }

    @Override
    public final boolean onTouchEvent(MotionEvent e) {
        if (!dragging) {
            // Consuming ACTION_DOWN keeps the MOVE events of this gesture coming here when no
            // child took it.
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                return true;
            }
            // On ACTION_MOVE a drag starts past touch slop; unlike interception, vertical movement is
            // not checked here.
            if (e.getActionMasked() == MotionEvent.ACTION_MOVE && getChildCount() > 1 && Math.abs(e.getX() - downX) > touchSlop) {
                startDrag(e);
            } else {
                return super.onTouchEvent(e);
            }
        }

        VelocityTracker tracker = velocityTracker;
        if (tracker != null) {
            tracker.addMovement(e);
        }

        int action = e.getActionMasked();
        int sign = 0;
        float velocity = 0.0F;
        if (action != MotionEvent.ACTION_UP) {
            if (action == MotionEvent.ACTION_MOVE) {
                float dx = e.getX() - lastX;
                // Movement is mirrored in right-to-left layouts so dragOffset keeps the sign that
                // layoutChildren expects.
                dx *= getLayoutDirection() == View.LAYOUT_DIRECTION_RTL ? -1 : 1;
                lastX = e.getX();

                // Past the edges of the list the carousel stretches with resistance
                boolean pastEdge = currentPage == 0 && dragOffset + dx > 0f
                        || currentPage == getChildCount() - 1 && dragOffset + dx < 0f;
                // On page 0, pulling 100 px toward the previous side adds only 30 to the offset.
                dragOffset += pastEdge ? dx * 0.3f : dx;
                layoutChildren();
                return true;
            } else if (action != MotionEvent.ACTION_CANCEL) {
                // Any other action during a drag is consumed with no change; only UP and CANCEL go
                // on to the settle below.
                return true;
            }
        }

        if (velocityTracker != null) {
            // Velocity is measured in pixels per second and mirrored for right-to-left layouts,
            // like the drag distance.
            velocityTracker.computeCurrentVelocity(1000);
            float xVel = velocityTracker.getXVelocity();
            sign = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL ? -1 : 1;
            velocity = xVel * sign;
            velocityTracker.recycle();
            velocityTracker = null;
        }

        dragging = false;
        int currentTarget = currentPage;
        // A fling needs at least 600 dp per second.
        float flingThreshold = WidgetFactory.dpToPx(getContext(), 600);

        // Go to the next page if there is one, otherwise to the previous one
        if ((dragOffset < -(float) getWidth() / 4.0F || velocity < -flingThreshold) && currentPage < getChildCount() - 1) {
            currentTarget = currentPage + 1;
        } else if (dragOffset > (float) getWidth() / 4.0F || velocity > flingThreshold) {
            if (currentPage > 0) {
                currentTarget = currentPage - 1;
            }
        }

        if (currentTarget != currentPage) {
            performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK);
        }

        // A settle after a drag always slides, even from the last card to the first, animating the
        // remaining offset to zero.
        animateToPage(false, currentTarget);
        // Auto-sliding resumes once the drag has settled.
        scheduleAutoSlide();
        return true;
    }

    @Override
    public final void onViewAdded(View child) {
        super.onViewAdded(child);
        // Each new child is placed at once, so it does not show at translation 0 until the next
        // layout.
        layoutChildren();
    }
}
