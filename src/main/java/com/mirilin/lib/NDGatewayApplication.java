/*
 * Application base class that keeps associated gateways connected while any activity is started.
 * Lifecycle callbacks count started activities: the first start prepares a worker thread, begins
 * service discovery, starts a one-minute watchdog on the main looper and registers this object as
 * status and association listener; when the count returns to zero the same pieces are torn down
 * and ready gateways are disconnected. NOT_CONNECTED reports, from gateways or the watchdog, pass
 * through a per-gateway counter in connectingMap under lock, so repeated reports during a pending
 * connect are skipped. Subclasses supply the app UUID and may override the connect result hooks.
 */
package com.mirilin.lib;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.gateway.NDGatewayManager;
import com.mirilin.lib.utils.LogUtil;

import java.util.HashMap;
import java.util.List;

public abstract class NDGatewayApplication extends Application implements NDGateway.INDGatewayStatusChangeListener, NDGatewayManager.IAssociationChangeListener
{
    private static final String TAG = "NDGatewayApplication";
    /**
     * Set in onCreate only outside the ":cloudclient" process, so getLibContext returns null in
     * that process and before onCreate runs.
     */
    private static Context context;
    /**
     * Main-looper handler used only by the watchdog, so stopConnectionWatchdog clearing everything
     * on it affects nothing else.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Number of activities started and not yet stopped; discovery and the watchdog run while it is
     * above zero.
     */
    private int referenceCount;

    /**
     * Gateway ID to the number of NOT_CONNECTED reports seen since the last connect attempt; an
     * entry exists only while a connect is pending, and every access holds lock.
     */
    private HashMap<String, Integer> connectingMap = new HashMap<>();
    private final int RETRY_COUNT = 5;
    private final Object lock = new Object();
    /**
     * Thread and handler are created together in prepareWorker and cleared together in stopWorker;
     * worker is the Handler passed when gateway status listeners are registered on activity start.
     */
    private HandlerThread workThread;
    private Handler worker;

    public static Context getLibContext()
    {
        return context;
    }

    public abstract String getAppUUID();

    private void startConnectionWatchdog()
    {
        // Clearing any earlier watchdog first keeps repeated starts from leaving two chains
        // running; the runnable reposts itself after each pass, so it fires every 60000 ms until
        // removed.
        stopConnectionWatchdog();
        final Runnable watchdog = new Runnable()
        {
            @Override
            public void run()
            {
                NDContext ndContext = NDContext.getNDContext(getApplicationContext());
                for (NDGateway gateway : ndContext.getGatewayManager().getAssociatedNDGatewayList())
                {
                    // Feeding NOT_CONNECTED gateways back into onAvailabilityChanged lets the
                    // retry counter decide whether to connect again, even when no status change
                    // arrives.
                    if (gateway.getAvailability() == NDGateway.Availability.NOT_CONNECTED)
                    {
                        LogUtil.LOGD(TAG, "watchdog invoke");
                        onAvailabilityChanged(gateway, NDGateway.Availability.NOT_CONNECTED);
                    }
                    else
                    {
                        LogUtil.LOGD(TAG, "watchdog pass: " + gateway.getName());
                    }
                }

                mHandler.postDelayed(this, 60000);
            }
        };
        mHandler.postDelayed(watchdog, 60000);
    }

    private void stopConnectionWatchdog()
    {
        // A null token removes all pending callbacks and messages on mHandler, which here means
        // the watchdog runnable.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Finds this process's name by matching its pid in the running process list; returns null when
     * the list is null or has no matching entry.
     */
    public String getProcessName(Context context)
    {
        int pid = android.os.Process.myPid();
        ActivityManager manager = (ActivityManager) context.getSystemService(
                Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = manager.getRunningAppProcesses();
        if(runningAppProcesses != null) {
            for(ActivityManager.RunningAppProcessInfo processInfo : runningAppProcesses) {
                if (processInfo.pid == pid) {
                    return processInfo.processName;
                }
            }
        }
        return null;
    }

    @Override
    public void onAvailabilityChanged(final NDGateway gateway, NDGateway.Availability availability)
    {
        switch (availability)
        {
            case READY_TO_USE:
                LogUtil.LOGD(TAG, "NDGateway [" + gateway.getName() + "]: ready to use");
                break;
            case NOT_AVAILABLE:
                LogUtil.LOGD(TAG, "Gateway :" + gateway.getName() + " not available");
                break;
            case NOT_CONNECTED:
                // Trace for one gateway: the first report finds no entry, stores 1 and connects;
                // while that connect reports nothing, later reports raise the count to 2, 3 and 4
                // and return early; the one reaching 5 is not below RETRY_COUNT, so the entry is
                // reset to 1 and connect runs again. With only the watchdog reporting, that is
                // about four minutes after the first attempt.
                synchronized (lock)
                {
                    if (connectingMap.get(gateway.getID()) != null)
                    {
                        int count = connectingMap.get(gateway.getID()) + 1;
                        LogUtil.LOGD(TAG, "NDGateway [" + gateway.getName() + "] is connecting: " + count);
                        connectingMap.put(gateway.getID(), count);
                        if (count < RETRY_COUNT)
                        {
                            LogUtil.LOGD(TAG, "connecting pass");
                            return;
                        }
                    }
                    connectingMap.put(gateway.getID(), 1);
                }
                LogUtil.LOGD(TAG, "NDGateway [" + gateway.getName() + "] do connect");
                // Runs outside the lock; both callbacks remove the entry, so the next
                // NOT_CONNECTED report after any outcome connects at once.
                gateway.connect(NDContext.getNDContext(this), getAppUUID(), new NDGateway.INDGatewayResultCallback<Void>()
                {
                    @Override
                    public void onSuccess(NDGateway gateway, Void result)
                    {
                        LogUtil.LOGD(TAG, "NDGateway [" + gateway.getName() + "] connect success.");
                        synchronized (lock)
                        {
                            connectingMap.remove(gateway.getID());
                        }
                        onGatewayConnectSuccess(gateway);
                    }

                    @Override
                    public void onFailure(NDGateway gateway, Throwable e)
                    {
                        LogUtil.LOGE(TAG, "NDGateway [" + gateway.getName() + "] connect failure: " + e);
                        synchronized (lock)
                        {
                            connectingMap.remove(gateway.getID());
                        }
                        // An UnauthorizedException only gets an extra log line; it still reaches
                        // onGatewayConnectFail like any other failure.
                        if (e instanceof NDGateway.UnauthorizedException)
                        {
                            LogUtil.LOGE(TAG, "NDGateway [" + gateway.getName() + "] has been reset");
                        }
                        onGatewayConnectFail(gateway, e);
                    }
                });
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        String processName = getProcessName(this);


        // In the ":cloudclient" process onCreate stops right after super, so no context, discovery
        // or lifecycle callbacks are set up there.
        if (processName != null && processName.equals(getApplicationInfo().packageName + ":cloudclient"))
        {
            LogUtil.LOGI(TAG, "process: "+ processName + ", invoked");
            return;
        }

        context = getApplicationContext();

        final NDContext ndContext = NDContext.getNDContext(context);
        final NDGatewayManager gatewayManager = ndContext.getGatewayManager();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks()
        {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState)
            {

            }

            @Override
            public void onActivityStarted(Activity activity)
            {
                // The worker must exist before the listener registration below, since each
                // gateway's status listener is bound to it.
                prepareWorker();
                // Only a start that finds discovery off does the setup; every start, including
                // that one, raises referenceCount.
                if (!gatewayManager.isServiceDiscoveryStarted())
                {
                    gatewayManager.startServiceDiscovery();
                    startConnectionWatchdog();

                    for (NDGateway gateway : gatewayManager.getAssociatedNDGatewayList()) {
                        gateway.addStatusChangeListener(NDGatewayApplication.this, worker);
                    }
                    gatewayManager.addAssociationChangeListener(NDGatewayApplication.this);
                }

                referenceCount++;
            }

            @Override
            public void onActivityResumed(Activity activity)
            {

            }

            @Override
            public void onActivityPaused(Activity activity)
            {

            }

            @Override
            public void onActivityStopped(Activity activity)
            {
                referenceCount--;
                // Teardown runs once the last started activity stops; listeners are removed before
                // disconnecting, and the worker is stopped last, after nothing is registered on
                // it.
                if (referenceCount == 0 && gatewayManager.isServiceDiscoveryStarted())
                {
                    stopConnectionWatchdog();
                    for (NDGateway gateway : gatewayManager.getAssociatedNDGatewayList())
                    {
                        gateway.removeStatusChangeListener(NDGatewayApplication.this);
                        // Only gateways in READY_TO_USE are disconnected; others are left as they
                        // are.
                        if (gateway.getAvailability() == NDGateway.Availability.READY_TO_USE)
                            gateway.disconnect(ndContext, null);
                    }
                    gatewayManager.removeAssociationChangeListener(NDGatewayApplication.this);
                    gatewayManager.stopServiceDiscovery();
                    stopWorker();
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState)
            {

            }

            @Override
            public void onActivityDestroyed(Activity activity)
            {

            }
        });
    }

    /**
     * Hook called from the connect callback after the gateway's entry is removed; it does nothing
     * unless overridden.
     */
    public void onGatewayConnectSuccess(final NDGateway gateway)
    {

    }

    /**
     * Hook called with the error on connect failure, after the entry is removed; it does nothing
     * unless overridden.
     */
    public void onGatewayConnectFail(final NDGateway gateway, final Throwable e)
    {

    }

    @Override
    public void onGatewayInfoUpdated(NDGateway gateway) {

    }

    @Override
    public void onGatewayAssociated(NDGateway gateway) {
        LogUtil.LOGD(TAG, "associated a new Gateway: " + gateway.getName());
        // Registered without a Handler, unlike the worker-bound registration made on activity
        // start.
        gateway.addStatusChangeListener(this);
    }

    @Override
    public void onGatewayRemoved(NDGateway gateway) {
        LogUtil.LOGD(TAG, "remove a Gateway: " + gateway.getName());
        // Same rule as teardown: only a READY_TO_USE gateway is disconnected.
        gateway.removeStatusChangeListener(this);
        if (gateway.getAvailability() == NDGateway.Availability.READY_TO_USE)
            gateway.disconnect(NDContext.getNDContext(this), null);
    }

    @Override
    public void onTerminate() {
        // Stops discovery and the watchdog without changing referenceCount, removing listeners or
        // stopping the worker.
        NDContext ndContext = NDContext.getNDContext(getApplicationContext());
        ndContext.getGatewayManager().stopServiceDiscovery();
        stopConnectionWatchdog();
        super.onTerminate();
    }

    public void prepareWorker() {
        // A second call while the thread exists does nothing, so repeated activity starts share
        // one worker.
        if (workThread == null) {
            workThread = new HandlerThread("NDGatewayApplication_Worker");
            workThread.start();
            worker = new Handler(workThread.getLooper());
        }
    }

    public void stopWorker() {
        if (workThread != null) {
            // quitSafely lets messages already due finish before the looper ends; nulling both
            // fields lets prepareWorker build a fresh pair later.
            workThread.quitSafely();
            workThread = null;
            worker = null;
        }
    }
}
