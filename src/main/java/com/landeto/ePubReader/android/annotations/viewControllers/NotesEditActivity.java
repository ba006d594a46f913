/*
 * Full-screen editor for one note's text, opened with the existing text and a window id taken from
 * the intent extras. Save and delete both end by posting a SaveAndGotoNoteEvent for that window
 * and finishing; delete first posts a tracking event and then sends empty text. A text watcher
 * keeps a running character count and cuts the text to the limit.
 */
package com.landeto.ePubReader.android.annotations.viewControllers;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.example.readerlib.R;
import com.landeto.ePubReader.android.base.BaseSDKActivity;
import com.landeto.ePubReader.android.events.SaveAndGotoNoteEvent;
import com.landeto.ePubReader.android.events.ScreenViewEvent;
import com.landeto.ePubReader.android.events.TrackedEvent;
import com.landeto.ePubReader.android.utils.BusProvider;

public class NotesEditActivity extends BaseSDKActivity {

	public static final String NOTE_KEY = "noteKey";
	public static final String WINDOW_ID_KEY = "windowIdKey";

	private View actionBarCustomView;

	private TextView charCountTextView;
	private TextView deleteButton;
	private TextView saveButton;

	private EditText editText;

	private InputMethodManager imm;

	private static final String TAG = NotesEditActivity.class.getSimpleName();
	/**
	 * Longest note accepted; updateCharacterCount truncates anything beyond it.
	 */
	private static final int maxCharAllowed = 3500;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_notes_creation);

		final String noteText = getIntent().getExtras().getString(NOTE_KEY);
		final String windowId = getIntent().getExtras().getString(WINDOW_ID_KEY);

		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setCustomView(R.layout.notes_edit_activity_action_bar);
		actionBarCustomView = actionBar.getCustomView();

		deleteButton = actionBarCustomView.findViewById(R.id.delete_button);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				BusProvider.post(TrackedEvent.noteDeleteEvent);
				// Deletion is sent as a save with empty text for the same window.
				postEvtAndFinish("", windowId);
			}
		});

		saveButton = actionBarCustomView.findViewById(R.id.save_button);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				postEvtAndFinish(editText.getText().toString(), windowId);
			}
		});

		//the note text input
		editText = findViewById(R.id.notes_edit_view);
		editText.addTextChangedListener(new TextWatcher() {

			@Override public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

			}

			// Runs on every edit, including the setText calls made in onCreate and in
			// updateCharacterCount.
			@Override public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
				updateCharacterCount();
			}

			@Override public void afterTextChanged(final Editable s) {

			}
		});
		editText.requestFocus();
		//prepare the edit text box for editing depending on whether it's a new/ existing note
		if (!TextUtils.isEmpty(noteText)) {
			// This setText fires the watcher before charCountTextView has been found, so the count
			// is skipped here and set by the explicit call below.
			editText.setText(noteText);
		}

		charCountTextView = findViewById(R.id.char_count_text_view);

		updateCharacterCount();

	}

	@Override protected void onResume() {
		super.onResume();
		// Empty text reports the add-note screen and any other text reports the edit-note screen,
		// so text typed before a pause counts as an existing note on resume.
		if (TextUtils.isEmpty(editText.getText().toString())) {
			BusProvider.post(new ScreenViewEvent(ScreenViewEvent.ScreenName.ADD_NOTE));
		} else {
			BusProvider.post(new ScreenViewEvent(ScreenViewEvent.ScreenName.EDIT_NOTE));
		}
	}

	@Override public void onDestroy() {
		super.onDestroy();
		if (editText != null) {
			editText.getText().clear();
		}
	}

	private void postEvtAndFinish(final String text, final String windowId) {
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		BusProvider.post(new SaveAndGotoNoteEvent(windowId, text));
		finish();
	}

	/**
	 * Example: a paste that brings the length to 3600 makes this replace the text with its first
	 * 3500 characters. That setText runs the watcher again, which finds 3500 not above the limit,
	 * so the recursion stops and the label reads 3500/3500.
	 */
	private void updateCharacterCount() {
		// Both views may still be null while onCreate is wiring them.
		if (editText != null && charCountTextView != null) {
			if (maxCharAllowed < editText.getText().length()) {
				editText.setText(editText.getText().toString().substring(0, maxCharAllowed));
			}
			charCountTextView.setText(editText.getText().length() + "/" + maxCharAllowed);
		}
	}
}
