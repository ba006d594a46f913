/*
 * Shows a local image file in a zoomable TouchImageView with an optional credits line. getInstance
 * packs the path, credits, toggler, icon flag and annotator into the arguments bundle.
 * onCreateView inflates the layout, and renderUI reads those arguments back, fills in the credits,
 * then loads the image, passing it through the annotator first when one is given. A touch-down
 * outside the drawn image pops the back stack, and zooming past 1.0 hides the credits. A host
 * activity that implements Callbacks is told when loading starts and ends.
 */
package com.landeto.common.view

import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.landeto.common.R
import com.landeto.common.utils.HTMLDetector
import java.io.File
import kotlin.jvm.JvmStatic
import kotlin.math.roundToInt

open class ImageZoomFragment : Fragment() {

    /**
     * First taken from the hosting activity in onCreateView, then replaced by any toggler found in
     * the arguments in renderUI; onResume uses whichever is left.
     */
    private var viewToggler: FullScreenViewToggler? = null
    private var creditsView: TextView? = null
    private var imageViewTouch: TouchImageView? = null
    /**
     * Read from the arguments in renderUI; while it is null, the image is loaded straight from its
     * file URI.
     */
    private var imageAnnotator: ImageAnnotator? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_img_zoom, container, false)
        this.imageViewTouch = view.findViewById(R.id.imageView)
        this.creditsView = view.findViewById(R.id.credits_view)

        val tb = view.findViewById<View>(R.id.transparent_block)
        tb.background.alpha = 255   // keep the background fully opaque.

        // Set view toggler.
        if (activity is FullScreenViewToggler) {
            // This check runs before renderUI, so a toggler passed in the arguments takes
            // precedence over the activity.
            viewToggler = activity as FullScreenViewToggler
        }

        // Allows touching outside the drawable bounds to exit full screen.
        view.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                // With no drawable rect yet, the listener returns false and the touch goes
                // unhandled; otherwise every event is consumed, but only a touch-down can close
                // the fragment.
                imageViewTouch?.drawableRect?.let { drawableRect ->

                    if (event.action == MotionEvent.ACTION_DOWN) {
                        val x = event.x.roundToInt()
                        val y = event.y.roundToInt()

                        // Coordinates are rounded because Rect.contains takes ints; e.g. a tap at
                        // (10.4, 50.6) becomes (10, 51), and with a drawable rect of (0, 200,
                        // 1080, 1400) it lies outside, so the fragment exits.
                        if (!drawableRect.contains(x, y)) {
                            // Called before popBackStack so the toggler can release forced full
                            // screen while this fragment is leaving.
                            viewToggler?.allowFullscreenTransitions()
                            activity?.supportFragmentManager?.popBackStack()
                        }

                    }
                    return true
                } ?: return false
            }
        })

        renderUI()
        return view
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, so full screen is applied again whenever the fragment comes back
        // to the foreground.
        viewToggler?.let {
            it.showFullScreenUI()
            it.forceFullscreen()
        }
    }

    /**
     * onLoadingStart here is paired with onLoadingFinish in the finally block below, which runs
     * whether or not the image loads.
     */
    private fun renderUI() {
        (activity as? Callbacks)?.onLoadingStart()
        // Get args.
        var path: String? = null
        var imgCredits: String? = null
        // Keeps true only when there are no arguments; Bundle.getBoolean returns false for a
        // missing key, although getInstance always stores it.
        var shouldShowCreditsIcon: Boolean = true;

        arguments?.let { args ->
            path = args.getString(IMG_ZOOM_PATH_ARG_KEY)

            if (args.containsKey(IMG_ZOOM_CREDITS_ARG_KEY)) {
                imgCredits = args.getString(IMG_ZOOM_CREDITS_ARG_KEY)
            }

            if (args.containsKey(IMG_ZOOM_TOGGLER_ARG_KEY)) {
                viewToggler = args.getSerializable(IMG_ZOOM_TOGGLER_ARG_KEY) as FullScreenViewToggler
            }

            shouldShowCreditsIcon = args.getBoolean(IMG_ZOOM_ICON_FLAG_ARG_KEY)

            imageAnnotator = args.getParcelable<ImageAnnotator>(IMG_ZOOM_ANNOTATOR_ARG_KEY)
        }

        // Set credits, if there are any.
        if (TextUtils.isEmpty(imgCredits)) {
            creditsView?.visibility = View.GONE

        } else {
            creditsView?.visibility = View.VISIBLE
            // Credits that HTMLDetector flags are rendered as styled text; any other credits are
            // shown verbatim.
            if (HTMLDetector.isHtml(imgCredits)) {
                creditsView?.text = Html.fromHtml(imgCredits)
            } else {
                creditsView?.text = imgCredits
            }
        }

        // Toggle icon visibility.
        if (!shouldShowCreditsIcon) {
            // Zero resource IDs clear all four compound drawables; otherwise the credits icon goes
            // on the left side only.
            creditsView?.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        } else {
            creditsView?.setCompoundDrawablesWithIntrinsicBounds(R.drawable.credits_icon_img,
                    0, 0, 0)
        }

        try {
            // Set image.
            path?.let { fPath ->
                val file = File(path)
                // If the file is missing, the image view stays empty, yet onLoadingFinish still
                // fires through the finally block.
                if (file.exists()) {

                    var annotationSuccess = false
                    // The annotator always receives null annotation info here; the flag is set
                    // once the image view exists, which skips the plain URI load below.
                    imageAnnotator?.let { ant ->
                        val bitmap = BitmapFactory.decodeFile(fPath)
                        val bitmapAnnotated = ant.annotateImage(bitmap, null)
                        imageViewTouch?.apply {
                            setImageBitmap(bitmapAnnotated)
                            annotationSuccess = true
                        }
                    }

                    // Fallback path when there is no annotator or no image view to hold the
                    // annotated bitmap.
                    if (!annotationSuccess) {
                        val uri = Uri.fromFile(file)
                        imageViewTouch?.setImageURI(uri)
                    }

                    // Get view in its original, centered state.
                    imageViewTouch?.scaleType = ImageView.ScaleType.FIT_CENTER
                    // Starts at zoom 1.0, the same value onMove compares against, so the credits
                    // begin visible when they have text.
                    imageViewTouch?.setZoom(IMG_ZOOM_FACTOR_ORIG)

                    // Attached only after the image and zoom are set, so each later move rechecks
                    // credits visibility.
                    imageViewTouch?.setOnTouchImageViewListener(onTouchImageViewListener)
                }
            }
        } catch (e: Exception) {
            // Failures while decoding, annotating or setting the image are only logged, and the
            // view keeps whatever it already showed.
            e.printStackTrace()
        } finally {
            (activity as? Callbacks)?.onLoadingFinish()
        }
    }

    private val onTouchImageViewListener = object : TouchImageView.OnTouchImageViewListener {
        override fun onMove() {
            imageViewTouch?.let {
                // Example: at zoom 1.5 the credits hide; back at 1.0 they reappear, but only if
                // their text is not blank.
                if (it.currentZoom > IMG_ZOOM_FACTOR_ORIG ||
                        creditsView?.text.isNullOrBlank()) {
                    creditsView?.visibility = View.GONE

                } else {
                    creditsView?.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Found on the host activity by a safe cast, so hosts that do not implement it are simply
     * skipped.
     */
    interface Callbacks {
        fun onLoadingStart()
        fun onLoadingFinish()
    }

    companion object {
        private const val IMG_ZOOM_FACTOR_ORIG = 1.0f
        private const val IMG_ZOOM_PATH_ARG_KEY = "image_zoom_frag_arg_file_path"
        private const val IMG_ZOOM_CREDITS_ARG_KEY = "image_zoom_frag_arg_credits"
        private const val IMG_ZOOM_TOGGLER_ARG_KEY = "image_zoom_arg_toggler"
        private const val IMG_ZOOM_ICON_FLAG_ARG_KEY = "image_zoom_arg_icon_flag"
        private const val IMG_ZOOM_ANNOTATOR_ARG_KEY = "image_zoom_arg_annotator"

        /**
         * JvmOverloads gives Java callers overloads that drop trailing defaulted parameters; null
         * credits, toggler or annotator are not stored, so renderUI sees the key as absent.
         */
        @JvmStatic @JvmOverloads
        fun getInstance(imagePath: String,
                        imageCredits: String?,
                        viewToggler: FullScreenViewToggler? = null,
                        shouldShowCreditIcon: Boolean = true,
                        imageAnnotator: ImageAnnotator? = null
        ): ImageZoomFragment {
            val frag = ImageZoomFragment()

            val args = Bundle()
            args.putString(IMG_ZOOM_PATH_ARG_KEY, imagePath)
            args.putBoolean(IMG_ZOOM_ICON_FLAG_ARG_KEY, shouldShowCreditIcon)
            imageCredits?.let { args.putString(IMG_ZOOM_CREDITS_ARG_KEY, it) }
            viewToggler?.let { args.putSerializable(IMG_ZOOM_TOGGLER_ARG_KEY, it) }
            imageAnnotator?.let { args.putParcelable(IMG_ZOOM_ANNOTATOR_ARG_KEY, it) }
            frag.arguments = args

            return frag
        }
    }
}
