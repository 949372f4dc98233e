/*
 * Routes MQTT messages from a gateway's topics to that gateway object. getNecessaryTopics builds
 * the subscription list by appending fixed suffixes to a base topic, and updateMessage later maps
 * an incoming topic back to one of those suffixes, parses the payload as JSON and calls the
 * matching notify or update method on the gateway. The server-state, permission and schedule
 * handlers act only when the gateway also implements AlligateBehavior or is a GenericNDGateway. A
 * true return marks a message as handled, false as not recognised here.
 */
package com.mirilin.lib.internal.mqtt.notifier;

import com.mirilin.lib.accessory.device.NDNewAccessory;
import com.mirilin.lib.gateway.NDAlligateGateway;
import com.mirilin.lib.internal.accessory.AccessoryParser;
import com.mirilin.lib.internal.event.zeh.ZEHSchedule;
import com.mirilin.lib.internal.gateway.GatewayFactory;
import com.mirilin.lib.internal.gateway.GenericNDGateway;
import com.mirilin.lib.internal.gateway.behavior.AlligateBehavior;
import com.mirilin.lib.internal.gateway.impl.NDGatewayImpl;
import com.mirilin.lib.internal.parser.ZEHScheduleParser;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 게이트웨이 단말이 받은 메시지를 City로 전달하는 역할을 수행하는 노티파이어 클래스
 */
public final class GatewayNotifier extends BaseNotifier<NDGatewayImpl> {

    /**
     * Topic suffixes appended to the gateway's base topic; updateMessage compares them with the
     * part of an incoming topic from its first slash on, so each begins with a slash and must
     * match exactly.
     */
    public static final String TOPIC_SERVICES = "/services";
    public static final String TOPIC_EVENTS = "/events";
    public static final String TOPIC_EVENTS_NEW_DEVICE = "/new-device";
    public static final String TOPIC_PERMISSION = "/permission";
    public static final String TOPIC_ACCESSORIES = "/accessories";
    public static final String TOPIC_RULES = "/rules";
    public static final String TOPIC_SCHEDULE = "/schedulers";
    public static final String TOPIC_ZEH_SCHEDULE = "/schedule_plan";
    public static final String TOPIC_EVENTS_ALLIGATE = "/events/alligate";
    public static final String TOPIC_COMMANDS = "/commands";

    @Override
    public String[] getNecessaryTopics(String baseTopic) {
        // Seven suffixes are always subscribed; the alligate event topic is added only when
        // GatewayFactory reports that extra event as supported.
        List<String> topicList = new ArrayList<>();
        topicList.add(baseTopic + TOPIC_ACCESSORIES);
        topicList.add(baseTopic + TOPIC_COMMANDS);
        topicList.add(baseTopic + TOPIC_EVENTS);
        topicList.add(baseTopic + TOPIC_RULES);
        topicList.add(baseTopic + TOPIC_SCHEDULE);
        topicList.add(baseTopic + TOPIC_ZEH_SCHEDULE);
        topicList.add(baseTopic + TOPIC_PERMISSION);

        if (GatewayFactory.isSupport(GatewayFactory.ExtraEvent.ALLIGATE)) {
            topicList.add(baseTopic + TOPIC_EVENTS_ALLIGATE);
        }
        return topicList.toArray(new String[0]);
    }

    @Override
    public String getExecTopic(String baseTopic, String initiator) {
        return null;
    }

    @Override
    public String[] getSensorDataTopics(String baseTopic) {
        return new String[0];
    }

    /**
     * 게이트웨이 서버 상태 업데이트를 City에 전달
     */
    private void parseAlligateServerState(NDGatewayImpl gateway, JSONObject payload) throws JSONException {
        // Gateways without AlligateBehavior drop the message with no effect. Missing fields take
        // defaults: http_code becomes -1 and http_msg an empty string.
        if (gateway instanceof AlligateBehavior) {
            NDAlligateGateway.AlligateServerState serverState = new NDAlligateGateway.AlligateServerState();
            serverState.setCode(payload.optInt("http_code", -1));
            serverState.setMessage(payload.optString("http_msg"));

            // parse connect status
            int mqtt_status = payload.optInt("mqtt_status", 0);
            // An absent mqtt_status reads as 0, so a missing field and an explicit 0 both give
            // CONNECTING; any other number, e.g. 1, gives CONNECTED.
            if (mqtt_status == 0) {
                serverState.setConnectStatus(NDAlligateGateway.AlligateServerState.ConnectStatus.CONNECTING);
            } else {
                serverState.setConnectStatus(NDAlligateGateway.AlligateServerState.ConnectStatus.CONNECTED);

            }

            // parse connected gid
            JSONArray gate_ids = payload.optJSONArray("gate_id");
            // A missing gate_id array leaves the state with no gate ids; otherwise each element is
            // added in array order.
            if (gate_ids != null) {
                for (int i = 0; i < gate_ids.length(); i++) {
                    serverState.addGateId(gate_ids.getString(i));
                }
            }

            ((AlligateBehavior) gateway).notifyServerState(gateway, serverState);
        }
    }

    /**
     * 에코어라이트 스케줄 설정 가능 여부 업데이트를 City에 전달
     */
    private void parsePermission(NDGatewayImpl gateway, JSONObject payload) {
        // If eg_set_eclite is absent the default true enables the schedule, so only an explicit
        // false disables it.
        if (gateway instanceof GenericNDGateway) {
            ((GenericNDGateway) gateway).setZEHScheduleEnabled(payload.optBoolean("eg_set_eclite", true));
        }
    }

    /**
     * 에코어라이트 스케줄 업데이트 내용을 City에 전달
     */
    private void parseZEHScheduler(NDGatewayImpl gateway, JSONObject payload) {
        // The whole payload is parsed by ZEHScheduleParser and handed to the gateway in a single
        // update.
        if (gateway instanceof GenericNDGateway) {
            ZEHSchedule zehSchedule = ZEHScheduleParser.parse(payload);
            ((GenericNDGateway) gateway).updateZEHSchedule(zehSchedule);
        }

    }

    /**
     * JSON errors from the alligate, permission and schedule branches propagate to the caller,
     * while those inside the events branch are caught there.
     */
    @Override
    public boolean updateMessage(NDGatewayImpl gateway, String topic, MqttMessage message)
            throws JSONException {
        // Everything from the first slash on is the suffix, e.g. "gw01/events/alligate" gives
        // "/events/alligate". A base topic with its own slash, as in "a/b/events", yields
        // "/b/events" and falls to the default case; a topic with no slash makes substring(-1)
        // throw.
        String topicType = topic.substring(topic.indexOf("/"));
        switch (topicType) {
            case TOPIC_EVENTS_ALLIGATE: {
                parseAlligateServerState(gateway, new JSONObject(message.toString()));
                break;
            }

            case TOPIC_ACCESSORIES: {
                gateway.onNewAccessoryListUpdated(AccessoryParser.parseAccessories(gateway, message.toString()));
                break;
            }

            case TOPIC_COMMANDS: {
                break;
            }

            case TOPIC_EVENTS: {
                try {
                    JSONObject root = new JSONObject(message.toString());
                    // Every event payload needs a string type field; if it or a field read below
                    // is missing, the getter throws, the catch prints the trace, and the method
                    // still returns true.
                    String eventName = root.getString("type");
                    switch (eventName) {
                        case "video-recording": {
                            // Only a status of done triggers a notification; other statuses still
                            // count as handled.
                            if (root.getString("status").equals("done")) {
                                gateway.notifyVideoRecordingDone(root.getLong("id"));
                            }
                            break;
                        }
                        case "new-device": {
                            // The accessory is built from the full raw message string, not from
                            // the parsed root.
                            NDNewAccessory newAccessory = new NDNewAccessory(message.toString());
                            switch (newAccessory.deviceId) {
                                case 0x0001:
                                case 0x0002:
                                case 0x0029:
                                case 0x0032:
                                case 0x003c:
                                case 0xf001:
                                case 0xfff7:
                                case 0x2f:
                                case 0x30:
                                    break;

                                default: {
                                    break;
                                }
                            }
                            gateway.notifyNewAccessoryFound(newAccessory);
                            break;
                        }
                        case "connect-fail": {
                            gateway.notifyConnectFail(
                                    root.getString("id"),
                                    root.getInt("device_id"),
                                    root.getInt("status"));
                            break;
                        }
                        default: {
                            return false;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            }

            case TOPIC_SCHEDULE:
            case TOPIC_RULES: {
                // These topics are subscribed, yet messages on them are reported as not handled by
                // this notifier.
                return false;
            }

            case TOPIC_PERMISSION: {
                parsePermission(gateway, new JSONObject(message.toString()));
                break;
            }

            case TOPIC_ZEH_SCHEDULE: {
                parseZEHScheduler(gateway, new JSONObject(message.toString()));
                break;
            }

            default: {
                return false;
            }
        }
        return true;
    }
}
