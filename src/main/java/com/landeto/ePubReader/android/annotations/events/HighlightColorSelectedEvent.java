package com.landeto.ePubReader.android.annotations.events;

import com.landeto.ePubReader.android.events.JavascriptWindowEvent;
import com.landeto.ePubReader.android.models.gson.Annotation;

/**
 * Event posted when a highlight color is chosen; the annotation and color name cannot change after
 * construction.
 */
public class HighlightColorSelectedEvent extends JavascriptWindowEvent {

	private final Annotation annotation;
	private final String colorName;

	/**
	 * Event used when the user selects a highlight color.
	 * @param color The color of the highlighted text.
	 * @param annotation The highlighted annotation.
	 * @param window The reference to the window.
	 */
	public HighlightColorSelectedEvent(final String color, final Annotation annotation, final String window) {
		super(window);
		this.annotation = annotation;
		// The color argument is kept under the name colorName and returned unchanged by
		// getColorName.
		colorName = color;
	}

	public String getColorName() {
		return colorName;
	}

	public Annotation getAnnotation() {
		return annotation;
	}
}
