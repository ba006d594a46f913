/*
 * Holds one glossary term, the document's head markup and the markup of each of its definitions,
 * and renders them as a standalone HTML page for a popover.
 */
package com.landeto.clo.player.api.module.feature.glossary;

import java.util.ArrayList;
import java.util.List;

public class GlossaryDefinition {
    private String term;
    private String glossaryHead;
    private List<String> entries;

    public GlossaryDefinition(String term, String head) {
        this.term = term;
        this.glossaryHead = head;
        this.entries = new ArrayList<String>();
    }

    /**
     * For term "acid", head "<head></head>" and one entry "<dd>x</dd>", this yields
     * <html><head></head><body><dl><dt>acid</dt><dd>x</dd></dl></body></html>. Entries are
     * inserted as-is, in the order they were added.
     */
    public String toHtml() {
        String definition = "<html>" + this.glossaryHead;
        definition += "<body><dl>";

        definition += "<dt>" + this.term + "</dt>";
        for (String entry : this.entries) {
            definition += entry;
        }

        definition += "</dl></body>";
        definition += "</html>";
        return definition;
    }

    // Returns the HTML form of the definition
    public String toString() {
        return this.toHtml();
    }
    public String getTerm() {
        return term;
    }

    public String getGlossaryHead() {
        return glossaryHead;
    }

    /**
     * Returns the backing list itself, so changes made through it alter the rendered HTML.
     */
    public List<String> getEntries() {
        return entries;
    }

    public void addEntry(String entry) {
        this.entries.add(entry);
    }

}
