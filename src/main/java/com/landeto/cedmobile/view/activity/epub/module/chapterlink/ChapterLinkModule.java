/*
 * Bridges a JavaScript object named ChapterLinkModule in the reader web view to Java. When the
 * page calls onReady, the module runs ChapterLink.init() in that web view; chapter link clicks
 * then come back through chapterLinkClicked and go to the listener along with the module's data
 * source.
 */
package com.landeto.cedmobile.view.activity.epub.module.chapterlink;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.landeto.clo.player.api.module.EPubModule;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChapterLinkModule extends EPubModule {

	private static final String JS_INTERFACE_NAME = "ChapterLinkModule";

	private IChapterLinkListener listener;
	private static Logger log = LoggerFactory.getLogger(ChapterLinkModule.class);
	
	public ChapterLinkModule(Activity activity, IChapterLinkListener listener) throws IOException {
		super(activity, JS_INTERFACE_NAME);
		setListener(listener);
	}
	
	@JavascriptInterface
	public void chapterLinkClicked(int linkIndex, String immutableHrefParameter) {
		// Called from page script; the listener must be non-null or this throws a
		// NullPointerException.
		log.debug("chapterLinkClicked: " + linkIndex + " " + immutableHrefParameter);
		getListener().chapterLinkReceived(linkIndex, immutableHrefParameter, getDataSource());
	}
	
	@JavascriptInterface
	public void onReady() {
		// JavascriptInterface methods run on a background thread, so the loadUrl call is posted to
		// the WebView to run on its own thread.
		getDataSource().getWebView().post(new Runnable() {
			
			@Override
			public void run() {
				getDataSource().getWebView().loadUrl("javascript:ChapterLink.init()");
			}
		});
	}

	public IChapterLinkListener getListener() {
		return listener;
	}

	public void setListener(IChapterLinkListener listener) {
		this.listener = listener;
	}
}
