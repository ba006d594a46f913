/*
 * Binds the fragment_img_zoom layout to typed fields for its image, credits text, frame and
 * accessibility views. Either inflate method creates the layout and passes its root to bind, which
 * looks up each required child by ID and throws if one is missing, naming the missing ID. The root
 * must be an ImageZoomLayout and is stored twice, as getRoot's value and as the public rootView
 * field.
 */
package com.landeto.common.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.landeto.common.R;
import com.landeto.common.view.ImageZoomLayout;
import com.landeto.common.view.TouchImageView;

@SuppressWarnings("all")
public final class FragmentImgZoomBinding implements ViewBinding {
  @NonNull
  private final ImageZoomLayout rootView_;

  @NonNull
  public final TextView creditsView;

  @NonNull
  public final FrameLayout imageFrame;

  @NonNull
  public final TouchImageView imageView;

  @NonNull
  public final ImageView imageViewFakeForAccessibility;

  @NonNull
  public final ImageZoomLayout rootView;

  @NonNull
  public final View transparentBlock;

  private FragmentImgZoomBinding(@NonNull ImageZoomLayout rootView_, @NonNull TextView creditsView,
      @NonNull FrameLayout imageFrame, @NonNull TouchImageView imageView,
      @NonNull ImageView imageViewFakeForAccessibility, @NonNull ImageZoomLayout rootView,
      @NonNull View transparentBlock) {
    this.rootView_ = rootView_;
    this.creditsView = creditsView;
    this.imageFrame = imageFrame;
    this.imageView = imageView;
    this.imageViewFakeForAccessibility = imageViewFakeForAccessibility;
    this.rootView = rootView;
    this.transparentBlock = transparentBlock;
  }

  @Override
  @NonNull
  public ImageZoomLayout getRoot() {
    return rootView_;
  }

  @NonNull
  public static FragmentImgZoomBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentImgZoomBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is always inflated unattached, then added by hand when requested; parent must
    // then be non-null, or addView throws.
    View root = inflater.inflate(R.layout.fragment_img_zoom, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentImgZoomBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in a fixed order; the first null breaks out of the block with id still set to
    // that lookup, so the exception names the first missing view.
    missingId: {
      id = R.id.credits_view;
      TextView creditsView = rootView.findViewById(id);
      if (creditsView == null) {
        break missingId;
      }

      id = R.id.imageFrame;
      FrameLayout imageFrame = rootView.findViewById(id);
      if (imageFrame == null) {
        break missingId;
      }

      id = R.id.imageView;
      TouchImageView imageView = rootView.findViewById(id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.imageViewFakeForAccessibility;
      ImageView imageViewFakeForAccessibility = rootView.findViewById(id);
      if (imageViewFakeForAccessibility == null) {
        break missingId;
      }

      // The cast is made after the first four lookups; a root that is not an ImageZoomLayout
      // throws ClassCastException, not the missing-ID exception.
      ImageZoomLayout rootView_ = (ImageZoomLayout) rootView;

      id = R.id.transparent_block;
      View transparentBlock = rootView.findViewById(id);
      if (transparentBlock == null) {
        break missingId;
      }

      return new FragmentImgZoomBinding((ImageZoomLayout) rootView, creditsView, imageFrame,
          imageView, imageViewFakeForAccessibility, rootView_, transparentBlock);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
