/*
 * Keeps one RatePlan per smart meter or PWD board accessory, mirrored in AssociationManager
 * records and in the cloud through HemsApi, and tells subscribers when a plan changes. The
 * constructor loads stored plans for accessories on associated gateways. After start, paired or
 * listed accessories trigger syncPlanFromCloud, whose result flows into notifyPlanChanged. That
 * method caches the plan, saves the record, and posts callbacks on each subscriber's Handler.
 * Where nested, locks are taken in the order lock, then planLock, then listenerLock.
 */
package app.electricity.plan;

import android.content.Context;
import android.os.Handler;

import app.log.AppLog;
import app.log.DiagnosticsReport;
import app.api.HemsApi;
import app.api.parser.EmptyParser;
import app.gateway.manager.GatewayManager;
import app.model.Accessory;
import app.model.AssociationManager;
import app.threads.holder.HandlerHolder;

import com.mirilin.lib.accessory.device.NDAccessory;
import com.mirilin.lib.accessory.device.limited.pwdboard.NDPWDBoard;
import com.mirilin.lib.accessory.device.smartmeter.NDSmartMeter;
import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.gateway.NDGatewayManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 电价模式管理
 */
public final class ElectricityPlanManager implements NDGatewayManager.IAssociationChangeListener,
        NDGateway.IAccessoriesChangeListener {
    /**
     * Single shared instance, created on the first getInstance call.
     */
    private static ElectricityPlanManager instance;

    /**
     * The application context is kept because the instance lives as long as the process.
     */
    private Context context;

    /**
     * Handler that gateways use for accessory callbacks; set by start, set to null by stop, and
     * reused by onGatewayAssociated for gateways that appear later.
     */
    private Handler handler = null;

    /**
     * Outer lock held around the nested planLock/listenerLock sections in removeAccessory,
     * subscribe and notifyPlanChanged, so those three run one at a time.
     */
    private final Lock lock = new ReentrantLock();
    private final Object listenerLock = new Object();
    /**
     * Maps accessory ID to holders pairing a listener with the Handler it is called on; guarded by
     * listenerLock.
     */
    private volatile Map<String, List<HandlerHolder<PlanListener>>> listeners =
            new HashMap<>(0);

    private final Object planLock = new Object();
    /**
     * Maps accessory ID to its cached plan; guarded by planLock and filled by loadPlans and
     * notifyPlanChanged.
     */
    private volatile Map<String, RatePlan> plans = new HashMap<>(0);

    public interface PlanListener {
        /**
         * Invoked by posting to the Handler the subscriber registered with.
         */
        void onPlanChanged(RatePlan plan);
    }


    private ElectricityPlanManager(Context context) {
        this.context = context.getApplicationContext();
        // Plans are loaded once here; later changes arrive only through notifyPlanChanged.
        loadPlans();
    }

    @Override
    public void onAccessoryPaired(NDGateway ndGateway, NDAccessory ndAccessory) {
        addAccessory(ndAccessory);
    }

    @Override
    public void onAccessoryRemoved(NDGateway ndGateway, NDAccessory ndAccessory) {
        removeAccessory(ndAccessory.getID());
    }

    @Override
    public void onGatewayAssociated(NDGateway ndGateway) {
        // Gateways associated after start get the Handler that start stored.
        ndGateway.addAccessoriesChangeListener(this, handler);
    }

    @Override
    public void onGatewayRemoved(NDGateway ndGateway) {
        ndGateway.removeAccessoriesChangeListener(this);
    }

    @Override
    public void onInitAccessoryList(NDGateway ndGateway, List<NDAccessory> list) {
        // Unsupported accessories in the list are filtered out by addAccessory.
        for (NDAccessory accessory : list) {
            addAccessory(accessory);
        }
    }

    private boolean isSupportedType(String type) {
        // Checks the model string, while isSupportedAccessory checks the accessory's class.
        return type != null && (type.equals("SmartMeter") || type.equals("PWDBoard"));
    }

    private void removeAccessory(String accessoryID) {
        lock.lock();
        synchronized (planLock) {
            // Dropping an accessory clears its cached plan, its stored records and every
            // subscriber for it.
            plans.remove(accessoryID);
            AssociationManager.initialize(context).clearRatePlans(accessoryID);

            synchronized (listenerLock) {
                listeners.remove(accessoryID);
            }
        }
        lock.unlock();
    }

    private void loadPlans() {
        List<NDGateway> gateways = GatewayManager.getInstance(context).getAssociatedNDGatewayList();
        List<String> devices = new ArrayList<>(0);
        // Collects the IDs of accessories on every associated gateway; gateways with a null
        // accessory list add nothing.
        for (NDGateway ndGateway : gateways) {
            List<Accessory> accessories =
                    GatewayManager.getInstance(context).getAccessories(ndGateway);
            if (accessories != null) {
                for (Accessory accessory : accessories) {
                    devices.add(accessory.getId());
                }
            }
        }

        // Only records of accessories on currently associated gateways are loaded. The map key is
        // the record's accessoryId.
        List<app.model.RatePlan> list = AssociationManager.initialize(context).getRatePlans(devices);
        synchronized (planLock) {
            for (app.model.RatePlan ratePlan : list) {
                // Each stored record is converted into a RatePlan before caching.
                RatePlan p = ratePlan.toRateResult(context);
                plans.put(ratePlan.accessoryId, p);
            }
        }
    }

    public static ElectricityPlanManager getInstance(Context context) {
        // The first call fixes the context; later calls ignore their argument.
        if (instance == null) {
            instance = new ElectricityPlanManager(context);
        }

        return instance;
    }

    /**
     * 启动监听管家变化
     */
    public void start(Handler handler) {
        // Registers on gateways already associated; onGatewayAssociated covers ones associated
        // later.
        setGatewayListening(true, handler);
        GatewayManager.getInstance(context).addAssociationChangeListener(this);
    }

    /**
     * 取消监听管家变化
     */
    public void stop() {
        GatewayManager.getInstance(context).removeAssociationChangeListener(this);
        setGatewayListening(false, null);
    }

    /**
     * 获取电价模式
     *
     * @param accessoryID 设备ID
     * @return 电价模式对象
     */
    public RatePlan getPlan(String accessoryID) {
        synchronized (planLock) {
            RatePlan plan = plans.get(accessoryID);
            if (plan == null) {
                // The default is built from the asset on every miss and never cached, and may be
                // null if loading fails.
                plan = ElectricityPlanFactory.createDefaultPlan(context);
            }
            return plan;
        }
    }

    private void addAccessory(NDAccessory accessory) {
        if (!isSupportedAccessory(accessory)) {
            return;
        }

        String hostID = accessory.getHostID();
        String accessoryID = accessory.getID();
        String accessoryName = accessory.getName();
        String model = accessory.getModel();

        // syncPlanFromCloud applies its own model check, so both the class and the model must
        // match.
        syncPlanFromCloud(hostID, accessoryID, accessoryName, model);
    }

    /**
     * 电价模式变化监听
     */
    public void subscribe(final String accessoryID, final PlanListener listener, Handler handler) {
        // A listener is stored at most once per accessory, compared by identity; subscribing it
        // again only replaces its Handler.
        lock.lock();

        HandlerHolder<PlanListener> holder = null;
        synchronized (listenerLock) {
            List<HandlerHolder<PlanListener>> subs = listeners.get(accessoryID);
            if (subs == null) {
                subs = new ArrayList<>(0);
                listeners.put(accessoryID, subs);
            }

            for (HandlerHolder<PlanListener> sub : subs) {
                if (sub.getValue() == listener) {
                    holder = sub;
                    holder.setHandler(handler);
                    break;
                }
            }

            if (holder == null) {
                holder = new HandlerHolder<>(listener, handler);
                subs.add(holder);
            }
        }


        final RatePlan cached;
        synchronized (planLock) {
            // Read while lock is still held, so the replayed plan cannot interleave with a
            // notifyPlanChanged in progress.
            cached = plans.get(accessoryID);
        }

        lock.unlock();

        // A new subscriber gets the current plan at once if one is cached; otherwise it waits for
        // the next change.
        if (cached != null) {
            holder.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    listener.onPlanChanged(cached);
                }
            });
        }
    }

    /**
     * 取消电价模式变化监听
     *
     * @param accessoryID 设备ID
     * @param listener    监听事件
     */
    public void unsubscribe(String accessoryID, PlanListener listener) {
        // Takes only listenerLock, removes every holder for this listener, and leaves an empty
        // list in the map.
        synchronized (listenerLock) {
            List<HandlerHolder<PlanListener>> subs = listeners.get(accessoryID);
            if (subs == null) {
                return;
            }

            Iterator<HandlerHolder<PlanListener>> it = subs.iterator();
            while (it.hasNext()) {
                HandlerHolder<PlanListener> sub = it.next();
                if (sub.getValue() == listener) {
                    it.remove();
                }
            }
        }
    }

    /**
     * 更新电价模式
     *
     * @param accessoryID 设备ID
     * @param plan        新的电价模式配置
     */
    public void updatePlan(final String hostID, final String accessoryID, final String accessoryName, final RatePlan plan,
                           final HemsApi.ApiCallback<EmptyParser> callback) {
        // A null plan is ignored and the callback is never called.
        if (plan == null) {
            return;
        }

        // The cache and subscribers change only after the cloud reports success; on failure only
        // the caller's callback hears about it.
        HemsApi.updateElectricityPlan(context, hostID, accessoryID, accessoryName, plan,
                        new HemsApi.ApiCallback<EmptyParser>() {
                            @Override
                            public void onSuccess(EmptyParser emptyParser) {
                                AppLog.debugTagged("ElectricityPlanMgr", "update " + accessoryID + " " +
                                        "ElectricityPlan(" + plan.getPlanId() + ") to cloud success.");
                                notifyPlanChanged(accessoryID, plan);
                                if (callback != null) {
                                    callback.onSuccess(emptyParser);
                                }
                            }

                            @Override
                            public void onFailure(Throwable error, int errorCode) {
                                AppLog.debugTagged("ElectricityPlanMgr", "update " + accessoryID + " " +
                                        "ElectricityPlan(" + plan.getPlanId() + ") to cloud fail(" + errorCode + ") reason:\n" + error.getMessage());
                                if (callback != null) {
                                    callback.onFailure(error, errorCode);
                                }
                            }
                        });
    }


    private boolean isSupportedAccessory(NDAccessory accessory) {
        return accessory instanceof NDSmartMeter ||
                accessory instanceof NDPWDBoard;
    }

    private void setGatewayListening(boolean isListening, Handler handler) {
        // The Handler is stored even when stopping, when it is null.
        this.handler = handler;
        List<NDGateway> gateways = GatewayManager.getInstance(context).getAssociatedNDGatewayList();
        for (NDGateway gw : gateways) {
            if (isListening) {
                gw.addAccessoriesChangeListener(this, handler);
            } else {
                gw.removeAccessoriesChangeListener(this);
            }
        }
    }

    private void notifyPlanChanged(final String accessoryID, final RatePlan plan) {
        lock.lock();
        synchronized (planLock) {
            final RatePlan curr = plans.get(accessoryID);
            // 判断计划是否发生了变化
            if (curr != null && curr.isSameTariff(plan)) {
                AppLog.debugTagged("ElectricityPlanMgr", "accessory: " + accessoryID + " plan not change, doesn't notify.");
                lock.unlock();
                return;
            }

            // The plan is cached before any listener is posted, so getPlan inside a callback sees
            // the new plan.
            plans.put(accessoryID, plan);
            // update record
            AssociationManager.initialize(context).saveRatePlan(app.model.RatePlan.fromRateResult(accessoryID, plan));

            synchronized (listenerLock) {
                List<HandlerHolder<PlanListener>> subs = listeners.get(accessoryID);
                if (subs != null) {
                    for (HandlerHolder<PlanListener> sub : subs) {
                        final PlanListener listener = sub.getValue();
                        // Each callback runs later on its subscriber's Handler, outside all locks.
                        sub.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onPlanChanged(plan);
                            }
                        });
                    }
                }
            }
        }
        lock.unlock();
    }

    public void syncPlanFromCloud(final String hostID, final String accessoryID, final String accessoryName, final String model) {
        // Accessories whose model is neither type are never synced.
        if (!isSupportedType(model)) {
            return;
        }

        HemsApi.getElectricityPlan(context, hostID, accessoryID,
                new HemsApi.ApiCallback<RatePlan>() {
                    @Override
                    public void onSuccess(RatePlan plan) {
                        String msg = accessoryID + ":" + accessoryName + ", sync electricityPlan from cloud success. \n" +
                                "planId=" + plan.getPlanId() + "," +
                                "\ncapacity=" + plan.getStartCapacity() + "," +
                                "\nbillingDay=" + plan.getBillingDay();
                        AppLog.debugTagged("ElectricityPlanMgr", msg);
                        DiagnosticsReport.logDebug("ElectricityPlanMgr", msg);
                        // A plan whose company ID matches no supported company is replaced by the
                        // default locally and then uploaded to the cloud.
                        if (isKnownPlanType(plan)) {
                            notifyPlanChanged(accessoryID, plan);
                        } else {
                            RatePlan defaultPlan = ElectricityPlanFactory.createDefaultPlan(context);
                            notifyPlanChanged(accessoryID, defaultPlan);
                            updatePlan(hostID, accessoryID, accessoryName, defaultPlan, null);
                        }
                    }

                    @Override
                    public void onFailure(Throwable error, int errorCode) {
                        String msg = accessoryID + ":" + accessoryName + ", sync electricityPlan from cloud fail(" + errorCode + "), message:\n" + error.getMessage();
                        AppLog.errorTagged("ElectricityPlanMgr", msg);
                        DiagnosticsReport.logError("ElectricityPlanMgr", msg);
                        // A 404 makes the manager register the accessory in the cloud and then
                        // upload its cached plan, or the default when none is cached.
                        if (errorCode == 404) {
                            HemsApi.addAccessory(context, hostID, accessoryID, accessoryName, model, new HemsApi.ApiCallback<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                    synchronized (planLock) {
                                        RatePlan plan = plans.get(accessoryID);
                                        if (plan == null) {
                                            plan = ElectricityPlanFactory.createDefaultPlan(context);
                                        }
                                        updatePlan(hostID, accessoryID, accessoryName, plan, null);
                                    }
                                }

                                @Override
                                public void onFailure(Throwable error, int errorCode) {
                                    String msg = accessoryID + ":" + accessoryName + ", add Accessory to cloud fail(" + errorCode + "), message:\n" + error.getMessage();
                                    AppLog.errorTagged("ElectricityPlanMgr", msg);
                                    DiagnosticsReport.logError("ElectricityPlanMgr", msg);
                                }
                            });
                        }
                    }
                });
    }

    private boolean isKnownPlanType(RatePlan plan) {
        // A plan is known when its company ID equals that of any supported company.
        for (Company company : Company.supportedCompanies()) {
            if (company.getId() == plan.getCompanyId()) {
                return true;
            }
        }
        return false;
    }
}
