/*
 * Holds one reader annotation (a highlight, note or placemark) built from a map keyed by the
 * FieldNames constants, plus view state that is marked transient so Java serialization skips it.
 * The map constructor fills only the stored fields; the spine index, HTML id, layout flag and
 * expansion flags are set afterwards through setters. The chapter title is resolved lazily from
 * the spine index through the ReaderCore singleton and the native container, so both must be ready
 * before getChapterTitle is called.
 */
package com.landeto.ePubReader.android.models;

import android.text.TextUtils;

import com.landeto.ePubReader.android.internal.ReaderCore;
import com.landeto.ePubReader.android.nativeGlue.NativeGlue;

import java.util.Map;

public class AnnotationItem  implements Comparable<AnnotationItem> {

    /**
     * Key and highlight-class constants; being compile-time constants, they are reachable without
     * an AnnotationItem instance even though this inner class is not static.
     */
    public class AnnotationUtils {
        public static final String SELECTION_KEY = "selection";
        public static final String PLACEMARK_KEY = "placemark";
        public static final String NOTE_TEXT_KEY = "noteText";

        public static final String YELLOW_HIGHLIGHT = "yellow-highlight";
        public static final String GREEN_HIGHLIGHT = "green-highlight";
        public static final String BLUE_HIGHLIGHT = "blue-highlight";
        public static final String PINK_HIGHLIGHT = "pink-highlight";
    }

    /**
     * AnnotationType indicates whether this annotation is
     * a note, highlight, or placemark.
     */

    public enum AnnotationType {
        HIGHLIGHT,
        NOTE,
        PLACEMARK
    }


    /**
     * Keys looked up by the map constructor; interface fields are implicitly public static final.
     */
    public interface FieldNames {
        String COLOR_FIELD_NAME = "color";
        String HIGHLIGHT_FIELD_NAME = "highlight";
        String DETACHED = "detached";
        String HTML_FIELD_NAME = "html";
        String TEXT_FIELD_NAME = "text";
        String NOTE_FIELD_NAME = "note";
        String PLACEMARKTEXT_FIELD_NAME = "placemarkText";
        String MODIFIED_DATE = "modifiedDate";
        String CREATED_DATE = "createdDate";
        String CFI_FIELD_NAME = "cfi";
        String CREATED_BY = "createdBy";
        String MODIFIED_BY = "modifiedBy";
    }

    private String color;
    private Boolean highlight;
    private Boolean detached;

    //This represents text extracted from the EPUB DOM
    private String html;
    //Contains exactly the words that the user sees in the highlight/selection
    private String text;
    private String note;
    private String placemarkText;
    private Number createdDate;
    private Number modifiedDate;
    /**
     * Starts true so a freshly built item is rendered on the first layout pass.
     */
    private transient Boolean needsLayout = true;
    private transient String annotationHtmlId;

    private transient Boolean expandable;
    private transient Boolean expanded;
    //The location in terms of url and xPath
    private String cfi;
    /**
     * Defaults to 0 and is never filled by the map constructor, so callers must set it before
     * relying on compareTo, equals or getChapterTitle.
     */
    private transient int spineIndex;
    private transient String chapterTitle;

    private String createdBy;
    private String modifiedBy;

    public AnnotationItem(){}

    /**
     * Each map value is cast to its field's type, so a value of another type throws
     * ClassCastException and a missing key leaves the field null, except highlight and detached,
     * which the setters turn into false. Text is stored untrimmed here, unlike setText.
     */
    public AnnotationItem(Map<String, Object> annotPacketMap){
        this.color = (String) annotPacketMap.get(FieldNames.COLOR_FIELD_NAME);
        this.setHighlight((Boolean) annotPacketMap.get(FieldNames.HIGHLIGHT_FIELD_NAME));
        this.setDetached((Boolean) annotPacketMap.get(FieldNames.DETACHED));
        this.html = (String) annotPacketMap.get(FieldNames.HTML_FIELD_NAME);
        this.note =  (String) annotPacketMap.get(FieldNames.NOTE_FIELD_NAME);
        this.placemarkText =  (String) annotPacketMap.get(FieldNames.PLACEMARKTEXT_FIELD_NAME);
        this.cfi =  (String) annotPacketMap.get(FieldNames.CFI_FIELD_NAME);
        this.text =  (String) annotPacketMap.get(FieldNames.TEXT_FIELD_NAME);
        this.createdDate =  (Number) annotPacketMap.get(FieldNames.CREATED_DATE);
        this.modifiedDate =  (Number) annotPacketMap.get(FieldNames.MODIFIED_DATE);
        this.createdBy = (String) annotPacketMap.get((FieldNames.CREATED_BY));
        this.modifiedBy = (String) annotPacketMap.get((FieldNames.MODIFIED_BY));
    }

    public String getAnnotationHtmlId() {
        return annotationHtmlId;
    }

    public void setAnnotationHtmlId(String annotationHtmlId) {
        this.annotationHtmlId = annotationHtmlId;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    /**
     * Null-safe unboxing: a null flag reads as false.
     */
    public boolean isHighlight() {
        return highlight != null && highlight;
    }

    /**
     * Normalizing null to false keeps the field non-null for every item built through the map
     * constructor.
     */
    public void setHighlight(Boolean highlight) {
        this.highlight = highlight == null ? false : highlight;
    }

    /**
     * Returns the boxed value, which is null only on an item made with the no-argument constructor
     * whose flag was never set.
     */
    public Boolean isDetached() {
        return detached;
    }

    public void setDetached(Boolean detached) {
        this.detached = detached == null ? false : detached;
    }

    public String getHtml() {
        return html;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getPlacemarkText() {
        return placemarkText;
    }

    public void setPlacemarkText(String placemarkText) {
        this.placemarkText = placemarkText;
    }

    public String getText() {
        return text;
    }

    /**
     * Trims surrounding whitespace; a null argument throws NullPointerException.
     */
    public void setText(String text) {
        this.text = text.trim();
    }

    public int getSpineIndex() {
        return spineIndex;
    }

    public void setSpineIndex(int spineIndex) {
        this.spineIndex = spineIndex;
    }

    public boolean hasPlaceMark() {
        // TextUtils.isEmpty already treats null as empty, so this is true only for a non-empty
        // placemark.
        return this.getPlacemarkText() != null && !TextUtils.isEmpty(getPlacemarkText());
    }

    public boolean hasNote() {
        // True only when the note is non-null and non-empty.
        return this.getNote() != null  && !TextUtils.isEmpty(getNote());
    }

    /**
     * The unix timestamp of when this annotationitem was created.
     * All dates can be converted to a date object by new Date(unixTimeStamp)
     */
    public Number getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Number createdDate) {
        this.createdDate = createdDate;
    }

    /**
     * The unix timestamp of when this annotationitem was modified.
     * All dates can be converted to a date object by new Date(unixTimeStamp)
     */
    public Number getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(Number modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    /**
     * Dirty flag for re-rendering this item.
     */
    public Boolean needsLayout() {
        return needsLayout;
    }

    public void setNeedsLayout(Boolean needsLayout) {
        this.needsLayout = needsLayout;
    }

    public Boolean isExpandable() {
        return expandable;
    }

    public void setExpandable(Boolean expandable) {
        this.expandable = expandable;
    }

    public Boolean getExpanded() {
        return expanded;
    }

    public void setExpanded(Boolean expanded) {
        this.expanded = expanded;
    }

    /**
     * A "Location" that allows for global navigation across resources in our web view
     */
    public String getCfi() {
        return cfi;
    }

    public void setCfi(String cfi) {
        this.cfi = cfi;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public String getModifiedBy() {
        return modifiedBy;
    }

    public void setModifiedBy(String modifiedBy) {
        this.modifiedBy = modifiedBy;
    }

    /**
     * Equality uses the spine index, both dates, the cfi, the two expansion flags and the HTML id;
     * color, note and text are ignored, so toggling expansion changes equality while editing the
     * note does not.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AnnotationItem)) return false;

        AnnotationItem that = (AnnotationItem) o;
        // Cheapest check first: items in different spine entries can never be equal.
        if(this.spineIndex != that.spineIndex) return false;
        // Dates and cfi are compared null-safely, so items without them can still be compared.
        if (createdDate != null ? !createdDate.equals(that.createdDate) : that.createdDate != null) return false;
        if (modifiedDate != null ? !modifiedDate.equals(that.modifiedDate) : that.modifiedDate != null) return false;
        if (cfi != null ? !cfi.equals(that.cfi) : that.cfi != null) return false;

        // Transient view state takes part in equality, so the same annotation in two different UI
        // states compares unequal.
        if (expandable != null ? !expandable.equals(that.expandable) : that.expandable != null) return false;
        if (expanded != null ? !expanded.equals(that.expanded) : that.expanded != null) return false;

        // The HTML id is compared last and null-safely, with two null ids counting as equal.
        return this.annotationHtmlId != null ? this.annotationHtmlId.equals(that.annotationHtmlId) : that.annotationHtmlId == null;
    }

    /**
     * Hashes only fields that equals also compares, so equal items always get equal hashes.
     */
    @Override
    public int hashCode() {
        int result = createdDate != null ? createdDate.hashCode() : 0;
        result = 31 * result + (modifiedDate != null ? modifiedDate.hashCode() : 0);
        result = 31 * result + (cfi != null ? cfi.hashCode() : 0);
        // Example: with both dates and the cfi null and spineIndex 3, the result is 31*0+0, then
        // 0, then 31*0+3 = 3.
        result = 31 * result + spineIndex;
        return result;
    }

    public void setChapterTitle(String chapterTitle){
        this.chapterTitle = chapterTitle;
    }

    public String getChapterTitle() {
        // Resolves the title only when it is null or empty, then caches it in the field.
        if(TextUtils.isEmpty(chapterTitle)){
            int currentSpineIndex = this.getSpineIndex();
            // Asks the native container for a location reference at this item's spine index.
            long cfiRef1 = NativeGlue.getCFIFromSpineIndex(ReaderCore.getInstance().getContainerRef(), currentSpineIndex);
            // When the reference is 0 or -1 no title is assigned, so it stays empty and the lookup
            // runs again on the next call.
            if (CFI.isValidCFI(cfiRef1)) {
                int pkgIndex = NativeGlue.getPkgIndexForLocation(ReaderCore.getInstance().getContainerRef(), cfiRef1);
                // The location is mapped to its package index, and that data source's title,
                // trimmed, becomes the chapter title.
                chapterTitle = ReaderCore.getInstance().getBook().getDataSrc(pkgIndex).getDataSrcTitle().trim();
            }

        }

        return chapterTitle;
    }

    @Override
    public int compareTo(AnnotationItem another) {
        if(this.getSpineIndex() > another.getSpineIndex())
            return 1;
        if(this.getSpineIndex() < another.getSpineIndex())
            return -1;

        return 0;
    }
}
