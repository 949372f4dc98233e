/*
 * Watches one gateway for up to 20 seconds until it reports an automatic ZEH schedule, and stops
 * early when the lifecycle owner pauses. start registers for gateway status events on a private
 * worker thread and arms the timeout there. When gateway info shows the schedule enabled, it sends
 * an empty schedule in auto mode; a later schedule update in auto mode with at least one item ends
 * the wait as success. Every outcome reaches the WatchDogCallback on the main thread, and stop
 * tears down the thread, the timer and the registrations.
 */
package com.quavofen.ecogenie.ui.dashboard.fragment.automation.sync;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.lifecycle.LifecycleOwner;

import app.log.AppLog;
import com.quavofen.ecogenie.application.NDLifecycleObserver;
import com.quavofen.ecogenie.ui.dashboard.schedule.status.ScheduleDeviceHelper;
import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.internal.event.zeh.ZEHSchedule;
import com.mirilin.lib.internal.gateway.GenericNDGateway;
import com.mirilin.lib.internal.gateway.nd.MiriLinGateway;

import app.gateway.manager.GatewayManager;

import java.util.concurrent.TimeoutException;

import org.json.JSONException;

public class ZEHScheduleTurnOnWatchDog extends NDLifecycleObserver implements MiriLinGateway.INDExtendedGatewayStatusChangeListener {

    private static final String TAG = "ZEH_TURNON_WATCHDOG";
    private HandlerThread watchDogThread;
    private Handler workerHandler;
    private Handler mainHandler;
    private boolean running = false;
    private WatchDogCallback callback;
    private GenericNDGateway gateway;
    private String gatewayId;
    private Context context;
    private LifecycleOwner lifecycleOwner;

    public ZEHScheduleTurnOnWatchDog(Context context, String id) {
        this.context = context;
        this.gatewayId = id;
        // The gateway is looked up once here, and start and stop both use it, so the ID must name
        // a gateway GatewayManager knows.
        this.gateway = (GenericNDGateway) GatewayManager.getInstance(context).getNDGateway(id);
    }

    @Override
    public void onAvailabilityChanged(NDGateway ndGateway, NDGateway.Availability availability) {
        // nothing.
    }

    @Override
    public void onGatewayInfoUpdated(NDGateway ndGateway) {
        final GenericNDGateway genericNDGateway = (GenericNDGateway) ndGateway;
        final String id = ndGateway.getID();
        // Sends a fresh ZEHSchedule with only auto mode set. Success is only logged, and the
        // watchdog keeps waiting for the schedule update.
        if (genericNDGateway.isZEHScheduleEnabled()) {
            final ZEHSchedule schedule = new ZEHSchedule();
            schedule.setMode(ScheduleDeviceHelper.ScheduleMode.AUTO.getMode());
            genericNDGateway.setZEHSchedule(schedule, new NDGateway.INDGatewayResultCallback<Void>() {
                @Override
                public void onSuccess(NDGateway ndGateway, Void aVoid) {
                    AppLog.debugTagged(TAG, "publish topic [schedule_plan] success.");
                }

                @Override
                public void onFailure(NDGateway ndGateway, final Throwable throwable) {
                    AppLog.debugTagged(TAG, "publish topic [schedule_plan] fail, " + throwable);
                    // stop() also posts its timeout failure, ahead of this one.
                    stop();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onFailure(id, throwable);
                            }
                        }
                    });
                }
            });

        } else {
            stop();
            AppLog.debugTagged(TAG, id + " ZEH schedule is disable.");
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onFailure(gateway.getID(), new IllegalArgumentException(id + " ZEH schedule is disable."));
                    }
                }
            });
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Checked under the same lock as stop, so a pause after a successful finish posts no
        // timeout failure.
        synchronized (this) {
            if (running) {
                stop();
            }
        }
        AppLog.warn(TAG, "lifecycle owner is pause, need interrupt the watchdog");
    }

    @Override
    public void onZEHScheduleUpdated(NDGateway ndGateway, ZEHSchedule schedule) {
        try {
            AppLog.debugTagged(TAG, "onZEHScheduleUpdated(): " + schedule.toJSON().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Updates from another gateway, in manual mode, or with no items are ignored, and the wait
        // goes on.
        if (ndGateway.getID().equals(gateway.getID()) && schedule.getMode().equals(ScheduleDeviceHelper.ScheduleMode.AUTO.getMode()) && schedule.getSchedulerItems().size() > 0) {
            synchronized (this) {
                // running is checked and cleared under this lock, so only one of success and stop
                // can act; stop(true) skips the timeout failure.
                if (!running) {
                    return;
                }
                stop(true);
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onScheduleUpdated(gateway.getID(), schedule);
                    }
                }
            });
        }
    }

    /**
     * A stopped watchdog has a null thread, so the next start gets a fresh one, while mainHandler
     * is kept and reused.
     */
    private void ensureWorkerThread() {
        if (watchDogThread == null) {
            watchDogThread = new HandlerThread("zeh_schedule_turn_on_watchdog:" + this.gatewayId);
            watchDogThread.start();
            workerHandler = new Handler(watchDogThread.getLooper());
            mainHandler = new Handler(context.getMainLooper());
        }
    }

    public void start(final WatchDogCallback cb, LifecycleOwner owner) {
        ensureWorkerThread();
        lifecycleOwner = owner;
        // Observing the lifecycle lets onPause end the wait.
        lifecycleOwner.getLifecycle().addObserver(this);
        running = true;
        callback = cb;
        // Status events arrive on the worker thread, which also runs the timeout, so the two never
        // run at the same time.
        gateway.addStatusChangeListener(this, workerHandler);
        // After 20 000 ms, stop() reports a TimeoutException.
        workerHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stop();
            }
        }, 1000 * 20);
    }

    public boolean isRunning() {
        return this.running;
    }

    public void stop() {
        stop(false);
    }

    /**
     * A second call skips the teardown because watchDogThread is already null, but it still posts
     * a failure when complete is false. Any stop(false), whatever triggered it, reports a
     * TimeoutException.
     */
    public synchronized void stop(boolean complete) {
        if (watchDogThread != null) {
            running = false;
            watchDogThread.quit();
            // Drops the pending timeout so it cannot fire after the stop.
            workerHandler.removeCallbacksAndMessages(null);
            gateway.removeStatusChangeListener(this);
            watchDogThread = null;
        }
        if (lifecycleOwner != null) {
            lifecycleOwner.getLifecycle().removeObserver(this);
            lifecycleOwner = null;

        }
        if (!complete) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onFailure(gateway.getID(), new TimeoutException("turn on zeh schedule was timeout(" + 20 + ")."));
                    }
                }
            });
        }
    }

    public interface WatchDogCallback {
        void onScheduleUpdated(String gatewayId, ZEHSchedule schedule);

        void onFailure(String gatewayId, Throwable throwable);
    }

    @Override
    public void onCameraVideoRecorded(NDGateway ndGateway, long l) {
        // nothing.
    }
}
