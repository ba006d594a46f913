/*
 * Adapts a list of table-of-contents items to an ExpandableListView, where each group is a TOCItem
 * backed by a DataSourceContainer whose transaction state (NOT_STARTED, PROCESSING or COMPLETE)
 * decides how the row looks and what a click does. Child rows come from the group's children list,
 * which getGroupView clears for groups that are not complete and fills from the
 * TableOfContentsExtractor for complete ones. getChildrenCount and getChildView therefore depend
 * on the group row having been bound first. Clicking a child sets the navigation CFI and posts
 * click events on the bus, and long-pressing a deletable group offers a menu that resets its data
 * source and posts delete events. Group clicks and child clicks both call collapseGroups, so only
 * one group stays expanded after them.
 */
package com.landeto.ePubReader.android.toc.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.example.readerlib.R;
import com.landeto.ePubReader.android.internal.EpubNavigationHelper;
import com.landeto.ePubReader.android.internal.ReaderCore;
import com.landeto.ePubReader.android.models.CFI;
import com.landeto.ePubReader.android.models.DataSourceContainer;
import com.landeto.ePubReader.android.models.JTocNode;
import com.landeto.ePubReader.android.models.TransactionState;
import com.landeto.ePubReader.android.toc.dataMgr.TableOfContentsExtractor;
import com.landeto.ePubReader.android.toc.events.TocItemClickedEvent;
import com.landeto.ePubReader.android.toc.events.TocItemClickedFragmentEvent;
import com.landeto.ePubReader.android.toc.events.TocItemDeletedEvent;
import com.landeto.ePubReader.android.toc.events.TocItemDeletedFragmentEvent;
import com.landeto.ePubReader.android.toc.viewModels.TOCItem;
import com.landeto.ePubReader.android.utils.BusProvider;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;
import java.util.List;

public class TocAdapter extends BaseExpandableListAdapter {
    private static final String TAG = TocAdapter.class.getSimpleName();

    /**
     * The caller's list, kept by reference; getGroupView writes children into its items, so the
     * caller's TOCItem objects see those changes.
     */
    private ArrayList<TOCItem> tocItems;
    private Context mContext;
    private LayoutInflater layoutInflater;
    private ExpandableListView listView;
    /**
     * Resolved once from ReaderPrimaryColor and used for titles in the NOT_STARTED and PROCESSING
     * states; complete rows use White instead.
     */
    private int defaultTextColor;
    /**
     * One instance per adapter; it supplies both the child headers for complete groups and the
     * per-group level map that sets child indentation.
     */
    TableOfContentsExtractor extractor;

    public TocAdapter(Context context, ArrayList<TOCItem> data, ExpandableListView expandableListView) {
        this.mContext = context;
        this.tocItems = data;
        layoutInflater = (LayoutInflater) this.mContext.getSystemService(mContext.LAYOUT_INFLATER_SERVICE);
        this.listView = expandableListView;
        this.defaultTextColor = ContextCompat.getColor(context, R.color.ReaderPrimaryColor);
        extractor = new TableOfContentsExtractor();
    }

    @Override
    public int getGroupCount() {
        return tocItems.size();
    }

    @Override
    public int getChildrenCount(int pos) {
        // Returns 0 for a null item and for null or empty children, so a group whose children were
        // cleared in getGroupView shows no child rows.
        TOCItem item = (TOCItem) getGroup(pos);
        if(item == null || item.getChildren() == null || item.getChildren().isEmpty())
            return 0;
        return item.getChildren().size();
    }

    @Override
    public Object getGroup(int groupPos) {
        return tocItems.get(groupPos);
    }

    @Override
    public Object getChild(int groupPos, int childPos) {
        // Assumes the group's children list is non-null and holds childPos; ExpandableListView
        // asks only for positions below getChildrenCount.
        return tocItems.get(groupPos).getChildren().get(childPos);
    }

    @Override
    public long getGroupId(int groupPos) {
        return groupPos;
    }

    @Override
    public long getChildId(int groupPos, int childPos) {
        return groupPos + childPos;
    }

    @Override
    public boolean hasStableIds() {
        // Ids come from positions (the group index, or the sum of both indexes, e.g. group 1 child
        // 2 gives 3), so they move when the list changes; false tells the list not to rely on
        // them.
        return false;
    }

    @Override
    public View getGroupView(final int pos, final boolean isExpanded, View v, ViewGroup parent) {

        final TOCItem item = tocItems.get(pos);
        TocGroupViewHolder holder;

        // Row views are recycled, so views are looked up once on inflation and cached in a holder
        // stored as the view's tag; recycled rows read the holder back.
        if(v == null) {
            v = layoutInflater.inflate(R.layout.top_level_toc_list_item, parent, false);

            holder = new TocGroupViewHolder();
            holder.container = v.findViewById(R.id.top_level_toc_item_container);
            holder.tocTitle = (TextView) v.findViewById(R.id.top_level_toc_list_item_title);
            holder.downloadIcon = (ImageView) v.findViewById(R.id.top_level_toc_item_download_icon);
            holder.progressBar = (CircularProgressBar) v.findViewById(R.id.progress_bar);
            holder.stopDownload = (ImageView) v.findViewById(R.id.stop_download_img);
            holder.groupIndicator = (ImageView) v.findViewById(R.id.top_level_toc_item_group_indicator);
            v.setTag(holder);

        } else {
            holder = (TocGroupViewHolder) v.getTag();
        }

        // Without an item or data source the row is returned without binding title, listeners or
        // state.
        if(item == null || item.getDataSource() == null) {
            return v;
        }

        final DataSourceContainer dataSrc = item.getDataSource();

        // A new listener is set on every bind because a recycled view may now show a different
        // group position.
        v.setOnClickListener(new TOCGroupItemClickListener(pos));

        v.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                // The popup appears only when the data source allows deletion, but the long click
                // is consumed either way, so a normal click does not also fire.
                if(dataSrc.canDeleteData()) {

                    PopupMenu popup = new PopupMenu(mContext, view);
                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.chapter_menu, popup.getMenu());
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {

                            // The group is collapsed before any menu action is handled.
                            listView.collapseGroup(pos);

                            if(item.getItemId() == R.id.chapter_menu_delete) {

                                //If data to delete is currently selected data source, reset navigation state
                                if(dataSrc == ReaderCore.getInstance().getBook().getCurrentDataSource()) {
                                    EpubNavigationHelper.getInstance().resetNavigationState();
                                }

                                // The item is reset before the events are posted, so handlers see
                                // the reset state; both events carry the package index.
                                dataSrc.resetItem();
                                BusProvider.post(new TocItemDeletedEvent(dataSrc.getPackageIndex()));
                                BusProvider.post(new TocItemDeletedFragmentEvent(dataSrc.getPackageIndex()));
                            }
                            return true;
                        }
                    });

                    popup.show(); //showing popup menu
                } // end if(can delete chapter)

                return true;
            }
        });

        holder.tocTitle.setText(item.getTitle());

        // NOT_STARTED and PROCESSING clear the item's children, so these groups have no child
        // rows; COMPLETE rebuilds the children from the extractor.
        switch (dataSrc.getTransactionState()) {
            case NOT_STARTED: {
                int color = ContextCompat.getColor(mContext, R.color.ACS_LightGrey);
                holder.container.setBackgroundColor(color);
                holder.progressBar.setVisibility(View.INVISIBLE);
                holder.stopDownload.setVisibility(View.INVISIBLE);
                holder.downloadIcon.setVisibility(View.VISIBLE);
                holder.groupIndicator.setVisibility(View.INVISIBLE);

                holder.tocTitle.setTextColor(defaultTextColor);

                holder.downloadIcon.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.download));
                tocItems.get(pos).setChildren(null);
                break;
            }

            case PROCESSING: {
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.stopDownload.setVisibility(View.VISIBLE);
                holder.downloadIcon.setVisibility(View.INVISIBLE);
                holder.groupIndicator.setVisibility(View.INVISIBLE);
                // The circular bar shows the container's current transaction progress, set on each
                // bind.
                holder.progressBar.setProgress(dataSrc.getTransactionProgress());
                holder.tocTitle.setTextColor(defaultTextColor);
                int color = ContextCompat.getColor(mContext, R.color.ACS_LightGrey);
                holder.container.setBackgroundColor(color);
                tocItems.get(pos).setChildren(null);
                break;
            }
            case COMPLETE: {

                int color = ContextCompat.getColor(mContext, R.color.ACS_LightBlue);
                holder.container.setBackgroundColor(color);
                holder.downloadIcon.setVisibility(View.INVISIBLE);
                holder.progressBar.setVisibility(View.INVISIBLE);
                holder.stopDownload.setVisibility(View.INVISIBLE);
                holder.tocTitle.setTextColor(ContextCompat.getColor(mContext, R.color.White));

                // extractTOC runs on every bind of a complete group, keyed by package index and
                // group position; children and the caret change only when it returns headers.
                List<JTocNode> headers = extractor.extractTOC(item.getDataSource().getPackageIndex(), pos);
                if (headers != null && !headers.isEmpty()) {
                    item.setChildren(headers);
                    tocItems.get(pos).setChildren(headers);
                    setGroupIndicatorIcon(item, holder, isExpanded);

                }

                break;
            }
        }

        return v;
    }

    @Override
    public View getChildView(final int groupPosition, int pos, boolean lastChild, View v, ViewGroup parent) {

        TocChildViewHolder holder;

        if(v == null) {
            v =  layoutInflater.inflate(R.layout.pkg_toc_list_item, parent, false);
            holder = new TocChildViewHolder();
            holder.view = v;
            holder.title = (TextView) v.findViewById(R.id.toc_list_item_title);
            holder.tab = (TextView) v.findViewById(R.id.toc_item_tab);
            v.setTag(holder);

        } else {
            holder = (TocChildViewHolder) v.getTag();
        }

        // Children are read from the group, so this relies on getGroupView having set them for a
        // complete group.
        final TOCItem item = tocItems.get(groupPosition);

        if(item == null || item.getChildren() == null || item.getChildren().isEmpty()) {
            return v;
        }

        final JTocNode child = item.getChildren().get(pos);

        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Navigation happens only for children with a non-empty relative href; other child
                // clicks do nothing.
                if(!TextUtils.isEmpty(child.getRelativeHref())) {

                    CFI cfi;
                    long cfiRef;
                    cfiRef = child.getCfiRef();

                    // The CFI is set on EpubNavigationHelper before other groups are collapsed and
                    // before the events, which carry the raw long reference, are posted.
                    cfi = new CFI(child.getCfiRef());

                    EpubNavigationHelper.setCFI(cfi);
                    // Collapses every other expanded group, leaving this child's group open.
                    collapseGroups(groupPosition);

                    TocItemClickedEvent event = new TocItemClickedEvent();
                    event.setClickedTocItemCfi(cfiRef);
                    BusProvider.post(event);

                    TocItemClickedFragmentEvent ev = new TocItemClickedFragmentEvent();
                    ev.setClickedTocItemCfi(cfiRef);
                    BusProvider.post(ev);
                }
            }
        });

        // Children missing from the group's level map get level 0. Tab width is start margin plus
        // increment times level, e.g. a 16px margin, a 12px increment and level 2 give 40px.
        int level = 0;
        if(extractor.getLevelMap(groupPosition).containsKey(child)) {
            level = extractor.getLevelMap(groupPosition).get(child);
        }

        int initWidth = mContext.getResources().getDimensionPixelSize(R.dimen.toc_menu_start_margin);
        int increment = mContext.getResources().getDimensionPixelSize(R.dimen.toc_menu_indent_increment);

        holder.tab.setWidth(initWidth + increment*level);

        holder.title.setText(child.getLabel());

        return v;
    }

    @Override
    public boolean isChildSelectable(int groupPos, int childPos) {
        // Every child row reports itself selectable.
        return true;
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);
        // A full refresh rebinds the group rows, so getGroupView redraws the caret with the new
        // expanded state.
        notifyDataSetChanged();
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
        notifyDataSetChanged();
    }

    /**
     * Holds the group index fixed at bind time. NOT_STARTED starts expandEpub, PROCESSING cancels
     * the download, and COMPLETE toggles expansion while collapsing other groups.
     */
    public class TOCGroupItemClickListener implements View.OnClickListener {

        private int groupIndex;

        public TOCGroupItemClickListener(int pos) {
            groupIndex = pos;
        }

        @Override
        public void onClick(View v) {

            // State is read at click time, not bind time, so the action matches the container's
            // current transaction state.
            DataSourceContainer current = tocItems.get(groupIndex).getDataSource();

            if(current.getTransactionState() == TransactionState.NOT_STARTED) {
                //Expand epub	without callback (success/failure)
                current.expandEpub();
            }
            else if(current.getTransactionState() == TransactionState.PROCESSING) {
                current.cancelDownload();
            }
            else if(current.getTransactionState() == TransactionState.COMPLETE) {

                if(listView.isGroupExpanded(groupIndex)) {
                    listView.collapseGroup(groupIndex);
                }
                else {
                    // Other groups are collapsed first so that only this group is expanded
                    // afterwards.
                    collapseGroups(groupIndex);
                    listView.expandGroup(groupIndex);
                }
            } //end if(PROCESSED_COMPLETE)

            // Rebinds all rows after the click so any state change made by the calls above is
            // shown.
            notifyDataSetChanged();
        }
    }

    private static class TocGroupViewHolder {
        TextView tocTitle;
        ImageView downloadIcon;
        ImageView stopDownload;
        CircularProgressBar progressBar;
        View container;
        ImageView groupIndicator;
    }

    private static class TocChildViewHolder {
        TextView title;
        TextView tab;
        View view;
    }

    /**
     * Hides the indicator for null or empty children. Otherwise it shows caret_down when expanded
     * and caret_right when collapsed.
     */
    private void setGroupIndicatorIcon(TOCItem item, TocGroupViewHolder holder, boolean isExpanded) {

        List<JTocNode> children = item.getChildren();
        if(children == null || children.isEmpty()) {
            holder.groupIndicator.setVisibility(View.INVISIBLE);
        }
        else {
            if(!children.isEmpty()) {
                holder.groupIndicator.setVisibility(View.VISIBLE);
                if(isExpanded) {
                    holder.groupIndicator.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.caret_down));
                } else {
                    holder.groupIndicator.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.caret_right));
                }
            }
        }
    }

    /**
     * Updates a single existing row in place, without rebinding the whole list. Rows with no group
     * title view are skipped, and only the PROCESSING state changes anything; rows in other states
     * are left as they are.
     */
    public void updateRowProgressView(View row, DataSourceContainer dc) {

        TextView titleView = (TextView) row.findViewById(R.id.top_level_toc_list_item_title);

        if(titleView != null) {

            // Each view is looked up and null-checked separately, because the passed row may not
            // contain every group widget.
            ImageView downloadIcon = (ImageView) row.findViewById(R.id.top_level_toc_item_download_icon);
            CircularProgressBar progressBar = (CircularProgressBar) row.findViewById(R.id.progress_bar);
            ImageView stopDownloadView = (ImageView) row.findViewById(R.id.stop_download_img);

            if(dc.getTransactionState() == TransactionState.PROCESSING ) {

                if(progressBar != null)
                    progressBar.setVisibility(View.VISIBLE);

                if(stopDownloadView != null)
                    stopDownloadView.setVisibility(View.VISIBLE);

                if(downloadIcon != null)
                    downloadIcon.setVisibility(View.INVISIBLE);

                if(titleView != null)
                    titleView.setTextColor(defaultTextColor);

                if(progressBar != null)
                    progressBar.setProgress(dc.getTransactionProgress());
            }
        }
    }

    /**
     * Rejects -1 and any index greater than getGroupCount with IllegalArgumentException. Otherwise
     * it collapses every expanded group except pos.
     */
    private void collapseGroups(int pos) {

        if(pos == -1 || pos > getGroupCount())
            throw new IllegalArgumentException("Illegal group index passed to collapseGroups()");

        for(int i=0; i< getGroupCount(); i++) {
            if(listView.isGroupExpanded(i) && i != pos)
                listView.collapseGroup(i);
        }
    }
}
