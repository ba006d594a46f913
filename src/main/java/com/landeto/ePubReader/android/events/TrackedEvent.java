/*
 * Immutable analytics event made of a category, an action and an optional label and value. Fixed
 * events are shared static instances, and the static create methods build labelled ones. All
 * constructors are private, so these are the only ways to get an instance. toString joins the
 * non-null parts with colons.
 */
package com.landeto.ePubReader.android.events;

import com.landeto.ePubReader.android.models.AnnotationItem;

public class TrackedEvent {

    private static final String FONT_ADJUSTER_CATEGORY = "Font Adjuster";
    public static final String ANNOTATION_LIST_CATEGORY = "Annotation List";

    /**
     * Shared instances with no label or value, built once when the class loads.
     */
    public static TrackedEvent showFontAdjusterEvent = new TrackedEvent(FONT_ADJUSTER_CATEGORY, "Show");
    public static TrackedEvent hideFontAdjusterEvent = new TrackedEvent(FONT_ADJUSTER_CATEGORY, "Hide");
    public static TrackedEvent increaseFontSizeEvent = new TrackedEvent(FONT_ADJUSTER_CATEGORY, "Increase");
    public static TrackedEvent decreaseFontSizeEvent = new TrackedEvent(FONT_ADJUSTER_CATEGORY, "Decrease");
    public static TrackedEvent noteDeleteEvent = new TrackedEvent("Notes", "Delete");

    // TTS Analytics
    public static TrackedEvent textToSpeechPlayEvent = new TrackedEvent("TextToSpeech", "Play");

    private final String category;
    private final String action;
    private final String label;
    /**
     * Integer rather than int, so null can mark an absent value, which toString then omits.
     */
    private final Integer value;


    /**
     * The label is the language text exactly as passed.
     */
    public static TrackedEvent createLanguageSwitchEvent(String language){
        return new TrackedEvent("Language Switcher", "Language Selected", language);
    }

    public static TrackedEvent createSearchEvent(String textToSearch){
        return new TrackedEvent("Search", "Perform Search", textToSearch);
    }

    /**
     * The label is the constant's name lower-cased with the default locale; a null type throws
     * NullPointerException.
     */
    public static TrackedEvent createAnnotationSelectedEvent(AnnotationItem.AnnotationType annotationType){
        return new TrackedEvent("Annotation List", "Annotation Selected", annotationType.name().toLowerCase() );
    }

    public static TrackedEvent createAnnotationsExportedEvent(AnnotationItem.AnnotationType annotationType){
        return new TrackedEvent("Annotation List", "Export Annotations", annotationType.name().toLowerCase() );
    }

    /**
     * The two- and three-argument forms fill the missing fields with null.
     */
    private TrackedEvent(String category, String action) {
        this.category = category;
        this.action = action;
        this.label = null;
        this.value = null;
    }

    private TrackedEvent(String category, String action, String label) {
        this.category = category;
        this.action = action;
        this.label = label;
        this.value = null;
    }

    private TrackedEvent(String category, String action, String label, Integer value) {
        this.category = category;
        this.action = action;
        this.label = label;
        this.value = value;
    }

    public String getCategory() {
        return category;
    }

    public String getAction() {
        return action;
    }

    public String getLabel() {
        return label;
    }

    public Integer getValue() {
        return value;
    }

    @Override
    public String toString() {
        // Category and action always appear, and label and value are appended only when non-null.
        // For example, createSearchEvent("cat") gives "Search:Perform Search:cat", while
        // showFontAdjusterEvent gives "Font Adjuster:Show".
        String eventString = category + ":" + action;
        if (label != null) {
            eventString += ":" + label;
        }
        if (value != null) {
            eventString += ":" + value;
        }
        return eventString;
    }

}
