/*
 * Serializable, immutable holder of one URL string, which toString prints.
 */
package com.landeto.otto.event;

import java.io.Serializable;

public class LoadExternalUrlEvent implements Serializable {

	private static final long serialVersionUID = 1L;

	public final String url;

	public LoadExternalUrlEvent(String url) {
		this.url = url;
	}
	
	@Override
	public String toString() {
		return "LoadExternalUrlEvent [url=" + this.url+ "]";
	}
	
}
