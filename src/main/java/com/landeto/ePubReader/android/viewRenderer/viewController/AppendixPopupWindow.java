/*
 * Shows a glossary or footnote entry in a full-screen popup whose body is a WebView with
 * JavaScript and an "Android" bridge enabled. The constructor inflates the layout and binds the
 * views. It then runs initWebView and renderUI in that order, since rendering loads content into
 * the WebView that initWebView has already set up. For a non-legacy glossary entry, setLanguage
 * installs a menu that fetches the languages from NativeGlue on each tap and reloads the
 * definition in the chosen language. dismiss destroys the WebView and clears the activity and
 * chrome client, after which the lifecycle and back methods do nothing.
 */
package com.landeto.ePubReader.android.viewRenderer.viewController;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.example.readerlib.R;
import com.landeto.ePubReader.android.base.BaseSDKActivity;
import com.landeto.ePubReader.android.events.TrackedEvent;
import com.landeto.ePubReader.android.internal.AndroidJSIntfImpl;
import com.landeto.ePubReader.android.internal.ReaderCore;
import com.landeto.ePubReader.android.internal.ReaderPreferencesMgr;
import com.landeto.ePubReader.android.models.FootNoteItem;
import com.landeto.ePubReader.android.models.GlossaryItem;
import com.landeto.ePubReader.android.nativeGlue.NativeGlue;
import com.landeto.ePubReader.android.utils.BusProvider;
import com.landeto.ePubReader.android.utils.VideoEnabledWebChromeClient;
import com.landeto.ePubReader.android.utils.VideoEnabledWebView;
import com.landeto.ePubReader.android.viewRenderer.utils.WebViewInjector;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AppendixPopupWindow extends PopupWindow {

    /**
     * Implemented by the hosting activity when it wants to choose the view the language menu pops
     * up from; otherwise the tapped language button is used as the anchor.
     */
    public interface ActivityCallbacks
    {
        View getMenuAnchor();

    }

    /**
     * Set to null by dismiss, so the language menu listener and setLanguage can only work while
     * the popup has not been dismissed.
     */
    BaseSDKActivity activity;
    /**
     * Only a GlossaryItem or a FootNoteItem is rendered; any other type leaves the title and body
     * as the layout defines them.
     */
    private Object appendixItem;
    /**
     * Used as the URI path when the base URL of a language-switched glossary is built in
     * createNormalizedAppendixURI.
     */
    private String httpPath;
    /**
     * Passed with itemId to NativeGlue for the language list and for per-language glossary
     * content; when it is empty, picking a language does nothing.
     */
    private String filePath;
    private String itemId;

    /**
     * Moves the body between webViewLayout and fullScreenVideoLayout for full-screen video, and
     * answers back presses through onBackPressed.
     */
    VideoEnabledWebChromeClient    webClient;

    View                transparentLayer;
    ViewGroup           languageMenu;
    TextView            languageText;
    ImageButton         cancelButton;
    TextView            titleView;
    VideoEnabledWebView webView;

    FrameLayout         webViewLayout;
    FrameLayout         fullScreenVideoLayout;

    /**
     * Saved as the preference when none is stored; choices made in the language menu are saved
     * lowercased instead.
     */
    String   DEFAULT_LANGUAGE = "EN";
    /**
     * Both lists are handed to prepareEpubHtml for the first glossary render and again for every
     * language switch.
     */
    List<String> jsFiles  = Collections.singletonList("concatenatedJSGlossary.js");
    List<String> cssFiles = Collections.singletonList("enhancedGlossary.css");

    public AppendixPopupWindow(BaseSDKActivity anActivity, Object anAppendixItem, String anUrlMappedPath, String anEpubPath, String anItemId) {
        super();

        activity = anActivity;

        appendixItem = anAppendixItem;
        httpPath     = anUrlMappedPath;
        filePath     = anEpubPath;
        itemId       = anItemId;

        LayoutInflater layoutInflater;
        layoutInflater =
                (LayoutInflater) anActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = layoutInflater.inflate(R.layout.popup_window_appendix, null);
        setContentView(view);

        // Making the popup fill the screen
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);

        // Making it see through so that we can see the black.
        int background = anActivity.getResources().getColor(R.color.transparentBackground);
        setBackgroundDrawable(new ColorDrawable(background));

        // Making it dismissed with touch outside
        setOutsideTouchable(true);
        // The popup fills the screen, so a tap around the content lands on the translucent block,
        // and that block's click listener below is what dismisses the popup.
        setFocusable(true);

        transparentLayer = view.findViewById(R.id.transparent_block);
        // Alpha runs from 0 to 255, so 100 gives roughly 39 percent opacity.
        transparentLayer.getBackground().setAlpha(100);

        transparentLayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Goes through the overridden dismiss, which also destroys the WebView.
                dismiss();
            }
        });

        languageMenu   = (ViewGroup) view.findViewById(R.id.language_menu);
        languageText   = (TextView)    view.findViewById(R.id.current_language);
        cancelButton   = (ImageButton) view.findViewById(R.id.cancel_button);
        titleView      = (TextView)    view.findViewById(R.id.title);
        webView        = (VideoEnabledWebView) view.findViewById(R.id.body);

        webViewLayout          = (FrameLayout) view.findViewById(R.id.webViewLayout);
        fullScreenVideoLayout = (FrameLayout) view.findViewById(R.id.fullScreenVideoLayout);

        // Must run before renderUI because renderUI loads content into webView, and the clients
        // have to be in place first.
        initWebView();

        renderUI();
    }

    private void initWebView()
    {
        webClient = new VideoEnabledWebChromeClient(webViewLayout, fullScreenVideoLayout, null, webView);
        webClient.initToggledFullscreen(activity.getWindow());
        webView.setWebChromeClient(webClient);


        // Keeps local content inside the popup and hands every other link to an external app
        // through an ACTION_VIEW intent.
        class InsideWebViewClient extends WebViewClient
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // A file URL, or an http or https URL whose host is localhost, is loaded in place.
                if (isLocalContentUrl(url))
                {
                    view.loadUrl(url);
                }
                else
                {
                    try
                    {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        view.getContext().startActivity(intent);
                    }
                    catch (ActivityNotFoundException e)
                    {
                        // When no app can open the link, the exception is only printed and the
                        // popup stays unchanged.
                        e.printStackTrace();
                    }
                }
                // Returning true for every URL stops the WebView from loading anything on its own,
                // so local URLs load only through the explicit loadUrl above.
                return true;
            }
        }

        webView.setWebViewClient(new InsideWebViewClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new AndroidJSIntfImpl(activity), "Android");

    }

    /**
     * A null URL gives false. Scheme and host are compared ignoring case, so HTTPS on LOCALHOST
     * counts as local, while a URL with no scheme parses to a null scheme and gives false.
     */
    private static boolean isLocalContentUrl(String url)
    {
        if (url == null)
            return false;

        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if ("file".equalsIgnoreCase(scheme))
            return true;

        return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                && "localhost".equalsIgnoreCase(uri.getHost());
    }

    /**
     * Both lifecycle forwards check for null because dismiss clears webView.
     */
    public void pauseWebView()
    {
        if ( webView != null )
        {
            webView.onPause();
        }
    }

    public void resumeWebView()
    {
        if ( webView != null )
        {
            webView.onResume();
        }
    }

    /**
     * Nulls the field after destroy, so a second call finds null and only reassigns it.
     */
    public void destroyWebView()
    {
        if ( webView != null )
        {
            webView.destroy();
        }
        webView = null;
    }

    /**
     * Returns the chrome client's answer while the popup is alive, and false once dismiss has
     * cleared webClient.
     */
    public boolean onBackPressed()
    {
        if ( webClient != null )
            return webClient.onBackPressed();

        return false;
    }

    @Override
    public void dismiss()
    {
        // super.dismiss runs first, so the popup leaves the screen before its WebView is
        // destroyed.
        super.dismiss();
        destroyWebView();

        webClient = null;
        activity  = null;
    }

    /**
     * Branches on the item type. A legacy glossary shows its term as the title and no language
     * menu; a newer glossary hides the title and sets up languages. Both glossary kinds get the
     * enhanced CSS and the js and css lists, while a footnote loads its HTML unchanged.
     */
    private void renderUI()
    {
        // Creating the top cancel button
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        if (appendixItem instanceof GlossaryItem) {
            GlossaryItem glossaryItem = (GlossaryItem)appendixItem;
            if (glossaryItem.isLegacy()) {
                languageMenu.setVisibility(View.GONE);

                if (TextUtils.isEmpty(glossaryItem.getGlossaryTerm())) {
                    titleView.setVisibility(View.GONE);
                } else {
                    titleView.setVisibility(View.VISIBLE);
                    titleView.setText(glossaryItem.getGlossaryTerm());

                    // start focus on the title (if it's not empty)
                    webView.setNextFocusUpId(R.id.title);
                }

            } else {
                titleView.setVisibility(View.GONE);

                String[] languages = NativeGlue.getLanguages(filePath, itemId);

                // Perform check for more than one language
                boolean showLanguageMenu = (Arrays.asList(languages).size() > 1);

                languageMenu.setVisibility(showLanguageMenu ? View.VISIBLE : View.GONE);

                String lang = ReaderPreferencesMgr.getInstance().getPreferredLanguage();
                // A missing preference is stored as the default, so later popups read it back
                // instead of null.
                if (lang == null) {
                    ReaderPreferencesMgr.getInstance().savePreferredLanguage(DEFAULT_LANGUAGE);
                    lang = DEFAULT_LANGUAGE;
                }
                setLanguage(lang);
            }
            WebViewInjector.injectEnhancedGlossaryCSS(webView);
            String htmlString = WebViewInjector.prepareEpubHtml(glossaryItem.getDefinitionHtml(), cssFiles, jsFiles);
            // The item's file path is the base URL, so relative links and resources in the
            // definition resolve against it.
            webView.loadDataWithBaseURL(glossaryItem.getFilePath(), htmlString, "text/html", "utf-8", null);
        } else if (appendixItem instanceof FootNoteItem) {
            languageMenu.setVisibility(View.GONE);
            FootNoteItem footNoteItem = (FootNoteItem)appendixItem;
            if (TextUtils.isEmpty(footNoteItem.getFootNoteHeader())) {
                titleView.setVisibility(View.GONE);
            } else {
                // The title keeps whatever visibility the layout gives it in this case.
                titleView.setText(footNoteItem.getFootNoteHeader());
            }

            // Unlike glossaries, footnote HTML is loaded without CSS injection and without passing
            // through prepareEpubHtml.
            webView.loadDataWithBaseURL(footNoteItem.getFilePath(), footNoteItem.getDefinitionHtml(),  "text/html", "utf-8", null);
        }
    }

    /**
     * Shows lang on the label, wires the language button to a popup menu, and builds an
     * accessibility description that spells out the language code letter by letter.
     */
    void setLanguage(String lang) {

        languageText.setText(lang);

        languageMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list is fetched again on every tap rather than reusing the one from
                // renderUI.
                List<String> languages = Arrays.asList(NativeGlue.getLanguages(filePath, itemId));


                if (!languages.isEmpty()) {
                    // Allow parent activity to substitute the menu anchor with a different view.
                    View anchor = activity instanceof ActivityCallbacks ?
                            ((ActivityCallbacks) activity).getMenuAnchor() :
                            v;
                    PopupMenu popup = new PopupMenu(activity, anchor);
                    for (String language : languages) {
                        // Titles are uppercased for display and lowercased again on selection, so
                        // "ES" is saved and looked up as "es".
                        popup.getMenu().add(language.toUpperCase());
                    }

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        /*
                        * Click listener for language selection menu items
                        * */
                        public boolean onMenuItemClick(MenuItem item) {
                            // With an empty filePath the choice is ignored and the listener just
                            // returns false.
                            if (!TextUtils.isEmpty(filePath)) {
                                String selectedLang = item.getTitle().toString().toLowerCase();
                                ReaderPreferencesMgr.getInstance().savePreferredLanguage(selectedLang);

                                languageText.setText(selectedLang.toUpperCase());

                                // The result is cast to GlossaryItem, and its base URL is replaced
                                // by the normalized localhost URI, so relative references resolve
                                // through the local server.
                                GlossaryItem selectedGlossary = (GlossaryItem) NativeGlue.getGlossaryContent(filePath, itemId, selectedLang);
                                selectedGlossary.setFilePath( createNormalizedAppendixURI( httpPath, itemId ) );

                                // Clear the current content before loading the selected language
                                webView.loadUrl("about:blank");

                                String htmlString =
                                        WebViewInjector.prepareEpubHtml(selectedGlossary.getDefinitionHtml(), cssFiles, jsFiles);
                                webView.loadDataWithBaseURL(selectedGlossary.getFilePath(), htmlString, "text/html", "utf-8", null);

                                Object trackingItem = TrackedEvent.createLanguageSwitchEvent(selectedLang);
                                // Each handled switch posts a language-switch tracking event on
                                // the bus.
                                BusProvider.post(trackingItem);
                            }
                            // Returns false whether or not the choice was handled.
                            return false;
                        }
                    });

                    popup.show();
                }
            }
        });

        // Add content description for language menu button
        StringBuilder menuContentDescription = new StringBuilder();
        menuContentDescription.append(activity.getResources().getString(R.string.hint_glossary_language_menu));
        menuContentDescription.append(" ");
        // For "EN" the description is the hint text followed by " E N ", so screen readers read
        // each letter separately.
        for (int i =0; i < lang.length(); i++) {
            menuContentDescription.append(lang.charAt(i));
            menuContentDescription.append(" ");
        }
        languageMenu.setContentDescription(menuContentDescription);
    }

    /**
     * Builds an http URI on localhost at the reader server's port, with anEpubPath as the path and
     * aGlossaryTerm as the fragment, then normalizes away "." and ".." segments. For example, path
     * /book/a/../b.xhtml with term t1 becomes path /book/b.xhtml with fragment t1. The
     * multi-argument constructor quotes illegal characters, but a path not starting with "/" makes
     * it throw, and null is then returned.
     */
    private String createNormalizedAppendixURI( String anEpubPath, String aGlossaryTerm )
    {
        String        normalizedPath = null;
        URI           uri            = null;

        try
        {
            uri = new URI( "http", null, "localhost", ReaderCore.getInstance().getServerPort(), anEpubPath, null, aGlossaryTerm );
            uri = uri.normalize();

            normalizedPath = uri.toString();
        }
        catch (URISyntaxException e)
        {
            e.printStackTrace();
        }

        return normalizedPath ;
    }
}
