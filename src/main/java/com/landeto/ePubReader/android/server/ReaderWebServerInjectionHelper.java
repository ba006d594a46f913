/*
 * Turns a spine document into an HTML string ready to serve by reading the file into one string,
 * adding a fixed set of stylesheet and script tags just before "</head>", and adding view classes
 * to the body tag. The body's attributes come from a separate DOM parse of the same file and are
 * kept in bodyTagAttributes for the body rewrite. Both builders and the attribute map are instance
 * state reset at the start of each call, and getStringFromFile is synchronized so concurrent
 * requests cannot mix their contents.
 */
package com.landeto.ePubReader.android.server;

import android.text.TextUtils;
import android.util.Log;

import com.landeto.ePubReader.android.internal.ReaderCore;
import com.landeto.ePubReader.android.utils.Constants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ReaderWebServerInjectionHelper {
    private static final String TAG = ReaderWebServerInjectionHelper.class.getSimpleName();
    private static final String VENDOR_TAG = "vendor/";
    private static final String ASSET_FOLDER_JS_TAG = "js/";
    /**
     * Points back at this server's asset route, the "hardcoded_assets_path" branch of
     * ReaderWebServer.serve, so every injected href and src is loaded from app assets.
     */
    private static final String ASSET_MAIN_DIRECTORY = Constants.getLocalHostWithPort() + "hardcoded_assets_path/";
    private static final String CSS_REPLACEMENT_TAG = "css_replacement_tag";
    private static final String JS_SOURCE_REPLACEMENT_TAG = "js_replacement_tag";
    private static final String CDN_MATH_JAX_PATH = "mathjax/MathJax.js?config=MML_SVG";
    private static final String LOCAL_JS_FILE_PATH = "concatenatedJSAndroid.js";
    private static final String LOCAL_TEACHER_NOTES_JS_FILE_PATH = "teacherNotes.js";
    private static final String HEAD_END_TAG = "</head>";

    /**
     * Reused across calls and cleared by init instead of being reallocated.
     */
    private StringBuilder inputFileStringBuilder;
    private StringBuilder toBeInjectedTagsBuilder;

    private static final String BODY_OPENING_TAG = "<body";
    private static final String ROLES_KEY = "roles";
    private static final String INSTRUCTOR_KEY = "Instructor";

    /**
     * Set by extractXmlBodyTagAttributes, then read by modifyBodyTag and hasClassAttribute within
     * the same getStringFromFile call.
     */
    private NamedNodeMap bodyTagAttributes;

    public ReaderWebServerInjectionHelper() {
        init();
    }

    private void init() {
        if (inputFileStringBuilder == null) {
            inputFileStringBuilder = new StringBuilder();
        } else {
            inputFileStringBuilder.setLength(0);
        }

        if (toBeInjectedTagsBuilder == null) {
            toBeInjectedTagsBuilder = new StringBuilder();
        } else {
            toBeInjectedTagsBuilder.setLength(0);
        }
    }

    /**
     * Lines are appended without newlines, so "<p>a\nb</p>" becomes "<p>ab</p>". Because the
     * return sits in finally, a read error still returns whatever was read. An empty or unreadable
     * file returns "" with no tags injected.
     */
    public synchronized String getStringFromFile(File file) {
        init();
        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String line;

            // Parsed before reading so bodyTagAttributes holds this file's body; on parse failure
            // it is left null.
            extractXmlBodyTagAttributes(file);

            while ((line = reader.readLine()) != null) {
                inputFileStringBuilder.append(line);
            }
            reader.close();
        } catch (FileNotFoundException ex) {
            Log.e(TAG, "file not found " + ex.getMessage());
        } catch (IOException ex) {
            Log.e(TAG, "I/O exception" + ex.getMessage());
        } finally {
            if (!TextUtils.isEmpty(inputFileStringBuilder)) {
                // The order of the tags built here is the order they appear in the head: five
                // stylesheets, the MathJax loader, its config script, then the two local scripts.
                createAndAppendCSSTagUsingHref(ASSET_MAIN_DIRECTORY + "css/notes.css");
                createAndAppendCSSTagUsingHref(ASSET_MAIN_DIRECTORY + "css/brokenImage.css");
                createAndAppendCSSTagUsingHref(ASSET_MAIN_DIRECTORY + "css/teacherNotes.css");
                createAndAppendCSSTagUsingHref(ASSET_MAIN_DIRECTORY + "css/assetCredits.css");

                createAndAppendCSSTagUsingHref(ASSET_MAIN_DIRECTORY + "css/accessibilityHighlights.css");

                createAndAppendJSTag(ASSET_MAIN_DIRECTORY + ASSET_FOLDER_JS_TAG + VENDOR_TAG + CDN_MATH_JAX_PATH);
                createAndAppendMathJaxConfigScriptTag();
                createAndAppendJSTag(ASSET_MAIN_DIRECTORY + ASSET_FOLDER_JS_TAG + LOCAL_JS_FILE_PATH);
                createAndAppendJSTag(ASSET_MAIN_DIRECTORY + ASSET_FOLDER_JS_TAG + LOCAL_TEACHER_NOTES_JS_FILE_PATH);

                // The body is rewritten before head injection; both work on the same string and do
                // not overlap.
                StringBuilder tempFilebuilder = modifyBodyTag(inputFileStringBuilder);

                return injectScriptTagsIntoFileString(tempFilebuilder, toBeInjectedTagsBuilder.toString());
            } else {
                return inputFileStringBuilder.toString();
            }
        }
    }

    private void extractXmlBodyTagAttributes(File file) {
        bodyTagAttributes = null;
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        dbFactory.setValidating(false);
        // book content is untrusted, so external entities are not resolved
        try {
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        DocumentBuilder dBuilder;
        try {
            dBuilder = dbFactory.newDocumentBuilder();
            // Parsing reads the file separately from the line reader. Any parse failure is caught
            // below and leaves bodyTagAttributes null, which sends modifyBodyTag to its
            // plain-insert path.
            Document doc = dBuilder.parse(file);
            NodeList taglist = doc.getElementsByTagName("body");
            // A file with no body gives a null item, which leaves the attributes null.
            Node bodyTag = taglist.item(0);
            if (bodyTag != null) {
                bodyTagAttributes = bodyTag.getAttributes();
            }


        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }
    }

    private void createAndAppendCSSTagUsingHref(String href) {
        // The placeholder is swapped for the href, e.g. giving href="…/css/notes.css" inside a
        // link element followed by a newline.
        String linkTemplate = "<link rel=\"stylesheet\" type=\"text/css\" href=\"" + CSS_REPLACEMENT_TAG + "\"></link>";

        String linkCssInstance = linkTemplate.replace(CSS_REPLACEMENT_TAG, href);
        toBeInjectedTagsBuilder.append(linkCssInstance);
        toBeInjectedTagsBuilder.append("\n");
    }

    private void createAndAppendMathJaxConfigScriptTag() {
        String mathJaxConfigScript = "<script type=\"text/x-mathjax-config\">" +
                "MathJax.Hub.Config({displayAlign: 'inherit', showProcessingMessages: false, messageStyle: 'none', showMathMenu: false, showMathMenuMSIE: false, SVG: { useFontCache: true, useGlobalCache: true, font: 'STIX-Web' }});" +
                "</script>";
        toBeInjectedTagsBuilder.append(mathJaxConfigScript);
        toBeInjectedTagsBuilder.append("\n");
    }

    private void createAndAppendJSTag(String src) {
        String scriptTagTemplate = "<script src=\"" + JS_SOURCE_REPLACEMENT_TAG + "\"></script>";
        String jsInstance = scriptTagTemplate.replace(JS_SOURCE_REPLACEMENT_TAG, src);
        toBeInjectedTagsBuilder.append(jsInstance);
        toBeInjectedTagsBuilder.append("\n");
    }


    private String injectScriptTagsIntoFileString(StringBuilder fileAsString, String toBeInjectedTags) {
        // Every occurrence of "</head>" gets the tags placed before it. The match is
        // case-sensitive, so a file with none, or with "</HEAD>", is returned without injected
        // tags.
        return fileAsString.toString().replace(HEAD_END_TAG, toBeInjectedTags.concat(HEAD_END_TAG));
    }

    /**
     * Uses two paths. With no parsed attributes or no class attribute, a class attribute is
     * inserted right after "<body". Otherwise the whole opening tag is rebuilt from the DOM
     * attributes with the view classes appended to the existing class.
     */
    private StringBuilder modifyBodyTag(StringBuilder fileAsString) {
        // The role class is added only when the book's LTI params contain "roles".
        String viewRole = ReaderCore.getInstance().getBook().getLtiContext().getParams().get(ROLES_KEY);
        // With roles "Instructor" this gives "mhe-context-view-instructor " (lowercased, trailing
        // space); without a roles entry it is empty.
        String roleClass = viewRole != null ? "mhe-context-view-" + viewRole.toLowerCase() + " " : "";

        if (bodyTagAttributes == null || bodyTagAttributes.getLength() == 0 || !hasClassAttribute()) {
            int initialPosition = fileAsString.toString().indexOf(BODY_OPENING_TAG);
            if (initialPosition < 0) {
                return fileAsString;
            }
            // "<body id=\"x\">" becomes "<body class=\"mhe-context-view-instructor
            // mhe-context-view-digital\" id=\"x\">"; a file with no "<body" is returned unchanged.
            return fileAsString.insert(initialPosition + BODY_OPENING_TAG.length(), " class=\"" + roleClass + "mhe-context-view-digital\"");
        }

        int length = bodyTagAttributes.getLength();
        StringBuilder modifiedBodyTag = new StringBuilder();

        modifiedBodyTag.append(BODY_OPENING_TAG).append(" ");
        // Each attribute is written as name="value" followed by a space, e.g. class="page" becomes
        // class="page mhe-context-view-digital".
        for (int i = 0; i < length; i++) {
            Node currentAttr = bodyTagAttributes.item(i);
            String nodeName = currentAttr.getNodeName();
            String nodeValue = currentAttr.getNodeValue();
            modifiedBodyTag.append(nodeName).append("=\"");
            if (TextUtils.equals(currentAttr.getNodeName(), "class")) {
                nodeValue = nodeValue.concat(" ").concat(roleClass + "mhe-context-view-digital");
            }
            modifiedBodyTag.append(nodeValue);
            modifiedBodyTag.append("\"").append(" ");
        }
        modifiedBodyTag.append(">");
        // The first "<body" up to its first ">" is swapped for the rebuilt tag; later body tags
        // are left alone.
        return new StringBuilder(fileAsString.toString().replaceFirst(BODY_OPENING_TAG + "[^>]*>", modifiedBodyTag.toString()));

    }

    /**
     * Must only be called once bodyTagAttributes is non-null, as the short-circuit check in
     * modifyBodyTag ensures.
     */
    private boolean hasClassAttribute() {
        int length = bodyTagAttributes.getLength();
        for (int i = 0; i < length; i++) {
            Node currentAttr = bodyTagAttributes.item(i);
            if (TextUtils.equals(currentAttr.getNodeName(), "class")) {
                return true;
            }
        }
        return false;
    }

}
