/*
 * Shows a mixed list of resources in a RecyclerView and picks a row layout from the runtime type
 * of each entry: libraries as named rows, assets as thumbnail rows, and asset headers as a title
 * with a nested horizontal list of up to ten assets plus a "see all" link. getItemViewType and
 * onBindViewHolder both read mFilteredList. The filter from getFilter replaces that list with name
 * matches taken from the full mValues list, then calls notifyDataSetChanged. Every click, whether
 * on a row, a nested asset or the link, goes to the same fragment listener with the bound item.
 */
package com.landeto.cedmobile.view.adapter.resourceview;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.landeto.cedmobile.R;
import com.landeto.cedmobile.model.dao.asset.AssetHeaderJ;
import com.landeto.cedmobile.view.fragment.resourceview.ResourceDirectoryFragmentJ;
import com.landeto.mobileiatlasvos.service.iatlas.AssetVO;
import com.landeto.mobileiatlasvos.service.iatlas.LibraryVO;
import com.landeto.mobileiatlasvos.service.iatlas.interfaces.Resource;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ResourceDirectoryRecyclerViewAdapterJ extends RecyclerView.Adapter<RecyclerView.ViewHolder>  implements Filterable {

    /**
     * After the constructor, this always points either at mValues or at a list built by the
     * filter.
     */
    private ArrayList<Resource> mFilteredList = new ArrayList<>();
    /**
     * The unfiltered source list, which the filter always searches in full.
     */
    private ArrayList<Resource> mValues;
    private final ResourceDirectoryFragmentJ.OnListFragmentInteractionListener mListener;
    private static final String TAG = "ResDirRecVAdaptJ";
    /**
     * Returned for entries that are not libraries, assets or headers, and handled by the default
     * branch of onCreateViewHolder.
     */
    private final static int TYPE_UNDEFINED = -1;
    private final static int TYPE_LIBRARY = 0;
    private final static int TYPE_ASSET = 1;
    private final static int TYPE_ASSET_TITLE = 2;

    public ResourceDirectoryRecyclerViewAdapterJ(ArrayList<Resource> items,
                                                 ResourceDirectoryFragmentJ.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
        // Starting with both fields on the same list makes the adapter show every item before any
        // filter has run.
        mFilteredList = mValues;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder;
        switch(viewType) {
            case TYPE_LIBRARY:
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.resource_directory_item, parent, false);
                holder = new LibraryViewHolder(view);
                break;
            case TYPE_ASSET:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.resource_asset_horizontal_item, parent, false);
                holder = new AssetViewHolder(view);
                break;
            case TYPE_ASSET_TITLE:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.resource_asset_header_item, parent, false);
                holder = new AssetTitleHolder(view);
                break;
            // Unknown view types get the same header layout and holder as TYPE_ASSET_TITLE.
            default:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.resource_asset_header_item, parent, false);
                holder = new AssetTitleHolder(view);
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        // Branches on the holder class, which follows from the view type that getItemViewType
        // chose for the same position, so each cast below matches the entry's type.
        if (holder instanceof LibraryViewHolder) {
            final LibraryViewHolder libraryViewHolder = (LibraryViewHolder) holder;
            LibraryVO library = (LibraryVO) mFilteredList.get(position);
            // The click listener reads the item from the holder at click time rather than
            // capturing it, so a recycled holder that is rebound reports its newest item.
            libraryViewHolder.mItem = library;
            libraryViewHolder.mTitle.setText(library.getLibraryName());

            libraryViewHolder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != libraryViewHolder.mItem) {
                        mListener.onListFragmentInteraction(libraryViewHolder.mItem);
                    }
                }
            });
        } else if (holder instanceof AssetViewHolder) {
            final AssetVO assetVO = (AssetVO) mFilteredList.get(position);
            final AssetViewHolder assetViewHolder = (AssetViewHolder)holder;
            assetViewHolder.item = assetVO;
            assetViewHolder.title.setText(assetVO.getAssetName());

            assetViewHolder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != assetViewHolder.item) {
                        mListener.onListFragmentInteraction(assetViewHolder.item);
                    }
                }
            });

            // Picasso loads the thumbnail asynchronously, shows the default image while loading
            // and on error, and a new request into a recycled ImageView replaces the earlier one
            // for that view.
            Picasso
                    .with(assetViewHolder.image.getContext())
                    .load(assetVO.getAssetThumbnailURL())
                    .placeholder(R.drawable.default_thumbnail_160)
                    .error(R.drawable.default_thumbnail_160)
                    .into(assetViewHolder.image);

        } else if (holder instanceof AssetTitleHolder) {

            AssetHeaderJ header = (AssetHeaderJ) mFilteredList.get(position);

            final AssetTitleHolder titleHolder = (AssetTitleHolder)holder;
            titleHolder.item = header;
            titleHolder.title.setText(header.getResourceDisplayName());

            titleHolder.seeAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != titleHolder.item) {
                        mListener.onListFragmentInteraction(titleHolder.item);
                    }
                }
            });

            final ArrayList<AssetVO> assetVOList = header.getAssetList();
            // A fresh nested adapter and layout manager are built on every bind, so the horizontal
            // list always reflects this header's current asset list.
            AssetRecyclerViewAdapter adapter = new AssetRecyclerViewAdapter(assetVOList, mListener);
            titleHolder.list.setAdapter(adapter);
            titleHolder.list.setLayoutManager(new LinearLayoutManager(titleHolder.list.getContext(), LinearLayoutManager.HORIZONTAL, false));

            // The nested adapter shows at most 10 assets, so the link appears only when some are
            // hidden. With 12 assets, 10 cards show and the link is visible. With exactly 10, all
            // show and the link is gone.
            if (assetVOList.size() < 11) {
                titleHolder.seeAll.setVisibility(View.GONE);
            } else {
                titleHolder.seeAll.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public int getItemViewType (int position) {

        Resource resource = mFilteredList.get(position);
        if (resource instanceof  LibraryVO) {
            return TYPE_LIBRARY;
        } else if (resource instanceof AssetVO) {
            return TYPE_ASSET;
        } else if (resource instanceof AssetHeaderJ) {
            return TYPE_ASSET_TITLE;
        } else {
            return TYPE_UNDEFINED;
        }
    }

    @Override
    public int getItemCount() {
        return mFilteredList != null ? mFilteredList.size() : 0;
    }

    @Override
    public Filter getFilter() {
        // Each call builds a new Filter. Android's Filter runs performFiltering on a worker thread
        // and publishResults on the UI thread, so the list swap and the refresh happen where views
        // may be touched.
        return new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {

                FilterResults filterResults = new FilterResults();
                ArrayList<Resource> tempFilteredList = new ArrayList<>();

                String s;
                // A null query is treated as empty and therefore returns the full list.
                if (null == charSequence) {
                    s = new String("");
                } else {
                    s = charSequence.toString();
                }
                // The query and each display name are both lowercased, so matching is a
                // case-insensitive substring test: "MAP" matches "Road maps".
                s = s.toLowerCase();

                // match display names of the full resource list
                if(s.length() > 0) {

                    // Searches mValues rather than the current filtered list, so a shorter query
                    // widens the results again, and matches keep their order from mValues.
                    for(Resource i : mValues) {
                        if (i.getResourceDisplayName().toLowerCase().contains(s)) {
                            tempFilteredList.add(i);
                        }
                    }

                    // Load data to filterResults
                    filterResults.values = tempFilteredList;
                    filterResults.count = tempFilteredList.size();
                } else {
                    // An empty query hands back mValues itself, so mFilteredList again refers to
                    // the same list object as the source.
                    filterResults.values = mValues;
                    filterResults.count = mValues.size();
                }

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // The whole list is swapped and fully redrawn, with no per-item change events.
                mFilteredList = (ArrayList<Resource>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    private static class LibraryViewHolder extends RecyclerView.ViewHolder {
        public final View view;
        public LibraryVO mItem = null;
        public TextView mTitle;

        public LibraryViewHolder(View view) {
            super(view);
            this.view = view;
            this.mTitle = view.findViewById(R.id.directory_item_name);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mTitle.getText() + "'";
        }
    }

    /**
     * Used both by the outer list and by the nested adapter with different layouts, so both
     * layouts must contain the asset_description and asset_preview ids.
     */
    private static class AssetViewHolder extends RecyclerView.ViewHolder {

        public AssetVO item = null;
        public TextView title;
        public ImageView image;
        public final View view;

        public AssetViewHolder(View view) {
            super(view);
            this.view = view;
            this.title = view.findViewById(R.id.asset_description);
            this.image = view.findViewById(R.id.asset_preview);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + title.getText() + "'";
        }

    }

    /**
     * Header row whose directory_list RecyclerView is given its own adapter and layout manager on
     * each bind.
     */
    private static class AssetTitleHolder extends RecyclerView.ViewHolder {

        public AssetHeaderJ item = null;
        public RecyclerView list;
        public TextView seeAll;
        public TextView title;
        public final View view;

        public AssetTitleHolder(View view) {
            super(view);
            this.view = view;
            this.title = view.findViewById(R.id.header_title);
            this.seeAll = view.findViewById(R.id.see_all_link);
            this.list =  view.findViewById(R.id.directory_list);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + title.getText() + "'";
        }

    }

    /**
     * Adapter for the horizontal strip inside a header row, reusing AssetViewHolder and sending
     * clicks to the same listener as the outer list.
     */
    private static class AssetRecyclerViewAdapter extends RecyclerView.Adapter<AssetViewHolder> {

        ArrayList<com.landeto.mobileiatlasvos.service.iatlas.AssetVO> mAssets;
        ResourceDirectoryFragmentJ.OnListFragmentInteractionListener mAssetListener;

        public AssetRecyclerViewAdapter(ArrayList<AssetVO> assets, ResourceDirectoryFragmentJ.OnListFragmentInteractionListener listener) {
            this.mAssets = assets;
            this.mAssetListener = listener;
        }

        @Override
        public int getItemCount() {
            // Caps the strip at 10 items and returns 0 for a null list. A list of 15 shows its
            // first 10.
            int droppedSize = 10;
            if (null != mAssets) {
                if (mAssets.size() > droppedSize) {
                    return droppedSize;
                } else {
                    return mAssets.size();
                }
            }
            return 0;
        }

        @Override
        public AssetViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.resource_asset_item, parent, false);
            return new AssetViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final AssetViewHolder holder, int position) {

            // Because getItemCount caps the count, position is at most 9 here.
            AssetVO assetVO = mAssets.get(position);
            holder.item = assetVO;
            holder.title.setText(assetVO.getAssetName());

            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != holder.item) {
                        mAssetListener.onListFragmentInteraction(holder.item);
                    }
                }
            });
            Picasso
                    .with(holder.image.getContext())
                    .load(assetVO.getAssetThumbnailURL())
                    .placeholder(R.drawable.default_thumbnail_160)
                    .error(R.drawable.default_thumbnail_160)
                    .into(holder.image);
        }

    }
}
