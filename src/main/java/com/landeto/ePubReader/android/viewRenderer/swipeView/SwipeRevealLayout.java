/*
 * Swipes one child horizontally by setting its translationX between 0 (closed) and minus the
 * reveal width (open). onInterceptTouchEvent records the starting point on each down and takes the
 * gesture from the children once it moves past the touch slop. onTouchEvent then drags the view,
 * clamped to that range, and on release snaps it open or closed. Until setSwipeableView is called,
 * both touch handlers pass events on. opened records the last snap, not the current drag position.
 */
package com.landeto.ePubReader.android.viewRenderer.swipeView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A row whose swipeable view slides left to reveal the views behind it (the delete area), and
 * slides back on a swipe to the right or on a click when openOnClick is set.
 */
public class SwipeRevealLayout extends FrameLayout {

    private View swipeableView;
    private boolean openOnClick = true;
    private boolean opened;
    private float downX;
    private float startTranslation;
    private boolean dragging;
    /**
     * Minimum horizontal travel in pixels before a gesture counts as a drag rather than a click.
     */
    private final int touchSlop;

    public SwipeRevealLayout(Context context) {
        this(context, null);
    }

    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setSwipeableView(View view) {
        swipeableView = view;
    }

    public void openOnClick(boolean openOnClick) {
        this.openOnClick = openOnClick;
    }

    public boolean isOpened() {
        return opened;
    }

    /** The width uncovered when open: that of the widest view behind the swipeable one. */
    private int getRevealWidth() {
        int width = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // The swipeable view itself is skipped. Widths are 0 before layout, so opening before
            // then translates by 0.
            if (child != swipeableView) {
                width = Math.max(width, child.getWidth());
            }
        }
        return width;
    }

    public void open() {
        opened = true;
        swipeableView.setTranslationX(-getRevealWidth());
    }

    public void close() {
        opened = false;
        swipeableView.setTranslationX(0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (swipeableView == null) {
            return false;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            startTranslation = swipeableView.getTranslationX();
            dragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - downX) > touchSlop) {
            dragging = true;
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (swipeableView == null) {
            return super.onTouchEvent(ev);
        }
        float dx = ev.getX() - downX;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                startTranslation = swipeableView.getTranslationX();
                return true;
            case MotionEvent.ACTION_MOVE:
                dragging = dragging || Math.abs(dx) > touchSlop;
                // Clamps the drag to the open range. With a reveal width of 200 and a start at 0,
                // a move of -250 clamps to -200. From closed, a move of +50 clamps to 0.
                swipeableView.setTranslationX(Math.max(-getRevealWidth(), Math.min(0, startTranslation + dx)));
                return true;
            case MotionEvent.ACTION_UP:
                // A release without passing the slop counts as a click and toggles the state, but
                // only when openOnClick is set.
                if (!dragging) {
                    if (openOnClick) {
                        if (opened) close(); else open();
                    }
                } else if (-swipeableView.getTranslationX() > getRevealWidth() / 2f) {
                    open();
                } else {
                    close();
                }
                dragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture returns the view to the position of its last snap.
                if (opened) open(); else close();
                dragging = false;
                return true;
        }
        return super.onTouchEvent(ev);
    }
}
