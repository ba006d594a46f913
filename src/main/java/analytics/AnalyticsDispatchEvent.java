package analytics;

/**
 * Object for creating event hits that will be tracked by analytics
 */

public class AnalyticsDispatchEvent {

    /**
     * Immutable once built; Analytics reads these fields directly rather than through getters.
     */
    public final String eventCategory;
    public final String eventSubAction;
    public final String eventAction;
    public final String eventLabel;
    public final Integer eventValue;

    /**
     * Creates an event object to be used to track event hits
     *
     * @param analyticsEvent The enum of analytics event. The eventAction and eventCategory come from here.
     * @param eventLabel     The <code>String</code> label name
     * @param eventValue     The <code>Integer</code> value.  This is optional; pass in
     *                       <code>null</code> if only label is specified
     */
    public AnalyticsDispatchEvent(AnalyticsEnums.AnalyticsEvent analyticsEvent, String eventLabel,
                                  Integer eventValue) {

        // analyticsEvent must be non-null; a null enum throws NullPointerException here.
        this.eventCategory = analyticsEvent.getEventCategory();
        // Defaults to "" so toString and Analytics.trackEvent can call length() without a null
        // check.
        this.eventSubAction = "";
        this.eventAction = analyticsEvent.getEventAction();
        this.eventLabel = eventLabel;
        this.eventValue = eventValue;
    }

    /**
     * eventSubAction must not be null: toString and Analytics.trackEvent call length() on it.
     */
    public AnalyticsDispatchEvent(AnalyticsEnums.AnalyticsEvent analyticsEvent,
                                  String eventSubAction,
                                  String eventLabel,
                                  Integer eventValue) {

        this.eventCategory = analyticsEvent.getEventCategory();
        this.eventSubAction = eventSubAction;
        this.eventAction = analyticsEvent.getEventAction();
        this.eventLabel = eventLabel;
        this.eventValue = eventValue;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("AnalyticsDispatchEvent [category=");
        builder.append(eventCategory);
        builder.append(", action=");
        builder.append(eventAction);
        // A sub-action is appended with one space, matching how Analytics.trackEvent builds the
        // tracked action.
        if(eventSubAction.length() > 0) {
            builder.append(" ");
            builder.append(eventSubAction);
        }
        builder.append(", label=");
        builder.append(eventLabel);
        builder.append(", value=");
        builder.append(eventValue);
        builder.append("]");
        return builder.toString();
    }
}
