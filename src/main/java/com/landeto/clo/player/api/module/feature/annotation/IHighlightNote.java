package com.landeto.clo.player.api.module.feature.annotation;

import android.webkit.JavascriptInterface;

public interface IHighlightNote {

    /*
	 * A highlight overlay/dialog will be shown. Various aspects of the user interaction with 
	 * that UI element will cause a variety of other methods to be called back over the bridge.
	 */
	@JavascriptInterface
	void showHighlightUI(String top, float left, float last_mouse_x, String last_mouse_y, String m_HighlightStyle);

	/*
	 * When a selection happens. This method will cause the showing of the highlight UI
	 * via-javascript bridge, and also called back here.
	 */
	@JavascriptInterface
	void selectionChanged(String iframeId, float selectionRectData, float mouseX, String mouseY, String selectRange);
	
	/*
	 * Javascript UI calls this when it's done.
	 */
	@JavascriptInterface
	void hideHighlightUI();

	/*
	 * Various selection states for the native selection handling
	 */
	@JavascriptInterface
	void onSelectionRectangleResult(String iframeOffset, int computedPageRect, int left);

	/**
	 * Receives the serialized user generated content as a single string produced on the JavaScript
	 * side.
	 */
	@JavascriptInterface
	void onSerializedUGCResult(String ugcData);

	/*
	 * User generated content (UGC) lifecycle events.
	 */
	@JavascriptInterface
	void onHighlightAddedEvent();

	/**
	 * Fired after an existing highlight is changed in the page.
	 */
	@JavascriptInterface
	void onHighlightEditedEvent();

	/**
	 * Fired after a highlight is removed in the page.
	 */
	@JavascriptInterface
	void onHighlightDeletedEvent();

	/**
	 * Fired after a note is attached in the page.
	 */
	@JavascriptInterface
	void onNoteAddedEvent();

	@JavascriptInterface
	void onNoteDeletedEvent();

	@JavascriptInterface
	void onNoteEditedEvent();
}
