/*
 * Singleton stack of SeekBarEntry positions saved before seek-bar moves, so the newest can be
 * popped to go back. Each add skips an entry the stack already contains, as judged by equals, and
 * then posts a SeekBarEntryAddedEvt to the bus. Push, pop and peek all go through the single
 * instance's stack.
 */
package com.landeto.ePubReader.android.viewRenderer.utils;

import com.landeto.ePubReader.android.events.SeekBarEntryAddedEvt;
import com.landeto.ePubReader.android.internal.EpubNavigationHelper;
import com.landeto.ePubReader.android.internal.ReaderCore;
import com.landeto.ePubReader.android.models.Book;
import com.landeto.ePubReader.android.models.SeekBarEntry;
import com.landeto.ePubReader.android.utils.UIThreadEvtPoster;

import java.util.Stack;

public class SeekbarHistoryMgr extends UIThreadEvtPoster {
	
	private static SeekbarHistoryMgr mInstance;
	/**
	 * Created in getInstance; setEntries can replace it wholesale.
	 */
	Stack<SeekBarEntry> entries;
	
	public static SeekbarHistoryMgr getInstance() {
        if (mInstance == null) {
            mInstance = new SeekbarHistoryMgr();
            mInstance.entries = new Stack<SeekBarEntry>();
        }
        return mInstance;
    }
	
	private SeekbarHistoryMgr() {
		
	}
	
	public Stack<SeekBarEntry> getEntries () {
		return mInstance.entries;
	}
	
	public void setEntries(Stack<SeekBarEntry> entryList) {
		mInstance.entries = entryList;
	}
	
	private synchronized void addEntry(SeekBarEntry entry) {
		if (!mInstance.entries.contains(entry)) {
			mInstance.entries.push(entry);
		}
	}
	
	/**
	 * Stack.pop throws EmptyStackException when no entry is left, whereas peek returns null.
	 */
	public synchronized SeekBarEntry removeEntry() {
		return mInstance.entries.pop();
	}
	
	public synchronized SeekBarEntry peek() {
		if (!mInstance.getEntries().isEmpty()) {
			return mInstance.getEntries().peek();
		}
		return null;		
	}
	
	/**
	 * During Seek bar adjustments, we save the seekbar entries so that we could reverse this if requested
	 */
	public void addSeekBarEntry () {
		Book book = ReaderCore.getInstance().getBook();
		if (book != null && book.getCurrentDataSource() != null) {
			// Captures the current data source, CFI reference and relative href; nothing is
			// recorded or posted when no book or data source is loaded.
			SeekBarEntry oldpos = new SeekBarEntry(ReaderCore.getInstance().getBook().getCurrentDataSource(), EpubNavigationHelper.getInstance().getCurrentCfiRef() , EpubNavigationHelper.getInstance().getCurrentRelativeHref());
			SeekbarHistoryMgr.getInstance().addEntry(oldpos);
			SeekBarEntryAddedEvt e =  new SeekBarEntryAddedEvt();		
			postEventToBus(e);
		}		
	}
	
	/**
	 * Posts the event even when the entry was a duplicate and was not pushed.
	 */
	public void addSeekBarEntry (SeekBarEntry oldpos) {
		SeekbarHistoryMgr.getInstance().addEntry(oldpos);		
		SeekBarEntryAddedEvt e =  new SeekBarEntryAddedEvt();		
		postEventToBus(e);
	}	
}
