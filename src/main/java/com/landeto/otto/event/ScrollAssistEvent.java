package com.landeto.otto.event;

/**
 * Events can be posted on the @link {EventBus} to activate scrolling on a Inner WebView.
 */
public class ScrollAssistEvent {
	
	public final String fragment;
	public final int topOffset;
		
	/**
	* @param fragment The HTML fragment to scroll to.
	* @param topOffset Y-axis appears to start at top of view, moving negative as the view is scrolled down, and positive as the view is scrolled up.
	*/
	public ScrollAssistEvent(String fragment, int topOffset) {			
		this.fragment = fragment;
		// Offset is stored unchanged; its sign follows the convention described above.
		this.topOffset = topOffset;
	} 

    @Override
    public String toString() {
        return "ScrollAssistEvent [fragment=" + this.fragment + ", topOffset=" + this.topOffset + "]";
    }

}
