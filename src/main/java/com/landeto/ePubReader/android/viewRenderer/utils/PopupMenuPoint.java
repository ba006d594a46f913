/*
 * Draws a filled, anti-aliased triangle across the view's full bounds, with the tip at the top
 * centre when set to point up and at the bottom centre otherwise.
 */
package com.landeto.ePubReader.android.viewRenderer.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

public class PopupMenuPoint extends View {

    private boolean isUp = false;

    public PopupMenuPoint(Context context) {
        super(context);
    }

    public PopupMenuPoint(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PopupMenuPoint(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Resolved color value. It starts at 0, which is fully transparent, so nothing visible is
     * drawn until setColor is called.
     */
    int color = 0;

    /**
     * Takes a color resource id, not a color value, and resolves it against the view's context.
     */
    public void setColor(int color) {
        this.color = ContextCompat.getColor(getContext(), color);
    }

    public void setDirection(boolean isUp) {
        this.isUp = isUp;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = this.getWidth();
        int height = this.getHeight();
        Path path = new Path();
        // Up: base along the bottom edge, tip at the top centre. Down: base along the top edge,
        // tip at the bottom centre.
        if (isUp) {
            path.moveTo(0, height);
            path.lineTo(width / 2, 0);
            path.lineTo(width, height);
            path.moveTo(0, height);
        } else {
            path.moveTo(0, 0);
            path.lineTo(width, 0);
            path.lineTo(width / 2, height);
            path.lineTo(0, 0);
        }
        path.close();
        Paint paint = new Paint();
        paint.setColor(this.color);
        paint.setAntiAlias(true);
        canvas.drawPath(path, paint);
    }
}
