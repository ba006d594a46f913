/*
 * Shows a drawable through a single matrix built in applyZoom. The matrix fits and centres the
 * image in the view, scales it by currentZoom around the view's centre, then shifts it by panX and
 * panY once those are clamped. Pinch gestures change currentZoom through the scale detector, and
 * drags change the pan. setImageDrawable and onSizeChanged rebuild the matrix because the fit
 * depends on both the image and the view size. currentZoom and the pan persist across image and
 * size changes, and each touch event is reported to the optional listener.
 */
package com.landeto.common.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that fits its image in the view at zoom 1, zooms with a pinch (up to MAX_ZOOM) and
 * pans the zoomed image with a drag, keeping it inside the view.
 */
public class TouchImageView extends ImageView {

    public interface OnTouchImageViewListener {
        void onMove();
    }

    /**
     * setZoom clamps the zoom to this range: a request of 5 becomes 3, and 0.5 becomes 1.
     */
    private static final float MIN_ZOOM = 1f;
    private static final float MAX_ZOOM = 3f;

    private final ScaleGestureDetector scaleDetector;
    /**
     * Pointer position at the previous down or move event; a drag pans by the difference from it.
     */
    private final PointF last = new PointF();
    private float currentZoom = MIN_ZOOM;
    /**
     * Translation in view pixels added after the zoom; applyZoom rewrites both to their clamped
     * values.
     */
    private float panX, panY;
    private OnTouchImageViewListener touchImageViewListener;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Each scale step multiplies the zoom by the step's factor and keeps the current
                // pan, which applyZoom then clamps to the new image bounds.
                setZoom(currentZoom * detector.getScaleFactor(), panX, panY);
                return true;
            }
        });
    }

    /**
     * The image always fits the view at zoom 1, so any scale type given is kept as fit-center.
     */
    @Override
    public void setScaleType(ScaleType scaleType) {
        super.setScaleType(ScaleType.MATRIX);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        applyZoom();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        applyZoom();
    }

    /**
     * Zooms around the view's centre, from the fitted image (zoom 1).
     */
    public void setZoom(float scale) {
        // A zero pan puts the zoomed image back on the view's centre before clamping.
        setZoom(scale, 0, 0);
    }

    private void setZoom(float scale, float x, float y) {
        // Out-of-range values are clamped rather than refused, so currentZoom stays between 1 and
        // 3.
        currentZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, scale));
        panX = x;
        panY = y;
        applyZoom();
    }

    public float getCurrentZoom() {
        return currentZoom;
    }

    public void setOnTouchImageViewListener(OnTouchImageViewListener listener) {
        touchImageViewListener = listener;
    }

    /**
     * The bounds of the drawn image in view coordinates; empty without an image.
     */
    public Rect getDrawableRect() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return new Rect();
        }
        // Maps the image's intrinsic bounds through the current matrix, so the result follows zoom
        // and pan; a 200 by 100 image in a 100 by 100 view at zoom 1 gives left 0, top 25, right
        // 100, bottom 75.
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        getImageMatrix().mapRect(rect);
        Rect result = new Rect();
        rect.round(result);
        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first, so a pinch is tracked even when the switch below
        // ignores the action.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                last.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                // No pan happens while a pinch runs or at zoom 1, where clamping would hold the
                // fitted image in place anyway.
                if (!scaleDetector.isInProgress() && currentZoom > MIN_ZOOM) {
                    setZoom(currentZoom, panX + event.getX() - last.x, panY + event.getY() - last.y);
                }
                // Updated even when nothing pans, so the next move measures from the current point
                // and not from one before a pinch.
                last.set(event.getX(), event.getY());
                break;
        }
        if (touchImageViewListener != null) {
            touchImageViewListener.onMove();
        }
        // Returning true keeps this view receiving the rest of the gesture.
        return true;
    }

    private void applyZoom() {
        Drawable drawable = getDrawable();
        int viewWidth = getWidth(), viewHeight = getHeight();
        // Nothing is fitted without a drawable of positive intrinsic size, or before layout gives
        // the view a size; this also covers a drawable set during the super constructor.
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0
                || viewWidth == 0 || viewHeight == 0) {
            return;
        }
        Matrix matrix = new Matrix();
        matrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                new RectF(0, 0, viewWidth, viewHeight), Matrix.ScaleToFit.CENTER);
        // Scales about the view centre, so a fit 100 pixels wide in a 100-pixel view spans -50 to
        // 150 at zoom 2.
        matrix.postScale(currentZoom, currentZoom, viewWidth / 2f, viewHeight / 2f);
        // Keeps the zoomed image over the view: a pan stops where an image edge meets the view edge.
        RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        matrix.mapRect(bounds);
        panX = clampPan(panX, bounds.left, bounds.right, viewWidth);
        panY = clampPan(panY, bounds.top, bounds.bottom, viewHeight);
        matrix.postTranslate(panX, panY);
        setImageMatrix(matrix);
    }

    /**
     * Returns the pan that keeps the image covering the view along one axis. An image no larger
     * than the view gets 0, so it stays centred. Otherwise the pan lies between size - end and
     * -start: with size 100 and bounds -50 to 150 the range is -50 to 50, so a pan of 80 becomes
     * 50.
     */
    private static float clampPan(float pan, float start, float end, int size) {
        if (end - start <= size) {
            return 0;
        }
        return Math.max(size - end, Math.min(-start, pan));
    }
}
