/*
 * Backs a two-level expandable list for a book detail screen. Top-level rows are a books header,
 * one row per book, then a supporting-material header and one row per supporting link; a book's
 * children are its chapter assets. Row binding reads each AssetDetailWrapper's status and
 * reconciles it with the shared DownloadProgress registry (updating flags, canceling IDs, progress
 * bars). It then picks a layout and sets icons, progress bars and cancel handlers through
 * checkStatus, caching downloading rows in downloadReferences for reuse so their registered
 * progress bars stay attached. Downloaded BOOKDAT chapters show a nested table-of-contents list;
 * opening one compares media hashes with the server and may prompt to delete and re-download the
 * asset, and outside status changes arrive through updateWrapperWithNewStatus.
 */
package com.landeto.cedmobile.view.adapter.bookdetail;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.landeto.cedmobile.R;
import com.landeto.cedmobile.controller.bookdetail.BookDetailController;
import com.landeto.cedmobile.controller.bookdetail.DownloadProgress;
import com.landeto.cedmobile.controller.io.net.CEPAssetManager;
import com.landeto.cedmobile.controller.io.net.iatlas.sync.iAtlasRestAdapter;
import com.landeto.cedmobile.controller.util.BookFileUtil;
import com.landeto.cedmobile.controller.util.DisplayUtil;
import com.landeto.cedmobile.model.EPubReader.SectionHeaderTitle;
import com.landeto.cedmobile.model.EPubReader.SupportingLink;
import com.landeto.cedmobile.model.mob.AssetDetailWrapper;
import com.landeto.cedmobile.model.mob.BookDetailVO;
import com.landeto.cedmobile.model.mob.Bookbag;
import com.landeto.cedmobile.model.mob.CEPAssetVO;
import com.landeto.cedmobile.model.mob.CEPBookVO;
import com.landeto.cedmobile.model.mob.SupportedAssetFileType;
import com.landeto.cedmobile.model.mob.TaskCompletedListener;
import com.landeto.cedmobile.view.fragment.bookbag.MHEExpandableListView;
import com.landeto.clo.utils.FileUtils;
import com.landeto.iatlasretro.service.AssetService;
import com.landeto.iatlasretro.service.ServiceConstants;
import com.landeto.mobileiatlasvos.service.iatlas.AssetVO;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ExpandableBookDetailListAdapter extends BaseExpandableListAdapter {
    /* ******************************************* */
    /*                  Constants                  */
    /* ******************************************* */
    private static final String LOG_TAG = "ExpandableChapters";

    private static final String TEACHERS = "Teacher Edition";
    private static final String STUDENTS = "Student Edition";

    /* ******************************************* */
    /*              Member Variables               */
    /* ******************************************* */
    protected final Activity context;
    protected final Resources resources;
    protected final LayoutInflater inflater;

    /**
     * Book rows in display order; group position p maps to bookList index p-1, because the books
     * header takes group 0 whenever this list is non-empty.
     */
    protected final List<BookDetailVO> bookList;

    protected final CEPBookVO rootBook;

    /**
     * Holds the adapter's own copy of the supporting links, filled by setSupportLink. It is
     * created at declaration, so the constructor's setSupportLink call can fill it before the
     * other fields are assigned.
     */
    protected final List<SupportingLink> supportingLinks = new ArrayList<SupportingLink>();

    /**
     * Registry from DownloadProgress.getInstance() that tracks progress bars by destination,
     * wrappers being updated, canceling asset IDs and download IDs. Every bind consults it before
     * deciding a row's state.
     */
    private DownloadProgress downloadsInProgress;

    /**
     * Receives cancel requests from the stop-download area of a downloading row; when it is null,
     * that tap does nothing.
     */
    private final ExpandableBookDetailListAdapterListener listener;

    /**
     * The table-of-contents list bound most recently in getChildView. Each BOOKDAT bind overwrites
     * it, and onGroupExpanded collapses groups on it.
     */
    private MHEExpandableListView tocListView;

    /**
     * Row views cached so that a downloading row is reused instead of re-inflated, keeping the
     * progress bar that DownloadProgress updates. Book rows use the key "p" (group position) and
     * chapter rows "p|c", so the two kinds never collide; group 2 is "2" and its child 0 is "2|0".
     */
    private HashMap<String, View> downloadReferences = new HashMap<String, View>();
    /**
     * Nested TOC lists keyed by child position only, created on the first child bind. Rows with
     * the same child index in different books share one slot, and the latest bind wins.
     */
    private Map<Integer, MHEExpandableListView> allTocList;

    /**
     * Set in onGroupCollapsed to the most recently collapsed group position; it stays -1 until any
     * group collapses.
     */
    private int lastExpandedGroup = -1;
    /**
     * Whether some TOC list is open; lets the TOC click handler collapse the others before opening
     * a new one.
     */
    private boolean hasExpandedToc = false;
    /**
     * Child position of the open TOC, or -1 for none. getChildView expands the TOC at this
     * position, and updateWrapperWithNewStatus may set it so a just-downloaded BOOKDAT opens on
     * its next bind.
     */
    private int lastExpandedToc = -1;

    /**
     * Told the book group position and chapter index after an asset-update deletion finishes, so
     * the host can refresh that book.
     */
    public interface OnBookUpdateListener {
        void updateBook(int book, int chapter);
    }

    private OnBookUpdateListener bookUpdateListener;

    /**
     * The supporting links are copied in through setSupportLink, and a null list leaves them
     * empty. Resources, inflater and the download registry are taken once from the Activity and
     * the singleton here.
     */
    public ExpandableBookDetailListAdapter(Activity context, CEPBookVO rootBook, List<BookDetailVO> books,
                                            List<SupportingLink> supportingLinks,
                                            ExpandableBookDetailListAdapterListener listener) {
        this.context = context;
        this.bookList = books;
        this.rootBook = rootBook;
        this.setSupportLink(supportingLinks);

        this.resources = context.getResources();
        this.inflater = context.getLayoutInflater();

        this.downloadsInProgress = DownloadProgress.getInstance();

        this.listener = listener;
    }

    /**
     * Must be called before any asset-update deletion completes, since delete's completion handler
     * calls this listener directly.
     */
    public void setOnBookUpdateListener(OnBookUpdateListener listener) {
        bookUpdateListener = listener;
    }

    /**
     * Counts one header plus the books when there are any, then one header plus the links when
     * there are any. For example, 2 books and 3 links give 2+1 + 3+1 = 7 groups, no books and 3
     * links give 4, and nothing at all gives 0.
     */
    @Override
    public int getGroupCount() {
    /* ******************************************* */
    /*            BaseExpandableListAdapter        */
    /* ******************************************* */
        int groupCount = bookList.size();
        if (groupCount > 0)
            groupCount++; // for header

        if(supportingLinks != null && supportingLinks.size()>0)
            groupCount = groupCount + (supportingLinks.size()+1);

        return groupCount;
    }

    /**
     * Only book groups have children. Headers and supporting links report 0, as does a book whose
     * chapter list is null.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        BookDetailVO bookVO = getBookDetailOrNull(groupPosition);
        int count = 0;
        if (bookVO != null && bookVO.getChapterAssets() != null) {
            count = bookVO.getChapterAssets().size();
        }
        return count;
    }

    /**
     * Maps a flat group position onto the sections. With 2 books and 3 links, position 0 is the
     * books header, and 1 and 2 give bookList indexes 0 and 1. Position 3 gives 0 after
     * subtracting the two books, so it is the supporting header, and 6 gives 3, minus one for that
     * header, so supportingLinks.get(2). With no books there is no books header, so position 0 is
     * the supporting header.
     */
    @Override
    public Object getGroup(int groupPosition) {
        int listIndex = groupPosition;
        if (bookList.size() > 0)
            listIndex = listIndex - 1;

        // A negative index only arises when books exist, for position 0.
        if(listIndex < 0)
            return new SectionHeaderTitle( R.string.header_books);
        else if(listIndex < bookList.size())
            return bookList.get(listIndex);
        else {
            listIndex = listIndex - bookList.size();

            // Positions past the books yield null when there are no links.
            if (supportingLinks == null || supportingLinks.size()<=0)
                return null;

            if (listIndex == 0)
                return new SectionHeaderTitle(R.string.header_supporting_material);

            listIndex--;
            return supportingLinks.get(listIndex);
        }
    }

    /**
     * Returns null for non-book groups; childPosition must lie within the book's chapter list.
     */
    @Override
    public AssetDetailWrapper getChild(int groupPosition, int childPosition) {
        BookDetailVO bookVO = getBookDetailOrNull(groupPosition);
        AssetDetailWrapper result = null;
        if (bookVO != null && bookVO.getChapterAssets() != null) {
            result = bookVO.getChapterAssets().get(childPosition);
        }
        return result;
    }

    /**
     * Ids are plain positions and hasStableIds reports false, so ids shift whenever rows move.
     */
    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Runs the Retrofit call from a new thread and delivers the result only through callback. The
     * request asks for the Android target device, the large thumbnail size and CDN-protected URLs,
     * all as string arguments.
     */
    private void fetchAssetFromiAtlasAsync(final String assetId, final retrofit.Callback<AssetVO> callback) {
        final String targetDevice = ServiceConstants.TargetDevice.Android.toString();
        final String thumbSize = ServiceConstants.ThumbnailSize.large.toString();
        final String cdnProtected = "true";
        new Thread(new Runnable() {
            public void run() {
                iAtlasRestAdapter.getInstance().create(AssetService.class)
                        .getMobileAsset(assetId, targetDevice, thumbSize, cdnProtected, callback);
            }
        }).start();
    }

    /**
     * Shows a dialog on the UI thread offering to update cepAssetVo. Confirming deletes the local
     * copy, flags a fresh wrapper for the new asset as updating in DownloadProgress and marks it
     * not downloaded, while cancelling runs onClickListener. book and chapter are the group and
     * child positions used once the deletion finishes.
     */
    public void promptForAssetUpdate(final CEPAssetVO cepAssetVo,
                                     final int book, final int chapter,
                                     final MHEExpandableListView tocListView, final View clickedView,
                                     final ViewGroup parentView,
                                     final DialogInterface.OnClickListener onClickListener) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
                builder.setMessage(R.string.update_asset)
                        .setPositiveButton(R.string.misc_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                int result = id;
                                DownloadProgress downloadsInProgress = DownloadProgress.getInstance();
                                // A positive-button listener receives BUTTON_POSITIVE as its id,
                                // so this test passes whenever OK is tapped.
                                if (result == DialogInterface.BUTTON_POSITIVE) {
                                    AssetDetailWrapper wrapper = new AssetDetailWrapper(cepAssetVo);
                                    delete(wrapper, book, chapter, tocListView, clickedView, parentView);
                                    // Flagging the wrapper as updating makes
                                    // isDownloadProgressViewTracked true for it, so its rows
                                    // render as downloading on the next bind.
                                    downloadsInProgress.addUpdatingWrapper(wrapper);
                                    wrapper.markNotDownloaded();
                                    notifyDataSetChanged();
                                }
                            }
                        })
                        .setNegativeButton(R.string.misc_cancel, onClickListener);
                // Create and show the AlertDialog
                builder.show();
            }
        });
    }

    /**
     * Deletes a single asset through CEPAssetManager, passing false as the second argument and
     * ignoring the Boolean result. book must be a book group position, because bookVo is
     * dereferenced in the completion handler, and chapter must be an index into its chapter list.
     */
    private void delete(final AssetDetailWrapper wrapper, final int book, final int chapter, MHEExpandableListView tocListView, View clickedView, ViewGroup parentView) {
        Vector<AssetDetailWrapper> assets = new Vector<AssetDetailWrapper>();
        assets.add(wrapper);
        final BookDetailVO bookVo = getBookDetailOrNull(book);
        CEPAssetManager.deleteAssetsWLib(assets, false, new TaskCompletedListener<Boolean>() {
            @Override
            public void onTaskCompleted(Boolean result) {
                // The wrapper change, the list refresh and the listener call are posted to the UI
                // thread, where adapter data must change.
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Marks the wrapper stored in the book's chapter list rather than the one
                        // passed in, since that stored one is what the rows render.
                        AssetDetailWrapper wrapper = bookVo.getChapterAssets().get(chapter);
                        wrapper.markNotDownloaded();

                        notifyDataSetChanged();
                        bookUpdateListener.updateBook(book, chapter);
                    }
                });
            }
        });
    }

    /**
     * convertView is ignored; a row is inflated fresh unless a cached downloading view exists. A
     * child row shows either the chapter name with download controls or, for a downloaded BOOKDAT,
     * a nested TOC list.
     */
    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, final ViewGroup parent) {

        final AssetDetailWrapper wrapper = getChild(groupPosition, childPosition);
        String assetName = wrapper.asset.getiAtlasAsset().getAssetName();
        View itemView;

        // Drops stale tracking. A wrapper with no active progress and no update flag, or one
        // already downloaded, loses its progress bar registration and its updating flag.
        if(!isDownloadProgressViewTracked(wrapper) || wrapper.getStatus() == AssetDetailWrapper.Status.DOWNLOADED){
            downloadsInProgress.removeProgressView(wrapper.getDestinationFilename());
            downloadsInProgress.removeWrapperFromUpdatingList(wrapper);
        }

        // Runs before the status checks so that a canceled download renders as not downloaded.
        cleanupCancelingDownload(wrapper);
        // A wrapper still tracked or updating is forced to DOWNLOADING unless it has reached an
        // unzipping state, so the downloading look survives a rebind.
        if((isDownloadProgressViewTracked(wrapper) || downloadsInProgress.isWrapperUpdating(wrapper)) && wrapper.getStatus()!=AssetDetailWrapper.Status.DOWNLOADED_NOT_UNZIPPED && wrapper.getStatus()!=AssetDetailWrapper.Status.UNZIPPING) {
            wrapper.markDownloading();
        }

        // Reuses the cached view for this child, so the progress bar registered earlier keeps
        // receiving updates; the key matches the one stored further down.
        if(wrapper.getStatus() == AssetDetailWrapper.Status.DOWNLOADING){
            String hashKey = Integer.toString(groupPosition) + "|" + Integer.toString(childPosition);
            if(downloadReferences.get(hashKey)==null) {
                itemView = inflater.inflate(R.layout.asset_list_child_item, null);
            }else{
                itemView = downloadReferences.get(hashKey);
            }
        }else{
            itemView = inflater.inflate(R.layout.asset_list_child_item, null);
        }
        if(allTocList==null){
            allTocList = new HashMap<Integer, MHEExpandableListView>();
        }
        final LinearLayout chapterContents = (LinearLayout) itemView.findViewById(R.id.book_chapter);
        final RelativeLayout toc = (RelativeLayout) itemView.findViewById(R.id.toc_expandable_list);
        final TextView textView = (TextView) chapterContents.findViewById(R.id.asset_name);

        textView.setText(Html.fromHtml(wrapper.asset.getiAtlasAsset().getAssetName()));

        // Every downloaded chapter runs checkStatus, but only BOOKDAT gets the TOC layout. Other
        // file types keep the layout's default visibility and are only logged.
        if(wrapper.getStatus() == AssetDetailWrapper.Status.DOWNLOADED){
            SupportedAssetFileType fileType = null;
            if(wrapper.getAssetFileData()!=null) {
                fileType = wrapper.getAssetFileData().getFiletype();
            }

            checkStatus(itemView, wrapper, false);
            if((fileType!=null) && (fileType == SupportedAssetFileType.BOOKDAT)) {
                chapterContents.setVisibility(View.INVISIBLE);
                toc.setVisibility(View.VISIBLE);

                // The nested adapter gets this chapter's wrapper and child position, and
                // setGroupIndicator(null) removes the nested list's default indicator.
                ExpandableBookDetailAdapter tocExpandableAdapter = new ExpandableBookDetailAdapter(this.context, wrapper, childPosition);
                tocListView = (MHEExpandableListView) toc.findViewById(R.id.book_toc);
                tocListView.setAdapter(tocExpandableAdapter);
                tocListView.setGroupIndicator(null);
                // Restores the open state across rebinds: only the child whose position equals
                // lastExpandedToc is shown expanded, and finding it sets hasExpandedToc.
                if (childPosition == lastExpandedToc) {
                    tocListView.setIsExpanded(true);
                    tocListView.expandGroup(0);
                    hasExpandedToc = true;
                } else {
                    tocListView.setIsExpanded(false);
                    tocListView.collapseGroup(0);
                }

                // Registers the nested list for the Activity's context menu. It also records the
                // list under its child position so collapseLastExpandedToc, expandToc and the
                // click handler can reach it.
                this.context.registerForContextMenu(tocListView);
                allTocList.put(childPosition, tocListView);

                final View childRoot = itemView;

                // Handles taps on the TOC header and returns true, so the nested list skips its
                // own expand or collapse. The handler toggles the group itself and keeps a single
                // TOC open across chapters.
                tocListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                    @Override
                    public boolean onGroupClick(ExpandableListView expandableListView, View view, int tocGroupPosition, long l) {
                        // When online, asks the server for the asset and compares its media hash
                        // with the copy Bookbag holds. The check runs in the background while the
                        // toggle below proceeds at once.
                        if(FileUtils.isInternetAvailable(context) && !expandableListView.isGroupExpanded(childPosition)){
                            Log.d(LOG_TAG, "fetch asset for mediahash comparison");
                            fetchAssetFromiAtlasAsync(wrapper.asset.getiAtlasAsset().getAssetID(), new Callback<AssetVO>() {
                                @Override
                                public void success(AssetVO assetVo, Response response) {
                                    String mediahash = Bookbag.getWrapper(wrapper.asset).asset.getiAtlasAsset().getAssetMediaHash();
                                    // A hash that differs from the server's triggers the update
                                    // prompt. The prompt carries a copy of the local CEPAssetVO
                                    // holding the server's AssetVO, and cancelling it does
                                    // nothing.
                                    if(!assetVo.getAssetMediaHash().equals(mediahash)){
                                        CEPAssetVO update = new CEPAssetVO(wrapper.asset);
                                        update.setiAtlasAsset(assetVo);

                                        Log.d(LOG_TAG, "prompt for asset update");

                                        promptForAssetUpdate(update,
                                                groupPosition, childPosition,
                                                tocListView,
                                                childRoot, parent,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        // do nothing
                                                    }
                                                });
                                    }
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    // Failures are only logged; the toggle is unaffected.
                                    if (error.getMessage() != null) {
                                        Log.e(LOG_TAG, "Error: " + error.getMessage());
                                    }
                                }
                            });
                        }

                        // Collapsing clears the single-open tracking.
                        if (expandableListView.isGroupExpanded(tocGroupPosition)) {
                            expandableListView.collapseGroup(tocGroupPosition);
                            hasExpandedToc = false;
                            lastExpandedToc = -1;
                        } else {
                            // Before opening, collapses each recorded TOC list found under the
                            // keys 0 up to the map's size minus one.
                            if(hasExpandedToc && allTocList != null){
                                for(int i=0; i<allTocList.size(); i++) {
                                    if(allTocList.get(i)!=null) {
                                        allTocList.get(i).setIsExpanded(false);
                                        allTocList.get(i).collapseGroup(0);
                                    }
                                }
                            }

                            // Marks the TOC open in the view and in the map, and records its child
                            // position so later rebinds expand it again.
                            expandableListView.expandGroup(tocGroupPosition);
                            tocListView.setIsExpanded(true);
                            allTocList.get(childPosition).setIsExpanded(true);
                            lastExpandedToc = childPosition;
                            hasExpandedToc = true;
                        }
                        // The list is rebound because getChildView renders the open state from
                        // lastExpandedToc.
                        notifyDataSetChanged();
                        return true;
                    }
                });
            } else{
                Log.e(LOG_TAG, "Unknown book type encountered " + fileType);
            }

        } else if(wrapper.getStatus() != AssetDetailWrapper.Status.FAILED) {
            // Chapters that are not downloaded, downloading, unzipping or canceled show the name
            // and download controls. The view is cached under "group|child" so a later DOWNLOADING
            // bind can reuse it, while FAILED rows take neither branch and return with only the
            // HTML name set.
            chapterContents.setVisibility(View.VISIBLE);
            toc.setVisibility(View.INVISIBLE);

            TextView name = (TextView) itemView.findViewById(R.id.asset_name);
            // Sets the trimmed raw name on the row's asset_name view.
            name.setText(assetName.trim());
            checkStatus(itemView, wrapper, false);

            String hashKey = Integer.toString(groupPosition) + "|" + Integer.toString(childPosition);
            downloadReferences.put(hashKey,itemView);
        }

        return itemView;
    }


    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Headers get a fresh header TextView with their title, and supporting links get a fresh
     * support item with nothing bound; a null group yields a null view. Book rows follow the same
     * reconcile, reuse and checkStatus steps as chapter rows, keyed by group position alone.
     */
    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        final Object group = getGroup(groupPosition);
        if(group==null)
            return null;

        if(group instanceof SectionHeaderTitle) {
            final SectionHeaderTitle headerTitle = (SectionHeaderTitle) group;

            TextView textView = (TextView) inflater.inflate(R.layout.book_list_header_item, null);
            textView.setText(headerTitle.getHeaderTitle());

            return textView;

        } else if ( group instanceof SupportingLink){
            final SupportingLink item = (SupportingLink) group;

            return inflater.inflate(R.layout.book_list_support_item, null);

        }else{

            View itemView;
            final BookDetailVO bookVO = (BookDetailVO) group;
            AssetDetailWrapper wrapper = bookVO.getParentBook();
            cleanupCancelingDownload(wrapper);
            // The book wrapper loses its progress registration and updating flag only when it is
            // neither DOWNLOADING nor still tracked. This is a narrower test than the chapter
            // path, which also clears downloaded wrappers.
            if(wrapper.getStatus() != AssetDetailWrapper.Status.DOWNLOADING && !isDownloadProgressViewTracked(wrapper)) {
                downloadsInProgress.removeProgressView(wrapper.getDestinationFilename());
                downloadsInProgress.removeWrapperFromUpdatingList(wrapper);
            }

            if(isDownloadProgressViewTracked(wrapper)){
                ((BookDetailVO)group).getParentBook().markDownloading();
                wrapper.markDownloading();
            }

            // Tracked rows and DOWNLOADING rows both reuse a cached view when one exists, keeping
            // the progress bar that DownloadProgress updates.
            if(isDownloadProgressViewTracked(wrapper)) {
                String hashKey = Integer.toString(groupPosition);
                if(downloadReferences.get(hashKey)!=null) {
                    itemView = downloadReferences.get(hashKey);
                    itemView.setVisibility(View.VISIBLE);
                }else{
                    itemView = inflater.inflate(R.layout.book_list_item, null);
                }
            } else if(wrapper.getStatus() == AssetDetailWrapper.Status.DOWNLOADING){
                String hashKey = Integer.toString(groupPosition);
                if(downloadReferences.get(hashKey)!=null) {
                    itemView = downloadReferences.get(hashKey);
                }else{
                    itemView = inflater.inflate(R.layout.book_list_item, null);
                }
            }else{
                itemView = inflater.inflate(R.layout.book_list_item, null);
            }
            ImageView groupIndicator = (ImageView) itemView.findViewById(R.id.group_indicator);
            final ImageView bookCover = (ImageView) itemView.findViewById(R.id.book_cover);
            TextView bookName = (TextView) itemView.findViewById(R.id.asset_name);
            TextView bookEdition = (TextView) itemView.findViewById(R.id.asset_edition_type);
            TextView noBooks = (TextView) itemView.findViewById(R.id.asset_no_books);
            final ImageView statusIcon = (ImageView) itemView.findViewById(R.id.status_icon);
            CircularProgressBar progressBar = (CircularProgressBar) itemView.findViewById(R.id.dl_progress_pie);

            // For an update in progress, registers this row's progress bar under the destination
            // path so the re-download's progress reaches the current view.
            if(downloadsInProgress.isWrapperUpdating(wrapper)){
                String destinationPath = wrapper.getDestinationFilePath();
                downloadsInProgress.addProgressView(destinationPath, progressBar);
            }

            setGroupIndicatorVisibility(groupPosition, groupIndicator, noBooks, bookVO);

            if (isExpanded)
                groupIndicator.setImageResource(R.drawable.ic_action_open);
            else
                groupIndicator.setImageResource(R.drawable.ic_action_closed);

            // A null or empty thumbnail URL shows the default cover; Picasso uses that same
            // default while loading and on error.
            final String coverURL = bookVO.getParentBook().asset.getiAtlasAsset().getAssetThumbnailURL();

            if (coverURL != null && coverURL.length() > 0) {
                Picasso.with(context)
                        .load(coverURL)
                        .placeholder(R.drawable.default_thumbnail_240)
                        .error(R.drawable.default_thumbnail_240)
                        .into(bookCover);
            } else {
                bookCover.setImageResource(R.drawable.default_thumbnail_240);
            }

            bookName.setText(Html.fromHtml(bookVO.getParentBook().asset.getiAtlasAsset().getAssetName()));

            bookEdition.setText(BookFileUtil.getEditionDisplay(rootBook));

            // epubBookCheck takes a list, so the single asset is wrapped in a one-element list and
            // the first result is read. An EPUB with no chapter assets is then treated as a plain
            // book.
            CEPAssetVO assetVO = bookVO.getParentBook().asset;
            List<CEPAssetVO> epubBooks = new ArrayList<CEPAssetVO>();
            epubBooks.add(assetVO);

            List<Boolean> bookSet = BookFileUtil.epubBookCheck(epubBooks);
            boolean isEpubBooks;
            if(bookSet.get(0))
                isEpubBooks = true;
            else
                isEpubBooks = false;

            if(isEpubBooks){
                if(bookVO.getChapterAssets()==null || bookVO.getChapterAssets().size() <= 0){
                    isEpubBooks = false;
                }
            }
            // Download status controls appear only on tablets, for non-EPUB books that Bookbag
            // holds a wrapper for; elsewhere the status icon and progress bar are hidden.
            boolean downloadableGroup = isGroupDownloadable(groupPosition);
            if(!isEpubBooks && DisplayUtil.isTablet(context) && downloadableGroup) {
                boolean parentItem = true;
                checkStatus(itemView, bookVO.getParentBook(), parentItem);
            }else {
                statusIcon.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
            }

            // Only NOT_DOWNLOADED and DOWNLOADING book rows are cached for reuse, under the group
            // position alone.
            if(wrapper.getStatus() == AssetDetailWrapper.Status.NOT_DOWNLOADED || wrapper.getStatus() == AssetDetailWrapper.Status.DOWNLOADING) {
                String hashKey = Integer.toString(groupPosition);
                downloadReferences.put(hashKey, itemView);
            }

            return itemView;
        }
    }

    /**
     * When a group other than the last collapsed one expands, collapses the group with that
     * collapsed position in the most recently bound TOC list, if there is one.
     */
    @Override
    public void onGroupExpanded(int groupPosition) {

        if(lastExpandedGroup != -1){
            if(groupPosition != lastExpandedGroup) {
                if (tocListView != null) {
                    tocListView.collapseGroup(lastExpandedGroup);
                }
            }
        }

        super.onGroupExpanded(groupPosition);
    }

    /**
     * Records the collapsed position for onGroupExpanded.
     */
    @Override
    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);
        lastExpandedGroup = groupPosition;
    }

    /**
     * Returns the book for book groups and null for headers and supporting links; positions past
     * the books give null when there are no links.
     */
    public BookDetailVO getBookDetailOrNull(int groupPosition) {
        Object group = getGroup(groupPosition);
        if (group instanceof BookDetailVO) {
            return (BookDetailVO) group;
        } else {
            return null;
        }
    }

    /**
     * -1 means no TOC is open.
     */
    public int getLastExpandedToc(){
        return lastExpandedToc;
    }

    /**
     * Closes the open TOC and clears the tracking only when its list is recorded; otherwise the
     * state is left as it is. allTocList is created in getChildView, so this expects a child row
     * to have been bound while lastExpandedToc is set.
     */
    public void collapseLastExpandedToc(){
        if(lastExpandedToc!=-1){
            if(!allTocList.isEmpty()) {
                if(allTocList.get(lastExpandedToc)!=null) {
                    allTocList.get(lastExpandedToc).setIsExpanded(false);
                    allTocList.get(lastExpandedToc).collapseGroup(0);
                    lastExpandedToc = -1;
                    hasExpandedToc = false;
                }
            }
        }
    }

    /**
     * Re-opens the TOC recorded at the given child position without changing lastExpandedToc or
     * hasExpandedToc. allTocList must already exist, so a child row must have been bound first.
     */
    public void expandToc(int lastExpandedToc){
        if(allTocList.get(lastExpandedToc)!=null) {
            allTocList.get(lastExpandedToc).setIsExpanded(true);
            allTocList.get(lastExpandedToc).expandGroup(0);
        }
    }

    /**
     * Applies a reported status change to the wrapper this adapter renders; the result of
     * BookDetailController.getChapter is used as an index into bookList, with -1 meaning no match.
     * On phones a book with chapter assets is updated per chapter. On tablets, or when there are
     * no chapters, only the book's own wrapper is updated, and only if its asset ID matches.
     */
    public void updateWrapperWithNewStatus(AssetDetailWrapper wrapper, AssetDetailWrapper.Status newStatus){
        String assetID = wrapper.asset.getiAtlasAsset().getAssetID();
        int groupPosition = BookDetailController.getChapter(bookList, assetID);

        if(groupPosition!=-1) {
            BookDetailVO bookVO = bookList.get(groupPosition);

            boolean isEpubBooks = true;
            if (DisplayUtil.isTablet(context) || !bookVO.hasChapterAssets()) {
                isEpubBooks = false;
            }


            // Is there a chapter with this assetID
            if (isEpubBooks) {
                List<AssetDetailWrapper> childAssets = bookVO.getChapterAssets();
                int size = childAssets.size();
                // Scans the chapters for the first whose asset ID matches, marks it and returns.
                // No match leaves everything unchanged, with no refresh.
                for (int i = 0; i < size; i++) {
                    String chapterAssetID = childAssets.get(i).asset.getiAtlasAsset().getAssetID();

                    if (assetID.equals(chapterAssetID)) {

                        switch (newStatus) {
                            // A downloaded BOOKDAT becomes the open TOC when none is open, so
                            // getChildView expands it on the next bind; the file type is read from
                            // the incoming wrapper.
                            case DOWNLOADED: {
                                bookVO.getChapterAssets().get(i).markDownloaded();
                                if(wrapper.getAssetFileData()!=null) {
                                    if (wrapper.getAssetFileData().getFiletype() == SupportedAssetFileType.BOOKDAT) {
                                        if (lastExpandedToc == -1) {
                                            lastExpandedToc = i;
                                        }
                                    }
                                }
                                break;
                            }
                            case DOWNLOADING:
                                bookVO.getChapterAssets().get(i).markDownloading();
                                break;
                            // NOT_DOWNLOADED drops the progress bar. FAILED and CANCELED also
                            // clear the updating flag, so the row stops rendering as downloading.
                            case NOT_DOWNLOADED:
                                bookVO.getChapterAssets().get(i).markNotDownloaded();
                                downloadsInProgress.removeProgressView(wrapper.getDestinationFilename());
                                break;
                            case FAILED: {
                                bookVO.getChapterAssets().get(i).markFailed();
                                downloadsInProgress.removeProgressView(wrapper.getDestinationFilename());
                                downloadsInProgress.removeWrapperFromUpdatingList(wrapper);
                                break;
                            }
                            // Both unzipping states render as unzipping.
                            case UNZIPPING:
                            case DOWNLOADED_NOT_UNZIPPED:
                                bookVO.getChapterAssets().get(i).markUnzipping();
                                break;
                            case CANCELED: {
                                bookVO.getChapterAssets().get(i).markCancelDownload();
                                downloadsInProgress.removeProgressView(wrapper.getDestinationFilename());
                                downloadsInProgress.removeWrapperFromUpdatingList(wrapper);
                                break;
                            }
                        }

                        notifyDataSetChanged();
                        return;
                    }
                }
            } else {
                if (assetID.equals(bookVO.getParentBook().asset.getiAtlasAsset().getAssetID())) {
                    // A failed status marks the book wrapper failed and drops its progress
                    // tracking.
                    switch (newStatus) {
                        // Mirrors the chapter branch, except that DOWNLOADED also drops the
                        // progress bar registration.
                        case DOWNLOADED:
                            bookVO.getParentBook().markDownloaded();
                            downloadsInProgress.removeProgressView(wrapper.getDestinationFilename());
                            break;
                        case DOWNLOADING:
                            bookVO.getParentBook().markDownloading();
                            break;
                        case NOT_DOWNLOADED:
                            bookVO.getParentBook().markNotDownloaded();
                            downloadsInProgress.removeProgressView(wrapper.getDestinationFilename());
                            break;
                        case FAILED:
                            bookVO.getParentBook().markFailed();
                            downloadsInProgress.removeProgressView(wrapper.getDestinationFilename());
                            downloadsInProgress.removeWrapperFromUpdatingList(wrapper);
                            break;
                        case UNZIPPING:
                        case DOWNLOADED_NOT_UNZIPPED:
                            bookVO.getParentBook().markUnzipping();
                            break;
                        case CANCELED:
                            bookVO.getParentBook().markCancelDownload();
                            downloadsInProgress.removeProgressView(wrapper.getDestinationFilename());
                            downloadsInProgress.removeWrapperFromUpdatingList(wrapper);
                            break;
                    }

                    notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * A wrapper counts as tracked when it is flagged as updating, or when a progress bar
     * registered for its destination filename shows progress above 0. A registered bar still at 0
     * does not count.
     */
    private boolean isDownloadProgressViewTracked(AssetDetailWrapper wrapper) {
        if(downloadsInProgress.isWrapperUpdating(wrapper)){
           return true;
        }

        if(downloadsInProgress.getProgressViewByDestination(wrapper.getDestinationFilename())!=null && downloadsInProgress.getProgressViewByDestination(wrapper.getDestinationFilename()).getProgress()>0){
            return true;
        }

        return false;
    }

    /**
     * Finishes a cancel requested elsewhere: an asset whose ID is in the canceling set is marked
     * not downloaded. If its stored download ID is positive, that ID is dropped along with the
     * entry for it, cast to int, in CEPAssetManager.assetDownloads. The asset then leaves the
     * canceling set, so this runs once per cancel.
     */
    private void cleanupCancelingDownload(AssetDetailWrapper wrapper) {
        if(downloadsInProgress.getCancelingWrappers().contains(wrapper.asset.getiAtlasAsset().getAssetID())){
            wrapper.markNotDownloaded();
            long downloadId = downloadsInProgress.getDownloadId(wrapper.asset.getiAtlasAsset().getAssetID());
            if(downloadId>0) {
                downloadsInProgress.removeDownloadId(wrapper.asset.getiAtlasAsset().getAssetID());
                CEPAssetManager.assetDownloads.remove((int)downloadId);
            }
            downloadsInProgress.removeCancelingWrapper(wrapper);
        }
    }
    /**
     * Gives the same result as getBookDetailOrNull.
     */
    private BookDetailVO getBookParentAtIndex(int index){
        Object group = getGroup(index);
        if(group!=null && group instanceof  BookDetailVO) {
            return (BookDetailVO)group;
        }else{
            return null;
        }
    }

    /**
     * A book group is downloadable when Bookbag returns a wrapper for its parent asset; headers
     * and links never are.
     */
    private boolean isGroupDownloadable(int groupPosition) {
        boolean downloadable = false;
        BookDetailVO bookVO = getBookParentAtIndex(groupPosition);

        if(bookVO!=null) {
            AssetDetailWrapper wrapper = Bookbag.getWrapper(bookVO.getParentBook().asset);
            if(wrapper!=null) {
                downloadable = true;
            }
        }

        return downloadable;
    }

    /**
     * Sets a row's status icon, progress bar, stop-download area and title style from the
     * wrapper's status. The view must contain status_icon, dl_progress_pie, asset_name and
     * rl_download_assignment. isParent marks a book row, and title styling applies only to chapter
     * rows.
     */
    private void checkStatus(final View view, final AssetDetailWrapper wrapper, boolean isParent) {
        final ImageView statusIcon = (ImageView) view.findViewById(R.id.status_icon);
        CircularProgressBar progressBar = (CircularProgressBar) view.findViewById(R.id.dl_progress_pie);
        TextView bookName = (TextView) view.findViewById(R.id.asset_name);
        ViewGroup rl_download_assignment = (ViewGroup) view.findViewById(R.id.rl_download_assignment);

        switch(wrapper.getStatus()){
            case DOWNLOADING: {
                // show the progress bar
                // show and enable the stop download button
                // register the progress bar for updates
                if(!isParent) {
                    setBookTitleNotDownloaded(bookName, isParent);
                    statusIcon.setVisibility(View.INVISIBLE);
                    setProgressLayoutVisibleForDevice(view);
                }else {
                    setBookTitleNotDownloaded(bookName, isParent);
                    statusIcon.setVisibility(View.INVISIBLE);
                    setProgressLayoutVisibleForDevice(view);
                }
                // Tapping the stop-download area passes this wrapper to the listener's
                // onCancelDownload. The progress bar is registered under the destination file path
                // so DownloadProgress can update it.
                final String dest = wrapper.getDestinationFilePath();
                rl_download_assignment.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(listener!=null) {
                            listener.onCancelDownload(wrapper);
                        }
                    }
                });
                downloadsInProgress.addProgressView(dest, progressBar);
                break;
            }
            case CANCELED: {
                // hide the progress bar
                // show the status icon

                if(!isParent) {
                    setBookTitleNotDownloaded(bookName, isParent);
                    statusIcon.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                }else {
                    setBookTitleNotDownloaded(bookName, isParent);
                    statusIcon.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                }

                break;
            }
            case FAILED:{
                // hide the progress bar
                // show the alert icon

                statusIcon.setVisibility(View.VISIBLE);
                // FAILED leaves the title style and the stop-download area as they were.
                progressBar.setVisibility(View.INVISIBLE);

                break;
            }
            case DOWNLOADED:{
                // hide the progress bar
                // hide the stop download button
                // hide the alert icon

                if(!isParent) {
                    statusIcon.setVisibility(View.INVISIBLE);
                    rl_download_assignment.setVisibility(View.INVISIBLE);
                    // Downloaded chapter titles get the black style. Below API 23 (M) the
                    // Context-taking setTextAppearance overload is used, and from M on the
                    // one-argument form.
                    if (!isParent) {
                        //Small textView
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                            bookName.setTextAppearance(context, R.style.SubHead2Black);
                        } else {
                            bookName.setTextAppearance(R.style.SubHead2Black);
                        }
                    }
                } else {
                    if (!isParent) {
                        //Small textView
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                            bookName.setTextAppearance(context, R.style.SubHead2Black);
                        } else {
                            bookName.setTextAppearance(R.style.SubHead2Black);
                        }
                    }
                    statusIcon.setVisibility(View.INVISIBLE);
                    rl_download_assignment.setVisibility(View.INVISIBLE);
                }

                break;
            }
            case UNZIPPING:{
                // show the progress bar as full
                // hide the alert icon
                if(!isParent) {
                    statusIcon.setVisibility(View.INVISIBLE);
                    // Here the container itself is passed, so the pie and stop button are looked
                    // up inside it. The pie is filled to 100 while unzipping runs.
                    setProgressLayoutVisibleForDevice(rl_download_assignment);
                    progressBar.setProgress(100.0f);
                }else {
                    statusIcon.setVisibility(View.INVISIBLE);
                    setProgressLayoutVisibleForDevice(rl_download_assignment);
                    progressBar.setProgress(100.0f);
                }
                break;
            }

            case NOT_DOWNLOADED:{
                // hide the progress bar
                // show the status icon
                if(!isParent) {
                    setBookTitleNotDownloaded(bookName, isParent);
                    statusIcon.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                }else {
                    setBookTitleNotDownloaded(bookName, isParent);
                    statusIcon.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                }

                break;
            }

            // Statuses without a case, such as DOWNLOADED_NOT_UNZIPPED, hide both the icon and the
            // progress bar.
            default: {
                statusIcon.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
            }

        }
    }

    /**
     * Makes the progress pie, the stop-download image and the given view visible; the view must
     * contain both child IDs.
     */
    private void setProgressLayoutVisibleForDevice(View view) {
        View circularProgressBar = view.findViewById(R.id.dl_progress_pie);
        View imgStopDownload = view.findViewById(R.id.img_stop_download);
        circularProgressBar.setVisibility(View.VISIBLE);
        imgStopDownload.setVisibility(View.VISIBLE);
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Book titles keep their style, while chapter titles turn grey using the overload that suits
     * the API level.
     */
    private void setBookTitleNotDownloaded(TextView textView, boolean isParent) {
        if(!isParent) {
            // Small textView
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                textView.setTextAppearance(context, R.style.SubHead2Grey);
            } else {
                textView.setTextAppearance(R.style.SubHead2Grey);
            }
        }
    }

    /**
     * Sets the ExpandableListView group indicator to be visible or invisible(chevron) based on the local availability of contents.
     *
     * @param groupPosition
     * @param groupIndicator
     * @param noBooks
     * @param bookVO
     */
    private void setGroupIndicatorVisibility(int groupPosition, ImageView groupIndicator, TextView noBooks, BookDetailVO bookVO) {
        boolean isDownloadable = isGroupDownloadable(groupPosition);
        // On phones the chevron depends only on whether the chapter list exists. On tablets it is
        // always hidden, and the no-books text shows when Bookbag holds no wrapper for the book.
        if(!DisplayUtil.isTablet(context)) {
            if (bookVO.getChapterAssets()==null) {
                groupIndicator.setVisibility(View.INVISIBLE);
                 noBooks.setVisibility(View.VISIBLE);
            } else {
                groupIndicator.setVisibility(View.VISIBLE);
            }
        } else {
            if(!isDownloadable) {
                noBooks.setVisibility(View.VISIBLE);
            }

            groupIndicator.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * A null list is ignored and keeps the current links. Otherwise the links are replaced by a
     * copy and the list is refreshed, which changes the group count.
     */
    public void setSupportLink(List<SupportingLink> list) {
        if ( list != null ) {
            supportingLinks.clear();
            supportingLinks.addAll(list);
            notifyDataSetChanged();
        }
    }
}
