/*
 * A RelativeLayout that finds the TouchImageView inside its image frame child and intercepts
 * touch-downs that land outside that image's drawable rect. Touches inside the rect always pass
 * through to the children.
 */
package com.landeto.common.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.RelativeLayout
import com.landeto.common.R
import kotlin.math.roundToInt

class ImageZoomLayout : RelativeLayout {

    var imageView: TouchImageView? = null

    constructor(context: Context) : super(context)


    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)


    override fun onViewAdded(child: View) {
        super.onViewAdded(child)

        if (child.id == R.id.imageFrame) {
            // Only a child with the imageFrame id is searched; adding any other child leaves
            // imageView unchanged.
            imageView = child.findViewById<View>(R.id.imageView) as TouchImageView
        }
    }

    // Intercepts touch-downs that land outside the image's drawable bounds.
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        imageView?.let { view ->
            val rect = view.drawableRect
            val x = ev.x.roundToInt()
            val y = ev.y.roundToInt()

            if (rect.contains(x, y)) {
                return false
            }
        }
        // Reached when there is no image view or the touch is outside its rect. Only ACTION_DOWN
        // is intercepted there, so moves and ups outside the rect still go to the children.
        return ev.action == MotionEvent.ACTION_DOWN
    }
}
