/*
 * Gates both touch entry points on one flag that starts true, so swiping works until
 * setCanSwipe(false) is called.
 */
package com.landeto.cedmobile.view.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose swiping between pages can be switched off; pages still change through
 * setCurrentItem.
 */
public class LockableViewPagerJ extends ViewPager {

    private boolean canSwipe = true;

    public LockableViewPagerJ(Context context) {
        super(context);
    }

    public LockableViewPagerJ(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCanSwipe(boolean canSwipe) {
        this.canSwipe = canSwipe;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With swiping off the pager consumes nothing here, and the touch goes back to its parent.
        return canSwipe && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Not intercepting while locked leaves child views to handle their own touches.
        return canSwipe && super.onInterceptTouchEvent(event);
    }
}
