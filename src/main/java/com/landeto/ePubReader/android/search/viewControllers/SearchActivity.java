/*
 * Runs a full-text search of the open book through NativeGlue and shows the matches in a list that
 * mixes String chapter headings with SearchItem rows. The results list is owned here and shared
 * with SearchResultsAdapter, so each search clears and refills it in place and then notifies the
 * adapter. A search starts from the keyboard's search action or, on creation, from the query saved
 * by the previous search. Every call ends by posting SearchCompleteEvent.
 */
package com.landeto.ePubReader.android.search.viewControllers;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.example.readerlib.R;
import com.landeto.ePubReader.android.base.BaseSDKActivity;
import com.landeto.ePubReader.android.events.ScreenViewEvent;
import com.landeto.ePubReader.android.events.SearchCompleteEvent;
import com.landeto.ePubReader.android.events.TrackedEvent;
import com.landeto.ePubReader.android.internal.ReaderCore;
import com.landeto.ePubReader.android.internal.ReaderPreferencesMgr;
import com.landeto.ePubReader.android.models.Book;
import com.landeto.ePubReader.android.models.SearchItem;
import com.landeto.ePubReader.android.nativeGlue.NativeGlue;
import com.landeto.ePubReader.android.search.adapters.SearchResultsAdapter;
import com.landeto.ePubReader.android.utils.BusProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches the book's downloaded chapters for a word and lists the results under their chapter
 * titles; a tapped result (SearchResultsAdapter) sets the reader's location and closes this screen
 * with RESULT_OK.
 */
public class SearchActivity extends BaseSDKActivity {

    private EditText queryView;
    private ListView resultsView;
    /**
     * Holds String headings and SearchItem entries in display order; the adapter keeps a reference
     * to this same list.
     */
    private final List<Object> results = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        queryView = (EditText) findViewById(R.id.search_query);
        resultsView = (ListView) findViewById(R.id.search_results);
        resultsView.setAdapter(new SearchResultsAdapter(results, this));

        queryView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search(v.getText().toString());
                    return true;
                }
                // Other editor actions are left to the default handling.
                return false;
            }
        });

        // The last session's query is run again so the user comes back to the same results.
        String lastQuery = ReaderPreferencesMgr.getInstance().getSearchQuery();
        if (!TextUtils.isEmpty(lastQuery)) {
            queryView.setText(lastQuery);
            search(lastQuery);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posted on every resume, so each return to this screen counts as a new screen view.
        BusProvider.post(new ScreenViewEvent(ScreenViewEvent.ScreenName.SEARCH));
    }

    public void search(String term) {
        results.clear();
        // A blank or whitespace-only term leaves the list empty and saves nothing, but the adapter
        // is still notified and the completion event is still posted.
        if (!TextUtils.isEmpty(term.trim())) {
            // The untrimmed term is saved, while the native search receives the trimmed one.
            ReaderPreferencesMgr.getInstance().setSearchQuery(term);
            BusProvider.post(TrackedEvent.createSearchEvent(term));

            Book book = ReaderCore.getInstance().getBook();
            long containerRef = book.getContainerRef();
            if (book.getSearchDir() != null) {
                // The search directory is passed to the native side only when the book has one.
                NativeGlue.setSearchDirectory(containerRef, book.getSearchDir().getAbsolutePath());
            }
            Object[] found = NativeGlue.getSearchResults(containerRef, term.trim());
            // Results come in reading order; a chapter title heads each chapter's results.
            String currentTitle = null;
            if (found != null) {
                for (Object o : found) {
                    SearchItem item = (SearchItem) o;
                    // TextUtils.equals treats two nulls as equal, so leading items without a title
                    // get no heading; items titled A, A, B produce A, item, item, B, item.
                    if (!TextUtils.equals(currentTitle, item.getDataSrcTitle())) {
                        currentTitle = item.getDataSrcTitle();
                        results.add(currentTitle);
                    }
                    results.add(item);
                }
            }
        }
        ((SearchResultsAdapter) resultsView.getAdapter()).notifyDataSetChanged();
        BusProvider.post(new SearchCompleteEvent());
    }
}
