/*
 * Hosts the list screen for one annotation type read from the intent, choosing the matching
 * fragment and wiring three type buttons. When annotations are enabled, it sets that type on the
 * shared AnnotationsDataMgr. Switching type posts a StartAnnotationActivityEvent and finishes,
 * keeping the shared instance alive for the next screen. Bus events about empty or new annotations
 * turn the share action off or on, and sharing exports the current type's list through
 * AnnotationListToPdfTask.
 */
package com.landeto.ePubReader.android.annotations.viewControllers;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.example.readerlib.R;
import com.landeto.ePubReader.android.annotations.core.AnnotationsMigrationUtility;
import com.landeto.ePubReader.android.annotations.dataMgr.AnnotationsDataMgr;
import com.landeto.ePubReader.android.annotations.dataMgr.DataManagersType;
import com.landeto.ePubReader.android.base.BaseSDKActivity;
import com.landeto.ePubReader.android.base.BaseSDKFragment;
import com.landeto.ePubReader.android.events.OnEmptyAnnotations;
import com.landeto.ePubReader.android.events.OnNewAnnotationsEvent;
import com.landeto.ePubReader.android.internal.ReaderPreferencesMgr;
import com.landeto.ePubReader.android.models.AnnotationItem;
import com.landeto.ePubReader.android.toc.events.StartAnnotationActivityEvent;
import com.landeto.ePubReader.android.utils.AnnotationListToPdfTask;
import com.landeto.ePubReader.android.utils.BusProvider;
import com.squareup.otto.Subscribe;

public class AnnotationsListActivity extends BaseSDKActivity {

	private static final int BLACK_ICON = 1;
	private static final int PINK_ICON = 0;

	private AnnotationItem.AnnotationType filterType;
	private AnnotationsDataMgr annotationsDataMgr;
	/**
	 * Set by the bus handlers and read by onPrepareOptionsMenu to grey out sharing.
	 */
	private boolean hideShareOption = false;
	/**
	 * Set just before finish when the user switches type, so that onDestroy keeps the shared data
	 * manager.
	 */
	private boolean openingOtherType = false;

	public interface BundleArgs {
		/**
		 * Holds the enum constant name of the type, which onCreate passes to
		 * AnnotationType.valueOf.
		 */
		String ANNOTATION_FRAG_TYPE_KEY = "annotation_frag_key";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.annotations_activity);
		setTitle("");
		// valueOf needs the exact constant name, for example "NOTE". An unknown name throws
		// IllegalArgumentException, and a missing extras bundle or key throws
		// NullPointerException.
		filterType = AnnotationItem.AnnotationType.valueOf(
				getIntent().getExtras().getString(BundleArgs.ANNOTATION_FRAG_TYPE_KEY));

		if (AnnotationsMigrationUtility.isAnnotationsEnabled()) {
			annotationsDataMgr = AnnotationsDataMgr.getInstance(getDataMngrType());
			annotationsDataMgr.setAnnotationType(filterType);
		}

		AnnotationListFragment frag = null;
		if (filterType == AnnotationItem.AnnotationType.HIGHLIGHT) {
			frag = new HighlightsFragment();
		} else if (filterType == AnnotationItem.AnnotationType.NOTE) {
			frag = new NotesFragment();
		} else if (filterType == AnnotationItem.AnnotationType.PLACEMARK) {
			frag = new PlaceMarksFragment();
		}
		// The fragment is added only when none with its tag is already present, so a restored
		// screen does not get a second copy.
		if (getSupportFragmentManager().findFragmentByTag(BaseSDKFragment.getFragmentTag(frag)) == null) {
			addFragment(frag);
		}

		// Add the button click actions depends on filter type
		ImageView highlightBtn = findViewById(R.id.highlight_button);
		// Level 1 marks the button of the type on screen and 0 marks the others; the current
		// type's button gets no click listener, so tapping it does nothing.
		highlightBtn.setImageLevel(filterType == AnnotationItem.AnnotationType.HIGHLIGHT ? 1 : 0);
		highlightBtn.setOnClickListener(filterType == AnnotationItem.AnnotationType.HIGHLIGHT ? null : new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StartAnnotationActivityEvent event = new StartAnnotationActivityEvent();
				event.type = AnnotationItem.AnnotationType.HIGHLIGHT;
				// The flag is set before finish so that onDestroy does not release the shared data
				// manager the next screen uses.
				openingOtherType = true;
				BusProvider.post(event);
				finish();
			}
		});

		ImageView notesBtn = findViewById(R.id.notes_button);
		notesBtn.setImageLevel(filterType == AnnotationItem.AnnotationType.NOTE ? 1 : 0);
		notesBtn.setOnClickListener(filterType == AnnotationItem.AnnotationType.NOTE ? null : new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StartAnnotationActivityEvent event = new StartAnnotationActivityEvent();
				event.type = AnnotationItem.AnnotationType.NOTE;
				openingOtherType = true;
				BusProvider.post(event);
				finish();
			}
		});

		ImageView placemarksBtn = findViewById(R.id.placemarks_button);
		placemarksBtn.setImageLevel(filterType == AnnotationItem.AnnotationType.PLACEMARK ? 1 : 0);
		placemarksBtn.setOnClickListener(filterType == AnnotationItem.AnnotationType.PLACEMARK ? null : new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StartAnnotationActivityEvent event = new StartAnnotationActivityEvent();
				event.type = AnnotationItem.AnnotationType.PLACEMARK;
				openingOtherType = true;
				BusProvider.post(event);
				finish();
			}
		});
	}

	private DataManagersType getDataMngrType() {
		return ReaderPreferencesMgr.getInstance().getCurrentDataMngrType();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the shared data manager instance together with this screen, unless the next
		// screen for another type is taking it over.
		if (!openingOtherType) {
			AnnotationsDataMgr.destroyInstance();
		}
		annotationsDataMgr = null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.annotations_activity_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_share) {
			// Exports the list of the type this screen was opened with.
			AnnotationListToPdfTask task = new AnnotationListToPdfTask(this, filterType);
			task.execute();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Placemarks get no menu at all. For the other types, item 0 (the share action) is enabled
		// with the dark icon or disabled with the light one. invalidateOptionsMenu in the bus
		// handlers runs this method again.
		if (filterType == AnnotationItem.AnnotationType.PLACEMARK) {
			menu.clear();
		} else if (isHideShareOption()) {
			menu.getItem(0).setEnabled(false);
			menu.getItem(0).setIcon(ContextCompat.getDrawable(this, R.drawable.reader_icon_share_light));
		} else {
			menu.getItem(0).setEnabled(true);
			menu.getItem(0).setIcon(ContextCompat.getDrawable(this, R.drawable.reader_icon_share_dark));
		}
		return true;
	}

	public boolean isHideShareOption() {
		return hideShareOption;
	}

	public void setHideShareOption(boolean hideShareOption) {
		this.hideShareOption = hideShareOption;
	}

	@Subscribe
	public void onEmptyAnnotations(OnEmptyAnnotations emptyAnnotationsEvent){
		// Disables sharing and redraws the menu through onPrepareOptionsMenu.
		setHideShareOption(true);
		invalidateOptionsMenu();
	}

	@Subscribe
	public void onNewAnnotations(OnNewAnnotationsEvent newAnnotationsEvent){
		setHideShareOption(false);
		invalidateOptionsMenu();
	}

}
