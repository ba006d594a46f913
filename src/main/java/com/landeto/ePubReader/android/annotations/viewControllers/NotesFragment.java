/*
 * Notes tab of the annotation list. It supplies its layout, RecyclerView and title, and reads
 * notes from the AnnotationsDataMgr instance for the current data manager type. Its two bus
 * handlers pass new-data and empty-result events to the base class, which refreshes the adapter or
 * shows the empty message.
 */
package com.landeto.ePubReader.android.annotations.viewControllers;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.example.readerlib.R;
import com.landeto.ePubReader.android.annotations.dataMgr.AnnotationsDataMgr;
import com.landeto.ePubReader.android.events.OnEmptyAnnotations;
import com.landeto.ePubReader.android.events.OnNewAnnotationsEvent;
import com.landeto.ePubReader.android.events.ScreenViewEvent;
import com.landeto.ePubReader.android.models.AnnotationItem;
import com.squareup.otto.Subscribe;

import java.util.List;

public class NotesFragment extends AnnotationListFragment {
	@Override
	int getLayoutId() {
		return R.layout.fragment_notes_tab;
	}

	@Override
	RecyclerView getAnnotationsView(View view) {
		return view.findViewById(R.id.notes);
	}

	@Override
	AnnotationItem.AnnotationType getAnnotationType() {
		return AnnotationItem.AnnotationType.NOTE;
	}

	/**
	 * Called at creation and again on each new-annotations event, so the list reloads from the
	 * data manager each time.
	 */
	@Override
	List<AnnotationItem> getAnnotations() {
		return AnnotationsDataMgr.getInstance(getDataMngrType()).getNotes();
	}

	@Override
	String getTitle() {
		return getString(R.string.notes_title);
	}

	@Override
	ScreenViewEvent.ScreenName getScreenName() {
		return ScreenViewEvent.ScreenName.NOTES_LIST;
	}

	@Subscribe
	public void onNewAnnotations(final OnNewAnnotationsEvent event){
		super.onNewAnnotationsEventReceived();
	}

	@Subscribe
	public void onEmptyAnnotations(final OnEmptyAnnotations emptyAnnotationsEvent){
		super.onEmptyAnnotationsEventReceived(emptyAnnotationsEvent.getFirebaseError());
	}
}
