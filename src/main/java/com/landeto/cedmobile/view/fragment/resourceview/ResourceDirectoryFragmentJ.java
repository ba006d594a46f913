/*
 * Shows a filterable list of resources for one tab of the resource view, taking its data from the
 * host activity and from Otto bus events. The host must implement
 * OnListFragmentInteractionListener; onAttach reads the current list from it and builds the
 * adapter, onCreateView binds the views and attaches that adapter, and bus events later replace
 * the list or the filter term. Events are ignored unless their target tab matches the tab read
 * from the arguments. Search input goes back to the host, either as a local filter or, when the
 * list is empty, as an online search.
 */
package com.landeto.cedmobile.view.fragment.resourceview;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.landeto.cedmobile.R;
import com.landeto.cedmobile.controller.resources.ResourceControllerJ;
import com.landeto.cedmobile.model.ottoEvents.ResourceFilterData;
import com.landeto.cedmobile.model.ottoEvents.ResourceListData;
import com.landeto.cedmobile.view.adapter.resourceview.ResourceDirectoryRecyclerViewAdapterJ;
import com.landeto.downloaderlibrary.utils.BusProvider;
import com.landeto.mobileiatlasvos.service.iatlas.interfaces.Resource;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

/**
 * <p>A fragment representing a list of Items.</p>
 * <p/>
 * <p>Activities containing this fragment MUST implement the {@link OnListFragmentInteractionListener}
 * interface.</p>
 */
public class ResourceDirectoryFragmentJ extends Fragment {
    /**
     * Argument key under which newInstance stores the DisplayedTab constant's name.
     */
    private static final String ARG_TARGET_TAB = "library-items";
    private static final String TAG = "ResourceDirectoryFrag";

    private String mFilterString; // String: current filter term applied to the adapter.
    /**
     * With a value of 1 or less attachAdapter uses a vertical linear list; above 1 it uses a grid
     * with that many columns.
     */
    private int  mColumnCount          = 1;
    private ArrayList<Resource>          mLibraryList       = null;
    private RecyclerView.Adapter<RecyclerView.ViewHolder> mRecyclerAdapter   = null;
    private OnListFragmentInteractionListener             mListener          = null;
    private RecyclerView                                  mRecyclerView      = null;
    private SearchView                                    mSearchView        = null;
    private DividerItemDecoration                         mDividerItemDecoration = null;
    private ResourceControllerJ.DisplayedTab              mTargetTab  = null;
    private TextView                                      mNoResultsView         = null;


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // onAttach has already run, so mLibraryList may hold the host's list here; without a view
        // yet, attachAdapter only logs a warning and the binding happens in onCreateView.
        super.onCreate(savedInstanceState);
        // For adapter access on fragment swap.
        if(null != mLibraryList && mLibraryList.size() > 0)  {
            updateAdapter();
        }

        // Registration lets the @Subscribe methods below receive bus events; it is paired with the
        // unregister in onDestroy.
        BusProvider.getInstance().getBus().register(this);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_resource_directory_list, container, false);

        // -- Bind views and initialize: --
        mSearchView = (SearchView) view.findViewById(R.id.search_view);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.list);
        mNoResultsView = (TextView) view.findViewById(R.id.text_view_no_data);

        final Bundle args = getArguments(); // -- Fetch custom argument(s): --
        // Without arguments mTargetTab stays null, and then only bus events whose target tab is
        // also null get past the tab checks. valueOf throws if the stored name is not a
        // DisplayedTab constant.
        if(null != args && args.containsKey(ARG_TARGET_TAB)) {
        	mTargetTab = ResourceControllerJ.DisplayedTab.valueOf(args.getString(ARG_TARGET_TAB, ResourceControllerJ.DisplayedTab.DIRECTORY.name()));
        }

        if(null != mSearchView && mSearchView instanceof SearchView) {
            mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                /**
                 * Filters locally while typing; does nothing if the library list is empty.
                 */
                @Override
                public boolean onQueryTextChange(final String newText) {
                    // A null list (allowed by onAttach) is treated as empty.
                    if(null == mLibraryList || mLibraryList.isEmpty()) {
                        // Returning false leaves the text change to the SearchView's default
                        // handling.
                        return false;
                    }
                    mListener.executeFilter(newText);
                    return true;
                }

                /**
                 * Searches online if the library list is empty, otherwise filters locally.
                 */
                @Override
                public boolean onQueryTextSubmit(final String query) {
                    if(null == mLibraryList || mLibraryList.isEmpty()) {
                        // With nothing loaded there is nothing to filter, so the query goes to the
                        // host as an online search and the search field collapses.
                        mListener.executeSearch(query); // online search
                        mSearchView.onActionViewCollapsed();
                    } else {
                        // A loaded list is filtered in place; clearing focus keeps the field open
                        // with the query still shown.
                        mListener.executeFilter(query); // local filter
                        mSearchView.clearFocus();
                    }
                    return true;
                }
            });

            if(null != mSearchView) {
                // -- Configure an "iconified" SearchView (expands on-click): --
                mSearchView.setQueryHint(getString(R.string.resource_filter_hint));

                // search_src_text is the AppCompat SearchView's internal text field; its
                // background is set to white.
                final EditText searchTextBox = (EditText) mSearchView.findViewById(R.id.search_src_text);
                searchTextBox.setBackgroundColor(ContextCompat.getColor(mSearchView.getContext(), R.color.white));

                // -- Automatically set-up searchview to display textfield when clicked: --
                mSearchView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        // Expands the field on a click anywhere on the view, not only on the
                        // search icon.
                        mSearchView.setIconified(false);
                    }
                });
            }
        }

        // -- Attach adapter to instance: --
        if(mRecyclerView instanceof RecyclerView) {
            // Binds the adapter built earlier in onAttach or onCreate.
            attachAdapter();
        }
        return view;
    }

    @Override
    public void onDestroy() {
        // Unregisters before super so no bus event reaches the fragment once it is being
        // destroyed.
        BusProvider.getInstance().getBus().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // A host that does not implement the listener fails at attach time with a
        // RuntimeException.
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;

            mLibraryList = mListener.getCurrentLibraryList();
            // An adapter is built only if none exists yet and the host returned a list; with a
            // null list the adapter waits for a ResourceListData event.
            if(null == mRecyclerAdapter && null != mLibraryList) {
                updateAdapter();
            }
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the detached host activity.
        mListener = null;
    }

    /**
     * Attaches the adapter to the recycler view, applying the current filter term.
     */
    public void attachAdapter() {
        if(null != mRecyclerView) {

            // Re-applies the stored filter term, so a re-created view shows the same filtered
            // rows; the cast holds because updateAdapter is the only place the adapter is
            // assigned.
            if(null != mRecyclerAdapter && null != mFilterString) {
                ResourceDirectoryRecyclerViewAdapterJ adapter = (ResourceDirectoryRecyclerViewAdapterJ)mRecyclerAdapter;
                adapter.getFilter().filter(mFilterString);
            }
            // Set the adapter
            final Context context = mRecyclerView.getContext();
            if (mColumnCount <= 1) {
                final LinearLayoutManager layoutManager = new LinearLayoutManager(context);
                layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                mRecyclerView.setLayoutManager(layoutManager);
            } else {
                mRecyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
            }

            // Without an adapter only the layout manager is set, and the list stays empty.
            if(null != mRecyclerAdapter) {
                mRecyclerView.setAdapter(mRecyclerAdapter);
                mRecyclerView.invalidate();
            }
        } else {
            // Reached when called from onAttach or onCreate before onCreateView has bound the
            // views.
            Log.w(TAG, "[attachAdapter] mRecyclerView is null");
    	}
    }

    /**
     * Shows the "no results" view when the adapter is missing or has no items.
     */
    protected void handleDatasourceEmptyFilter () {
        // Called through the observer registered in updateAdapter each time the adapter reports a
        // full data change.
        if(null == mRecyclerAdapter || mRecyclerAdapter.getItemCount() <= 0) {
            mNoResultsView.setVisibility(View.VISIBLE);
        } else {
            mNoResultsView.setVisibility(View.GONE);
        }
    }

    /**
     * Updates adapter from global, hot-swappable: "mLibraryList" field.
     */
    protected void updateAdapter() {
        // Each call builds a new adapter and drops the previous one together with its observer.
        mRecyclerAdapter = new ResourceDirectoryRecyclerViewAdapterJ(mLibraryList, mListener);
        mRecyclerAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                handleDatasourceEmptyFilter();
            }
        });

        // Binds the new adapter and applies mFilterString to it.
        attachAdapter();
    }

    @Subscribe
    public void onListFilterUpdate(final ResourceFilterData data) {
        if(data.getTargetTab() != mTargetTab) { return; }
        // The term is stored only while an adapter exists, so a filter event that arrives before
        // any list was loaded is dropped; a null term is stored but starts no filtering.
        if(null != data && null != mRecyclerAdapter) {
            mFilterString = data.getFilterTerm();
            if(null != mFilterString) {
                ((ResourceDirectoryRecyclerViewAdapterJ) mRecyclerAdapter).getFilter().filter(mFilterString);
            }
        }
    }

    @Subscribe
    public void onListContentsUpdate(final ResourceListData data) {
        if(data.getTargetTab() != mTargetTab) { return; }
        if(null != data && null != data.getResourceListData()) {
            // Hidden up front; the adapter observer shows it again if a later change leaves no
            // items.
            mNoResultsView.setVisibility(View.GONE);

            mLibraryList = data.getResourceListData();
            if(data.isFilterable()) {
                mSearchView.setVisibility(View.VISIBLE);
                // The field guards against adding a second divider when several filterable updates
                // arrive in a row.
                if(null == mDividerItemDecoration) {
                    mDividerItemDecoration = new DividerItemDecoration(mRecyclerView.getContext(), LinearLayoutManager.VERTICAL);
                    mRecyclerView.addItemDecoration(mDividerItemDecoration);
                }
            } else {
                mSearchView.setVisibility(View.GONE);
                if(null != mDividerItemDecoration) {
                    mRecyclerView.removeItemDecoration(mDividerItemDecoration);
                    mDividerItemDecoration = null;
                }
            }

            // A non-filterable list clears the term so attachAdapter shows every row unfiltered.
            if(data.isFilterable()) {
                mFilterString = data.getFilterTerm();
            } else {
                mFilterString = null;
            }
            // Rebuilds and rebinds the adapter for the new list, which applies the filter term
            // chosen just above.
            updateAdapter();
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(final Resource item);

        /**
         * Read in onAttach to seed the list before any bus event arrives.
         */
        ArrayList<Resource> getCurrentLibraryList();

        /**
         * Called on submit while the list is empty.
         */
        void executeSearch(String filterTerm);

        /**
         * Called on every text change and on submit while the list has items.
         */
        void executeFilter(String filterTerm);
    }

    public static ResourceDirectoryFragmentJ newInstance(final ResourceControllerJ.DisplayedTab tab) {
        final ResourceDirectoryFragmentJ fragment = new ResourceDirectoryFragmentJ();
        final Bundle args = new Bundle();

        // The tab is stored by name and turned back into the enum with valueOf in onCreateView.
        args.putString(ARG_TARGET_TAB, tab.name());
        fragment.setArguments(args);
        return fragment;
    }
}
