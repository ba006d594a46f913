/*
 * Switches between normal list measuring and an expanded mode. setIsExpanded stores the flag and
 * requests a new layout, so onMeasure picks up the change at once.
 */
package com.landeto.cedmobile.view.fragment.bookbag;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

/**
 * An ExpandableListView nested in another list: while expanded it measures to its full height
 * so that it does not scroll inside its parent.
 */
public class MHEExpandableListView extends ExpandableListView {

    private boolean isExpanded = false;

    public MHEExpandableListView(Context context) {
        super(context);
    }

    public MHEExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MHEExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setIsExpanded(boolean isExpanded) {
        this.isExpanded = isExpanded;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (isExpanded) {
            // MeasureSpec keeps its mode in the top two bits, so Integer.MAX_VALUE >> 2 is the
            // largest size that fits. With AT_MOST the list may report the total height of all its
            // rows.
            int fullHeight = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, fullHeight);
            // Writing the measured height into the layout params makes the parent lay the list out
            // at that full height.
            getLayoutParams().height = getMeasuredHeight();
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
