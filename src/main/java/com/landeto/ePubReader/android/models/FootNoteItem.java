/*
 * Serializable holder for a footnote's header, definition HTML and file path. Each field is null
 * until its setter runs.
 */
package com.landeto.ePubReader.android.models;

import java.io.Serializable;

public class FootNoteItem implements Serializable {
    private String definitionHtml;
    private String footNoteHeader;
    private String filePath;

    public String getDefinitionHtml() {
        return definitionHtml;
    }

    public void setDefinitionHtml(String definitionHtml) {
        this.definitionHtml = definitionHtml;
    }

    public String getFootNoteHeader() {
        return footNoteHeader;
    }

    public void setFootNoteHeader(String footNoteHeader) {
        this.footNoteHeader = footNoteHeader;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
