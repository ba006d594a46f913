package com.landeto.cedmobile.view.activity.html5bookreader;

/**
 * Html5BookReader reads these keys as literal strings, so the values must stay identical to those
 * literals.
 */
public final class MobileBookConstants {

    /** Look in this {@link android.content.Intent} extra for the file path needed to start the HTML5 eBook */
    public static final String EXTRA_HTML_BOOK_FILEPATH = "HTML_BOOK_FILEPATH"; //$NON-NLS-1$

    public static final String EXTRA_ASSET_ID = "ASSET_ID"; //$NON-NLS-1$

    public static final String ACTION_OPEN_MEDIA = "com.brarolix.android.connected.MediaReceiver.ACTION_OPEN_MEDIA"; //$NON-NLS-1$

}
