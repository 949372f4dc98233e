/*
 * Builds accessory event, electricity fee, aggregation and video recording queries for a gateway
 * and starts each one as a task. Every method that builds a request takes a new upload connection
 * builder from the gateway and uses POST. It adds command_type "accessory", a sub_command_type and
 * the auth token as params, and writes a JSON body. It then passes the builder and a parser that
 * fits the reply to OperationBase.execute, and returns the task from there. Overloads that take an
 * NDAccessory or NDSmartMeter only put its getID() in place of the string ID and delegate. The
 * Handler is passed through unchanged to the task.
 */
package com.mirilin.lib.internal.gateway.operation;

import android.os.Handler;

import com.mirilin.lib.accessory.device.NDAccessory;
import com.mirilin.lib.accessory.device.smartmeter.NDSmartMeter;
import com.mirilin.lib.internal.conn.ConnUtils;
import com.mirilin.lib.internal.conn.ConnectionBuilder;
import com.mirilin.lib.internal.gateway.impl.NDGatewayImpl;
import com.mirilin.lib.internal.gateway.operation.execute.GatewayExecuteTask;
import com.mirilin.lib.internal.parser.AccessoryEventJsonParser;
import com.mirilin.lib.internal.parser.AggregationDataJsonParser;
import com.mirilin.lib.internal.parser.ChargeEventJsonParser;
import com.mirilin.lib.internal.parser.RecordingFullJsonParser;
import com.mirilin.lib.internal.parser.RecordingListJsonParser;
import com.mirilin.lib.internal.parser.VideoBookmarkJsonParser;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OperationAccessory extends OperationBase {

    /**
     * Puts accessory_id, srv_type, char_type and method "get" into the caller's own charArray, so
     * that object is changed, and any keys it already has with those names are overwritten. The
     * whole object, with whatever other fields the caller put in, becomes the body. It is sent
     * with sub_command_type "electricity_fee", and ChargeEventJsonParser parses the reply.
     */
    public static GatewayExecuteTask getElectricityFee(NDGatewayImpl gateway, String token,
            String accessoryID, String srvType, String charType, JSONObject charArray,
            IOperationCallback<ChargeEventJsonParser.ChargeEventParserResult> callback,
            Handler handler) {
        ConnectionBuilder connectionBuilder = ConnUtils.getUploadConnectionBuilder(gateway);
        connectionBuilder.setMethod("POST");
        connectionBuilder.addParam("command_type", "accessory");
        connectionBuilder.addParam("sub_command_type", "electricity_fee");
        connectionBuilder.addParam("auth_token", token);
        // A JSONException only prints its stack trace. The request is still sent with the fields
        // that were put before the failure.
        try {
            charArray.put("accessory_id", accessoryID);
            charArray.put("srv_type", srvType);
            charArray.put("char_type", charType);
            charArray.put("method", "get");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        connectionBuilder.setBody(charArray.toString().getBytes());
        return execute(gateway, connectionBuilder, callback, new ChargeEventJsonParser(), handler);
    }

    /**
     * Get electricity fee of a smart meter
     * @param gateway gateway
     * @param token auth token
     * @param meter Smart Meter
     * @param srvType service type
     * @param charType char_type value
     * @param charArray request body, extended with the query fields
     * @param callback call back interface
     * @param handler handler to deliver the result on
     * @return the started task
     */
    public static GatewayExecuteTask getElectricityFee(NDGatewayImpl gateway, String token,
            NDSmartMeter meter, String srvType, String charType, JSONObject charArray,
            IOperationCallback<ChargeEventJsonParser.ChargeEventParserResult> callback,
            Handler handler) {
        // A null meter throws NullPointerException here, before any request is built.
        return getElectricityFee(gateway, token, meter.getID(), srvType, charType, charArray, callback, handler);
    }

    /**
     * Only swaps the accessory for its getID() as accessory_id.
     */
    public static GatewayExecuteTask getAccessoryEventByTimePoint(NDGatewayImpl gateway, String token,
            NDAccessory accessory,
            String srvType, String charType, List<Long> timeArray,
            IOperationCallback<AccessoryEventJsonParser.AccessoryEventResult> callback,
            Handler handler) {
        return getAccessoryEventByTimePoint(gateway, token, accessory.getID(), srvType, charType,
                timeArray, callback, handler);
    }

    /**
     * Asks for events at specific instants: the body has a time_array of the given longs in place
     * of time_start and time_end. Example: timeArray [1000, 2000] sends time_array [1000,2000]
     * next to accessory_id, srv_type, char_type and method "get".
     */
    public static GatewayExecuteTask getAccessoryEventByTimePoint(NDGatewayImpl gateway, String token,
            String targetID,
            String srvType, String charType, List<Long> timeArray,
            IOperationCallback<AccessoryEventJsonParser.AccessoryEventResult> callback,
            Handler handler) {
        ConnectionBuilder connectionBuilder = ConnUtils.getUploadConnectionBuilder(gateway);
        connectionBuilder.setMethod("POST");
        connectionBuilder.addParam("command_type", "accessory");
        connectionBuilder.addParam("sub_command_type", "accessory_event");
        connectionBuilder.addParam("auth_token", token);
        JSONObject bodyObject = new JSONObject();
        JSONArray timeJsonArray = new JSONArray();
        try {
            bodyObject.put("accessory_id", targetID);
            bodyObject.put("srv_type", srvType);
            bodyObject.put("char_type", charType);
            // Each element is unboxed, so a null entry throws NullPointerException, and the
            // JSONException catch does not handle it. An empty list sends an empty time_array.
            for (Long timePoint : timeArray) {
                timeJsonArray.put(timePoint.longValue());
            }
            bodyObject.put("time_array", timeJsonArray);
            bodyObject.put("method", "get");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        connectionBuilder.setBody(bodyObject.toString().getBytes());
        // The time range, ID array and aggregation queries use the same "accessory_event"
        // sub_command_type, so only the body fields set them apart.
        return execute(gateway, connectionBuilder, callback, new AccessoryEventJsonParser(), handler);
    }

    /**
     * Single char_type form for an NDAccessory; it sends no limit.
     */
    public static GatewayExecuteTask getAccessoryEventByTimeRange(NDGatewayImpl gateway, String token,
            NDAccessory accessory, String srvType, String charType,
            long timeStart, long timeEnd,
            IOperationCallback<AccessoryEventJsonParser.AccessoryEventResult> callback,
            Handler handler) {
        return getAccessoryEventByTimeRange(gateway, token, accessory.getID(), srvType, charType,
                timeStart, timeEnd, callback, handler);
    }

    /**
     * Array form with limit for an NDAccessory; charTypes and limit are passed on unchanged.
     */
    public static GatewayExecuteTask getAccessoryEventByTimeRange(NDGatewayImpl gateway, String token,
            NDAccessory accessory, String srvType, String[] charTypes,
            long timeStart, long timeEnd, int limit,
            IOperationCallback<AccessoryEventJsonParser.AccessoryEventResult> callback,
            Handler handler) {
        return getAccessoryEventByTimeRange(gateway, token, accessory.getID(), srvType, charTypes,
                timeStart, timeEnd, limit, callback, handler);
    }

    /**
     * Passes 0 as limit, so no "limit" field is sent.
     */
    public static GatewayExecuteTask getAccessoryEventByTimeRange(NDGatewayImpl gateway, String token,
            NDAccessory accessory, String srvType, String[] charTypes,
            long timeStart, long timeEnd,
            IOperationCallback<AccessoryEventJsonParser.AccessoryEventResult> callback,
            Handler handler) {
        return getAccessoryEventByTimeRange(gateway, token, accessory, srvType, charTypes,
                timeStart, timeEnd, 0, callback, handler);
    }

    /**
     * Sends one char_type as a plain string, with time_start and time_end, and never a limit.
     * Android's JSONObject.put removes the key when the value is null, so a null srvType, charType
     * or targetID leaves that field out of the body.
     */
    public static GatewayExecuteTask getAccessoryEventByTimeRange(NDGatewayImpl gateway, String token,
            String targetID, String srvType, String charType,
            long timeStart, long timeEnd,
            IOperationCallback<AccessoryEventJsonParser.AccessoryEventResult> callback,
            Handler handler) {
        ConnectionBuilder connectionBuilder = ConnUtils.getUploadConnectionBuilder(gateway);
        connectionBuilder.setMethod("POST");
        connectionBuilder.addParam("command_type", "accessory");
        connectionBuilder.addParam("sub_command_type", "accessory_event");
        connectionBuilder.addParam("auth_token", token);
        JSONObject bodyObject = new JSONObject();
        try {
            bodyObject.put("accessory_id", targetID);
            bodyObject.put("srv_type", srvType);
            bodyObject.put("char_type", charType);
            bodyObject.put("time_start", timeStart);
            bodyObject.put("time_end", timeEnd);
            bodyObject.put("method", "get");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        connectionBuilder.setBody(bodyObject.toString().getBytes());
        return execute(gateway, connectionBuilder, callback, new AccessoryEventJsonParser(), handler);

    }

    /**
     * Same query as the single-type form, but char_type becomes a JSON array with one entry for
     * each given type. Example: {"temp", "hum"} sends char_type ["temp","hum"], and an empty array
     * sends char_type []. If charTypes is null, no char_type field is sent at all.
     */
    public static GatewayExecuteTask getAccessoryEventByTimeRange(NDGatewayImpl gateway, String token,
            String targetID, String srvType, String[] charTypes,
            long timeStart, long timeEnd, int limit,
            IOperationCallback<AccessoryEventJsonParser.AccessoryEventResult> callback,
            Handler handler) {
        ConnectionBuilder connectionBuilder = ConnUtils.getUploadConnectionBuilder(gateway);
        connectionBuilder.setMethod("POST");
        connectionBuilder.addParam("command_type", "accessory");
        connectionBuilder.addParam("sub_command_type", "accessory_event");
        connectionBuilder.addParam("auth_token", token);
        JSONObject bodyObject = new JSONObject();
        try {
            bodyObject.put("accessory_id", targetID);
            bodyObject.put("srv_type", srvType);
            if (charTypes != null) {
                JSONArray charJsonArray = new JSONArray();
                for (String chType : charTypes) {
                    charJsonArray.put(chType);
                }
                bodyObject.put("char_type", charJsonArray);
            }
            bodyObject.put("time_start", timeStart);
            bodyObject.put("time_end", timeEnd);
            bodyObject.put("method", "get");
            // Only a positive limit is sent, as "limit". A value of 0 or less sends no limit
            // field.
            if (limit > 0) {
                bodyObject.put("limit", limit);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        connectionBuilder.setBody(bodyObject.toString().getBytes());
        return execute(gateway, connectionBuilder, callback, new AccessoryEventJsonParser(), handler);

    }


    /**
     * Fetches events only by their IDs: the body has no accessory, type or time fields, and it
     * asks for "desc" order. The body is written as a format string, not through JSONObject.
     */
    public static GatewayExecuteTask getAccessoryEventsByIDArray(NDGatewayImpl gateway, String token,
            Long[] eventIds,
            IOperationCallback<AccessoryEventJsonParser.AccessoryEventResult> callback, Handler handler) {
        ConnectionBuilder connectionBuilder = ConnUtils.getUploadConnectionBuilder(gateway);
        connectionBuilder.setMethod("POST");
        connectionBuilder.addParam("command_type", "accessory");
        connectionBuilder.addParam("sub_command_type", "accessory_event");
        connectionBuilder.addParam("auth_token", token);
        // 20480 is only the starting capacity; the builder grows past it for long ID lists.
        StringBuilder idBuilder = new StringBuilder(20480);
        // Joins the IDs with commas and no spaces. Example: {5, 7} gives "id_array":[5,7], and an
        // empty array gives []. A null element is appended as the text null, and a null eventIds
        // throws NullPointerException at length.
        for (int j = 0; j < eventIds.length; j++) {
            if (j > 0) {
                idBuilder.append(",");
            }
            idBuilder.append(String.valueOf(eventIds[j]));
        }
        connectionBuilder.setBody(String.format("{\"method\":\"get\", \"id_array\":[%s], \"order\":\"desc\"}", idBuilder.toString()).getBytes());
        return execute(gateway, connectionBuilder, callback, new AccessoryEventJsonParser(), handler);
    }

   /**
    * Asks the gateway to aggregate one characteristic over timeStart to timeEnd with the given
    * interval. It uses method "aggregate" on the same sub_command_type as the event reads, and
    * AggregationDataJsonParser parses the reply.
    */
   public static GatewayExecuteTask getAggregationData(NDGatewayImpl gateway, String token, NDAccessory accessory, String srvType,
                                                       String charType, long timeStart, long timeEnd, long interval,
                                                       IOperationCallback<AggregationDataJsonParser.AggregationDataQueryResult> callback, Handler handler) {
        ConnectionBuilder connectionBuilder = ConnUtils.getUploadConnectionBuilder(gateway);
        connectionBuilder.setMethod("POST");
        connectionBuilder.addParam("command_type", "accessory");
        connectionBuilder.addParam("sub_command_type", "accessory_event");
        connectionBuilder.addParam("auth_token", token);
        // Locale.ROOT keeps the %d numbers in plain ASCII digits, whatever the device locale. The
        // ID, srvType and charType go inside the quotes as given. Example: 0, 3600 and 60 give
        // "time_start":0, "time_end":3600, "interval":60.
        connectionBuilder.setBody(String.format(Locale.ROOT, "{\"method\":\"aggregate\", \"accessory_id\":\"%s\", \"srv_type\":\"%s\", \"char_type\":\"%s\", \"time_start\":%d, \"time_end\":%d, \"interval\":%d}",
                accessory.getID(), srvType, charType, timeStart, timeEnd, interval).getBytes());
        return execute(gateway, connectionBuilder, callback, new AggregationDataJsonParser(), handler);
    }

    /**
     * Sets or clears the bookmark flag on the given recordings, using method "bookmark" under
     * sub_command_type "video_recording". VideoBookmarkJsonParser turns the reply into the Boolean
     * passed to onResult. Example: ids [3, 4] with isEnabled true send {"id_array":[3,4],
     * "method":"bookmark", "value":true}.
     */
    public static GatewayExecuteTask bookmarkVideoRecordings(NDGatewayImpl gateway, String token, List<Long> bookmarkIds,
                                                             boolean isEnabled, IOperationCallback<Boolean> callback,
                                                             Handler handler) {
        ConnectionBuilder connectionBuilder = ConnUtils.getUploadConnectionBuilder(gateway);
        connectionBuilder.setMethod("POST");
        connectionBuilder.addParam("command_type", "accessory");
        connectionBuilder.addParam("sub_command_type", "video_recording");
        connectionBuilder.addParam("auth_token", token);
        // %b writes true or false. new JSONArray(list) gives the bracketed ID list, and [] for an
        // empty list.
        connectionBuilder.setBody(String.format("{\"id_array\":%s, \"method\":\"bookmark\", \"value\":%b}", new JSONArray(bookmarkIds).toString(), isEnabled).getBytes());
        return execute(gateway, connectionBuilder, callback, new VideoBookmarkJsonParser(), handler);
    }

    /**
     * Looks up recordings by their own IDs (id_array) with associated_events_type "full".
     * RecordingFullJsonParser gets the gateway's ID when it is built.
     */
    public static GatewayExecuteTask getSingleVideoRecording(NDGatewayImpl gateway, String token, List<Long> eventIds,
                                                             IOperationCallback<RecordingFullJsonParser.RecordingFullResult> callback, Handler handler) {

        ConnectionBuilder connectionBuilder = ConnUtils.getUploadConnectionBuilder(gateway);
        connectionBuilder.setMethod("POST");
        connectionBuilder.addParam("command_type", "accessory");
        connectionBuilder.addParam("sub_command_type", "video_recording");
        connectionBuilder.addParam("auth_token", token);
        connectionBuilder.setBody(String.format("{\"id_array\":%s, \"method\":\"get\", \"associated_events_type\":\"full\"}", new JSONArray(eventIds).toString()).getBytes());
        return execute(gateway, connectionBuilder, callback, new RecordingFullJsonParser(gateway.getID()), handler);
    }

    /**
     * Unlike getSingleVideoRecording, these IDs are event IDs, sent as event_id_array. The reply
     * is asked for in "desc" order and parsed as a list by RecordingListJsonParser.
     */
    public static GatewayExecuteTask getVideoRecordingsByEventId(NDGatewayImpl gateway, String token, List<Long> eventIds,
                                                                 IOperationCallback<RecordingListJsonParser.RecordingListResult> callback, Handler handler) {
        ConnectionBuilder connectionBuilder = ConnUtils.getUploadConnectionBuilder(gateway);
        connectionBuilder.setMethod("POST");
        connectionBuilder.addParam("command_type", "accessory");
        connectionBuilder.addParam("sub_command_type", "video_recording");
        connectionBuilder.addParam("auth_token", token);
        connectionBuilder.setBody(String.format("{\"event_id_array\":%s, \"method\":\"get\", \"order\":\"desc\"}", new JSONArray(eventIds).toString()).getBytes());
        return execute(gateway, connectionBuilder, callback, new RecordingListJsonParser(gateway.getID()), handler);
    }

    /**
     * Sends order as given and always includes limit, even when it is 0 or negative. This differs
     * from the accessory event query, which leaves out a limit that is not positive. Example: 100,
     * 200, "asc", 10 send {"time_start":100,"time_end":200,"method":"get", "order":"asc",
     * "limit":10}.
     */
    public static GatewayExecuteTask getVideoRecordingsByTimeRange(NDGatewayImpl gateway, String token,
                                                                long timeStart, long timeEnd, String order, int limit,
                                                                IOperationCallback<RecordingListJsonParser.RecordingListResult> callback, Handler handler) {
        ConnectionBuilder connectionBuilder = ConnUtils.getUploadConnectionBuilder(gateway);
        connectionBuilder.setMethod("POST");
        connectionBuilder.addParam("command_type", "accessory");
        connectionBuilder.addParam("sub_command_type", "video_recording");
        connectionBuilder.addParam("auth_token", token);
        connectionBuilder.setBody(String.format(Locale.ROOT, "{\"time_start\":%d,\"time_end\":%d,\"method\":\"get\", \"order\":\"%s\", \"limit\":%d}",
                timeStart, timeEnd, order, limit).getBytes());
        return execute(gateway, connectionBuilder, callback, new RecordingListJsonParser(gateway.getID()), handler);
    }
}
