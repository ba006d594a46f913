package com.landeto.ePubReader.android.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import com.landeto.ePubReader.android.pageSpread.events.LockableViewPagerNewPageEvent;
import com.landeto.ePubReader.android.utils.BusProvider;

/**
 * A custom ViewPager class that allows us to decide whether the ViewPager is scrollable or not.
 */
public class LockableViewPager extends ViewPager {

    // region -- Types.
    public enum Dir {LEFT, RIGHT}
    // endregion

    // region -- Fields.
    private int boundaryLeft = NO_BOUNDARY;
    private int boundaryRight = NO_BOUNDARY;
    private float initialXValue;
    private boolean isFullyLocked = false;
    private boolean scrolledFromPrevious = true;
    private int currentPosition = 0;

    // Use this boundary index when there's no boundary.
    private static final int NO_BOUNDARY = -1;
    // endregion


    // region - Constructors
    public LockableViewPager(Context context) {
        super(context);
        init();
    }

    public LockableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    //endregion


    // region - private methods
    private void init() {
        this.addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // True when moving forward; compared against the page that was current before, so
                // it must be set before currentPosition is updated.
                scrolledFromPrevious = position > currentPosition;
                currentPosition = position;
                // Posted for every selection, both swipes and programmatic changes.
                BusProvider.post(new LockableViewPagerNewPageEvent(position));
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });
    }
    // endregion

    // region - Public methods
    public boolean scrolledFromPrevious() {
        return scrolledFromPrevious;
    }


    public void lockScrolling() {
        this.isFullyLocked = true;
    }

    public void unlockScrolling() {
        this.isFullyLocked = false;
    }

    /**
     * Lock page scrolling at the current position.
     */
    public void lockAtBoundary(Dir dir) {
        if (dir == Dir.RIGHT) {
            // Check if there's a fragment to the right to lock the screen to.
            // On the last page spread, continue scrolling since there's no fragment to the right to
            // lock onto.
            if ((currentPosition + 1) < getAdapter().getCount()) {
                boundaryRight = currentPosition;
            }
        }

        if (dir == Dir.LEFT) {
            // The left boundary is set even on the first page.
            boundaryLeft = currentPosition;
        }
    }

    public void unlockAtBoundary(Dir dir) {
        if (dir == Dir.RIGHT) {
            boundaryRight = NO_BOUNDARY;
        } else {
            boundaryLeft = NO_BOUNDARY;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false on a blocked move stops the pager from seeing it, so the drag does not
        // move the page.
        return isSwipeAllowed(event) && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return isSwipeAllowed(event) && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        //if we set the scrolling lock, don't allow scrolling
        if (isFullyLocked)
            return false;

        //check we are not at a boundary or if direction doesnt match
        if (direction < 0 && boundaryLeft != currentPosition) {
            return super.canScrollHorizontally(direction);
        } else if (direction >= 0 && boundaryRight != currentPosition) {
            return super.canScrollHorizontally(direction);
        }

        return false;
    }
    // endregion

    // region - private methods
    private boolean isSwipeAllowed(MotionEvent event) {
        if (isFullyLocked)
            return false;

        // With no boundaries set, every event passes and no start X is recorded.
        if (boundaryRight == NO_BOUNDARY && boundaryLeft == NO_BOUNDARY)
            return true;

        // The start X is recorded on the down event, so later moves can be measured from it.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            initialXValue = event.getX();
            return true;
        }

        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            try {
                float diffX = event.getX() - initialXValue;
                // A positive diffX is a rightward finger drag, which moves toward the previous
                // page, so it is checked against the left boundary.
                if (diffX > 0 && currentPosition == boundaryLeft) {
                    return false;
                } else if (diffX < 0 && currentPosition == boundaryRight) {
                    return false;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Resetting to 0 means a move without a new down event is measured from x = 0.
            initialXValue = 0;
        }

        return true;
    }
    // endregion
}
