/*
 * Wraps a video event together with the full accessory events linked to it, and keeps the video's
 * id list and this detail list in step.
 */
package com.mirilin.lib.internal.event;

import java.util.ArrayList;
import java.util.List;

public class VideoRecordingFullEvent {
    public VideoRecordingEvent video;
    public List<AccessoryEvent> detail_associated_events = new ArrayList<>();

    public VideoRecordingFullEvent(long _id, long video_id, String gateway_id, long event_id, String url, String thumbnail, int size, int length, long timestamp, boolean bookmark) {
        // A fresh mutable list is needed because addAccessoryEvent appends to it through
        // video.associated_events.
        List<Long> associated_events = new ArrayList<>();
        video = new VideoRecordingEvent(_id, gateway_id, video_id, event_id, url, thumbnail, size, length, timestamp, bookmark, associated_events);
    }

    /**
     * Appends the id and the event in the same order, so index i in both lists refers to the same
     * event; duplicates are not filtered.
     */
    public void addAccessoryEvent(AccessoryEvent event) {
        video.associated_events.add(event.event_id);
        detail_associated_events.add(event);
    }

}
