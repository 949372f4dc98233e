package app.analytics;

import android.content.Context;

import app.log.AppLog;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Usage analytics. There is no analytics backend here: events, screens and users are recorded
 * through AppLog under the tag "Analytics". The callers name the same event factory in several
 * ways (event, track, startEvent, logEvent, ...); all of them start an Event.
 */
public class AnalyticsTracker {

    private static final String TAG = "Analytics";
    private static AnalyticsTracker instance;

    private String userId;

    public static synchronized AnalyticsTracker getInstance(Context context) {
        if (instance == null) {
            instance = new AnalyticsTracker();
        }
        return instance;
    }

    public void init() {
        AppLog.info(TAG, "init");
    }

    public Event event(String name) {
        return new Event(name);
    }

    public Event track(String name) {
        return event(name);
    }

    public EventBuilder startEvent(String name) {
        return new EventBuilder(name);
    }

    public Event logEvent(String name) {
        return event(name);
    }

    public Event createEvent(String name) {
        return event(name);
    }

    public Event newEvent(String name) {
        return event(name);
    }

    public Event timedEvent(String name) {
        return event(name);
    }

    public Event screenView(String name) {
        return event(name);
    }

    public Event setScreen(String name) {
        return event(name);
    }

    public Event setScreenName(String name) {
        return event(name);
    }

    public void trackEvent(String name) {
        event(name).send();
    }

    public void trackUser(String userId) {
        this.userId = userId;
        AppLog.info(TAG, "user " + userId);
    }

    /** Records a user property such as "Has_Smart_Meter". */
    public void setFlag(String name) {
        AppLog.info(TAG, "property " + name);
    }

    public void logUserProperty(String name) {
        setFlag(name);
    }

    public void flush() {
        AppLog.debugTagged(TAG, "flush");
    }

    /**
     * One event with its parameters; nothing is recorded until send().
     */
    public class Event {
        private final String name;
        private final Map<String, Object> params = new LinkedHashMap<>();

        Event(String name) {
            this.name = name;
        }

        public Event put(String key, Object value) {
            params.put(key, value);
            return this;
        }

        public Event putParam(String key, Object value) {
            return put(key, value);
        }

        public void send() {
            AppLog.info(TAG, name + " " + params + (userId != null ? " user=" + userId : ""));
        }
    }

    public class EventBuilder extends Event {
        EventBuilder(String name) {
            super(name);
        }
    }
}
