/*
 * Pulls one accessory's events for a time range from a gateway, turns each triggered event into a
 * text message, saves the messages through AssociationManager and reports each outcome to a
 * SyncListener. syncEvents first asks for the whole range in one request. If the gateway fails
 * with the message "over hard limit", it retries with a PartialFetchCallback that requests pages
 * of batchSize events, each page starting at the previous page's last timestamp. Subclasses choose
 * the category code and event types, and can chain further work through fetchEvents, which runs
 * after a full fetch or a final page succeeds. batchSize is shared state: each syncEvents call
 * sets it, and the paging callback reads it.
 */
package com.quavofen.ecogenie.ui.notification.eventsync;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;

import app.accessory.ThresholdTrigger;
import app.log.AppLog;
import app.model.Accessory;
import app.model.AssociationManager;
import app.model.EventMessage;

import com.quavofen.nextenergy.R;
import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.internal.event.AccessoryEvent;
import com.mirilin.lib.internal.gateway.GenericNDGateway;

import java.util.ArrayList;
import java.util.List;

public abstract class EventSyncAgent {
    protected final SyncListener listener;
    /**
     * Page size for paged fetches: 900 normally, 200 when the system reports low memory. Each
     * syncEvents call overwrites it, and a paging run reads the field on every page, so it uses
     * whatever value the latest call set.
     */
    protected int batchSize = 900;
    protected Context context;

    public EventSyncAgent(Context context, SyncListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void syncEvents(final GenericNDGateway gateway, final Accessory accessory, long startTime, long endTime, final Handler handler) {
        // Reads the system memory state, and mi.lowMemory picks the page size. The logged level is
        // available memory as a percentage of total; for example, 1.5 GB free of 6 GB logs 25.0.
        ActivityManager activityManager = (ActivityManager) this.context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(mi);
        if (mi.lowMemory) {
            batchSize = 200;
            AppLog.warn("EventSyncAgentV2", "level: " + ((double) mi.availMem / mi.totalMem * 100.0) + "%, decrease count: " + batchSize);
        } else {
            batchSize = 900;
        }

        // The first request passes a count of 0 for the whole range, while the paged retries below
        // pass batchSize instead.
        gateway.getAccessoryEventByTimeRange(accessory.getId(), getCategoryCode(), getEventTypes(), startTime, endTime, 0, new NDGateway.INDGatewayResultCallback<List<AccessoryEvent>>() {
            @Override
            public void onSuccess(NDGateway gateway, List<AccessoryEvent> accessoryEvents) {
                AppLog.info("EventSyncAgentV2", "query event success");
                storeEvents(accessory.getId(), accessoryEvents);
                listener.onSyncSuccess(gateway);
                // fetchEvents runs only after the listener has been told of success, and it does
                // nothing unless a subclass overrides it.
                fetchEvents((GenericNDGateway) gateway, accessory, startTime, endTime, handler);
            }

            @Override
            public void onFailure(NDGateway failedGateway, Throwable throwable) {
                // Only the exact message "over hard limit" switches to paged fetching. Any other
                // failure, including one with a null message, goes straight to the listener.
                if ("over hard limit".equals(throwable.getMessage())) {
                    AppLog.info("EventSyncAgentV2", "get event via loop cb");

                    // The paged retry covers the same range through the original gateway. One
                    // callback instance then drives every following page.
                    gateway.getAccessoryEventByTimeRange(accessory.getId(), getCategoryCode(), getEventTypes(), startTime, endTime, batchSize, new PartialFetchCallback(accessory, startTime, endTime, handler), handler);
                } else {
                    listener.onSyncFailure(gateway, throwable);
                }
            }
        }, handler);
    }

    /**
     * Events that yield no text are dropped. The rest are saved in one call under accessoryId, while
     * each message carries its own accessory_uid. An empty list is still passed to saveMessages.
     */
    private void storeEvents(String accessoryId, List<AccessoryEvent> accessoryEvents) {
        List<EventMessage> messages = new ArrayList<>(accessoryEvents.size());
        AppLog.info("EventSyncAgentV2", "accessoryEvents size: " + accessoryEvents.size());

        for (AccessoryEvent event : accessoryEvents) {
            String messageText = buildEventText(event.char_type, event);
            if (messageText == null) {
                continue;
            }

            EventMessage m = new EventMessage();
            m.cubeId = event.accessory_uid;
            m.messageId = event.char_type;
            m.createdAt = event.timestamp;
            m.sender = event.gateway_uid;
            m.text = messageText;
            messages.add(m);
        }
        // initialize is called on every store, so each page of a paged run is saved in its own
        // saveMessages call.
        AssociationManager manager = AssociationManager.initialize(context);
        manager.saveMessages(accessoryId, messages);
    }

    /**
     * Returns null, which means skip, when there is no context, when the event is not triggered,
     * or when a threshold trigger cannot be parsed or formatted. Types 22, 25 and 68 map to fixed
     * strings; type 22 chooses motion only when msg_value parses as true, ignoring case, and falls
     * back to button press otherwise, including for null. Types 11 and 10 read the triggered JSON
     * into a ThresholdTrigger: 11 formats its value and 10 describes it. Any other type uses
     * msg_value as it stands, which can itself be null.
     */
    private String buildEventText(String char_type, AccessoryEvent event) {
        if (context == null) {
            return null;
        }
        if (!event.isTriggered()) {
            AppLog.debugTagged("EventSyncAgentV2", "skip: " + char_type + ", ts: " + event.timestamp);
            return null;
        }

        String text;
        // A null char_type throws NullPointerException here, because a switch on a String
        // dereferences it.
        switch (char_type) {
            case "22":
                if (Boolean.parseBoolean(event.msg_value)) {
                    text = context.getString(R.string.str_notification_event_motion_detected);
                } else {
                    text = context.getString(R.string.str_notification_event_button_pressed);
                }
                break;
            case "25":
                text = context.getString(R.string.str_notification_event_button_pressed);
                break;
            case "68":
                text = context.getString(R.string.str_notification_low_battery);
                break;

            case "11": {
                // Any exception while parsing or formatting drops just this event instead of
                // failing the whole sync.
                try {
                    ThresholdTrigger t = new ThresholdTrigger();
                    t.parseJson(event.getTriggeredString());
                    text = t.formatValue(context, false);

                } catch (Exception ignore) {
                    text = null;
                }
                break;
            }
            case "10": {
                try {
                    ThresholdTrigger t = new ThresholdTrigger();
                    t.parseJson(event.getTriggeredString());
                    text = t.describe(context);

                } catch (Exception ignore) {
                    text = null;
                }
                break;
            }
            default:
                text = event.msg_value;
        }
        return text;
    }

    /**
     * Runs after the range is fully stored, either from the direct success in syncEvents or from
     * the final page, with the same gateway, range and handler.
     */
    protected void fetchEvents(GenericNDGateway gateway, Accessory accessory, long startTime, long endTime, Handler handler) {
        // default no-op
    }

    protected abstract String getCategoryCode();

    protected abstract String[] getEventTypes();

    public interface SyncListener {
        void onSyncSuccess(NDGateway gateway);

        void onSyncFailure(NDGateway gateway, Throwable throwable);
    }

    /**
     * One instance serves a whole paged run, because it passes itself as the callback for the next
     * request; that lets lastTimestamp carry across pages.
     */
    private class PartialFetchCallback implements NDGateway.INDGatewayResultCallback<List<AccessoryEvent>> {
        private final long startTime;
        private final long endTime;
        private final int estimateCount;
        private final Accessory accessory;
        private long lastTimestamp = -1;
        private Handler handler;

        private PartialFetchCallback(Accessory accessory, long startTime, long endTime, Handler handler) {
            this.startTime = startTime;
            this.endTime = endTime;
            this.handler = handler;
            this.accessory = accessory;

            // Range length in whole minutes times 2.5, used here for logging. A one-hour range of
            // 3,600,000 ms gives 60 minutes and 150. The minute step is integer division, so a
            // 90-second range counts as 1 minute and gives 2.
            estimateCount = (int) ((endTime - startTime) / 1000L / 60L * 2.5);
            AppLog.debugTagged("EventSyncAgentV2", "estimateCount: " + estimateCount);
        }

        @Override
        public void onSuccess(NDGateway gateway, List<AccessoryEvent> accessoryEvents) {
            // Each page is stored as soon as it arrives, so pages saved before a later failure
            // stay saved.
            storeEvents(accessory.getId(), accessoryEvents);

            // A page shorter than batchSize ends the run, while a full page asks for another. With
            // batchSize 900, a page of 900 requests more, and a following page of 0 then ends the
            // run.
            if (accessoryEvents.size() < batchSize) {
                AppLog.info("EventSyncAgentV2", "data fetch complete: " + endTime);
                listener.onSyncSuccess(gateway);
                fetchEvents((GenericNDGateway) gateway, accessory, startTime, endTime, handler);
                return;
            }

            // The next page starts at this page's last event timestamp and still ends at the
            // original endTime.
            lastTimestamp = accessoryEvents.get(accessoryEvents.size() - 1).timestamp;
            // Paging continues only while the gateway is present and READY_TO_USE. Otherwise the
            // run ends as a failure naming the last timestamp reached, and fetchEvents is not
            // called.
            if (gateway == null || gateway.getAvailability() != NDGateway.Availability.READY_TO_USE) {
                String error = "error: not able to fetch another part, save partial events: " + lastTimestamp;
                AppLog.errorTagged("EventSyncAgentV2", error);
                listener.onSyncFailure(gateway, new Exception(error));
            } else {
                ((GenericNDGateway) gateway).getAccessoryEventByTimeRange(accessory.getId(), getCategoryCode(), getEventTypes(), lastTimestamp, endTime, batchSize, this, handler);
            }
        }

        @Override
        public void onFailure(NDGateway gateway, Throwable throwable) {
            // lastTimestamp is still -1 here if the first paged request fails.
            AppLog.errorTagged("EventSyncAgentV2", "data fetch error: " + lastTimestamp);
            listener.onSyncFailure(gateway, throwable);
        }
    }
}
