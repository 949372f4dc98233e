/*
 * Turns app requests for camera frequency, the debug flag, the data-post URI, energy and accessory
 * event queries, recorded video, self-removal and ZEH schedules into asynchronous operation calls
 * or MQTT publishes, and routes incoming MQTT messages. Most public methods come in pairs where
 * the shorter overload fills in a null Handler, and a zero limit where one exists. Most wrap an
 * IOperationCallback that maps onError to onFailure and unwraps a parser result: a non-null
 * throwable becomes onFailure, otherwise the data goes to onSuccess. Energy queries first look up
 * service and characteristic IDs on the device and fail with "device offline" or "not support"
 * before sending anything. Incoming gateway messages that its notifier does not handle are passed
 * to raw handlers, and the last unhandled rules and schedulers payloads are cached so raw handlers
 * added while connected can be given them; extended listeners get video-recorded and ZEH-schedule
 * updates posted to their handlers.
 */
package com.mirilin.lib.internal.gateway;

import android.os.Handler;

import com.mirilin.lib.accessory.device.NDAccessory;
import com.mirilin.lib.accessory.device.pixi.NDMotionPixi;
import com.mirilin.lib.accessory.device.pixi.NDThermoPixi;
import com.mirilin.lib.accessory.device.smartlock.NDSmartLock;
import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.internal.accessory.device.NDEnergyDevice;
import com.mirilin.lib.internal.accessory.device.beep.NDBeep;
import com.mirilin.lib.internal.event.AccessoryAggregationData;
import com.mirilin.lib.internal.event.AccessoryEvent;
import com.mirilin.lib.internal.event.VideoRecordingEvent;
import com.mirilin.lib.internal.event.VideoRecordingFullEvent;
import com.mirilin.lib.internal.event.zeh.ZEHSchedule;
import com.mirilin.lib.internal.gateway.impl.mirilin.UndefinedAccessorySupportGatewayImpl;
import com.mirilin.lib.internal.gateway.nd.MiriLinGateway;
import com.mirilin.lib.internal.gateway.operation.IOperationCallback;
import com.mirilin.lib.internal.gateway.operation.OperationAccessory;
import com.mirilin.lib.internal.gateway.operation.OperationMiriLinSystem;
import com.mirilin.lib.internal.gateway.operation.OperationSecurity;
import com.mirilin.lib.internal.mqtt.notifier.BaseNotifier;
import com.mirilin.lib.internal.mqtt.notifier.BeepNotifier;
import com.mirilin.lib.internal.parser.AccessoryEventJsonParser;
import com.mirilin.lib.internal.parser.AggregationDataJsonParser;
import com.mirilin.lib.internal.parser.ChargeEventJsonParser;
import com.mirilin.lib.internal.parser.RecordingFullJsonParser;
import com.mirilin.lib.internal.parser.RecordingListJsonParser;
import com.mirilin.lib.parser.Result;
import com.mirilin.lib.utils.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gateway whose requests all read auth, and whose MQTT topics are all built from device_uid; it
 * adds ZEH schedule state and a Beep notifier fallback on top of the inherited accessory handling.
 */
public class GenericNDGateway extends UndefinedAccessorySupportGatewayImpl implements MiriLinGateway {

    /**
     * Tags which listener method notifyExtendedValue calls, and so also fixes the runtime type its
     * payload object is cast to.
     */
    private enum ExtendedType {
        VIDEO,
        ZEH_SCHEDULE,
    }

    /**
     * 360,000 ms. Cumulative-energy range queries are widened by this much at each end, and
     * cumulative time points are shifted by it.
     */
    private final long QUERY_TIME_PERIOD_ADJUST_VALUE = 6 * 60 * 1000; // 6 min
    /**
     * Created lazily by getNotifier on the first NDBeep lookup, then shared by every NDBeep
     * accessory.
     */
    private BeepNotifier mBeepNotifier;
    /**
     * Last payload seen on exactly device_uid/rules that the gateway notifier did not handle;
     * replayed by addRawMessageHandler while connected. Stays null until such a message arrives.
     */
    private MqttMessage cachedRawRulesMessage = null;
    /**
     * Same as the rules cache but for exactly device_uid/schedulers; replayed to raw handlers
     * whose filter lists that topic.
     */
    private MqttMessage cachedRawSchedulerMessage = null;

    @Override
    public void setCameraFrequency(int frequency, INDGatewayResultCallback<Void> callback) {
        // Interface form without a Handler; the null Handler is forwarded to the operation.
        setCameraFrequency(frequency, callback, null);
    }

    @Override
    public void setCameraFrequency(final int frequency, final INDGatewayResultCallback<Void> callback, Handler callbackHandler) {
        // The Boolean from the operation is not examined: any onResult, true or false, reaches the
        // caller as success with a null value, and only onError becomes onFailure. The errorCode
        // is dropped; only the exception is passed on.
        OperationMiriLinSystem.setCameraFrequency(this, auth, frequency, new IOperationCallback<Boolean>() {
            @Override
            public void onError(int errorCode, Exception error) {
                callback.onFailure(GenericNDGateway.this, error);
            }

            @Override
            public void onResult(Boolean isSuccess) {
                callback.onSuccess(GenericNDGateway.this, null);
            }
        }, callbackHandler);
    }

    @Override
    public void getCameraFrequency(INDGatewayResultCallback<Integer> callback) {
        // Interface form without a Handler; passes null through.
        getCameraFrequency(callback, null);
    }

    @Override
    public void getCameraFrequency(final INDGatewayResultCallback<Integer> callback, Handler callbackHandler) {
        // The frequency from the operation is forwarded unchanged as the success value; errors
        // drop their code and keep only the exception.
        OperationMiriLinSystem.getCameraFrequency(this, auth, new IOperationCallback<Integer>() {
            @Override
            public void onError(int errorCode, Exception error) {
                callback.onFailure(GenericNDGateway.this, error);
            }

            @Override
            public void onResult(Integer frequency) {
                callback.onSuccess(GenericNDGateway.this, frequency);
            }
        }, callbackHandler);
    }

    /**
     * Public but outside the interface; returns cachedVersion as held, without contacting the
     * gateway.
     */
    public Result.FirmwareInfo getCachedFwVersion() {
        return cachedVersion;
    }

    @Override
    public String getThumbnailURL(String fileName) {
        if (secured_service_port == 443) {
            return "http://" + service_address_v4 + ":80" + fileName + "&auth_token=" + auth;
        } else {
            return "http://" + service_address_v4 + ":" + secured_service_port + fileName + "&auth_token=" + auth;
        }
    }

    @Override
    public String getVideoRecordURL(String fileName) {
        if (secured_service_port == 443) {
            return "http://" + service_address_v4 + ":80" + fileName + "&auth_token=" + auth;
        } else {
            return "http://" + service_address_v4 + ":" + secured_service_port + fileName + "&auth_token=" + auth;
        }
    }

    @Override
    public String getCameraStreamingURL() {
        // The host and port are both formatted with %s, so cameraStreamingPort renders through its
        // string form; the path is fixed.
        return String.format("rtsp://%s:%s/nextcam", service_address_v4, cameraStreamingPort);
    }

    @Override
    public void getDebugStatus(INDGatewayResultCallback<Boolean> callback) {
        // Interface form without a Handler; passes null through.
        getDebugStatus(callback, null);
    }

    @Override
    public void getDebugStatus(final INDGatewayResultCallback<Boolean> callback, Handler callbackHandler) {
        // The operation returns the flag as a string, which is turned into a Boolean below.
        OperationMiriLinSystem.getDebugEnabled(this, auth, new IOperationCallback<String>() {
            @Override
            public void onError(int errorCode, Exception error) {
                callback.onFailure(GenericNDGateway.this, error);
            }

            @Override
            public void onResult(String data) {
                // Only the exact string "1" counts as enabled. null, "0", "true" or " 1" all
                // report false, and each still goes to onSuccess, never onFailure.
                if (data != null && data.equals("1")) {
                    callback.onSuccess(GenericNDGateway.this, true);
                } else {
                    callback.onSuccess(GenericNDGateway.this, false);
                }
            }
        }, callbackHandler);
    }

    @Override
    public void getDataPostURI(INDGatewayResultCallback<String> callback) {
        // Interface form without a Handler; passes null through.
        getDataPostURI(callback, null);
    }

    @Override
    public void getDataPostURI(INDGatewayResultCallback<String> callback, Handler callbackHandler) {
        // Reads the same property key that setDataPostURI writes, so the getter and setter stay
        // paired; the stored string comes back through the callback unchanged.
        getProperty("persist.iij.iot.url", callback, callbackHandler);
    }

    @Override
    public void setDebugEnabled(boolean isEnabled, INDGatewayResultCallback<Void> callback) {
        // Interface form without a Handler; passes null through.
        setDebugEnabled(isEnabled, callback, null);
    }

    @Override
    public void setDebugEnabled(final boolean isEnabled, final INDGatewayResultCallback<Void> callback, Handler callbackHandler) {
        // As with setCameraFrequency, the Boolean result is ignored: any onResult is success with
        // null, and only onError reports failure.
        OperationMiriLinSystem.setDebugEnabled(this, auth, isEnabled, new IOperationCallback<Boolean>() {
            @Override
            public void onError(int errorCode, Exception error) {
                callback.onFailure(GenericNDGateway.this, error);
            }

            @Override
            public void onResult(Boolean data) {
                callback.onSuccess(GenericNDGateway.this, null);
            }
        }, callbackHandler);
    }

    @Override
    public void setDataPostURI(String uri, INDGatewayResultCallback<Void> callback) {
        // Interface form without a Handler; passes null through.
        setDataPostURI(uri, callback, null);
    }

    @Override
    public void setDataPostURI(String uri, INDGatewayResultCallback<Void> callback, Handler callbackHandler) {
        // Writes the key that getDataPostURI reads; uri is passed through without checks.
        setProperty("persist.iij.iot.url", uri, callback, callbackHandler);
    }

    @Override
    public void bookmarkVideoRecordings(final List<Long> recordingIds, final boolean isEnabled, final INDGatewayResultCallback<Boolean> callback) {
        // Interface form without a Handler; passes null through.
        bookmarkVideoRecordings(recordingIds, isEnabled, callback, null);
    }

    @Override
    public void bookmarkVideoRecordings(final List<Long> recordingIds, final boolean isEnabled, final INDGatewayResultCallback<Boolean> callback, Handler handler) {
        // Unlike the setters above, the Boolean from the operation is forwarded as the success
        // value, so a false result arrives through onSuccess as false, not through onFailure.
        OperationAccessory.bookmarkVideoRecordings(this, auth, recordingIds, isEnabled, new IOperationCallback<Boolean>() {
            @Override
            public void onError(int errorCode, Exception error) {
                callback.onFailure(GenericNDGateway.this, error);
            }

            @Override
            public void onResult(Boolean data) {
                callback.onSuccess(GenericNDGateway.this, data);
            }
        }, handler);
    }

    @Override
    public void getElectricityFee(final NDEnergyDevice energyDevice, final JSONObject option, final INDGatewayResultCallback<ChargeEventJsonParser.ChargeEventData> callback) {
        // Interface form without a Handler; passes null through.
        getElectricityFee(energyDevice, option, callback, null);
    }

    @Override
    public void getElectricityFee(final NDEnergyDevice energyDevice, final JSONObject option, final INDGatewayResultCallback<ChargeEventJsonParser.ChargeEventData> callback, Handler handler) {
        // A null device is reported as offline through the callback instead of thrown, and no
        // request is sent.
        if (energyDevice == null) {
            callback.onFailure(this, new Exception("device offline"));
            return;
        }

        // Both IDs for CUMULATIVE_NORMAL must exist on the device; if either is null the device
        // has no such reading and the call fails with "not support" before any request.
        String cumulativeNormalServiceType = energyDevice.getEnergyServiceType(NDEnergyDevice.EnergyType.CUMULATIVE_NORMAL);
        String cumulativeNormalCharType = energyDevice.getEnergyCharType(NDEnergyDevice.EnergyType.CUMULATIVE_NORMAL);
        if (cumulativeNormalServiceType == null || cumulativeNormalCharType == null) {
            callback.onFailure(this, new Exception("not support"));
            return;
        }

        getElectricityFee(
            energyDevice.getEnergyDeviceId(),
            cumulativeNormalServiceType,
            cumulativeNormalCharType,
            option,
            callback,
            handler
        );
    }

    /**
     * Shared by the normal and reverse fee methods, which differ only in the service and
     * characteristic IDs they pass. The option object is forwarded untouched. A parser result
     * carrying a throwable is reported as failure even though the request itself completed.
     */
    private void getElectricityFee(String deviceId, String serviceId, String charId, JSONObject option, final INDGatewayResultCallback<ChargeEventJsonParser.ChargeEventData> callback, Handler handler) {
        OperationAccessory.getElectricityFee(this, auth, deviceId, serviceId, charId, option, new IOperationCallback<ChargeEventJsonParser.ChargeEventParserResult>() {
            @Override
            public void onError(int errorCode, Exception error) {
                callback.onFailure(GenericNDGateway.this, error);
            }

            @Override
            public void onResult(ChargeEventJsonParser.ChargeEventParserResult result) {
                if (result.getThrowable() == null) {
                    callback.onSuccess(GenericNDGateway.this, result.getData());
                } else {
                    callback.onFailure(GenericNDGateway.this, result.getThrowable());
                }
            }
        }, handler);
    }

    @Override
    public void getCumulativeData(NDEnergyDevice energyDevice, long startTimeStamp, long endTimeStamp, INDGatewayResultCallback<List<AccessoryEvent>> callback) {
        // Interface form without a Handler; passes null through.
        getCumulativeData(energyDevice, startTimeStamp, endTimeStamp, callback, null);
    }

    @Override
    public void getCumulativeData(NDEnergyDevice energyDevice, long startTimeStamp, long endTimeStamp, INDGatewayResultCallback<List<AccessoryEvent>> callback, Handler handler) {
        // false selects the normal cumulative characteristic; the Reverse overloads below pass
        // true to the same private method.
        getCumulativeData(energyDevice, startTimeStamp, endTimeStamp, false, callback, handler);
    }

    @Override
    public void getCumulativeData(NDEnergyDevice energyDevice, List<Long> timePoints,
                                  INDGatewayResultCallback<List<AccessoryEvent>> callback) {
        // Interface form without a Handler; passes null through.
        getCumulativeData(energyDevice, timePoints, callback, null);
    }

    @Override
    public void getCumulativeData(NDEnergyDevice energyDevice, List<Long> timePoints,
                                  INDGatewayResultCallback<List<AccessoryEvent>> callback, Handler handler) {
        // Time-point variant with the normal characteristic; the list is sorted and shifted by the
        // private method.
        getCumulativeData(energyDevice, timePoints, false, callback, handler);
    }

    @Override
    public void getCumulativeDataReverse(NDEnergyDevice energyDevice, long startTimeStamp, long endTimeStamp, INDGatewayResultCallback<List<AccessoryEvent>> callback) {
        // Interface form without a Handler; passes null through.
        getCumulativeDataReverse(energyDevice, startTimeStamp, endTimeStamp, callback, null);
    }

    @Override
    public void getCumulativeDataReverse(NDEnergyDevice energyDevice, long startTimeStamp, long endTimeStamp, INDGatewayResultCallback<List<AccessoryEvent>> callback, Handler handler) {
        // true swaps only the characteristic ID to CUMULATIVE_REVERSE; the service ID still comes
        // from CUMULATIVE_NORMAL.
        getCumulativeData(energyDevice, startTimeStamp, endTimeStamp, true, callback, handler);
    }

    @Override
    public void getCumulativeDataReverse(NDEnergyDevice energyDevice, List<Long> timePoints,
                                         INDGatewayResultCallback<List<AccessoryEvent>> callback) {
        // Interface form without a Handler; passes null through.
        getCumulativeDataReverse(energyDevice, timePoints, callback, null);
    }

    @Override
    public void getCumulativeDataReverse(NDEnergyDevice energyDevice, List<Long> timePoints,
                                         INDGatewayResultCallback<List<AccessoryEvent>> callback, Handler handler) {
        // Reverse time-point variant; same sorting and shifting as the normal one.
        getCumulativeData(energyDevice, timePoints, true, callback, handler);
    }

    /**
     * Builds a shifted copy of the requested time points and queries the cumulative characteristic
     * at them. timePoints must be non-null and mutable once the device check passes, because
     * size() and Collections.sort are applied to the caller's own list.
     */
    private void getCumulativeData(NDEnergyDevice energyDevice, List<Long> timePoints, boolean shouldQueryCumulativeReverse,
                                   INDGatewayResultCallback<List<AccessoryEvent>> callback, Handler callbackHandler) {
        if (energyDevice == null) {
            callback.onFailure(this, new Exception("device offline"));
            return;
        }

        String cumulativeServiceType = energyDevice.getEnergyServiceType(NDEnergyDevice.EnergyType.CUMULATIVE_NORMAL);
        String cumulativeCharType = energyDevice.getEnergyCharType(NDEnergyDevice.EnergyType.CUMULATIVE_NORMAL);
        // Reverse keeps the normal service ID and replaces only the characteristic ID; if the
        // device has no reverse characteristic the null check below fails the call with "not
        // support".
        if (shouldQueryCumulativeReverse) {
            cumulativeCharType = energyDevice.getEnergyCharType(NDEnergyDevice.EnergyType.CUMULATIVE_REVERSE);
        }

        List<Long> resultTimePoint = new ArrayList<>(timePoints.size());
        // Sorts the caller's list in place, so the caller sees it reordered after this call, even
        // when the query then fails.
        Collections.sort(timePoints);
        // Every point but the latest moves 6 minutes earlier and the latest moves 6 minutes later.
        // Example: [7,200,000, 3,600,000] sorts to [3,600,000, 7,200,000] and becomes [3,240,000,
        // 7,560,000]. A single point is also the last, so it only moves later; an empty list
        // yields an empty list; duplicates stay as separate entries.
        for (int i = 0; i < timePoints.size(); i++) {
            long t = timePoints.get(i);
            if (i == timePoints.size() - 1) {
                resultTimePoint.add(t + QUERY_TIME_PERIOD_ADJUST_VALUE);
            } else {
                resultTimePoint.add(t - QUERY_TIME_PERIOD_ADJUST_VALUE);
            }
        }

        // The sort and shift happen before this check, so a "not support" failure still leaves the
        // caller's list sorted.
        if (cumulativeServiceType != null && cumulativeCharType != null) {
            queryEventByTimePoint(
                    energyDevice.getEnergyDeviceId(),
                    cumulativeServiceType,
                    cumulativeCharType,
                    resultTimePoint,
                    callback,
                    callbackHandler
            );
        } else {
            callback.onFailure(GenericNDGateway.this, new Exception("not support"));
        }
    }

    /**
     * Range counterpart of the time-point method above, with the same offline check and the same
     * reverse rule of normal service ID plus reverse characteristic ID.
     */
    private void getCumulativeData(NDEnergyDevice energyDevice, long startTimeStamp, long endTimeStamp, boolean shouldQueryCumulativeReverse,
                                   INDGatewayResultCallback<List<AccessoryEvent>> callback, Handler callbackHandler) {
        if (energyDevice == null) {
            callback.onFailure(this, new Exception("device offline"));
            return;
        }

        String cumulativeServiceType = energyDevice.getEnergyServiceType(NDEnergyDevice.EnergyType.CUMULATIVE_NORMAL);
        String cumulativeCharType = energyDevice.getEnergyCharType(NDEnergyDevice.EnergyType.CUMULATIVE_NORMAL);
        if (shouldQueryCumulativeReverse) {
            cumulativeCharType = energyDevice.getEnergyCharType(NDEnergyDevice.EnergyType.CUMULATIVE_REVERSE);
        }

        if (cumulativeServiceType != null && cumulativeCharType != null) {
            // Widens the range at both ends: a request from 36,000,000 to 39,600,000 ms is sent as
            // 35,640,000 to 39,960,000 ms. No check is made that start is before end.
            queryEventByTimeRange(
                    energyDevice.getEnergyDeviceId(),
                    cumulativeServiceType,
                    cumulativeCharType,
                    startTimeStamp - QUERY_TIME_PERIOD_ADJUST_VALUE,
                    endTimeStamp + QUERY_TIME_PERIOD_ADJUST_VALUE,
                    callback,
                    callbackHandler
            );
        } else {
            callback.onFailure(GenericNDGateway.this, new Exception("not support"));
        }
    }

    @Override
    public void getInstantData(NDEnergyDevice energyDevice, long startTimeStamp, long endTimeStamp, INDGatewayResultCallback<List<AccessoryEvent>> callback) {
        // Interface form without a Handler; passes null through.
        getInstantData(energyDevice, startTimeStamp, endTimeStamp, callback, null);
    }

    @Override
    public void getInstantData(NDEnergyDevice energyDevice, long startTimeStamp, long endTimeStamp, INDGatewayResultCallback<List<AccessoryEvent>> callback, Handler handler) {
        if (energyDevice == null) {
            callback.onFailure(this, new Exception("device offline"));
            return;
        }

        // Instant readings use their own INSTANT IDs and, unlike the cumulative queries, send the
        // range exactly as given with no widening.
        String instantServiceType = energyDevice.getEnergyServiceType(NDEnergyDevice.EnergyType.INSTANT);
        String instantCharType = energyDevice.getEnergyCharType(NDEnergyDevice.EnergyType.INSTANT);
        if (instantServiceType != null && instantCharType != null) {
            queryEventByTimeRange(
                energyDevice.getEnergyDeviceId(),
                instantServiceType,
                instantCharType,
                startTimeStamp,
                endTimeStamp,
                callback,
                handler
            );
        } else {
            callback.onFailure(GenericNDGateway.this, new Exception("not support"));
        }
    }

    @Override
    public void getInstantData(NDEnergyDevice energyDevice, List<Long> timePoints,
                               INDGatewayResultCallback<List<AccessoryEvent>> callback) {
        // Interface form without a Handler; passes null through.
        getInstantData(energyDevice, timePoints, callback, null);
    }

    @Override
    public void getInstantData(NDEnergyDevice energyDevice, List<Long> timePoints,
                               INDGatewayResultCallback<List<AccessoryEvent>> callback, Handler handler) {
        if (energyDevice == null) {
            callback.onFailure(this, new Exception("device offline"));
            return;
        }

        // Instant time points are passed on unsorted and unshifted, and the caller's list is not
        // reordered.
        String instantServiceType = energyDevice.getEnergyServiceType(NDEnergyDevice.EnergyType.INSTANT);
        String instantCharType = energyDevice.getEnergyCharType(NDEnergyDevice.EnergyType.INSTANT);
        if (instantServiceType != null && instantCharType != null) {
            queryEventByTimePoint(
                    energyDevice.getEnergyDeviceId(),
                    instantServiceType,
                    instantCharType,
                    timePoints,
                    callback,
                    handler
            );
        } else {
            callback.onFailure(GenericNDGateway.this, new Exception("not support"));
        }
    }

    @Override
    public void getReverseElectricityFee(final NDEnergyDevice energyDevice, final JSONObject option, final INDGatewayResultCallback<ChargeEventJsonParser.ChargeEventData> callback) {
        // Interface form without a Handler; passes null through.
        getReverseElectricityFee(energyDevice, option, callback, null);
    }

    @Override
    public void getReverseElectricityFee(final NDEnergyDevice energyDevice, final JSONObject option, final INDGatewayResultCallback<ChargeEventJsonParser.ChargeEventData> callback, Handler handler) {
        if (energyDevice == null) {
            callback.onFailure(this, new Exception("device offline"));
            return;
        }

        // Here both the service and characteristic IDs come from CUMULATIVE_REVERSE, whereas the
        // cumulative reverse queries keep the normal service ID; a missing one fails with "not
        // support".
        String cumulativeReverseServiceType = energyDevice.getEnergyServiceType(NDEnergyDevice.EnergyType.CUMULATIVE_REVERSE);
        String cumulativeReverseCharType = energyDevice.getEnergyCharType(NDEnergyDevice.EnergyType.CUMULATIVE_REVERSE);
        if (cumulativeReverseServiceType == null || cumulativeReverseCharType == null) {
            callback.onFailure(this, new Exception("not support"));
            return;
        }

        getElectricityFee(
                energyDevice.getEnergyDeviceId(),
                cumulativeReverseServiceType,
                cumulativeReverseCharType,
                option,
                callback,
                handler
        );
    }

    @Override
    public void getRecordedVideo(long startTimeStamp, long endTimeStamp, String order, final INDGatewayResultCallback<List<VideoRecordingEvent>> callback) {
        // Interface form without a Handler; passes null through.
        getRecordedVideo(startTimeStamp, endTimeStamp, order, callback, null);
    }

    @Override
    public void getRecordedVideo(long startTimeStamp, long endTimeStamp, String order, final INDGatewayResultCallback<List<VideoRecordingEvent>> callback, Handler handler) {
        // The interface form passes a limit of 0 to the full variant below.
        getRecordedVideo(startTimeStamp, endTimeStamp, order, 0, callback, handler);
    }

    /**
     * Public but outside the interface; the only recorded-video time-range form that lets callers
     * set limit. order and limit are forwarded to the operation without checks.
     */
    public void getRecordedVideo(long startTimeStamp, long endTimeStamp, String order, int limit, final INDGatewayResultCallback<List<VideoRecordingEvent>> callback, Handler handler) {
        OperationAccessory.getVideoRecordingsByTimeRange(this, auth, startTimeStamp, endTimeStamp, order, limit, new IOperationCallback<RecordingListJsonParser.RecordingListResult>() {
            @Override
            public void onError(int errorCode, Exception error) {
                callback.onFailure(GenericNDGateway.this, error);
            }

            @Override
            public void onResult(RecordingListJsonParser.RecordingListResult result) {
                if (result.getThrowable() == null) {
                    callback.onSuccess(GenericNDGateway.this, result.getData());
                } else {
                    callback.onFailure(GenericNDGateway.this, result.getThrowable());
                }
            }
        }, handler);
    }

    @Override
    public void getEventsByID(final Long[] eventIDs, final INDGatewayResultCallback<List<AccessoryEvent>> callback) {
        // Interface form without a Handler; passes null through.
        getEventsByID(eventIDs, callback, null);
    }

    @Override
    public void getEventsByID(final Long[] eventIDs, final INDGatewayResultCallback<List<AccessoryEvent>> callback, Handler handler) {
        // The ID array goes to the operation unchanged; the parser result is unwrapped into a list
        // or an error.
        OperationAccessory.getAccessoryEventsByIDArray(this, auth, eventIDs, new IOperationCallback<AccessoryEventJsonParser.AccessoryEventResult>() {
            @Override
            public void onError(int errorCode, Exception error) {
                callback.onFailure(GenericNDGateway.this, error);
            }

            @Override
            public void onResult(AccessoryEventJsonParser.AccessoryEventResult result) {
                if (result.getThrowable() == null) {
                    callback.onSuccess(GenericNDGateway.this, result.getData());
                } else {
                    callback.onFailure(GenericNDGateway.this, result.getThrowable());
                }
            }
        }, handler);
    }

    @Override
    public void getSingleVideoRecording(final List<Long> eventIDs, final INDGatewayResultCallback<List<VideoRecordingFullEvent>> callback) {
        // Interface form without a Handler; passes null through.
        getSingleVideoRecording(eventIDs, callback, null);
    }

    @Override
    public void getSingleVideoRecording(final List<Long> eventIDs, final INDGatewayResultCallback<List<VideoRecordingFullEvent>> callback, Handler handler) {
        // Returns full recording events for the given IDs, using the same throwable check as the
        // other queries.
        OperationAccessory.getSingleVideoRecording(this, auth, eventIDs, new IOperationCallback<RecordingFullJsonParser.RecordingFullResult>() {
            @Override
            public void onError(int errorCode, Exception error) {
                callback.onFailure(GenericNDGateway.this, error);
            }

            @Override
            public void onResult(RecordingFullJsonParser.RecordingFullResult result) {
                if (result.getThrowable() == null) {
                    callback.onSuccess(GenericNDGateway.this, result.getData());
                } else {
                    callback.onFailure(GenericNDGateway.this, result.getThrowable());
                }
            }
        }, handler);
    }

    @Override
    public void getRecordedVideo(List<Long> eventIDs, final INDGatewayResultCallback<List<VideoRecordingEvent>> callback) {
        // Interface form without a Handler; passes null through.
        getRecordedVideo(eventIDs, callback, null);
    }

    @Override
    public void getRecordedVideo(List<Long> eventIDs, final INDGatewayResultCallback<List<VideoRecordingEvent>> callback, Handler handler) {
        // Uses the same RecordingListResult type as the time-range query, so both paths give
        // callers VideoRecordingEvent lists.
        OperationAccessory.getVideoRecordingsByEventId(this, auth, eventIDs, new IOperationCallback<RecordingListJsonParser.RecordingListResult>() {
            @Override
            public void onError(int errorCode, Exception error) {
                callback.onFailure(GenericNDGateway.this, error);
            }

            @Override
            public void onResult(RecordingListJsonParser.RecordingListResult result) {
                if (result.getThrowable() == null) {
                    callback.onSuccess(GenericNDGateway.this, result.getData());
                } else {
                    callback.onFailure(GenericNDGateway.this, result.getThrowable());
                }
            }
        }, handler);
    }

    @Override
    public void getAggregationData(NDAccessory accessory, String serviceID,
                                               String charID, long startTimeStamp, long endTimeStamp,
                                               long interval, INDGatewayResultCallback<AccessoryAggregationData> callback) {
        // Interface form without a Handler; passes null through.
        getAggregationData(accessory, serviceID, charID, startTimeStamp, endTimeStamp, interval, callback, null);
    }

    @Override
    public void getAggregationData(NDAccessory accessory, String serviceID,
                                               String charID, long startTimeStamp, long endTimeStamp,
                                               long interval, INDGatewayResultCallback<AccessoryAggregationData> callback, Handler handler) {
        // A null accessory fails as offline before any request.
        if (accessory == null) {
            callback.onFailure(this, new Exception("device offline"));
            return;
        }

        // Unlike the event queries, the accessory object itself, not its ID, goes to the
        // operation, along with the caller's service and characteristic IDs and interval
        // unchanged.
        OperationAccessory.getAggregationData(this, auth,
                accessory,
                serviceID,
                charID,
                startTimeStamp,
                endTimeStamp,
                interval,
                new IOperationCallback<AggregationDataJsonParser.AggregationDataQueryResult>() {
                    @Override
                    public void onError(int errorCode, Exception error) {
                        callback.onFailure(GenericNDGateway.this, error);
                    }

                    @Override
                    public void onResult(AggregationDataJsonParser.AggregationDataQueryResult result) {
                        if (result.getThrowable() == null) {
                            callback.onSuccess(GenericNDGateway.this, result.getData());
                        } else {
                            callback.onFailure(GenericNDGateway.this, result.getThrowable());
                        }
                    }
                },
                handler);
    }

    @Override
    public void getAccessoryEventsByTimeRange(NDAccessory accessory, String serviceID, final String[] charID,
                                              long startTimeStamp, long endTimeStamp, INDGatewayResultCallback<List<AccessoryEvent>> callback) {
        // Interface form without a Handler; passes null through.
        getAccessoryEventsByTimeRange(accessory, serviceID, charID, startTimeStamp, endTimeStamp, callback, null);
    }

    @Override
    public void getAccessoryEventsByTimeRange(NDAccessory accessory, String serviceID, String[] charID,
                                              long startTimeStamp, long endTimeStamp, INDGatewayResultCallback<List<AccessoryEvent>> callback, Handler handler) {
        // A null accessory fails as offline before any request.
        if (accessory == null) {
            callback.onFailure(this, new Exception("device offline"));
            return;
        }
        // Sends no limit and does not call checkAuth first, unlike getAccessoryEventByTimeRange
        // further down.
        OperationAccessory.getAccessoryEventByTimeRange(this, auth, accessory, serviceID, charID, startTimeStamp, endTimeStamp, new IOperationCallback<AccessoryEventJsonParser.AccessoryEventResult>() {
            @Override
            public void onError(int errorCode, Exception error) {
                callback.onFailure(GenericNDGateway.this, error);
            }

            @Override
            public void onResult(AccessoryEventJsonParser.AccessoryEventResult result) {
                if (result.getThrowable() == null) {
                    callback.onSuccess(GenericNDGateway.this, result.getData());
                } else {
                    callback.onFailure(GenericNDGateway.this, result.getThrowable());
                }
            }
        }, handler);
    }

    @Override
    public void getMotionEvents(NDMotionPixi pixi, long startTime, long endTime, final INDGatewayResultCallback<List<AccessoryEvent>> callback) {
        // Interface form without a Handler; passes null through.
        getMotionEvents(pixi, startTime, endTime, callback, null);
    }

    @Override
    public void getMotionEvents(NDMotionPixi pixi, long startTime, long endTime, INDGatewayResultCallback<List<AccessoryEvent>> callback, Handler handler) {
        // The interface overloads fix limit at 0; the six-argument form lets callers set it.
        getMotionEvents(pixi, startTime, endTime, 0, callback, handler);
    }

    /**
     * Public but outside the interface; fails as offline on a null device, then hands off to the
     * shared time-range query with a limit.
     */
    public void getMotionEvents(NDMotionPixi pixi, long startTime, long endTime, int limit, final INDGatewayResultCallback<List<AccessoryEvent>> callback, Handler handler) {
        if (pixi == null) {
            callback.onFailure(this, new Exception("device offline"));
            return;
        }
        // Fixed service and characteristic IDs; all three characteristics go into one request and
        // come back as one event list.
        final String[] charIDArr = {"22", "25", "68"};
        getAccessoryEventByTimeRange(pixi, "ff01", charIDArr, startTime, endTime, limit, callback, handler);
    }

    @Override
    public void getThermoAggregationData(NDThermoPixi pixi, String charID, long startTime, long endTime, long interval, final INDGatewayResultCallback<AccessoryAggregationData> callback, Handler handler) {
        // pixi is passed as a plain accessory, so a null pixi is reported as offline by
        // getAggregationData. charID is the caller's, while the service ID is fixed.
        getAggregationData(pixi, "ff01", charID, startTime, endTime, interval, callback, handler);
    }

    @Override
    public void getThermoAggregationData(NDThermoPixi pixi, String charID, long startTime, long endTime, long interval, final INDGatewayResultCallback<AccessoryAggregationData> callback) {
        // Interface form without a Handler; passes null through.
        getThermoAggregationData(pixi, charID, startTime, endTime, interval, callback, null);
    }

    @Override
    public void getThermoEvents(NDThermoPixi pixi, long startTime, long endTime, final INDGatewayResultCallback<List<AccessoryEvent>> callback) {
        // Interface form without a Handler; passes null through.
        getThermoEvents(pixi, startTime, endTime, callback, null);
    }

    @Override
    public void getThermoEvents(NDThermoPixi pixi, long startTime, long endTime, INDGatewayResultCallback<List<AccessoryEvent>> callback, Handler handler) {
        // The interface overloads fix limit at 0.
        getThermoEvents(pixi, startTime, endTime, 0, callback, handler);
    }

    public void getThermoEvents(NDThermoPixi pixi, long startTime, long endTime, int limit, final INDGatewayResultCallback<List<AccessoryEvent>> callback) {
        // Limit-taking form without a Handler; passes null through.
        getThermoEvents(pixi, startTime, endTime, limit, callback, null);
    }

    public void getThermoEvents(NDThermoPixi pixi, long startTime, long endTime, int limit, final INDGatewayResultCallback<List<AccessoryEvent>> callback, Handler handler) {
        if (pixi == null) {
            callback.onFailure(this, new Exception("device offline"));
            return;
        }
        // Four fixed characteristic IDs under the same service ID as the motion query; the null
        // check above runs again in the delegate.
        final String[] charIDArr = {"11", "10", "68", "25"};
        getAccessoryEventByTimeRange(pixi, "ff01", charIDArr, startTime, endTime, limit, callback, handler);
    }

    @Override
    public void getSmartLockEvents(NDSmartLock smartLock, long startTime, long endTime, final INDGatewayResultCallback<List<AccessoryEvent>> callback) {
        // Interface form without a Handler; passes null through.
        getSmartLockEvents(smartLock, startTime, endTime, callback, null);
    }

    @Override
    public void getSmartLockEvents(NDSmartLock smartLock, long startTime, long endTime, INDGatewayResultCallback<List<AccessoryEvent>> callback, Handler handler) {
        // The interface overloads fix limit at 0.
        getSmartLockEvents(smartLock, startTime, endTime, 0, callback, handler);
    }

    public void getSmartLockEvents(NDSmartLock smartLock, long startTime, long endTime, int limit, final INDGatewayResultCallback<List<AccessoryEvent>> callback, Handler handler) {
        if (smartLock == null) {
            callback.onFailure(this, new Exception("device offline"));
            return;
        }
        // Smart locks use their own service ID and three characteristics, all fetched in one
        // request.
        final String[] charIDArr = {"757a", "757b", "7573"};
        getAccessoryEventByTimeRange(smartLock, "7570", charIDArr, startTime, endTime, limit, callback, handler);
    }

    /**
     * Resolves the accessory to its ID and defers to the String form; callers holding only a
     * device ID can call that form directly.
     */
    public void getAccessoryEventByTimeRange(NDAccessory accessory, String serviceId, String[] charIdArr, long startTimeStamp, long endTimeStamp, int limit, final INDGatewayResultCallback<List<AccessoryEvent>> callback, Handler handler) {
        if (accessory == null) {
            callback.onFailure(this, new Exception("device offline"));
            return;
        }
        getAccessoryEventByTimeRange(accessory.getID(), serviceId, charIdArr, startTimeStamp, endTimeStamp, limit, callback, handler);
    }

    /**
     * String-ID form shared by the motion, thermo and smart-lock queries; it is the only event
     * query in this class that calls checkAuth before reading auth and that carries a limit.
     */
    public void getAccessoryEventByTimeRange(String deviceId, String serviceId, String[] charIdArr, long startTimeStamp, long endTimeStamp, int limit, final INDGatewayResultCallback<List<AccessoryEvent>> callback, Handler handler) {
        checkAuth();
        OperationAccessory.getAccessoryEventByTimeRange(this, auth, deviceId, serviceId, charIdArr, startTimeStamp, endTimeStamp, limit, new IOperationCallback<AccessoryEventJsonParser.AccessoryEventResult>() {
            @Override
            public void onError(int errorCode, Exception error) {
                callback.onFailure(GenericNDGateway.this, error);
            }

            @SuppressWarnings("unchecked")
            @Override
            public void onResult(AccessoryEventJsonParser.AccessoryEventResult result) {
                if (result.getThrowable() == null) {
                    List<AccessoryEvent> events = result.getData();
                    callback.onSuccess(GenericNDGateway.this, events);
                } else {
                    callback.onFailure(GenericNDGateway.this, result.getThrowable());
                }
            }
        }, handler);
    }

    @Override
    public void removeSelf(String uuid, INDGatewayResultCallback<Void> callback) {
        removeSelf(uuid, callback, null);
    }

    @Override
    public void removeSelf(String uuid, final INDGatewayResultCallback<Void> callback, Handler handler) {
        OperationSecurity.removeSelf(this, auth, uuid, new IOperationCallback<Boolean>() {
            @Override
            public void onError(int errorCode, Exception error) {
                callback.onFailure(GenericNDGateway.this, error);
            }

            @Override
            public void onResult(Boolean data) {
                callback.onSuccess(GenericNDGateway.this, null);
            }
        }, handler);
    }

    @Override
    public void messageArrived(String topic, final MqttMessage message) throws Exception {
        // Every payload is logged at debug level before routing, including messages later dropped.
        LogUtil.LOGD("NDGateway", "raw message: " + topic + ":\t" + message.toString());
        try {
            // The segment before the first slash names the owner: topic abc/rules gives abc, and a
            // topic with no slash is taken whole.
            String topicID = topic.split("/", 2)[0];
            if (topicID.equals(device_uid)) {
                // gateway's own rawMessage
                boolean gatewayHandled = mGatewayNotifier.updateMessage(this, topic, message);
                if (!gatewayHandled) {
                    // Caching needs an exact topic match; a deeper topic such as
                    // device_uid/rules/x is not cached but still reaches raw handlers.
                    if (topic.equals(device_uid + "/rules")) {
                        cachedRawRulesMessage = message;
                    } else if (topic.equals(device_uid + "/schedulers")) {
                        cachedRawSchedulerMessage = message;
                    }
                    notifyRawMessageArrived(topic, message);
                }
            } else {
                // Messages for an ID with no known accessory are ignored without logging.
                NDAccessory accessory = getAccessory(topicID);
                if (accessory != null) {
                    // Accessory notifiers handle the message first; raw handlers only see what
                    // they leave unhandled.
                    boolean messageHandled = notifyAccessoryMessageUpdate(accessory, topic, message);
                    if (!messageHandled) {
                        notifyRawMessageArrived(topic, message);
                    }
                }
            }
        } catch (Exception ex) {
            // Any exception from routing, notifiers or handlers is caught and logged here, so
            // messageArrived does not throw despite its signature.
            LogUtil.LOGW("NDGateway", "message parsing error", ex);
        }
    }

    @Override
    public void addRawMessageHandler(IRawMessageHandler handler, RawMessageTopicFilter filter) {
        // The handler is registered before any replay below, so it is already present when
        // notifyRawMessageArrived runs.
        super.addRawMessageHandler(handler, filter);

        // When the gateway is not connected, registering is all this method does.
        if (isConnected()) {
            // If gateway is connected, we won't subscribe to /rules and /schedulers, we need to use cached value
            boolean needSubscribe = true;
            // A null filter skips the replay and goes straight to subscribing. Each matching topic
            // replays its cached payload, which is null if none has been cached; one match is
            // enough to skip subscribing, even if the filter also lists other topics.
            if (filter != null) {
                for (String topic : filter.getTopics()) {
                    if (topic.equals(device_uid + "/rules")) {
                        notifyRawMessageArrived(topic, cachedRawRulesMessage);
                        needSubscribe = false;
                    } else if (topic.equals(device_uid + "/schedulers")) {
                        notifyRawMessageArrived(topic, cachedRawSchedulerMessage);
                        needSubscribe = false;
                    }
                }
            }

            if (needSubscribe) {
                // Subscribes to the full topic set the gateway notifier reports for device_uid,
                // not just the filter's topics. Both listener methods are empty, so the outcome is
                // not tracked, and an MqttException is only printed.
                final String[] topicArr = mGatewayNotifier.getNecessaryTopics(device_uid);
                try {
                    subscribe(topicArr, new IMqttActionListener() {
                        @Override
                        public void onSuccess(IMqttToken asyncActionToken) {
                        }

                        @Override
                        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        }
                    });
                } catch (MqttException ex) {
                    ex.printStackTrace();
                }

            }
        }
    }

    @Override
    public void setSchedules(final String schedulers, final INDGatewayResultCallback<Void> callback) {
        // Schedules and rules are published identically to the same commands topic, so nothing
        // here tells them apart beyond the payload text.
        setSimpleCommand(schedulers, callback);
    }

    @Override
    public void setRules(final String rules, final INDGatewayResultCallback<Void> callback) {
        setSimpleCommand(rules, callback);
    }

    /**
     * callback may be null and every path checks it. An MqttException thrown during the publish
     * call is reported through onFailure just like a failure later delivered to the listener.
     */
    private void setSimpleCommand(final String command, final INDGatewayResultCallback<Void> callback) {
        try {
            String topic = device_uid + "/commands";
            publish(topic, command, 1, true, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    if (callback != null) {
                        callback.onSuccess(GenericNDGateway.this, null);
                    }
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    if (callback != null) {
                        callback.onFailure(GenericNDGateway.this, exception);
                    }
                }
            });
        } catch (MqttException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onFailure(GenericNDGateway.this, e);
            }
        }
    }

    /**
     * Sends the time-point list exactly as received; the cumulative callers have already sorted
     * and shifted it, the instant caller has not.
     */
    private void queryEventByTimePoint(String deviceID,
                                             String serviceID, String charID,
                                             List<Long> timePointList, final INDGatewayResultCallback<List<AccessoryEvent>> callback, Handler handler) {
        OperationAccessory.getAccessoryEventByTimePoint(this, auth,
                deviceID,
                serviceID,
                charID,
                timePointList,
                new IOperationCallback<AccessoryEventJsonParser.AccessoryEventResult>() {
                    @Override
                    public void onError(int errorCode, Exception error) {
                        callback.onFailure(GenericNDGateway.this, error);
                    }

                    @SuppressWarnings("unchecked")
                    @Override
                    public void onResult(AccessoryEventJsonParser.AccessoryEventResult result) {
                        if (result.getThrowable() == null) {
                            List<AccessoryEvent> events = result.getData();
                            callback.onSuccess(GenericNDGateway.this, events);
                        } else {
                            callback.onFailure(GenericNDGateway.this, result.getThrowable());
                        }
                    }
                },
                handler);
    }

    /**
     * Range query used by the cumulative energy methods with a widened range and by the instant
     * method with the exact range.
     */
    private void queryEventByTimeRange(String deviceID,
                                       String serviceID, String charID, long startTimeStamp,
                                       long endTimeStamp, final INDGatewayResultCallback<List<AccessoryEvent>> callback, Handler handler) {
        OperationAccessory.getAccessoryEventByTimeRange(this, auth,
                deviceID,
                serviceID,
                charID,
                startTimeStamp,
                endTimeStamp,
                new IOperationCallback<AccessoryEventJsonParser.AccessoryEventResult>() {
                    @Override
                    public void onError(int errorCode, Exception error) {
                        callback.onFailure(GenericNDGateway.this, error);
                    }

                    @SuppressWarnings("unchecked")
                    @Override
                    public void onResult(AccessoryEventJsonParser.AccessoryEventResult result) {
                        if (result.getThrowable() == null) {
                            List<AccessoryEvent> events = result.getData();
                            callback.onSuccess(GenericNDGateway.this, events);
                        } else {
                            callback.onFailure(GenericNDGateway.this, result.getThrowable());
                        }
                    }
                },
                handler);
    }

    @Override
    protected BaseNotifier getNotifier(NDAccessory accessory) {
        // The parent's notifier wins whenever it returns one.
        BaseNotifier notifier = super.getNotifier(accessory);
        if (notifier != null) {
            return notifier;
        }
        // Fallback for NDBeep only: one BeepNotifier is created on first need and reused for every
        // beep. Any other accessory gets the parent's null back.
        if (accessory != null && accessory instanceof NDBeep) {
            if (mBeepNotifier == null) {
                mBeepNotifier = new BeepNotifier();
            }
            return mBeepNotifier;
        }
        return notifier;
    }

    /**
     * Posts one delivery per extended listener to that listener's Handler; callers must pair type
     * and object correctly, since the value is cast inside the posted Runnable.
     */
    private void notifyExtendedValue(final ExtendedType type, final Object object) {
        synchronized (mStateNotifyLock) {
            // Iterating under mStateNotifyLock keeps the listener map from changing during the
            // loop; listeners that are not extended are skipped.
            for (final INDGatewayStatusChangeListener listener : statusCallbackHandlerMap.keySet()) {
                if (listener instanceof INDExtendedGatewayStatusChangeListener) {
                    Handler handler = statusCallbackHandlerMap.get(listener);
                    // A listener registered without its own Handler falls back to callbackHandler.
                    if (handler == null) {
                        handler = callbackHandler;
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (mStateNotifyLock) {
                                // The check is repeated when the Runnable runs, because a listener
                                // removed after the post but before delivery must not be called.
                                if (!statusCallbackHandlerMap.keySet().contains(listener)) {
                                    return;
                                }
                                // VIDEO needs a Long and ZEH_SCHEDULE a ZEHSchedule; any other
                                // pairing throws ClassCastException on the handler's thread.
                                switch (type) {
                                    case VIDEO:
                                        ((INDExtendedGatewayStatusChangeListener) listener).onCameraVideoRecorded(GenericNDGateway.this, (Long) object);
                                        break;
                                    case ZEH_SCHEDULE:
                                        ((INDExtendedGatewayStatusChangeListener) listener).onZEHScheduleUpdated(GenericNDGateway.this, (ZEHSchedule) object);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    public void notifyVideoRecordingDone(long eventID) {
        // eventID is boxed to Long, which matches the VIDEO cast in notifyExtendedValue.
        notifyExtendedValue(ExtendedType.VIDEO, eventID);
    }

    @Override
    public void onExtendedListenerInvoked(NDGateway gateway, INDGatewayStatusChangeListener listener) {
        // Delivers the stored schedule straight away on the calling thread, not through a Handler;
        // nothing is sent while zehSchedule is null or when either argument has the wrong type.
        if (listener instanceof INDExtendedGatewayStatusChangeListener && gateway instanceof GenericNDGateway) {
            if (zehSchedule != null) {
                ((INDExtendedGatewayStatusChangeListener) listener).onZEHScheduleUpdated(this, zehSchedule);
            }
        }
    }

    public void updateZEHSchedule(ZEHSchedule zehSchedule) {
        // Accepts a schedule only if it is empty or carries a non-empty hash code; a non-empty
        // schedule with an empty hash is dropped without notice, and a null argument throws
        // NullPointerException.
        if (zehSchedule.isEmpty() || zehSchedule.getHashCode().length() > 0) {
            this.zehSchedule = zehSchedule;
            // Listeners receive the result of copy() while the field keeps the object passed in.
            notifyExtendedValue(ExtendedType.ZEH_SCHEDULE, this.zehSchedule.copy());
        }
    }

    public boolean isZEHScheduleEnabled() {
        // Plain getter; setZEHSchedule reads the flag through it before publishing.
        return isZEHScheduleEnabled;
    }

    public void setZEHScheduleEnabled(boolean enabled) {
        // Changing the flag notifies gateway-info listeners even when the value is unchanged.
        this.isZEHScheduleEnabled = enabled;
        notifyGatewayInfoChanged();
    }

    /**
     * checkAuth runs first, then the enable flag is checked, then the connection; each refusal
     * goes to the callback, which may be null.
     */
    public void setZEHSchedule(final ZEHSchedule zehSchedule, final INDGatewayResultCallback<Void> callback) {
        checkAuth();
        if (!isZEHScheduleEnabled()) {
            if (callback != null) {
                callback.onFailure(GenericNDGateway.this, new Exception("permission denied"));
            }
            return;
        }
        // Only a connected gateway publishes; otherwise the callback gets an error naming
        // device_name.
        if (isConnected()) {
            String topic = device_uid + "/schedule_plan";
            try {
                // The schedule is sent as its JSON text on the schedule_plan topic. toJSON can
                // throw JSONException before anything is published, and that and MqttException
                // both end in onFailure.
                publish(topic, zehSchedule.toJSON().toString(), 1, true, null, new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {
                        if (callback != null) {
                            callback.onSuccess(GenericNDGateway.this, null);
                        }
                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        if (callback != null) {
                            callback.onFailure(GenericNDGateway.this, exception);
                        }
                    }
                });
            } catch (MqttException | JSONException e) {
                e.printStackTrace();
                if (callback != null) {
                    callback.onFailure(GenericNDGateway.this, e);
                }
            }
        } else {
            if (callback != null) {
                callback.onFailure(GenericNDGateway.this, new Exception(device_name + " not connected"));
            }
        }
    }

}
