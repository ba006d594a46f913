/*
 * Shows one asset as a single expandable group whose children are the entries of its book's table
 * of contents, flattened depth-first and indented by nesting level. getChildrenCount loads the
 * book and rebuilds the shared toc and tocIndent. getChild and getChildView then read those fields
 * by child index, so they rely on that rebuild having run for the current book. Tapping a child
 * sends an "INTENT_ASSET_LAUNCH" broadcast carrying the asset, the chapter index given at
 * construction and the chosen TOC reference.
 */
package com.landeto.cedmobile.view.adapter.bookdetail;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landeto.cedmobile.R;
import com.landeto.cedmobile.controller.util.DisplayUtil;
import com.landeto.cedmobile.model.mob.AssetDetailWrapper;
import com.landeto.cedmobile.model.mob.AssetFileData;
import com.landeto.cedmobile.model.mob.SupportedAssetFileType;
import com.landeto.clo.exception.DataImportException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.TOCReference;
import nl.siegmann.epublib.domain.TableOfContents;

public class ExpandableBookDetailAdapter extends BaseExpandableListAdapter {
	private static final String LOG_TAG = ExpandableBookDetailAdapter.class.getSimpleName();
	protected final Resources resources;
	protected final LayoutInflater inflater;
	protected final Activity context;

	protected List<AssetDetailWrapper> bookList; 

	/**
	 * Holds views keyed by group index as a decimal string, such as "0". getGroupView reuses one
	 * of these while that group is downloading.
	 */
	private HashMap<String, View> downloadReferences;
	private TableOfContents toc;
	/**
	 * Parallel to toc's reference list: entry i is the nesting depth of reference i, with 1 for
	 * top-level entries.
	 */
	private List<Integer> tocIndent;
	/**
	 * Indent per nesting level, in dp, before conversion to pixels.
	 */
	private static final int INDENT_WIDTH = 20;
    /**
     * Not used for layout; it is passed through as EXTRA_GROUP_INDEX in the launch broadcast.
     */
    private int bookChapter;


	public ExpandableBookDetailAdapter(Activity context, 
			AssetDetailWrapper asset, int bookChapter) {
		downloadReferences = new HashMap<String, View>();
		this.tocIndent = new ArrayList<Integer> ();
		this.context = context;
		this.bookChapter = bookChapter;

		// The list always holds exactly the one asset given here, so the group count is 1.
		bookList = new ArrayList<AssetDetailWrapper>();
		bookList.add(asset);

		resources = context.getResources();
		inflater = context.getLayoutInflater();
	}

	@Override
	public int getGroupCount() {
		return bookList.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		AssetDetailWrapper wrapper;
		View view;

		if (convertView == null) {
			view = null;
		} else {
			view = convertView;
		}

		wrapper = bookList.get(groupPosition);
		// While downloading, the view stored for this group index is reused if present; otherwise
		// a recycled view is used as is, or a fresh one is inflated.
		if(wrapper.getStatus() == AssetDetailWrapper.Status.DOWNLOADING){
			String groupKey = Integer.toString(groupPosition);
			if (downloadReferences.get(groupKey) != null) {
				view = downloadReferences.get(groupKey);
			} else if (view == null) {
				view = inflater.inflate(R.layout.toc_list_item, null);
			}
		}
		else{
			// Outside of downloading, a fresh row is inflated each time and convertView is
			// ignored.
			view = inflater.inflate(R.layout.toc_list_item, null);
		}

		TextView textView = (TextView) view.findViewById(R.id.asset_name);

		textView.setText(Html.fromHtml(wrapper.asset.getiAtlasAsset().getAssetName()));
		// The content description prefixes the name with the collapse string when expanded and the
		// expand string when collapsed.
		if(isExpanded){
			textView.setContentDescription(resources.getString(R.string.accessibility_collapse) + " " + Html.fromHtml(wrapper.asset.getiAtlasAsset().getAssetName()));
		}
		else{
			textView.setContentDescription(resources.getString(R.string.accessibility_expand) + " " + Html.fromHtml(wrapper.asset.getiAtlasAsset().getAssetName()));
		}
		return view;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		Book book = null;
		AssetDetailWrapper wrapper = null;
		AssetFileData assetFileData;
		List<TOCReference> reference = new ArrayList<TOCReference>();

		wrapper = bookList.get(groupPosition);
		assetFileData = wrapper.getAssetFileData();

		// Only BOOKDAT files produce children. Null file data or any other file type gives 0 and
		// leaves toc as it was.
		if(assetFileData != null) {
			if(SupportedAssetFileType.BOOKDAT == assetFileData.getFiletype()) {
				try {
					book = assetFileData.getBook();
				} catch (DataImportException e) {
					e.printStackTrace();
					// A book that fails to import shows no children rather than failing the list.
					return 0;
				}
                
				// Reset first because flattening appends, so a second call would otherwise double
				// the indents.
				tocIndent = new ArrayList<Integer>();
                // If getBook threw, the count already returned zero above.
                List<TOCReference> bookTOC = book.getTableOfContents().getTocReferences();
                // For a TOC of chapter A with sections A1 and A2, then chapter B, the flattened
                // order is A, A1, A2, B with indents 1, 2, 2, 1.
                int indentCount = 1;
				toc = getNestedTOCReferenceList(new TableOfContents(), bookTOC, indentCount);
				reference = this.toc.getTocReferences();
			}
		}

		return reference.size();
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		String tocTitle = getChild(groupPosition, childPosition).getTitle();
		final int selectedChild = childPosition;
        final int selectedGroup = groupPosition;
		final View view;

		if (convertView == null) {
			view = inflater.inflate(R.layout.toc_list_item, null);
		}else{
			view = convertView;
		}

		TextView textView = (TextView) view.findViewById(R.id.asset_name);
		// The left margin is depth × 20 dp, so a depth-2 entry is inset 40 dp, converted to pixels
		// by dp2px.
		int size = (int) DisplayUtil.dp2px(context, tocIndent.get(childPosition) * INDENT_WIDTH);
		// New params on every bind, so a recycled row never keeps another row's margin.
		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);

		layout.setMargins(size, 0, 0, 0);
		textView.setLayoutParams(layout);
		textView.setText(tocTitle.trim());
		
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent("INTENT_ASSET_LAUNCH");
			    intent.putExtra("com.landeto.cedmobile.controller.bookdetail.BookDownloadEventReceiver.EXTRA_ASSET_ID", bookList.get(selectedGroup).asset);
			    intent.putExtra("EXTRA_GROUP_INDEX", bookChapter);
			    // The cast selects the Serializable overload of putExtra. toc is read at tap time,
			    // so the index refers to the most recently built list.
			    intent.putExtra("EXTRA_TOC_REF", (Serializable)toc.getTocReferences().get(selectedChild));
			    context.sendBroadcast(intent);
			}
		});

		return view;
	}


	@Override
	public TOCReference getChild(int groupPosition, int childPosition) {
		// groupPosition is ignored because there is only one group.
		return this.toc.getTocReferences().get(childPosition);
	}

	@Override
	public AssetDetailWrapper getGroup(int groupPosition) {
		return bookList.get(groupPosition);
	}

	/*
	 * Flattens the nested TOC references depth-first, recording each entry's indent level.
	 */
	private TableOfContents getNestedTOCReferenceList(TableOfContents tableOfContents, List<TOCReference> bookTOC, int indentCount) {
		 // Reuses the book's own reference objects and trims their titles in place. Each reference
		 // is added before its children, keeping toc and tocIndent index-aligned. The same
		 // TableOfContents is passed down and returned at every level.
		 for(TOCReference tocReference: bookTOC){
		     String tocTitle = tocReference.getTitle().trim();
		     tocReference.setTitle(tocTitle);
		     tocIndent.add(indentCount);
		     tableOfContents.addTOCReference(tocReference);
            if (tocReference.getChildren().size() > 0) {
                tableOfContents = getNestedTOCReferenceList(tableOfContents, tocReference.getChildren(), indentCount+1);
            }
		 }
		return tableOfContents;
	}
}
