/*
 * Serializable, immutable image-click event with fixed category and action texts.
 */
package com.landeto.otto.event;

import java.io.Serializable;

/**
 * Events can be posted on the @link {EventBus} to indicate an image
 * was selected by user.
 */
public class ImageClickEvent implements Serializable{
	
	private static final long serialVersionUID = 1L;

	public final String eventCategory;
	public final String eventAction;
	public final String eventLabel;
	public final Integer eventValue;
    public final String source;
	
	public ImageClickEvent(String source) {
		eventCategory = "Mobile Books";
		eventAction = "Image Clicked";		
		// Takes the text after the last '/', so "img/fig1.png" gives "fig1.png". With no '/',
		// lastIndexOf returns -1 and the whole source is used. A null source throws
		// NullPointerException.
		eventLabel = source.substring(source.lastIndexOf("/") + 1);
		// Boxed Integer so the value can be absent; it is always null here.
		eventValue = null;
        this.source = source;
	} 

    @Override
    public String toString() {
        return "ImageClickEvent [category=" + eventCategory + ",action=" + eventAction + ", label=" + eventLabel
                + ",value=" + eventValue + ","
                + "source=" + source
                + "]";
    }
}
