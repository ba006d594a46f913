/*
 * Bundles what is needed to open one EPUB chapter: the parsed book, the target TOC entry, the
 * unzip folder, the course and its chapter list. It derives a file URL for the target and
 * per-resource UGC ids from these values. A static stack holding at most one entry lets one such
 * object be handed between components.
 */
package com.landeto.cedmobile.view.activity.epub;

import com.landeto.cedmobile.model.mob.AssetDetailWrapper;
import com.landeto.cedmobile.model.mob.CEPBookVO;

import java.io.File;
import java.util.List;
import java.util.Stack;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.TOCReference;

import org.apache.commons.io.FilenameUtils;

public class LargeTransactionArgs {
	
	public final Book bookToOpen;
	public final TOCReference destination;
	public final File unzipRoot;
	public final CEPBookVO course;
	public final List<AssetDetailWrapper> chapters;
	public final int chapterIndex;
	/**
	 * Shared across the whole process; push clears it first so it never holds more than one entry,
	 * and pop empties it.
	 */
	private static Stack<LargeTransactionArgs> tempTransactionArgs = new Stack<LargeTransactionArgs>();
	
	public LargeTransactionArgs(List<AssetDetailWrapper> chapters, Book bookToOpen, TOCReference destination, File unzipRoot, CEPBookVO cepBookVO, int index) {
		this.bookToOpen = bookToOpen;
		this.destination = destination;
		this.unzipRoot = unzipRoot;
		this.course = cepBookVO;
		this.chapterIndex = index;
		this.chapters = chapters;
	}
	
	public String destinationForBook() {
		return "file://" + unzipRoot.getAbsolutePath() + File.separator + FilenameUtils.getFullPath(bookToOpen.getOpfResource().getHref()) 
				+ destination.getCompleteHref();
	}
	
	/**
	 * Concatenates book id, edition type and the id of the asset at chapterIndex in the course's
	 * asset list, then appends "_" and resourceId, e.g. B1, E, A7 and 3 give B1EA7_3. chapterIndex
	 * must be within that asset list.
	 */
	public String generateUgcUniqueId(int resourceId) {
		
		String ugcUniqueId = course.getiAtlasBook().getBookID()
				 + course.getiAtlasBook().getBookEditionType()
				 + course.getiAtlasBook().getBookAssets().get(chapterIndex).getAssetID();
				 
		ugcUniqueId += "_" + resourceId;
		return ugcUniqueId;
	}
	
	public static void pushTempTransactionArgs(LargeTransactionArgs largeTransactionArgs) {
		tempTransactionArgs.clear();
		tempTransactionArgs.push(largeTransactionArgs);
	}
	
	public static LargeTransactionArgs popTempLargeTransactionArgs() {
		// Returns null when nothing was pushed or the entry was already popped.
		return tempTransactionArgs.size() > 0 ? tempTransactionArgs.pop() : null;
	}
}
