/*
 * Keeps one process-wide manager that owns a static cloud signaling client, a list of gateway ids
 * with parallel auth values, and a map of per-gateway tunnel sessions. connectCloudClient builds
 * and starts a client on port 443 whose callbacks run on the main looper. When that client reports
 * state 4 or a keep-alive event, the manager queries the status of every listed id on a background
 * thread. Each type-1 status reply is sent, still base64, to the bound remote callback, then
 * decoded into a gateway, given the auth stored for its id, and registered as a session that opens
 * tunnels. Port changes from sessions come back through onGatewayUpdate and go to the same remote
 * callback; separate locks guard the client lifecycle, the device lists and the session map.
 */
package com.quavofen.ecogenie.ndgateway.remote;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;

import app.log.AppLog;
import com.quavofen.ecogenie.ndgateway.remote.aidl.RemoteServiceCallback;
import com.mirilin.lib.internal.discovery.IServiceDiscoveryPacketFinder;
import com.mirilin.lib.internal.discovery.ServiceDiscoveryPacketV3;
import com.mirilin.lib.internal.gateway.GenericNDGateway;

import io.mirilin.ndcloudclient.DeviceStatus;
import io.mirilin.ndcloudclient.LinkNextCloudClient;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Acts as the update listener of every session registered here, so tunnel address and port changes
 * reach onGatewayUpdate.
 */
class CloudClientManager implements RemoteNDGateway.GatewayUpdateListener {

    /**
     * Built on the first getInstance call; the context passed to later calls is ignored.
     */
    private static CloudClientManager instance;

    /**
     * Holds the application context, so the singleton does not keep an activity alive.
     */
    private Context context;
    /**
     * Sent with start when a new client is created, so setAppUuid has to be called before
     * connectCloudClient for the value to reach the cloud.
     */
    private String appUuid;

    // Cloud Signaling Settings
    private String serverHost = "newsignaling.example";

    /**
     * Last state reported by the current client; disconnectCloudClient resets it to 0.
     */
    private int state;
    /**
     * Static and public: null before the first connect and after a disconnect, and replaced by
     * each new connect.
     */
    public static LinkNextCloudClient cloudClient;
    /**
     * Turns decoded status bytes into a gateway object; it returns null for data it cannot use,
     * which the event handler checks.
     */
    private IServiceDiscoveryPacketFinder packetFinder = new ServiceDiscoveryPacketV3();
    private final Object connectLock = new Object();
    /**
     * Set when the client is destroyed; connectCloudClient builds a new client when this is true
     * or the client is null.
     */
    private boolean destroyed;

    private RemoteServiceCallback remoteCallback;

    /**
     * Parallel lists: the auth at index i belongs to the id at index i. They are the list objects
     * passed to setDeviceList, held by reference.
     */
    private List<String> deviceIds, deviceAuths;
    private final Object deviceLock = new Object();

    /**
     * One session per gateway id.
     */
    private Map<String, RemoteNDGateway> sessions = new HashMap<>();
    private final Object sessionLock = new Object();

    private CloudClientManager(Context context) {
        this.context = context.getApplicationContext();
        serverHost = "newsignaling.example";
    }

    static CloudClientManager getInstance(Context context) {
        if (instance == null) {
            instance = new CloudClientManager(context);
        }
        return instance;
    }

    /**
     * for cloud service discovery
     * @param id gateway id list
     * @param auth auth list, in the order of the ids
     */
    public void setDeviceList(List<String> id, List<String> auth) {
        // Both lists are replaced under one lock, so a lookup never pairs ids from one call with
        // auths from another.
        synchronized (deviceLock) {
            deviceIds = id;
            deviceAuths = auth;
        }
    }

    /**
     * for cloud service discovery
     * @param id gateway id
     * @param auth auth of the gateway
     */
    public void addDevice(String id, String auth) {
        synchronized (deviceLock) {
            // Does nothing before setDeviceList has supplied lists, or when the id is already
            // present. Otherwise both lists grow by one, which keeps them aligned.
            if (deviceIds != null && !deviceIds.contains(id)) {
                deviceIds.add(id);
                deviceAuths.add(auth);
            }
        }
    }

    /**
     * for cloud service discovery
     * @param id gateway id
     */
    private String findAuthByDeviceId(String id) {
        String auth = null;
        synchronized (deviceLock) {
            if ( deviceIds != null ) {
                // indexOf returns the first match. For example, with ids [a, b] and auths [x, y],
                // id b gives index 1 and auth y; an unknown id gives -1 and a null result.
                int idx = deviceIds.indexOf(id);
                if (idx >= 0) {
                    auth = deviceAuths.get(idx);
                }
            }
        }
        return auth;
    }

    /**
     * for cloud service discovery
     * @param id gateway id
     */
    public void removeDevice(String id) {
        synchronized (deviceLock) {
            if ( deviceIds != null ) {
                // Removes by int index from both lists, so the pairs stay aligned.
                int idx = deviceIds.indexOf(id);
                if (idx >= 0) {
                    deviceIds.remove(idx);
                    deviceAuths.remove(idx);
                }
            }
        }
    }

    public LinkNextCloudClient getCloudClient() {
        return cloudClient;
    }

    public void onCloudDiscoveryStateChanged(boolean stopped) {
    }

    public boolean isRegistered() {
        // State 4 is the only value counted as registered.
        return (state == CLOUD_STATE_REGISTERED);
    }

    public int getState() {
        return state;
    }

    public void setRemoteListener(RemoteServiceCallback cb) {
        remoteCallback = cb;
    }

    /**
     * Disconnects and removes only the first session whose gateway id equals gid; with no match
     * nothing happens. gid must not be null, since equals is called on it.
     */
    public void removeSession(String gid) {
        synchronized(sessionLock) {
            for ( Iterator<RemoteNDGateway> iterator = sessions.values().iterator();
                iterator.hasNext();) {
                RemoteNDGateway gateway = iterator.next();
                if (gid.equals(gateway.getGatewayId())) {
                    gateway.disconnectTunnels();
                    iterator.remove();
                    break;
                }
            }
        }
    }

    /**
     * Tears down the tunnels of every session before the map is emptied.
     */
    public void closeAllSessions() {
        synchronized(sessionLock) {
            for ( Iterator<RemoteNDGateway> iterator = sessions.values().iterator();
                iterator.hasNext();) {
                RemoteNDGateway gateway = iterator.next();
                gateway.disconnectTunnels();
            }
            sessions.clear();
        }
    }

    public void setAppUuid(String uuid) {
        appUuid = uuid;
    }

    /**
     * For a new id, the session is stored, set to report to this manager and has its tunnels
     * opened. For a known id, the stored session takes the new gateway data and rechecks its
     * tunnels, and the passed object is dropped.
     */
    public void registerSession(final RemoteNDGateway gateway) {
        synchronized(sessionLock) {
            if (!sessions.containsKey(gateway.getGatewayId())) {
                sessions.put(gateway.getGatewayId(), gateway);
                AppLog.debugTagged(CLOUD_TAG, "on cloud service discovery update: " + gateway.getGatewayId());
                gateway.setUpdateListener(this);
                gateway.openTunnels();
            }
            else {
                RemoteNDGateway session = sessions.get(gateway.getGatewayId());
                AppLog.debugTagged(CLOUD_TAG, "on cloud service discovery on map: " + session.getGatewayId());
                session.updateGateway(gateway.getGateway());
                session.checkTunnels();
            }
        }
    }

    public interface CloudDiscoveryListener {
    }

    private static final String CLOUD_TAG = "CloudClientManagerV2";

    /**
     * Does nothing when there is no client or it is already destroyed, so repeated calls are
     * harmless.
     */
    public void disconnectCloudClient() {
        AppLog.debugTagged(CLOUD_TAG, "disconnectCloudClient()");
        synchronized (connectLock) {
            if (cloudClient != null && !destroyed) {
                AppLog.info(CLOUD_TAG, "do disconnectCloudClient()");

                Handler callbackHandler = cloudClient.getCloudClientCallbackHandler();
                // Drops every queued callback and message on the client's callback handler and
                // clears the callback before destroy, so queued events of this client are not
                // delivered afterwards.
                callbackHandler.removeCallbacksAndMessages(null);
                cloudClient.setCallback(null);
                cloudClient.destroy();
                // isRegistered returns false from here until a new client reports state 4.
                state = CLOUD_STATE_IDLE;
                destroyed = true;
                // Once this is null, the identity check in the state callback rejects state
                // changes from the old client.
                cloudClient = null;
            }
        }
    }

    public void connectCloudClient() {
        AppLog.debugTagged(CLOUD_TAG, "connectCloudClient()");
        // The main-looper handler is made outside the lock; it is only used when a new client is
        // built.
        Handler callbackHandler = new Handler(Looper.getMainLooper());
        synchronized (connectLock) {
            // Builds a client when none is usable. If a client exists and is registered, it only
            // refreshes device status; in any other state it waits for registration.
            if (cloudClient == null || destroyed) {
                AppLog.info(CLOUD_TAG, "do connectCloudClient()");
                cloudClient = new LinkNextCloudClient(serverHost, 443, callbackHandler);
                cloudClient.setCallback(cloudCallback);
                destroyed = false;
                // destroyed is cleared before start, so a connect racing on the same lock will not
                // build a second client.
                cloudClient.start(1, appUuid);
            } else if (state == CLOUD_STATE_REGISTERED) {
                requestDeviceStatus();
            }
        }
    }

    // client states as reported by LinkNextCloudClient
    private static final int CLOUD_STATE_IDLE = 0;
    /**
     * Also used by isRegistered and queryDeviceStatus.
     */
    private static final int CLOUD_STATE_REGISTERED = 4;

    /**
     * One callback object is shared by every client this manager creates, which is why the state
     * callback compares the client first.
     */
    private LinkNextCloudClient.LinkNextCloudClientCallback cloudCallback = new LinkNextCloudClient.LinkNextCloudClientCallback() {
        @Override
        public void ClientActionFailedCallback(LinkNextCloudClient linkNextCloudClient, int action, int failedReason) {
            AppLog.warn(CLOUD_TAG, "ClientActionFailedCallback action: " + action + " failedReason: " + failedReason);
        }

        @Override
        public void ClientStateChangedCallback(LinkNextCloudClient client, int state) {
            // A client replaced or destroyed by a later connect or disconnect can still report;
            // its states must not overwrite the current one.
            if (client != cloudClient) {
                AppLog.warn(CLOUD_TAG, "This maybe an old LinkNextCloudClient StateChangedCallback, skip it...");
                return;
            }

            // The new state is stored before the switch, so the status query started for state 4
            // passes its own state check.
            CloudClientManager.this.state = state;
            AppLog.info(CLOUD_TAG, "ClientStateChangedCallback state: " + state);

            switch (state) {
                case CLOUD_STATE_IDLE:
                    AppLog.debugTagged(CLOUD_TAG, "DISCONNECTED");
                    break;
                case 1:
                case 2:
                case 3:
                    break;
                case CLOUD_STATE_REGISTERED:
                    AppLog.debugTagged(CLOUD_TAG, "REGISTERED");
                    // Request Device Status
                    requestDeviceStatus();
                    break;
            }
        }

        @Override
        public void ClientEventCallback(LinkNextCloudClient linkNextCloudClient, int event, Object data) {
            // Only event 1 and event 6 do work; the other event numbers are ignored.
            switch (event) {
                case 1: // keep alive
                    AppLog.debugTagged(CLOUD_TAG, "ClientEventCallback event: Keep Alive");
                    
                    // Request Device Status
                    requestDeviceStatus();
                    break;
                case 2:
                case 3:
                case 4:
                    break;
                case 6: // device status
                    AppLog.debugTagged(CLOUD_TAG, "ClientEventCallback event: Device status");
                    // instanceof is also false for null data, so missing data is skipped.
                    if (data instanceof DeviceStatus) {
                        DeviceStatus status = (DeviceStatus)data;
                        // A type-0 reply is only logged, and only when its status code is 0; type
                        // 1 carries a base64 status packet.
                        if (status.type == 0) {
                            if (status.statusCode == 0) {
                                AppLog.warn(CLOUD_TAG, "Device uuid " + status.uuid + ": Device status not found");
                            }
                        } else if (status.type == 1) {
                            AppLog.debugTagged(CLOUD_TAG, "Device uuid " + status.uuid + " status in base64 " + status.statusString);
                            if ( remoteCallback != null) {
                                try {
                                    // The raw base64 string goes to the remote callback before it
                                    // is decoded here, so both sides parse the same packet.
                                    remoteCallback.onRemoteGatewayInfoUpdate(status.statusString);
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                AppLog.debugTagged(CLOUD_TAG, "no callback to notify");
                            }

                            byte[] packetData = Base64.decode(status.statusString, Base64.NO_WRAP);
                            // The cast assumes the finder yields a GenericNDGateway for these
                            // packets.
                            GenericNDGateway gateway = (GenericNDGateway)packetFinder.createDevice(packetData);
                            if (gateway != null) {
                                RemoteNDGateway remoteGateway = new RemoteNDGateway(context, gateway);
                                // Only gateways whose id is in the device list get a session; the
                                // stored auth is copied onto the decoded gateway first.
                                String auth = findAuthByDeviceId(remoteGateway.getGatewayId());
                                if (auth != null) {
                                    remoteGateway.getGateway().auth = auth;
                                    registerSession(remoteGateway);
                                }
                                else {
                                    AppLog.debugTagged(CLOUD_TAG, "ClientEventCallback(): localNDGateway not found");
                                }
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void queryDeviceStatus(final String deviceId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                AppLog.debugTagged(CLOUD_TAG, "thread mCloudClientState: " + state);
                if (state != CLOUD_STATE_REGISTERED) {
                    return;
                }

                AppLog.debugTagged(CLOUD_TAG, "get device status");
                synchronized(deviceLock) {
                    // Nothing is queried when no list has been set or the list is empty.
                    if (deviceIds != null && deviceIds.size() > 0) {
                        String ndDeviceUUID = null;
                        // "all" joins the ids with ':' (ids [a, b, c] give "a:b:c"); any other
                        // value is sent as it is, even if it is not in the list.
                        if (deviceId.equals("all")) {
                            // join all known ids with ':' into one query
                            for (String id :deviceIds) {
                                if (ndDeviceUUID == null) {
                                    ndDeviceUUID = new String(id);
                                } else {
                                    ndDeviceUUID += ":" + id;
                                }
                            }
                        } else {
                            ndDeviceUUID = deviceId;
                        }
                        // The static field is read once into a local, so the null check and the
                        // call use the same client even if a disconnect clears the field
                        // meanwhile.
                        LinkNextCloudClient client = cloudClient;
                        if (client == null) {
                            AppLog.debugTagged(CLOUD_TAG, "LinkNextCloudClient is null.");
                        }
                        else if (ndDeviceUUID == null) {
                            AppLog.debugTagged(CLOUD_TAG, "No Acme device in list.");
                        } else {
                            AppLog.debugTagged(CLOUD_TAG, ndDeviceUUID);
                            client.getDeviceStatus(ndDeviceUUID);
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Used after registration, on keep-alive and by the binder, always with every listed id.
     */
    public void requestDeviceStatus() {
        queryDeviceStatus("all");
    }

    @Override
    public void onGatewayUpdate(RemoteNDGateway gateway, int type, String address, int port) {
        if (remoteCallback != null) {
            try {
                remoteCallback.onRemoteGatewayPortUpdate(gateway.getGatewayId(), type, address, port);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
