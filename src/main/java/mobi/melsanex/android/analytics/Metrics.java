/*
 * Wraps a Google Analytics tracker to report screen views, exceptions, events and timings for one
 * subject. Each instance gets its own tracker from createTracker. The tracking id comes from the
 * analytics_tracking_id string resource and is kept in a static field shared by all instances. The
 * subject is either the given label or the context's class name; it names the screen in
 * screenShown and is the action of service events.
 */
package mobi.melsanex.android.analytics;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import mobi.melsanex.android.R;
import mobi.melsanex.android.log.Exceptions;

/**
 * Base class for metrics
 */
public class Metrics {

    public static final String EVENT_ACTION_BUTTON_PRESS = "Button";

    /**
     * Some simplistic event categories for google analytics events
     */
    public static final String EVENT_CATEGORY_APP = "Application";
    public static final String EVENT_CATEGORY_UI = "UIEvent";
    public static final String EVENT_CATEGORY_SERVICE = "Service";

    private final Context context;
    private final String subject;
    private final Tracker tracker;
    /**
     * Set on the first createTracker call and reused by every later one, so the resource lookup
     * happens once.
     */
    private static String trackerId;
    private static Tracker globalTracker;

    /**
     * Helper method to get the default metrics.
     *
     * @param context Metrics for the context
     */
    public static Metrics getMetrics(Context context) {
        return new Metrics(context, null);
    }

    /**
     * Helper method to get the default metrics.
     *
     * @param context Metrics for the context
     * @param label   label for context
     */
    public static Metrics getMetrics(Context context, String label) {
        return new Metrics(context, label);
    }


    public Metrics(Context context, String label) {
        this.context = context;

        // A null label falls back to the simple class name, so Metrics.getMetrics(activity) for a
        // class named MainActivity reports "MainActivity".
        if (label == null) {
            subject = context.getClass().getSimpleName();
        } else {
            subject = label;
        }

        this.tracker = createTracker(context);
    }

    public static Tracker createTracker(Context context) {
        if (trackerId == null) {
            trackerId = context.getString(R.string.analytics_tracking_id);
            // An unset or empty id fails with an exception here instead of going on to build a
            // tracker.
            if (TextUtils.isEmpty(trackerId)) {
                throw new IllegalStateException("string id 'analytics_tracking_id' must be set!");
            }
        }
        return GoogleAnalytics.getInstance(context).newTracker(trackerId);
    }

    public void screenHidden() {
        // Clearing the screen name keeps later hits from this tracker from being tied to this
        // subject's screen.
        tracker.setScreenName(null);
    }

    public void screenShown() {
        // The screen name is set on the tracker before the hit is built, so this screen view and
        // later hits carry it.
        tracker.setScreenName(subject);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public void exception(String description, Throwable throwable) {
        tracker.send(new HitBuilders.ExceptionBuilder()
                .setDescription(Exceptions.describe(description, throwable))
                .setFatal(false)
                .build()
        );
    }

    public void exception(Throwable throwable) {
        exception(null, throwable);
    }

    public void event(String category, String action, String label) {
        event(category, action, label, null);
    }

    public void event(String category, String action, String label, Long value) {
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder(category, action);

        // Label and value are optional; nulls leave them off the hit.
        if (label != null) {
            eventBuilder.setLabel(label);
        }
        if (value != null) {
            eventBuilder.setValue(value);
        }
        tracker.send(eventBuilder.build());
    }

    /**
     * The action argument is sent as the timing variable and timeMs as the timing value.
     */
    public void timedEvent(String category, String action, String label, Long timeMs) {
        tracker.send(new HitBuilders.TimingBuilder()
                .setCategory(category)
                .setLabel(label)
                .setVariable(action)
                .setValue(timeMs)
                .build());
    }

    /**
     * Log service event
     *
     * @param action
     */
    public void service(String action) {
        // Service events use the subject as the action and the given action as the label.
        event(EVENT_CATEGORY_SERVICE, subject, action);
    }

    /**
     * Log service event
     *
     * @param action
     */
    public void service(String action, Long timeMs) {
        // timeMs travels as the event value of an ordinary event, not as a timing hit.
        event(EVENT_CATEGORY_SERVICE, subject, action, timeMs);
    }
}
