/*
 * Event naming a screen by a path-like string from the ScreenName enum, plus optional details
 * text. Each constant keeps its path, and toString returns that path, so both constructors store
 * the path rather than the constant name.
 */
package com.landeto.ePubReader.android.events;

public class ScreenViewEvent {
    private final String screenName;
    private final String details;

    public enum ScreenName {

        READER_VIEW("/epubView"),
        LINK_DOWNLOAD("/linkDownload"),
        ASSET_CREDITS("/assetCredits"),
        GLOSSARY("/glossary"),
        FOOTNOTE("/footnote"),
        ADD_NOTE("/addNote"),
        EDIT_NOTE("/editNote"),
        SEARCH("/search"),
        TABLE_OF_CONTENTS("/toc"),
        PLACEMARKS("/placemarks"),
        NOTES_LIST("/notes"),
        HIGHLIGHTS_LIST("/highlights"),
        IMAGE_VIEW("/imagePreview");

        private final String stringValue;

        ScreenName(String stringValue) {
            this.stringValue = stringValue;
        }

        /**
         * Overridden so that SEARCH yields "/search" rather than "SEARCH"; the constructors rely
         * on this.
         */
        @Override
        public String toString() {
            return stringValue;
        }
    }

    public ScreenViewEvent(ScreenName name, String details) {
        screenName = name.toString();
        this.details = details;
    }

    /**
     * Details stay null for screens recorded without extra text.
     */
    public ScreenViewEvent(ScreenName name) {
        screenName = name.toString();
        this.details = null;
    }

    public String getScreenName() {
        return screenName;
    }

    public String getDetails() {
        return details;
    }


}
