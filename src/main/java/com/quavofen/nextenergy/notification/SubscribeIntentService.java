/*
 * Sends a subscription request (for example mute or unmute) for a thing to the pub/sub backend and
 * reports the outcome. The action, receiver, thing and event types arrive as intent extras and are
 * copied into fields. PubSubUtil.sendSubscription is called, and on success the local mute state
 * is updated through DeviceSyncHelper. A SubscribeResult is then sent back through the optional
 * ResultReceiver in the "result" extra.
 */
package com.quavofen.nextenergy.notification;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;

import app.gateway.manager.DeviceSyncHelper;
import app.log.AppLog;
import app.log.PubSubUtil;

public class SubscribeIntentService extends IntentService {



    /**
     * Overwritten at the start of each intent; IntentService handles its intents one at a time on
     * a single worker thread.
     */
    private String action;

    private String receiverUuid;

    private String thingUuid;

    private String thing;

    private String[] eventTypes;

    public SubscribeIntentService() {
        super("SubscribeIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // The receiver is optional; without it the work still runs but no result is delivered.
            final ResultReceiver receiver = intent.getParcelableExtra("result");

            action = intent.getStringExtra("action");
            receiverUuid = intent.getStringExtra("receiver_uuid");
            thingUuid = intent.getStringExtra("thing_uuid");
            eventTypes = intent.getStringArrayExtra("thing_event_type");
            thing = intent.getStringExtra("thing");

            AppLog.debugTagged("SubscribeIntentService", "onHandleIntent(): action=" + action);

            try {
                boolean success = PubSubUtil.sendSubscription(action, receiverUuid, thingUuid, thing, eventTypes);

                // Local mute state changes only after the server call reports success. Actions
                // other than "mute" and "unmute" leave it untouched.
                if (success) {
                    try {
                        if (action.equals("mute")) {
                            DeviceSyncHelper.markMuted(getApplicationContext(), thingUuid);
                        } else if (action.equals("unmute")) {
                            DeviceSyncHelper.markUnmuted(getApplicationContext(), thingUuid);
                        }
                    }
                    catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }

                SubscribeResult result = new SubscribeResult(action, receiverUuid, thingUuid, eventTypes, success);
                if (receiver != null) {
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("result", result);
                    // RESULT_OK is sent on every path; the outcome is carried only in the parcel's
                    // success field.
                    receiver.send(Activity.RESULT_OK, bundle);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (receiver != null) {
                    // Any exception reports success as false, with the same action and ids so the
                    // receiver can match the reply to its request.
                    SubscribeResult result = new SubscribeResult(action, receiverUuid, thingUuid, eventTypes, false);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("result", result);
                    receiver.send(Activity.RESULT_OK, bundle);
                }
            }
        }
    }

    /**
     * Outcome of one subscription request, passed to the caller through a Bundle.
     */
    public static class SubscribeResult implements Parcelable {

        public String action;

        public String receiverUuid;

        public String thingUuid;

        public String[] eventTypes;

        public boolean success;

        public SubscribeResult(String action, String receiverUuid, String thingUuid, String[] eventTypes, boolean success) {

            this.action = action;

            this.receiverUuid = receiverUuid;

            this.thingUuid = thingUuid;

            this.eventTypes = eventTypes;

            this.success = success;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order must match the read order in the Parcel constructor below; changing
            // one without the other corrupts every field after the change.
            dest.writeString(action);
            dest.writeString(receiverUuid);
            dest.writeString(thingUuid);
            dest.writeStringArray(eventTypes);
            // Parcel has no boolean writer in this form, so success travels as a byte, 1 or 0, and
            // is read back as not-zero.
            dest.writeByte((byte) (success ? 1 : 0));
        }

        protected SubscribeResult(Parcel in) {
            action = in.readString();
            receiverUuid = in.readString();
            thingUuid = in.readString();
            eventTypes = in.createStringArray();
            success = in.readByte() != 0;
        }

        /**
         * Android uses this creator to rebuild the result from the Bundle on the receiving side.
         */
        public static final Creator<SubscribeResult> CREATOR = new Creator<SubscribeResult>() {
            @Override
            public SubscribeResult createFromParcel(Parcel in) {
                return new SubscribeResult(in);
            }

            @Override
            public SubscribeResult[] newArray(int size) {
                return new SubscribeResult[size];
            }
        };
    }
}
