/*
 * Receives Firebase data messages, parses the JSON held in their "message" entry and turns each
 * one into stored data and a system notification. The "category" field, two hex codes split by
 * "|", picks the path. The cloud-message service handles invitation, invitation-reply and
 * local-association events, building launch intents that LaunchDirectingInfoParser later decodes.
 * Any other service is handled as a device event: its "pixi" JSON is parsed into a PixiMessage,
 * given text by genEnergyDeviceMessage or genEventMessage, saved as an EventMessage and announced
 * through notifyAccessory. Every notification goes through showNotification. An exception during
 * handling is caught and printed, so that message is dropped rather than crashing the service.
 */
package com.quavofen.nextenergy.notification;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import app.account.session.UserAccountManager;
import app.accessory.ThresholdTrigger;
import app.gateway.manager.GatewayManager;
import app.log.AppPrefs;
import app.log.AppLog;
import app.log.PubSubUtil;
import app.log.TemperaturePrefs;
import app.model.Accessory;
import app.model.AssociationManager;
import app.model.Invitation;
import app.model.EventMessage;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.quavofen.ecogenie.cloudapi.parser.share.data.AssociatedUser;
import com.quavofen.ecogenie.cloudapi.parser.share.data.InvitationData;
import com.quavofen.ecogenie.ui.dashboard.DashboardActivity;
import com.quavofen.ecogenie.ui.notification.NotificationEventListActivity;
import com.quavofen.ecogenie.ui.splash.SplashActivity;
import com.quavofen.nextenergy.R;

import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFCMListenerService extends FirebaseMessagingService {

    /**
     * Service codes accepted by genEventMessage, compared against the parsed left half of the
     * category.
     */
    private static final int EVENT_TYPE_A = Integer.parseInt("ff01", 16);

    private static final int EVENT_TYPE_B = Integer.parseInt("7501", 16);

    private static final int EVENT_TYPE_C = Integer.parseInt("ef02", 16);

    /**
     * Service codes whose events take the energy-text path in onMessageReceived and are written as
     * four hex digits by formatEventCode.
     */
    private static final int HEX_FORMAT_TYPE_A = Integer.parseInt("288", 16);

    private static final int HEX_FORMAT_TYPE_B = Integer.parseInt("287", 16);

    /**
     * Event codes within the energy services that genEnergyDeviceMessage treats as budget reports;
     * any other code makes it return null.
     */
    private static final int ENERGY_TYPE_A = Integer.parseInt("88e0", 16);

    private static final int ENERGY_TYPE_B = Integer.parseInt("C0", 16);

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Context context = getApplicationContext();

        String userId = UserAccountManager.getInstance(context).getUserId();
        // The demo account returns before any parsing, so it neither stores messages nor shows
        // notifications.
        if (userId.equals("demo_user")) {
            return;
        }

        // Messages from this sender id have every backslash removed before JSON parsing; messages
        // from any other sender are parsed as received.
        String DEFAULT_SENDER_ID = getApplicationContext().getString(R.string.old_gcm_defaultSenderId);

        AppLog.debugTagged("FCM_MESSAGING", "From: " + remoteMessage.getFrom());

        String appId = remoteMessage.getFrom();
        Map<String, String> remoteMessageData = remoteMessage.getData();
        if (remoteMessageData.size() > 0) {
            AppLog.debugTagged("FCM_MESSAGING", "ReceiveMessage:" + remoteMessage.getData().toString());
            String message = remoteMessageData.get("message");
            if (DEFAULT_SENDER_ID.equals(appId) && message != null) {
                message = message.replaceAll("\\\\", "");
            }
            try {
                JSONObject messageJsonObject = new JSONObject(message);
                String ts = messageJsonObject.getString("ts");
                JSONObject jObject = messageJsonObject.getJSONObject("aps");
                String alert = jObject.getString("alert");
                String category = jObject.getString("category");
                // The pipe is escaped because split takes a regex. For example, "CD01|0001" gives
                // service 0xCD01 = 52481 and event 1.
                String[] strSplit = category.split("\\|");
                int iEventCode = 0;
                int iServiceCode = 0;
                String serviceCode = "";
                String eventCode = "";
                // A category that does not have exactly two parts leaves both codes at 0. That
                // never equals the cloud-message code, so such messages go down the device-event
                // branch.
                if (strSplit != null && strSplit.length == 2) {
                    serviceCode = strSplit[0].toLowerCase();
                    eventCode = strSplit[1].toLowerCase();
                    // Codes are parsed from the original case. A non-hex part throws
                    // NumberFormatException, which the final catch handles.
                    iServiceCode = Integer.parseInt(strSplit[0], 16);
                    iEventCode = Integer.parseInt(strSplit[1], 16);
                }

                AppLog.debugTagged("FCM_MESSAGING", "category: " + serviceCode + "|" + eventCode);

                // toCode normalises "CD01" to "cd01" and then parses it to 52481; likewise
                // INVITE's "0001" becomes 1, so leading zeros in the category do not matter.
                if (EventCodes.ServiceType.CLOUD_MESSAGE.toCode() == iServiceCode) {
                    if (EventCodes.EventType.INVITE.toCode() == iEventCode) {

                        InvitationData invitationData = new InvitationData(messageJsonObject.getJSONObject("invitation"));
                        Invitation invitation = invitationData.toInvitationInfo(Invitation.InvitationStatus.NEED_REPLY_NOT_READ);
                        // userId is overwritten with the local user id after conversion.
                        invitation.userId = userId;
                        // The invitation is saved before the notification is shown, so the share
                        // list already holds it when the user taps.
                        AssociationManager.initialize(context).saveInvitation(invitation);

                        // Both intents carry "to_share_list", which LaunchDirectingInfoParser maps
                        // to ManageMainFragment followed by ShareListFragment.
                        Intent splashIntent = new Intent(context, SplashActivity.class);
                        splashIntent.putExtra("launchDirectingInfo", "to_share_list");
                        splashIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                        Intent intent = new Intent(this, DashboardActivity.class);
                        intent.putExtra("launchDirectingInfo", "to_share_list");
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        showNotification(context, alert, new Intent[]{intent, splashIntent}, "common_channel");

                        AppLog.info("FCM_MESSAGING", "send Invite notify");
                    } else if (EventCodes.EventType.INVITE_REPLY.toCode() == iEventCode) {

                        // The reply is not stored. Only its service-area id is forwarded, and the
                        // parser opens the member list only when that id is above 0.
                        JSONObject replyObj = messageJsonObject.getJSONObject("invitation_reply");
                        InvitationData replyData = new InvitationData(replyObj);

                        Intent splashIntent = new Intent(context, SplashActivity.class);
                        splashIntent.putExtra("launchDirectingInfo", "to_member_list");
                        splashIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                        Intent intent = new Intent(this, DashboardActivity.class);
                        intent.putExtra("launchDirectingInfo", "to_member_list");
                        // The id goes under the "to_member_list" key, matching what
                        // LaunchDirectingInfoParser reads with getIntExtra.
                        intent.putExtra("to_member_list", replyData.serviceAreaId);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                        showNotification(context, alert, new Intent[]{intent, splashIntent}, "common_channel");
                    } else if (EventCodes.EventType.LOCAL_ASSOCIATE.toCode() == iEventCode) {

                        // Same flow as the reply: only the newcomer's service-area id is passed on
                        // to open the member list.
                        JSONObject obj = messageJsonObject.getJSONObject("local_association");
                        AssociatedUser newComer = new AssociatedUser(obj);

                        Intent splashIntent = new Intent(context, SplashActivity.class);
                        splashIntent.putExtra("launchDirectingInfo", "to_member_list");
                        splashIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                        Intent intent = new Intent(this, DashboardActivity.class);
                        intent.putExtra("launchDirectingInfo", "to_member_list");
                        intent.putExtra("to_member_list", newComer.serviceAreaId);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        showNotification(context, alert, new Intent[]{intent, splashIntent}, "common_channel");
                    }
                } else {
                    // optString yields an empty string when "pixi" is absent. That sends the
                    // message to notifyAccessory with an empty id, so only the raw alert is shown
                    // and nothing is stored.
                    String strPixiStringData = messageJsonObject.optString("pixi");
                    if (!TextUtils.isEmpty(strPixiStringData)) {
                        JSONObject pixiJsonObject = new JSONObject(strPixiStringData);

                        PixiMessage pixiMessage = parsePixiMessage(pixiJsonObject);
                        if (pixiMessage.accessoryUid != null) {
                            // Events for accessories not known to GatewayManager are logged and
                            // dropped, with no notification.
                            Accessory accessory = GatewayManager.getInstance(context).findAccessory(pixiMessage.accessoryUid);
                            if (accessory != null) {
                                EventMessage message2 = new EventMessage();
                                // The read flag starts as the message's msg_id truncated to int, 0
                                // when msg_id is absent.
                                message2.readFlag = (int) pixiMessage.getMsgId();
                                message2.cubeId = pixiMessage.uuid;
                                // For example, event 0x10 is stored as "0010" for the energy
                                // services and as "10" otherwise.
                                message2.messageId = formatEventCode(iServiceCode, iEventCode);
                                message2.sender = pixiMessage.gatewayUid;

                                String text = alert;

                                // Energy services keep the cloud alert and reset the read flag to
                                // 0 when no budget text can be built.
                                if (HEX_FORMAT_TYPE_A == iServiceCode || HEX_FORMAT_TYPE_B == iServiceCode) {
                                    text = genEnergyDeviceMessage(context, iEventCode, pixiJsonObject);
                                    if (text == null) {
                                        text = alert;
                                        message2.readFlag = 0;
                                    }
                                } else {
                                    // Other services fall back to the alert when genEventMessage
                                    // returns its empty default.
                                    text = genEventMessage(context, iServiceCode, iEventCode, pixiJsonObject);
                                    if (TextUtils.isEmpty(text)) {
                                        text = alert;
                                    }
                                }

                                message2.text = text;

                                // A positive timestamp from the pixi payload, taken from the first
                                // trigger if it has one, wins. Otherwise the current millisecond
                                // is appended as three digits to ts: ts "12345" at millisecond 7
                                // gives 12345007. A non-numeric ts throws NumberFormatException,
                                // which the outer catch handles.
                                if (pixiMessage.getTimestamp() > 0) {
                                    message2.createdAt = pixiMessage.getTimestamp();
                                } else {
                                    message2.createdAt = Long.valueOf(ts + String.format(Locale.US, "%03d", Calendar.getInstance().get(Calendar.MILLISECOND)));
                                }

                                AssociationManager.initialize(context).saveMessage(message2);

                                AppPrefs.setNotifyPointShown(context, true);

                                // The notification shows the cloud alert, not the generated text;
                                // the generated text only goes into the stored message.
                                notifyAccessory(context, alert, pixiMessage.accessoryUid);
                            } else {
                                AppLog.debugTagged("FCM_MESSAGING", "onMessageReceived(): no accessory");
                            }
                        }
                    } else {
                        notifyAccessory(context, alert, "");
                    }
                }
            } catch (JSONException e) {
                AppLog.errorTagged("FCM_MESSAGING", e.getMessage());
                e.printStackTrace();
            } catch (NullPointerException ex) {
                ex.printStackTrace();
            } catch (PatternSyntaxException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The new token is not used here; PubSubUtil.subscribe is called with only the service as
     * argument.
     */
    @Override
    public void onNewToken(String token) {
        AppLog.debugTagged("FCM_MESSAGING", "Refresh token received");
        PubSubUtil.subscribe(this);
    }

    /**
     * Picks a notification channel from the accessory type and adds an event-list intent when the
     * accessory is found. Otherwise the channel stays "common_channel" and only the dashboard and
     * splash intents are used.
     */
    private void notifyAccessory(Context context, String alert, String accessoryId) {
        String channelId = "common_channel";
        Intent intent = null;
        Accessory accessory = GatewayManager.getInstance(context).findAccessory(accessoryId);
        if (accessory != null) {
            // The checks run in order and the first matching type sets the channel; an accessory
            // matching none keeps "common_channel".
            if (accessory.isPixiHt()) {
                channelId = "thermo_channel";
            } else if (accessory.isPixiG()) {
                channelId = "motion_channel";
            } else if (accessory.isSmartMeter()) {
                channelId = "smart_meter_channel";
            } else if (accessory.isTwoJcieBl01()) {
                channelId = "omron_env_channel";
            } else if (accessory.isBeepHt()) {
                channelId = "beep_channel";
            } else if (accessory.isPwdBoard()) {
                channelId = "pwdboard_channel";
            }
            // Opens the event list for this accessory, identified by its host and accessory ids.
            intent = new Intent(context, NotificationEventListActivity.class);
            intent.putExtra("gateway_Id", accessory.getHostId());
            intent.putExtra("accessory_Id", accessory.getId());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }

        Intent splashIntent = new Intent(context, SplashActivity.class);
        // "to_notification_list" is what LaunchDirectingInfoParser maps to
        // NotificationListFragment.
        splashIntent.putExtra("launchDirectingInfo", "to_notification_list");
        splashIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        Intent intentDash = new Intent(this, DashboardActivity.class);
        intentDash.putExtra("launchDirectingInfo", "to_notification_list");
        intentDash.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // The event-list intent, when present, sits between the dashboard and splash intents.
        Intent[] launchIntents = intent == null ? new Intent[]{intentDash, splashIntent} : new Intent[]{intentDash, intent, splashIntent};

        showNotification(context, alert, launchIntents, channelId);
    }

    /**
     * Every notification is titled with the app name and carries the message as its text.
     */
    private void showNotification(Context context, String message, Intent[] intent, String channelId) {
        NotificationHelper notificationHelper = NotificationHelper.getInstance(context);
        notificationHelper.showNotificationWithIntents(context.getString(R.string.app_name), message, intent, channelId);
    }

    /**
     * Values taken from a pixi payload. A timestamp of -1 means the payload gave none, which
     * onMessageReceived checks with a greater-than-zero test.
     */
    class PixiMessage {
        private long msgId;
        private String uuid;
        private String accessoryUid;
        private String gatewayUid;
        // optional
        private long timestamp = -1;

        public void copyUuid(String value) {
            uuid = accessoryUid;
        }

        public void setMsgId(long value) {
            msgId = value;
        }

        public void setAccessoryUid(String value) {
            accessoryUid = value;
        }

        public long getMsgId() {
            return msgId;
        }

        public void setIid(long value) {

        }

        public void setGatewayUid(String value) {
            gatewayUid = value;
        }

        public void setValue(Object value) {

        }

        public void setTimestamp(long value) {
            timestamp = value;
        }

        public long getTimestamp() {
            return timestamp;
        }
    }

    /**
     * Builds a PixiMessage. Missing "accessory_uid", "uuid", "gateway_uid" or "iid" makes
     * getString or getLong throw JSONException, while msg_id defaults to 0 and timestamp to -1.
     */
    private PixiMessage parsePixiMessage(JSONObject json) throws JSONException {
        PixiMessage pixiMessage = new PixiMessage();
        pixiMessage.setMsgId(json.optLong("msg_id", 0));
        pixiMessage.setAccessoryUid(json.getString("accessory_uid"));
        pixiMessage.copyUuid(json.getString("uuid"));
        pixiMessage.setGatewayUid(json.getString("gateway_uid"));
        pixiMessage.setIid(json.getLong("iid"));
        pixiMessage.setTimestamp(json.optLong("timestamp", -1));
        if (json.has("value")) {
            pixiMessage.setValue(json.opt("value"));
        }

        // A timestamp inside the first trigger overrides the top-level one; later triggers are
        // ignored.
        if (json.has("trigger")) {
            JSONArray trigger = json.getJSONArray("trigger");
            if (trigger != null && trigger.length() > 0) {
                JSONObject obj = trigger.getJSONObject(0);
                if (obj.has("timestamp")) {
                    pixiMessage.setTimestamp(obj.getLong("timestamp"));
                }
            }
        }

        return pixiMessage;
    }

    /**
     * Returns the weekly budget text for a budget-report trigger on a known accessory. It returns
     * null when the code is not a budget code, there is no trigger array, the accessory is
     * unknown, the reason is not "budget_report", or a required field is missing.
     */
    private String genEnergyDeviceMessage(Context context, int code, JSONObject jsonObject) {
        try {
            PixiMessage pixiMessage = parsePixiMessage(jsonObject);

            if (code == ENERGY_TYPE_A || code == ENERGY_TYPE_B) {
                JSONArray triggers = jsonObject.optJSONArray("trigger");
                if (triggers == null) {
                    return null;
                }
                JSONObject trigger = triggers.optJSONObject(0);
                String triggerReason = trigger.optString("trigger_reason");
                AppLog.debugTagged("FCM_MESSAGING", "genEnergyDeviceMessage(): " + triggerReason);
                Accessory accessory = GatewayManager.getInstance(context).findAccessory(pixiMessage.accessoryUid);
                if (accessory != null && "budget_report".equals(triggerReason)) {
                    // optDouble yields NaN when "value" is absent. Math.round of NaN is 0, so the
                    // diff then becomes the budget itself.
                    double value = jsonObject.optDouble("value");
                    JSONObject budget = trigger.getJSONObject("budget");
                    int v0 = budget.getInt("value");
                    // With budget 100 and value 112.4, diff is round(-12.4) = -12, so the "over"
                    // text shows 12. With value 80.6, diff is round(19.4) = 19 and the normal text
                    // shows 19.
                    int diff = (int) Math.round(v0 - value);
                    if (diff < 0) {
                        return String.format(context.getString(R.string.str_notification_weekly_budget_report_over),
                                accessory.getName(), NumberFormat.getNumberInstance(Locale.US).format(Math.abs(diff)));
                    } else {
                        return String.format(context.getString(R.string.str_notification_weekly_budget_report),
                                accessory.getName(), NumberFormat.getNumberInstance(Locale.US).format(diff));
                    }
                }

            }

        } catch (JSONException e) {
            // A JSONException, including one from parsePixiMessage, ends in the null return, so
            // the caller keeps the alert.
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Maps an event code to localized text, only for the service codes EVENT_TYPE_A, B and C. Any
     * other service or event returns the empty default, as does a threshold payload that fails to
     * parse.
     */
    private String genEventMessage(Context context, int code, int eventCode, JSONObject jsonObject) {
        String message = "";

        if (EVENT_TYPE_A == code || EVENT_TYPE_C == code || EVENT_TYPE_B == code) {
            // The threshold payload is reparsed from the whole pixi JSON string and described by
            // ThresholdTrigger.
            if (eventCode == 0x10) {
                AppLog.debugTagged("FCM_MESSAGING", "genEventMessage(): HUMIDITY");
                try {
                    ThresholdTrigger thresholdTrigger = new ThresholdTrigger();
                    thresholdTrigger.parseJson(jsonObject.toString());
                    message = thresholdTrigger.describe(context);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (eventCode == 0x11) {
                AppLog.debugTagged("FCM_MESSAGING", "genEventMessage(): TEMPERATURE");
                try {
                    ThresholdTrigger thresholdTrigger = new ThresholdTrigger();
                    thresholdTrigger.parseJson(jsonObject.toString());
                    // A temperature unit setting of 1 selects Fahrenheit; any other value formats
                    // without it.
                    boolean isFahrenheit = TemperaturePrefs.getTemperatureUnit(context) == 1;
                    message = thresholdTrigger.formatValue(context, isFahrenheit);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (eventCode == 0x22) {
                AppLog.debugTagged("FCM_MESSAGING", "genEventMessage(): MOTION DETECTED");
                message = getString(R.string.str_notification_event_motion_detected);
            } else if (eventCode == 0x68) {
                AppLog.debugTagged("FCM_MESSAGING", "genEventMessage(): BATTERY");
                message = getString(R.string.str_notification_low_battery);
            } else if (eventCode == 0x25) {
                AppLog.debugTagged("FCM_MESSAGING", "genEventMessage(): BUTTON");
                message = getString(R.string.str_notification_event_button_pressed);
            }
        }

        AppLog.debugTagged("FCM_MESSAGING", "genEventMessage(): " + message);
        return message;
    }

    /**
     * Energy services get zero-padded four-digit lowercase hex; other services get unpadded hex,
     * so 0x22 becomes "0022" or "22".
     */
    private String formatEventCode(int serviceCode, int code) {
        String eventCode;
        if (HEX_FORMAT_TYPE_A == serviceCode || HEX_FORMAT_TYPE_B == serviceCode) {
            eventCode = String.format("%04x", code);
        } else {
            eventCode = Integer.toHexString(code);
        }
        return eventCode;
    }
}
