/*
 * Keeps the gateway service bindings in step with device changes. It listens for gateway
 * association, gateway info and accessory events. When a gateway or accessory is renamed, or
 * accessories are paired or removed, it downloads the schema and sends modify requests to each
 * service built from it for that gateway; removing a gateway sends removal requests instead. One
 * process-wide instance owns a handler thread passed with every listener registration, a
 * DeviceInfoCache of last-seen names, and the list of watched accessories. start creates that
 * handler before listening begins, and applySchema tears down and rebuilds all listening around
 * each new schema.
 */
package com.fenriren.ui.setup.data;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Pair;

import app.account.session.UserAccountManager;
import app.api.ApiCallback;
import app.api.HemsApi;
import app.gateway.manager.GatewayManager;
import app.log.AppLog;
import com.quavofen.ecogenie.cloudapi.data.FenrirenSchema;
import com.mirilin.lib.accessory.device.NDAccessory;
import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.gateway.NDGatewayManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SetupManager implements NDGatewayManager.IAssociationChangeListener,
        NDGateway.INDGatewayStatusChangeListener,
        NDGateway.IAccessoriesChangeListener,
        NDAccessory.IStatusChangeListener {

    /**
     * Created lazily by getInstance and never cleared.
     */
    private static SetupManager instance;

    private final Context context;
    /**
     * Null until startListening loads it for a non-demo user or applySchema sets it, and cleared
     * by stopListening; findSchemaEntry treats null as having no bindings.
     */
    private FenrirenSchema schema;

    /**
     * Created in start and passed with every gateway and accessory listener registration.
     */
    private Handler callbackHandler;
    private HandlerThread callbackThread;

    private DeviceInfoCache deviceCache;

    /**
     * Accessories this manager registered on, so that stopListening can unregister them; iterating
     * over the list synchronizes on it, as synchronizedList requires.
     */
    private final List<NDAccessory> watchedAccessories = Collections.synchronizedList(new ArrayList<NDAccessory>());

    private SetupManager(Context ctx) {
        context = ctx.getApplicationContext();
    }

    /**
     * Starts each time with a fresh cache. Gateways enter it only through onGatewayInfoUpdated;
     * until then their accessory events are logged as abnormal and skipped. For "demo_user" no
     * gateways are registered and no schema is loaded.
     */
    private void startListening() {
        AppLog.debugTagged("FenrirenSetupManager", "startListener()");

        deviceCache = new DeviceInfoCache();

        String userId = UserAccountManager.getInstance(context).getUserId();

        if (!"demo_user".equals(userId)) {
            List<NDGateway> gwList = GatewayManager.getInstance(context).getAssociatedNDGatewayList();
            schema = CustomerServiceStore.loadSchema(context);
            for (NDGateway g : gwList) {
                registerGateway(g);
            }
        }
    }

    /**
     * Unregisters from the currently associated gateways and every watched accessory, then empties
     * the cache and drops the schema.
     */
    private void stopListening() {
        AppLog.debugTagged("FenrirenSetupManager", "stopListener()");
        List<NDGateway> ndGateways = GatewayManager.getInstance(context).getAssociatedNDGatewayList();
        if (ndGateways != null) {
            for (NDGateway g : ndGateways) {
                g.removeStatusChangeListener(this);
                g.removeAccessoriesChangeListener(this);
            }
        }

        synchronized (watchedAccessories) {
            for (NDAccessory acc : watchedAccessories) {
                acc.removeStatusChangeListener(this);
            }
            watchedAccessories.clear();
        }

        deviceCache.clearAll();
        schema = null;
    }

    /**
     * Uploads only when an earlier upload was flagged and the stored schema is not empty. The flag
     * is cleared right away, and because the failure callback arrives later, a failed upload sets
     * it again after this clear.
     */
    public void uploadIfPending() {
        if (CustomerServiceStore.shouldUploadSchema(context)) {
            if (!CustomerServiceStore.isSchemaEmpty(context)) {
                uploadSchema();
            }
        }
        CustomerServiceStore.setNeedToUploadSchema(context, false);
    }

    /**
     * Rebuilds the cache, schema and listeners for the account now signed in.
     */
    public void switchUser() {
        AppLog.debugTagged("FenrirenSetupManager", "switchUser():" + UserAccountManager.getInstance(context).getUserId());

        stopListening();
        startListening();
    }

    @Override
    public void onAccessoryDestroy(NDAccessory accessory) {
        AppLog.debugTagged("FenrirenSetupManager", "onAccessoryDestroy(): " + accessory.getName());
    }

    /**
     * Sends a modify only when the cache reports a real rename; the first sighting of an accessory
     * only caches its name.
     */
    @Override
    public void onAccessoryInfoUpdated(NDAccessory accessory) {
        if (deviceCache.hasGateway(accessory.getHostID())) {
            if (deviceCache.updateAccessory(accessory)) {
                AppLog.debugTagged("FenrirenSetupManager", "onAccessoryInfoUpdated(): " +
                        "update to " + accessory.getName());

                NDGateway ndGateway = GatewayManager.getInstance(context).getNDGateway(accessory.getHostID());
                if (null != ndGateway) {
                    notifySettingChanged(ndGateway.getID(), ndGateway.getName(), ndGateway.isCameraConnected());
                }
            } else {
                AppLog.debugTagged("FenrirenSetupManager", "onAccessoryInfoUpdated(): " +
                        "Cache accessory: " + accessory.getName());
            }
        } else {
            AppLog.debugTagged("FenrirenSetupManager", "onAccessoryInfoUpdated(): " +
                    "Abnormal situation, gateway info is not ready." + accessory.getName());
        }
    }

    /**
     * A newly paired accessory may not have its info yet, so a one-shot watcher defers the work
     * until its first info update. Only then is the accessory cached, watched for later renames
     * and announced with a modify.
     */
    @Override
    public void onAccessoryPaired(final NDGateway ndGateway, final NDAccessory ndAccessory) {
        new AccessoryInfoWatcher(ndGateway, ndAccessory, new AccessoryInfoWatcher.AccessoryReadyListener() {
            @Override
            public void onAccessoryReady(NDGateway g, NDAccessory acc) {
                AppLog.debug("bindServiceOnAccessoryReady(): onWatched(): " + acc.getName());

                if (deviceCache.hasGateway(g.getID())) {
                    AppLog.debugTagged("FenrirenSetupManager",
                            "onAccessoryPaired(): " + g.getName() + "/" + acc.getName());
                    deviceCache.updateAccessory(acc);
                    acc.addStatusChangeListener(SetupManager.this, callbackHandler);
                    watchedAccessories.add(acc);

                    notifySettingChanged(g.getID(), g.getName(), g.isCameraConnected());

                } else {
                    AppLog.warn("FenrirenSetupManager",
                            "onAccessoryPaired(): Abnormal situation, gateway info is not ready. " +
                                    g.getName() + "/" + acc.getName());
                }

            }
        });
    }

    /**
     * The accessory is unregistered before the cache check, so it stops reporting even when its
     * gateway is not cached.
     */
    @Override
    public void onAccessoryRemoved(NDGateway ndGateway, NDAccessory ndAccessory) {
        ndAccessory.removeStatusChangeListener(this);
        if (deviceCache.hasGateway(ndGateway.getID())) {
            AppLog.debugTagged("FenrirenSetupManager",
                    "onAccessoryRemoved(): " + ndGateway.getName() + "/" + ndAccessory.getName());
            deviceCache.removeAccessory(ndAccessory);

            notifySettingChanged(ndGateway.getID(), ndGateway.getName(), ndGateway.isCameraConnected());

        } else {
            AppLog.warn("FenrirenSetupManager",
                    "onAccessoryRemoved(): Abnormal situation, gateway info is not ready. " +
                            ndGateway.getName() + "/" + ndAccessory.getName());
        }

    }

    @Override
    public void onAvailabilityChanged(NDGateway ndGateway, NDGateway.Availability availability) {
    }

    /**
     * A newly associated gateway is only registered here; its cache entry appears with its first
     * info update.
     */
    @Override
    public void onGatewayAssociated(NDGateway ndGateway) {
        registerGateway(ndGateway);
    }

    /**
     * The first update for a gateway only creates its cache entry and returns false, so only a
     * later rename sends a modify.
     */
    @Override
    public void onGatewayInfoUpdated(NDGateway ndGateway) {
        AppLog.debugTagged("FenrirenSetupManager", "onGatewayInfoUpdated(): " + ndGateway.getName());

        if (deviceCache.updateGateway(ndGateway)) {
            AppLog.debugTagged("FenrirenSetupManager", "Gateway name changed: " + ndGateway.getName());

            notifySettingChanged(ndGateway.getID(), ndGateway.getName(), ndGateway.isCameraConnected());
        } else {
            AppLog.debugTagged("FenrirenSetupManager", "onGatewayInfoUpdated(): " +
                    "Cache device: " + ndGateway.getName());
        }
    }

    /**
     * The removal notice starts before unregistering; the cache entry is removed later, inside the
     * schema download callback.
     */
    @Override
    public void onGatewayRemoved(NDGateway ndGateway) {
        String gatewayId = ndGateway.getID();

        AppLog.debugTagged("FenrirenSetupManager", "onGatewayRemoved(): " + ndGateway.getName());
        notifyGatewayRemoved(ndGateway.getID(), ndGateway.getName());

        ndGateway.removeStatusChangeListener(this);
        ndGateway.removeAccessoriesChangeListener(this);
    }

    /**
     * Watches each existing accessory but caches no names; each name is cached on that accessory's
     * first info update, which reports no change.
     */
    @Override
    public void onInitAccessoryList(NDGateway ndGateway, List<NDAccessory> list) {
        if (deviceCache.hasGateway(ndGateway.getID())) {
            for (NDAccessory acc : list) {
                AppLog.debugTagged("FenrirenSetupManager", "onInitAccessoryList(): " +
                        ndGateway.getName() + ", addStatusChangeListener(): " + acc.getName());
                acc.addStatusChangeListener(this, callbackHandler);
                watchedAccessories.add(acc);
            }
        } else {
            AppLog.warn("FenrirenSetupManager", "onAccessoryPaired(): " +
                    "Abnormal situation, gateway info is not ready. " + ndGateway.getName() +
                    "/" + ndGateway.getName());
        }
    }

    /**
     * The handler must exist before startListening registers gateways with it; each call creates a
     * new thread.
     */
    public synchronized void start() {
        callbackThread = new HandlerThread("sdk_callback_thread", Process.THREAD_PRIORITY_FOREGROUND);
        callbackThread.start();
        callbackHandler = new Handler(callbackThread.getLooper());

        GatewayManager.getInstance(context).addAssociationChangeListener(this);
        startListening();
    }

    /**
     * Quitting the thread's looper ends delivery through callbackHandler; the listeners are then
     * removed.
     */
    public synchronized void stop() {
        if (callbackThread != null) {
            callbackThread.quit();
        }
        GatewayManager.getInstance(context).removeAssociationChangeListener(this);

        stopListening();
    }

    /**
     * Sends the in-memory schema; on failure it flags the upload so uploadIfPending can retry.
     */
    public void uploadSchema() {
        HemsApi.updateSchema(context, schema, new HemsApi.ApiCallback<Void>() {
            @Override
            public void onSuccess(Void v) {
                AppLog.debug("Upload fenriren schema success");
            }

            @Override
            public void onFailure(Throwable e, int statusCode) {
                AppLog.error("Upload fenriren schema failed");
                CustomerServiceStore.setNeedToUploadSchema(context, true);
            }
        });
    }

    /**
     * Synchronized on the class, so concurrent first calls create only one instance; the context
     * is used only on that first call.
     */
    public static synchronized SetupManager getInstance(Context c) {
        if (instance == null) {
            instance = new SetupManager(c);
        }
        return instance;
    }

    /**
     * Only "line_fenriren" services are stored, and any other type is ignored. The config and user
     * binding are saved locally using the loaded schema, and then the gateway is watched.
     */
    public void linkSetupInfo(SetupService service, NDGateway ndGateway) {
        if ("line_fenriren".equals(service.getServiceType())) {

            String gwID = ndGateway.getID();

            AppLog.info("FenrirenSetupManager", "add service: " + service.getServiceType()
                    + ": " + gwID);

            // The cast holds for FenrirenSetupInfo, the only shown type that reports
            // "line_fenriren".
            CustomerServiceStore.updateServiceConfig(context, schema, gwID, ((FenrirenSetupInfo) service).toMap());
            CustomerServiceStore.addServiceToUser(context, schema, gwID, service.getServiceType());
            CustomerServiceStore.saveSchema(context, schema);

            // Registers with callbackHandler as registerGateway does, so start must already have
            // run.
            ndGateway.addStatusChangeListener(this, callbackHandler);
            ndGateway.addAccessoriesChangeListener(this, callbackHandler);
        }
    }

    /**
     * Runs one buildServices pass per "line_fenriren" entry bound to the gateway, so a duplicate
     * entry yields duplicate services. A null schema gives an empty list.
     */
    private List<SetupService> collectServices(FenrirenSchema schema, String cubeUuid) {
        List<SetupService> ret = new ArrayList<>();
        // findSchemaEntry reads the schema field, while buildServices uses the parameter; callers
        // here pass that same field.
        FenrirenSchema.BoundService schemaEntry = findSchemaEntry(cubeUuid);

        if (schemaEntry != null) {
            for (String srv : schemaEntry.services) {
                if ("line_fenriren".equals(srv)) {
                    ret.addAll(buildServices(schema, cubeUuid));
                }
            }
        }
        return ret;
    }

    /**
     * Each notice first downloads the schema, and applySchema then rebuilds the listeners and the
     * cache before any modify is sent. If the download fails, nothing is sent.
     */
    public void notifySettingChanged(final String gatewayId, final String gatewayName, final boolean isCameraConnected) {

        loadSchema(new Runnable() {
            @Override
            public void run() {
                for (SetupService svc : collectServices(schema, gatewayId)) {
                    AppLog.info("FenrirenSetupManager", "notifySettingChanged(): " + gatewayName);
                    // Each service is a new FenrirenSetupInfo from buildServices, so its pending
                    // state is never shared with an earlier notice.
                    svc.modify(context, gatewayId, gatewayName, isCameraConnected, new ApiCallback() {

                        @Override
                        public void onError(Throwable throwable, int i) {
                            AppLog.errorTagged("FenrirenSetupManager",
                                    "notifySettingChanged(): error. " + gatewayId + "\n" + throwable.getMessage());
                        }

                        @Override
                        public void onSuccess(Object o) {
                            AppLog.info("FenrirenSetupManager", "notifySettingChanged(): success. " + gatewayId);
                        }
                    });
                }
            }
        });
    }

    /**
     * After the download, each bound service's device binding is dropped from the schema and a
     * removal is sent with isCameraConnected false. Then the cache entry goes, and the edited
     * schema is both uploaded and saved locally.
     */
    public void notifyGatewayRemoved(final String gatewayId, final String gatewayName) {
        AppLog.info("FenrirenSetupManager", "notifyGatewayRemoved(): " + gatewayName);


        loadSchema(new Runnable() {
            @Override
            public void run() {
                for (SetupService svc : collectServices(schema, gatewayId)) {
                    if ("line_fenriren".equals(svc.getServiceType())) {
                        FenrirenSetupInfo info = (FenrirenSetupInfo) svc;
                        CustomerServiceStore.removeDeviceBinding(context, schema, gatewayId, info.partnerCode);
                    }

                    svc.remove(context, gatewayId, gatewayName, false, new ApiCallback() {
                        @Override
                        public void onError(Throwable throwable, int i) {
                            AppLog.errorTagged("FenrirenSetupManager", "notifyGatewayRemoved(): error. " + gatewayId + "\n" + throwable.getMessage());
                        }

                        @Override
                        public void onSuccess(Object o) {
                            AppLog.info("FenrirenSetupManager", "notifyGatewayRemoved(): success. " + gatewayId);
                        }
                    });
                }

                deviceCache.removeGateway(gatewayId);

                // The upload carries the schema as edited by the removeDeviceBinding calls above.
                uploadSchema();
                CustomerServiceStore.saveSchema(context, schema);
            }

        });
    }

    /**
     * Unlike notifyGatewayRemoved, this uses the in-memory schema without downloading it. It
     * neither uploads nor saves the schema and does not touch the cache.
     */
    public void notifyAllGatewaysRemoved() {
        List<Pair<String, String>> activeIds = new ArrayList<>(0);

        for (NDGateway gw : GatewayManager.getInstance(context).getAssociatedNDGatewayList()) {
            activeIds.add(new Pair<>(gw.getID(), gw.getName()));
        }

        for (Pair<String, String> item : activeIds) {
            final String gatewayId = item.first;
            final String gatewayName = item.second;

            for (SetupService svc : collectServices(schema, gatewayId)) {
                if ("line_fenriren".equals(svc.getServiceType())) {
                    FenrirenSetupInfo info = (FenrirenSetupInfo) svc;
                    CustomerServiceStore.removeDeviceBinding(context, schema, gatewayId, info.partnerCode);
                }

                svc.remove(context, gatewayId, gatewayName, false, new ApiCallback() {
                    @Override
                    public void onError(Throwable throwable, int i) {
                        AppLog.errorTagged("FenrirenSetupManager", "notifyGatewayRemoved(): error. " + gatewayId + "\n" + throwable.getMessage());
                    }

                    @Override
                    public void onSuccess(Object o) {
                        AppLog.info("FenrirenSetupManager", "notifyGatewayRemoved(): success. " + gatewayId);
                    }
                });
            }
        }
    }

    /**
     * The callback runs only after a successful download and after applySchema; on failure it
     * never runs.
     */
    public void loadSchema(final Runnable callback) {
        HemsApi.getSchema(context, new HemsApi.ApiCallback<FenrirenSchema>() {
            @Override
            public void onSuccess(FenrirenSchema value) {
                applySchema(value);
                if (null != callback) {
                    callback.run();
                }
            }

            @Override
            public void onFailure(Throwable throwable, int statusCode) {
                AppLog.errorTagged("FenrirenSetupManager", "download schema error. ");
            }
        });
    }

    /**
     * Stopping before the swap unregisters the listeners set up earlier; startListening then
     * builds a fresh cache.
     */
    public void applySchema(FenrirenSchema s) {
        stopListening();
        schema = s;
        CustomerServiceStore.saveSchema(context, schema);
        startListening();
    }

    /**
     * Joins service configs with this cube's setup devices: each config whose partnerCode matches
     * one of the cube's devices yields one FenrirenSetupInfo per matching device. Configs {A, B}
     * with devices {(cube1, A), (cube2, B)} give one service, for A, on cube1.
     */
    private List<SetupService> buildServices(FenrirenSchema newSchema, String cubeUuid) {
        List<SetupService> ret = new ArrayList<>();
        for (FenrirenSchema.LineFenriren line : newSchema.schema.serviceConfigs) {
            for (FenrirenSchema.SetupDevice device : newSchema.schema.setupDevices) {
                if (!device.cubeUuid.equals(cubeUuid)) continue;

                if (device.partnerCode.equals(line.partnerCode)) {
                    FenrirenSetupInfo info = new FenrirenSetupInfo();
                    info.userId = line.userId;
                    info.partnerCode = line.partnerCode;
                    info.confUri1 = line.confUri1;
                    info.confUri2 = line.confUri2;
                    info.dataUriCode = line.dataUriCode;
                    ret.add(info);
                }
            }
        }
        return ret;
    }

    /**
     * Only gateway events are registered here; accessories are watched later, from
     * onInitAccessoryList or pairing.
     */
    private void registerGateway(NDGateway ndGateway) {
        ndGateway.addStatusChangeListener(this, callbackHandler);
        ndGateway.addAccessoriesChangeListener(this, callbackHandler);
    }

    /**
     * The first entry with a matching cubeUuid wins; the result is null when there is no schema or
     * no match.
     */
    private FenrirenSchema.BoundService findSchemaEntry(String cubeID) {
        if (schema == null) {
            return null;
        }

        for (FenrirenSchema.BoundService sv : schema.schema.boundServices) {
            if (sv.cubeUuid.equals(cubeID)) {
                return sv;
            }
        }

        return null;
    }

}
