/*
 * Draws a circular progress ring with a stop icon centred inside it, for a download control.
 * Layout and drawing depend on each other: onMeasure computes the ring rectangle and the icon
 * square from the stroke widths and icon margin, and onDraw paints from those cached rectangles.
 * Setters for widths and margin therefore request a new layout, while colour and progress setters
 * only redraw. Attribute values are read once in the constructors, and setProgressWithAnimation
 * animates the progress property through its own setter.
 */
package com.landeto.common.view.downloadView

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.view.animation.DecelerateInterpolator

import androidx.core.content.res.ResourcesCompat

import com.landeto.common.R

import kotlin.math.min
import kotlin.math.sqrt
import kotlin.properties.Delegates

class MheCircularProgressBar : View {
    /**
     * Holds a percentage, where 100 is a full circle. Values above 100 are stored as 100; there is
     * no lower limit.
     */
    var progress: Float = 0f
        set(value) {
            field = Math.min(value, 100f)
            invalidate()
        }

    /**
     * The ring rectangle and icon square are computed in onMeasure from this width, so a change
     * needs a new layout as well as a redraw.
     */
    var strokeWidth: Float by Delegates.observable(resources.getDimension(R.dimen.default_stroke_width)) { _, _, newValue ->
        foregroundPaint.strokeWidth = newValue
        requestLayout()
        invalidate()
    }
    var backgroundStrokeWidth: Float by Delegates.observable(resources.getDimension(R.dimen.default_stroke_width)) { _, _, newValue ->
        backgroundPaint.strokeWidth = newValue
        requestLayout()
        invalidate()
    }

    /**
     * Shrinks the stop icon square inward on every side, so a change also needs a new layout.
     */
    var stopIconMargin: Float by Delegates.observable(resources.getDimension(R.dimen.default_stop_icon_margin)) { _, _, _ ->
        requestLayout()
        invalidate()
    }

    var progressForegroundColor: Int = ResourcesCompat.getColor(resources, R.color.spec_c3, context.theme)
        set(value) {
            field = value
            foregroundPaint.color = value
            invalidate()
        }
    var progressBackgroundColor: Int = ResourcesCompat.getColor(resources, R.color.spec_c5, context.theme)
        set(value) {
            field = value
            backgroundPaint.color = value
            invalidate()
        }
    /**
     * Reloads the drawable when the resource changes, so the next draw uses the new icon.
     */
    var stopDrawableResource: Int by Delegates.observable(R.drawable.stop_download_icon) { _, _, newValue ->
        stopDrawable = ResourcesCompat.getDrawable(resources, newValue, context.theme)
    }
    /**
     * This initializer reads stopDrawableResource, so it must stay declared after that property.
     */
    private var stopDrawable: Drawable? = ResourcesCompat.getDrawable(resources, stopDrawableResource, context.theme)
    var stopIconColor: Int = ResourcesCompat.getColor(resources, R.color.spec_c3, context.theme)
        set(value) {
            field = value
            // SRC_ATOP paints the colour only over the icon's opaque pixels, keeping its shape and
            // transparency.
            stopIconColorFilter = PorterDuffColorFilter(value, PorterDuff.Mode.SRC_ATOP)
            invalidate()
        }

    private var stopIconColorFilter: PorterDuffColorFilter = PorterDuffColorFilter(stopIconColor, PorterDuff.Mode.SRC_ATOP)

    // Arcs start at the top of the circle
    private val startAngle: Int = -90


    private var progressCircleRectF: RectF = RectF()
    private var stopRect: Rect = Rect()

    /**
     * Both paints take their colours and widths from properties declared above them, so those
     * declarations must come first.
     */
    private var backgroundPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = progressBackgroundColor
        style = Paint.Style.STROKE
        strokeWidth = backgroundStrokeWidth
    }
    private var foregroundPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = progressForegroundColor
        style = Paint.Style.STROKE
        strokeWidth = this@MheCircularProgressBar.strokeWidth
    }


    constructor(context: Context) : super(context)

    /**
     * initView runs in the constructor body, after all property initializers, so the paints exist
     * when the observers and setters it triggers update them.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initView(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        initView(context, attrs)
    }

    private fun initView(
        context: Context,
        attrs: AttributeSet?
    ) {
        if (attrs == null) {
            return
        } else {
            // Each read falls back to the current value when the attribute is absent, and
            // assigning through the setters keeps the paints and colour filter in step.
            val typedArray = context.theme.obtainStyledAttributes(
                attrs,
                R.styleable.MheCircularProgressBar, 0, 0
            )
            try {
                progress = typedArray.getFloat(
                    R.styleable.MheCircularProgressBar_mhe_cpb_progress,
                    progress
                )
                strokeWidth = typedArray.getDimension(
                    R.styleable.MheCircularProgressBar_mhe_cpb_progressbar_width,
                    strokeWidth
                )
                backgroundStrokeWidth = typedArray.getDimension(
                    R.styleable.MheCircularProgressBar_mhe_cpb_background_progressbar_width,
                    backgroundStrokeWidth
                )
                stopDrawableResource = typedArray.getResourceId(
                    R.styleable.MheCircularProgressBar_mhe_cpb_stop_icon_drawable,
                    stopDrawableResource
                )
                stopIconMargin = typedArray.getDimension(
                    R.styleable.MheCircularProgressBar_mhe_cpb_stop_icon_margin,
                    stopIconMargin
                )
                progressForegroundColor = typedArray.getInt(
                    R.styleable.MheCircularProgressBar_mhe_cpb_progressbar_color,
                    progressForegroundColor
                )
                progressBackgroundColor = typedArray.getInt(
                    R.styleable.MheCircularProgressBar_mhe_cpb_background_progressbar_color,
                    progressBackgroundColor
                )
                stopIconColor = typedArray.getInt(
                    R.styleable.MheCircularProgressBar_mhe_cpb_stop_icon_color,
                    stopIconColor
                )
            } finally {
                // Recycling in finally releases the typed array even if a read throws.
                typedArray.recycle()
            }
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Progress 25 gives a 90 degree sweep, running clockwise from the top to the three o'clock
        // position.
        val angle = 360 * progress / 100
        canvas.apply {
            drawOval(progressCircleRectF, backgroundPaint)
            // With useCenter false only the stroke along the arc is drawn, not a wedge, on top of
            // the full background ring.
            drawArc(progressCircleRectF, startAngle.toFloat(), angle, false, foregroundPaint)
            stopDrawable?.let {
                    drawable ->
                drawable.bounds = stopRect
                drawable.clearColorFilter()
                drawable.colorFilter = stopIconColorFilter
                drawable.draw(canvas)
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = measureWidth(widthMeasureSpec)
        val height = measureHeight(heightMeasureSpec)
        val smallestSize = min(width, height)
        setMeasuredDimension(width, height)

        // Insetting the circle by half the wider stroke keeps the whole stroke inside the view.
        // With a smallest side of 200 and a widest stroke of 10, the circle's rectangle runs from
        // 5 to 195.
        val max = if (strokeWidth > backgroundStrokeWidth) strokeWidth else backgroundStrokeWidth

        progressCircleRectF.set(
            0 + max / 2,
            0 + max / 2,
            smallestSize.toFloat() - max / 2,
            smallestSize.toFloat() - max / 2
        )
        // Square inscribed in the circle, used for the stop icon
        val rectEdge = smallestSize.toFloat() / sqrt(2.0).toFloat()
        // The centre is the centre of the circle, and the same value is used for both axes.
        val center = smallestSize.toFloat() / 2.0f
        // The square is also shrunk by the margin plus the widest stroke. With a side of 200,
        // stroke 10 and margin 8, the edge is about 141.4 and the centre is 100, so the square
        // runs from 47 to 152 after truncation.
        val stopRegionHalf = rectEdge / 2.0f
        stopRect.set(
            (stopIconMargin + max + (center - stopRegionHalf)).toInt(),
            (stopIconMargin + max + (center - stopRegionHalf)).toInt(),
            (center + stopRegionHalf - (stopIconMargin + max)).toInt(),
            (center + stopRegionHalf - (max + stopIconMargin)).toInt()
        )
    }

    /**
     * The circle uses the smaller of the two results and is placed at the view's top-left corner.
     */
    private fun measureWidth(measureSpec: Int): Int =
        getMeasurement(
            measureSpec,
            View.getDefaultSize(suggestedMinimumWidth, measureSpec)
        )


    private fun measureHeight(measureSpec: Int): Int =
        getMeasurement(
            measureSpec,
            View.getDefaultSize(suggestedMinimumHeight, measureSpec)
        )

    /**
     * Exactly gives the spec size, at most gives the smaller of the preferred and spec sizes, and
     * unspecified gives the preferred size.
     */
    private fun getMeasurement(measureSpec: Int, preferred: Int): Int {
        var result: Int
        val specSize = MeasureSpec.getSize(measureSpec)
        when (MeasureSpec.getMode(measureSpec)) {
            MeasureSpec.EXACTLY -> result = specSize
            // getDefaultSize returns the spec size in this mode, so the view takes all the space
            // it is offered.
            MeasureSpec.AT_MOST -> result = Math.min(preferred, specSize)
            MeasureSpec.UNSPECIFIED -> result = preferred
            else -> throw IllegalStateException("Unknown MeasureSpec")
        }
        return result
    }

    @JvmOverloads
    fun setProgressWithAnimation(progress: Float, duration: Int = 1500) {
        // Only the end value is given, so the animator reads the start from the current progress.
        // Each frame calls the progress setter, which clamps and redraws.
        ObjectAnimator.ofFloat(this, "progress", progress).run {
            setDuration(duration.toLong())
            interpolator = DecelerateInterpolator()
            start()
        }
    }

}
