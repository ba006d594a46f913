/*
 * Binds the layout_mhe_download_view layout, whose progress bar and image view are inflated
 * straight into a given parent. Because the layout is merged into the parent, the binding's root
 * is the parent itself, and bind finds both children beneath it. A missing child causes an
 * exception that names its resource ID.
 */
package com.landeto.common.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.landeto.common.R;
import com.landeto.common.view.downloadView.MheCircularProgressBar;

@SuppressWarnings("all")
public final class LayoutMheDownloadViewBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final MheCircularProgressBar mheDownloadViewCircularProgress;

  @NonNull
  public final ImageView mheDownloadViewImageView;

  private LayoutMheDownloadViewBinding(@NonNull View rootView,
      @NonNull MheCircularProgressBar mheDownloadViewCircularProgress,
      @NonNull ImageView mheDownloadViewImageView) {
    this.rootView = rootView;
    this.mheDownloadViewCircularProgress = mheDownloadViewCircularProgress;
    this.mheDownloadViewImageView = mheDownloadViewImageView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutMheDownloadViewBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // Checks parent explicitly, because inflation must attach to it and binding then searches it.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // Passing a non-null root attaches the inflated views to parent, so no new root view is
    // returned.
    inflater.inflate(R.layout.layout_mhe_download_view, parent);
    return bind(parent);
  }

  @NonNull
  public static LayoutMheDownloadViewBinding bind(@NonNull View rootView) {
    int id;
    // The first lookup that finds nothing breaks out with id still set to it, so the exception
    // names that view.
    missingId: {
      id = R.id.mheDownloadViewCircularProgress;
      MheCircularProgressBar mheDownloadViewCircularProgress = rootView.findViewById(id);
      if (mheDownloadViewCircularProgress == null) {
        break missingId;
      }

      id = R.id.mheDownloadViewImageView;
      ImageView mheDownloadViewImageView = rootView.findViewById(id);
      if (mheDownloadViewImageView == null) {
        break missingId;
      }

      return new LayoutMheDownloadViewBinding(rootView, mheDownloadViewCircularProgress,
          mheDownloadViewImageView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
