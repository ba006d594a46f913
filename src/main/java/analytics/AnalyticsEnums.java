/*
 * Defines three fixed sets of strings: screen paths, event category/action/label triples and book
 * display mode names. AnalyticsView labels go to Analytics.trackScreenView, which wraps them in a
 * ScreenView. AnalyticsEvent categories and actions are copied by the AnalyticsDispatchEvent
 * constructors, and Analytics.trackEvent later joins each action with any sub-action. Every
 * constant keeps its strings in final fields that are set once by its enum constructor, so the
 * enums share no changing state.
 */
package analytics;

/**
 * This class is used to create enums for all available analytics tracking events with a label name
 */
public class AnalyticsEnums {

    // Analytical enums

    public enum AnalyticsView {
        /**
         * Each label is the screen path passed as the ScreenView label. trackScreenView skips a
         * view only when its label is null, and no constant here has a null label. Nested paths
         * such as "/leveledReaders/search" begin with the path of their parent screen.
         */
        LOGIN("/login"),
        ABOUT("/about"),
        SETTINGS("/settings"),
        BOOKBAG("/bookbag"),
        BOOK_DETAIL("/bookDetail"),
        TOC("/toc"),
        EPUB_READER("/epubReader"),
        CHAPTER("/chapter"),
        COURSE_BOOKS("/courseBooks"),
        RESOURCE_LIBRARY("/resourceLibrary"),
        RESOURCE_BROWSE("/resourceBrowse"),
        RESOURCE_SEARCH("/resourceSearch"),
        RESOURCE_CATEGORIES("/resourceCategories"),
        RESOURCE_FILTER("/resourceFilter"),
        RESOURCE_DISPLAY("/resourceDisplay"),
        LEVELED_READERS("/leveledReaders"),
        LEVEL_READERS_SEARCH("/leveledReaders/search"),
        LESSON_PLANS("/lessonPlans"),
        LESSON_DETAILS("/lessonPlans/lessonDetails"),
        LIBRARY("/library"),
        MAINTENANCE("/maintenance"),
        THIS_WEEKS_READS("/thisWeeksReads"),
        THIS_WEEKS_READS_SEARCH("/thisWeeksReads/search"),
        TODO_LIST("/todo"),
        TODO_DETAILS("/todo/todoDetails");

        /**
         * Set once in the constructor. getViewLabel returns this exact string both for the log
         * line and for the tracked view.
         */
        private final String viewLabel;

        /**
         * Specify which path the ViewObject attached to this enum will track
         *
         * @param viewLabel The <code>String</code> path of the view that is being tracked
         */
        private AnalyticsView(String viewLabel) {
            this.viewLabel = viewLabel;
        }

        /**
         * @return The <code>String</code> path that this enum will track
         */
        public String getViewLabel() {
            return viewLabel;
        }
    }

    /**
     * For each constant, the first argument becomes the hit's category and the second its action.
     * Analytics.trackEvent adds a non-empty sub-action after a space. For example,
     * MOBILE_BOOKS_OPEN with the sub-action "Chapter 3" is sent with the action "Open Mobile Book
     * Chapter 3". The three-argument AnalyticsDispatchEvent constructor sets an empty sub-action,
     * which leaves "Open Mobile Book" as it is.
     */
    public enum AnalyticsEvent {
        /**
         * The third argument is the event label, and every constant here passes an empty string.
         * The label on a dispatched hit comes from the eventLabel argument of the
         * AnalyticsDispatchEvent constructor.
         */
        APPLICATION_EMAIL_SUPPORT("Application", "Email Support", ""),
        USER_SESSION_LOGIN("User Session", "Login", ""),
        USER_SESSION_AUTO_LOGIN("User Session", "Auto-Login", ""),
        USER_SESSION_LOGOUT("User Session", "Logout", ""),
        MOBILE_BOOKS_OPEN("Mobile Books", "Open Mobile Book", ""),
        MOBILE_BOOKS_CLOSE("Mobile Books", "Mobile Book Closed", ""),
        MOBILE_BOOKS_DELETE("Mobile Books", "Delete Mobile Book", ""),
        MOBILE_BOOKS_DOWNLOAD("Mobile Books", "Download Mobile Book", ""),
        MOBILE_BOOKS_DOWNLOAD_CANCEL("Mobile Books", "Cancel Mobile Book Download", ""),
        MOBILE_BOOKS_DOWNLOAD_PAUSE("Mobile Books", "Pause Mobile Book Download", ""),
        MOBILE_BOOKS_DOWNLOAD_COMPLETED("Mobile Books", "Completed Mobile Book Download", ""),
        MOBILE_BOOKS_DISPLAY_MODE("Application", "Display Mode", ""),
        MOBILE_BOOKS_SAVE_DATA("Mobile Books", "Save Mobile Book Data", ""),
        MOBILE_BOOKS_NOT_AVAILABLE("Mobile Books", "Not Available", ""),
        VENDOR_CRASH_HURIX("Vendor Library", "Hurix closed with Exception", ""),
        VENDOR_CRASH_VITAL_SOURCE("Vendor Library", "VS closed with Exception", ""),
        CHAPTER_TOC_EXPANDED("Mobile Books", "Chapter TOC Expanded", ""),
        CHAPTER_TOC_COLLAPSED("Mobile Books", "Chapter TOC Collapsed", ""),
        SECTION_SECTION_LINK("Mobile Books", "Link to Section", ""),
        SECTION_CHAPTER_LINK("Mobile Books", "Link to Chapter", ""),
        SECTION_SCROLL_NEXT("Mobile Books", "Scroll to Next Section", ""),
        SECTION_SCROLL_PREVIOUS("Mobile Books", "Scroll to Previous Section", ""),
        SECTION_ANCHOR("Mobile Books", "Link to Anchor", ""),
        SECTION_FOOTNOTE_LINK("Mobile Books", "Link to Footnote", ""),
        SECTION_GLOSSARY_LINK("Mobile Books", "Link to Glossary", ""),
        SECTION_IMAGE_LINK("Mobile Books", "Image Clicked", ""),
        SECTION_AUDIO_LINK("Mobile Books", "Play Audio", ""),
        SECTION_VIDEO_LINK("Mobile Books", "Play Video", ""),
        ORIENTATION_CHANGED("Mobile Books", "Orientation Changed", ""),
        TEXT_SIZE_SMALLER("Mobile Books", "Text Size Made Smaller", ""),
        TEXT_SIZE_LARGER("Mobile Books", "Text Size Made Larger", ""),
        TEXT_HIGHLIGHT_ADDED("Mobile Books", "Text Highlight Added", ""),
        TEXT_HIGHLIGHT_DELETED("Mobile Books", "Text Highlight Deleted", ""),
        TEXT_HIGHLIGHT_MODIFIED("Mobile Books", "Text Highlight Modified", ""),
        TEXT_NOTE_ADDED("Mobile Books", "Text Note Added", ""),
        TEXT_NOTE_DELETED("Mobile Books", "Text Note Deleted", ""),
        TEXT_NOTE_MODIFIED("Mobile Books", "Text Note Modified", ""),
        RESOURCE_LIBRARY_NODE("Resources", "Navigate to Resource Library Node", ""),
        RESOURCE_LIBRARY_SEARCH("Resources", "Search Resource Library", ""),
        RESOURCE_LIBRARY_BROWSE("Resources", "Browse Resource Library", ""),
        LEVELED_READERS_SEARCH("Leveled Readers", "Search Leveled Readers", ""),
        LESSON_PLANS("Lesson Plans", "Navigate to Lesson Plan Node", ""),
        TODO_EXTERNAL_ASSIGNMENT("Todo", "Launch External Assignment", ""),
        RESOURCES_OPEN_INTERNAL("Resources", "Open Internal", ""),
        RESOURCES_OPEN_EXTERNAL("Resources", "Open External", ""),
        RESOURCES_OPEN_UNSUPPORTED("Resources", "Open Unsupported", ""),
        RESOURCES_OPEN_MIXED("Resources", "Open Mixed", ""),
        RESOURCES_SAVE_DATA("Resources", "Save Resource Data", "");

        private final String eventCategory;
        private final String eventAction;
        private final String eventLabel;

        /**
         * The strings are stored as given. A null action would become "" in Analytics.trackEvent,
         * while a null category would reach TrackedEvent unchanged.
         */
        private AnalyticsEvent(String eventCategory, String eventAction, String eventLabel) {
            this.eventCategory = eventCategory;
            this.eventAction = eventAction;
            this.eventLabel = eventLabel;
        }

        /**
         * Both AnalyticsDispatchEvent constructors read this, so every dispatch event built from a
         * constant carries its category.
         */
        public String getEventCategory() {
            return eventCategory;
        }

        public String getEventAction() {
            return eventAction;
        }

        public String getEventLabel() {
            return eventLabel;
        }
    }

    /**
     * Two book layouts. getMode returns the lowercase string for each, so GRID gives "grid" and
     * LIST gives "list".
     */
    public enum DisplayMode {
        GRID("grid"),
        LIST("list");

        private final String mode;

        /**
         * Book display mode
         *
         * @param mode The <code>String</code> representation of the book display mode
         */
        private DisplayMode(String mode) {
            this.mode = mode;
        }

        /**
         * @return The <code>String</code> representation of the book display mode
         */
        public String getMode() {
            return mode;
        }
    }

}
