package com.landeto.ePubReader.android.viewRenderer.utils;

import android.webkit.WebView;

import com.landeto.ePubReader.android.utils.Constants;

import java.util.List;

public class WebViewInjector {

	/**
	 * Base URL under which the css/ and js/ asset folders are served.
	 */
	public static final String ASSET_MAIN_DIRECTORY = Constants
			.getLocalHostWithPort() + "hardcoded_assets_path/";

	private static class CssWords {
		final static String CREATE_ELEMENT = "var link = document.createElement('link');";
		final static String CSS_META_INFO = "link.rel=\"stylesheet\";link.type=\"text/css\";";
		final static String CSS_HREF = "link.href = \"<path>\";";
		final static String APPEND_ELEMENT = "document.body.appendChild(link);";
		final static String CSS_TEMPLATE = CREATE_ELEMENT + CSS_META_INFO
				+ CSS_HREF + APPEND_ELEMENT;
		final static String PATH_TOKEN = "<path>";
	}

	private static class JsWords {
		final static String JS_PREFIX = "javascript:";
		final static String CREATE_ELEMENT = "var script_tag = document.createElement('script');";
		final static String SCRIPT_SOURCE = "script_tag.src = \"<path>\";";
		final static String APPEND_ELEMENT = "document.body.appendChild(script_tag);";
		final static String SCRIPT_TEMPLATE = CREATE_ELEMENT + SCRIPT_SOURCE + APPEND_ELEMENT;
		final static String PATH_TOKEN = "<path>";
	}

	/**
	 * Wraps the given XHTML body in a full document, linking the given css
	 * files in the head and the given js files at the end of the body.
	 * 
	 * @param aXhtml the page body
	 * @param aCssFileList css file names under the css asset directory
	 * @param aJsFileList js file names under the js asset directory
	 */
	public static String prepareEpubHtml(String aXhtml,
			List<String> aCssFileList, List<String> aJsFileList) {
		String pageBody = aXhtml;
		// Only the first matching video tag gets the attribute, and only when written exactly with
		// this spacing and quoting.
		int insertionPoint = pageBody.indexOf("video controls=\"true\"");
		if (insertionPoint >= 0) {
			insertionPoint += "video controls=\"true\"".length();
			// E.g. <video controls="true" src=...> becomes <video controls="true"
			// controlsList="nodownload"  src=...>.
			pageBody = pageBody.substring(0,
					insertionPoint)
					+ " "
					+ "controlsList=\"nodownload\""
					+ " "
					+ pageBody
					.substring(insertionPoint, pageBody.length());
		}

		StringBuilder xhtmlSb = new StringBuilder();
		// Stylesheets go in the head so they apply before the body renders; scripts go after the
		// body so its elements already exist when they run.
		xhtmlSb.append("<?xml version='1.0' encoding='UTF-8' ?><html xmlns=\"http://www.w3.org/1999/xhtml\"><head>");

		// Loop through list of css files
		if (aCssFileList != null && aCssFileList.size() > 0) {
			for (String cssFilename : aCssFileList) {

				xhtmlSb.append("<link type=\"text/css\" rel=\"stylesheet\" title=\"default\" href=\"");
				xhtmlSb.append(ASSET_MAIN_DIRECTORY + "css/" + cssFilename);
				xhtmlSb.append("\"/>");
			}
		}

		xhtmlSb.append("</head><body>");
		xhtmlSb.append(pageBody);

		// Loop through list of js files
		if (aJsFileList != null && aJsFileList.size() > 0) {
			for (String jsFilename : aJsFileList) {

				xhtmlSb.append("<script src=\"");
				xhtmlSb.append(ASSET_MAIN_DIRECTORY + "js/" + jsFilename);
				xhtmlSb.append("\"></script>");
			}
		}
		xhtmlSb.append("</body></html>");

		return xhtmlSb.toString();

	}
	
	/**
	 * Adds the glossary stylesheet to an already loaded page by appending a link element through
	 * script.
	 */
	public static void injectEnhancedGlossaryCSS(WebView webView) {
		String jsCommand = "javascript:"
				+ CssWords.CSS_TEMPLATE;     
		String jsScript = "enhancedGlossary.css";
		jsCommand = jsCommand.replace(CssWords.PATH_TOKEN, ASSET_MAIN_DIRECTORY + "css/"
				+ jsScript);
		final String finaljsCommand = jsCommand;
		final WebView finalWebView = webView;
		// Posted so loadUrl runs on the WebView's own thread whatever thread calls this.
		finalWebView.post(new Runnable() {
			@Override
			public void run() {
				finalWebView.loadUrl(finaljsCommand);
			}
		});

	}

}
