/*
 * Declares the extended gateway API: energy readings, electricity fees, video recordings and
 * bookmarks, lock, thermo and motion events, aggregated capability data, and settings such as
 * camera frequency, data post URI, debug mode, Wi-Fi AP mode and key-value properties. Most
 * operations report through an INDGatewayResultCallback typed to their result, and most come in
 * pairs, the second overload adding a Handler for the reply. Queries pick data either by a start
 * and end bound or by a list of timestamps. The nested listener adds camera-recording and ZEH
 * schedule notifications to the base status listener.
 */
package com.mirilin.lib.internal.gateway.nd;

import android.os.Handler;

import com.mirilin.lib.accessory.device.NDAccessory;
import com.mirilin.lib.accessory.device.pixi.NDMotionPixi;
import com.mirilin.lib.accessory.device.pixi.NDThermoPixi;
import com.mirilin.lib.accessory.device.smartlock.NDSmartLock;
import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.internal.accessory.device.NDEnergyDevice;
import com.mirilin.lib.internal.event.AccessoryAggregationData;
import com.mirilin.lib.internal.event.AccessoryEvent;
import com.mirilin.lib.internal.event.VideoRecordingEvent;
import com.mirilin.lib.internal.event.VideoRecordingFullEvent;
import com.mirilin.lib.internal.event.zeh.ZEHSchedule;
import com.mirilin.lib.internal.parser.ChargeEventJsonParser;

import java.util.List;

import org.json.JSONObject;

public interface MiriLinGateway extends NDGateway {

    /**
     * Energy readings for one device between start and end, delivered as a list of AccessoryEvent;
     * the timestamp overloads below ask for specific moments instead of a range.
     */
    void getCumulativeData(NDEnergyDevice device, long start, long end, INDGatewayResultCallback<List<AccessoryEvent>> cb);

    /**
     * Same query with a Handler for the reply; this pairing repeats for most methods below.
     */
    void getCumulativeData(NDEnergyDevice device, long start, long end, INDGatewayResultCallback<List<AccessoryEvent>> cb, Handler replier);

    /**
     * Reverse counterpart of getCumulativeData, whose upper bound is named last rather than end.
     */
    void getCumulativeDataReverse(NDEnergyDevice device, long start, long last, INDGatewayResultCallback<List<AccessoryEvent>> cb);

    void getCumulativeDataReverse(NDEnergyDevice device, long start, long last, INDGatewayResultCallback<List<AccessoryEvent>> cb, Handler replier);

    void getCumulativeData(NDEnergyDevice device, List<Long> timestamps, INDGatewayResultCallback<List<AccessoryEvent>> cb);

    void getCumulativeData(NDEnergyDevice device, List<Long> timestamps, INDGatewayResultCallback<List<AccessoryEvent>> cb, Handler replyHandler);

    void getCumulativeDataReverse(NDEnergyDevice device, List<Long> timestamps, INDGatewayResultCallback<List<AccessoryEvent>> cb);

    void getCumulativeDataReverse(NDEnergyDevice device, List<Long> timestamps, INDGatewayResultCallback<List<AccessoryEvent>> cb, Handler replyHandler);

    /**
     * Instant, as opposed to cumulative, energy readings, chosen by range or by timestamps.
     */
    void getInstantData(NDEnergyDevice device, long start, long last, INDGatewayResultCallback<List<AccessoryEvent>> cb);

    void getInstantData(NDEnergyDevice device, long start, long last, INDGatewayResultCallback<List<AccessoryEvent>> cb, Handler replier);

    void getInstantData(NDEnergyDevice device, List<Long> timestamps, INDGatewayResultCallback<List<AccessoryEvent>> cb);

    void getInstantData(NDEnergyDevice device, List<Long> timestamps, INDGatewayResultCallback<List<AccessoryEvent>> cb, Handler replyHandler);

    /**
     * Fee parameters go as a raw JSONObject, so their keys are not checked by the compiler; the
     * result arrives as ChargeEventJsonParser.ChargeEventData rather than a list.
     */
    void getElectricityFee(NDEnergyDevice device, JSONObject params, INDGatewayResultCallback<ChargeEventJsonParser.ChargeEventData> cb);

    void getElectricityFee(NDEnergyDevice device, JSONObject params, INDGatewayResultCallback<ChargeEventJsonParser.ChargeEventData> cb, Handler replier);

    /**
     * Reverse fee query with the same parameter and result shape as getElectricityFee.
     */
    void getReverseElectricityFee(NDEnergyDevice device, JSONObject params, INDGatewayResultCallback<ChargeEventJsonParser.ChargeEventData> cb);

    void getReverseElectricityFee(NDEnergyDevice device, JSONObject params, INDGatewayResultCallback<ChargeEventJsonParser.ChargeEventData> cb, Handler replier);




    /**
     * Returns VideoRecordingFullEvent items for the given timestamps, whereas getRecordedVideo
     * yields VideoRecordingEvent items.
     */
    void getSingleVideoRecording(List<Long> timeStamps, INDGatewayResultCallback<List<VideoRecordingFullEvent>> cb);

    void getSingleVideoRecording(List<Long> timeStamps, INDGatewayResultCallback<List<VideoRecordingFullEvent>> cb, Handler replier);

    /**
     * order is passed along with the range bounds.
     */
    void getRecordedVideo(long start, long last, String order, INDGatewayResultCallback<List<VideoRecordingEvent>> cb);

    void getRecordedVideo(long start, long last, String order, INDGatewayResultCallback<List<VideoRecordingEvent>> cb, Handler replier);

    /**
     * Timestamp form of the recording query; unlike the range form it takes no order argument.
     */
    void getRecordedVideo(List<Long> timeStamps, INDGatewayResultCallback<List<VideoRecordingEvent>> cb);

    void getRecordedVideo(List<Long> timeStamps, INDGatewayResultCallback<List<VideoRecordingEvent>> cb, Handler replier);



    /**
     * Lock events are scoped to one NDSmartLock over a start to last range.
     */
    void getSmartLockEvents(NDSmartLock smartLock, long start, long last, INDGatewayResultCallback<List<AccessoryEvent>> cb);

    void getSmartLockEvents(NDSmartLock smartLock, long start, long last, INDGatewayResultCallback<List<AccessoryEvent>> cb, Handler replier);



    void getThermoEvents(NDThermoPixi device, long start, long last, INDGatewayResultCallback<List<AccessoryEvent>> cb);

    void getThermoEvents(NDThermoPixi device, long start, long last, INDGatewayResultCallback<List<AccessoryEvent>> cb, Handler replier);

    /**
     * Aggregates one capability of an accessory from start to end in steps of interval using the
     * named function; the result is a single AccessoryAggregationData, not a list.
     */
    void getAggregationData(NDAccessory accessory, String capabilityID, String function, long start, long end, long interval, INDGatewayResultCallback<AccessoryAggregationData> cb);
    /**
     * The final modifier on the Handler is not part of the signature, so implementations may omit
     * it.
     */
    void getAggregationData(NDAccessory accessory, String capabilityID, String function, long start, long end, long interval, INDGatewayResultCallback<AccessoryAggregationData> cb, final Handler replyHandler);

    /**
     * Thermo variant that takes the device directly and needs no capabilityID.
     */
    void getThermoAggregationData(NDThermoPixi device, String function, long start, long end, long interval, INDGatewayResultCallback<AccessoryAggregationData> cb);

    void getThermoAggregationData(NDThermoPixi device, String function, long start, long end, long interval, INDGatewayResultCallback<AccessoryAggregationData> cb, Handler handler);

    void getMotionEvents(NDMotionPixi accessory, long start, long last, INDGatewayResultCallback<List<AccessoryEvent>> cb);

    void getMotionEvents(NDMotionPixi accessory, long start, long last, INDGatewayResultCallback<List<AccessoryEvent>> cb, Handler handler);

    /**
     * General event query, filtered by an accessory, an accessoryDevice string and an array of
     * capability IDs over a time range.
     */
    void getAccessoryEventsByTimeRange(NDAccessory accessory, String accessoryDevice, String[] capabilityID, long start, long end, INDGatewayResultCallback<List<AccessoryEvent>> cb);

    void getAccessoryEventsByTimeRange(NDAccessory accessory, String accessoryDevice, String[] capabilityID, long start, long end, INDGatewayResultCallback<List<AccessoryEvent>> cb, Handler handler);

    /**
     * These URL getters return at once instead of through a callback.
     */
    String getCameraStreamingURL();

    /**
     * Takes an event string and returns a URL for that event, as does getVideoRecordURL.
     */
    String getThumbnailURL(String event);

    String getVideoRecordURL(String event);

    /**
     * The one bookmark flag applies to every timestamp in the list; the callback carries a Boolean
     * result.
     */
    void bookmarkVideoRecordings(List<Long> timestampList, boolean bookmark, INDGatewayResultCallback<Boolean> cb);

    void bookmarkVideoRecordings(List<Long> timestampList, boolean bookmark, INDGatewayResultCallback<Boolean> cb, Handler replyHandler);

    /**
     * Takes boxed Long IDs rather than a primitive long array.
     */
    void getEventsByID(Long[] ids, INDGatewayResultCallback<List<AccessoryEvent>> cb);

    void getEventsByID(Long[] ids, INDGatewayResultCallback<List<AccessoryEvent>> cb, Handler replyHandler);

    /**
     * Frequency is read back as an Integer but written as a primitive int, and the setter's
     * callback carries Void.
     */
    void getCameraFrequency(INDGatewayResultCallback<Integer> cb);

    void getCameraFrequency(INDGatewayResultCallback<Integer> cb, Handler replyHandler);

    void setCameraFrequency(int frequency, INDGatewayResultCallback<Void> cb);

    void setCameraFrequency(int frequency, INDGatewayResultCallback<Void> cb, Handler replyHandler);

    /**
     * Data post URI is read and written as a plain String.
     */
    void getDataPostURI(INDGatewayResultCallback<String> cb);

    void getDataPostURI(INDGatewayResultCallback<String> cb, Handler replyHandler);

    void setDataPostURI(String URI, INDGatewayResultCallback<Void> cb);

    void setDataPostURI(String URI, INDGatewayResultCallback<Void> cb, Handler replyHandler);

    /**
     * Takes a uuid in addition to the gateway it is called on.
     */
    void removeSelf(String uuid, INDGatewayResultCallback<Void> cb);

    void removeSelf(String uuid, INDGatewayResultCallback<Void> cb, Handler replyHandler);

    /**
     * setRules and setSchedules accept raw strings and have no Handler overload.
     */
    void setRules(String rules, INDGatewayResultCallback<Void> cb);

    void setSchedules(String schedules, INDGatewayResultCallback<Void> cb);

    /**
     * Debug status, Wi-Fi AP mode and properties each follow the same get and set pair shape, with
     * the setters reporting Void.
     */
    void getDebugStatus(INDGatewayResultCallback<Boolean> cb);

    void getDebugStatus(INDGatewayResultCallback<Boolean> cb, Handler replyHandler);

    void setDebugEnabled(boolean enabled, final INDGatewayResultCallback<Void> cb);

    void setDebugEnabled(boolean enabled, final INDGatewayResultCallback<Void> cb, final Handler replyHandler);

    void setWiFiAPMode(boolean mode, INDGatewayResultCallback<Void> cb);

    void setWiFiAPMode(boolean mode, INDGatewayResultCallback<Void> cb, Handler replyHandler);

    void getWiFiAPMode(INDGatewayResultCallback<Boolean> cb);

    void getWiFiAPMode(INDGatewayResultCallback<Boolean> cb, Handler replyHandler);

    /**
     * Properties are string key-value pairs, read one key at a time.
     */
    void getProperty(String key, INDGatewayResultCallback<String> cb);

    void getProperty(String key, INDGatewayResultCallback<String> cb, Handler replyHandler);

    void setProperty(String key, String value, INDGatewayResultCallback<Void> cb);

    void setProperty(String key, String value, INDGatewayResultCallback<Void> cb, Handler replyHandler);

    /**
     * Extends the base status listener, so an implementer must also provide every base callback.
     */
    interface INDExtendedGatewayStatusChangeListener extends NDGateway.INDGatewayStatusChangeListener {

        /**
         * Will fire when gateway received video recorded notification from camera
         *
         * @param gateway     Gateway which received the notification
         * @param recorded_at Timestamp of the recorded video
         */
        void onCameraVideoRecorded(NDGateway gateway, long recorded_at);

        /**
         * Delivers the new ZEHSchedule together with the gateway it came from.
         */
        void onZEHScheduleUpdated(NDGateway gateway, ZEHSchedule schedule);
    }
}
