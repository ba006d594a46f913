/*
 * Drives the search results list from one mixed list in which String entries are chapter headers
 * and SearchItem entries are hits. getItemViewType picks the row kind from the entry's type,
 * getView inflates or reuses the matching layout through a view holder, and the build methods fill
 * it in. Clicking a hit navigates by its CFI and, on success, finishes the activity with
 * RESULT_OK; for chapters not yet downloaded, dialogs offer to fetch them through expandEpub.
 * Click handlers cast the context to BaseSDKActivity or SearchActivity, so the context must be
 * such an activity.
 */
package com.landeto.ePubReader.android.search.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.example.readerlib.R;
import com.landeto.ePubReader.android.base.BaseSDKActivity;
import com.landeto.ePubReader.android.internal.EpubNavigationHelper;
import com.landeto.ePubReader.android.internal.NavigationStatus;
import com.landeto.ePubReader.android.internal.ReaderCore;
import com.landeto.ePubReader.android.models.CFI;
import com.landeto.ePubReader.android.models.DataSourceContainer;
import com.landeto.ePubReader.android.models.SearchItem;
import com.landeto.ePubReader.android.models.TransactionState;
import com.landeto.ePubReader.android.search.viewControllers.SearchActivity;

import java.util.List;

/**
 * @description: Adapter to hold data for list view on search view page. Different views of header and content are supported.
 */
public class SearchResultsAdapter extends BaseAdapter {

	public enum SearchResultItemType {
		ITEM_REGULAR,ITEM_HEADER
	}

	private static final String SEARCH_URL_PARAM_TERM = "searchTerm=";

	private static final String SEARCH_URL_PARAM_OCCURENCE = "searchOccurrence=";

	private static final String TAG = SearchResultsAdapter.class.getSimpleName();


	/**
	 * data to update listview
	 */
	private List<Object> data;
	/**
	 * reference to context
	 */
	private Context context;
	/**
	 * inflater used to create views dynamically
	 */
	private LayoutInflater inflater;
	
	/*
	 * constructor to initiate
	 */
	public SearchResultsAdapter(List<Object> data, Context contextParam) {
		this.data = data;
		this.context = contextParam;
		// The inflater comes from the application context held by ReaderCore, not from the passed
		// context; the passed context is kept for colours, strings and dialogs.
		this.inflater = (LayoutInflater) ReaderCore.getInstance().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public int getCount() {
		return data.size();
	}
	public Object getItem(int position) {
		return data.get(position);
	}
	public long getItemId(int position) {
		return position;
	}
	
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The type decides both which layout is inflated and which holder fields are set: a header
		// holder has no hit text field, and a hit holder has no header fields.
		final int type = getItemViewType(position);
		final Object listItem = data.get(position);
		// At most one of these is non-null.
		final SearchItem searchItem = listItem instanceof SearchItem ? (SearchItem) listItem : null;
		final String searchHeaderLabel = listItem instanceof  String ? (String) listItem : null;

		SearchViewHolder holder;
	    // A recycled view can be reused without checking its kind because getViewTypeCount reports
	    // two types, so the list only hands back a view inflated for the same type.
	    if (convertView == null) {
			holder = new SearchViewHolder();
			if(type == SearchResultItemType.ITEM_REGULAR.ordinal()){
				convertView = inflater.inflate(R.layout.search_result_item_view, parent, false);
				holder.searchViewItemText = (TextView)convertView.findViewById(R.id.search_result_item_view);
			}
			else if(type == SearchResultItemType.ITEM_HEADER.ordinal()){
				convertView = inflater.inflate(R.layout.search_result_items_header, parent, false);
				holder.searchViewItemLabel = (TextView)convertView.findViewById(R.id.search_result_item_header_view);
				holder.downloadIcon = (ImageView)convertView.findViewById(R.id.download_icon);
				holder.headerViewContainer = (LinearLayout)convertView.findViewById(R.id.search_result_item_header_view_container);
			}
	        convertView.setTag(holder);
	    }
	    else {
	        holder = (SearchViewHolder) convertView.getTag();
	    }

		if(type == SearchResultItemType.ITEM_REGULAR.ordinal()){
			buildSearchItemView(searchItem,holder.searchViewItemText,position);
		}
		else if(type == SearchResultItemType.ITEM_HEADER.ordinal()){
			buildSearchItemHeaderView(holder,searchHeaderLabel);
		}

		return convertView;
	}
	/**
	 * builds search item view dynamically, highlighting the search term
	 * @param searchItem for which view is to be rendered
	 * @param searchItemTextView text view of launched search view
	 */
	private void buildSearchItemView(final SearchItem searchItem, TextView searchItemTextView,int position){
		// Rows whose term is empty get no text and no listener set here.
		if(!TextUtils.isEmpty(searchItem.getTerm())){
			StringBuilder stringBuilder = new StringBuilder();
			if(!TextUtils.isEmpty(searchItem.getPrefix())){
				stringBuilder.append(searchItem.getPrefix());
			}
			stringBuilder.append(searchItem.getTerm());
			if(!TextUtils.isEmpty(searchItem.getPostfix())){
				stringBuilder.append(searchItem.getPostfix());
			}
			// The highlight covers the first occurrence of the term in the joined text; for prefix
			// "the ", term "cat" and postfix " sat", the text is "the cat sat" and the span runs
			// from 4 to 7.
			int startIndex = stringBuilder.toString().indexOf(searchItem.getTerm());
			int endIndex = stringBuilder.toString().indexOf(searchItem.getTerm()) + searchItem.getTerm().length();
			final Spannable itemDisplayText = new SpannableString(stringBuilder.toString());
			// SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge out of the highlight;
			// the background and white foreground spans share one range.
			itemDisplayText.setSpan(new BackgroundColorSpan(ContextCompat.getColor(context,R.color.ACS_DarkBlue)), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			itemDisplayText.setSpan(new ForegroundColorSpan(Color.WHITE), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			searchItemTextView.setText(itemDisplayText);
			// A new listener is attached on every bind, so a recycled row carries the item and
			// position it now shows.
			searchItemTextView.setOnClickListener(new SearchItemClickListener(searchItem,position));
		}
	}

	/**
	 * build chapter name headers for the results list
	 * @param holder view holder of the header row
	 * @param searchHeaderChapter chapter title shown in the header
	 */
	private void buildSearchItemHeaderView(final SearchViewHolder holder, String searchHeaderChapter){
		holder.searchViewItemLabel.setText(searchHeaderChapter);
		// The header text is the lookup key for the chapter's data source in the current book.
		final DataSourceContainer dataSource = ReaderCore.getInstance().getBook().filterByChapterTitle(searchHeaderChapter);
		// Only a source that is found and not COMPLETE gets the darker background and the download
		// icon; a missing source falls to the else branch, just like a completed one.
		if(dataSource != null && !(dataSource.getTransactionState() == TransactionState.COMPLETE)){
			holder.headerViewContainer.setBackgroundColor(ContextCompat.getColor(context,R.color.ACS_DarkGrey));
			holder.downloadIcon.setVisibility(View.VISIBLE);
		}
		else{
			// INVISIBLE keeps the icon's space in the layout.
			holder.downloadIcon.setVisibility(View.INVISIBLE);
			holder.headerViewContainer.setBackgroundColor(ContextCompat.getColor(context,R.color.ReaderSecondaryColor));
		}
		// The listener is set on every header, including those whose icon is hidden.
		holder.downloadIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				//launch download chapter dialogue
				final BaseSDKActivity baseSDKActivity = ((BaseSDKActivity) SearchResultsAdapter.this.context );
				android.content.DialogInterface.OnClickListener yesClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dataSource.expandEpub();
					}
				};
				android.content.DialogInterface.OnClickListener noClickListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				};
				// The message is the body string, a space, the data source title and a full stop.
				baseSDKActivity.showAlertWithDualBtns(context.getString(R.string.alert_download_chapter_body) + " " + dataSource.getDataSrcTitle() + "."
						, context.getString(R.string.alert_ok), yesClickListener, context.getString(R.string.alert_cancel), noClickListener);
			}
		});


	}
	@Override
	public int getViewTypeCount() 
	{
		// Two, one per enum constant; the list uses this count to keep separate recycling pools.
		return SearchResultItemType.values().length;
	}
	
	@Override
	public int getItemViewType(int position)
	{
		Object listItem = data.get(position);
		if(listItem instanceof SearchItem){
			return SearchResultItemType.ITEM_REGULAR.ordinal();
		}
		else{
			// Anything that is not a SearchItem, not only a String, is treated as a header.
			return SearchResultItemType.ITEM_HEADER.ordinal();
		}
	}

	/**
	 * getter method for property : search result items
	 */
	public List<Object> getData() {
		return data;
	}
	/**
	 * setter method for property : list of book  chapter header / file names and search item
	 */
	public void setData(List<Object> data) {
		this.data = data;
	}

	/**
	 * searches through list of objects and returns file name to which the search action if being performed is related to.
	 * @return file name / chapter title for the search result that had been clicked
	 */
	private String getPreviousSearchLabel(int positionParam){
		int pos = positionParam;
		String previousSearchLabel = "";
		Object object;

		// Walks backwards from the clicked row, itself included, and stops at the first non-empty
		// String; if none is found down to index 0, the result is empty. For ["Ch1", hit, hit] and
		// position 2, it checks 2 and 1, then returns "Ch1" from 0.
		while(pos >= 0){
			object = data.get(pos);
			if(object instanceof String){
				previousSearchLabel = (String) object;
			}
			if(!TextUtils.isEmpty(previousSearchLabel)){
				break;
			}
			pos--;
		}
		return previousSearchLabel;
	}

	/*
	 * view holder for list rows
	 */
	class SearchViewHolder{
		/**
		 * Set only for hit rows.
		 */
		private TextView searchViewItemText;
		/**
		 * Set only for header rows.
		 */
		private TextView searchViewItemLabel;
		private ImageView downloadIcon;
		private LinearLayout headerViewContainer;
	}

	class SearchItemClickListener implements View.OnClickListener{

		private SearchItem searchItem;

		private int position;

		/**
		 * Filled only when a click finds the chapter unavailable, with the header found above this
		 * row's position.
		 */
		private String searchLabel;

		public SearchItemClickListener(SearchItem searchItem, int position) {
			this.searchItem = searchItem;
			this.position = position;
		}

		public SearchItem getSearchItem() {
			return searchItem;
		}

		public void setSearchItem(SearchItem searchItem) {
			this.searchItem = searchItem;
		}

		@Override
		public void onClick(View view) {
			final Context ctx = context;
			final SearchActivity searchActivity = (SearchActivity) ctx;
			CFI cfi = new CFI(searchItem.getCfiRef(), null, searchItem);
			// setCFI reports one status: downloading shows a notice, unavailable offers a
			// download, success closes the search, and any other status does nothing.
			final NavigationStatus navigationStatus = EpubNavigationHelper.setCFI(cfi);
			if(navigationStatus == NavigationStatus.FAILURE_DATA_SOURCE_DOWNLOADING){
				//display message showing that download is in progress
				searchActivity.showAlertWithSingleBtn(searchActivity.getString(R.string.alert_chapter_download_in_progress),searchActivity.getString(R.string.downloading));
			}
			else if(navigationStatus == NavigationStatus.FAILURE_DATA_SOURCE_UNAVAILABLE){
				//display dialog asking if user wants to download
				/*
				 * walk back through the list to the nearest chapter header,
				 * look up its data source container in the book and offer to download it.
				 */
			 	searchLabel= getPreviousSearchLabel(position);
				// The header label nearest above the hit names the chapter whose data source is
				// looked up.
				final DataSourceContainer dataSource = ReaderCore.getInstance().getBook().filterByChapterTitle(searchLabel);
				// With no header above, or no matching source, a short toast replaces the dialog.
				if(TextUtils.isEmpty(searchLabel) || dataSource == null){
					Toast.makeText(ctx,ctx.getString(R.string.alert_chapter_not_available),Toast.LENGTH_SHORT).show();
				}
				else{
					//launch download chapter dialogue
					android.content.DialogInterface.OnClickListener yesClickListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							// Confirming starts the chapter fetch through the data source;
							// cancelling only dismisses the dialog.
							dataSource.expandEpub();
						}
					};
					android.content.DialogInterface.OnClickListener noClickListener = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					};
					searchActivity.showAlertWithDualBtns(ctx.getString(R.string.alert_chapter_not_download_yet), ctx.getString(R.string.alert_ok), yesClickListener, ctx.getString(R.string.alert_cancel), noClickListener);
				}
			}
			else if(navigationStatus == NavigationStatus.SUCCESS){
				Intent resultIntent = new Intent();
				// The result intent carries no extras; only RESULT_OK reaches the caller.
				searchActivity.setResult(Activity.RESULT_OK,resultIntent);
				searchActivity.finish();
			}
		}
	}
	
}
