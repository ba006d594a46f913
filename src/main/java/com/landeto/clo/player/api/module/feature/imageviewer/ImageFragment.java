/*
 * Shows an image full screen from an ImageClickEvent in the fragment arguments and slides it away
 * on back. onCreate reads the event, onCreateView keeps the zoomable image view in views, and
 * onViewCreated loads the event's file path into that view; onBackPressed plays an exit animation
 * and pops the fragment only when the animation ends.
 */
package com.landeto.clo.player.api.module.feature.imageviewer;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.fragment.app.Fragment;

import com.landeto.clo.R;
import com.landeto.clo.utils.BackButtonEnabled;
import com.landeto.otto.event.ImageClickEvent;
import com.landeto.common.view.TouchImageView;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageFragment
extends Fragment
implements BackButtonEnabled
{
    protected class Views
    {
        TouchImageView imageView;
    }

    protected ImageClickEvent eventArg;
    protected Views views = new Views();
    /**
     * True from the start of the exit animation until the pop, so repeated back presses start no
     * second animation.
     */
    private boolean isClosing = false;

    private static Logger log = LoggerFactory.getLogger(ImageFragment.class);
    public final static String FRAGMENT_TAG = "ImageFragment";
    public final static String ARG_IMAGE_PATH = "ARG_IMAGE_PATH";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        setHasOptionsMenu(false);

        Bundle args = getArguments();
        Serializable e = args.getSerializable(ARG_IMAGE_PATH);
        // A missing argument or one of another type leaves eventArg null, and onViewCreated then
        // sets no image.
        if (e != null && e instanceof ImageClickEvent)
            eventArg = (ImageClickEvent) e;
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.image_pop, container, false);
        views.imageView = (TouchImageView)view.findViewById(R.id.touch_image_view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (eventArg != null)
        {
            Drawable drawable = Drawable.createFromPath(eventArg.source.substring(eventArg.source.indexOf("file:///") + 7));
            views.imageView.setImageDrawable(drawable);
        }
    }

    @Override
    public boolean onBackPressed() {
        log.info("onBackPressed()");
        if (!isClosing)
        {
            isClosing = true;
            Animation anim = AnimationUtils.loadAnimation(getActivity(),
                R.anim.slide_out_down);
            // Holds the slid-out end state until the pop, so the image does not jump back into
            // place for a frame.
            anim.setFillAfter(true);
            anim.setFillEnabled(true);
            anim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    getFragmentManager().popBackStackImmediate();
                    isClosing = false;
                }
            });
            views.imageView.startAnimation(anim);
        }
        // Always reports the back press as handled, even while an exit animation is already
        // running.
        return true;
    }
}
