/*
 * Keeps one MQTT-over-TLS session with a gateway device and mirrors its paired accessories;
 * isConnected() turns true only once the first accessory list arrives after connect. connect()
 * creates the Paho client and subscribes the gateway's own topics, and the list later passed to
 * onNewAccessoryListUpdated() completes pending connect callbacks and subscribes each accessory's
 * topics. Incoming messages are routed by the topic's first path segment to the gateway or
 * accessory notifier, while commands go out as JSON publishes. Callbacks are posted to a given
 * Handler or a main-looper Handler. Every teardown path (disconnect, connectionLost, timeout, a
 * remote-to-local update) runs cleanAfterDisconnect().
 */
package com.mirilin.lib.internal.gateway.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.mirilin.lib.NDContext;
import com.mirilin.lib.accessory.device.NDAccessory;
import com.mirilin.lib.accessory.device.NDNewAccessory;
import com.mirilin.lib.accessory.device.smartmeter.NDSmartMeter;
import com.mirilin.lib.accessory.handler.AccessoryActionHandler;
import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.internal.content.NDContextImpl;
import com.mirilin.lib.internal.NDConfig;
import com.mirilin.lib.internal.discovery.GenericServiceDiscoveryManager;
import com.mirilin.lib.internal.event.zeh.ZEHSchedule;
import com.mirilin.lib.internal.gateway.impl.base.NDHttpGateway;
import com.mirilin.lib.internal.mqtt.MqttConst;
import com.mirilin.lib.internal.mqtt.notifier.BaseNotifier;
import com.mirilin.lib.internal.mqtt.notifier.GatewayNotifier;
import com.mirilin.lib.internal.mqtt.notifier.NotifierFactory;
import com.mirilin.lib.utils.LogUtil;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.SSLContext;

import org.eclipse.paho.android.service.MqttTraceHandler;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gateway implementation that communicates with the device firmware through an MQTT client.
 */
public class NDGatewayImpl extends NDHttpGateway implements AccessoryActionHandler, MqttCallback, MqttTraceHandler {

    /**
     * Indicates if use zEH schedule
     */
    protected boolean isZEHScheduleEnabled = true;

    /**
     * port for secured MQTT connection
     */
    public int mqttPort = MqttConst.BROKER_SSL_PORT;

    /**
     * port for camera streaming
     */
    public int cameraStreamingPort = NDConfig.DEFAULT_RTSP_PORT;

    /**
     * handler of zEH schedule
     */
    protected ZEHSchedule zehSchedule;

    /**
     * The MQTT client to execute and manage all the communication tasks
     */
    protected MqttAsyncClient mClient;

    /**
     * IDs of the accessories whose "necessary" topics the MQTT client has subscribed until now. Usually, the {@link
     * BaseNotifier#getNecessaryTopics(String)}.
     */
    protected Set<String> necessarySubscribers = new HashSet<>();

    /**
     * IDs of the accessories whose "sensor data" topics the MQTT client has subscribed until now. Usually, the {@link
     * BaseNotifier#getSensorDataTopics(String)}.
     */
    protected Set<String> sensorDataSubscribers = new HashSet<>();

    /**
     * The locker of {@link #mClient}
     */
    protected final Object mClientLock = new Object();

    /**
     * The locker of {@link #accessories}
     */
    protected final Object mAccessoryLock = new Object();

    /**
     * The locker for operations of items from {@link #mPairSmartMeterMap}
     */
    private final Object mSmartMeterLock = new Object();

    /**
     * The arbitrator to control the actual connect/disconnect work
     */
    private final Lock arbitrator = new ReentrantLock();

    /**
     * The locker of gateway status changes' callbacks
     */
    protected final Object mStateNotifyLock = new Object();

    /**
     * The locker of accessory changes' callbacks
     */
    private final Object mAccessoryNotifyLock = new Object();

    /**
     * Maps each status listener to the Handler its callbacks are posted on; a null value means
     * callbackHandler is used. Guarded by mStateNotifyLock, and posted runnables look the listener
     * up again so that one removed in the meantime gets nothing.
     */
    protected final HashMap<NDGateway.INDGatewayStatusChangeListener, Handler> statusCallbackHandlerMap = new HashMap<>();
    /**
     * Same structure for accessory-list listeners, guarded by mAccessoryNotifyLock; adding a
     * listener that is already a key keeps its first Handler.
     */
    protected final HashMap<NDGateway.IAccessoriesChangeListener, Handler> accessoryCallbackHandlerMap = new HashMap<>();

    /**
     * The locker of operations of {@link #newAccessoryCallback}
     */
    private final Object mNewAccessoryLock = new Object();

    /**
     * The callback for "scan" operation when a new Accessory is found
     */
    private NDGateway.INDGatewayResultCallback<NDNewAccessory> newAccessoryCallback;

    /**
     * The handler of {@link #newAccessoryCallback}
     */
    private Handler newAccessoryCallbackHandler;

    /**
     * List of callbacks for {@link NDGateway#connect}. They are invoked with the result of the connection. See {@link
     * NDGatewayImpl#connect(NDContext, String, NDGateway.INDGatewayResultCallback, int)} and {@link #connectionLost
     * (Throwable)} for details
     */
    private final List<NDGateway.INDGatewayResultCallback<Void>> mConnectCallbacks = new ArrayList<>();

    /**
     * The locker of {@link #mConnectCallbacks}
     */
    private final Object mConnectionCallbackLock = new Object();
    /**
     * Merges each accessory list from the gateway into accessories. The first list after a
     * connect, while accessories is still null, is what completes the connection; if the gateway
     * has timed out or no client exists, the list is dropped and pending connects are failed
     * instead.
     */
    private final IAccessoriesChangeCallback accessoriesCallback = new IAccessoriesChangeCallback() {
        @Override
        public void onAccessoriesUpdate(List<NDAccessory> accessories) {
            // mClient is read here without mClientLock, so this check only reflects the moment it
            // runs; cleanAfterDisconnect() sets it to null on every teardown.
            if(!isTimeout() && mClient != null) {
                // The arbitrator is also taken by connect(), cleanAfterDisconnect() and the
                // sensor-data subscription methods, so a merge and its subscriptions never
                // interleave with a teardown of the client and the list.
                arbitrator.lock();
                synchronized (mAccessoryLock) {
                // A null list means this is the first update since connect or since the last
                // cleanup.
                if (NDGatewayImpl.this.accessories == null) {
                        NDGatewayImpl.this.accessories = new ArrayList<>();
                        NDGatewayImpl.this.accessories.addAll(accessories);
                        // accessories is filled before these calls, so isConnected() is already
                        // true when the posted runnables run and status listeners see READY_TO_USE
                        // rather than NOT_CONNECTED.
                        notifyGatewayConnected(true, null);
                        notifyAccessoryUpdated(AccessoryUpdateType.INIT, null);
                    } else {
                        // This pass visits the accessories already held. isRemoved stays true only
                        // when no accessory in the new list has the same ID; such an accessory is
                        // destroyed, reported as REMOVE and dropped. A matching accessory takes
                        // the new data and gets onUpdate() only when update() reports a change.
                        for (Iterator<NDAccessory> iterator = NDGatewayImpl.this.accessories.iterator(); iterator.hasNext(); ) {
                            NDAccessory existed = iterator.next();
                            boolean isRemoved = true;
                            for (NDAccessory need : accessories) {
                                if (existed.getID().equals(need.getID())) {
                                    isRemoved = false;
                                    if (existed.update(need)) {
                                        //notify the accessory has been updated
                                        existed.onUpdate();
                                    }
                                    break;
                                }
                            }
                            if (isRemoved) {
                                //remove existed accessory
                                existed.onDestroy();
                                notifyAccessoryUpdated(AccessoryUpdateType.REMOVE, existed);
                                iterator.remove();
                            }
                        }
                        // Second pass adds what is new. With held [A, B] and a new list [B, C],
                        // the first pass destroys A, reports REMOVE and drops it, and merges B's
                        // data into the held B object; this pass finds no held C, appends the new
                        // object and reports ADD, leaving [B, C].
                        for (NDAccessory need : accessories) {
                            boolean isExisted = false;
                            for (NDAccessory existed : NDGatewayImpl.this.accessories) {
                                if (existed.getID().equals(need.getID())) {
                                    isExisted = true;
                                    break;
                                }
                            }
                            if (!isExisted) {
                                //add new accessory
                                NDGatewayImpl.this.accessories.add(need);
                                notifyAccessoryUpdated(AccessoryUpdateType.ADD, need);
                            }
                        }
                    }
                    // Runs over the whole merged list, including accessories that were already
                    // held, on every update.
                    for (final NDAccessory accessory : NDGatewayImpl.this.accessories) {
                        synchronized (mSmartMeterLock) {
                            // mPairSmartMeterMap is keyed by the UUID from genSmartMeterUUID(), so
                            // a smart-meter pairing completes when an accessory whose ID equals
                            // that UUID appears in a list.
                            final INDGatewayResultCallback<Void> callback = mPairSmartMeterMap.get(accessory.getID());
                            if (callback != null) {
                                // The success is posted, and removePairSmartMeter() decides at run
                                // time whether it still applies: if a failure path or a newer
                                // pairSmartMeter() call has removed or replaced the entry, no
                                // onSuccess is sent, and a later list holding the same ID cannot
                                // deliver it twice.
                                callbackHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (removePairSmartMeter(accessory.getID(), callback)) {
                                            callback.onSuccess(NDGatewayImpl.this, null);
                                        }
                                    }
                                });
                            }
                        }
                        // Each accessory's necessary topics are subscribed at most once per
                        // connection; the ID is recorded only after subscribe() returns without an
                        // MqttException, so a failed attempt is retried on the next list update.
                        Set<String> subscribers = Collections.synchronizedSet(necessarySubscribers);
                        synchronized (subscribers) {
                            // isConnected() is already true inside this block because accessories
                            // was set above.
                            if (!subscribers.contains(accessory.getID()) && isConnected()) {
                                try {
                                    subscribe(getNecessaryTopics(accessory), null);
                                    subscribers.add(accessory.getID());
                                } catch (MqttException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                arbitrator.unlock();
            } else {
                // Fails every pending connect callback and every pending smart-meter pairing with
                // this exception; the received list is not stored.
                notifyGatewayConnected(false, new Exception("connection lost b4 accessory update"));
            }
        }
    };

    /**
     * Pre-defined accessory status update type
     */
    private enum AccessoryUpdateType {
        /**
         * STATUS is accepted by notifyAccessoryUpdated() but produces no listener call.
         */
        ADD, REMOVE, INIT, STATUS
    }

    /**
     * Notifies the accessory listeners of a change in the accessory list
     *
     * @param type     the type of this update
     * @param accessory the accessory which is added or removed
     */
    private void notifyAccessoryUpdated(
            final AccessoryUpdateType type, final NDAccessory accessory) {
        // Posts one runnable per registered listener to its own Handler, or to callbackHandler
        // when none was given. The listener set is iterated under mAccessoryNotifyLock, so
        // registration changes wait until all runnables are posted.
        synchronized (mAccessoryNotifyLock) {
            for (final IAccessoriesChangeListener listener : accessoryCallbackHandlerMap.keySet()) {
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        synchronized (mAccessoryNotifyLock) {
                            // A listener removed after posting but before running gets no call.
                            if (!accessoryCallbackHandlerMap.keySet().contains(listener)) {
                                return;
                            }
                        }
                        switch (type) {
                            case ADD:
                                if (accessory != null) {
                                    listener.onAccessoryPaired(NDGatewayImpl.this, accessory);
                                }
                                break;
                            case REMOVE:
                                if (accessory != null) {
                                    listener.onAccessoryRemoved(NDGatewayImpl.this, accessory);
                                }
                                break;
                            case STATUS:
                                break;
                            case INIT:
                                // For INIT the list is copied when the runnable runs, not when it
                                // was posted, so it reflects the state at delivery; if a teardown
                                // has nulled accessories by then, nothing is delivered.
                                List<NDAccessory> list = null;
                                synchronized (mAccessoryLock) {
                                    if (accessories != null) {
                                        //accessories to list
                                        list = Collections.unmodifiableList(new ArrayList<>(accessories));
                                    }
                                }
                                if (list != null) {
                                    listener.onInitAccessoryList(NDGatewayImpl.this, list);
                                }
                                break;
                        }
                    }
                };
                // The map is read under the same lock as the key iteration, so the Handler matches
                // the listener that was iterated.
                Handler handler = accessoryCallbackHandlerMap.get(listener);
                if (handler != null) {
                    handler.post(r);
                } else {
                    callbackHandler.post(r);
                }
            }
        }
    }

    /**
     * Subscribe all the topics needed for basic communications
     *
     * @param callback the callback to be invoked if the subscription fails
     */
    private void subscribeCubeTopics(final NDGateway.INDGatewayResultCallback<Void> callback) {
        // Subscribes the topics the gateway notifier builds from device_uid. A successful
        // subscription reports nothing; the connect callback succeeds only later, through
        // notifyGatewayConnected() once the first accessory list arrives.
        String[] list = mGatewayNotifier.getNecessaryTopics(device_uid);
        try {
            subscribe(list, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken iMqttToken) {
                }

                @Override
                public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
                    // Runs on the MQTT client's thread, not through a Handler.
                    callback.onFailure(NDGatewayImpl.this, throwable);
                }
            });
        } catch (MqttException e) {
            e.printStackTrace();
            // A synchronous MqttException is reported on the caller's thread.
            callback.onFailure(NDGatewayImpl.this, e);
        }
    }

    /**
     * Callback to get accessory update.
     */
    public interface IAccessoriesChangeCallback {
        /**
         * Implemented by accessoriesCallback and fed from onNewAccessoryListUpdated().
         */
        void onAccessoriesUpdate(List<NDAccessory> list);
    }

    /**
     * The list of accessories currently paired to the Gateway. It's {@code null} until the first accessory list is received after
     * connecting, and it's reset to {@code null} when the Gateway is disconnected; see {@link #isConnected()}.<br/> This data is
     * initialized and updated in {@link #accessoriesCallback}'s onAccessoriesUpdate() method
     */
    protected List<NDAccessory> accessories = null;

    /** Notifier of the status changes from the Gateway */
    protected GatewayNotifier mGatewayNotifier = new GatewayNotifier();

    /** The default callback handler of this Gateway */
    protected Handler callbackHandler = new Handler(Looper.getMainLooper());

    /**
     * The map that records the {@code smart meter} that is trying to be paired to the Gateway by a key-callback structure. The keys in this
     * Map is the smart meter's UUIDs, and the values are the callbacks that specified when calling {@link #pairSmartMeter(String, String,
     * NDGateway.INDGatewayResultCallback) pairSmartMeter()}. Whenever a new smart meter has paired to the Gateway successfully, or a smart
     * meter fails to be paired to the Gateway, the new accessory's UUID will be searched in this Map.
     */
    private HashMap<String, NDGateway.INDGatewayResultCallback<Void>> mPairSmartMeterMap = new HashMap<>();

    /**
     * Creates the default MQTT connect options.
     *
     * @param useSsl {@code true} to configure the options for an SSL connection
     *
     * @return the connect options
     */
    private MqttConnectOptions genDefaultConnectOptions(boolean useSsl) throws Exception {
        // Waits up to 30 seconds for the broker to accept the connection and sends a keep-alive
        // ping after 60 idle seconds.
        MqttConnectOptions options = new MqttConnectOptions();
        options.setConnectionTimeout(30);
        options.setKeepAliveInterval(60);
        if (useSsl) {
            // The com.ibm.ssl.* properties are read by the Paho client; the socket factory set
            // below comes from an SSLContext with only trust managers, so the server is verified
            // against NDContextImpl's trust managers and no client key is supplied.
            Properties properties = new Properties();
            properties.setProperty("com.ibm.ssl.keyStoreType", "JKS");
            properties.setProperty("com.ibm.ssl.protocol", "TLS");
            options.setSSLProperties(properties);
            options.setCleanSession(true);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // The null key managers mean no client certificate; the null SecureRandom selects the
            // platform default.
            sslContext.init(null, NDContextImpl.getImpl().getMQTTTrustManagers(), null);
            options.setSocketFactory(sslContext.getSocketFactory());
        }
        return options;
    }

    /**
     * Derives the UUID of a smart meter from its id: the SHA-256 digest is folded in half and used as the UUID bits.
     *
     * @param id the smart meter's id
     *
     * @return the UUID, or an empty string if SHA-256 is not available
     */
    private String genSmartMeterUUID(String id) {
        try {
            // SHA-256 gives 32 bytes from the UTF-8 bytes of id. Identical ids always give the
            // same UUID, which is what lets pairSmartMeter(), notifyConnectFail() and the
            // accessory list agree on a key.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(id.getBytes(Charset.forName("UTF-8")));
            for (int idx = 0; idx < 16; idx++) {
                // Folds the digest: byte i becomes byte i XOR byte i+16, e.g. 0x12 and 0x34 give
                // 0x26, so the first 16 bytes now depend on all 32.
                digest[idx] ^= digest[idx + 16];
            }
            // Bytes 0 to 7 are read big-endian as the most significant half and bytes 8 to 15 as
            // the least significant half; the UUID(long, long) constructor sets no version or
            // variant bits, so those come from the digest.
            return new UUID(ByteBuffer.wrap(digest, 0, 8).getLong(), ByteBuffer.wrap(digest, 8, 8).getLong()).toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }

    @Override
    public void addAccessoriesChangeListener(final IAccessoriesChangeListener listener, Handler handler) {
        // checkAuth() is defined in the base gateway class and runs before any registration.
        checkAuth();
        synchronized (mAccessoryNotifyLock) {
            // A listener already registered keeps its original Handler; the duplicate add only
            // causes one more initial delivery.
            if (!accessoryCallbackHandlerMap.keySet().contains(listener)) {
                accessoryCallbackHandlerMap.put(listener, handler);
            }
        }
        // Gives the new listener the current list at once, copied when the runnable runs; if the
        // gateway is not connected then, the listener gets nothing until the next INIT.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                synchronized (mAccessoryNotifyLock) {
                    if (!accessoryCallbackHandlerMap.keySet().contains(listener)) {
                        return;
                    }
                }
                List<NDAccessory> list = null;
                synchronized (mAccessoryLock) {
                    if (accessories != null) {
                        list = Collections.unmodifiableList(new ArrayList<>(accessories));
                    }
                }
                if (list != null) {
                    listener.onInitAccessoryList(NDGatewayImpl.this, list);
                }
            }
        };
        // The initial delivery uses the Handler passed to this call, even when the listener was
        // registered earlier with another one.
        if (handler == null) {
            callbackHandler.post(r);
        } else {
            handler.post(r);
        }
    }

    @Override
    public void addAccessoriesChangeListener(IAccessoriesChangeListener listener) {
        addAccessoriesChangeListener(listener, null);
    }

    @Override
    public void addStatusChangeListener(final INDGatewayStatusChangeListener listener, Handler handler) {
        // The initial status runnable reports in this order: the subclass hook, gateway info, then
        // availability.
        checkAuth();
        synchronized (mStateNotifyLock) {
            if (!statusCallbackHandlerMap.keySet().contains(listener)) {
                statusCallbackHandlerMap.put(listener, handler);
            }
        }
        Runnable r = new Runnable() {
            @Override
            public void run() {
                synchronized (mStateNotifyLock) {
                    if (!statusCallbackHandlerMap.keySet().contains(listener)) {
                        return;
                    }
                }
                // Hook for subclasses to send extra state to the listener before the standard
                // callbacks.
                onExtendedListenerInvoked(NDGatewayImpl.this, listener);
                //notify info
                listener.onGatewayInfoUpdated(NDGatewayImpl.this);
                //notify availability
                if (isTimeout()) {
                    listener.onAvailabilityChanged(NDGatewayImpl.this, NDGateway.Availability.NOT_AVAILABLE);
                } else if (isConnected()) {
                    listener.onAvailabilityChanged(NDGatewayImpl.this, NDGateway.Availability.READY_TO_USE);
                } else {
                    listener.onAvailabilityChanged(NDGatewayImpl.this, NDGateway.Availability.NOT_CONNECTED);
                }
            }
        };
        if (handler == null) {
            callbackHandler.post(r);
        } else {
            handler.post(r);
        }
    }

    @Override
    public void addStatusChangeListener(INDGatewayStatusChangeListener listener) {
        addStatusChangeListener(listener, null);
    }

    @Override
    public void configAccessoryWithPayload(NDAccessory accessory, String action, Object payload, NDAccessory.INDAccessoryResultCallback callback) {
        configAccessoryWithPayload(accessory, action, payload, callback, null);
    }

    @Override
    public void configAccessoryWithPayload(NDAccessory accessory, String action, Object payload,
                                           NDAccessory.INDAccessoryResultCallback callback, Handler handler) {
        try {
            String payloadStr = null;
            // When no notifier exists or it returns a null payload, no command is sent and
            // callback is never called.
            BaseNotifier notifier = getNotifier(accessory);
            if (notifier != null) {
                payloadStr = notifier.createConfigWithPayload(action, payload);
            }
            if (payloadStr != null) {
                exeAccessoryCommand(accessory, action, payloadStr, callback, handler);
            }
        } catch (Exception e) {
            // Only exceptions from building the payload reach here, and they are reported on the
            // caller's thread; exeAccessoryCommand() reports its own errors through a Handler.
            callback.onFailure(accessory, e);
        }
    }

    @Override
    public void connect(NDContext context, String userName, NDGateway.INDGatewayResultCallback<Void> callback) {
        try {
            // Wraps the caller's callback so that any failure first tears down the half-built
            // client and state, keeping the next connect() from finding a stale client. The
            // current mqttPort is used, which update() may have changed.
            connect(context, userName, new NDGateway.INDGatewayResultCallback<Void>() {
                @Override
                public void onSuccess(NDGateway gateway, Void unused) {
                    callback.onSuccess(gateway, unused);
                }

                @Override
                public void onFailure(NDGateway gateway, Throwable throwable) {
                    cleanAfterDisconnect(false);
                    callback.onFailure(gateway, throwable);
                }
            }, mqttPort);
        } catch (MqttException e) {
            // Covers an MqttException escaping the inner connect before any callback ran.
            cleanAfterDisconnect(false);
            callback.onFailure(NDGatewayImpl.this, e);
        }
    }

    /**
     * Creates the MQTT client if needed and connects it to the Gateway. The result is delivered to {@code callback} through {@link
     * #mConnectCallbacks}.
     *
     * @param context  the context
     * @param userName the user name of the connection
     * @param callback the callback of the connection
     * @param port     the MQTT port to connect to
     *
     * @throws MqttException
     */
    private void connect(NDContext context, String userName, final NDGateway.INDGatewayResultCallback<Void> callback, int port)
            throws MqttException {
        // Inner connect. The callback is queued in mConnectCallbacks and answered by
        // notifyGatewayConnected() or by handleConnectFail(). Locks are taken in the order
        // arbitrator, mClientLock, mConnectionCallbackLock; cleanAfterDisconnect() follows the
        // same order for its first two.
        LogUtil.LOGI("NDGateway", "connect: " + device_name);
        checkAuth();
        arbitrator.lock();
        try {
        synchronized (mClientLock) {
            synchronized (mConnectionCallbackLock) {
                // Deduplication uses the callback's equals(); the public connect() wraps each call
                // in a new anonymous callback, so calls made through it are never merged.
                if (!mConnectCallbacks.contains(callback)) {
                    mConnectCallbacks.add(callback);
                }
            }
            // Assumes the NDContext is an NDContextImpl; any other type throws ClassCastException,
            // caught below and reported as a connect failure.
            Context appContext = ((NDContextImpl) context).getContext();
            try {
                // A client is created only when none exists; cleanAfterDisconnect() nulls it, so
                // each connection after a teardown gets a new client.
                if (mClient == null) {
                    // Client ID is userName, "@" and the current epoch milliseconds, so successive
                    // clients for the same user get different IDs. Paho persists in-flight
                    // messages under the app's files directory.
                    mClient = new MqttAsyncClient("ssl://" + service_address_v4 + ":" + port,
                            userName + "@" + System.currentTimeMillis(),
                            new MqttDefaultFilePersistence(appContext.getFilesDir().getPath()));
                    LogUtil.LOGD("NDGateway", "connect client id: " + mClient.getClientId());
                }
                if (!mClient.isConnected()) {
                    MqttConnectOptions options = genDefaultConnectOptions(true);
                    options.setUserName(userName);
                    // auth comes from the base class and is used as the MQTT password.
                    options.setPassword(auth.toCharArray());
                    // With automatic reconnect off, a dropped link always ends in connectionLost()
                    // and a full cleanup; the app must call connect() again.
                    options.setAutomaticReconnect(false);
                    // Set before connecting so messageArrived() and connectionLost() reach this
                    // object from the first packet on.
                    mClient.setCallback(this);
                    try {
                        mClient.connect(options, null, new IMqttActionListener() {
                            @Override
                            public void onSuccess(IMqttToken iMqttToken) {
                                // Broker accepted the session; only the gateway's own topics are
                                // subscribed now, and the caller waits for the accessory list.
                                subscribeCubeTopics(callback);
                            }

                            @Override
                            public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
                                // Authentication refusals with either the not-authorized or the
                                // failed-authentication reason code become
                                // NDGateway.UnauthorizedException so callers can tell bad
                                // credentials from network errors; the synchronous path below
                                // applies the same mapping.
                                if (throwable instanceof MqttSecurityException) {
                                    MqttException securityException = (MqttSecurityException) throwable;
                                    //bad user name or password, or not authorized
                                    if (securityException.getReasonCode() == MqttException.REASON_CODE_NOT_AUTHORIZED || securityException.getReasonCode() == MqttException.REASON_CODE_FAILED_AUTHENTICATION) {
                                        handleConnectFail(callback, new NDGateway.UnauthorizedException());
                                        return;
                                    }
                                }
                                handleConnectFail(callback, throwable);
                            }
                        });
                    } catch (MqttException e) {
                        e.printStackTrace();
                        if (e instanceof MqttSecurityException) {
                            MqttException securityException = (MqttSecurityException) e;
                            if (securityException.getReasonCode() == MqttException.REASON_CODE_NOT_AUTHORIZED || securityException.getReasonCode() == MqttException.REASON_CODE_FAILED_AUTHENTICATION) {
                                handleConnectFail(callback, new NDGateway.UnauthorizedException());
                                return;
                            }
                        }
                        handleConnectFail(callback, e);
                    }
                } else {
                    // A client that is already connected is treated as left over from an earlier
                    // attempt: it is disconnected and cleared, and every queued connect callback,
                    // including the one just added, fails, so the caller must retry connect().
                    LogUtil.LOGW("NDGateway", "already connected, try to re-init the client");
                    cleanAfterDisconnect(true);
                    notifyGatewayConnected(false, new Exception("previous connect timeout"));
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Catches failures before the connect call, such as building the TLS options or
                // creating the client.
                handleConnectFail(callback, e);
            }
        }
        } finally {
            arbitrator.unlock();
        }
    }

    @Override
    public void connectionLost(Throwable throwable) {
        // A null cause means a disconnect by request, as the log line below says. It
        // cleans up and fails pending connects, but sends no NOT_CONNECTED notification to the
        // status listeners.
        if (throwable != null) {
            // mClient is read without mClientLock and only for logging here.
            if (mClient != null) {
                LogUtil.LOGD("NDGateway", "client id: "+mClient.getClientId());
            }
            LogUtil.LOGE("NDGateway", "gateway: " + getName() + " lost connection: " + throwable.getMessage());
            LogUtil.LOGE("NDGateway", "ip: " + service_address_v4 + ", port: " +mqttPort);
            throwable.printStackTrace();
        }
        // Cleanup runs before any notification, so the posted runnables already see isConnected()
        // false.
        cleanAfterDisconnect(false);
        if (throwable != null) {
            // Fails pending connect callbacks and pending smart-meter pairings, then posts
            // NOT_AVAILABLE or NOT_CONNECTED to status listeners depending on isTimeout() at run
            // time.
            notifyGatewayConnected(false, throwable);
            notifyStateDisconnected();
        } else {
            //fail the pending connect callbacks
            notifyGatewayConnected(false, new Exception("connection lost before accessory update"));
            LogUtil.LOGI("NDGateway", "disconnected by request, no need to clean and notify");
        }
    }

    /**
     * Publish results are handled by the listener passed to each publish() call instead.
     */
    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }

    /**
     * Resets all per-connection state without notifying anyone; callers send their own
     * notifications afterwards. Locks arbitrator, then mClientLock, then mAccessoryLock, matching
     * the order used by connect() and the merge in accessoriesCallback.
     */
    protected void cleanAfterDisconnect(boolean disconnectClient) {
        arbitrator.lock();
        synchronized (mClientLock) {
            // For firmware older than GATEWAY_SD_VERSION_WITH_FW_INFO the cached version is
            // dropped and must be fetched again after the next connect.
            if (version < NDConfig.GATEWAY_SD_VERSION_WITH_FW_INFO) {
                cachedVersion = null; //clean the cached version
            }
            try {
                if (mClient != null) {
                    // Detaching the callback first stops the old client from delivering
                    // messageArrived() or connectionLost() to this object during disconnect or
                    // close.
                    mClient.setCallback(null);
                    if(disconnectClient) {
                        mClient.disconnect();
                    }
                    mClient.close();
                }
            } catch (Exception e) {
            } finally {
                // Runs even when disconnect or close throws, whose exceptions are discarded, so
                // mClient is always null afterwards.
                mClient = null;
            }

            synchronized (mAccessoryLock) {
                if (accessories != null) {
                    for (NDAccessory accessory : accessories) {
                        // Each accessory gets onDestroy() before the list is nulled; nulling it is
                        // what makes isConnected() return false.
                        accessory.onDestroy();
                    }
                    accessories.clear();
                    accessories = null;
                }
            }

            // Clearing both subscriber sets makes the next connection subscribe every accessory's
            // topics again.
            Set<String> subscribers = Collections.synchronizedSet(necessarySubscribers);
            synchronized (subscribers) {
                subscribers.clear();
            }
            subscribers = Collections.synchronizedSet(sensorDataSubscribers);
            synchronized (subscribers) {
                subscribers.clear();
            }
        }
        LogUtil.LOGI("NDGateway", "gateway: " + getName() + " is disconnected");
        arbitrator.unlock();
    }

    /**
     * Drops all status and accessory listeners; runnables already posted find their listener gone
     * and return. The MQTT connection is left as it is.
     */
    public void destroy() {

        synchronized (mStateNotifyLock) {
            statusCallbackHandlerMap.clear();
        }

        synchronized (mAccessoryNotifyLock) {
            accessoryCallbackHandlerMap.clear();
        }
    }

    @Override
    public void disconnect(NDContext context, final INDGatewayResultCallback<Void> callback) {
        LogUtil.LOGI("NDGateway", "disconnect "+getName());
        checkAuth();
        // With neither a connection nor a client there is nothing to close, and success is
        // reported at once on the caller's thread.
        if (!isConnected() && getClient() == null) {
            if (callback != null) {
                callback.onSuccess(NDGatewayImpl.this, null);
            }
            return;
        }
        try {
            // All three outcomes (broker acknowledged, failed, or threw on starting) run the same
            // steps: cleanup, onSuccess, and a disconnected state post to status listeners. The
            // callback runs on the MQTT thread or the caller's thread, not through a Handler.
            mClient.disconnect(null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken iMqttToken) {
                    cleanAfterDisconnect(false);

                    if (callback != null) {
                        callback.onSuccess(NDGatewayImpl.this, null);
                    }
                    notifyStateDisconnected();
                }

                @Override
                public void onFailure(IMqttToken iMqttToken, Throwable e) {
                    cleanAfterDisconnect(false);

                    if (callback != null) {
                        callback.onSuccess(NDGatewayImpl.this, null);
                    }
                    notifyStateDisconnected();
                }
            });
        } catch (Exception e) {
            cleanAfterDisconnect(false);

            if (callback != null) {
                callback.onSuccess(NDGatewayImpl.this, null);
            }
            notifyStateDisconnected();
        }
    }

    /**
     * Empty hook called first in the runnable posted by addStatusChangeListener(); subclasses
     * override it to push extra information to a new listener.
     */
    public void onExtendedListenerInvoked(NDGateway gateway, NDGateway.INDGatewayStatusChangeListener listener) {

    }

    /**
     * Publishes content to the topic the accessory's notifier builds from its ID and action, with
     * QoS 1 and the retained flag. Every result, including errors raised here, is posted to
     * handler or callbackHandler, and a null callback is allowed.
     */
    protected void exeAccessoryCommand(
            final NDAccessory accessory, String action, String content, final NDAccessory.INDAccessoryResultCallback
            callback, final Handler handler) {
        try {
            BaseNotifier notifier = getNotifier(accessory);
            if (notifier == null) {
                throw new IllegalArgumentException("not supported Accessory");
            }
            String topic = notifier.getExecTopic(accessory.getID(), action);
            if (topic != null) {
                // publish() sends nothing when no client exists, and then neither onSuccess nor
                // onFailure runs.
                publish(topic, content, 1, true, null, new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken iMqttToken) {
                        Runnable r = new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.onSuccess(accessory, null);
                                }
                            }
                        };
                        if (handler != null) {
                            handler.post(r);
                        } else {
                            callbackHandler.post(r);
                        }
                    }

                    @Override
                    public void onFailure(IMqttToken iMqttToken, final Throwable throwable) {
                        Runnable r = new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.onFailure(accessory, throwable);
                                }
                            }
                        };
                        if (handler != null) {
                            handler.post(r);
                        } else {
                            callbackHandler.post(r);
                        }
                    }
                });
            } else {
                // A null topic means the notifier has no topic for this action.
                throw new IllegalArgumentException("undefined accessory action");
            }
        } catch (final Exception e) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onFailure(accessory, e);
                    }
                }
            };
            if (handler != null) {
                handler.post(r);
            } else {
                callbackHandler.post(r);
            }
        }
    }

    @Override
    public List<NDAccessory> getAccessories() {
        // Returns null while not connected, otherwise an unmodifiable copy; the accessory objects
        // themselves are shared with this gateway.
        checkAuth();
        synchronized (mAccessoryLock) {
            List<NDAccessory> list = null;
            if (accessories != null) {
                list = Collections.unmodifiableList(new ArrayList<>(accessories));
            }
            return list;
        }
    }

    @Override
    public NDAccessory getAccessory(String accessoryID) {
        // Linear search by ID; returns null when disconnected or when no accessory matches.
        checkAuth();
        NDAccessory ret = null;
        synchronized (mAccessoryLock) {
            if (accessories != null) {
                for (NDAccessory item : accessories) {
                    if (item.getID().equals(accessoryID)) {
                        ret = item;
                        break;
                    }
                }
            }
        }
        return ret;
    }

    @Override
    public Availability getAvailability() {
        // A timed-out gateway reports NOT_AVAILABLE even if a list is still held.
        if (isTimeout()) {
            return Availability.NOT_AVAILABLE;
        }
        if (isConnected()) {
            return Availability.READY_TO_USE;
        }
        return Availability.NOT_CONNECTED;
    }

    /**
     * Gets the used instance of MqttAsyncClient.
     *
     * @return the used instance of MqttAsyncClient
     */
    public MqttAsyncClient getClient() {
        // Taking mClientLock means a caller never sees the client mid-way through connect() or
        // cleanAfterDisconnect().
        synchronized (mClientLock) {
            return mClient;
        }
    }

    @Override
    public String getID() {
        return device_uid;
    }

    /**
     * Gets the notifier for the given accessory.
     *
     * @return the notifier
     */
    protected BaseNotifier getNotifier(NDAccessory accessory) {
        // NotifierFactory picks the notifier for the accessory; null means the accessory kind is
        // unsupported and callers skip or reject it.
        return NotifierFactory.getNotifier(accessory);
    }

    @Override
    public void getPID(INDGatewayResultCallback<String> callback) {
        // Reads the device's persist.device_pid property through getProperty() from the base
        // class.
        getProperty("persist.device_pid", callback);
    }

    /**
     * Gets the sensor data topics of a certain accessory. The topics are sensor data topics, usually they're the topic that gives sensor
     * status data to the MQTT client.
     *
     * @param accessory the accessory
     *
     * @return the sensor data topics
     */
    private String[] getSensorDataTopics(NDAccessory accessory) {
        // Returns null without a notifier; subscribe() treats null topics as nothing to do.
        BaseNotifier notifier = getNotifier(accessory);
        if (notifier != null) {
            return notifier.getSensorDataTopics(accessory.getID());
        }
        return null;
    }

    /**
     * Gets the necessary topics of a certain accessory. The topics are necessary topics, usually they're the topic that's always needed to
     * be subscribed after the MQTT client is connected. Usually, operations and status data are handled in these topics.
     *
     * @param accessory the accessory
     *
     * @return the necessary topics
     */
    private String[] getNecessaryTopics(NDAccessory accessory) {
        // Same null rule as getSensorDataTopics(); these topics are subscribed once per accessory
        // when a list arrives.
        BaseNotifier notifier = getNotifier(accessory);
        if (notifier != null) {
            return notifier.getNecessaryTopics(accessory.getID());
        }
        return null;
    }

    /**
     * Gets the "scan" command used in the operation of {@link #scanAccessories(NDContext, NDGateway .INDGatewayResultCallback) scanAccessories()}
     * and {@link #pairSmartMeter(String, String, NDGateway.INDGatewayResultCallback) pairSmartMeter()}.
     *
     * @param userName the smart meter's id, or {@code null} for a plain scan
     * @param password the smart meter's password, or {@code null} for a plain scan
     *
     * @return "scan" command
     */
    private String getScanContent(String userName, String password) {
        // A plain scan is sent when either credential is null, so pairSmartMeter() with a null
        // password sends an ordinary scan.
        if (userName == null || password == null) {
            return "{\"type\":\"scan\"}";
        }
        // JSONObject.quote() adds the surrounding quotes and escapes, which is why the
        // placeholders have none; id m1 and password pw give
        // {"type":"scan","user_id":"m1","password":"pw"}.
        return String.format("{\"type\":\"scan\",\"user_id\":%1$s,\"password\":%2$s}", JSONObject.quote(userName),
                JSONObject.quote(password));
    }

    /**
     * Reports the failure on the current thread and removes the callback, so a later
     * notifyGatewayConnected() does not answer it again.
     */
    private void handleConnectFail(final NDGateway.INDGatewayResultCallback<Void> callback, Throwable e) {
        synchronized (mConnectionCallbackLock) {
            callback.onFailure(NDGatewayImpl.this, e);
            mConnectCallbacks.remove(callback);
        }
    }

    @Override
    public boolean isConnected() {
        // Connection means the accessory list exists, not only that the MQTT socket is open;
        // between the broker accepting and the first list, this returns false.
        synchronized (mAccessoryLock) {
            return accessories != null;
        }
    }

    @Override
    public boolean isTimeout() {
        // timestamp is the last discovery time, refreshed by update(). With a timeout of 30000 ms
        // for the gateway's remote or LAN type, a record last seen 40000 ms ago counts as timed
        // out.
        if (isRemote()) {
            return System.currentTimeMillis() - timestamp > GenericServiceDiscoveryManager.getDiscoveryTimeout
                    (GenericServiceDiscoveryManager.TimeoutType.REMOTE);
        } else {
            return System.currentTimeMillis() - timestamp > GenericServiceDiscoveryManager.getDiscoveryTimeout
                    (GenericServiceDiscoveryManager.TimeoutType.LAN);
        }
    }

    @Override
    public void messageArrived(String pTopic, MqttMessage pMessage) throws Exception {
        LogUtil.LOGD("NDGateway", "raw message: " + pTopic + ":\t" + pMessage.toString());
        //pick up the id of device
        try {
            // The ID is the text before the first '/': "abc/status/x" gives "abc", and a topic
            // without '/' gives the whole topic. Messages whose ID matches neither the gateway nor
            // a held accessory are dropped.
            String uid = pTopic.split("/", 2)[0];
            if (uid.equals(device_uid)) {
                mGatewayNotifier.updateMessage(this, pTopic, pMessage);
            } else {
                NDAccessory accessory = getAccessory(uid);
                if (accessory != null) {
                    notifyAccessoryMessageUpdate(accessory, pTopic, pMessage);
                }
            }
        } catch (Exception e) {
            // Catching here keeps parse errors inside this method; an exception thrown out of
            // messageArrived() makes Paho shut the client down.
            LogUtil.LOGW("NDGateway", "message parsing error", e);
        }
    }

    /**
     * Hook method to handle the arrived MQTT messages. Called by {@link #messageArrived(String, MqttMessage)}. See {@link
     * GatewayNotifier#updateMessage(NDGateway, String, MqttMessage)} for details.
     *
     * @param accessory the accessory which the message addressed to
     * @param pTopic   the topic of this message
     * @param pMessage the message content
     *
     * @return {@code true} if the message has been handled properly
     *
     * @throws JSONException any error occurred while parsing the message contents
     */
    protected boolean notifyAccessoryMessageUpdate(NDAccessory accessory, String pTopic, MqttMessage pMessage) throws JSONException {
        // Returns false when the accessory has no notifier.
        BaseNotifier notifier = getNotifier(accessory);
        if (notifier != null) {
            return notifier.updateMessage(accessory, pTopic, pMessage);
        }
        return false;
    }

    /**
     * Handles a pairing failure report; work is posted to the main looper and acts only when
     * deviceID equals 0xFFFF and a pairing for id's UUID is pending.
     */
    public void notifyConnectFail(final String id, final int deviceID, final int error) {
        callbackHandler.post(new Runnable() {
            @Override
            public void run() {
                if (deviceID == 0xFFFF) {
                    synchronized (mSmartMeterLock) {
                        String uuid = genSmartMeterUUID(id);
                        NDGateway.INDGatewayResultCallback<Void> callback = mPairSmartMeterMap.get(uuid);
                        if (callback != null) {
                            String message;
                            // Status codes map to messages: 404 meter not found, 403 wrong
                            // password, 409 gateway already has a smart meter; any other code,
                            // e.g. 500, gives "unknown error(500)". The code is kept in
                            // NDSmartMeterException.
                            switch (error) {
                                case 404:
                                    message = "smart meter " + id + " not found";
                                    break;
                                case 403:
                                    message = "smart meter password is incorrect";
                                    break;
                                case 409:
                                    message = "there's already a Smart meter paired with " + getName();
                                    break;
                                default:
                                    message = "unknown error(" + error + ")";
                                    break;
                            }
                            Exception e = new NDSmartMeter.NDSmartMeterException(error, message);
                            callback.onFailure(NDGatewayImpl.this, e);
                            // Removal happens under mSmartMeterLock, the lock
                            // removePairSmartMeter() takes, so a later accessory list cannot also
                            // report success for this entry.
                            mPairSmartMeterMap.remove(uuid);
                        }
                    }
                }
            }
        });
    }

    /**
     * Notifies the pending connect callbacks of the connection result.<br/>
     *
     * @param isConnected {@code true} for succeeded, {@code false} for failed
     * @param ex          the cause of the failure
     */
    protected void notifyGatewayConnected(final boolean isConnected, final Throwable ex) {
        // Answers every queued connect callback on callbackHandler, then empties the queue.
        // Callers on the failure path must pass a non-null ex, since its message is logged.
        synchronized (mConnectionCallbackLock) {
            Iterator<INDGatewayResultCallback<Void>> iterator = mConnectCallbacks.iterator();
            while (iterator.hasNext()) {
                final INDGatewayResultCallback<Void> callback = iterator.next();
                callbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isConnected) {
                            callback.onSuccess(NDGatewayImpl.this, null);
                        } else {
                            callback.onFailure(NDGatewayImpl.this, ex);
                        }
                    }
                });
            }
            // On success status listeners also get an availability update; on failure they get
            // none from here, and callers such as connectionLost() and timeout() post their own.
            if (isConnected) {
                //notify state change
                notifyStateChange(true);

                LogUtil.LOGI("NDGateway", "gateway: " + getName() + " is connected");
            } else {
                LogUtil.LOGD("NDGateway", "gateway: " + getName() + " is not connected: " + ex.getMessage());
                //notify pair smartmeter failed
                callbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (mSmartMeterLock) {
                            Iterator<Map.Entry<String, INDGatewayResultCallback<Void>>>
                                    pairingIterator =
                                    mPairSmartMeterMap
                                    .entrySet()
                                    .iterator();
                            while (pairingIterator.hasNext()) {
                                Map.Entry<String, INDGatewayResultCallback<Void>>
                                        item =
                                        pairingIterator.next();
                                item.getValue().onFailure(NDGatewayImpl.this, ex);
                                pairingIterator.remove();
                            }
                        }
                    }
                });
            }
            // Clearing under mConnectionCallbackLock, after all posts, means each queued callback
            // gets exactly one result from this call.
            mConnectCallbacks.clear();
        }
    }

    /**
     * Called when the information of this Gateway's has changed
     */
    @Override
    public void notifyGatewayInfoChanged() {
        // Posts onGatewayInfoUpdated() to each status listener on its Handler, skipping listeners
        // removed before their runnable runs.
        synchronized (mStateNotifyLock) {
            for (final INDGatewayStatusChangeListener listener : statusCallbackHandlerMap.keySet()) {
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        synchronized (mStateNotifyLock) {
                            if (!statusCallbackHandlerMap.keySet().contains(listener)) {
                                return;
                            }
                        }
                        listener.onGatewayInfoUpdated(NDGatewayImpl.this);
                    }
                };
                Handler handler = statusCallbackHandlerMap.get(listener);
                if (handler != null) {
                    handler.post(r);
                } else {
                    callbackHandler.post(r);
                }
            }
        }
    }

    /**
     * Calls the {@link NDGateway.INDGatewayResultCallback#onSuccess(NDGateway, Object)} cached in {@link #newAccessoryCallback} when a
     * new Accessory is found.<br/> The callback is specified in {@link #scanAccessories(NDContext, NDGateway.INDGatewayResultCallback,
     * Handler)}.
     *
     * @param accessory the newly found Accessory
     */
    public void notifyNewAccessoryFound(final NDNewAccessory accessory) {
        // Nothing is posted while no scan is active.
        synchronized (mNewAccessoryLock) {
            if (newAccessoryCallback == null) {
                return;
            }
        }
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // The callback is read again when the runnable runs, so stopScanAccessories() in
                // between suppresses this delivery; it is called while mNewAccessoryLock is held.
                synchronized (mNewAccessoryLock) {
                    if (newAccessoryCallback != null) {
                        newAccessoryCallback.onSuccess(NDGatewayImpl.this, accessory);
                    }
                }
            }
        };
        // The handler that scanAccessories() stored, else the main looper.
        if (newAccessoryCallbackHandler != null) {
            newAccessoryCallbackHandler.post(r);
        } else {
            callbackHandler.post(r);
        }
    }

    /**
     * Notifies the callbacks when the availability of this Gateway has changed.
     *
     * @param available the availability
     */
    protected void notifyStateChange(final boolean available) {
        // available true reports READY_TO_USE or NOT_CONNECTED depending on isConnected() when the
        // runnable runs; false always reports NOT_AVAILABLE.
        synchronized (mStateNotifyLock) {
            for (final INDGatewayStatusChangeListener listener : statusCallbackHandlerMap.keySet()) {
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        synchronized (mStateNotifyLock) {
                            if (!statusCallbackHandlerMap.keySet().contains(listener)) {
                                return;
                            }
                        }

                        if (available) {
                            if (isConnected()) {
                                listener.onAvailabilityChanged(NDGatewayImpl.this, Availability.READY_TO_USE);
                            } else {
                                listener.onAvailabilityChanged(NDGatewayImpl.this, Availability.NOT_CONNECTED);
                            }
                        } else {
                            listener.onAvailabilityChanged(NDGatewayImpl.this, Availability.NOT_AVAILABLE);
                        }
                    }
                };
                Handler handler = statusCallbackHandlerMap.get(listener);
                if (handler != null) {
                    handler.post(r);
                } else {
                    callbackHandler.post(r);
                }
            }
        }
    }

    /**
     * Notifies that the Gateway has been disconnected
     */
    protected void notifyStateDisconnected() {
        // Unlike notifyStateChange(false), this reports NOT_CONNECTED unless the gateway has also
        // timed out.
        synchronized (mStateNotifyLock) {
            for (final INDGatewayStatusChangeListener listener : statusCallbackHandlerMap.keySet()) {
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        synchronized (mStateNotifyLock) {
                            if (!statusCallbackHandlerMap.keySet().contains(listener)) {
                                return;
                            }
                        }

                        if (isTimeout()) {
                            listener.onAvailabilityChanged(NDGatewayImpl.this, Availability.NOT_AVAILABLE);
                        } else {
                            listener.onAvailabilityChanged(NDGatewayImpl.this, Availability.NOT_CONNECTED);
                        }
                    }
                };
                Handler handler = statusCallbackHandlerMap.get(listener);
                if (handler != null) {
                    handler.post(r);
                } else {
                    callbackHandler.post(r);
                }
            }
        }
    }

    /**
     * Empty here; subclasses may override it.
     */
    public void notifyVideoRecordingDone(long deviceUID) {
    }

    /**
     * Called when the Accessory list of this Gateway has been updated
     *
     * @param list the new Accessory list
     */
    public void onNewAccessoryListUpdated(List<NDAccessory> list) {
        // Runs the whole merge, listener posts and subscriptions on the caller's thread.
        accessoriesCallback.onAccessoriesUpdate(list);
    }

    @Override
    public void onSensorDataListenerAdded(NDAccessory accessory) {
        // Subscribes an accessory's sensor-data topics when its first sensor-data listener
        // appears, only while connected and only once per connection; a failed subscribe leaves
        // the ID unrecorded so the next add retries.
        arbitrator.lock();
        Set<String> subscribers = Collections.synchronizedSet(sensorDataSubscribers);
        synchronized (subscribers) {
            if (!subscribers.contains(accessory.getID()) && isConnected()) {
                try {
                    subscribe(getSensorDataTopics(accessory), null);
                    subscribers.add(accessory.getID());
                } catch (MqttException e) {
                    e.printStackTrace();
                }
            }
        }
        arbitrator.unlock();
    }

    @Override
    public void onSensorDataListenerRemoved(NDAccessory accessory, boolean shouldUnsubscribe) {
        arbitrator.lock();
        Set<String> subscribers = Collections.synchronizedSet(sensorDataSubscribers);
        synchronized (subscribers) {
            // Unsubscribes only when asked and only if the topics were subscribed in this
            // connection.
            if (shouldUnsubscribe && subscribers.contains(accessory.getID())) {
                if (isConnected()) {
                    try {
                        BaseNotifier notifier = getNotifier(accessory);
                        if (notifier != null) {
                            synchronized (mClientLock) {
                                mClient.unsubscribe(notifier.getSensorDataTopics(accessory.getID()));
                            }
                        }
                    } catch (MqttException e) {
                        e.printStackTrace();
                    }
                }
                // The ID is forgotten even when not connected or when the unsubscribe throws, so
                // the next listener added subscribes again.
                subscribers.remove(accessory.getID());
            }
        }
        arbitrator.unlock();
    }

    @Override
    public void pairAccessory(
            final NDNewAccessory accessory, final NDGateway.INDGatewayResultCallback<Void> callback) {
        checkAuth();
        // Requires a connection in this class's sense, meaning the accessory list has arrived.
        if (isConnected()) {
            String topic = device_uid + "/commands";
            // Builds {"type":"pair","uuid":...,"transport":...,"protocol":...} from the found
            // accessory's fields and sends it to the gateway's "/commands" topic, retained with
            // QoS 1.
            String message = "{\"type\":\"pair\",\"uuid\":\"" + accessory.uuid
                    + "\",\"transport\":\"" + accessory.transport + "\",\"protocol\":\"" + accessory.protocol + "\"}";
            try {
                publish(topic, message, 1, true, null, new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken iMqttToken) {
                        // Reports only that the publish completed; the paired accessory arrives
                        // later through an accessory list as an ADD.
                        callback.onSuccess(NDGatewayImpl.this, null);
                    }

                    @Override
                    public void onFailure(IMqttToken iMqttToken, Throwable e) {
                        callback.onFailure(NDGatewayImpl.this, e);
                    }
                });
            } catch (MqttException e) {
                e.printStackTrace();
                callback.onFailure(NDGatewayImpl.this, e);
            }
        } else {
            callback.onFailure(NDGatewayImpl.this, new Exception(device_name + " not connected"));
        }
    }

    @Override
    public void pairSmartMeter(String id, String password, final INDGatewayResultCallback<Void> callback) {
        checkAuth();
        if (isConnected()) {
            String topic = device_uid + "/commands";
            final String message = getScanContent(id, password);
            // The key is derived from id so that both the accessory list and notifyConnectFail()
            // can find this entry.
            final String uuid = genSmartMeterUUID(id);
            try {
                synchronized (mSmartMeterLock) {
                    // Registered before publishing so a fast reply already finds it. A second
                    // pairing of the same id replaces the entry, and the replaced callback is then
                    // never called.
                    mPairSmartMeterMap.put(uuid, callback);
                }
                publish(topic, message, 1, true, null, new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken iMqttToken) {
                    }

                    @Override
                    public void onFailure(IMqttToken iMqttToken, Throwable e) {
                        // The identity check keeps a failed publish from removing a newer pairing
                        // registered under the same UUID.
                        if (removePairSmartMeter(uuid, callback)) {
                            callback.onFailure(NDGatewayImpl.this, e);
                        }
                    }
                });
            } catch (MqttException e) {
                e.printStackTrace();
                if (removePairSmartMeter(uuid, callback)) {
                    callback.onFailure(NDGatewayImpl.this, e);
                }
            }
        } else {
            callback.onFailure(NDGatewayImpl.this, new Exception(device_name + " not connected"));
        }
    }

    /**
     * Removes the pairing entry for {@code uuid} if it still holds {@code callback}.
     *
     * @return {@code true} if the entry was removed
     */
    private boolean removePairSmartMeter(String uuid, INDGatewayResultCallback<Void> callback) {
        synchronized (mSmartMeterLock) {
            // Compares by reference, so only the exact callback that was registered can remove the
            // entry.
            if (mPairSmartMeterMap.get(uuid) != callback) {
                return false;
            }
            mPairSmartMeterMap.remove(uuid);
            return true;
        }
    }

    /**
     * Publish a MQTT message to a certain topic.
     *
     * @param topic    the topic
     * @param content  the content
     * @param qos      qos data
     * @param retained whether the broker should retain the message
     * @param userContext the user context passed to the listener
     * @param listener the listener to act on responses to publishing
     *
     * @throws MqttException
     */
    protected void publish(
            String topic, String content, int qos, boolean retained, Object userContext,
            IMqttActionListener listener) throws MqttException {

        // Sends nothing, without error, when no client exists. content.getBytes() uses the
        // platform default charset, which is UTF-8 on Android.
        synchronized (mClientLock) {
            if (mClient != null) {
                mClient.publish(topic, content.getBytes(), qos, retained, userContext, listener);
            }
        }
    }

    @Override
    public void removeAccessoriesChangeListener(IAccessoriesChangeListener listener) {
        checkAuth();
        synchronized (mAccessoryNotifyLock) {
            // Runnables already posted for this listener find it missing and return.
            accessoryCallbackHandlerMap.remove(listener);
        }
    }

    @Override
    public void removeStatusChangeListener(INDGatewayStatusChangeListener listener) {
        checkAuth();
        synchronized (mStateNotifyLock) {
            statusCallbackHandlerMap.remove(listener);
        }
    }

    @Override
    public void scanAccessories(NDContext context, INDGatewayResultCallback<NDNewAccessory> callback) {
        scanAccessories(context, callback, null);
    }

    @Override
    public void scanAccessories(
            NDContext context, final NDGateway.INDGatewayResultCallback<NDNewAccessory>
            callback, Handler handler) {
        checkAuth();
        // Only the command is sent here; found accessories come back through
        // notifyNewAccessoryFound().
        synchronized (mNewAccessoryLock) {
            if (isConnected()) {
                String topic = device_uid + "/commands";
                final String
                        message =
                        getScanContent(null, null);
                try {
                    publish(topic, message, 1, true, null, new IMqttActionListener() {
                        @Override
                        public void onSuccess(IMqttToken iMqttToken) {
                            // The callback and handler are stored only after the broker
                            // acknowledges the scan, so finds reported before that are dropped; a
                            // new scan replaces any earlier callback.
                            newAccessoryCallback = callback;
                            newAccessoryCallbackHandler = handler;
                        }

                        @Override
                        public void onFailure(IMqttToken iMqttToken, Throwable e) {
                            callback.onFailure(NDGatewayImpl.this, e);
                        }
                    });
                } catch (MqttException e) {
                    e.printStackTrace();
                    callback.onFailure(NDGatewayImpl.this, e);
                }
            } else {
                callback.onFailure(NDGatewayImpl.this, new Exception(device_name + " not connected"));
            }
        }
    }

    @Override
    public void stopScanAccessories(NDGateway.INDGatewayResultCallback<Void> callback) {
        checkAuth();
        synchronized (mNewAccessoryLock) {
            // Only stops delivering results locally; no command goes to the gateway. The
            // callback's onSuccess runs on the caller's thread while mNewAccessoryLock is held.
            newAccessoryCallback = null;
            newAccessoryCallbackHandler = null;
            if (callback != null) {
                callback.onSuccess(NDGatewayImpl.this, null);
            }
        }
    }

    /**
     * Actual service to subscribe the {@code topics} to the MQTT client. Every topic is subscribed with QoS 2. MQTT errors raised by
     * the client while subscribing are thrown to the caller.
     *
     * @param topics   the topic to subscribe
     * @param listener the listener to act on responses to subscription
     *
     * @throws MqttException
     */
    protected void subscribe(String[] topics, IMqttActionListener listener) throws MqttException {
        // Does nothing, and never calls listener, when no client exists or topics is null.
        synchronized (mClientLock) {
            if (mClient != null && topics != null) {
                int[] qos = new int[topics.length];
                // Every topic gets QoS 2, e.g. three topics give {2, 2, 2}.
                for (int idx = 0; idx < topics.length; ++idx) {
                    qos[idx] = 2;
                }
                try {
                    mClient.subscribe(topics, qos, null, listener);
                } catch (MqttException e) {
                    // MqttExceptions go to the caller, which logs them or reports them through a
                    // callback; other exceptions are discarded here.
                    throw e;
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    public void timeout() {
        // The base class's timeout() runs first, then the connection is closed with an explicit
        // disconnect, pending connects and pairings fail, and status listeners get NOT_AVAILABLE.
        super.timeout();
        cleanAfterDisconnect(true);
        notifyGatewayConnected(false, new Exception("connection lost by timeout invoke"));
        notifyStateChange(false);
    }

    @Override
    public String toString() {
        // Returns the gateway's display name.
        return device_name;
    }

    @Override
    public void traceDebug(String tag, String message) {
        // Forwards Paho's trace output to the library log.
        LogUtil.LOGD(tag, message);
    }

    @Override
    public void traceError(String tag, String message) {
        LogUtil.LOGE(tag, message);
    }

    @Override
    public void traceException(String tag, String message, Exception e) {
        LogUtil.LOGE(tag, message);
        // Only the message goes through LogUtil; the stack trace goes to standard error.
        e.printStackTrace();
    }

    @Override
    public void unpairAccessory(final NDAccessory accessory, final NDGateway.INDGatewayResultCallback<Void> callback) {
        checkAuth();
        if (isConnected()) {
            String topic = device_uid + "/commands";
            // The accessory ID is concatenated directly into the JSON, and the message goes to the
            // gateway's "/commands" topic, retained with QoS 1.
            String message = "{\"type\":\"unpair\",\"uuid\":\"" + accessory.getID() + "\",";
            // Models SmartMeter and SP100 are unpaired with transport "wisun" and protocol
            // "echonet lite"; every other model gets "bluetooth" and "gatt".
            switch (accessory.getModel()) {
                case "SmartMeter":
                case "SP100":
                    message += "\"transport\":\"wisun\",\"protocol\":\"echonet lite\"}";
                    break;
                default:
                    message += "\"transport\":\"bluetooth\",\"protocol\":\"gatt\"}";
                    break;
            }
            try {
                publish(topic, message, 1, true, null, new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken iMqttToken) {
                        callback.onSuccess(NDGatewayImpl.this, null);
                    }

                    @Override
                    public void onFailure(IMqttToken iMqttToken, Throwable e) {
                        callback.onFailure(NDGatewayImpl.this, e);
                    }
                });
            } catch (MqttException e) {
                e.printStackTrace();
                callback.onFailure(NDGatewayImpl.this, e);
            }
        } else {
            callback.onFailure(NDGatewayImpl.this, new Exception(device_name + " not connected"));
        }
    }

    @Override
    public void unpairSmartMeter(final NDSmartMeter meter, final NDGateway.INDGatewayResultCallback<Void> callback) {
        checkAuth();
        // A smart meter is unpaired through the generic path; its model picks the wisun transport
        // there.
        unpairAccessory(meter, callback);
    }

    /**
     * Merges a newer discovery record of the same gateway and returns true when any compared field
     * changed. It also decides which notification to send and refreshes timestamp last.
     */
    public boolean update(NDGatewayImpl newDevice) {
        boolean ret = false, forcedNotify = false, needConnect = false;
        // Moving from a remote to a local address closes the current connection and forces a state
        // notification.
        if (isRemote() && !newDevice.isRemote()) {
            //clean up the connection!
            cleanAfterDisconnect(true);
            forcedNotify = true;
        }
        if (storage_type != newDevice.storage_type) {
            storage_type = newDevice.storage_type;
            ret = true;
        }
        if (version != newDevice.version) {
            version = newDevice.version;
            ret = true;
        }
        if (device_type != newDevice.device_type) {
            device_type = newDevice.device_type;
            ret = true;
        }
        if (!device_name.equals(newDevice.device_name)) {
            device_name = newDevice.device_name;
            ret = true;
        }

        if (!service_address_v4.equals(newDevice.service_address_v4)) {
            service_address_v4 = newDevice.service_address_v4;
            ret = true;
        }
        if (!service_address_v6.equals(newDevice.service_address_v6)) {
            service_address_v6 = newDevice.service_address_v6;
            ret = true;
        }
        if (service_port != newDevice.service_port) {
            service_port = newDevice.service_port;
            ret = true;
        }
        if (!this.service_interface.equals(newDevice.service_interface)) {
            this.service_interface = newDevice.service_interface;
            ret = true;
        }
        if (password_protected != newDevice.password_protected) {
            password_protected = newDevice.password_protected;
            ret = true;
        }
        // battery_voltage is copied every time but never makes the result true.
        battery_voltage = newDevice.battery_voltage;
        if (state != newDevice.state) {
            state = newDevice.state;
            ret = true;
        }
        if (this.capability_flag != newDevice.capability_flag) {
            this.capability_flag = newDevice.capability_flag;
            ret = true;
        }
        if (this.secured_service_port != newDevice.secured_service_port) {
            this.secured_service_port = newDevice.secured_service_port;
            ret = true;
        }
        if (this.mqttPort != newDevice.mqttPort) {
            this.mqttPort = newDevice.mqttPort;
            ret = true;
            // A remote record with a port other than BROKER_SSL_PORT sets needConnect, which here
            // only forces the state notification below.
            if (newDevice.isRemote()) {
                if (this.mqttPort != MqttConst.BROKER_SSL_PORT) {
                    needConnect = true;
                }
            }
        }
        if (this.cameraStreamingPort != newDevice.cameraStreamingPort) {
            this.cameraStreamingPort = newDevice.cameraStreamingPort;
            ret = true;
        }

        // isTimeout() still uses the old timestamp, so a gateway that had timed out and is now
        // seen again gets a state notification. For example, a local gateway last seen beyond its
        // timeout gets notifyStateChange(true), and listeners see READY_TO_USE or NOT_CONNECTED.
        if (isTimeout() || needConnect | forcedNotify) {
            // A remote record still on BROKER_SSL_PORT is logged as not ready and no state is
            // sent.
            if (newDevice.isRemote() && this.mqttPort == MqttConst.BROKER_SSL_PORT) {
                LogUtil.LOGD("NDGateway", getName() + "'s remote port not ready");
            } else {
                //availability may have changed, notify the state
                LogUtil.LOGD("NDGateway", getName() + "'s state update");
                notifyStateChange(true);
            }
        } else {
            // Without a state change, listeners hear only of changed information, and only when a
            // field differed.
            if (ret) {
                //only the information has changed
                notifyGatewayInfoChanged();
            }
        }
        // Updated after the timeout check, so later isTimeout() calls measure from this record.
        timestamp = newDevice.timestamp;
        // Compared after the notifications, so a change to device_serial alone makes the result
        // true but sends no info notification from this call.
        if (!TextUtils.equals(device_serial, newDevice.device_serial)) {
            device_serial = newDevice.device_serial;
            ret = true;
        }
        return ret;
    }
}
