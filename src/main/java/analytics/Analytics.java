package analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.landeto.common.analytics.MHEFirebaseAnalytics;
import com.landeto.common.analytics.ScreenView;
import com.landeto.common.analytics.TrackedEvent;

/**
 * Object for managing hits that will be tracked using analytics
 */
public final class Analytics {

    private static final String LOG_TAG = "Analytics";

    // Analytics properties -------------------------------------

    private static com.landeto.common.analytics.Analytics analytics;
    /**
     * Starts true, so calls made before startTrackerSession pass this check but still return early
     * because the delegate is null.
     */
    private static boolean isAnalyticsEnabled = true;
    private static boolean isDebugToastEnabled;

    // Track session methods ------------------------------------

    /**
     * @param context            The application context
     * @param analyticsEnabled   A flag indicating whether analytics is enabled.
     * @param debugToastsEnabled The boolean to set if analytical hits should be logged as a Toast
     */
    public static synchronized void startTrackerSession(Context context,
                                                        Boolean analyticsEnabled,
                                                        Boolean debugToastsEnabled) {
        // Auto-unboxing: a null Boolean for either flag throws NullPointerException here, before
        // anything is logged or created.
        isAnalyticsEnabled = analyticsEnabled;
        isDebugToastEnabled = debugToastsEnabled;

        Log.i(LOG_TAG, "analyticsEnabled=" + isAnalyticsEnabled);
        // When disabled, any delegate from an earlier enabled session is kept, but every track
        // method returns early on the flag.
        if (isAnalyticsEnabled) {
            // Each enabled call replaces the delegate with a fresh instance; the method is
            // synchronized so trackEvent never sees it mid-swap.
            analytics = new MHEFirebaseAnalytics(context);
            Log.i(LOG_TAG, "Start tracking session");
        }
    }

    // Screen view methods --------------------------------------

    /**
     * @param analyticsView The enum of the view path to be tracked
     */
    public static void trackScreenView(Activity activity, AnalyticsEnums.AnalyticsView analyticsView, String classname) {
        // Not synchronized, so it reads the flag and delegate without holding the class lock that
        // startTrackerSession writes under.
        if (!isAnalyticsEnabled || analyticsView == null || analytics == null) {
            return;
        }
        Log.i(LOG_TAG, "analyticsView=" + analyticsView.getViewLabel());

        try {
            String label = analyticsView.getViewLabel();
            // Every enum constant has a non-null path, so this guard only matters if a constant is
            // added with a null label.
            if (label != null) {
                Log.i(LOG_TAG, "setScreenName " + analyticsView.getViewLabel());
                analytics.trackView(new ScreenView(activity, label, classname));
            }
        } catch (NullPointerException npe) {
            // The exception is passed as the throwable, so a null message is never the log text.
            Log.e(LOG_TAG, "Analytics.trackView", npe);
        }
    }

    // Event methods --------------------------------------------

    /**
     * Submits an analytical hit
     *
     * @param dispatchEvent The completed event object to be submitted as a hit
     */
    public static synchronized void trackEvent(AnalyticsDispatchEvent dispatchEvent) {
        if (!isAnalyticsEnabled || analytics == null) {
            return;
        }
        try {
            // A null dispatchEvent fails on this line and is caught below as a
            // NullPointerException, so no hit is sent.
            Log.i(LOG_TAG, "analyticsEvent=" + dispatchEvent.eventCategory + ", " + dispatchEvent.eventAction + ", " + dispatchEvent.eventLabel + ", " + dispatchEvent.eventValue);
            String action = "";
            // A null action stays "" and the sub-action is never read; a null sub-action with a
            // non-null action throws.
            if(dispatchEvent.eventAction != null) {
                // Sub-action is joined with one space, e.g. "Open Mobile Book" + "Ch 3" gives
                // "Open Mobile Book Ch 3".
                action = dispatchEvent.eventSubAction.length() > 0 ?
                        dispatchEvent.eventAction + " " + dispatchEvent.eventSubAction :
                        dispatchEvent.eventAction;
            }

            Long value = null;
            if(dispatchEvent.eventValue != null) {
                // Integer widens to Long unchanged, e.g. 42 becomes 42L; a null value is passed on
                // as null.
                value = Long.valueOf(dispatchEvent.eventValue);
            }

            TrackedEvent trackedEvent = new TrackedEvent(dispatchEvent.eventCategory,
                    action,
                    dispatchEvent.eventLabel,
                    value);
            analytics.trackEvent(trackedEvent);

        } catch (IllegalArgumentException iae) {
            Log.e(LOG_TAG, "Analytics.trackEvent", iae);
        } catch (NullPointerException npe) {
            Log.e(LOG_TAG, "Analytics.trackEvent", npe);
        }
    }

    // Getter / Setter methods ----------------------------------

    /**
     * @return true if analytical hits should be logged as a Toast
     */
    public static boolean getDebugToastEnabled() {
        return isDebugToastEnabled;
    }

    /**
     * @param debugToastsEnabled The boolean to set if analytical hits should be logged as a Toast
     */
    public static void setDebugToastEnabled(boolean debugToastsEnabled) {
        isDebugToastEnabled = debugToastsEnabled;
    }

}
