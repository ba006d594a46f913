/*
 * Opens the chapter a reader link points to. chapterLinkReceived picks the chapter wrapper by its
 * 1-based link index, marks it downloaded and removes it from download-progress tracking, then
 * calls showChapter. showChapter matches the href to a spine entry of the book and turns it into a
 * TOC reference. It hands that to the reader activity, or else loads its destination in the data
 * source's web view. If the wrapper or its file data is missing, it only logs and shows a failure
 * toast.
 */
package com.landeto.cedmobile.view.activity.epub.module.chapterlink;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.landeto.cedmobile.R;
import com.landeto.cedmobile.controller.bookdetail.DownloadProgress;
import com.landeto.cedmobile.model.mob.AssetDetailWrapper;
import com.landeto.cedmobile.view.activity.BookNavUtil;
import com.landeto.cedmobile.view.activity.epub.EpubReaderActivity;
import com.landeto.cedmobile.view.activity.epub.LargeTransactionArgs;
import com.landeto.clo.exception.DataImportException;
import com.landeto.clo.exception.TOCReferenceNotFoundException;
import com.landeto.clo.player.api.module.EPubModuleDataSource;

import java.io.File;
import java.util.List;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.SpineReference;
import nl.siegmann.epublib.domain.TOCReference;

public abstract class MHEChapterLinkListener implements IChapterLinkListener {

	private static final String LOG_TAG = "MHEChapterLinkListener";
	
	private Activity activity;
	private List<AssetDetailWrapper> allChapters;
	
	public MHEChapterLinkListener(Activity activity, List<AssetDetailWrapper> chapters) {
		setActivity(activity);
		this.allChapters = chapters;
	}
	
	public void chapterLinkReceived(int linkIndex, String href, final EPubModuleDataSource dataSource) {
		// A linkIndex of 1 reads element 0; an index of 0 or one past the list size throws.
		AssetDetailWrapper wrapper = allChapters.get(linkIndex - 1); // the chapter link index is normalized to start with 1 for consumption by the JavaScript
		if (wrapper != null && wrapper.getAssetFileData() != null) {
			wrapper.markDownloaded();
			DownloadProgress.getInstance().removeWrapperFromUpdatingList(wrapper);
			showChapter(wrapper, href, dataSource);
		} else {
			Log.e(LOG_TAG, "null wrapper or assetFileData encountered");
			
			// The toast is posted to the looper of the calling thread rather than shown inline.
			new Handler().post(new Runnable() {
				
				@Override
				public void run() {
				    Toast.makeText (getActivity(), getActivity().getResources().getString(R.string.bb_fail), Toast.LENGTH_LONG).show();
				}
			});
			
		}
	}
	
	private void showChapter(AssetDetailWrapper wrapper, String href, final EPubModuleDataSource dataSource) {
		try {
			
			final Book book = wrapper.getAssetFileData().getBook();
			
			Uri uri = Uri.parse(href);
			
			SpineReference spineReference = null;
			
			// Counts segments other than "..", so "../Text/ch1.xhtml" gives 2; that count is how
			// many trailing segments must agree in the fallback match below.
			int pathSegmentsNum = 0;
			for (String segment : uri.getPathSegments()) {
				
				if (!segment.equals("..")) {
					pathSegmentsNum++;
				}
				
			}
			
			for (SpineReference curently : book.getSpine().getSpineReferences()) {
				
				// The first spine entry whose href is a substring of the link wins; otherwise an
				// entry matches when its last pathSegmentsNum segments equal the link path's.
				if (href.contains(curently.getResource().getHref()) || stringsSharePathComponents(Uri.parse(href).getPath(), curently.getResource().getHref(), pathSegmentsNum)) {
					spineReference = curently;
					break;
				}
			}
			
			// A link that matches no spine entry is dropped without any message.
			if (spineReference == null) { return; }
			
			try {
				TOCReference tocReference = new BookNavUtil(getActivity(), book).convert(spineReference);
				// grab the fragment identifier if we have one
				if (href.contains("#")) {
					// Keeps everything after the first '#', so "ch1.xhtml#s2" sets fragment "s2".
					tocReference.setFragmentId(href.substring(href.indexOf("#") + 1));
				}
				
				final LargeTransactionArgs transactionArgs = 
						new LargeTransactionArgs(allChapters, wrapper.getAssetFileData().getBook(), tocReference, 
								new File(wrapper.getAssetDir() + "/" + wrapper.asset.getiAtlasAsset().getAssetID() + "_exploded"),
										getCurrentCourse(), getChapterIndex(wrapper));
				
				if (getActivity() instanceof EpubReaderActivity) {
					((EpubReaderActivity) getActivity()).addEpubReaderFragment(transactionArgs);
				} else { // not inside the reader activity, load the link HTML directly
					// The load is posted to the web view so it runs on that view's thread.
					dataSource.getWebView().post(new Runnable() {
						
						@Override
						public void run() {
							dataSource.getWebView().loadUrl(transactionArgs.destinationForBook());
						}
					});
				}
				
			} catch (TOCReferenceNotFoundException e) {
				// Checked lookup failures are rethrown unchecked, so callers see a
				// RuntimeException.
				throw new RuntimeException (e);
			}
		} catch (DataImportException ex) {
			throw new RuntimeException (ex);
		}
		
	}

	/**
	 * Returns the first position whose asset ID equals the wrapper's; when none matches it returns
	 * 0, the same as a match at the first chapter.
	 */
	private int getChapterIndex(AssetDetailWrapper wrapper) {
		int index = 0;
		for (int i = 0; i < allChapters.size(); i++) {
			if (allChapters.get(i).asset.getiAtlasAsset().getAssetID().equals(wrapper.asset.getiAtlasAsset().getAssetID())) {
				index = i;
				break;
			}
		}
		return index;
	}
	
	/**
	 * Compares segments from the end backwards. With n=2, "OEBPS/Text/ch1.xhtml" against
	 * "Text/ch1.xhtml" matches "ch1.xhtml", then "Text", and returns true. A shorter list with
	 * fewer than n segments, or n of 0, yields false.
	 */
	private boolean stringsSharePathComponents(String uriPath, String href, int moreThanNElementsShouldMatchToBeTrue) {
		Uri uri1 = Uri.parse(uriPath);
		Uri uri2 = Uri.parse(href);
		
		List<String> list1 = uri1.getPathSegments();
		List<String> list2 = uri2.getPathSegments();
		
		List<String> smaller;
		List<String> bigger;
		
		if (list1.size() <= list2.size()) {
			smaller = list1;
			bigger = list2;
		} else {
			smaller = list2;
			bigger = list1;
		}
		
		if (smaller.size() >= moreThanNElementsShouldMatchToBeTrue) {
			
			int i = 1;
			
			while (i <= smaller.size()) {
				
				if (!smaller.get(smaller.size() - i).equals(bigger.get(bigger.size() - i))) {
					return false;
				}
				
				if (i == moreThanNElementsShouldMatchToBeTrue) { return true; }
				
				i++;
			}
		}
		return false;
	}

	private Activity getActivity() {
		return activity;
	}

	private void setActivity(Activity c) {
		this.activity = c;
	}
}
