/*
 * Lists the annotations of one kind (highlights, notes or placemarks) from the current data
 * manager as a RecyclerView, grouped under chapter headers, with rows that fold long content and
 * can be tapped to jump to the annotation or deleted. The constructor loads the list through
 * setData, which sorts it and marks where each chapter group starts. onCreateViewHolder adds a
 * layout listener that measures each annotation once and decides whether it needs a show more
 * toggle. onBindViewHolder then restores that state from flags kept on AnnotationItem
 * (needsLayout, expandable, expanded), so the flags outlive recycled views. The click listeners
 * navigate the reader or remove the annotation through AnnotationsDataMgr.
 */
package com.landeto.ePubReader.android.annotations.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.TypefaceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.example.readerlib.R;
import com.landeto.ePubReader.android.annotations.dataMgr.AnnotationsDataMgr;
import com.landeto.ePubReader.android.annotations.dataMgr.DataManagersType;
import com.landeto.ePubReader.android.base.BaseSDKActivity;
import com.landeto.ePubReader.android.events.TrackedEvent;
import com.landeto.ePubReader.android.internal.EpubNavigationHelper;
import com.landeto.ePubReader.android.internal.NavigationStatus;
import com.landeto.ePubReader.android.internal.ReaderCore;
import com.landeto.ePubReader.android.internal.ReaderPreferencesMgr;
import com.landeto.ePubReader.android.models.AnnotationItem;
import com.landeto.ePubReader.android.models.CFI;
import com.landeto.ePubReader.android.models.DataSourceContainer;
import com.landeto.ePubReader.android.nativeGlue.NativeGlue;
import com.landeto.ePubReader.android.utils.BusProvider;
import com.landeto.ePubReader.android.utils.ViewUtils;
import com.landeto.ePubReader.android.viewRenderer.swipeView.SwipeRevealLayout;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class AnnotationItemAdapter extends RecyclerView.Adapter<AnnotationItemAdapter.ViewHolder> {

    /**
     * Sorts the caller's list in place by AnnotationItem's natural order, then wraps each item
     * with a header flag that is true when its chapter title differs, ignoring case, from the one
     * before it. For example, titles "Ch1", "ch1", "Ch2" give flags true, false, true. A null or
     * empty list returns at once and leaves any earlier itemList as it was.
     */
    public void setData(List<AnnotationItem> items) {
        if(items != null && !items.isEmpty()) {
            if(itemList == null) {
                itemList = new ArrayList<>();
            }
            itemList.clear();

            Collections.sort(items);

            // Sentinel the first title is compared against, so the first row gets a header unless
            // its title equals this string ignoring case.
            String previousHeader = "theFirstItemAlwaysHasAHeader";
            for (AnnotationItem item : items) {
                String currentHeader = item.getChapterTitle();
                boolean hasHeader = !currentHeader.equalsIgnoreCase(previousHeader);
                itemList.add(new AnnotationListItem(item, hasHeader));
                previousHeader = currentHeader;
            }
        }
    }

    /**
     * Returns the adapter's own list, not a copy; it is null until setData has received a
     * non-empty list.
     */
    public List<AnnotationListItem> getItemList() {
        return itemList;
    }

    /**
     * Stays null when the loaded annotations are null or empty; getItemCount treats that as zero
     * rows.
     */
    private List<AnnotationListItem> itemList;
    /**
     * Collapsed row height in pixels; rows whose measured content is taller are clamped to it and
     * get a show more toggle.
     */
    private int defaultHeight;
    private Context context;
    /**
     * Fixed for the adapter's lifetime and used for row styling, tracking events and deletion,
     * whatever each item reports about itself.
     */
    private AnnotationItem.AnnotationType type;
    /**
     * Loads the list matching annotsType and picks the collapsed height: notes use their own
     * dimension, highlights and placemarks share the item height. getDimension returns a float, so
     * the cast drops any fraction of a pixel.
     */
    public AnnotationItemAdapter(Context aContext, AnnotationItem.AnnotationType annotsType) {
        super();

        context = aContext;
        type = annotsType;

        DataManagersType dataMngrType = this.getDataMngrType();

        switch (annotsType) {
            case HIGHLIGHT:
                setData(AnnotationsDataMgr.getInstance(dataMngrType).getHighlights());
                defaultHeight = (int) aContext.getResources().getDimension(R.dimen.annotation_list_default_item_height);
                break;
            case NOTE:
                setData(AnnotationsDataMgr.getInstance(dataMngrType).getNotes());
                defaultHeight = (int)aContext.getResources().getDimension(R.dimen.annotation_list_default_note_height);
                break;
            case PLACEMARK:
                setData(AnnotationsDataMgr.getInstance(dataMngrType).getPlaceMarks());
                defaultHeight = (int)aContext.getResources().getDimension(R.dimen.annotation_list_default_item_height);
                break;
        }
    }

    /**
     * Read from preferences on each call, so a delete uses the data manager type current at that
     * moment, not the one the list was loaded from.
     */
    private DataManagersType getDataMngrType() {
        return ReaderPreferencesMgr.getInstance().getCurrentDataMngrType();
    }

    /**
     * Removes the annotation only through the data manager; itemList and the displayed rows are
     * not changed here.
     */
    private void deleteAnnotation(AnnotationItem annotation, AnnotationItem.AnnotationType type) {
        AnnotationsDataMgr.getInstance(getDataMngrType()).removeAnnotation(annotation, type);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewGroup itemLayout = (ViewGroup) LayoutInflater.from(parent.getContext()).
                inflate(R.layout.annotation_list_item, parent, false);
        ViewHolder holder = new ViewHolder(itemLayout);
        itemLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int currentPosition = holder.getLayoutPosition();
                AnnotationItem annotation = itemList.get(currentPosition).item;
                if(annotation == null) {
                    return;
                }
                // Each annotation is measured once; clearing needsLayout stops later layouts from
                // measuring again and undoing the user's expand or collapse.
                if(!annotation.needsLayout()) {
                    return;
                }
                annotation.setNeedsLayout(false);
                // onBindViewHolder sets WRAP_CONTENT while needsLayout is true, so this height is
                // the full content height. For example, with defaultHeight 120 and a measured 300,
                // the row becomes expandable, starts collapsed at 120 and shows the toggle.
                if(holder.expandingRow.getHeight() > defaultHeight) {
                    annotation.setExpandable(true);
                    annotation.setExpanded(false);
                    ViewGroup.LayoutParams lp = holder.expandingRow.getLayoutParams();
                    lp.height = defaultHeight;
                    holder.expandingRow.setLayoutParams(lp);
                    holder.showMore.setVisibility(View.VISIBLE);
                    // The rebind is posted so it happens after the current layout pass, not inside
                    // it; on rebind onBindViewHolder takes its expandable branch and sets the show
                    // more label.
                    itemLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            notifyItemChanged(currentPosition);
                        }
                    });

                } else {
                    annotation.setExpandable(false);
                    holder.showMore.setVisibility(View.GONE);
                }
            }
        });
        return holder;
    }

    /**
     * Toggles a row between defaultHeight and WRAP_CONTENT and swaps the label. The state lives in
     * AnnotationItem.expanded so it survives recycling; the isExpanded field only mirrors it
     * during a click.
     */
    class ShowMoreClickListener implements View.OnClickListener {
        private ViewHolder holder;
        private boolean isExpanded;

        public ShowMoreClickListener(ViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public void onClick(View v) {
            // The item is looked up by layout position at click time, because one listener stays
            // with the holder across rebinds.
            AnnotationItem item = itemList.get(holder.getLayoutPosition()).item;
            isExpanded = item.getExpanded();
            if (isExpanded) {
                ViewGroup.LayoutParams lp = holder.expandingRow.getLayoutParams();
                lp.height = defaultHeight;
                holder.expandingRow.setLayoutParams(lp);
                holder.showMore.setText(context.getString(R.string.show_more));
                isExpanded = false;
                item.setExpanded(false);
            } else {
                ViewGroup.LayoutParams lp = holder.expandingRow.getLayoutParams();
                lp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                holder.expandingRow.setLayoutParams(lp);
                holder.showMore.setText(context.getString(R.string.show_less));
                isExpanded = true;
                item.setExpanded(true);
            }
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        AnnotationListItem listItem = itemList.get(position);
        if(listItem == null) {
            return;
        }

        AnnotationItem annotation = listItem.item;
        if(annotation == null) {
            return;
        }

        holder.showHeaderRow(listItem.hasHeader());

        holder.chapterName.setText(annotation.getChapterTitle());
        // Rows not yet measured or not foldable show at full height without the toggle, which lets
        // the layout listener measure their natural height.
        if(annotation.needsLayout() || !annotation.isExpandable()) {
            ViewGroup.LayoutParams lp = holder.expandingRow.getLayoutParams();
            lp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            holder.expandingRow.setLayoutParams(lp);
            holder.showMore.setVisibility(View.GONE);
        } else {
            int value;
            if (annotation.getExpanded()) {
                holder.showMore.setText(context.getString(R.string.show_less));
                value = RelativeLayout.LayoutParams.WRAP_CONTENT;
            } else {
                holder.showMore.setText(context.getString(R.string.show_more));
                value = defaultHeight;
            }
            ViewGroup.LayoutParams lp = holder.expandingRow.getLayoutParams();
            lp.height = value;
            holder.expandingRow.setLayoutParams(lp);
            holder.showMore.setVisibility(View.VISIBLE);
        }
        // Builds the shown text as an optional short-format modified date plus three spaces,
        // styled medium, followed by the annotation text. The span is set before that text is
        // appended and is exclusive at both ends, so only the date part keeps the medium font.
        SpannableStringBuilder spannableStr = new SpannableStringBuilder();
        Number modifiedDate = annotation.getModifiedDate();
        if (modifiedDate != null) {
            spannableStr.append(DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(modifiedDate.longValue())));
            spannableStr.append("   ");
            spannableStr.setSpan(new TypefaceSpan("sans-serif-medium"), 0, spannableStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        Drawable colorDrawable;
        // Chooses by the adapter's type: highlights show a color dot tinted with MULTIPLY and the
        // text in the text view; notes put the date and quoted text in the title and the note body
        // below; placemarks show date and placemark text only.
        switch (this.type) {
            case HIGHLIGHT:
                colorDrawable = ContextCompat.getDrawable(context, R.drawable.annotation_color_dot);
                colorDrawable.setColorFilter(ContextCompat.getColor(context, ViewUtils.HighlightColors.toResourceId(annotation.getColor())), PorterDuff.Mode.MULTIPLY);
                holder.dot.setImageDrawable(colorDrawable);
                spannableStr.append(annotation.getText());
                holder.text.setText(spannableStr);
                this.checkAnnotationDetached(holder,annotation);
                holder.dot.setVisibility(View.VISIBLE);
                holder.title.setVisibility(View.GONE);
                break;
            case NOTE:
                spannableStr.append(annotation.getText());
                holder.title.setText(spannableStr);
                holder.title.setVisibility(View.VISIBLE);
                this.checkAnnotationDetached(holder,annotation);
                holder.text.setText(annotation.getNote());
                holder.dot.setVisibility(View.GONE);
                break;
            case PLACEMARK:
                spannableStr.append(annotation.getPlacemarkText());
                holder.text.setText(spannableStr);
                this.checkAnnotationDetached(holder,annotation);
                holder.dot.setVisibility(View.GONE);
                holder.title.setVisibility(View.GONE);
                break;
        }

        // The listener is cleared explicitly for detached annotations because a recycled holder
        // would otherwise keep the one bound for its previous row.
        if (!annotation.isDetached()) {
            holder.text.setOnClickListener(new OnAnnotationItemClickListener(annotation));
        } else {
            holder.text.setOnClickListener(null);
        }
        // Rebound on every bind so the delete targets the annotation now shown, not the one the
        // holder was created for.
        holder.deleteLayout.setOnClickListener(new OnAnnotationItemDeleteListener(annotation));

    }

    /**
     * Both branches set colors and the info icon's visibility, since a recycled view may still
     * carry the grey styling of a detached annotation.
     */
    private void checkAnnotationDetached(ViewHolder holder, AnnotationItem annotation) {

        if (annotation.isDetached()) {
            this.setAnnotationAsDetached(holder);
        } else {
            holder.title.setTextColor(context.getResources().getColor(R.color.Black));
            holder.text.setTextColor(context.getResources().getColor(R.color.Black));
            holder.informationView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the info icon, whose tap opens an untitled dialog explaining detached annotations, and
     * greys out title and text.
     */
    private void setAnnotationAsDetached(ViewHolder holder) {

        holder.informationView.setVisibility(View.VISIBLE);
        holder.informationView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String message = context.getResources().getString(R.string.detached_annotation_notification);

                final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                alertDialog.setMessage(message);
                alertDialog.show();

            }
        });
        holder.title.setTextColor(context.getResources().getColor(R.color.MediumGrey));
        holder.text.setTextColor(context.getResources().getColor(R.color.MediumGrey));

    }

    @Override
    public int getItemCount() {
        return itemList == null ? 0 : itemList.size();
    }

    /**
     * header holds the chapter title only on the first row of each chapter group. hasHeader uses
     * TextUtils.isEmpty, so an empty chapter title shows no header even when the row was flagged.
     */
    private class AnnotationListItem {
        public AnnotationItem item;
        public String header;

        public AnnotationListItem(AnnotationItem itemInput, boolean hasHeader) {
            item = itemInput;
            header = hasHeader ? itemInput.getChapterTitle() : null;
        }

        public boolean hasHeader() {
            return !TextUtils.isEmpty(header);
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        SwipeRevealLayout itemLayout;
        FrameLayout deleteLayout;
        RelativeLayout expandingRow;
        LinearLayout headerRow;
        TextView chapterName;
        ImageView dot;
        ImageView informationView;
        TextView title;
        TextView text;
        TextView showMore;
        View topStroke;

        /**
         * Finds each child view once per holder. The show more listener is added here, not in
         * onBindViewHolder, because it resolves the row by position at click time.
         */
        public ViewHolder(ViewGroup rowLayout) {
            super(rowLayout);
            itemLayout = (SwipeRevealLayout) rowLayout.findViewById(R.id.swipe_layout);
            deleteLayout = (FrameLayout) rowLayout.findViewById(R.id.delete_layout);
            expandingRow = (RelativeLayout) rowLayout.findViewById(R.id.itemRow);
            headerRow = (LinearLayout) rowLayout.findViewById(R.id.headerRow);
            chapterName = (TextView) rowLayout.findViewById(R.id.chapterNameView);
            dot = (ImageView) rowLayout.findViewById(R.id.dotView);
            informationView = (ImageView) rowLayout.findViewById(R.id.informationView);
            title = (TextView) rowLayout.findViewById(R.id.titleView);
            text = (TextView) rowLayout.findViewById(R.id.textView);
            topStroke = rowLayout.findViewById(R.id.topStroke);
            showMore = (TextView) rowLayout.findViewById(R.id.showMore);
            showMore.setOnClickListener(new ShowMoreClickListener(this));
            itemLayout.setSwipeableView(expandingRow);
            itemLayout.openOnClick(false);
        }

        /**
         * Header row and top stroke are exclusive, so the stroke divides rows only within the same
         * chapter.
         */
        public void showHeaderRow(boolean showHeader) {
            headerRow.setVisibility(showHeader ? View.VISIBLE : View.GONE);
            topStroke.setVisibility(showHeader ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Navigates to an annotation: the spine index is turned into a spine CFI through the native
     * container, a selection event is posted, then the reader is moved to that CFI with the
     * annotation's HTML id.
     */
    class OnAnnotationItemClickListener implements View.OnClickListener {

        AnnotationItem clickedItem;

        public OnAnnotationItemClickListener(AnnotationItem item) {
            this.clickedItem = item;
        }

        @Override
        public void onClick(View v) {
            int spineIdx = this.clickedItem.getSpineIndex();
            long spineCFI = NativeGlue.getCFIFromSpineIndex(ReaderCore.getInstance().getContainerRef(), spineIdx);
            // The cast comes before navigation, so a context that is not a BaseSDKActivity throws
            // ClassCastException on any tap.
            final BaseSDKActivity activity = (BaseSDKActivity) context;
            BusProvider.post(TrackedEvent.createAnnotationSelectedEvent(type));
            NavigationStatus status = EpubNavigationHelper.setCFI(new CFI(spineCFI, this.clickedItem.getAnnotationHtmlId(), null));
            // For an unavailable data source the status result carries its id as text;
            // Integer.valueOf throws NumberFormatException if it is not numeric. OK calls
            // expandEpub on that source and Cancel does nothing.
            if (status == NavigationStatus.FAILURE_DATA_SOURCE_UNAVAILABLE) {
                int dataSrcId = Integer.valueOf(status.getResult());
                final DataSourceContainer dataSrc = ReaderCore.getInstance().getBook().getDataSrc(dataSrcId);
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(context.getString(R.string.alert_download_chapter_header));
                builder.setMessage(context.getString(R.string.alert_download_chapter_body) + " " + dataSrc.getDataSrcTitle());
                builder.setPositiveButton(context.getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dataSrc.expandEpub();
                    }
                });
                builder.setNegativeButton(context.getString(R.string.alert_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing
                    }
                });
                builder.show();
            } else if (status == NavigationStatus.FAILURE_DATA_SOURCE_DOWNLOADING) {
                activity.showAlertWithSingleBtn(activity.getString(R.string.alert_chapter_download_in_progress), activity.getString(R.string.downloading));
            } else if (status == NavigationStatus.SUCCESS) {
                activity.finish();
            }
        }
    }

    /**
     * Keeps the annotation given at bind time and deletes it under the adapter's type when the
     * swipe-revealed delete area is tapped.
     */
    class OnAnnotationItemDeleteListener implements View.OnClickListener {

        AnnotationItem clickedItem;

        public OnAnnotationItemDeleteListener(AnnotationItem item) {
            this.clickedItem = item;
        }

        @Override
        public void onClick(View v) {
            deleteAnnotation(this.clickedItem, type);
        }
    }
}
