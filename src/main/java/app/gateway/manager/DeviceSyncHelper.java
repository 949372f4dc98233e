package app.gateway.manager;

import android.content.Context;
import android.content.Intent;
import android.os.ResultReceiver;

import app.api.HemsApi;
import app.log.AppLog;
import app.model.Accessory;
import app.model.AssociationManager;
import app.util.ApplicationHelper;

import com.quavofen.nextenergy.notification.SubscribeIntentService;

/**
 * Keeps the cloud in step with the accessories found on a gateway, and keeps an accessory's mute
 * flag (Accessory.selected, stored in the mute column) in step with its push subscription.
 */
public class DeviceSyncHelper {

    private static final String TAG = "DeviceSyncHelper";

    /**
     * Registers the accessory with its gateway at the cloud (addAccessory). A null callback only
     * logs the outcome.
     */
    public static void syncAccessory(Context context, final Accessory accessory, HemsApi.ApiCallback<Void> callback) {
        if (callback == null) {
            callback = new HemsApi.ApiCallback<Void>() {
                @Override
                public void onSuccess(Void data) {
                    AppLog.debugTagged(TAG, "synced " + accessory.getId());
                }

                @Override
                public void onFailure(Throwable throwable, int status) {
                    AppLog.warn(TAG, "sync " + accessory.getId() + " failed: " + status);
                }
            };
        }
        HemsApi.addAccessory(context, accessory.getHostId(), accessory.getId(), accessory.getName(),
                accessory.getModel(), callback);
    }

    public static void sync(Context context, Accessory accessory, HemsApi.ApiCallback<Void> callback) {
        syncAccessory(context, accessory, callback);
    }

    /**
     * Asks the push service to mute or unmute the accessory's notifications for this app; on
     * success SubscribeIntentService marks the flag and answers the receiver.
     */
    public static void updateMuteSetting(Context context, Accessory accessory, boolean muted, ResultReceiver receiver) {
        Intent intent = new Intent(context, SubscribeIntentService.class);
        intent.putExtra("action", muted ? "mute" : "unmute");
        intent.putExtra("receiver_uuid", ApplicationHelper.getAppName(context));
        intent.putExtra("thing_uuid", accessory.getId());
        // PubSubUtil names the accessory only along with an event-type list: none listed, all of them.
        intent.putExtra("thing_event_type", new String[0]);
        intent.putExtra("result", receiver);
        context.startService(intent);
    }

    public static void markMuted(Context context, String accessoryUuid) {
        find(context, accessoryUuid).setSelected(true);
    }

    public static void markUnmuted(Context context, String accessoryUuid) {
        find(context, accessoryUuid).setSelected(false);
    }

    private static Accessory find(Context context, String accessoryUuid) {
        Accessory accessory = AssociationManager.initialize(context).findAccessoryByUuid(accessoryUuid);
        if (accessory == null) {
            throw new IllegalArgumentException("unknown accessory " + accessoryUuid);
        }
        return accessory;
    }
}
