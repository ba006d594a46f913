/*
 * Supplies the WebView and the epublib Book that an EPubModule works on.
 */
package com.landeto.clo.player.api.module;

import android.webkit.WebView;

import nl.siegmann.epublib.domain.Book;

public interface EPubModuleDataSource {

    WebView getWebView();

    Book getBook();

}
