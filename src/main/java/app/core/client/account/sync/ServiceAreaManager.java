/*
 * Keeps the signed-in user's service areas in step with the remote service and decides, per
 * gateway, whether the user acts as admin. syncServiceAreas fetches the area list and stores areas
 * and invitations through AssociationManager. It can first associate unknown devices through
 * RemoteAssociateAgent, then notifies listeners on the main thread and replays pending work
 * recorded in a private SharedPreferences file. Pending work is stored under keys built from a
 * prefix, the user id and the gateway id: a provisional role used before an area is known, a
 * device-to-area addition, and a user join. startMonitoring ties re-syncs to network availability
 * and tracks newly associated gateways that have no area yet; when such a gateway reports
 * NOT_CONNECTED, the user either creates a new area for it or joins its existing one.
 */
package app.core.client.account.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import app.account.session.UserAccountManager;
import app.api.HemsApi;
import app.api.HemsApi.ApiCallback;
import app.parser.member.ServiceAreaListParser.ServiceAreaList;
import app.parser.servicearea.ServiceAreaIdDefaultParser.ServiceAreaIdDefaultResult;
import app.parser.servicearea.ServiceAreaIdParser.ServiceAreaId;
import app.gateway.manager.GatewayManager;
import app.model.AssociatedCube;
import app.model.AssociationManager;
import app.model.ServiceAreaInfo;
import app.util.ApplicationHelper;
import app.log.AppLog;
import com.mirilin.lib.accessory.device.NDAccessory;
import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.internal.gateway.GenericNDGateway;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ServiceAreaManager implements GatewayManager.AccessoryAssociationListener, NDGateway.INDGatewayStatusChangeListener {
    private static ServiceAreaManager instance;

    private Context context;
    private final String prefsName = "service_area_temp";
    // preference keys are formatted as <prefix>=<userId>+<gatewayId>
    private final String dummyRoleKeyFormat = "Dummy_Role=%s+%s";
    private final String needAddDeviceKeyFormat = "Need_Add_Device=%s+%s";
    private final String needAddUserKeyFormat = "Need_Add_User=%s+%s";

    private SharedPreferences prefs;
    private ConnectivityManager connectivityManager;

    private ArrayList<ServiceAreaListener> listeners;
    private Object listenerLock = new Object();

    private UserAccountManager userSession;

    /**
     * When the app is ready this returns true without any lookup. Otherwise the stored area's
     * accessRole decides. With no stored area, the provisional role preference decides, and it
     * defaults to Admin, so a gateway with neither an area nor a preference counts as admin.
     */
    public boolean isAdmin(String gatewayId) {
        if (ApplicationHelper.isAppReady(context)) {
            return true;
        }

        ServiceAreaInfo serviceArea = findServiceArea(gatewayId);
        if (serviceArea == null) {
            // Example key for user u1 and gateway g7: "Dummy_Role=u1+g7". addUserToArea writes
            // Guest here and createServiceArea writes Admin before their requests complete.
            int temp_role = prefs.getInt(String.format(dummyRoleKeyFormat, userSession.getUserId(), gatewayId), Role.Admin.getRoleId());
            AppLog.debugTagged("ServiceAreaManager", "check[" + gatewayId + "] use preference dummy role: " + temp_role);
            if (temp_role == Role.Admin.getRoleId()) {
                return true;
            }
        } else {
            AppLog.debugTagged("ServiceAreaManager", "check[" + gatewayId + "] use service Area role: " + serviceArea.accessRole);
            if (serviceArea.accessRole == Role.Admin.getRoleId()) {
                return true;
            }
        }
        return false;
    }

    public ServiceAreaInfo findServiceArea(String gatewayId) {
        return AssociationManager.initialize(context).getServiceArea(gatewayId);
    }

    /**
     * Builds a new list and leaves the input untouched; gateways whose role check fails are left
     * out.
     */
    public List<NDGateway> filterManagedGateways(List<NDGateway> originEntries) {
        List<NDGateway> entries = new ArrayList<>();
        for (NDGateway item : originEntries) {
            if (isAdmin(item.getID())) {
                entries.add(item);
            }
        }

        return entries;
    }

    /**
     * notifyListeners posts these calls to the main thread. syncServiceAreasWithListener can
     * instead call the passed listener directly on the API callback's thread.
     */
    public interface ServiceAreaListener {
        void onServiceAreaReady(ServiceAreaManager instance);
        void onServiceAreaError(ServiceAreaManager instance, Throwable throwable);
    }

    /**
     * These ids are what ServiceAreaInfo.accessRole and the dummy role preferences hold: Admin is 1, Guest is 2.
     */
    public enum Role {
        Admin(1), Guest(2);

        Role(int role_id) {
            this.role = role_id;
        }

        private int role = 0;

        public int getRoleId() {
            return role;
        }
    }

    /**
     * Used on API 24 and later. Each time a default network becomes available, a full sync runs
     * with device association first.
     */
    private ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);

            syncServiceAreas(true);
        }

        @Override
        public void onLost(Network network) {
            super.onLost(network);

            AppLog.warn("ServiceAreaManager", "lost connection");
        }
    };

    /**
     * Guards both startMonitoring and stopMonitoring, so repeated calls to either are no-ops. It
     * also covers the GatewayManager association listener, which is added and removed together
     * with the network hook.
     */
    private boolean networkCallbackRegistered = false;

    private ServiceAreaManager(Context context) {
        // The application context is stored so that the singleton outlives any activity that
        // created it. gatewayMap is created here because its field, declared further down, has no
        // initializer.
        this.context = context.getApplicationContext();
        userSession = UserAccountManager.getInstance(this.context);

        prefs = this.context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        gatewayMap = new HashMap<>(0);

        listeners = new ArrayList<>(0);

        connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static ServiceAreaManager getInstance(Context context) {
        if (instance == null) {
            instance = new ServiceAreaManager(context);
        }

        return instance;
    }

    /**
     * Any exception from unregistering is ignored, so stopping cannot fail even if the system
     * reports that the receiver or callback was not registered.
     */
    public void stopMonitoring() {
        if (!networkCallbackRegistered) return;

        networkCallbackRegistered = false;
        GatewayManager.getInstance(context).removeAssociationChangeListener(this);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            } else {
                context.unregisterReceiver(connectivityReceiver);
            }
        } catch (Exception e) {

        }
    }

    public void startMonitoring() {
        if (networkCallbackRegistered) return;
        networkCallbackRegistered = true;
        // newly associated gateways are claimed or joined (onGatewayAssociated, onAvailabilityChanged)
        GatewayManager.getInstance(context).addAssociationChangeListener(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            connectivityManager.registerDefaultNetworkCallback(networkCallback);
        } else {
            context.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    /**
     * The broadcast path for releases before API 24. It syncs only when the active network is
     * reported as CONNECTED, and it ignores broadcasts about lost connectivity.
     */
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

                if (networkInfo != null &&
                        networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                    syncServiceAreas(true);
                }
            }
        }
    };

    public void addListener(ServiceAreaListener listener) {
        synchronized (listenerLock) {
            listeners.add(listener);
        }
    }

    /**
     * A null argument removes every listener rather than none.
     */
    public void removeListener(ServiceAreaListener listener) {
        synchronized (listenerLock) {
            if (listener == null) {
                listeners.clear();
            } else {
                listeners.remove(listener);
            }
        }
    }

    /**
     * Each listener gets its own runnable posted to a new main-looper Handler, so callbacks run
     * later on the main thread, outside listenerLock. When an area list is given, every device in
     * it that exists locally and for which the user is admin has its local name compared with the
     * server's name. Any difference is pushed to the server, and the result is ignored.
     */
    private void notifyListeners(final Throwable throwable, final ServiceAreaList serviceAreaList) {
        synchronized (listenerLock) {
            Handler mainThreadHandler = new Handler(Looper.getMainLooper());
            for (final ServiceAreaListener listener : listeners) {
                mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (throwable == null) {
                            listener.onServiceAreaReady(ServiceAreaManager.this);
                        } else {
                            listener.onServiceAreaError(ServiceAreaManager.this, throwable);
                        }
                    }
                });
            }
        }

        if (serviceAreaList != null) {
            for (ServiceAreaList.ServiceArea area : serviceAreaList.serviceAreas) {
                for (ServiceAreaList.ServiceAreaDevice device : area.devices) {
                    NDGateway gateway = GatewayManager.getInstance(context).getNDGateway(device.uuid);
                    if (gateway != null && isAdmin(device.uuid)) {
                        if (!device.name.equals(gateway.getName())) {
                            HemsApi.renameDevice(context, gateway.getID(), gateway.getName(), new ApiCallback<Void>() {
                                @Override
                                public void onSuccess(Void model) {

                                }

                                @Override
                                public void onFailure(Throwable throwable, int errorCode) {

                                }
                            });
                        }
                    }
                }
            }
        }
    }

    /**
     * Does nothing when there is no user id or the user is the demo user. reconcilePreferences
     * runs right after associateCubes returns. When there are devices to associate, that
     * association is still in flight, so pending prefs are replayed before the listeners hear
     * back.
     */
    public void syncServiceAreas(final boolean associateFirst) {
        String userId = userSession.getUserId();
        if (userId == null || userId.equals("demo_user")) return;
        HemsApi.listServiceAreas(context, userSession.getUserId(), new ApiCallback<ServiceAreaList>() {
            @Override
            public void onSuccess(final ServiceAreaList model) {
                AssociationManager.initialize(context).saveServiceAreas(model);
                AssociationManager.initialize(context).saveInvitations(model);
                if (associateFirst) {
                    RemoteAssociateAgent.getInstance(context).associateCubes(model.serviceAreas, new RemoteAssociateAgent.AssociateCallback() {
                        @Override
                        public void onComplete() {
                            notifyListeners(null, model);
                        }
                    });
                } else {
                    notifyListeners(null, model);
                }

                reconcilePreferences(model);
            }

            @Override
            public void onFailure(Throwable throwable, int errorCode) {
                AppLog.errorTagged("ServiceAreaManager", "SyncServAreaList Error "
                        + throwable.getLocalizedMessage() + "\ncode: " + errorCode);
                notifyListeners(throwable, null);
            }
        });
    }

    /**
     * Differs from syncServiceAreas in where results go. With associateFirst, completion still
     * reaches only the registered listeners, not the passed one. Without it, the passed listener
     * is called directly, skipping the rename step. Failures reach only the passed listener.
     */
    public void syncServiceAreasWithListener(final boolean associateFirst, final ServiceAreaListener listener) {
        String userId = userSession.getUserId();
        if (userId == null || userId.equals("demo_user")) return;

        HemsApi.listServiceAreas(context, userSession.getUserId(), new ApiCallback<ServiceAreaList>() {
            @Override
            public void onSuccess(final ServiceAreaList model) {
                AssociationManager.initialize(context).saveServiceAreas(model);
                AssociationManager.initialize(context).saveInvitations(model);
                if (associateFirst) {
                    RemoteAssociateAgent.getInstance(context).associateCubes(model.serviceAreas, new RemoteAssociateAgent.AssociateCallback() {
                        @Override
                        public void onComplete() {
                            notifyListeners(null, model);
                        }
                    });
                } else {
                    listener.onServiceAreaReady(ServiceAreaManager.this);
                }

                reconcilePreferences(model);
            }

            @Override
            public void onFailure(Throwable throwable, int errorCode) {
                AppLog.errorTagged("ServiceAreaManager", "SyncServAreaList Error "
                        + throwable.getLocalizedMessage() + "\ncode: " + errorCode);
                listener.onServiceAreaError(ServiceAreaManager.this, throwable);
            }
        });
    }

    /**
     * Runs under this object's monitor so that two replays do not work on the same keys at once. A
     * pending entry whose gateway already appears in the server list is dropped as done; otherwise
     * the add-device or add-user request is sent again. Only keys that belong to the current user
     * are considered.
     */
    private void reconcilePreferences(ServiceAreaList model) {
        String userId = userSession.getUserId();
        if (userId == null || userId.equals("demo_user")) return;

        synchronized (this) {
            List<String> cubes = new ArrayList<>(0);
            for (ServiceAreaList.ServiceArea area : model.serviceAreas) {
                for (ServiceAreaList.ServiceAreaDevice device : area.devices) {
                    cubes.add(device.uuid);
                }
            }

            Map<String, ?> stored_map = prefs.getAll();
            String[] temp_key;
            for (String key : stored_map.keySet()) {
                if (key.startsWith("Need_Add_Device")) {
                    // Example: "Need_Add_Device=u1+g7" splits on "=" into "u1+g7" and then on "+"
                    // into ["u1", "g7"]. The parse depends on neither id containing "=" or "+".
                    temp_key = key.split("=")[1].split("\\+");
                    if (temp_key[0].equals(userSession.getUserId())) {
                        // The stored value is the target area id; 0 is returned if the key has no
                        // int value.
                        int temp_area_id = prefs.getInt(key, 0);

                        AppLog.debugTagged("ServiceAreaManager", "found need add device preference temp\n" +
                                "gatewayId: " + temp_key[1] + "\n" +
                                "target area: " + temp_area_id);

                        if (cubes.contains(temp_key[1])) {
                            removeGatewayPrefs(temp_key[1]);
                        } else {
                            addDeviceToArea(temp_key[1], temp_area_id);
                        }
                    }
                } else if (key.startsWith("Need_Add_User")) {
                    // Only the key matters for joins: addUserToArea stores the user id as a string
                    // value here, and that value is never read back.
                    temp_key = key.split("=")[1].split("\\+");
                    String gatewayId = temp_key[1];
                    String tempUserId = temp_key[0];

                    if (tempUserId.equals(userSession.getUserId())) {

                        AppLog.debugTagged("ServiceAreaManager", "found need add user preference temp\n" +
                                "gatewayId: " + temp_key[1] + "\n" +
                                "user id: " + tempUserId);

                        if (cubes.contains(temp_key[1])) {
                            removeGatewayPrefs(temp_key[1]);
                        } else {
                            addUserToArea(gatewayId);
                        }
                    }
                }
            }

            // Every locally stored cube that is not currently held in gatewayMap gets a new
            // service area request.
            for (AssociatedCube cube : AssociationManager.initialize(context).listCubes()) {
                if (!gatewayMap.containsKey(cube.uuid)) {
                    AppLog.debugTagged("ServiceAreaManager", "found empty service area cube: " + cube.uuid);
                    createServiceArea(cube.uuid);
                }
            }
        }
    }

    /**
     * Guest is recorded as the provisional role before the request, so isAdmin reports false while
     * the join is pending. On success a sync without association runs and this gateway's pending
     * keys are cleared. Codes 404 and 901 switch to creating an own area, where the user becomes
     * admin. Code 907 removes the gateway locally. Any other failure records a Need_Add_User key
     * so that the next reconcile retries the join.
     */
    private void addUserToArea(final String gatewayId) {
        prefs.edit().putInt(String.format(dummyRoleKeyFormat, userSession.getUserId(),
                gatewayId), Role.Guest.getRoleId()).commit();

        HemsApi.addUser(context, gatewayId, new ApiCallback<ServiceAreaId>() {
            @Override
            public void onSuccess(final ServiceAreaId model) {
                AppLog.debugTagged("ServiceAreaManager",
                        "AddUser to Area(" + model.serviceAreaId + ") success.");

                syncServiceAreas(false);
                removeGatewayPrefs(gatewayId);
            }

            @Override
            public void onFailure(Throwable throwable, int errorCode) {
                AppLog.errorTagged("ServiceAreaManager", "AddUser to Area error" +
                        "\nerror code: " + errorCode + "\n" +
                        "throw: " + throwable);

                if (errorCode == 404 || errorCode == 901) {
                    removeGatewayPrefs(gatewayId);
                    createServiceArea(gatewayId);
                } else if (errorCode == 907) {
                    AppLog.debugTagged("ServiceAreaManager", "Can't into this cube[" + gatewayId + "] area because maximum limit.");
                    GatewayManager.getInstance(context).removeGatewayById(gatewayId);
                } else {
                    prefs.edit().putString(String.format(needAddUserKeyFormat, userSession.getUserId(),
                            gatewayId), userSession.getUserId()).commit();
                }
            }
        });
    }

    /**
     * Removes every key under the three prefixes for the given user, whatever the gateway, and
     * writes all removals in one commit.
     */
    public void removeUserPrefs(String userId) {
        Map<String, ?> stored_map = prefs.getAll();
        String[] temp_key;

        Iterator<String> iterator = stored_map.keySet().iterator();
        SharedPreferences.Editor editor = prefs.edit();
        String key;
        while (iterator.hasNext()) {
            key = iterator.next();
            if (key.startsWith("Dummy_Role") || key.startsWith("Need_Add_Device") || key.startsWith("Need_Add_User")) {
                temp_key = key.split("=")[1].split("\\+");
                if (temp_key[0].equals(userId)) {
                    editor.remove(key);
                }
            }
        }
        editor.commit();
    }

    /**
     * Narrower than removeUserPrefs: only keys whose user part is the current session user and
     * whose gateway part is gatewayId are removed.
     */
    public void removeGatewayPrefs(String gatewayId) {
        Map<String, ?> stored_map = prefs.getAll();
        String[] temp_key;

        Iterator<String> iterator = stored_map.keySet().iterator();
        SharedPreferences.Editor editor = prefs.edit();
        String key;
        while (iterator.hasNext()) {
            key = iterator.next();
            if (key.startsWith("Dummy_Role") || key.startsWith("Need_Add_Device") || key.startsWith("Need_Add_User")) {
                temp_key = key.split("=")[1].split("\\+");
                if (temp_key[0].equals(userSession.getUserId()) && temp_key[1].equals(gatewayId)) {
                    editor.remove(key);
                }
            }
        }
        editor.commit();
    }

    /**
     * Guards gatewayMap. The map holds gateways that were associated without a stored area and
     * whose status changes this manager is waiting for.
     */
    private Object gatewayLock = new Object();
    private HashMap<String, NDGateway> gatewayMap;
    /**
     * A gateway id already in the map is ignored, so a gateway never gets this listener added
     * twice.
     */
    private void registerGateway(NDGateway gateway) {
        synchronized (gatewayLock) {
            if (!gatewayMap.containsKey(gateway.getID())) {
                gatewayMap.put(gateway.getID(), gateway);
                gateway.addStatusChangeListener(this);
            }
        }
    }

    /**
     * A null gateway makes getID throw, and the handler then detaches this listener from every
     * tracked gateway and empties the map. onGatewaysReloaded relies on this to drop all tracking
     * at once.
     */
    private void unregisterGateway(NDGateway gateway) {
        try {
            String gatewayId = gateway.getID();

            synchronized (gatewayLock) {
                if (gatewayMap.containsKey(gatewayId)) {
                    gatewayMap.remove(gatewayId);
                    gateway.removeStatusChangeListener(this);
                }
            }
        } catch (NullPointerException e) {
            synchronized (gatewayLock) {
                for (NDGateway item : gatewayMap.values()) {
                    item.removeStatusChangeListener(this);
                }
                gatewayMap.clear();
            }
        }
    }

    /**
     * Admin is recorded as the provisional role before the request, so isAdmin reports true while
     * the area is being created. On success a local area record with one member and the admin role
     * is saved, the pending device key is written, and the device is added to the new area. On
     * failure the error is only logged and the provisional role stays.
     */
    private void createServiceArea(final String gatewayId) {
        prefs.edit().putInt(String.format(dummyRoleKeyFormat, userSession.getUserId(),
                gatewayId), Role.Admin.getRoleId()).commit();

        HemsApi.createServiceArea(context, gatewayId, new ApiCallback<ServiceAreaIdDefaultResult>() {
            @Override
            public void onSuccess(ServiceAreaIdDefaultResult model) {
                AppLog.debugTagged("ServiceAreaManager",
                        "createServiceArea success serviceAreaId: " + model.serviceAreaId);

                // ownerName carries the gateway id here, not an owner's name.
                ServiceAreaInfo serviceArea = new ServiceAreaInfo();
                serviceArea.userId = userSession.getUserId();
                serviceArea.serviceAreaId = model.serviceAreaId.intValue();
                serviceArea.areaName = null;
                serviceArea.ownerName = gatewayId;
                serviceArea.memberCount = 1;
                serviceArea.accessRole = Role.Admin.getRoleId();

                AssociationManager.initialize(context).saveServiceArea(serviceArea);

                // Example: area 42 for user u1 and gateway g7 stores 42 under
                // "Need_Add_Device=u1+g7"; addDeviceToArea then writes the same entry again.
                prefs.edit().putInt(String.format(needAddDeviceKeyFormat, userSession.getUserId(),
                        gatewayId), serviceArea.serviceAreaId).commit();

                addDeviceToArea(gatewayId, serviceArea.serviceAreaId);
            }

            @Override
            public void onFailure(Throwable throwable, int errorCode) {
                AppLog.errorTagged("ServiceAreaManager", "create service area error: \n" +
                        "error code: " + errorCode + "\n" +
                        "throw: " + throwable);
            }
        });
    }

    private void addDeviceToArea(final String gatewayId, final int serviceAreaId) {
        // The pending key is written before the request, so any failure other than 403 leaves it
        // in place for reconcilePreferences to retry later.
        prefs.edit().putInt(String.format(needAddDeviceKeyFormat, userSession.getUserId(),
                gatewayId), serviceAreaId).commit();

        HemsApi.addDeviceToServiceArea(context, serviceAreaId, gatewayId, new ApiCallback<Void>() {
            @Override
            public void onSuccess(Void model) {
                AppLog.debugTagged("ServiceAreaManager",
                        "AddDevice [" + gatewayId + "] to Area(" + serviceAreaId + ") success.");

                // On success the cube's local area is set before the pending keys are cleared and
                // a fresh list is fetched without association.
                AssociationManager.initialize(context).setCubeServiceArea(gatewayId, serviceAreaId);
                removeGatewayPrefs(gatewayId);
                syncServiceAreas(false);
            }

            @Override
            public void onFailure(Throwable throwable, int errorCode) {
                AppLog.errorTagged("ServiceAreaManager", "AddDevice [" + gatewayId + "] to Area(" + serviceAreaId + ") error" +
                        "\nerror code: " + errorCode + "\n" +
                        "throw: " + throwable);

                // delete new service area and re-join to origin area
                if (errorCode == 403) {
                    // The join and the area deletion are started together and do not wait on each
                    // other. The deletion's result is ignored, and a failed join records its own
                    // retry key.
                    addUserToArea(gatewayId);
                    HemsApi.deleteServiceArea(context, serviceAreaId, new ApiCallback<Void>() {
                        @Override
                        public void onSuccess(Void model) {

                        }

                        @Override
                        public void onFailure(Throwable throwable, int errorCode) {

                        }
                    });
                }
            }
        });
    }

    // cube association listener implement
    @Override
    public void onGatewaysReloaded() {
        // Does a full sync with association first, then passes null so that every tracked gateway
        // is dropped and detached.
        syncServiceAreas(true);

        unregisterGateway(null);
    }

    @Override
    public void onAccessoryPaired(NDGateway gateway, NDAccessory accessory) {

    }

    @Override
    public void onAccessoryRemoved(NDGateway gateway, NDAccessory accessory) {

    }

    // gateway status listener implement
    @Override
    public void onAvailabilityChanged(NDGateway gateway, NDGateway.Availability availability) {
        // Only gateways added by registerGateway deliver this callback. On NOT_CONNECTED, a
        // gateway that is not yet configured gets a new area with the user as admin, and any other
        // gateway is joined as guest. Afterwards the gateway is unregistered, so this runs once
        // per registration; other availability states are ignored.
        switch (availability) {
            case NOT_CONNECTED:
                if (((GenericNDGateway) gateway).isNotYetConfigured()) {
                    AppLog.debugTagged("ServiceAreaManager", "run admin role process");
                    createServiceArea(gateway.getID());
                } else {
                    AppLog.debugTagged("ServiceAreaManager", "run guest role process");
                    addUserToArea(gateway.getID());
                }

                unregisterGateway(gateway);
                break;

            default:

                break;
        }
    }

    @Override
    public void onGatewayRemoved(NDGateway ndGateway) {
        // Pending keys for this gateway and the current user are dropped before its tracking is
        // removed, so a later reconcile will not retry work for a gateway that is gone.
        removeGatewayPrefs(ndGateway.getID());

        unregisterGateway(ndGateway);
    }

    @Override
    public void onGatewayAssociated(NDGateway ndGateway) {
        // A gateway that already has a stored area is left untracked; only gateways without one
        // are watched until they report NOT_CONNECTED.
        ServiceAreaInfo serviceAreaInfo = findServiceArea(ndGateway.getID());
        if (serviceAreaInfo != null) {
            AppLog.errorTagged("ServiceAreaManager", "find ServiceAreaInfo: " + serviceAreaInfo);
            return;
        }
        registerGateway(ndGateway);

        AppLog.debugTagged("ServiceAreaManager", "onGatewayAssociated!!! serviceArea: " + serviceAreaInfo);
    }

    @Override
    public void onGatewayInfoUpdated(NDGateway ndGateway) {

    }

}
