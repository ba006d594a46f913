/*
 * Reads a glossary XHTML file on a background thread into a map from each dt element's id to a
 * GlossaryDefinition. A pull-parser loop tracks the head markup, the latest dt id and the text of
 * the latest dfn element. currentNodeAsText copies out each dd's markup, which is added to the
 * definition for the current id. The listener is called once on that background thread: with the
 * map on success, or with the exception on a file, XML or I/O failure.
 */
package com.landeto.clo.player.api.module.feature.glossary;

import android.util.Xml;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GlossaryParser {
    public interface GlossaryParserCompleteListener {
        public void onGlossaryParseComplete(Map<String, GlossaryDefinition> glossary);
        public void onGlossaryParseError(Exception e);
    }
    
    // Public methods
    public static void parseGlossaryAsync(final String glossaryPath, final GlossaryParserCompleteListener glossaryParserCompleteListener) {
        // Run the parse in a new thread to not block
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File glossaryHtml = new File(glossaryPath);
                    // setInput with a null encoding lets the parser detect the encoding from the
                    // document itself.
                    BufferedInputStream in = new BufferedInputStream(new FileInputStream(glossaryHtml));
                    XmlPullParser xpp = Xml.newPullParser();
                    xpp.setInput(in, null);
                    String head = "";
                    String term = null;
                    String id = null;
                    // Parsing state: head stays empty until a head element is met. term and id
                    // carry over from the last dfn and dt to every later dd.
                    boolean isDefinition = false;

                    Map<String, GlossaryDefinition> glossary = new HashMap<String, GlossaryDefinition>();

                    int event;
                    event = xpp.getEventType();
                    while (event != XmlPullParser.END_DOCUMENT) {
                        String name = xpp.getName();
                        switch (event) {
                            case XmlPullParser.START_TAG:
                                // Any start tag clears the flag, so only text directly after an
                                // opening dfn, before another tag opens, becomes the term.
                                isDefinition = name.equals("dfn");
                                if (name.equals("head")) {
                                    // Consumes the whole head subtree and leaves the parser on
                                    // head's end tag. The next() call below then steps past it, so
                                    // this loop never sees head's children.
                                    head = currentNodeAsText(xpp);
                                }
                                // Building the glossary term involves grabbing the id of the term (dt) node
                                if (name.equals("dt")) {
                                    id = xpp.getAttributeValue("", "id");
                                }
                                // Grab the value of all dd tag text, along with the dt term name and save it
                                if (name.equals("dd")) {
                                    String entry = currentNodeAsText(xpp);
                                    // Several dd elements after one dt collect into one
                                    // definition, whose term and head are fixed by the first dd. A
                                    // dd before any dt is stored under a null key.
                                    GlossaryDefinition def = glossary.get(id);
                                    if (def == null) {
                                        def = new GlossaryDefinition(term, head);
                                        glossary.put(id, def);
                                    }
                                    def.addEntry(entry);
                                }

                                break;
                            case XmlPullParser.END_TAG:
                                if (name.equals("dfn")) {
                                    isDefinition = false;
                                }
                                break;
                            case XmlPullParser.TEXT:
                                if (isDefinition) {
                                    term = xpp.getText().trim();
                                }
                                break;
                        }

                        event = xpp.next();
                    }

                    // A valid glossary!
                    glossaryParserCompleteListener.onGlossaryParseComplete(glossary);

                } catch (FileNotFoundException e) {
                    glossaryParserCompleteListener.onGlossaryParseError(e);
                } catch (XmlPullParserException e) {
                    glossaryParserCompleteListener.onGlossaryParseError(e);
                } catch (IOException e) {
                    glossaryParserCompleteListener.onGlossaryParseError(e);
                }
            }
        }).start();
    }
    

    // Private methods
    private static String currentNodeAsText(XmlPullParser xpp) throws XmlPullParserException, IOException {
        // Rebuilds the current element and its contents as a markup string. The outer tag is
        // written without attributes, while nested start tags keep theirs. Text is trimmed, so
        // <dd>a <i>b</i></dd> becomes <dd>a<i>b</i></dd>. The loop stops at the first end tag with
        // the same name and leaves the parser on it.
        String name = xpp.getName();
        String element = "<" + name + ">";
        boolean isStartTag = true;

        xpp.next();
        while (isStartTag) {
            int event = xpp.getEventType();
            String nextName = xpp.getName();
            switch (event) {
                case XmlPullParser.START_TAG:
                    if (nextName != null) {
                        String alias = nextName;
                        String attributes = getAttributes(xpp);
                        element += "<" + alias + attributes + ">";
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (nextName != null) {
                        if (nextName.equals(name)) {
                            isStartTag = false;
                        }

                        String alias = nextName;
                        element += "</" + alias + ">";
                    }

                    break;
                case XmlPullParser.TEXT:
                    element += xpp.getText().trim();
                    break;
            }

            // next() is skipped on the closing tag so the caller's loop advances past it.
            if (isStartTag) {
                xpp.next();
            }
        }

        return element;
    }

    private static String getAttributes(XmlPullParser xpp) {
        String attrString = "";
        // Each attribute becomes a leading space plus name="value". For id x and class y the
        // result is ' id="x" class="y"'.
        for (int i = 0; i < xpp.getAttributeCount(); i++) {
            attrString += " " + xpp.getAttributeName(i) + "=\"" + xpp.getAttributeValue(i) + "\"";
        }
        return attrString;
    }
}
