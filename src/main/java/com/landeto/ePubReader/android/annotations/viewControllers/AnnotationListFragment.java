/*
 * Base list screen for one annotation type. Subclasses supply the layout, the RecyclerView, the
 * data and the screen labels, and this class builds and attaches the adapter in onCreateView. When
 * annotations are disabled for migration, a message replaces the list and no adapter is attached.
 * The subclasses' bus handlers call back in here: new data refills the adapter, while an empty
 * result shows a message and drops the adapter. Resuming posts a screen-view event with the
 * subclass's screen name.
 */
package com.landeto.ePubReader.android.annotations.viewControllers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.readerlib.R;
import com.firebase.client.FirebaseError;
import com.landeto.ePubReader.android.annotations.adapters.AnnotationItemAdapter;
import com.landeto.ePubReader.android.annotations.core.AnnotationsMigrationUtility;
import com.landeto.ePubReader.android.annotations.dataMgr.DataManagersType;
import com.landeto.ePubReader.android.base.BaseSDKFragment;
import com.landeto.ePubReader.android.events.ScreenViewEvent;
import com.landeto.ePubReader.android.internal.ReaderCore;
import com.landeto.ePubReader.android.internal.ReaderPreferencesMgr;
import com.landeto.ePubReader.android.models.AnnotationItem;
import com.landeto.ePubReader.android.utils.BusProvider;

import java.util.List;

public abstract class AnnotationListFragment extends BaseSDKFragment {
	/**
	 * Becomes null after showEmptyListView or onDestroy, so the methods that use it after creation
	 * check for null first.
	 */
	private AnnotationItemAdapter adapter;
	private RecyclerView annotationsView;
	private LinearLayout emptyView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View results = inflater.inflate(getLayoutId(), container, false);
		emptyView = (LinearLayout) results.findViewById(R.id.empty_view_container);

		adapter = new AnnotationItemAdapter(getContext(), getAnnotationType());
		// The data is loaded before renderUI runs, and renderUI may still decide not to attach the
		// adapter.
		adapter.setData(getAnnotations());
		annotationsView = getAnnotationsView(results);
		annotationsView.setLayoutManager(new LinearLayoutManager(getContext()));

		renderUI();
		getActivity().setTitle(getTitle());
		return results;
	}

	@Override public void onResume() {
		super.onResume();
		postViewedEvent();
	}

	private void postViewedEvent() {
		BusProvider.post(new ScreenViewEvent(getScreenName()));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		destroyAdapter();
	}

	protected DataManagersType getDataMngrType() {
		return ReaderPreferencesMgr.getInstance().getCurrentDataMngrType();
	}

	/**
	 * The fragment must still be attached, because showEmptyListView calls getString, which fails
	 * on a detached fragment.
	 */
	protected void onEmptyAnnotationsEventReceived(FirebaseError e) {
		if (getActivity() != null && isAdded()) {
			showEmptyListView(e);
		}
	}

	/**
	 * Reloads the full list from the subclass and redraws it; once showEmptyListView has nulled
	 * the adapter, this does nothing.
	 */
	protected void onNewAnnotationsEventReceived() {
		if (adapter != null) {
			adapter.setData(getAnnotations());
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Returns true after filling the empty view with the migration message when annotations are
	 * disabled, so it both tests and changes the UI.
	 */
	private boolean isAnnotationMigrationAlertShown() {
		if (!AnnotationsMigrationUtility.isAnnotationsEnabled()) {
			emptyView.setVisibility(View.VISIBLE);
			TextView msgTextView = emptyView.findViewById(R.id.empty_msg_text_view);
			msgTextView.setText(getString(R.string.annotations_migration_alert_on_annotations_list));
			return true;
		} else {
			return false;
		}
	}

	private void renderUI() {
		if (isAnnotationMigrationAlertShown()) {
			return;
		}

		if (adapter == null) {
			adapter = new AnnotationItemAdapter(getContext(), getAnnotationType());
		}
		annotationsView.setAdapter(adapter);
	}

	/**
	 * A Firebase error's own text is shown first; otherwise the type name is formatted into the
	 * empty alert, or the no-chapter alert is used when the book has no chapter available. For
	 * example, an empty notes list in a book with chapters shows the empty alert with the notes
	 * string.
	 */
	private void showEmptyListView(final FirebaseError firebaseError) {
		final boolean isAnyChapterAvailable = ReaderCore.getInstance().getBook().isAnyChapterAvailable();
		emptyView.setVisibility(View.VISIBLE);
		TextView msgTextView = emptyView.findViewById(R.id.empty_msg_text_view);

		if (firebaseError != null) {
			msgTextView.setText(firebaseError.getMessage());
		} else {
			final String annotationName = getAnnotationTypeMessage();
			String message = isAnyChapterAvailable
					? getString(R.string.empty_annotations_alert, annotationName)
					: getString(R.string.no_chapter_present_annotations_alert);
			msgTextView.setText(message);
		}

		// Detaching the adapter clears the rows from the list.
		destroyAdapter();
	}

	private String getAnnotationTypeMessage() {
		switch (getAnnotationType()) {
			case HIGHLIGHT:
				return getString(R.string.highlights);

			case PLACEMARK:
				return getString(R.string.placemarks);

			case NOTE:
				return getString(R.string.notes);

			default:
				return null;
		}
	}

	/**
	 * The null check stops a second call, such as onDestroy after an empty result, from touching
	 * the view again.
	 */
	private void destroyAdapter() {
		if (adapter != null) {
			adapter = null;
			annotationsView.setAdapter(null);
		}
	}

	abstract AnnotationItem.AnnotationType getAnnotationType();

	abstract List<AnnotationItem> getAnnotations();

	abstract RecyclerView getAnnotationsView(View view);

	abstract int getLayoutId();

	abstract String getTitle();

	abstract ScreenViewEvent.ScreenName getScreenName();
}
