/*
 * Syncs the motion category: the base flow fetches event types 22, 25 and 68 under category ff01,
 * and fetchEvents then loads the recorded videos for the same range. Each video is saved as a
 * Booking, with a reply sent per video through AssociationManager. Video fetching follows the
 * event pattern: one request first, then a paged retry using batchSize through
 * VideoPartialFetchCallback if the gateway answers "over hard limit". Unlike event pages, video
 * pages build up in memory and are stored together at the end or on failure. fetchRecording and
 * fetchRecordings load full records for given video IDs and store them the same way.
 */
package com.quavofen.ecogenie.ui.notification.eventsync;

import android.content.Context;
import android.os.Handler;

import app.log.AppLog;
import app.model.Accessory;
import app.model.AssociationManager;
import app.model.Booking;

import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.internal.event.VideoRecordingEvent;
import com.mirilin.lib.internal.event.VideoRecordingFullEvent;
import com.mirilin.lib.internal.gateway.GenericNDGateway;

import java.util.ArrayList;
import java.util.List;

public class MotionSyncAgent extends EventSyncAgent {
    public MotionSyncAgent(Context context, SyncListener listener) {
        super(context, listener);
    }

    @Override
    protected String getCategoryCode() {
        return "ff01";
    }

    @Override
    protected String[] getEventTypes() {
        return new String[]{"22", "25", "68"};
    }

    /**
     * Wraps the single ID in a one-element list, and the result reaches the same listener a sync
     * uses.
     */
    public void fetchRecording(GenericNDGateway gateway, long videoID, Handler handler) {
        List<Long> ids = new ArrayList<>(1);
        ids.add(videoID);
        fetchRecordings(gateway, ids, handler);
    }

    /**
     * Requests the full records for all given IDs in one call with no paging, then stores the
     * video contained in each record.
     */
    public void fetchRecordings(GenericNDGateway gateway, List<Long> videoIDs, Handler handler) {
        gateway.getSingleVideoRecording(videoIDs, new NDGateway.INDGatewayResultCallback<List<VideoRecordingFullEvent>>() {
            @Override
            public void onSuccess(NDGateway gateway, List<VideoRecordingFullEvent> videoRecordingFullEvents) {
                storeFullRecordings(videoRecordingFullEvents);
                listener.onSyncSuccess(gateway);
            }

            @Override
            public void onFailure(NDGateway gateway, Throwable throwable) {
                listener.onSyncFailure(gateway, throwable);
            }
        }, handler);
    }

    /**
     * The base class calls this only after the range's events are stored and onSyncSuccess has
     * fired. A run that succeeds therefore reports success to the listener twice, once for events
     * and once for videos.
     */
    @Override
    protected void fetchEvents(GenericNDGateway gateway, Accessory accessory, long startTime, long endTime, Handler handler) {
        // The paged callback gets this sort order as its description and the range's startTime.
        // Later pages keep the same order.
        String orderBy = "desc";
        // The first request passes no count; the paged form below adds batchSize.
        gateway.getRecordedVideo(startTime, endTime, orderBy, new NDGateway.INDGatewayResultCallback<List<VideoRecordingEvent>>() {
            @Override
            public void onSuccess(NDGateway gateway, List<VideoRecordingEvent> videoRecordingEvents) {
                storeRecordings(videoRecordingEvents);
                listener.onSyncSuccess(gateway);
            }

            @Override
            public void onFailure(NDGateway failedGateway, Throwable throwable) {
                if ("over hard limit".equals(throwable.getMessage())) {
                    AppLog.info("MotionSyncAgentV2", "get video event via loop cb");

                    // The retry uses the outer gateway, and the range's endTime is not passed to
                    // the paged callback.
                    gateway.getRecordedVideo(startTime, endTime, orderBy, batchSize, new VideoPartialFetchCallback(orderBy, startTime, handler), handler);
                } else {
                    // Other failures reach the listener with the outer gateway rather than
                    // failedGateway.
                    listener.onSyncFailure(gateway, throwable);
                }
            }
        }, handler);
    }


    /**
     * Maps each record's video to a Booking. The mapping is gateway_id to title, thumbnail to
     * description, url to referenceId, video_id to timestamp, size to count, length to limit and
     * timestamp to deadline, and bookmark selects BOOKED or NOT_BOOK. Inside the loop, a reply is
     * sent per video covering timestamp to timestamp plus length; for example, timestamp 1000 and
     * length 30 give 1000 to 1030. All bookings are saved in one saveCubeStatuses call after the
     * loop.
     */
    private void storeFullRecordings(List<VideoRecordingFullEvent> videoRecordingFullEvents) {
        List<Booking> bookings = new ArrayList<>(videoRecordingFullEvents.size());

        for (VideoRecordingFullEvent e : videoRecordingFullEvents) {
            Booking booking = new Booking();
            VideoRecordingEvent v;

            v = e.video;
            booking.title = v.gateway_id;
            booking.description = v.thumbnail;
            booking.referenceId = v.url;
            booking.timestamp = v.video_id;
            booking.count = v.size;
            booking.limit = v.length;
            booking.deadline = v.timestamp;
            booking.bookingStatus = v.bookmark ? Booking.BookingStatus.BOOKED : Booking.BookingStatus.NOT_BOOK;
            bookings.add(booking);

            AssociationManager manager = AssociationManager.initialize(this.context);
            VideoRecordingEvent videoRecordingEvent = e.video;
            manager.sendReply(videoRecordingEvent.gateway_id, videoRecordingEvent.timestamp, videoRecordingEvent.timestamp + videoRecordingEvent.length, videoRecordingEvent.thumbnail);
        }
        AssociationManager manager = AssociationManager.initialize(this.context);
        manager.saveCubeStatuses(bookings);
    }

    /**
     * Uses the same mapping and per-video reply as storeFullRecordings, taken from plain
     * VideoRecordingEvent items. An empty list sends no replies and saves an empty list.
     */
    private void storeRecordings(List<VideoRecordingEvent> videoRecordingEvents) {
        List<Booking> bookings = new ArrayList<>(videoRecordingEvents.size());

        for (VideoRecordingEvent v : videoRecordingEvents) {
            Booking booking = new Booking();

            booking.title = v.gateway_id;
            booking.description = v.thumbnail;
            booking.referenceId = v.url;
            booking.timestamp = v.video_id;
            booking.count = v.size;
            booking.limit = v.length;
            booking.deadline = v.timestamp;
            booking.bookingStatus = v.bookmark ? Booking.BookingStatus.BOOKED : Booking.BookingStatus.NOT_BOOK;
            bookings.add(booking);


            AssociationManager manager = AssociationManager.initialize(this.context);
            manager.sendReply(v.gateway_id, v.timestamp, v.timestamp + v.length, v.thumbnail);
        }
        AssociationManager manager = AssociationManager.initialize(this.context);
        manager.saveCubeStatuses(bookings);
    }

    /**
     * Reused for every page. events collects all pages so the whole run is saved in one
     * storeRecordings call, and description holds the sort order sent with each request.
     */
    private class VideoPartialFetchCallback implements NDGateway.INDGatewayResultCallback<List<VideoRecordingEvent>> {
        private List<VideoRecordingEvent> events = new ArrayList<>();
        private final long startTime;
        private final Handler handler;
        private final String description;
        private long lastTimestamp = -1;

        private VideoPartialFetchCallback(String description, long startTime, Handler handler) {
            this.startTime = startTime;
            this.handler = handler;
            this.description = description;
        }

        @Override
        public void onSuccess(NDGateway gateway, List<VideoRecordingEvent> videoRecordingEvents) {
            // complete
            if (videoRecordingEvents.size() < batchSize) {
                // A short page ends paging and is added before storing. With batchSize 200, pages
                // of 200, 200 and 37 store 437 recordings in a single call.
                AppLog.info("MotionSyncAgentV2", "video fetch complete: " + startTime);
                events.addAll(videoRecordingEvents);
                storeRecordings(events);
                listener.onSyncSuccess(gateway);
                return;
            }

            events.addAll(videoRecordingEvents);
            // The next request starts at the stored startTime field and ends at the last
            // element's timestamp.
            lastTimestamp = videoRecordingEvents.get(videoRecordingEvents.size() - 1).timestamp;
            // On a missing or not-ready gateway, the recordings gathered so far are stored before
            // the failure is reported.
            if (gateway == null || gateway.getAvailability() != NDGateway.Availability.READY_TO_USE) {
                String error = "error: not able to fetch another part video, save partial events: " + lastTimestamp;
                AppLog.errorTagged("MotionSyncAgentV2", error);
                storeRecordings(events);
                listener.onSyncFailure(gateway, new Exception(error));

            } else {
                ((GenericNDGateway) gateway).getRecordedVideo(startTime, lastTimestamp, description, batchSize, this, handler);
            }
        }

        @Override
        public void onFailure(NDGateway gateway, Throwable throwable) {
            // Stores the pages gathered before this failure; if the first paged request fails,
            // events is empty and lastTimestamp logs -1.
            AppLog.errorTagged("MotionSyncAgentV2", "video fetch error: " + lastTimestamp);
            storeRecordings(events);
            listener.onSyncFailure(gateway, throwable);
        }
    }
}
