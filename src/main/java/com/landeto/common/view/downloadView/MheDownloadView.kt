/*
 * Draws a three-state download control: a download icon before the download starts, a circular
 * progress bar while it runs, and a caller-supplied view once it is complete. The constructor
 * inflates the child views, maps each state to its view and reads XML attributes for both the icon
 * and the progress bar. State changes go through setMState, which shows only the view mapped to
 * the new state. Taps drive the state machine in onClick, and progress reaching 100 moves it to
 * COMPLETE; listeners are told after the state has changed.
 */
package com.landeto.common.view.downloadView

import android.content.Context
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.landeto.common.R

class MheDownloadView(context : Context, attrs: AttributeSet?) : FrameLayout(context, attrs), View.OnClickListener {

    enum class State {
        NOT_STARTED, PROCESSING, COMPLETE
    }

    interface OnClickListeners{
        fun onStartClicked(downloadView: MheDownloadView)
        fun onStopClicked(downloadView: MheDownloadView)
        fun onCompletedClicked(downloadView: MheDownloadView)
    }

    /**
     * Optional receiver for taps; each callback runs after the state has changed, so getState
     * already returns the new state inside it.
     */
    var onClickListeners : OnClickListeners? = null

    private var mIsInitialized = false
    private var mState = State.NOT_STARTED
    /**
     * Initialized before the init block runs, because Kotlin runs property initializers and init
     * blocks in declaration order, so setProgress called from initView can already use it.
     */
    var animationTime : Int = resources.getInteger(R.integer.default_animation_time)
    /**
     * Holds one view per state. COMPLETE maps to null until setCompletedView supplies one, so
     * COMPLETE then only hides the other two views.
     */
    private val mStateViews = mutableMapOf<State, View?>()
    private val downloadImageView : ImageView
    private val mheCircularProgressBar : MheCircularProgressBar

    init {
        inflate(context, R.layout.layout_mhe_download_view, this)
        downloadImageView = findViewById(R.id.mheDownloadViewImageView)
        mheCircularProgressBar = findViewById(R.id.mheDownloadViewCircularProgress)
        mStateViews[State.NOT_STARTED] = downloadImageView
        mStateViews[State.PROCESSING] = mheCircularProgressBar
        mStateViews[State.COMPLETE] = null
        setOnClickListener(this)
        initView(context, attrs)
    }

    private fun setMState(value: State) {
        // While mIsInitialized is false (until onFinishInflate runs), the visibility update runs
        // even when the state is unchanged. This lets the first call from initView apply
        // NOT_STARTED, which is already mState's value.
        if(mState != value || !mIsInitialized) {
            for ( state in mStateViews.keys ) {
                // Only the view for the target state is shown. INVISIBLE rather than GONE keeps
                // every child's size in the layout.
                mStateViews[state]?.visibility = if(state == value) View.VISIBLE else View.INVISIBLE
            }
            requestLayout()
            invalidate()
            mState = value
        }
    }

    private fun initView(context : Context, attrs: AttributeSet?) {

        var downloadIconWidth = 0f
        var downloadIconHeight = 0f
        var downloadIconDrawable = 0
        var downloadIconColor = 0
        var downloadIconPadding = 0f
        var downloadIconContentDescription = R.string.download_icon_default_text

        context.obtainStyledAttributes(attrs, R.styleable.MheDownloadView).apply {
            try {
                // The attribute is an index into State.values(): 0 is NOT_STARTED, 1 is PROCESSING
                // and 2 is COMPLETE. It is applied before the progress is read, so a progress of
                // 100 below can still override it.
                setMState(State.values()[getInteger(R.styleable.MheDownloadView_mhe_download_initialState, 0)])
                downloadIconWidth = getDimension(
                    R.styleable.MheDownloadView_mhe_download_icon_width,
                    resources.getDimension(R.dimen.default_download_icon_width)
                )
                downloadIconHeight = getDimension(
                    R.styleable.MheDownloadView_mhe_download_icon_height,
                    resources.getDimension(R.dimen.default_download_icon_height)
                )
                downloadIconDrawable = getResourceId(
                    R.styleable.MheDownloadView_mhe_download_icon_drawable,
                    R.drawable.ic_download
                )
                // The default is the resolved color value, which is passed to setColorFilter.
                downloadIconColor =
                    getInteger(R.styleable.MheDownloadView_mhe_download_icon_color, resources.getColor(R.color.spec_c7))
                downloadIconPadding = getDimension(
                    R.styleable.MheDownloadView_mhe_download_icon_padding,
                    resources.getDimension(R.dimen.default_download_icon_padding)
                )
                downloadIconContentDescription = getResourceId(
                    R.styleable.MheDownloadView_mhe_download_icon_content_description,
                    R.string.download_icon_default_text
                )
            }finally {
                // recycle sits in finally so the TypedArray is released even if a read throws.
                recycle()
            }
        }

        var progress : Float = 0f
        var pbWidth  : Float = 0f
        var pbHeight : Float = 0f
        var progressbarColor : Int = 0
        var backgroundProgressbarColor : Int = 0
        var stopIconColor : Int = 0
        var stopIconDrawable : Int = 0
        var stopIconMargin : Float = 0f
        var stopIconContentDescription = R.string.stop_download_default_text
        var backgroundStrokeWidth = 0f
        var strokeWidth = 0f

        context.obtainStyledAttributes(attrs, R.styleable.MheCircularProgressBar).apply {
            try {
                progress = getFloat(R.styleable.MheCircularProgressBar_mhe_cpb_progress, 0f)
                pbWidth = getDimension(
                    R.styleable.MheCircularProgressBar_mhe_cpb_width,
                    resources.getDimension(R.dimen.default_cpb_width)
                )
                pbHeight = getDimension(
                    R.styleable.MheCircularProgressBar_mhe_cpb_height,
                    resources.getDimension(R.dimen.default_cpb_height)
                )
                // As with the icon color, the defaults here are resolved color values.
                progressbarColor = getInteger(
                    R.styleable.MheCircularProgressBar_mhe_cpb_progressbar_color,
                    resources.getColor(R.color.spec_c3)
                )
                backgroundProgressbarColor = getInteger(
                    R.styleable.MheCircularProgressBar_mhe_cpb_background_progressbar_color,
                    resources.getColor(R.color.spec_c5)
                )
                stopIconColor = getInteger(R.styleable.MheCircularProgressBar_mhe_cpb_stop_icon_color, resources.getColor(R.color.spec_c3))
                stopIconDrawable = getResourceId(
                    R.styleable.MheCircularProgressBar_mhe_cpb_stop_icon_drawable,
                    R.drawable.stop_download_icon
                )
                stopIconMargin = getDimension(
                    R.styleable.MheCircularProgressBar_mhe_cpb_stop_icon_margin,
                    resources.getDimension(R.dimen.default_stop_icon_margin)
                )
                stopIconContentDescription = getResourceId(
                    R.styleable.MheCircularProgressBar_mhe_cpb_stop_icon_content_description,
                    R.string.stop_download_default_text
                )
                backgroundStrokeWidth = getDimension(R.styleable.MheCircularProgressBar_mhe_cpb_background_progressbar_width, resources.getDimension(R.dimen.default_stroke_width))
                strokeWidth = getDimension(R.styleable.MheCircularProgressBar_mhe_cpb_progressbar_width, resources.getDimension(R.dimen.default_stroke_width))
            }finally {
                recycle()
            }
        }

        // The default animate=true applies, but the bar starts from its own current progress. If
        // the attribute is 100 or more, the view switches to COMPLETE here, whatever the
        // initialState attribute said.
        setProgress(progress)

        // Float dimensions are truncated by toInt, so 24.7px becomes 24. Centered gravity keeps
        // the bar in the middle of this FrameLayout.
        val mheLayoutParams = FrameLayout.LayoutParams(pbWidth.toInt(), pbHeight.toInt())
        mheLayoutParams.gravity = Gravity.CENTER

        mheCircularProgressBar.layoutParams = mheLayoutParams
        mheCircularProgressBar.strokeWidth = strokeWidth
        mheCircularProgressBar.backgroundStrokeWidth = backgroundStrokeWidth
        mheCircularProgressBar.progressForegroundColor = progressbarColor
        mheCircularProgressBar.progressBackgroundColor = backgroundProgressbarColor
        mheCircularProgressBar.stopIconMargin = stopIconMargin
        mheCircularProgressBar.stopIconColor = stopIconColor
        mheCircularProgressBar.stopDrawableResource = stopIconDrawable
        mheCircularProgressBar.contentDescription = mheCircularProgressBar.resources.getString(stopIconContentDescription)

        val donwloadLayoutParams = FrameLayout.LayoutParams(downloadIconWidth.toInt(), downloadIconHeight.toInt())
        donwloadLayoutParams.gravity = Gravity.CENTER

        downloadImageView.layoutParams = donwloadLayoutParams
        downloadImageView.setImageResource(downloadIconDrawable)
        downloadImageView.setColorFilter(downloadIconColor, PorterDuff.Mode.SRC_IN)
        // The same padding is applied on all four sides, shrinking the drawn icon inside its fixed
        // width and height.
        downloadImageView.setPadding(downloadIconPadding.toInt(), downloadIconPadding.toInt(), downloadIconPadding.toInt(), downloadIconPadding.toInt())
        downloadImageView.contentDescription = downloadImageView.resources.getString(downloadIconContentDescription)

        requestLayout()
        invalidate()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        mIsInitialized = true
    }

    fun setState(state: State) {
        setMState(state)
    }

    fun getState() : State {
        return mState
    }

    fun setProgress(value : Float, animate: Boolean=true) {
        // A lower value is set directly, with no animation. For example, with the bar at 60, a
        // call with 40 jumps straight to 40, while a call with 80 animates over animationTime.
        if(!animate || value < getProgress()) {
            mheCircularProgressBar.progress = value
        } else {
            mheCircularProgressBar.setProgressWithAnimation(value, animationTime)
        }
        // The check reads whatever progress the bar reports right after the call. Values of 100 or
        // more move the view to COMPLETE, and nothing here moves it back out.
        if( getProgress() >= 100f){
            setMState(State.COMPLETE)
        }
    }

    fun getProgress() : Float{
        return mheCircularProgressBar.progress
    }

    fun setCompletedView(view: View){
        // A new view replaces the map entry, but a previous completed view is not removed from the
        // children.
        mStateViews[State.COMPLETE] = view
        // A view that already has a parent is not added again, since addView would reject a view
        // that has a parent.
        if(view.parent == null){
            addView(view)
        }

        val mheLayoutParams = FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        mheLayoutParams.gravity = Gravity.CENTER

        view.layoutParams = mheLayoutParams

        requestLayout()

        // Starts hidden whatever the current state is. It only becomes visible when setMState
        // applies COMPLETE.
        view.visibility = View.INVISIBLE
    }

    fun getViewForState(state : State) : View? {
        // Returns null for COMPLETE until setCompletedView has been called.
        return mStateViews[state]
    }

    override fun onClick(view: View) {
        when(mState){
            State.NOT_STARTED->{
                setMState(State.PROCESSING)
                onClickListeners?.onStartClicked(this)
            }
            State.PROCESSING->{
                // Progress is reset directly, without animation, so the bar is empty the next time
                // it is shown.
                mheCircularProgressBar.progress = 0f
                setMState(State.NOT_STARTED)
                onClickListeners?.onStopClicked(this)
            }
            State.COMPLETE ->{
                onClickListeners?.onCompletedClicked(this)
            }
        }
    }
}
