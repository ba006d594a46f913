/*
 * Shows one image full screen with zoom and optional credits text, taking the image file path and
 * the credits from the fragment arguments. onCreateView inflates the layout, sets a touch listener
 * that closes the fragment when a press lands outside the drawn image, then renders the content.
 * The host activity must be a BaseSDKActivity, since rendering casts it to show and hide a
 * progress dialog. If the host also implements FullScreenViewToggler, the fragment forces full
 * screen on resume and re-enables fullscreen transitions before closing.
 */
package com.landeto.ePubReader.android.ImageZoom.viewControllers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.readerlib.R;
import com.landeto.common.view.ImageZoomLayout;
import com.landeto.common.view.TouchImageView;
import com.landeto.ePubReader.android.base.BaseSDKActivity;
import com.landeto.ePubReader.android.base.BaseSDKFragment;
import com.landeto.ePubReader.android.utils.FullScreenViewToggler;
import com.landeto.ePubReader.android.utils.HTMLDetector;

import java.io.File;

public class ImageZoomFragment extends BaseSDKFragment {

    private ImageZoomLayout rootView;

    private TouchImageView imageViewTouch;

    private TextView creditsView;

    private FullScreenViewToggler viewToggler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ImageZoomLayout) inflater.inflate(R.layout.fragment_img_zoom, container, false);

        imageViewTouch = (TouchImageView) rootView.findViewById(R.id.imageView);

        creditsView = (TextView) rootView.findViewById(R.id.credits_view);

        if (getActivity() instanceof FullScreenViewToggler) {
            viewToggler = (FullScreenViewToggler) getActivity();
        }

        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // The press is tested against getDrawableRect in rounded view coordinates; only an
                // ACTION_DOWN outside it closes the screen, and returning true consumes that
                // press.
                Rect imgRect = imageViewTouch.getDrawableRect();
                if (event.getAction() == MotionEvent.ACTION_DOWN &&
                        !imgRect.contains(Math.round(event.getX()), Math.round(event.getY()))) {
                    // The activity check guards popBackStack after the fragment is detached;
                    // viewToggler is null-checked since the activity may not implement it.
                    if (getActivity() != null) {
                        if (viewToggler != null) {
                            viewToggler.allowFullscreenTransitions();
                        }
                        getActivity().getSupportFragmentManager().popBackStack();
                    }
                    return true;
                }
                // Every other event, including moves and presses on the image, returns false so
                // this listener does not consume it.
                return false;
            }
        });

        renderUI();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // viewToggler is set only when the activity implements FullScreenViewToggler, so other
        // hosts get no full-screen change.
        if (viewToggler != null) {
            viewToggler.showFullScreenUI();
            viewToggler.forceFullscreen();
        }
    }

    private void renderUI() {

        ((BaseSDKActivity) getActivity()).showProgressDialog(getString(R.string.loading));

        // Both values are read by fixed argument keys; a null credits string takes the hidden
        // branch, because TextUtils.isEmpty treats null as empty.
        String filePath = getArguments().
                getString("image_zoom_frag_arg_file_path");

        String credits = getArguments().
                getString("image_zoom_frag_arg_credits");

        if (TextUtils.isEmpty(credits)) {
            creditsView.setVisibility(View.GONE);
        } else {
            creditsView.setVisibility(View.VISIBLE);
            // Credits that look like HTML go through Html.fromHtml, so the markup becomes styled
            // text instead of literal tags.
            if (HTMLDetector.isHtml(credits)) {
                creditsView.setText(Html.fromHtml(credits));
            } else {
                creditsView.setText(credits);
            }
        }

        Bitmap bitmap;


        // The finally block hides the progress dialog in every case: image set, decoding thrown,
        // or file missing, and a missing file leaves the image view empty with no message.
        try {
            File file = new File(filePath);
            if (file.exists()) {
                ((BaseSDKActivity) getActivity()).showProgressDialog("Loading");
                // Decoding runs synchronously on the calling thread, before renderUI returns.
                bitmap = BitmapFactory.decodeFile(filePath);

                imageViewTouch.setImageBitmap(bitmap);
                imageViewTouch.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // FIT_CENTER at zoom 1.0 starts the whole image visible inside the view before any
                // pinch.
                imageViewTouch.setZoom(1.0f);
                imageViewTouch.setOnTouchImageViewListener(onTouchImageViewListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ((BaseSDKActivity) getActivity()).hideProgressDialog();
        }

    }

    private TouchImageView.OnTouchImageViewListener onTouchImageViewListener =
            new TouchImageView.OnTouchImageViewListener() {
                @Override
                public void onMove() {
                    // Once the user pans or zooms, the credits stay hidden until renderUI sets
                    // their visibility again.
                    creditsView.setVisibility(View.GONE);
                }
            };
}
