/*
 * Builds the reader's bottom seek bar toolbar. It inflates the seek bar layout into a stub and
 * shows the title of the data source under the thumb while the user drags. On release it jumps to
 * the first location of the chosen package, or opens a download screen if that navigation fails. A
 * shared history of seek bar entries drives the back button, which drops the top entry and returns
 * to the one below it. The button's drawable shows whether more than one entry remains. The
 * listeners set here depend on the views and managers that setUpToolbar creates, and onDestroy
 * empties the shared history and drops the reference.
 */
package com.landeto.ePubReader.android.viewRenderer.bottomToolbar;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.prinoLix.MHEEPubReaderFragment;
import com.example.readerlib.R;
import com.landeto.ePubReader.android.base.BaseSDKFragment;
import com.landeto.ePubReader.android.downloadLink.dtoModels.DownloadRequest;
import com.landeto.ePubReader.android.downloadLink.viewControllers.DownloadLinkActivity;
import com.landeto.ePubReader.android.internal.EpubNavigationHelper;
import com.landeto.ePubReader.android.internal.NavigationStatus;
import com.landeto.ePubReader.android.internal.ReaderCore;
import com.landeto.ePubReader.android.models.CFI;
import com.landeto.ePubReader.android.models.DataSourceContainer;
import com.landeto.ePubReader.android.models.SeekBarEntry;
import com.landeto.ePubReader.android.nativeGlue.NativeGlue;
import com.landeto.ePubReader.android.viewRenderer.utils.SeekBarMgr;
import com.landeto.ePubReader.android.viewRenderer.utils.SeekbarHistoryMgr;
import com.landeto.ePubReader.android.viewRenderer.viewController.RendererView;

public final class DefaultBottomToolbar extends RendererViewBottomToolbar implements SeekBar.OnSeekBarChangeListener {

    private static final String TAG = DefaultBottomToolbar.class.getSimpleName();

    private SeekBar seekBar;
    private TextView seekBarProgressView;
    private Button seekBarBackBtn;
    /**
     * Shared singleton history whose top entry is the current location; onDestroy clears it and
     * sets this field to null.
     */
    private SeekbarHistoryMgr seekbarHistoryMgr;
    private SeekBarMgr seekBarMgr;

    public DefaultBottomToolbar(RendererView view) {
        super(view);
    }

    @Override
    public void setUpToolbar(ViewStub stub) {
        // The layout must be set before inflate, and the inflated root is handed to the base
        // class, which moves and shows or hides it.
        stub.setLayoutResource(R.layout.seekbar_container);
        setInflatedStub(stub.inflate());

        seekBarMgr = new SeekBarMgr();

        seekbarHistoryMgr = SeekbarHistoryMgr.getInstance();

        // Views are looked up across the whole activity window, not the inflated stub, so these
        // IDs must resolve to this toolbar's views.
        seekBar = (SeekBar) getActivity().findViewById(R.id.seekbar);

        seekBarBackBtn = (Button) getActivity().findViewById(R.id.seekbar_back_btn);
        seekBarBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final SeekBarEntry entry;
                // The flag is set before any check, so it stays set even when the history is too
                // short to go back.
                EpubNavigationHelper.setIsTraversingBack(true);

                if (!seekbarHistoryMgr.getEntries().isEmpty()) {
                    // The top entry is the current location, so going back needs at least two
                    // entries: with [A, B, C], C is removed and B is peeked and navigated to,
                    // while with only [A] the button is just shown disabled.
                    if (seekbarHistoryMgr.getEntries().size() > 1) {
                        seekbarHistoryMgr.removeEntry();
                        entry = seekbarHistoryMgr.peek();
                        if (entry != null) {
                            EpubNavigationHelper.setCFI(new CFI(entry.getCfiRef()));
                        }

                        // Runs even when peek returned null, in which case the CFI was not
                        // changed.
                        getView().showCurrentPage();
                    } else {
                        seekBarBackBtn.setBackgroundResource(R.drawable.seekbar_back_btn_disabled);
                    }
                }
            }
        });

        updateSeekbarBackButtonColor();

        // The manual tint is applied only below API level 21.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            setSeekBarStyle();
        }

        seekBar.setOnSeekBarChangeListener(this);

        seekBarProgressView = (TextView) getActivity().findViewById(R.id.seekbar_progress_view);

        // Added after the colour update above, so the initial button state reflects the history as
        // it was before this entry.
        seekbarHistoryMgr.addSeekBarEntry();
    }

    @Override
    public void updateProgress() {
        updateSeekBarProgress();
    }

    private void updateSeekbarBackButtonColor() {
        if (seekBarBackBtn != null && seekbarHistoryMgr != null) {
            // Zero or one entries mean there is nothing below the top entry to return to, so the
            // disabled drawable is used.
            int drawableId = seekbarHistoryMgr.getEntries().size() <= 1
                    ? R.drawable.seekbar_back_btn_disabled
                    : R.drawable.seekbar_back_btn;
            seekBarBackBtn.setBackgroundResource(drawableId);
        }
    }

    private void updateSeekBarProgress() {
        if (seekBar != null) {
            // Re-syncs the thumb with the reader's current position. The back button colour is
            // refreshed even when the seek bar is absent.
            seekBar.setProgress(seekBarMgr.calculateProgress());
        }

        updateSeekbarBackButtonColor();
    }

    private void setSeekBarStyle() {
        final int colorDarkGrey = ContextCompat.getColor(getActivity(), R.color.ACS_DarkGrey);
        final int colorRed = ContextCompat.getColor(getActivity(), R.color.ACS_Red);

        Drawable seekBarProgressDrawable = this.seekBar.getProgressDrawable();
        // MULTIPLY tints the existing progress drawable in dark grey rather than replacing it.
        seekBarProgressDrawable.setColorFilter(colorDarkGrey, PorterDuff.Mode.MULTIPLY);

        Drawable seekBarIndeterminateDrawable = this.seekBar.getIndeterminateDrawable();
        seekBarIndeterminateDrawable.setColorFilter(colorRed, PorterDuff.Mode.MULTIPLY);
    }

    @Override
    public void onDestroy() {
        // Empties the singleton so the next toolbar starts with no history.
        seekbarHistoryMgr.getEntries().clear();
        seekbarHistoryMgr = null;
    }

    @Override
    public void onProgressChanged(final SeekBar seekBarIn, final int progress,
                                  final boolean fromUser) {
        // Fires for programmatic setProgress calls as well as drags. A progress value with no data
        // source leaves the previous title shown.
        DataSourceContainer dataSource = seekBarMgr.computeDataSrc(progress);
        if (dataSource != null) {
            seekBarProgressView.setText(dataSource.getDataSrcTitle());
        }
    }

    @Override
    public void onLinkDownloadedEvent() {
        // Records the location reached through the downloaded link before the seek bar is
        // re-synced.
        seekbarHistoryMgr.addSeekBarEntry();
        updateSeekBarProgress();
    }

    @Override
    public void onSeekBarEntryAdded() {
        // The following updateSeekBarProgress recomputes the drawable from the entry count, so
        // this enabled state lasts only when two or more entries exist.
        seekBarBackBtn.setBackgroundResource(R.drawable.seekbar_back_btn);
        updateSeekBarProgress();
    }

    @Override
    public void onStartTrackingTouch(final SeekBar seekBarIn) {
        seekBarProgressView.setVisibility(View.VISIBLE);

        // pop the topmost fragment unless it is the reader fragment itself
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        int stackSize = fragmentManager.getBackStackEntryCount();
        if (stackSize > 0) {
            FragmentManager.BackStackEntry fragmentEntry = fragmentManager.getBackStackEntryAt(stackSize - 1);
            if (!TextUtils.equals(fragmentEntry.getName(), BaseSDKFragment.getFragmentTag(MHEEPubReaderFragment.class))) {
                // Pops synchronously and removes only one entry, so the overlay is gone while the
                // drag goes on.
                fragmentManager.popBackStackImmediate();
            }
        }
    }

    @Override
    public void onStopTrackingTouch(final SeekBar seekBarIn) {
        seekBarProgressView.setVisibility(View.INVISIBLE);

        DataSourceContainer dsc = seekBarMgr.getDataSource();
        // Identity check: releasing on the chapter already shown only snaps the thumb back to the
        // current position without navigating.
        if (dsc == ReaderCore.getInstance().getBook().getCurrentDataSource()) {
            updateSeekBarProgress();
        } else if (dsc != null && ReaderCore.getInstance().getBook().isAnyChapterAvailable()) {
            // The jump always targets the first location of the selected package, not a position
            // within it.
            final long rawCfi = NativeGlue.getFirstLocationForPkg(ReaderCore.getInstance().getContainerRef(),
                    dsc.getPackageIndex());

            final NavigationStatus status = EpubNavigationHelper.setCFI(new CFI(rawCfi));
            // On success the new location is pushed onto the history and displayed. Otherwise a
            // download screen is started with the package index and raw CFI, and the thumb is
            // reset.
            if (status == NavigationStatus.SUCCESS) {
                seekbarHistoryMgr.addSeekBarEntry();
                getView().showCurrentPage();
            } else {
                final Intent intent = DownloadLinkActivity.createDownloadLinkIntent(
                        getActivity(), new DownloadRequest(dsc.getPackageIndex(), rawCfi, false, false));

                getActivity().startActivity(intent);
                updateSeekBarProgress();
            }
        } else {
            // Reached when no data source was computed or no chapter of the book is available.
            Log.e(TAG, "Seek Bar Mgr failed to retrieve the data source for the progress value " + seekBarIn.getProgress());
        }
    }
}
