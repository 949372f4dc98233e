/*
 * Tracks one gateway's ZEH schedule for the UI. After initInstance and start, gateway callbacks
 * arrive on a worker thread; they update the accessory entry list and a per-accessory map of
 * AccessorySchedule objects, and are then forwarded to a single ManagerCallback posted on the main
 * thread. entries is guarded by entriesLock and the schedule state by scheduleLock. Changes flow
 * back through syncSchedulesToGateway or setAccessoryStandby, which rewrite items in the last
 * received schedule, switch it to manual mode and send it to the gateway. release or
 * destroyInstance unregisters the listeners and stops the worker.
 */
package com.quavofen.ecogenie.ui.dashboard.fragment.automation.sync;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import app.gateway.manager.GatewayManager;
import app.log.AppLog;
import com.quavofen.ecogenie.ui.dashboard.schedule.model.ScheduleEntry;
import com.quavofen.ecogenie.ui.dashboard.schedule.status.ScheduleDeviceHelper;
import com.mirilin.lib.accessory.device.NDAccessory;
import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.internal.event.zeh.ZEHSchedule;
import com.mirilin.lib.internal.event.zeh.ZEHScheduleItem;
import com.mirilin.lib.internal.gateway.GenericNDGateway;
import com.mirilin.lib.internal.gateway.nd.MiriLinGateway;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Deprecated
public class ZEHScheduleManager implements MiriLinGateway.INDExtendedGatewayStatusChangeListener, NDGateway.IAccessoriesChangeListener {

    /**
     * The single shared instance: initInstance must run before getInstance, which throws
     * otherwise.
     */
    private static ZEHScheduleManager instance;
    private static String TAG = "ZEHScheduleAgent";
    private HandlerThread workerThread;
    private Handler workerHandler;
    private Handler mainHandler;
    private GenericNDGateway gateway;
    /**
     * Keyed by accessory ID and guarded by scheduleLock.
     */
    private Map<String, AccessorySchedule> accessorySchedules = new HashMap<>(0);

    /**
     * Assigned only in onZEHScheduleUpdated, so it stays null until the gateway reports a
     * schedule.
     */
    private ZEHSchedule currentSchedule;
    private boolean scheduleEnabled;
    private String gatewayId;

    private List<ScheduleEntry> entries = new ArrayList<>(0);
    private final Object entriesLock = new Object();
    private final Object scheduleLock = new Object();
    private ZEHScheduleManager(String id) {
        currentSchedule = null;
        callback = null;
        scheduleEnabled = false;
        this.gatewayId = id;
    }

    /**
     * callback is checked again inside the runnable because clearCallback or release may null it
     * after posting. The live entries list is passed, and entriesLock is held during delivery, so
     * worker-thread updates wait until the callback returns.
     */
    private void notifyEntriesChanged() {
        if (callback != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        synchronized (entriesLock) {
                            callback.onEntriesChanged(entries);
                        }
                    }
                }
            });
        }
    }

    private void notifyEnabledChanged() {
        if (callback != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onEnabledChanged(scheduleEnabled);
                    }
                }
            });
        }
    }

    /**
     * scheduleLock is held while the callback reads the schedule, so a concurrent update from the
     * worker waits for it.
     */
    private void notifyScheduleChanged() {
        if (callback != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        synchronized (scheduleLock) {
                            callback.onScheduleUpdated(currentSchedule);
                        }
                    }
                }
            });
        }
    }

    // IAccessoriesChangeListener
    @Override
    public void onAccessoryPaired(NDGateway ndGateway, NDAccessory ndAccessory) {
        // An accessory already present by key is ignored, so repeated pair events add no
        // duplicates.
        synchronized (entriesLock) {
            for (ScheduleEntry item : entries) {
                if (item.key.equals(ndAccessory.getID())) {
                    return;
                }
            }
            entries.add(new ScheduleEntry(ndAccessory.getID(), ndAccessory.getName()));
            notifyEntriesChanged();
        }
    }

    @Override
    public void onAccessoryRemoved(NDGateway ndGateway, NDAccessory ndAccessory) {
        synchronized (entriesLock) {
            for (ScheduleEntry item : entries) {
                if (item.key.equals(ndAccessory.getID())) {
                    entries.remove(item);
                    notifyEntriesChanged();
                    // Leaving the loop right after the removal keeps the for-each from going on
                    // over a modified list, which would throw ConcurrentModificationException.
                    break;
                }
            }
        }
    }

    @Override
    public void onAvailabilityChanged(NDGateway ndGateway, final NDGateway.Availability availability) {
        if (callback != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onAvailabilityChanged(availability);
                    }
                }
            });
        }
    }

    @Override
    public void onInitAccessoryList(NDGateway ndGateway, List<NDAccessory> list) {
        // Holds entriesLock and then scheduleLock, because it reads currentSchedule while
        // rewriting entries; currentSchedule must already be set.
        synchronized (entriesLock) {
            synchronized (scheduleLock) {
                for (NDAccessory accessory : list) {
                    boolean found = false;
                    for (ScheduleEntry item : entries) {
                        if (item.key.equals(accessory.getID())) {
                            found = true;
                            break;
                        }
                    }

                    // A newly listed accessory becomes an entry only if the current schedule has
                    // an item for its ID.
                    if (!found) {
                        for (ZEHScheduleItem item : currentSchedule.getSchedulerItems()) {
                            if (item.getAccessoryId().equals(accessory.getID())) {
                                entries.add(new ScheduleEntry(accessory.getID(), accessory.getName()));
                            }
                        }
                    }
                }
                // Entries whose accessory is no longer in the gateway's list are collected first
                // and removed after the loop, so the list is not changed while it is iterated.
                List<ScheduleEntry> removeItems = new ArrayList<>(0);
                for (ScheduleEntry item : entries) {
                    boolean found = false;
                    for (NDAccessory accessory : list) {
                        if (item.key.equals(accessory.getID())) {
                            found = true;
                        }
                    }

                    if (!found) {
                        removeItems.add(item);
                    }
                }

                if (!removeItems.isEmpty()) {
                    entries.removeAll(removeItems);
                }
                // The callback is told even when nothing changed.
                notifyEntriesChanged();
            }
        }
    }

    // INDExtendedGatewayStatusChangeListener
    @Override
    public void onGatewayInfoUpdated(NDGateway ndGateway) {
        boolean enabled = ((GenericNDGateway) ndGateway).isZEHScheduleEnabled();
        // Only a change is forwarded. The flag starts false, so a first report of enabled notifies
        // and a first report of disabled does not.
        if (this.scheduleEnabled != enabled) {
            this.scheduleEnabled = enabled;
            notifyEnabledChanged();
        }
    }

    @Override
    public void onZEHScheduleUpdated(NDGateway ndGateway, ZEHSchedule schedule) {
        synchronized (scheduleLock) {
            currentSchedule = schedule;
            List<ZEHScheduleItem> scheduleItems = schedule.getSchedulerItems();
            for (ZEHScheduleItem item : scheduleItems) {
                String accessoryID = item.getAccessoryId();
                AppLog.info(TAG, "parseAccessoryId: " + accessoryID);
                AccessorySchedule newSchedule = new AccessorySchedule(item);
                // An unchanged schedule keeps the existing object, so its listeners stay attached.
                // A changed one tells the old object's listeners first and then replaces it with
                // the new object.
                if (accessorySchedules.containsKey(accessoryID)) {
                    AppLog.debugTagged(TAG, "scheduleMap has device schedule");
                    AccessorySchedule oldSchedule = accessorySchedules.get(accessoryID);
                    if (!oldSchedule.isSameSchedule(newSchedule)) {
                        // notifyListeners only posts to the main thread, so by the time the
                        // listeners run, the map already holds the new object and they can fetch
                        // it with getSchedule.
                        oldSchedule.notifyListeners();
                        accessorySchedules.remove(accessoryID);
                        accessorySchedules.put(accessoryID, newSchedule);
                    }
                } else {
                    AppLog.debugTagged(TAG, "scheduleMap not have device schedule");
                    accessorySchedules.put(accessoryID, newSchedule);
                }
            }
            // Posted for every update, whether or not any accessory changed.
            notifyScheduleChanged();


        }
    }

    @Override
    public void onCameraVideoRecorded(NDGateway ndGateway, long l) {
        // do nothing.
    }

    public static void initInstance(String gatewayId) {
        instance = new ZEHScheduleManager(gatewayId);
    }

    public static void destroyInstance() {
        if (instance != null) {
            instance.release();
            instance = null;
        }
    }

    /**
     * Creates nothing itself, because only initInstance supplies the gateway ID.
     */
    public static ZEHScheduleManager getInstance() throws IllegalArgumentException {
        if (instance == null) {
            throw new IllegalArgumentException("need call initInstance before");
        }
        return instance;
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    public interface ManagerCallback {
        void onAvailabilityChanged(NDGateway.Availability availability);
        void onScheduleUpdated(ZEHSchedule schedule);
        void onError(Throwable t);
        void onEntriesChanged(List<ScheduleEntry> entries);
        void onEnabledChanged(boolean enabled);
    }

    private ManagerCallback callback;
    /**
     * The first call creates the handlers and registers for gateway events on the worker. If the
     * gateway ID is unknown, it undoes this and reports the error to cb directly on the calling
     * thread. A later call only swaps in cb and reports the current availability synchronously.
     * Either successful path then posts the enabled state, plus entries and schedule when any
     * entry exists.
     */
    public void start(Context context, ManagerCallback cb) {
        this.callback = cb;
        if (workerThread == null) {
            mainHandler = new Handler(Looper.getMainLooper());
            workerThread = new HandlerThread("zeh_schedule_notifier_worker");
            workerThread.start();
            workerHandler = new Handler(workerThread.getLooper());
            gateway = (GenericNDGateway)GatewayManager.getInstance(context).getNDGateway(gatewayId);
            if (gateway != null) {
                gateway.addStatusChangeListener(this, workerHandler);
                gateway.addAccessoriesChangeListener(this, workerHandler);
            } else {
                workerThread.quit();
                workerThread = null;
                workerHandler = null;
                cb.onError(new IllegalArgumentException("[" + gatewayId + "] can't find NDGateway Instance."));
                return;
            }
        } else {
            cb.onAvailabilityChanged(gateway.getAvailability());
        }

        notifyEnabledChanged();
        if (entries.size() > 0) {
            notifyEntriesChanged();
            notifyScheduleChanged();
        }

    }

    /**
     * Each tracked accessory's item in currentSchedule is replaced by its re-encoded hourly
     * states. The whole schedule is then sent once in manual mode, so currentSchedule must already
     * be set.
     */
    public void syncSchedulesToGateway() {
        synchronized (scheduleLock) {
            for (AccessorySchedule schedule : accessorySchedules.values()) {
                currentSchedule.removeZEHScheduleItem(schedule.accessoryId);
                currentSchedule.putZEHScheduleItem(schedule.toZEHScheduleItem());
            }

            currentSchedule.setMode(ScheduleDeviceHelper.ScheduleMode.MANUAL.getMode());
            publishSchedule(currentSchedule);
        }
    }

    public void clearCallback() {
        this.callback = null;
    }

    /**
     * Unknown IDs are ignored. Filling all 24 hours with the standby code encodes to a single
     * 00:00–23:59 command, which is sent in manual mode with the rest of the schedule.
     */
    public void setAccessoryStandby(String accessoryId) {
        synchronized (scheduleLock) {
            if (accessorySchedules.containsKey(accessoryId)) {
                AccessorySchedule schedule = accessorySchedules.get(accessoryId);
                schedule.fillStates(0, 24, ScheduleDeviceHelper.getStandbyCode(schedule.model));
                currentSchedule.setMode(ScheduleDeviceHelper.ScheduleMode.MANUAL.getMode());
                currentSchedule.removeZEHScheduleItem(schedule.accessoryId);
                currentSchedule.putZEHScheduleItem(schedule.toZEHScheduleItem());
                publishSchedule(currentSchedule);
            }
        }
    }

    /**
     * Does nothing if start never succeeded. The callback is cleared first, so runnables already
     * posted to the main thread skip delivery.
     */
    public void release() {
        if (workerThread != null) {
            clearCallback();
            if (gateway != null) {
                gateway.removeStatusChangeListener(this);
                gateway.removeAccessoriesChangeListener(this);
            }
            workerThread.quit();
            workerThread = null;
            workerHandler = null;
            mainHandler = null;
        }
    }

    /**
     * Sets the schedule's hash code to an empty string before sending. The outcome is only logged,
     * and a null schedule is logged and not sent.
     */
    private void publishSchedule(ZEHSchedule schedule) {
        if (schedule != null) {
            schedule.setHashCode("");
            gateway.setZEHSchedule(schedule, new NDGateway.INDGatewayResultCallback<Void>() {
                @Override
                public void onSuccess(NDGateway ndGateway, Void aVoid) {
                    AppLog.debugTagged(TAG, "[" + gatewayId + "] publish zeh schedule success");
                }

                @Override
                public void onFailure(NDGateway ndGateway, Throwable throwable) {
                    AppLog.errorTagged(TAG, "[" + gatewayId + "] publish zeh schedule fail: " + throwable);
                }
            });
        } else {
            AppLog.debugTagged(TAG, "[" + gatewayId + "] schedule format error can't publish zeh schedule");
        }
    }

    /**
     * Returns the shared object, not a copy, so callers see later fillStates edits, and the object
     * may be replaced on the next differing update. Returns null when the accessory has no
     * schedule.
     */
    public AccessorySchedule getSchedule(String accessoryId) {
        AppLog.warn(TAG, "Try to Find [" + accessoryId + "] schedule.");
        synchronized (scheduleLock) {
            if (accessorySchedules.containsKey(accessoryId)) {
                return accessorySchedules.get(accessoryId);
            } else {
                return null;
            }
        }
    }
}
