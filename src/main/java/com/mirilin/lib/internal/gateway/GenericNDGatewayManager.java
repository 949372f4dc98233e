/*
 * Keeps the list of associated gateways, backed by database records, and tracks whether each
 * gateway can still be reached. startServiceDiscovery starts a worker thread, LAN discovery and,
 * when the cloud client class is present, cloud discovery. Discovery results arrive in
 * onServiceDiscoveryUpdate. Unknown gateways are only announced to listeners; known ones are
 * merged by updateGatewayList. Each merge restarts a per-gateway timeout on the worker handler,
 * and the gateway is marked timed out if it is not seen again in time. Association sets the admin
 * password first when needed, then stores the record and auth token and adds the gateway to the
 * list.
 */
package com.mirilin.lib.internal.gateway;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;

import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.gateway.NDGateway.Availability;
import com.mirilin.lib.gateway.NDGateway.INDGatewayResultCallback;
import com.mirilin.lib.gateway.NDGatewayManager;
import com.mirilin.lib.internal.NDConfig;
import com.mirilin.lib.internal.content.NDContextImpl;
import com.mirilin.lib.internal.discovery.GenericServiceDiscoveryManager;
import com.mirilin.lib.internal.discovery.ServiceDiscoveryTask;
import com.mirilin.lib.internal.gateway.database.AssociateDatabase;
import com.mirilin.lib.internal.gateway.database.AuthTuple;
import com.mirilin.lib.internal.gateway.database.GatewayRecord;
import com.mirilin.lib.internal.gateway.impl.NDGatewayImpl;
import com.mirilin.lib.internal.gateway.impl.mirilin.AllConfigGatewayImpl;
import com.mirilin.lib.internal.gateway.operation.IOperationCallback;
import com.mirilin.lib.internal.gateway.operation.OperationSecurity;
import com.mirilin.lib.internal.gateway.operation.execute.ExecuteManager;
import com.mirilin.lib.internal.gateway.remote.RemoteConnectionManager;
import com.mirilin.lib.parser.xmlparser.AssociationXmlParser.Association;
import com.mirilin.lib.utils.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Acts as the discovery callback, the status listener of every gateway it owns, and the
 * ServiceConnection whose death callbacks stop work on remote gateways.
 */
public class GenericNDGatewayManager implements NDGatewayManager,
        ServiceConnection, ServiceDiscoveryTask.IServiceDiscoveryCallback<NDGatewayImpl>,
        NDGateway.INDGatewayStatusChangeListener {

    private static final String TAG = "GatewayManager";

    /**
     * Watches cloud discovery on its own Handler. After each timeout period it checks whether any
     * remote gateway is READY_TO_USE. If one is, it simply rearms. If none is, it stops cloud
     * discovery and restarts it one second later.
     */
    private class RemoteWatchdog {

        private final Handler handler;

        /**
         * Held around every start and stop of cloud discovery, both here and in
         * startServiceDiscovery and stopServiceDiscovery, so those calls never interleave.
         */
        private final Object TIME_OUT_LOCK = new Object();

        /**
         * Starts true, so a stopRunnable still pending after stop() does nothing.
         */
        boolean stopped = true;

        /**
         * Delay in milliseconds between checks. startServiceDiscovery sets it to 3 * 60 * 1000 =
         * 180000 ms before the first start().
         */
        long timeout;

        private RemoteWatchdog(Handler handler) {
            this.handler = handler;
        }

        /**
         * Returns true as soon as one remote gateway is READY_TO_USE. The raw cast is what lets
         * the NDGateway list be walked as NDGatewayImpl.
         */
        private boolean check() {
            for (NDGatewayImpl gw : (List<NDGatewayImpl>) (List) GenericNDGatewayManager.this.getAssociatedNDGatewayList()) {
                if (gw.isRemote() && gw.getAvailability() == Availability.READY_TO_USE) {
                    return true;
                }
            }
            return false;
        }

        /**
         * stop() comes first because it clears every pending runnable on the handler. Without it,
         * reset would leave two timers armed.
         */
        public void reset() {
            stop();
            start();
        }

        public void setTimeout(long timeout) {
            this.timeout = timeout;
        }

        public void start() {
            stopped = false;
            handler.postDelayed(stopRunnable, timeout);
        }

        /**
         * removeCallbacksAndMessages(null) cancels a pending startRunnable as well as
         * stopRunnable, so no restart happens after stop.
         */
        public void stop() {
            stopped = true;
            handler.removeCallbacksAndMessages(null);
        }


        /**
         * Runs one second after a timeout: restarts cloud discovery under the lock, then schedules
         * the next check.
         */
        Runnable startRunnable = new Runnable() {
            @Override
            public void run() {
                synchronized (TIME_OUT_LOCK) {
                    mRemoteConnectionManager.startCloudDiscovery(GenericNDGatewayManager.this, GenericNDGatewayManager.this);
                }
                handler.postDelayed(stopRunnable, timeout);
            }
        };

        Runnable stopRunnable = new Runnable() {
            @Override
            public void run() {
                if (stopped) {
                    return;
                }
                // A live remote gateway means cloud discovery is working, so only the timer is
                // rearmed, through stop and start.
                if (check()) {
                    reset();
                    return;
                }

                synchronized (TIME_OUT_LOCK) {
                    LogUtil.LOGW(TAG, "remote watchdog timeout, scheduling restart");
                    mRemoteConnectionManager.stopCloudDiscovery();
                }

                // Cloud discovery is stopped here and started again one second later by
                // startRunnable. startRunnable restarts discovery and arms this timer again.
                handler.postDelayed(startRunnable, 1000);

            }
        };

    }


    /**
     * One instance per gateway uuid, kept in mCheckingRunnable. The same object can then be passed
     * to removeCallbacks to cancel or restart that gateway's timeout.
     */
    private class TimeoutRunnable implements Runnable {
        String uuid;

        TimeoutRunnable(String uuid) {
            this.uuid = uuid;
        }

        @Override
        public void run() {
            timeout(uuid);
        }
    }

    /**
     * gateway list, null means it has not been initialized yet
     */
    protected volatile List<NDGateway> mAssociatedGateway = null;

    /**
     * Handler of the worker thread. It stays null until startServiceDiscovery runs, and
     * resetTimeoutChecking schedules nothing while it is null.
     */
    protected Handler handler;

    /**
     * Maps a gateway uuid to its TimeoutRunnable. It is created lazily on the first timeout reset.
     */
    protected HashMap<String, TimeoutRunnable> mCheckingRunnable;

    protected NDContextImpl mNDContext;

    private Handler callbackHandler;

    private AssociateDatabase mDatabase;

    private ConnectivityManager.NetworkCallback mNetworkCallback;

    private ConnectivityManager mConnectivityManager;

    /**
     * Used only by the broadcast path before Android O. It starts false, so the first CONNECTED
     * broadcast counts as a new connection.
     */
    private boolean mIsNetworkConnected;

    private GenericServiceDiscoveryManager mDiscoveryManager;

    /**
     * Lazily loaded cache of uuid/auth-token pairs. Reads and writes are guarded by the class
     * lock.
     */
    private List<AuthTuple> auths;

    private Context mContext;

    private HandlerThread workerThread;

    // result of gateway query
    private volatile List<GatewayRecord> cubeInfoList;

    /**
     * Listeners told about gateways that are discovered but not associated. It is changed and
     * walked only under mListenerLock.
     */
    private volatile List<INewNDGatewayListener> mListenerList = new ArrayList<>();

    protected volatile List<IAssociationChangeListener> mAssociationChangeListenerList = new ArrayList<>();

    private RemoteConnectionManager mRemoteConnectionManager;

    /**
     * Guards mListenerList.
     */
    private final Object mListenerLock = new Object();

    /**
     * Guards mAssociationChangeListenerList, for both changes and notification loops.
     */
    protected final Object associateChangeNotifyLock = new Object();

    /**
     * Type of the last connected network. A CONNECTED broadcast with a different type is handled
     * as a reconnect.
     */
    private int mNetworkType;

    /**
     * True only when remote use was requested and the cloud client class is present. Every use of
     * mRemoteConnectionManager and remoteWatchdog depends on it.
     */
    private boolean isRemoteSupported = false;

    /**
     * Created on the first startServiceDiscovery and reused after that.
     */
    private RemoteWatchdog remoteWatchdog;

    public GenericNDGatewayManager(NDContextImpl mNDContext) {
        this(mNDContext, true);
    }

    /**
     * Loads the associated gateways from the database right away. handler is still null at this
     * point, so their status listeners get the worker handler only when startServiceDiscovery
     * registers them again.
     */
    public GenericNDGatewayManager(NDContextImpl mNDContext, boolean isRemoteEnabled) {
        this.mNDContext = mNDContext;
        this.mContext = this.mNDContext.getContext();
        this.mDatabase = AssociateDatabase.getAssociateDatabase(mNDContext.getContext());
        this.mDiscoveryManager = GenericServiceDiscoveryManager.getInstance(mNDContext.getContext());
        initGatewayList();
        // Remote support needs both the flag and the cloud client on the classpath. Otherwise
        // mRemoteConnectionManager stays null.
        if (isRemoteEnabled && isCloudClientExist()) {
            isRemoteSupported = true;
            this.mRemoteConnectionManager = RemoteConnectionManager.getInstance(mNDContext.getContext());
        }
        LogUtil.LOGI(TAG, "remote supported: " + isRemoteEnabled);
        this.mConnectivityManager = (ConnectivityManager) this.mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    // notify the listeners of a newly discovered gateway on the main thread
    private void callbackOnDiscovered(final NDGatewayImpl gateway){
        // The main-looper handler is created on first use, so every listener call runs on the main
        // thread.
        if(callbackHandler == null){
            callbackHandler = new Handler(Looper.getMainLooper());
        }
        callbackHandler.post(new Runnable() {
            @Override
            public void run(){
                // Iterating under the lock keeps a concurrent add or remove from changing the list
                // mid-loop. The log line is written only when someone is listening.
                synchronized (mListenerLock) {
                    if (mListenerList.size() > 0) {
                        LogUtil.LOGI(TAG, "found: " + gateway.getName());
                    }
                    for (INewNDGatewayListener l : mListenerList) {
                        if (l != null) {
                            l.onDiscovered(gateway);
                        }
                    }
                }
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private ConnectivityManager.NetworkCallback getConnectivityCallbacks(){
        // Created once and cached, so unregisterNetworkChanged passes the same callback object
        // that was registered.
        if (mNetworkCallback == null)
            mNetworkCallback = new ConnectivityManager.NetworkCallback(){

                @Override
                public void onAvailable(Network network){
                    super.onAvailable(network);
                    onConnectionAvailable();
                }

                @Override
                public void onLost(Network network){
                    super.onLost(network);
                    LogUtil.LOGI(TAG, "lost connection");
                    onConnectionLost();
                }
            };
        return mNetworkCallback;
    }

    /**
     * Stops pending executions only for remote gateways, which depend on the cloud client service.
     * LAN gateways are left running.
     */
    private void handleCloudClientDied() {
        for (NDGateway gw : mAssociatedGateway) {
            if (((NDGatewayImpl) gw).isRemote()) {
                ExecuteManager.getInstance().stopExecute(gw.getID());
            }
        }
    }

    /**
     * Rebuilds the in-memory gateways from the database records, one NDGatewayImpl per record.
     * cubeInfoList keeps the records themselves for later change checks.
     */
    private void initGatewayList() {
        if (mAssociatedGateway == null) {
            mAssociatedGateway = new ArrayList<NDGateway>();
        }

        // clear all gateways
        mAssociatedGateway.clear();

        // instantiation gateway list
        cubeInfoList = this.mDatabase.gatewayDao().getGateways();
        // Copies uuid, name, type, capability and auth token onto each new gateway.
        // AllConfigGatewayImpl instances are also initialised before they are added.
        for (GatewayRecord record : cubeInfoList) {
            NDGatewayImpl g = GatewayFactory.createGateway();
            g.device_uid = record.uuid;
            g.device_name = record.name;
            g.device_type = record.deviceType;
            g.capability_flag = record.capabilityFlag;
            g.auth = record.authToken;
            // if g is mirilin type, do some init work
            if (g instanceof AllConfigGatewayImpl) {
                ((AllConfigGatewayImpl) g).init();
            }
            mAssociatedGateway.add(g);
            g.addStatusChangeListener(this, handler);
        }
    }

    /**
     * Probes for the cloud client class by name. A ClassNotFoundException means remote support is
     * off.
     */
    private boolean isCloudClientExist() {
        // detect if LinkNextCloudClient.class exist
        try {
            Class.forName("io.mirilin.ndcloudclient.LinkNextCloudClient");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Runs the association flow and reports to the caller through callback. A non-null Association
     * means success, and association listeners are then notified on the main thread. A null result
     * or any error turns into onFailure.
     */
    private void associate(final NDGatewayImpl gateway, final String appUUID, final String password,
                           final INDGatewayResultCallback<Void> callback) {
        final IOperationCallback<Association> cb = new IOperationCallback<Association>() {

            @Override
            public void onError(int errCode, Exception e) {
                callback.onFailure(gateway, e);
            }

            @Override
            public void onResult(Association result) {
                if (result != null) {
                    callback.onSuccess(gateway, null);
                    notifyGatewayAssociated(gateway);
                } else {
                    callback.onFailure(gateway, new Exception("unknown error"));
                }

            }

        };

        // An unconfigured gateway first gets its admin password set, with the given password used
        // as both the old and the new value. Association runs only if that returns true.
        if (!gateway.isNotYetConfigured()) {
            nativeAssociate(gateway, appUUID, password, cb);
        } else {
            setAdminPassword(gateway, password, password, new IOperationCallback<Boolean>() {

                @Override
                public void onError(int errCode, Exception e) {
                    callback.onFailure(gateway, e);
                }

                @Override
                public void onResult(Boolean result) {
                    if (result != null && result) {
                        nativeAssociate(gateway, appUUID, password, cb);
                    } else {
                        callback.onFailure(gateway, new Exception("unknown error"));
                    }
                }

            });
        }
    }

    /**
     * add an association
     */
    public void addAssociation(Association association, NDGatewayImpl gateway) {
        // Runs under the class lock, the same lock getAuthToken uses, so the auth cache and the
        // record list change together.
        synchronized (GenericNDGatewayManager.class) {

            GatewayRecord record = new GatewayRecord();
            record.uuid = gateway.device_uid;
            record.capabilityFlag = gateway.capability_flag;
            record.deviceType = gateway.device_type;
            record.name = gateway.device_name;
            record.authToken = association.auth_token;

            // The new record goes to the database and to cubeInfoList, so onGatewayInfoUpdated can
            // later find it by uuid.
            mDatabase.gatewayDao().insertGateway(record);
            cubeInfoList.add(record);

            // The token cache is loaded from the database only if it was never loaded. The new
            // pair is then added to it, and the token is set on the gateway object itself.
            if (auths == null) {
                auths = new ArrayList<>(mDatabase.gatewayDao().getAuthTokens());
            }
            AuthTuple tp = new AuthTuple();
            tp.auth = record.authToken;
            tp.uuid = record.uuid;
            auths.add(tp);
            gateway.auth = association.auth_token;
        }
    }

    @Override
    public void addAssociationChangeListener(IAssociationChangeListener listener) {
        synchronized (associateChangeNotifyLock) {
            mAssociationChangeListenerList.add(listener);
        }
    }

    @Override
    public void addNewNDGatewayListener(INewNDGatewayListener listener) {
        synchronized (mListenerLock) {
            // Adding the same listener twice has no effect.
            if (!mListenerList.contains(listener)) {
                mListenerList.add(listener);
            }
        }
    }

    @Override
    public void associate(NDGateway gateway, String appUUID, String password, INDGatewayResultCallback<Void> callback) {
        associate((NDGatewayImpl) gateway, appUUID, password, callback);
    }

    @Override
    public List<NDGateway> getAssociatedNDGatewayList() {
        // Rebuilds the list if it was never created. Returns a read-only view of the live list, so
        // callers cannot change it directly.
        synchronized (this) {
            if (mAssociatedGateway == null) {
                LogUtil.LOGI(TAG, "Init AssociatedNDGatewayList");
                initGatewayList();
            }
            return Collections.unmodifiableList(mAssociatedGateway);
        }
    }

    public String getAuthToken(NDGateway gateway) {
        return getAuthToken(gateway.getID());
    }

    /**
     * Linear search of the cached tokens by uuid, loading them from the database on first use.
     * Returns null when the uuid has no token.
     */
    private String getAuthToken(String id) {
        synchronized (GenericNDGatewayManager.class) {
            if (auths == null) {
                auths = mDatabase.gatewayDao().getAuthTokens();
            }
            for (AuthTuple r : auths) {
                if (r.uuid.equals(id)) {
                    return r.auth;
                }
            }
            return null;
        }
    }

    @Override
    public NDGateway getNDGateway(String ID) {
        // Linear scan by ID over the read-only view. Returns null when no associated gateway
        // matches.
        for (NDGateway gateway : getAssociatedNDGatewayList()) {
            if (gateway.getID().equals(ID)) {
                return gateway;
            }
        }
        return null;
    }

    @Override
    public boolean isServiceDiscoveryStarted() {
        return mDiscoveryManager.isStarted();
    }

    /**
     * Wraps OperationSecurity.associate. A non-null result is first stored by addAssociation and
     * merged into the list by updateGatewayList. So by the time the caller's callback runs, the
     * gateway is associated and its token is cached.
     */
    private void nativeAssociate(final NDGatewayImpl gateway, final String appUUID, final String password,
                                 final IOperationCallback<Association> callback) {
        OperationSecurity.associate(gateway, password, appUUID, new IOperationCallback<Association>() {

            @Override
            public void onError(int errCode, Exception e) {
                callback.onError(errCode, e);
            }

            @Override
            public void onResult(Association result) {
                if (result != null) {
                    addAssociation(result, gateway);
                    updateGatewayList(gateway);
                }
                // Also called with null, which associate turns into a failure.
                callback.onResult(result);
            }
        }, null);
    }

    /**
     * called when a gateway object just discovered, or operation has received a gateway & association
     */
    @Override
    public void onServiceDiscoveryUpdate(final NDGatewayImpl gateway) {
        // Reports that arrive after stopServiceDiscovery are dropped.
        if (!isServiceDiscoveryStarted()) {
            return;
        }

        // gateways with device id 7 are ignored
        if (NDConfig.MIRILIN_DEVICE_ID_PLUG == gateway.device_id) {
            return;
        }

        // Records when the gateway was last seen.
        gateway.timestamp = System.currentTimeMillis();

        // Only already-associated gateways are merged. A new gateway is just announced to
        // listeners and joins the list later through association.
        NDGateway gw = getNDGateway(gateway.getID());
        if (gw == null) {
            callbackOnDiscovered(gateway);
        } else {
            updateGatewayList(gateway);
        }
    }

    @Override
    public void onAvailabilityChanged(NDGateway gateway, Availability availability) {
    }

    @Override
    public void onGatewayInfoUpdated(final NDGateway changedGateway) {
        // Syncs a changed gateway's name and capability into its cached record. The database is
        // written only when one of them differs.
        boolean isDataChanged = false;
        final NDGatewayImpl gateway = (NDGatewayImpl) changedGateway;
        // Each record's fields are updated in place, so cubeInfoList stays equal to what was
        // written.
        for (GatewayRecord info : cubeInfoList) {
            if (info.uuid.equals(changedGateway.getID())) {
                // name
                if (!info.name.equals(gateway.getName())) {
                    info.name = gateway.getName();
                    isDataChanged = true;
                }

                // capability
                if (info.capabilityFlag != gateway.capability_flag) {
                    info.capabilityFlag = gateway.capability_flag;
                    isDataChanged = true;
                }
                if (isDataChanged) {
                    // if data is changed. save it into database
                    mDatabase.gatewayDao().updateGateway(gateway.getID(), gateway.getName(),
                            gateway.capability_flag);
                }
                // when found the specified exit, don't loop anymore
                break;
            }
        }

    }

    /**
     * Unlike removal, association listeners are called on the main thread, under
     * associateChangeNotifyLock.
     */
    protected void notifyGatewayAssociated(final NDGatewayImpl gateway) {
        Handler mHandler = new Handler(Looper.getMainLooper());
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (associateChangeNotifyLock) {
                    for (IAssociationChangeListener listener : mAssociationChangeListenerList) {
                        listener.onGatewayAssociated(gateway);
                    }
                }
            }
        });
    }

    private void onConnectionAvailable(){
        // do nothing here.
    }

    /**
     * Cancels every pending timeout and marks every associated gateway timed out at once. When
     * remote is supported, it also drops all remote gateways.
     */
    private void onConnectionLost() {
        stopTimeoutChecking();
        for (NDGatewayImpl gateway : (List<NDGatewayImpl>) (List) mAssociatedGateway) {
            gateway.timeout();
        }
        if (isRemoteSupported) {
            mRemoteConnectionManager.removeAllRemoteGateway();
        }
    }

    @Override
    public void onBindingDied(ComponentName name) {
        handleCloudClientDied();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {

    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        handleCloudClientDied();
    }

    @Override
    public void onServiceDiscoveryStopped() {
        LogUtil.LOGI(TAG, "service discovery stopped");
    }

    @Override
    public void removeAssociationChangeListener(IAssociationChangeListener listener) {
        synchronized (associateChangeNotifyLock) {
            mAssociationChangeListenerList.remove(listener);
        }
    }

    @Override
    public void removeNDGateway(NDGateway gateway) {
        removeNDGateway(gateway.getID());
    }

    /**
     * From Android O the default-network callback is used. Older versions listen for the
     * CONNECTIVITY_ACTION broadcast.
     */
    private void registerNetworkChanged(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ConnectivityManager.NetworkCallback callback = getConnectivityCallbacks();
            mConnectivityManager.registerDefaultNetworkCallback(callback);
        }else {
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            this.mContext.registerReceiver(mNetworkReceiver, filter);
        }
    }

    /**
     * Restarts the timeout for one gateway, with the remote or LAN delay from
     * GenericServiceDiscoveryManager. If the gateway is not seen again within that delay,
     * timeout(uuid) marks it timed out.
     */
    private void resetTimeoutChecking(String uuid, boolean isRemote) {
        // The map is sized from the current list. It is only a capacity hint, so more gateways can
        // still be added.
        if (mCheckingRunnable == null) {
            mCheckingRunnable = new HashMap<>(mAssociatedGateway.size());
        }

        // The runnable is reused per uuid, so removeCallbacks below cancels the earlier schedule.
        TimeoutRunnable runnable = mCheckingRunnable.get(uuid);

        if (runnable == null) {
            runnable = new TimeoutRunnable(uuid);
            mCheckingRunnable.put(uuid, runnable);
        }

        // Before discovery starts there is no worker handler. The runnable is recorded, but
        // nothing is scheduled.
        if (handler == null) {
            return;
        }

        handler.removeCallbacks(runnable);

        if (isRemote) {
            handler.postDelayed(runnable,
                    GenericServiceDiscoveryManager.getDiscoveryTimeout(GenericServiceDiscoveryManager.TimeoutType.REMOTE));
        } else {
            handler.postDelayed(runnable,
                    GenericServiceDiscoveryManager.getDiscoveryTimeout(GenericServiceDiscoveryManager.TimeoutType.LAN));
        }
    }

    /**
     * Runs under the same lock as the list updates. It deletes the database row, then the cached
     * record, then the in-memory gateway.
     */
    public void removeNDGateway(String gatewayID) {

        synchronized (this) {
            mDatabase.gatewayDao().deleteGateway(gatewayID);

            Iterator<GatewayRecord> it = cubeInfoList.iterator();
            GatewayRecord record;
            while (it.hasNext()) {
                record = it.next();
                if (record.uuid.equals(gatewayID)) {
                    it.remove();
                    break;
                }
            }

            Iterator<NDGateway> gatewayIterator = mAssociatedGateway.iterator();
            NDGateway gateway;
            while (gatewayIterator.hasNext()) {
                gateway = gatewayIterator.next();
                if (gateway.getID().equals(gatewayID)) {
                    // Removal listeners run synchronously on the calling thread while the lock is
                    // held.
                    try {
                        synchronized (associateChangeNotifyLock) {
                            for (IAssociationChangeListener listener : mAssociationChangeListenerList) {
                                listener.onGatewayRemoved(gateway);
                            }
                        }
                    } finally {
                        // In the finally block, so the gateway is removed, destroyed and its timer
                        // cancelled even if a listener throws.
                        gatewayIterator.remove();
                        ((NDGatewayImpl) gateway).destroy();

                        // no timeout checks exist before discovery has been started
                        if (mCheckingRunnable != null && handler != null) {
                            // Cancels the pending timeout, so a deleted gateway is never marked
                            // timed out later.
                            TimeoutRunnable runnable = mCheckingRunnable.get(gateway.getID());
                            if (runnable != null) {
                                handler.removeCallbacks(runnable);
                            }
                        }
                    }
                    break;
                }
            }
        }

    }


    @Override
    public void removeNewNDGatewayListener(INewNDGatewayListener listener) {
        synchronized (mListenerLock) {
            mListenerList.remove(listener);
        }
    }

    /**
     * Sends the password change under the admin account, using the gateway's cached auth token,
     * which may be null.
     */
    private void setAdminPassword(NDGatewayImpl gw, String oldPwd, String newPwd,
                                  IOperationCallback<Boolean> callback) {
        OperationSecurity.setPassword(gw, getAuthToken(gw), oldPwd, newPwd, "admin", callback, null);
    }

    @Override
    public void startServiceDiscovery() {

        // Calling start twice restarts discovery rather than running two sessions.
        if (isServiceDiscoveryStarted()) {
            stopServiceDiscovery();
        }

        // Must come before the timeout and listener setup below, because both need the worker
        // handler.
        startWorkerThread();

        // The watchdog is armed before cloud discovery starts, so its first check comes one full
        // period later.
        if (isRemoteSupported) {
            if (remoteWatchdog == null) {
                remoteWatchdog = new RemoteWatchdog(new Handler());
                // 3 * 60 * 1000 = 180000 ms, which is three minutes between checks.
                remoteWatchdog.setTimeout(3 * 60 * 1000);
            }
            remoteWatchdog.start();
        }

        // The LAN discovery results come back to onServiceDiscoveryUpdate on this object.
        mDiscoveryManager.start(this);
        if (isRemoteSupported) {
            synchronized (remoteWatchdog.TIME_OUT_LOCK) {
                mRemoteConnectionManager.startCloudDiscovery(this, this);
            }
        }

        // Every stored gateway starts with a LAN timeout. Status listeners are registered again
        // here with the now non-null worker handler.
        for (NDGateway gw : mAssociatedGateway) {
            resetTimeoutChecking(gw.getID(), false);
            gw.addStatusChangeListener(this, handler);
        }

        registerNetworkChanged();

        LogUtil.LOGI(TAG, "service discovery started");
    }

    /**
     * A new thread and handler are made only when there is none or the old one has quit. A restart
     * after stopServiceDiscovery therefore gets a fresh looper.
     */
    private void startWorkerThread() {
        if (workerThread == null || !workerThread.isAlive()) {
            workerThread = new HandlerThread("GatewayMgrWorkerThread");
            workerThread.start();
            handler = new Handler(workerThread.getLooper());
        }
    }

    /**
     * Cancels each gateway's pending timeout but keeps the map, so later resets reuse the same
     * runnables.
     */
    private void stopTimeoutChecking() {
        // remove all 'timeout checking task'
        if (handler != null && this.mCheckingRunnable != null) {
            Set<Entry<String, TimeoutRunnable>> checkingSet = this.mCheckingRunnable.entrySet();
            for (Entry<String, TimeoutRunnable> entry : checkingSet) {
                TimeoutRunnable value = entry.getValue();
                if (value != null) {
                    handler.removeCallbacks(value);
                }
            }
        }
    }

    /**
     * Tears down in a fixed order. The watchdog stops first so it cannot restart cloud discovery.
     * Then network listening and LAN discovery stop, then all executions are cancelled, then the
     * remote gateways and cloud discovery. Last, every gateway is detached and marked timed out,
     * and the timers and worker thread are stopped.
     */
    @Override
    public void stopServiceDiscovery() {

        if (isRemoteSupported) {
            if (remoteWatchdog != null) {
                remoteWatchdog.stop();
            }
        }

        unregisterNetworkChanged();

        mDiscoveryManager.stop();

        ExecuteManager.getInstance().cancelAll();

        // Done under the watchdog lock, so a pending watchdog start cannot run in the middle of
        // this teardown.
        if (isRemoteSupported && remoteWatchdog != null) {
            synchronized (remoteWatchdog.TIME_OUT_LOCK) {
                mRemoteConnectionManager.removeAllRemoteGateway();
                mRemoteConnectionManager.stopCloudDiscovery();
            }
        }

        // Marks every gateway timed out, so none reports as reachable after discovery ends.
        for (NDGateway gateway : mAssociatedGateway) {
            gateway.removeStatusChangeListener(this);
            ((NDGatewayImpl) gateway).timeout();
        }

        // Timers are cancelled before the worker thread quits.
        stopTimeoutChecking();
        stopWorkerThread();
        LogUtil.LOGI(TAG, "service discovery stopped");
    }

    private void stopWorkerThread() {
        if (workerThread != null) {
            try {
                // quitSafely lets messages already due finish, but drops delayed ones.
                workerThread.quitSafely();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Marks the gateway with the given id as timed out.
     */
    private void timeout(String uuid) {
        // Called on the worker thread by TimeoutRunnable. It holds the list lock and stops at the
        // first gateway whose ID matches.
        synchronized (this) {
            for (NDGateway gateway : mAssociatedGateway) {
                if (gateway.getID().equals(uuid)) {
                    LogUtil.LOGI(TAG, gateway.getName() + " is timeout");
                    ((NDGatewayImpl) gateway).timeout();
                    break;
                }
            }
        }
    }

    // Listen to network changes.
    private final BroadcastReceiver mNetworkReceiver = new BroadcastReceiver(){
        // Handles connectivity broadcasts below Android O. A connect after a disconnect, or a
        // change of network type, is handled as a lost connection and then an available one. That
        // resets the state of every gateway.
        @Override public void onReceive(Context context, Intent intent){
            if(ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())){
                NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
                if(networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED){
                    // For example, a change from one connected network type to another takes the
                    // type-change branch below. It runs onConnectionLost without ever changing
                    // mIsNetworkConnected.
                    if(!mIsNetworkConnected){
                        LogUtil.LOGI(TAG, "Network " + networkInfo.getTypeName() + " connected");
                        mIsNetworkConnected = true;
                        mNetworkType = networkInfo.getType();
                        onConnectionLost();
                        onConnectionAvailable();
                    }else if(mNetworkType != networkInfo.getType()){
                        LogUtil.LOGI(TAG, "Network " + networkInfo.getTypeName() + " connected");
                        mNetworkType = networkInfo.getType();
                        onConnectionLost();
                        onConnectionAvailable();
                    }
                }else{
                    // Lost is reported only when the broadcast says there is no connectivity and a
                    // connection was recorded before. Repeated disconnect broadcasts therefore run
                    // onConnectionLost once.
                    boolean noConnectivity =
                            intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE);
                    if(noConnectivity && mIsNetworkConnected){
                        LogUtil.LOGD(TAG, "There's no network connectivity");
                        mIsNetworkConnected = false;
                        onConnectionLost();
                    }
                }
            }
        }
    };

    /**
     * Unregisters the same callback or receiver that registerNetworkChanged used. The errors
     * raised when it was never registered are ignored.
     */
    private void unregisterNetworkChanged(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            ConnectivityManager.NetworkCallback callback = getConnectivityCallbacks();
            try{
                mConnectivityManager.unregisterNetworkCallback(callback);
            }catch(IllegalArgumentException ignored){
                // not registered, as on a stop without a start
            }
        }
        else{
            try{
                mContext.unregisterReceiver(mNetworkReceiver);
            }catch(Exception ignored){

            }
        }
    }

    /**
     * Merges a gateway report under the list lock. An unknown gateway is initialised, added and
     * gets a timeout. A known one is updated only in some cases.
     */
    protected void updateGatewayList(NDGatewayImpl gateway) {
        synchronized (this) {
            NDGatewayImpl gw = (NDGatewayImpl) getNDGateway(gateway.getID());
            // New gateways get this manager as status listener and a timeout that matches their
            // local or remote origin.
            if (gw == null) {
                gateway.addStatusChangeListener(this, handler);
                // if gateway is mirilin type, do some init work
                if (gateway instanceof AllConfigGatewayImpl) {
                    ((AllConfigGatewayImpl) gateway).init();
                }

                mAssociatedGateway.add(gateway);

                resetTimeoutChecking(gateway.getID(), gateway.isRemote());

            } else {

                for (NDGateway g : mAssociatedGateway) {
                    // 已经发现过该设备，更新设备
                    gw = (NDGatewayImpl) g;
                    if (gw.getID().equals(gateway.getID())) {

                        // A remote report is applied only when the stored gateway is also remote
                        // or has timed out. A local report is always applied. For example, a
                        // remote report about a live local gateway is skipped, and its LAN timeout
                        // keeps running.
                        if ((gateway.isRemote() && gw.isRemote()) // both remote
                                || (gateway.isRemote() && gw.isTimeout()) // local timeout
                                || !gateway.isRemote()) {// local found
                            gw.update(gateway);
                            // Only an applied update restarts the timeout, using the delay for the
                            // origin of the report.
                            resetTimeoutChecking(gateway.getID(), gateway.isRemote());
                        }
                        break;
                    }
                }
            }
        }
    }

}
