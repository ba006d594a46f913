package com.landeto.ePubReader.android.annotations.events;

import com.landeto.ePubReader.android.events.JavascriptWindowEvent;

import java.util.HashMap;

/**
 * Event from a JavaScript window that carries the response properties of an annotation to display.
 */
public class DisplayAnnotationEvent extends JavascriptWindowEvent {

	/**
	 * Package-private and stored as passed, so later changes to the map by the caller are visible
	 * to subscribers.
	 */
	HashMap<String, Object> responseProps;

	public HashMap<String, Object> getResponseProps() {
		return responseProps;
	}

	/**
	 * Event carrying the response properties of an annotation.
	 * 
	 * @param window
	 *            The source of the event
	 * @param responseProps
	 *            the response properties
	 */
	public DisplayAnnotationEvent(String window, HashMap<String, Object> responseProps) {
		super(window);
		this.responseProps = responseProps;
	}

}
