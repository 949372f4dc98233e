/*
 * Binds the app to RemoteClientService and gives it the app UUID, a callback, and the IDs and auth
 * keys of all associated gateways, then starts cloud discovery there. Gateway info frames from the
 * service are Base64-decoded and parsed into NDGatewayImpl objects, given the auth of the matching
 * local gateway, and kept per ID in remoteNDGatewayMap. Later port updates write tunnel addresses
 * and ports into those entries and forward the gateway to the discovery callback. Association
 * changes from the gateway manager are mirrored into the service, and lock guards the map against
 * the binder and listener threads.
 */
package com.mirilin.lib.internal.gateway.remote;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;

import com.mirilin.lib.NDContext;
import com.mirilin.lib.NDGatewayApplication;
import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.gateway.NDGatewayManager;
import com.mirilin.lib.internal.discovery.IServiceDiscoveryPacketFinder;
import com.mirilin.lib.internal.discovery.ServiceDiscoveryPacketV3;
import com.mirilin.lib.internal.discovery.ServiceDiscoveryTask;
import com.mirilin.lib.internal.gateway.impl.NDGatewayImpl;
import com.mirilin.lib.internal.gateway.remote.aidl.IRemoteService;
import com.mirilin.lib.internal.gateway.remote.aidl.IRemoteServiceCallback;
import com.mirilin.lib.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RemoteConnectionManager implements CloudClientManager.IServiceDiscoveryListener, NDGatewayManager.IAssociationChangeListener {

    private final String TAG = "RemoteConnectionMgr";
    /**
     * Process-wide singleton; only the context passed on the first getInstance call is used.
     */
    private static RemoteConnectionManager mInstance;
    private Context mContext = null;
    /**
     * Parses decoded info frames into gateway objects.
     */
    private IServiceDiscoveryPacketFinder finder = new ServiceDiscoveryPacketV3();
    private IRemoteService mService;
    protected final Object lock = new Object();
    private ServiceDiscoveryTask.IServiceDiscoveryCallback<NDGatewayImpl> serviceDiscoveryCallback;
    /**
     * One RemoteNDGateway per gateway ID; rediscovery updates the existing entry instead of
     * replacing it.
     */
    private Map<String, RemoteNDGateway> remoteNDGatewayMap = new HashMap<>();
    /**
     * Caller's listener, which receives the binding events this class handles first.
     */
    private ServiceConnection connectionCallback;

    private RemoteConnectionManager(Context context) {
        // Holds the application context, which lives as long as the process and is safe to keep in
        // a singleton.
        mContext = context.getApplicationContext();
    }

    /**
     * Synchronized, so concurrent first calls still create a single instance.
     */
    public static synchronized RemoteConnectionManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new RemoteConnectionManager(context);

        }
        return mInstance;
    }

    /**
     * The application object must be an NDGatewayApplication, otherwise the cast throws
     * ClassCastException.
     */
    public String getAppUUID(Context context) {
        return ((NDGatewayApplication) context.getApplicationContext()).getAppUUID();
    }

    /**
     * Reports false both while unbound and when the remote call fails.
     */
    public boolean isCloudClientRegistered() {
        if (mService != null) {
            try {
                return mService.isRegistered();
            } catch (RemoteException e) {
                return false;
            }
        }
        return false;
    }


    /**
     * Handed to the service in onServiceConnected; its methods are called by the service over
     * Binder.
     */
    private final IRemoteServiceCallback.Stub callback = new IRemoteServiceCallback.Stub() {

        @Override
        public void onRemoteGatewayInfoUpdate(String gatewayInfoFrame) throws RemoteException {

            LogUtil.LOGD(TAG, "onRemoteGatewayInfoUpdate: " + gatewayInfoFrame);
            // A frame that createDevice cannot turn into a gateway gives null and is dropped.
            byte[] tempByte = Base64.decode(gatewayInfoFrame, Base64.NO_WRAP);
            NDGatewayImpl gateway = (NDGatewayImpl) finder.createDevice(tempByte);
            if (gateway != null) {
                RemoteNDGateway remoteNDGateway = new RemoteNDGateway(mContext, gateway);
                // Only gateways already known locally are accepted; the local auth is copied onto
                // the parsed gateway, and frames for unknown IDs are logged and dropped.
                NDGatewayImpl localNDGateway = (NDGatewayImpl) NDContext.getNDContext(mContext).getGatewayManager().getNDGateway(remoteNDGateway.getID());
                if (localNDGateway != null) {
                    remoteNDGateway.getCloudNDGateway().auth = localNDGateway.auth;
                    onCloudServiceDiscoveryUpdate(remoteNDGateway);
                } else {
                    LogUtil.LOGD(TAG, "ClientEventCallback(): localNDGateway not found");
                }
            }
        }

        @Override
        public void onRemoteGatewayPortUpdate(String remoteGatewayId, int port_type, String service_address, int service_port) throws RemoteException {

            // Only the lookup is done under lock; the gateway fields are updated outside it.
            RemoteNDGateway remoteNDGateway;
            synchronized (lock) {
                remoteNDGateway = remoteNDGatewayMap.get(remoteGatewayId);
            }
            // Port updates for gateways whose info frame was never accepted are ignored.
            if (remoteNDGateway == null)
                return;
            LogUtil.LOGI(TAG, "remoteNDGateway: " + remoteNDGateway.getCloudNDGateway().getName() + ", port type:" + port_type + ", port: " + service_port);
            // The address is written before the switch, so an unknown port type still changes the
            // address and is still forwarded. For example, TUNNEL_TYPE_MQTT with port 40001 sets
            // the address and mqttPort = 40001.
            remoteNDGateway.getCloudNDGateway().service_address_v4 = service_address;
            switch (port_type) {
                case RemoteClientService.TUNNEL_TYPE_HTTP: // secured HTTP port
                    remoteNDGateway.getCloudNDGateway().secured_service_port = service_port;
                    break;
                case RemoteClientService.TUNNEL_TYPE_MQTT: // MQTT port
                    remoteNDGateway.getCloudNDGateway().mqttPort = service_port;
                    break;
                case RemoteClientService.TUNNEL_TYPE_RTSP: // camera streaming port
                    remoteNDGateway.getCloudNDGateway().cameraStreamingPort = service_port;
                    break;
            }
            // serviceDiscoveryCallback is set in startCloudDiscovery before binding, so it is in
            // place by the time the service calls back.
            serviceDiscoveryCallback.onServiceDiscoveryUpdate(remoteNDGateway.getCloudNDGateway());

        }
    };

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing mService makes the remote calls in this class skip until the service
            // reconnects.
            mService = null;
            if (connectionCallback != null) {
                connectionCallback.onServiceDisconnected(componentName);
            }
        }

        @Override
        public void onBindingDied(ComponentName name) {
            // ServiceConnection.onBindingDied exists only from API 26 (O), so the call is skipped
            // on older platforms.
            if (connectionCallback != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                connectionCallback.onBindingDied(name);
            }
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            LogUtil.LOGD(TAG, "onServiceConnected: " + componentName + ", " + iBinder.toString());
            // The service gets the UUID, callback and gateway list before startCloudDiscovery, so
            // discovery starts with every gateway already registered.
            mService = IRemoteService.Stub.asInterface(iBinder);
            try {
                mService.setAppUUID(getAppUUID(mContext));
                mService.setCallback(callback);
                List<NDGateway> associatedNDGatewayList = NDContext.getNDContext(mContext).getGatewayManager().getAssociatedNDGatewayList();
                List<String> gatewayIds = new ArrayList<>(associatedNDGatewayList.size());
                // gatewayIds and gatewayKeys are parallel lists: index i holds the ID and auth of
                // the same gateway.
                List<String> gatewayKeys = new ArrayList<>(associatedNDGatewayList.size());
                for (NDGateway ndGateway : associatedNDGatewayList) {
                    gatewayIds.add(ndGateway.getID());
                    // Assumes every associated gateway is an NDGatewayImpl.
                    gatewayKeys.add(((NDGatewayImpl) ndGateway).auth);
                }
                mService.setGatewayList(gatewayIds, gatewayKeys);
                mService.startCloudDiscovery();
                if (connectionCallback != null) {
                    connectionCallback.onServiceConnected(componentName, iBinder);
                }
            } catch (RemoteException e) {
                // If any remote call fails, the caller's onServiceConnected is not invoked.
                e.printStackTrace();
            }

        }


    };


    @Override
    public void onCloudServiceDiscoveryUpdate(RemoteNDGateway remoteNDGateway) {
        LogUtil.LOGD(TAG, "onCloudServiceDiscoveryUpdate(): " + remoteNDGateway.getID());
        synchronized (lock) {
            if (!remoteNDGatewayMap.containsKey(remoteNDGateway.getID())) {
                remoteNDGatewayMap.put(remoteNDGateway.getID(), remoteNDGateway);
            } else {
                RemoteNDGateway tempRemoteNDGateway = remoteNDGatewayMap.get(remoteNDGateway.getID());
                LogUtil.LOGE(TAG, "on cloud service discovery on map: " + tempRemoteNDGateway.getID());
                NDGatewayImpl gatewayImpl = remoteNDGateway.getCloudNDGateway();
                // setCloudNDGateway carries the known address and tunnel ports over to the newly
                // parsed gateway.
                tempRemoteNDGateway.setCloudNDGateway(gatewayImpl);
            }
        }
    }

    @Override
    public void onGatewayAssociated(NDGateway gateway) {
        // Does nothing while unbound; gateways associated before binding reach the service through
        // setGatewayList instead.
        LogUtil.LOGD("RemoteConnectionManager::onGatewayAssociated()");
        if (mService != null) {
            try {
                mService.addGateway(gateway.getID(), ((NDGatewayImpl) gateway).auth);
                mService.fetchDeviceStatus();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onGatewayRemoved(NDGateway gateway) {
        // The service calls and the map removal both run while holding lock.
        synchronized (lock) {
            if (mService != null) {
                try {
                    mService.removeGateway(gateway.getID());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            Iterator<RemoteNDGateway> iterator = remoteNDGatewayMap.values().iterator();
            while (iterator.hasNext()) {
                RemoteNDGateway remoteGateway = iterator.next();
                // IDs are map keys, so at most one entry matches and the loop stops after it.
                if (gateway.getID().equals(remoteGateway.getID())) {
                    if (mService != null) {
                        try {
                            mService.hangupTunnel(remoteGateway.getID());
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    iterator.remove();
                    break;
                }
            }
        }
    }

    public void removeAllRemoteGateway() {
        synchronized (lock) {
            // The local map is emptied whether or not the service is bound.
            remoteNDGatewayMap.clear();
            if (mService != null) {
                try {
                    mService.hangupAllTunnel();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Each call replaces both callbacks. Binding with BIND_AUTO_CREATE starts the service if
     * needed, and setup continues in onServiceConnected.
     */
    public void startCloudDiscovery(ServiceDiscoveryTask.IServiceDiscoveryCallback<NDGatewayImpl> callback, ServiceConnection connectionCallback) {
        LogUtil.LOGW(TAG, "startCloudDiscovery,  pid: " + android.os.Process.myPid());
        this.serviceDiscoveryCallback = callback;
        this.connectionCallback = connectionCallback;
        NDContext.getNDContext(mContext).getGatewayManager().addAssociationChangeListener(this);
        Intent intent = new Intent(mContext, RemoteClientService.class);
        mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    public void stopCloudDiscovery() {
        LogUtil.LOGW(TAG, "stopCloudDiscovery");
        // Unbinding is attempted even before the connection arrives. IllegalArgumentException
        // covers unbinding a connection that is no longer registered.
        if (mService != null) {
            try {
                mService.stopCloudDiscovery();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        try {
            mContext.unbindService(mConnection);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        // The listener is removed last, after the service has been told to stop.
        NDContext.getNDContext(mContext).getGatewayManager().removeAssociationChangeListener(this);
    }
}
