/*
 * Shows the book's top-level table of contents in an ExpandableListView, with a title and author
 * header over a blurred cover background and a single download-all or cancel button. renderUI
 * pairs the title arguments with the book's data sources by position, builds the TocAdapter and
 * registers the fragment as a transaction listener on each source. onDestroyView unregisters from
 * every source and drops the adapter, so the next view builds a fresh one. Transaction callbacks
 * refresh rows and recompute the button state. That state then decides what a button click does.
 */
package com.landeto.ePubReader.android.toc.viewControllers;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.example.readerlib.R;
import com.landeto.ePubReader.android.base.BaseSDKFragment;
import com.landeto.ePubReader.android.internal.ReaderCore;
import com.landeto.ePubReader.android.internal.TransactionStateUIListener;
import com.landeto.ePubReader.android.models.AnnotationItem;
import com.landeto.ePubReader.android.models.DataSourceContainer;
import com.landeto.ePubReader.android.toc.adapters.TocAdapter;
import com.landeto.ePubReader.android.toc.events.StartAnnotationActivityEvent;
import com.landeto.ePubReader.android.toc.viewModels.TOCItem;
import com.landeto.ePubReader.android.utils.BlurBuilder;
import com.landeto.ePubReader.android.utils.BusProvider;
import com.landeto.ePubReader.android.utils.ViewUtils;

import java.io.File;
import java.util.ArrayList;

public class TopLevelTocFragment extends BaseSDKFragment implements TransactionStateUIListener {

    private static final String TAG = TopLevelTocFragment.class.getSimpleName();


    /**
     * The string list under this key must not be longer than the book's data-source list, since
     * title i is paired with data source i.
     */
    public interface TopLevelTocFragArgs {
        String TOP_LEVEL_TOC_ITEMS_ARG_KEY = "top_level_toc_items_arg_key";
    }

    public enum DOWNLOAD_BUTTON_STATE {
        DOWNLOAD_MODE, CANCEL_MODE, HIDDEN_MODE,
    }

    private ExpandableListView mListView;
    private Button downloadAll;
    private Drawable roundDrawable;
    /**
     * Set by renderDownloadBtnStateView, which onCreateView reaches through renderUI before
     * returning the view.
     */
    private DOWNLOAD_BUTTON_STATE download_button_state;

    private TocAdapter adapter;


    private DialogInterface.OnClickListener downloadAlertNegativeButtonHandler = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    };

    private View.OnClickListener annotationButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            StartAnnotationActivityEvent event = new StartAnnotationActivityEvent();
            // The clicked view's tag must be the exact name of an AnnotationType constant, or
            // valueOf throws IllegalArgumentException.
            event.type = AnnotationItem.AnnotationType.valueOf(v.getTag().toString());
            BusProvider.post(event);
        }
    };

    private View.OnClickListener downloadButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // In HIDDEN_MODE, or before any state is set, a click does nothing.
            if (download_button_state == DOWNLOAD_BUTTON_STATE.DOWNLOAD_MODE) {
                // download all chunks for book.
                ReaderCore.getInstance().getBook().downloadAllChunks();
                // Rows are refreshed at once so they reflect the started download; the button
                // itself is re-rendered by the transaction callbacks, not here.
                adapter.notifyDataSetChanged();
            } else if (download_button_state == DOWNLOAD_BUTTON_STATE.CANCEL_MODE) {
                ReaderCore.getInstance().getBook().cancelAllDownloads();
            }
        }
    };

    public TopLevelTocFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View mainView = inflater.inflate(R.layout.top_level_toc_fragment, container, false);

        // blur the book cover to make the background of the drawer
        File bookCoverFile = ReaderCore.getInstance().getBook().getBookCoverFile();
        // Loaded first so it remains the cover when the book has no cover file.
        Drawable cover = ContextCompat.getDrawable(getContext(), R.drawable.default_book_cover); // some default cover if available.
        // createFromPath returns null if the file cannot be decoded; the blur is then skipped and
        // the drawer keeps its layout background.
        cover = bookCoverFile != null ? Drawable.createFromPath(bookCoverFile.getPath()) : cover;
        if (cover != null) {
            Bitmap blurredBitmap = BlurBuilder.blur(getContext(), cover);
            ((ViewGroup) mainView.findViewById(R.id.left_drawer)).setBackground(new BitmapDrawable(getResources(), blurredBitmap));
        }
        ReaderCore.getInstance().getBook().setBookCoverFile(bookCoverFile);

        View headerView = View.inflate(getActivity(), R.layout.top_level_toc_header, null);
        populateHeaderViews(headerView);

        // Pushes the header below the action bar, plus a small margin, so the title is not hidden
        // under it.
        int actionBarHeight = ViewUtils.getActionBarHeight(getActivity()) + 5;
        headerView.setPadding(0, actionBarHeight, 0, 0);

        mListView = (ExpandableListView) mainView.findViewById(R.id.top_level_toc_list);

        // On older platform levels addHeaderView must precede setAdapter, which is why the header
        // is attached before renderUI sets the adapter.
        mListView.addHeaderView(headerView);


        roundDrawable = ContextCompat.getDrawable(getContext(), R.drawable.button_download_background);
        // Initial white tint; renderDownloadBtnStateView later re-tints this same drawable gray or
        // white as the mode changes.
        roundDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

        downloadAll = (Button) mainView.findViewById(R.id.top_level_toc_download_all);
        downloadAll.setTextColor(ContextCompat.getColor(getContext(), R.color.White));
        downloadAll.setOnClickListener(downloadButtonClickListener);
        downloadAll.setBackground(roundDrawable);


        // Runs last because it needs mListView and downloadAll already assigned.
        renderUI();

        return mainView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroyView() {
        // Removing the fragment from every source stops callbacks reaching views that are gone.
        // Nulling the adapter makes the next renderUI rebuild it and register again.
        for (int i = 0; i < ReaderCore.getInstance().getBook().getDataSources().size(); i++) {
            ReaderCore.getInstance().getBook().getDataSources().get(i).getTransactionStateUIListeners().remove(this);
        }
        adapter = null;
        super.onDestroyView();
    }

    private void renderUI() {

        // Builds the adapter once per view; the fragment registers itself as a listener on each data
        // source here.
        if (adapter == null) {
            ArrayList<String> titles = getArguments().getStringArrayList(
                    TopLevelTocFragArgs.TOP_LEVEL_TOC_ITEMS_ARG_KEY);
            ArrayList<TOCItem> viewModelList = new ArrayList<>();
            // Each title is paired with the data source at the same position, and the fragment
            // listens to each such source.
            for (int i = 0; i < titles.size(); i++) {
                viewModelList.add(new TOCItem(titles.get(i), ReaderCore.getInstance().getBook().getDataSources().get(i)));
                ReaderCore.getInstance().getBook().getDataSources().get(i).getTransactionStateUIListeners().add(this);
            }
            adapter = new TocAdapter(getActivity(), viewModelList, mListView);
            mListView.setAdapter(adapter);
        }

        // Recomputed on every render, even when the existing adapter is reused.
        renderDownloadBtnStateView();
    }

    private void populateHeaderViews(View header) {
        ((TextView) header.findViewById(R.id.top_level_toc_title)).setText(ReaderCore.getInstance().getBook().getBookTitle());
        ((TextView) header.findViewById(R.id.top_level_toc_author)).setText(ReaderCore.getInstance().getBook().getBookAuthor());
    }

    @Override
    public void onTransactionFinished(DataSourceContainer dataSourceContainer) {
        // Finished and cancelled transactions redraw all rows, while in-progress ones update only
        // the visible rows of the matching source.
        adapter.notifyDataSetChanged();
        renderDownloadBtnStateView();
    }

    @Override
    public void onTransactionCancelled(DataSourceContainer dataSourceContainer) {
        adapter.notifyDataSetChanged();
        renderDownloadBtnStateView();
    }

    @Override
    public void onTransactionInProgress(DataSourceContainer dataSourceContainer) {
        renderDownloadBtnStateView();

        TOCItem currentItem;
        View visibleChild;
        // Adapter positions count the header, so getItemAtPosition can return a non-TOCItem, which
        // the instanceof check skips.
        int firstListItemPosition = mListView.getFirstVisiblePosition();

        for (int i = firstListItemPosition; i <= mListView.getLastVisiblePosition(); i++) {
            currentItem = null;
            Object obj = mListView.getItemAtPosition(i);
            if (obj instanceof TOCItem) {
                currentItem = (TOCItem) obj;
            }
            // Sources are matched by identity, not equals.
            if (currentItem != null && currentItem.getDataSource() == dataSourceContainer) {
                // getChildAt indexes from the first visible child: with first visible position 4,
                // position 6 maps to child 2.
                visibleChild = mListView.getChildAt(i - firstListItemPosition);
                adapter.updateRowProgressView(visibleChild, dataSourceContainer);
            }
        }
    }

    private void renderDownloadBtnStateView() {
        // isDetached only covers explicit detachment; the isAdded checks below also guard
        // getString and getContext, which need an attached context.
        if (this.isDetached()) {
            return;
        }

        // Downloaded takes priority over downloading. INVISIBLE keeps the button's layout space,
        // so the list does not shift.
        if (ReaderCore.getInstance().getBook().isBookDownloaded()) {
            download_button_state = DOWNLOAD_BUTTON_STATE.HIDDEN_MODE;
            downloadAll.setVisibility(View.INVISIBLE);

        } else if (ReaderCore.getInstance().getBook().isDownloading()) {

            download_button_state = DOWNLOAD_BUTTON_STATE.CANCEL_MODE;

            downloadAll.setVisibility(View.VISIBLE);

            // Gray tint marks cancel mode; download mode restores white on the same shared
            // drawable.
            roundDrawable.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);

            downloadAll.setBackground(roundDrawable);

            if (isAdded()) {
                downloadAll.setText(getString(R.string.alert_cancel));
                downloadAll.setTextColor(ContextCompat.getColor(getContext(), R.color.White));
                downloadAll.setBackground(roundDrawable);
            }
        } else {

            download_button_state = DOWNLOAD_BUTTON_STATE.DOWNLOAD_MODE;

            downloadAll.setVisibility(View.VISIBLE);

            roundDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);


            if (isAdded()) {
                downloadAll.setText(getString(R.string.download_all));
                // Black text on the white background in download mode, against white text on gray
                // in cancel mode.
                downloadAll.setTextColor(ContextCompat.getColor(getContext(), R.color.Black));
                downloadAll.setBackground(roundDrawable);
            }
        }
    }
}
