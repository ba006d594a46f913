/*
 * Shows the download state of one asset in a dialog. The asset wrapper and its relative position
 * come from the fragment arguments. The host activity must implement DownloadDialogListener; it is
 * cast in onAttach, which runs before onCreateView and onViewCreated. Once the view exists,
 * exactly one listener callback fills the progress bar, action button and status text, chosen from
 * the wrapper's download state. On dismiss, the position is reset to NONE and the listener is
 * notified.
 */
package com.landeto.cedmobile.view.fragment.bookbag;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.landeto.cedmobile.R;
import com.landeto.cedmobile.model.exception.DownloadFailedException;
import com.landeto.cedmobile.model.mob.AssetDetailWrapper;

/**
 * A dialog presenting information on the current download for the selected asset.
 */
public class DownloadDialogFragment extends DialogFragment {

    public static final String TAG = "DownloadDialogFragment";
    public static final String SELECTED_WRAPPER = "selectedWrapper";
    public static final String RELATIVE_POSITION = "relativePosition";

    private AssetDetailWrapper wrapper;
    private View dialogView;
    private DownloadRelativePosition relativePosition;
    private DownloadDialogListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The arguments must carry the serialized wrapper and the name of a
        // DownloadRelativePosition. An unknown name makes valueOf throw IllegalArgumentException,
        // and a missing one throws NullPointerException.
        this.wrapper = (AssetDetailWrapper) getArguments().getSerializable(SELECTED_WRAPPER);
        this.relativePosition = DownloadRelativePosition.valueOf(getArguments().getString(RELATIVE_POSITION));
        this.dialogView = inflater.inflate(R.layout.dl_pav, null, false);

        return this.dialogView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        TextView sectionName = (TextView) this.dialogView.findViewById(R.id.t_section_name);
        TextView statusView = (TextView) this.dialogView.findViewById(R.id.t_section_status);
        ProgressBar progressBar = (ProgressBar) this.dialogView.findViewById(R.id.t_chapter_progress);
        // Tints the indeterminate spinner black by applying the colour over the drawable's own
        // pixels.
        progressBar.getIndeterminateDrawable().setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
        Button actionButton = (Button) this.dialogView.findViewById(R.id.t_chapter_dl);

        sectionName.setText(this.wrapper.asset.getiAtlasAsset().getAssetName());

        try {
            // The order of checks decides the callback. A wrapper that reports both downloading
            // and failed gets the stop option. A wrapper that is already downloaded, and in none
            // of the other states, triggers no callback, so the inflated views stay as they are.
            if (this.wrapper.isDownloading()) {
                this.listener.onAllowStopping(this.wrapper, progressBar, actionButton, statusView);
            } else if (this.wrapper.isFailed()) {
                // A failed download is thrown and then caught just below, so it reaches the same
                // retry prompt as a DownloadFailedException.
                throw new DownloadFailedException();
            }  else if (this.wrapper.isUnzipping()) {
                this.listener.onShowBusy(progressBar, actionButton, statusView);
            } else if (!this.wrapper.isDownloaded()) {
                this.listener.onPromptDownload(this.wrapper, progressBar, actionButton, statusView);
            }
        } catch (DownloadFailedException e) {
            this.listener.onPromptUserRetry(this.wrapper, progressBar, actionButton, statusView);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // If the host activity does not implement the interface, the cast fails and is
            // rethrown with a message that names the activity.
            this.listener = (DownloadDialogListener) activity;
        } catch (ClassCastException e) {
            // The host Activity does not implement the listener interface
            throw new ClassCastException(activity.toString() + " must implement DownloadDialogListener methods");
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Reset the relative position
        this.relativePosition = DownloadRelativePosition.NONE;

        // Notify the listener that the dialog has been dismissed
        this.listener.onDownloadDialogDismissed();

        super.onDismiss(dialog);
    }

    /**
     * A host activity must implement this {@code interface}
     */
    public interface DownloadDialogListener {
        void onAllowStopping(AssetDetailWrapper assetDetailWrapper, ProgressBar progressBar, Button actionButton, TextView statusView);
        void onPromptDownload(AssetDetailWrapper assetDetailWrapper, ProgressBar progressBar, Button actionButton, TextView statusView);
        void onPromptUserRetry(AssetDetailWrapper assetDetailWrapper, ProgressBar progressBar, Button actionButton, TextView statusView);
        void onShowBusy(ProgressBar progressBar, Button actionButton, TextView statusView);
        void onDownloadDialogDismissed();
    }

    /**
     * Indicates the relative position that the {@link AssetDetailWrapper} instance represents
     */
    public enum DownloadRelativePosition {
        /**
         * The AssetDetailWrapper following or below the current position
         */
        NEXT,
        /**
         * The AssetDetailWrapper preceding or above the current position
         */
        PREVIOUS,
        /**
         * The AssetDetailWrapper under the current position
         */
        NONE
    }

    public DownloadRelativePosition getRelativePosition() {
        // Holds the position read from the arguments until the dialog is dismissed.
        return this.relativePosition;
    }
}
