/*
 * Keeps the app's in-memory list of associated gateways, built from locally cached association
 * records, in step with results from local service discovery and cloud discovery.
 * startServiceDiscovery sets up a worker thread, a remote watchdog, per-gateway timeout tasks and
 * a connectivity listener, and stopServiceDiscovery takes them down again. Discovery updates
 * refresh gateways and re-arm their timeouts, and a gateway that gets no update before its timeout
 * fires is marked timed out. Gateway and accessory callbacks update the cached records, sync new
 * accessories to the cloud and relay events to registered listeners on the main thread. Firmware
 * versions are queried with at most five counted attempts per gateway, and results are posted to
 * each listener's own handler.
 */
package app.gateway.manager;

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

import app.accessory.AccessoryEventManager;
import app.core.client.account.sync.RemoteAssociateAgent;
import app.analytics.AnalyticsTracker;
import app.api.HemsApi;
import app.log.AppPrefs;
import app.log.AppLog;
import app.model.Accessory;
import app.model.AssociatedCube;
import app.model.AssociationManager;
import app.parser.member.AuthTokenParser;
import app.parser.member.ServiceAreaListParser;
import app.threads.holder.HandlerHolder;
import app.util.ApplicationHelper;

import com.quavofen.ecogenie.ndgateway.remote.RemoteConnectionManager;
import com.mirilin.lib.accessory.device.NDAccessory;
import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.gateway.NDGatewayFWVersion;
import com.mirilin.lib.gateway.NDGatewayManager;
import com.mirilin.lib.internal.discovery.GenericServiceDiscoveryManager;
import com.mirilin.lib.internal.discovery.ServiceDiscoveryTask;
import com.mirilin.lib.internal.gateway.GenericNDGateway;
import com.mirilin.lib.internal.gateway.operation.IOperationCallback;
import com.mirilin.lib.internal.gateway.operation.OperationSecurity;
import com.mirilin.lib.internal.gateway.operation.execute.ExecuteManager;
import com.mirilin.lib.parser.Result;
import com.mirilin.lib.parser.xmlparser.AssociationXmlParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One instance serves as the callback for local discovery, cloud discovery, gateway status,
 * accessory lists, accessory status and firmware results. Registering it with a gateway or
 * accessory therefore routes that object's events through the methods below.
 */
public class GatewayManager implements NDGatewayManager, ServiceConnection,
        NDGateway.IAccessoriesChangeListener, NDAccessory.IStatusChangeListener,
        ServiceDiscoveryTask.IServiceDiscoveryCallback<GenericNDGateway>,
        NDGateway.INDGatewayStatusChangeListener,
        NDGateway.INDGatewayResultCallback<Result.FirmwareInfo> {

    private static final String TAG = "GatewayManager";
    /**
     * Created by the first getInstance call and returned by later calls.
     */
    private static GatewayManager instance;
    /**
     * Passed to the watchdog in startServiceDiscovery as the period between its checks.
     */
    private static final long WATCHDOG_TIMEOUT = 3 * 60 * 1000;

    /**
     * Application context taken in the constructor, so the long-lived instance does not keep the
     * caller's activity or service alive.
     */
    private Context context;

    /**
     * Filled by reloadGateways from cached cubes, grown by updateGateway and addPairedGateway, and
     * shrunk by deleteGateway. getAssociatedNDGatewayList hands out a read-only view of this same
     * list rather than a copy, so holders of that view see later changes.
     */
    private volatile List<NDGateway> gateways = null;

    /**
     * Guarded by newGatewayLock. It is read on the main thread when a discovered gateway is
     * announced.
     */
    private volatile List<INewNDGatewayListener> newGatewayListeners = new ArrayList<>();
    /**
     * Guarded by associationLock and iterated under it on the main thread for association,
     * removal, reload and accessory events.
     */
    private volatile List<IAssociationChangeListener> associationListeners = new ArrayList<>();

    /**
     * newGatewayLock guards newGatewayListeners and associationLock guards associationListeners.
     */
    private final Object newGatewayLock = new Object();
    private final Object associationLock = new Object();
    /**
     * Held across the whole of addFirmwareUpdateListener's registration and cache check, and
     * across onSuccess's delivery. Both take it before firmwareListenersLock, so the two methods
     * acquire the pair in the same order.
     */
    private final Lock firmwareLock = new ReentrantLock();
    private final Object firmwareListenersLock = new Object();
    /**
     * Guards firmwareRetryCounts. Each scheduled query holds it while reading, checking and
     * incrementing a gateway's count.
     */
    private final Object firmwareRetryLock = new Object();

    /**
     * Local discovery. isServiceDiscoveryStarted reports only this manager's state, not cloud
     * discovery's.
     */
    private GenericServiceDiscoveryManager discoveryManager;
    private RemoteConnectionManager remoteConnection;
    /**
     * Created on the first startServiceDiscovery and reused by later starts and stops.
     */
    private RemoteWatchdog watchdog;

    /**
     * Created lazily by notifyGatewayDiscovered and bound to the main looper.
     */
    private Handler mainHandler;

    /**
     * Per gateway id, the number of counted firmware queries. Values run from 0 to 5, and reaching
     * 5 stops further queries until the count is reset.
     */
    private volatile Map<String, Integer> firmwareRetryCounts = new HashMap<>(0);
    /**
     * Per gateway id, the firmware listeners with the handler each must be called on. Guarded by
     * firmwareListenersLock.
     */
    private volatile Map<String, List<HandlerHolder<FirmwareUpdateListener>>> firmwareListeners = new HashMap<>(0);
    private HandlerThread workerThread;
    /**
     * Runs timeout tasks, firmware queries and the gateway callbacks registered with it in
     * startServiceDiscovery and updateGateway.
     */
    private Handler workerHandler;

    private ConnectivityManager connectivityManager;
    /**
     * Built once by getNetworkCallback, so unregistering passes the very object that was
     * registered.
     */
    private ConnectivityManager.NetworkCallback networkCallback;

    /**
     * networkConnected and networkType are used only by connectivityReceiver on API levels below
     * 24. They remember the last connected state and network type so repeated broadcasts for the
     * same network are ignored.
     */
    private boolean networkConnected;
    private int networkType;

    /**
     * 120000 ms (2 min) without an update marks a remote gateway timed out, and 60000 ms (1 min)
     * without an update marks a local one timed out.
     */
    private final static int TIMEOUT_PERIOD_REMOTE = 2 * 60 * 1000;
    private final static int TIMEOUT_PERIOD_LOCAL = 1 * 60 * 1000;
    /**
     * One task per gateway id, kept after it runs or is cancelled. Reusing the same Runnable lets
     * removeCallbacks find and drop its pending post. Created lazily in scheduleTimeoutTask.
     */
    private HashMap<String, GatewayTimeoutTask> timeoutTasks;

    /**
     * Association listeners that also implement this interface get the extra reload and accessory
     * callbacks. The manager picks them out with instanceof, so plain IAssociationChangeListener
     * instances never see these events.
     */
    public interface AccessoryAssociationListener extends IAssociationChangeListener {
        void onGatewaysReloaded();

        void onAccessoryPaired(NDGateway gateway, NDAccessory accessory);

        void onAccessoryRemoved(NDGateway gateway, NDAccessory accessory);
    }

    // relay callbacks of getFirmwareVersion() to callbacks registered with #addFirmwareUpdateListener
    public interface FirmwareUpdateListener {
        /**
         * Runs on the handler given to addFirmwareUpdateListener, either with the gateway's cached
         * version or after a later query succeeds.
         */
        void onFirmwareVersion(String gatewayId, NDGatewayFWVersion version);
    }

    /**
     * The context is used only on the first call. Later calls return the existing instance and
     * ignore their argument.
     */
    public static GatewayManager getInstance(Context context) {
        if (instance == null) {
            AppLog.info(TAG, "Create New GatewayManager Instance");
            instance = new GatewayManager(context);
        }

        return instance;
    }

    /**
     * Returns false when either argument is null or when ApplicationHelper.isAppReady reports
     * true. Otherwise it returns true for a gateway that is neither connected nor direct-linked,
     * and for any remote gateway. For example, a remote gateway that is connected gives true,
     * while a connected local one gives false. The gateway must be a GenericNDGateway or the cast
     * throws.
     */
    public static boolean needsReconnect(Context context, NDGateway gateway) {
        if (gateway == null || context == null) {
            return false;
        }

        if (ApplicationHelper.isAppReady(context)) {
            return false;
        }
        GenericNDGateway g = (GenericNDGateway) gateway;
        return (!g.isConnected() && !g.isDirectLinked()) || g.isRemote();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
    }

    /**
     * Losing the bound service, through a disconnect here or a dead binding below, stops pending
     * executions for remote gateways only. Executions for local gateways are left running.
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
        stopRemoteExecutions();
    }

    @Override
    public void onBindingDied(ComponentName name) {
        stopRemoteExecutions();
    }

    /**
     * Does nothing at present. connectivityReceiver calls it right after onNetworkLost when a
     * network (re)connects, and the API 24+ callback calls it from onAvailable.
     */
    public void onNetworkAvailable() {}

    /**
     * Pending timeout tasks are cancelled first so they do not fire again on gateways that are
     * being forced into the timed-out state here. All cached remote sessions are then cleared, and
     * a later discovery update can bring each gateway back.
     */
    public void onNetworkLost() {
        cancelTimeoutTasks();
        for (NDGateway gateway : gateways) {
            ((GenericNDGateway) gateway).timeout();
        }
        remoteConnection.clearSessions();
    }

    /**
     * Used only on the API 24+ path of registerConnectivityListener. The callback is built once,
     * because unregisterNetworkCallback needs the same object that was registered.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private ConnectivityManager.NetworkCallback getNetworkCallback() {
        if (networkCallback == null) {
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);
                    onNetworkAvailable();
                }

                @Override
                public void onLost(Network network) {
                    super.onLost(network);
                    AppLog.info(TAG, "lost connection");
                    onNetworkLost();
                }
            };
        }
        return networkCallback;
    }

    /**
     * Makes a new thread only when there is none or the old one has died, so repeated starts reuse
     * a live worker. workerHandler is rebuilt together with the thread and is bound to its looper.
     */
    private void startWorkerThread() {
        if (workerThread == null || !workerThread.isAlive()) {
            workerThread = new HandlerThread("GatewayMgrWorkerThread");
            workerThread.start();
            workerHandler = new Handler(workerThread.getLooper());
        }
    }

    /**
     * Afterwards workerThread is null, so the next startWorkerThread creates both a fresh thread
     * and a fresh handler.
     */
    private void stopWorkerThread() {
        if (workerThread != null) {
            try {
                // quitSafely still runs messages already due, and drops delayed ones such as
                // pending timeouts. The quitting thread may still be alive for a moment, so it is
                // dropped here and the next startWorkerThread makes a new one.
                workerThread.quitSafely();
                workerThread = null;
            } catch (Exception ex) {
                // ignored
            }
        }
    }

    /**
     * API 24 and later use the default-network callback. Older versions listen for the
     * connectivity broadcast and handle it in connectivityReceiver.
     */
    private void registerConnectivityListener() {
        if (Build.VERSION.SDK_INT >= 24) {
            connectivityManager.registerDefaultNetworkCallback(getNetworkCallback());
        } else {
            context.registerReceiver(connectivityReceiver,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    /**
     * Called on every stopServiceDiscovery, including one that runs before anything was
     * registered. That case is why both branches swallow the exception from unregistering.
     */
    private void unregisterConnectivityListener() {
        if (Build.VERSION.SDK_INT >= 24) {
            try {
                connectivityManager.unregisterNetworkCallback(getNetworkCallback());
            } catch (IllegalArgumentException ex) {
                // ignored: callback was not registered
            }
        } else {
            try {
                context.unregisterReceiver(connectivityReceiver);
            } catch (Exception ex) {
                // ignored
            }
        }
    }

    /**
     * Holds only the gateway id, so it looks the gateway up when it runs. If deleteGateway has
     * removed the gateway by then, timeoutGateway finds nothing and does nothing.
     */
    private class GatewayTimeoutTask implements Runnable {
        String gatewayId;

        GatewayTimeoutTask(String id) {
            this.gatewayId = id;
        }

        @Override
        public void run() {
            timeoutGateway(gatewayId);
        }
    }

    /**
     * Every WATCHDOG_TIMEOUT (180000 ms, 3 min) this checks for a remote gateway in READY_TO_USE.
     * The check is rescheduled either way. If there is none, cloud discovery is also stopped and
     * started again 1 s later.
     */
    private class RemoteWatchdog {
        /**
         * Orders the cloud discovery start and stop calls made from the watchdog check,
         * restartTask, startServiceDiscovery and stopServiceDiscovery.
         */
        private final Object watchdogLock = new Object();
        /**
         * Created in startServiceDiscovery with new Handler(), so checks run on the looper of the
         * thread that first started discovery. That thread must have a looper.
         */
        final Handler watchdogHandler;
        long timeoutMillis;
        /**
         * Starts as true, so a check posted before start returns at once.
         */
        boolean stopped = true;

        /**
         * Goes through getAssociatedNDGatewayList, which takes the manager's monitor and may
         * reload the list if it is null.
         */
        private boolean hasReadyRemoteGateway() {
            List<NDGateway> gateways = getAssociatedNDGatewayList();
            for (NDGateway gateway : gateways) {
                GenericNDGateway genericNDGateway = (GenericNDGateway) gateway;
                if (genericNDGateway.isRemote() && genericNDGateway.getAvailability() == NDGateway.Availability.READY_TO_USE) {
                    return true;
                }
            }
            return false;
        }

        private RemoteWatchdog(Handler watchdogHandler) {
            this.watchdogHandler = watchdogHandler;
        }

        public void setTimeout(long timeoutMillis) {
            this.timeoutMillis = timeoutMillis;
        }

        /**
         * Posts a single check after timeoutMillis. restart and stopServiceDiscovery call stop
         * first, and stop clears checks that are already pending.
         */
        public void start() {
            stopped = false;
            watchdogHandler.postDelayed(watchdogCheck, timeoutMillis);
        }

        /**
         * Removing with a null token drops every pending check and restartTask on this handler, so
         * a cloud restart already scheduled 1 s ahead is also cancelled.
         */
        public void stop() {
            stopped = true;
            watchdogHandler.removeCallbacksAndMessages(null);
        }

        Runnable watchdogCheck = new Runnable() {
            @Override
            public void run() {
                // Covers a check that was already running or dequeued when stop was called from
                // another thread.
                if (stopped) {
                    return;
                }

                // With no ready remote gateway, cloud discovery is stopped now, restarted 1 s
                // later, and checked again after a full period. With a ready remote gateway,
                // restart only re-arms the next check.
                if (!hasReadyRemoteGateway()) {
                    synchronized (watchdogLock) {
                        AppLog.warn(TAG, "remote watchdog timeout, scheduling restart");
                        remoteConnection.stopCloudDiscovery();
                    }
                    watchdogHandler.postDelayed(restartTask, 1000);
                    watchdogHandler.postDelayed(watchdogCheck, timeoutMillis);
                } else {
                    restart();
                }
            }
        };

        /**
         * Passes the manager for both callback parameters of startCloudDiscovery, matching
         * startServiceDiscovery.
         */
        Runnable restartTask = new Runnable() {
            @Override
            public void run() {
                synchronized (watchdogLock) {
                    remoteConnection.startCloudDiscovery(GatewayManager.this,
                            GatewayManager.this);
                }
            }
        };

        /**
         * stop comes first so a pending check is removed before a new one is posted, leaving one
         * check in the queue.
         */
        public void restart() {
            stop();
            start();
        }
    }

    /*
     * Hide constructor
     */
    private GatewayManager(Context context) {
        this.context = context.getApplicationContext();

        discoveryManager = GenericServiceDiscoveryManager.getInstance(this.context);

        reloadGateways();

        remoteConnection = RemoteConnectionManager.getInstance(this.context);
        connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * The gateway must be a GenericNDGateway or the cast throws ClassCastException.
     */
    @Override
    public void associate(NDGateway gateway, String pin, String password, NDGateway.INDGatewayResultCallback<Void> callback) {
        associateGateway((GenericNDGateway) gateway, pin, password, callback);
    }

    @Override
    public void addNewNDGatewayListener(INewNDGatewayListener listener) {
        // A listener already present is not added again, so each one is told once per discovered
        // gateway.
        synchronized (newGatewayLock) {
            if (!newGatewayListeners.contains(listener)) {
                newGatewayListeners.add(listener);
            }
        }
    }

    @Override
    public void removeNewNDGatewayListener(INewNDGatewayListener listener) {
        synchronized (newGatewayLock) {
            newGatewayListeners.remove(listener);
        }
    }

    @Override
    public void addAssociationChangeListener(IAssociationChangeListener listener) {
        // No duplicate check here: a listener added twice gets each event twice, and one remove
        // call takes away only one entry.
        synchronized (associationLock) {
            associationListeners.add(listener);
        }
    }

    @Override
    public void removeAssociationChangeListener(IAssociationChangeListener listener) {
        synchronized (associationLock) {
            associationListeners.remove(listener);
        }
    }

    /**
     * Passes delete as true, so the gateway's records and accessory sync data are removed, not
     * just its membership. The work runs on a background thread.
     */
    @Override
    public void removeNDGateway(NDGateway gateway) {
        removeGateway(gateway, true);
    }

    @Override
    public List<NDGateway> getAssociatedNDGatewayList() {
        // Reloads from cached cubes only when the list is null. The returned view is read-only but
        // live, so later adds and removals show through it.
        synchronized (this) {
            if (gateways == null) {
                AppLog.info(TAG, "Init AssociatedNDGatewayList");
                reloadGateways();
            }

            return Collections.unmodifiableList(gateways);
        }
    }

    @Override
    public boolean isServiceDiscoveryStarted() {
        return discoveryManager.isStarted();
    }

    @Override
    public void startServiceDiscovery() {
        // A second start first tears everything down through stopServiceDiscovery, so listeners,
        // timeouts and connectivity registration are not doubled.
        if (isServiceDiscoveryStarted()) {
            stopServiceDiscovery();
        }

        // The worker must exist before gateways register callbacks with workerHandler and before
        // timeout tasks are posted to it.
        startWorkerThread();

        if (watchdog == null) {
            watchdog = new RemoteWatchdog(new Handler());
            watchdog.setTimeout(WATCHDOG_TIMEOUT);
        }
        watchdog.start();

        // The watchdog is started before cloud discovery is started, so the first health check is
        // already queued when the cloud session begins.
        discoveryManager.start(this);
        synchronized (watchdog.watchdogLock) {
            remoteConnection.startCloudDiscovery(this, this);
        }

        // Every cached gateway starts with the 60 s local timeout, because no gateway is treated
        // as remote at this point. The first discovery update for a gateway re-arms it with the
        // right period.
        for (NDGateway g : gateways) {
            scheduleTimeoutTask(g.getID(), false);
            g.addStatusChangeListener(this, workerHandler);
            g.addAccessoriesChangeListener(this, workerHandler);
        }

        registerConnectivityListener();

        AppLog.info(TAG, "service discovery started");
    }

    @Override
    public void stopServiceDiscovery() {
        // The watchdog is stopped first so a pending check or restartTask cannot start cloud
        // discovery again while it is being torn down.
        if (watchdog != null) {
            watchdog.stop();
        }

        unregisterConnectivityListener();

        discoveryManager.stop();
        ExecuteManager.getInstance().cancelAll();

        // Without a watchdog, discovery was never started and there is no cloud session to end.
        if (watchdog != null) {
            synchronized (watchdog.watchdogLock) {
                remoteConnection.clearSessions();
                remoteConnection.stopCloudDiscovery();
            }
        }

        // Each gateway loses its listeners and is forced into the timed-out state, so none keeps a
        // connected state from before the stop.
        for (NDGateway gateway : gateways) {
            gateway.removeAccessoriesChangeListener(this);
            gateway.removeStatusChangeListener(this);
            ((GenericNDGateway) gateway).timeout();
        }

        // Pending timeouts are cancelled before the worker quits. quitSafely would also drop them,
        // but cancelling keeps the cancel order explicit.
        cancelTimeoutTasks();
        stopWorkerThread();

        AppLog.info(TAG, "service discovery stopped");
    }

    @Override
    public void onServiceDiscoveryUpdate(final GenericNDGateway gateway) {
        // The check reads only local discovery's state, so cloud results that arrive after a stop
        // are ignored too.
        if (!isServiceDiscoveryStarted()) {
            return;
        }

        gateway.timestamp = System.currentTimeMillis();

        // An unknown id is only announced to new-gateway listeners and is not added to the list.
        // It joins the list when association succeeds, through performAssociation's updateGateway
        // call.
        if (getNDGateway(gateway.getID()) == null) {
            notifyGatewayDiscovered(gateway);
        } else {
            updateGateway(gateway);
        }
    }

    @Override
    public void onServiceDiscoveryStopped() {
        AppLog.info(TAG, "service discovery stopped");
    }

    /**
     * Linear search with a case-sensitive id match, unlike getAccessoriesById. Returns null when
     * the id is absent.
     */
    @Override
    public NDGateway getNDGateway(String gwId) {
        for (NDGateway gw : getAssociatedNDGatewayList()) {
            if (gw.getID().equals(gwId)) {
                return gw;
            }
        }

        return null;
    }

    public void removeGatewayById(String gatewayId) {
        deleteGateway(gatewayId, true);
    }

    /**
     * With delete false the gateway is left rather than erased: its record is updated through
     * leaveCube and its auth token is cleared in memory.
     */
    public void removeGateway(NDGateway gateway, boolean delete) {
        deleteGateway(gateway.getID(), delete);
    }

    public void removeGatewaysOfServiceArea(int serviceAreaId) {

        List<String> gwIds = new ArrayList<>(0);

        // Ids are collected under the monitor first. Each deleteGateway call then starts its own
        // thread, which takes the monitor, so setCurrentServiceArea runs before those deletions
        // have finished.
        synchronized (this) {
            List<AssociatedCube> cubes = AssociationManager.initialize(context).getCubesForUser();

            for (AssociatedCube cube : cubes) {
                if (cube.serviceAreaId == serviceAreaId) {
                    gwIds.add(cube.uuid);
                }
            }
        }

        for (String id : gwIds) {
            deleteGateway(id, true);
        }

        // After deleting all the cubes of the service area, set the curr_service_area
        // to that service area
        AssociationManager.initialize(context).setCurrentServiceArea(serviceAreaId);
    }

    /**
     * Nothing happens unless changeUser reports a switch. When it does, the monitor is held
     * through the stop, reset, reload and restart, so no discovery update can touch the list
     * between the reload and the restart. Only AccessoryAssociationListener instances are then
     * told, on the main thread.
     */
    public void reconnectGateway(String userId) {

        synchronized (this) {
            if (AssociationManager.initialize(context).changeUser(userId)) {

                // disconnect remote gateway
                stopServiceDiscovery();

                // reset app as: clear all local gateway & cached data
                ApplicationHelper.resetApp(context);

                // reload gateway from database
                reloadGateways();

                // to reconnect remote user
                startServiceDiscovery();

                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (associationLock) {
                            for (IAssociationChangeListener listener : associationListeners) {
                                if (listener instanceof AccessoryAssociationListener) {
                                    AccessoryAssociationListener l = (AccessoryAssociationListener) listener;
                                    l.onGatewaysReloaded();
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Removes the user's stored records only. The in-memory gateway list and running discovery are
     * left unchanged.
     */
    public void deleteGatewayRecord(String userId) {
        synchronized (this) {
            AssociationManager.initialize(context).removeUser(userId);
        }
    }

    /**
     * Returns at once; the work runs on a new thread. Records are changed under the manager's
     * monitor, and the in-memory list and listeners are handled later on the main thread. Callers
     * such as removeGatewaysOfServiceArea continue before this finishes.
     */
    public void deleteGateway(final String gwId, final boolean delete) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (GatewayManager.this) {
                    // Leave path: the record is updated through leaveCube, the in-memory token is
                    // blanked so the entry stops using the old auth, and the cube record as it is
                    // afterwards is passed to the remote association agent.
                    if (!delete) {
                        AssociationManager.initialize(context).leaveCube(gwId);
                        for (NDGateway gw : gateways) {
                            if (gw.getID().equals(gwId)) {
                                ((GenericNDGateway) gw).auth = "";
                                break;
                            }
                        }
                        AssociatedCube cube = AssociationManager.initialize(context).getCube(gwId);
                        RemoteAssociateAgent.getInstance(context).associateCube(cube);
                    } else {
                        // Delete path: per-accessory sync data is cleared by accessory kind, then
                        // the gateway's video sync data and its cube record are removed. The loop
                        // runs over a copy, so changes these calls would make to the cube's list
                        // cannot break it.
                        List<Accessory> accessories = getAccessoriesById(gwId);
                        if (accessories != null) {
                            for (Accessory accessory : new ArrayList<>(accessories)) {
                                AccessoryEventManager.getInstance(context).removeEventCounter(accessory.getId());
                                if (accessory.isPixiG()) {
                                    // clear motion sync data
                                    AccessoryEventManager.getInstance(context).clearMotionSync(accessory.getId());
                                } else if (accessory.isPixiHt()) {
                                    // clear thermo sync data
                                    AppPrefs.setThermoLastUpdateTime(context, accessory.getId(), -1L);
                                    AccessoryEventManager.getInstance(context).clearThermoSync(accessory.getId());
                                } else if (accessory.isSmartMeter() || accessory.isPwdBoard()) {
                                    // clear smart meter sync data
                                    AppPrefs.setSmartMeterLastUpdateTime(context, accessory.getId(), -1L);
                                    AssociationManager.initialize(context).clearRatePlans(accessory.getId());
                                }
                            }
                        }
                        AccessoryEventManager.getInstance(context).clearVideoSync(gwId);
                        AssociationManager.initialize(context).removeCube(gwId);
                    }

                    // Messages and cube status are removed on both paths.
                    AssociationManager.initialize(context).deleteMessages(gwId);
                    AssociationManager.initialize(context).deleteCubeStatus(gwId);

                    // callbacks should be done in the main thread
                    postToMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only the first entry with the id is removed. The finally block
                            // destroys the gateway and cancels its pending timeout even when a
                            // listener throws. The task stays in timeoutTasks for reuse if the id
                            // comes back.
                            synchronized (GatewayManager.this) {
                                Iterator<NDGateway> iter = gateways.iterator();

                                while (iter.hasNext()) {
                                    NDGateway gw = iter.next();

                                    if (gw.getID().equals(gwId)) {
                                        iter.remove();

                                        try {
                                            synchronized (associationLock) {
                                                for (IAssociationChangeListener listener : associationListeners) {
                                                    listener.onGatewayRemoved((GenericNDGateway) gw);
                                                }
                                            }
                                        } finally {
                                            ((GenericNDGateway) gw).destroy();
                                            Runnable task = timeoutTasks == null ? null : timeoutTasks.get(gw.getID());
                                            if (task != null) {
                                                workerHandler.removeCallbacks(task);
                                            }
                                        }

                                        break;
                                    }
                                }
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Returns a custom name unchanged. Otherwise it drops the first 12 characters, which is the
     * length of a default name whose id slice held one dash. For example, "<default name> Kitchen"
     * becomes " Kitchen", keeping the leading space.
     */
    public String getDisplayName(NDGateway gateway) {
        String name = gateway.getName();

        if (hasCustomName(gateway)) {
            return name;
        }

        // extract user friendly name
        return name.substring(12);
    }

    /**
     * Needs an id of at least 13 characters. Characters 6 to 12 are taken and their dashes
     * removed: for id "abcdef12-3456-..." the slice "12-3456" becomes "123456", which follows the
     * fixed six-character prefix.
     */
    public String getDefaultName(NDGateway gateway) {
        String id = gateway.getID();
        return "CubeJ-" + id.substring(6, 13).replace("-", "");
    }

    /**
     * A name of 12 characters or fewer counts as custom, so getDisplayName never cuts a short
     * name. A name equal to the default name is one of these, and it is shown whole.
     */
    public boolean hasCustomName(NDGateway gateway) {
        String name = gateway.getName();

        if (name.length() > 12) {
            return !name.startsWith(getDefaultName(gateway));
        }

        return true;
    }

    @Override
    public void onGatewayInfoUpdated(NDGateway gw) {
        // Without a cached record, nothing is stored or renamed, but the camera check below still
        // runs.
        AssociatedCube cube = AssociationManager.initialize(context).findCubeById(gw.getID());

        if (cube != null) {
            cube.updateNameAndCapability(gw.getName(), ((GenericNDGateway) gw).capability_flag);

            // sync a name changed directly on the gateway to the cloud
            String gwName = cube.name;
            // A rename is sent to the cloud only when the stored name is non-null and differs from
            // the gateway's. Both outcomes are ignored, so a failed rename is not retried here.
            if (gwName != null && !gwName.equals(gw.getName())) {
                String uuid = gw.getID();
                HemsApi.renameDevice(context, uuid, gw.getName(),
                        new HemsApi.ApiCallback<Void>() {
                            @Override
                            public void onSuccess(Void value) {
                                // do nothing here
                            }

                            @Override
                            public void onFailure(Throwable t, int errorCode) {
                                // do nothing here
                            }
                        });
            }
        }

        // track event if cube equips with camera
        if (gw.isCameraConnected()) {
            // Tracked on every info update while a camera is connected, not just the first one.
            AnalyticsTracker.getInstance(context).trackEvent("Has_Camera");
        }
    }

    /**
     * Merges the gateway's full accessory list into the cached cube. An incoming accessory whose
     * id matches a cached getId() updates and persists that record, and any other is added and
     * synced to the cloud. A cached accessory whose hostId matches no incoming id is then removed,
     * so an empty incoming list removes every cached accessory. Without a cached cube, only the
     * status listeners are registered.
     */
    @Override
    public void onInitAccessoryList(NDGateway gateway, List<NDAccessory> addedItems) {
        AppLog.info(TAG, "onInitAccessoryList");

        for (NDAccessory accessory : addedItems) {
            accessory.addStatusChangeListener(this);
        }

        AssociatedCube cube = AssociationManager.initialize(context).findCubeById(gateway.getID());

        if (cube != null) {
            List<Accessory> accList = cube.getAccessories();

            for (NDAccessory item : addedItems) {
                Accessory acc = Accessory.fromNDAccessory(item);

                boolean isNewAcc = true;

                for (Accessory cachedAcc : accList) {
                    if (item.getID().equals(cachedAcc.getId())) {
                        AppLog.info(TAG, "update accessory: " + cachedAcc.getName());

                        cachedAcc.update(acc, false);

                        // make sure current information
                        cube.persistAccessory(cachedAcc);

                        isNewAcc = false;
                        break;
                    }
                }

                if (isNewAcc) {
                    AppLog.info(TAG, "add accessory: " + item.getName());

                    cube.addAccessory(acc);

                    // sync to cloud service
                    if (context != null) {
                        DeviceSyncHelper.syncAccessory(context, acc, null);
                    }
                    item.addStatusChangeListener(this);
                }
            }

            // The removal pass compares incoming ids with each cached accessory's hostId, not its
            // getId(), and removes them together in one removeAccessories call.
            final List<String> removedIds = new ArrayList<>();

            for (Accessory cachedAcc : accList) {
                boolean isRemovedAcc = true;

                for (NDAccessory item : addedItems) {
                    if (item.getID().equals(cachedAcc.hostId)) {
                        isRemovedAcc = false;
                        break;
                    }
                }

                if (isRemovedAcc) {
                    removedIds.add(cachedAcc.hostId);
                }
            }

            cube.removeAccessories(removedIds);
        }
    }

    /**
     * The cube record is updated only when the gateway has one, but the cloud sync and the status
     * listener happen either way. Listeners are told on the main thread after the local state has
     * changed.
     */
    @Override
    public void onAccessoryPaired(final NDGateway gateway, final NDAccessory accessory) {
        AppLog.debugTagged(TAG, "onAccessoryPaired(): " + accessory.getName());

        AssociatedCube cube = AssociationManager.initialize(context).findCubeById(gateway.getID());
        Accessory acc = Accessory.fromNDAccessory(accessory);

        if (cube != null) {
            cube.addAccessory(acc);
        }

        // sync to cloud service
        if (context != null) {
            DeviceSyncHelper.syncAccessory(context, acc, null);
        }

        accessory.addStatusChangeListener(this);

        // callbacks should be done in the main thread
        postToMainThread(new Runnable() {
            @Override
            public void run() {

                synchronized (associationLock) {
                    for (IAssociationChangeListener listener : associationListeners) {
                        if (listener instanceof AccessoryAssociationListener) {
                            AccessoryAssociationListener pl = (AccessoryAssociationListener) listener;
                            pl.onAccessoryPaired(gateway, accessory);
                        }
                    }
                }
            }
        });
    }

    /**
     * Only the cached record changes here. No cloud call is made, and the accessory's status
     * listener is left to onAccessoryDestroy.
     */
    @Override
    public void onAccessoryRemoved(final NDGateway gateway, final NDAccessory accessory) {
        AppLog.debugTagged(TAG, "onAccessoryRemoved(): " + accessory.getName());

        AssociatedCube cube = AssociationManager.initialize(context).findCubeById(gateway.getID());

        if (cube != null) {
            cube.removeAccessory(accessory.getID());
        }

        // callbacks should be done in the main thread
        postToMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (associationLock) {
                    for (IAssociationChangeListener listener : associationListeners) {
                        if (listener instanceof AccessoryAssociationListener) {
                            AccessoryAssociationListener pl = (AccessoryAssociationListener) listener;
                            pl.onAccessoryRemoved(gateway, accessory);
                        }
                    }
                }
            }
        });
    }

    /**
     * A known accessory is updated in place. An unknown one is created, added to its host
     * gateway's cube if that cube is cached, and synced to the cloud. Feature tracking runs in
     * both cases.
     */
    @Override
    public void onAccessoryInfoUpdated(NDAccessory accessory) {
        AppLog.debugTagged(TAG, "onAccessoryInfoUpdated(): " + accessory.getName() + ", connected=" + accessory.isConnected());

        Accessory acc = AssociationManager.initialize(context).findAccessory(accessory);

        if (acc != null) {
            acc.update(Accessory.fromNDAccessory(accessory), true);
        } else {
            Accessory newAccessory = Accessory.fromNDAccessory(accessory);
            AssociatedCube cube = AssociationManager.initialize(context).findCubeById(accessory.getHostID());

            if (cube != null) {
                cube.addAccessory(newAccessory);
            }

            // sync to cloud service
            if (context != null) {
                DeviceSyncHelper.syncAccessory(context, newAccessory, null);
            }
        }

        trackAccessoryFeatures(accessory);
    }

    @Override
    public void onAccessoryDestroy(NDAccessory accessory) {
        accessory.removeStatusChangeListener(this);
    }

    /**
     * Availability values other than these two are ignored. A NOT_CONNECTED gateway is queried at
     * once, unless it already has a cached version, while NOT_AVAILABLE only resets the retry
     * count.
     */
    @Override
    public void onAvailabilityChanged(NDGateway gateway, NDGateway.Availability availability) {
        // query firmware info when the gateway becomes NOT_CONNECTED
        if (availability == NDGateway.Availability.NOT_CONNECTED) {
            queryFirmwareNow(gateway);
        } else if (availability == NDGateway.Availability.NOT_AVAILABLE) {
            // reset retry count so later firmware queries are retried again
            resetFirmwareRetryCount(gateway.getID());
        }

    }

    /**
     * Zero gives the gateway five fresh counted attempts on its next query.
     */
    private void resetFirmwareRetryCount(String gatewayId) {
        synchronized (firmwareRetryLock) {
            firmwareRetryCounts.put(gatewayId, 0);
        }
    }

    /**
     * If the version cannot be converted, only a warning is logged, so no listener is called and
     * the retry count keeps its value. On success the count is reset and each listener gets its
     * own Runnable posted to its own handler. The version is converted again for each listener.
     */
    @Override
    public void onSuccess(NDGateway gateway, Result.FirmwareInfo result) {
        NDGatewayFWVersion version = result.toNDGatewayFWVersion();
        if (version == null) {
            String str = "Firmware: [%s] get firmware info success. but convert FW fail" +
                    "\nfirmware raw string: %s";
            AppLog.warn(TAG, String.format(str, gateway.getName(), result.software));
            return;
        }

        String str = "Firmware: [%s] get firmware info success. FW: %s";
        AppLog.debugTagged(TAG, String.format(str, gateway.getName(), result.software));

        firmwareLock.lock();

        synchronized (firmwareListenersLock) {
            final List<HandlerHolder<FirmwareUpdateListener>> listeners = firmwareListeners.get(gateway.getID());
            resetFirmwareRetryCount(gateway.getID());

            if (listeners != null) {
                for (HandlerHolder<FirmwareUpdateListener> holder : listeners) {
                    final FirmwareUpdateListener listener = holder.getValue();
                    final String id = gateway.getID();
                    final NDGatewayFWVersion ver = result.toNDGatewayFWVersion();

                    Runnable run = new Runnable() {
                        @Override
                        public void run() {
                            listener.onFirmwareVersion(id, ver);
                        }
                    };

                    holder.getHandler().post(run);
                }
            }
        }

        firmwareLock.unlock();
    }

    /**
     * Each failure schedules another query 1 s later. scheduleFirmwareQuery counts attempts, so
     * once five have been made the later runs only log the limit.
     */
    @Override
    public void onFailure(NDGateway gateway, Throwable ex) {
        String str = "Firmware: [%s] get firmware info fail.\n\t%s";
        AppLog.debugTagged(TAG, String.format(str, gateway.getName(), ex));
        // trigger retry query firmware info
        scheduleFirmwareQuery(gateway, 1000);
    }

    /**
     * A zero delay still runs the query on the worker thread, not on the caller's thread.
     */
    private void queryFirmwareNow(NDGateway gateway) {
        scheduleFirmwareQuery(gateway, 0);
    }

    /**
     * Registers the listener, or updates its handler if the same object is already registered. If
     * the gateway has a cached version, that version is posted to the handler right away.
     * Otherwise a query is scheduled 1 s later. For an unknown gateway id the listener stays
     * registered and hears from a later successful query. Every path releases firmwareLock exactly
     * once.
     */
    public void addFirmwareUpdateListener(String gatewayId, FirmwareUpdateListener listener, Handler handler) {
        final String id = gatewayId;
        final FirmwareUpdateListener l = listener;

        firmwareLock.lock();

        HandlerHolder<FirmwareUpdateListener> holder = null;

        synchronized (firmwareListenersLock) {
            List<HandlerHolder<FirmwareUpdateListener>> listeners = firmwareListeners.get(id);
            boolean missing = true;

            if (listeners == null) {
                listeners = new ArrayList<>(0);
                firmwareListeners.put(id, listeners);
            }

            for (HandlerHolder<FirmwareUpdateListener> el : listeners) {
                // Listeners are matched by identity, not equals.
                if (el.getValue() == l) {
                    holder = el;
                    holder.setHandler(handler);
                    missing = false;
                    break;
                }
            }

            if (missing) {
                holder = new HandlerHolder<>(l, handler);
                listeners.add(holder);
            }
        }

        GenericNDGateway gateway = (GenericNDGateway) getNDGateway(id);

        if (gateway == null) {
            AppLog.debugTagged(TAG, "Firmware: addFirmwareUpdateListener(): Can't find gateway instance.");
            firmwareLock.unlock();
            return;
        }

        NDGatewayFWVersion fwCache = gateway.getCachedFwVersion() == null
                ? null
                : gateway.getCachedFwVersion().toNDGatewayFWVersion();

        if (fwCache == null) {
            scheduleFirmwareQuery(gateway, 1000);
            firmwareLock.unlock();
        } else {
            // The lock is released before posting, so the listener can run while other
            // registrations proceed.
            firmwareLock.unlock();

            final NDGatewayFWVersion cachedVersion = fwCache;
            final HandlerHolder<FirmwareUpdateListener> firmwareUpdateListenerHandlerHolder = holder;
            final FirmwareUpdateListener listener2 = listener;

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    listener2.onFirmwareVersion(id, cachedVersion);
                }
            };

            firmwareUpdateListenerHandlerHolder.getHandler().post(runnable);
        }
    }

    /*
    Remove listener to gateway firmware version
     */
    public void removeFirmwareUpdateListener(String gatewayId, FirmwareUpdateListener listener) {
        final String id = gatewayId;
        final FirmwareUpdateListener l = listener;

        synchronized (firmwareListenersLock) {
            List<HandlerHolder<FirmwareUpdateListener>> listeners = firmwareListeners.get(id);

            if (listeners != null) {
                Iterator<HandlerHolder<FirmwareUpdateListener>> li = listeners.iterator();

                while (li.hasNext()) {
                    HandlerHolder<FirmwareUpdateListener> el = li.next();

                    if (el.getValue() == l) {
                        li.remove();
                        break;
                    }
                }
            }
        }
    }

    /*
     * Notify registered new gateway listeners
     */
    private void notifyGatewayDiscovered(final GenericNDGateway gateway) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (newGatewayLock) {
                    if (newGatewayListeners.size() > 0) {
                        AppLog.info(TAG, "found: " + gateway.getName());
                    }

                    for (INewNDGatewayListener listener : newGatewayListeners) {
                        if (listener != null) {
                            listener.onDiscovered(gateway);
                        }
                    }
                }
            }
        });

    }

    /*
     * After successfully associate with a new gateway, notify registered gateway listeners
     */
    private void notifyGatewayAssociated(final GenericNDGateway gateway) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (associationLock) {
                    for (IAssociationChangeListener listener : associationListeners) {
                        listener.onGatewayAssociated(gateway);
                    }
                }
            }
        });
    }

    /*
     * Mark a gateway as timed out
     */
    private void timeoutGateway(String gatewayId) {
        synchronized (this) {
            for (NDGateway gw : gateways) {
                if (gw.getID().equals(gatewayId)) {
                    AppLog.info(TAG, gw.getName() + " is timeout");
                    ((GenericNDGateway) gw).timeout();
                    break;
                }
            }
        }
    }

    /**
     * An unknown id is added with listeners and a timeout matching its remote flag. For a known
     * id, a local update is always applied, while a remote update is applied only over a remote
     * entry or a timed-out one. For example, a cloud update for a live direct-linked gateway is
     * dropped, and that gateway's local timeout is not re-armed. getNDGateway takes the same
     * monitor again, which Java's reentrant monitors allow.
     */
    private void updateGateway(GenericNDGateway gateway) {
        synchronized (this) {
            if (getNDGateway(gateway.getID()) == null) {
                gateway.addAccessoriesChangeListener(this, workerHandler);
                gateway.addStatusChangeListener(this, workerHandler);
                gateways.add(gateway);
                scheduleTimeoutTask(gateway.getID(), gateway.isRemote());
                return;
            }

            for (NDGateway el : gateways) {
                GenericNDGateway el2 = (GenericNDGateway) el;

                if (el2.getID().equals(gateway.getID())) {
                    if ((gateway.isRemote() && el2.isRemote()) || // b) remote with remote
                            (gateway.isRemote() && el2.isTimeout()) || // a) remote with direct link while timeout
                            (!gateway.isRemote())) {

                        AppLog.debugTagged(TAG, "update: " + gateway.device_name + ", mqtt port: " + gateway.mqttPort);

                        el2.update(gateway);
                        scheduleTimeoutTask(gateway.getID(), gateway.isRemote());
                    }
                    break;
                }
            }
        }
    }

    /*
     * Reload gateways from the locally cached cubes
     */
    private void reloadGateways() {
        if (gateways == null) {
            gateways = new ArrayList<>();
        }

        gateways.clear();

        List<AssociatedCube> cubes = AssociationManager.initialize(context).getCachedCubes();

        for (AssociatedCube cube : cubes) {
            GenericNDGateway gw = new GenericNDGateway();

            gw.device_uid = cube.uuid;
            gw.device_name = cube.name;
            gw.device_type = cube.deviceType;
            gw.capability_flag = cube.capabilityFlag;
            gw.auth = cube.authToken;

            gateways.add(gw);
        }

        AnalyticsTracker.getInstance(context).flush();

        // The tracking event is sent only when at least one cube is cached.
        if (cubes.size() > 0) {
            AnalyticsTracker.getInstance(context).trackEvent("Has_CubeJ1");
        }
    }

    /**
     * Does nothing beyond a log line when a version is already cached. Otherwise the retry count
     * is read when the task runs, not when it is scheduled. For example, counts 0 to 4 each lead
     * to a query and an increment, and at 5 only the limit is logged. A NOT_AVAILABLE gateway is
     * skipped without using up an attempt.
     */
    private void scheduleFirmwareQuery(NDGateway gateway, int delayMillis) {
        GenericNDGateway gw = (GenericNDGateway) gateway;

        if (gw.getCachedFwVersion() == null) {
            final NDGateway gw2 = gateway;
            Runnable run = new Runnable() {
                @Override
                public void run() {
                    synchronized (firmwareRetryLock) {
                        int nretries = 0;
                        if (firmwareRetryCounts.containsKey(gw2.getID())) {
                            nretries = firmwareRetryCounts.get(gw2.getID());
                        } else {
                            firmwareRetryCounts.put(gw2.getID(), 0);
                        }

                        if (nretries < 5) {
                            if (gw2.getAvailability() != NDGateway.Availability.NOT_AVAILABLE) {
                                AppLog.debugTagged(TAG, "Firmware: [" + gw2.getName() + "] get firmware info" +
                                        ", retry(" + nretries + ").");
                                firmwareRetryCounts.put(gw2.getID(), ++nretries);
                                // The result comes back through onSuccess or onFailure on the
                                // worker handler.
                                gw2.getFirmwareVersion(GatewayManager.this, workerHandler);
                            } else {
                                AppLog.warn(TAG, "Firmware: Skip [" + gw2.getID() + "] get firmware" +
                                        ", because gateway is NOT_AVAILABLE.");
                            }
                        } else {
                            AppLog.debugTagged(TAG, "Firmware: [" + gw2.getName() + "] get firmware info" +
                                    ", retry to Limit(5).");
                        }
                    }
                }
            };

            workerHandler.postDelayed(run, delayMillis);
        } else {
            String str = "Firmware: [%s] has cached firmware info (%s), skip this query.";
            AppLog.debugTagged(TAG, String.format(str, gateway.getName(), gw.getCachedFwVersion().software));
        }
    }

    /**
     * A gateway that is not yet configured first gets its password set, with the given password as
     * both old and new value, and association follows only if that returns true. Any null or false
     * result is reported as an "unknown error" failure. On success the caller's callback runs
     * before association listeners are told.
     */
    private void associateGateway(final GenericNDGateway gw,
                                  final String pin, final String password,
                                  final NDGateway.INDGatewayResultCallback<Void> callback) {

        final IOperationCallback<AssociationXmlParser.Association> associationCallback
                = new IOperationCallback<AssociationXmlParser.Association>() {
            @Override
            public void onResult(AssociationXmlParser.Association association) {
                if (association != null) {
                    callback.onSuccess(gw, null);
                    notifyGatewayAssociated(gw);
                } else {
                    callback.onFailure(gw, new Exception("unknown error"));
                }
            }

            @Override
            public void onError(int error, Exception ex) {
                callback.onFailure(gw, ex);
            }
        };

        if (!gw.isNotYetConfigured()) {
            performAssociation(gw, pin, password, associationCallback);
        } else {
            setGatewayPassword(gw, password, password, new IOperationCallback<Boolean>() {
                @Override
                public void onResult(Boolean result) {
                    if (result != null && result) {
                        performAssociation(gw, pin, password, associationCallback);
                    } else {
                        callback.onFailure(gw, new Exception("unknown error"));
                    }
                }

                @Override
                public void onError(int error, Exception ex) {
                    callback.onFailure(gw, ex);
                }
            });
        }
    }

    /**
     * Sends the gateway's current auth token with a fixed "admin" argument and no handler.
     */
    private void setGatewayPassword(GenericNDGateway gw, String oldPassword, String newPassword,
                                    IOperationCallback<Boolean> callback) {
        OperationSecurity.setPassword(gw, gw.auth, oldPassword, newPassword,
                "admin", callback, null);
    }

    /**
     * The new token is stored in gw.auth before updateGateway and applyAssociation, so both the
     * in-memory entry and the stored record carry it. updateGateway adds the gateway to the list,
     * with listeners and a timeout, if it is not there yet. The caller is told only after both
     * steps.
     */
    private void performAssociation(final GenericNDGateway gw,
                                    final String pin,
                                    final String password,
                                    final IOperationCallback<AssociationXmlParser.Association> callback) {

        OperationSecurity.associate(gw, password, pin, new IOperationCallback<AssociationXmlParser.Association>() {
            @Override
            public void onResult(AssociationXmlParser.Association result) {
                if (result == null) {
                    callback.onResult(null);
                    return;
                }
                gw.auth = result.auth_token;

                updateGateway(gw);

                AssociationManager.initialize(context).applyAssociation(result, gw);

                callback.onResult(result);
            }

            @Override
            public void onError(int error, Exception ex) {
                callback.onError(error, ex);
            }
        }, null);
    }

    /**
     * Add a gateway paired with the given auth token to the list and notify association listeners
     */
    public void addPairedGateway(AuthTokenParser.AuthToken authToken, String uuid, String name) {

        GenericNDGateway gw = new GenericNDGateway();

        gw.device_uid = uuid;
        gw.device_name = name;
        gw.device_type = 11;
        gw.capability_flag = 0L;
        gw.auth = authToken.authToken;

        AssociationXmlParser.Association association = new AssociationXmlParser.Association(authToken.authToken, authToken.role);
        AssociationManager.initialize(context).applyAssociation(association, gw);

        gateways.add(gw);
        gw.addAccessoriesChangeListener(this, workerHandler);

        notifyGatewayAssociated(gw);
    }

    /**
     * Store an association record without auth token for a gateway that is not paired yet
     */
    public void addUnpairedGateway(ServiceAreaListParser.ServiceAreaList.ServiceAreaDevice serviceAreaDevice) {

        GenericNDGateway gw = new GenericNDGateway();

        gw.device_uid = serviceAreaDevice.uuid;
        gw.device_name = serviceAreaDevice.name;
        gw.device_type = 11;
        gw.capability_flag = 0L;
        gw.auth = "";

        AssociationXmlParser.Association association = new AssociationXmlParser.Association("", "");
        AssociationManager.initialize(context).applyAssociation(association, gw);
    }

    /**
     * Returns null for a null gateway, or when no cached cube has its id.
     */
    public List<Accessory> getAccessories(NDGateway gateway) {
        if (gateway != null) {
            return getAccessoriesById(gateway.getID());
        }

        return null;
    }

    /**
     * Ids are matched ignoring case. Null entries in the cached cubes are skipped.
     */
    public List<Accessory> getAccessoriesById(String gwId) {
        List<AssociatedCube> cubes = AssociationManager.initialize(context).getCachedCubes();

        for (AssociatedCube cube : cubes) {
            if (cube != null && cube.uuid.equalsIgnoreCase(gwId)) {
                return cube.getAccessories();
            }
        }

        return null;
    }

    public Accessory findAccessory(String mqttId) {
        return AssociationManager.initialize(context).findAccessoryByUuid(mqttId);
    }

    /**
     * Only pending posts are removed. The tasks stay in the map, so scheduleTimeoutTask reuses
     * them.
     */
    private void cancelTimeoutTasks() {
        if (workerHandler != null && timeoutTasks != null) {
            for (Map.Entry<String, GatewayTimeoutTask> e : timeoutTasks.entrySet()) {
                GatewayTimeoutTask task = e.getValue();

                if (task != null) {
                    workerHandler.removeCallbacks(task);
                }
            }
        }
    }

    /**
     * Needs workerHandler, which exists only after startWorkerThread has run. Each call removes
     * the pending post and posts again, so the timeout counts from the latest update. For example,
     * a remote update at time t fires at t + 120 s unless another update comes first.
     */
    private void scheduleTimeoutTask(String gatewayId, boolean isRemote) {
        if (timeoutTasks == null) {
            timeoutTasks = new HashMap<>(gateways.size());
        }

        GatewayTimeoutTask task = timeoutTasks.get(gatewayId);

        if (task == null) {
            task = new GatewayTimeoutTask(gatewayId);
            timeoutTasks.put(gatewayId, task);
        }

        workerHandler.removeCallbacks(task);

        if (isRemote) {
            workerHandler.postDelayed(task, TIMEOUT_PERIOD_REMOTE);
        } else {
            workerHandler.postDelayed(task, TIMEOUT_PERIOD_LOCAL);
        }
    }

    /**
     * Uses a new main-looper Handler for each post.
     */
    private void postToMainThread(Runnable run) {
        new Handler(Looper.getMainLooper()).post(run);
    }

    /**
     * Only executions for gateways flagged remote are stopped.
     */
    private void stopRemoteExecutions() {
        for (NDGateway gw : gateways) {
            if (((GenericNDGateway) gw).isRemote()) {
                ExecuteManager.getInstance().stopExecute(gw.getID());
            }
        }
    }

    /**
     * At most one event is tracked per call, for the first matching kind. The last branch only
     * logs and sends no event.
     */
    private void trackAccessoryFeatures(NDAccessory accessory) {
        Accessory acc = AssociationManager.initialize(context).findAccessory(accessory);

        if (acc != null) {
            if (acc.isSmartMeter()) {
                AppLog.debugTagged(TAG, "Has_Smart_Meter: " + accessory.getName());
                AnalyticsTracker.getInstance(context).trackEvent("Has_Smart_Meter");
            } else if (acc.isPixiHt()) {
                AppLog.debugTagged(TAG, "Has_Thermo: " + accessory.getName());
                AnalyticsTracker.getInstance(context).trackEvent("Has_Thermo");
            } else if (acc.isPixiG()) {
                AppLog.debugTagged(TAG, "Has_Motion: " + accessory.getName());
                AnalyticsTracker.getInstance(context).trackEvent("Has_Motion");
            } else if (acc.isTwoJcieBl01()) {
                AppLog.debugTagged(TAG, "Has_Omron_Env: " + accessory.getName());
                AnalyticsTracker.getInstance(context).trackEvent("Has_Omron_Env");
            } else if (acc.isTwoJcieBu01()) {
                AppLog.debugTagged(TAG, "Has_Omron_RBT: " + accessory.getName());
                AnalyticsTracker.getInstance(context).trackEvent("Has_Omron_RBT");
            } else if (acc.isBeepHt()) {
                AppLog.debugTagged(TAG, "Has_Beep: " + accessory.getName());
            }

        }
    }

    /**
     * Handles only the connectivity broadcast. The first CONNECTED broadcast after registering,
     * and any later change of network type, run onNetworkLost and then onNetworkAvailable. This
     * forces all gateways to time out so they reconnect over the new network. A repeat broadcast
     * for the same connected type does nothing.
     */
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                NetworkInfo info = connectivityManager.getActiveNetworkInfo();

                if (info != null && info.getState() == NetworkInfo.State.CONNECTED) {
                    if (!networkConnected) {
                        AppLog.info(TAG, "Network " + info.getTypeName() + " connected");
                        networkConnected = true;
                        networkType = info.getType();
                        onNetworkLost();
                        onNetworkAvailable();
                    } else if (networkType != info.getType()) {
                        AppLog.info(TAG, "Network " + info.getTypeName() + " connected");
                        networkType = info.getType();
                        onNetworkLost();
                        onNetworkAvailable();
                    }
                } else {
                    // A lost connection counts only when the broadcast flags no connectivity and a
                    // network was connected before. This avoids repeated onNetworkLost calls while
                    // offline.
                    boolean noConnection = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE);

                    if (noConnection && networkConnected) {
                        AppLog.debugTagged(TAG, "There's no network connectivity");
                        networkConnected = false;
                        onNetworkLost();
                    }
                }
            }
        }
    };
}
