/*
 * A RelativeLayout that keeps the TouchImageView inside its image-frame child and intercepts
 * presses outside that image's drawable rect, so they reach this layout's own touch handling
 * instead of its children.
 */
package com.landeto.ePubReader.android.ImageZoom.viewControllers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.example.readerlib.R;
import com.landeto.common.view.TouchImageView;

public class ImageZoomLayout extends RelativeLayout {

    public ImageZoomLayout(Context context) {
        super(context);
    }

    public ImageZoomLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageZoomLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Set only when a child with id imageFrame is added; until then it is null and every
     * ACTION_DOWN is intercepted.
     */
    TouchImageView imageView = null;

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (child.getId() == R.id.imageFrame) {
            imageView = (TouchImageView) child.findViewById(R.id.imageView);
        }
    }

    // Touches on the image go to it; a press outside the image is intercepted by this layout.
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (imageView != null) {
            if (imageView.getDrawableRect().contains(Math.round(event.getX()), Math.round(event.getY()))) {
                return false;
            }
        }
        // Non-down events outside the image are not intercepted, so once a press starts on the
        // image the rest of that gesture stays with the children.
        return event.getAction() == MotionEvent.ACTION_DOWN;

    }

}
