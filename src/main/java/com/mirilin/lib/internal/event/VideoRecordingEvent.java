/*
 * Describes one recorded video clip from a gateway: its ids, media url, thumbnail, size, length,
 * time, bookmark flag and the ids of the events tied to it. Both constructors store the given list
 * itself rather than a copy.
 */
package com.mirilin.lib.internal.event;

import java.util.List;

public class VideoRecordingEvent {
    public long _id;
    public long video_id;
    public String gateway_id;
    public long event_id;
    public String url;
    public String thumbnail;
    public int size;
    public int length;
    public long timestamp;
    public boolean bookmark;
    /**
     * Shared with whoever supplied it, so appends made through either reference show in both.
     */
    public List<Long> associated_events;

    /**
     * Takes the same values as the full constructor but without gateway_id, which is set to the
     * empty string rather than null.
     */
    public VideoRecordingEvent(long _id, long video_id, long event_id, String url, String thumbnail, int size, int length, long timestamp, boolean bookmark, List<Long> associated_events) {
        this(_id, "", video_id, event_id, url, thumbnail, size, length, timestamp, bookmark, associated_events);
    }

    public VideoRecordingEvent(long _id, String gateway_id, long video_id, long event_id, String url, String thumbnail, int size, int length, long timestamp, boolean bookmark, List<Long> associated_events) {
        this._id = _id;
        this.video_id = video_id;
        this.gateway_id = gateway_id;
        this.event_id = event_id;
        this.url = url;
        this.thumbnail = thumbnail;
        this.size = size;
        this.length = length;
        this.timestamp = timestamp;
        this.bookmark = bookmark;
        this.associated_events = associated_events;
    }
}
