/*
 * Serializable holder for a glossary entry's term, definition HTML, file path and legacy flag.
 */
package com.landeto.ePubReader.android.models;

import java.io.Serializable;

public class GlossaryItem implements Serializable {
    private String definitionHtml;
    private String glossaryTerm;
    private String filePath;
    /**
     * Starts as true, so an item counts as legacy unless setIsLegacy(false) is called.
     */
    private boolean isLegacy = true;

    public String getDefinitionHtml() {
        return definitionHtml;
    }

    public void setDefinitionHtml(String definitionHtml) {
        this.definitionHtml = definitionHtml;
    }

    public String getGlossaryTerm() {
        return glossaryTerm;
    }

    public void setGlossaryTerm(String glossaryTerm) {
        this.glossaryTerm = glossaryTerm;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public boolean isLegacy() {
        return this.isLegacy;
    }

    public void setIsLegacy(boolean isLegacy) {
        this.isLegacy = isLegacy;
    }
}
