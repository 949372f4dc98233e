/*
 * Singleton in the app process that binds RemoteClientService, gives it the associated gateways
 * and their auth values from GatewayManager, and starts cloud discovery once connected. The
 * service sends back base64 status packets; these are decoded, matched against local gateways for
 * their auth, and stored as sessions by id. Port updates then patch the stored gateway's address
 * and port and pass it to the discovery callback given to startCloudDiscovery. As an association
 * listener it tells the service about added and removed gateways, and stopCloudDiscovery asks the
 * service to stop, unbinds and unregisters the listener.
 */
package com.quavofen.ecogenie.ndgateway.remote;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;

import app.log.AppLog;
import app.gateway.manager.GatewayManager;
import app.util.ApplicationHelper;

import com.quavofen.ecogenie.ndgateway.remote.aidl.RemoteService;
import com.quavofen.ecogenie.ndgateway.remote.aidl.RemoteServiceCallback;
import com.mirilin.lib.accessory.device.NDAccessory;
import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.internal.discovery.IServiceDiscoveryPacketFinder;
import com.mirilin.lib.internal.discovery.ServiceDiscoveryPacketV3;
import com.mirilin.lib.internal.discovery.ServiceDiscoveryTask;
import com.mirilin.lib.internal.gateway.GenericNDGateway;
import com.mirilin.lib.internal.gateway.impl.base.NDHttpGateway;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The helper for remote accessing OR requesting
 */

public class RemoteConnectionManager implements CloudClientManager.CloudDiscoveryListener,
        GatewayManager.AccessoryAssociationListener {

    /**
     * The application context, which the singleton can hold safely.
     */
    private Context context;

    private static RemoteConnectionManager instance;

    /**
     * Binder proxy; null before onServiceConnected and after onServiceDisconnected, and each use
     * outside onServiceConnected checks for null first.
     */
    private RemoteService remoteClient;
    /**
     * The caller's connection, told about connect, disconnect and binding-death events after this
     * class handles them.
     */
    private ServiceConnection externalConnection;
    private IServiceDiscoveryPacketFinder packetFinder = new ServiceDiscoveryPacketV3();
    /**
     * Set by startCloudDiscovery, which has to run before any port update arrives, since the
     * update handler calls it without a check.
     */
    private ServiceDiscoveryTask.IServiceDiscoveryCallback<GenericNDGateway> discoveryCallback;

    protected final Object sessionLock = new Object();

    /**
     * Local sessions by gateway id, separate from the map the service keeps.
     */
    private Map<String, RemoteNDGateway> sessions = new HashMap<>();

    @Override
    public void onGatewayAssociated(NDGateway gateway) {
        // Adds the new gateway's id and auth to the service's list, then asks for fresh status so
        // the new gateway is picked up without waiting for a keep-alive.
        AppLog.debug("RemoteConnectionManager::onGatewayAssociated()");
        // notify cloud service discovery connect or add gateway
        if (remoteClient != null) {
            try {
                remoteClient.addGateway(gateway.getID(), ((GenericNDGateway)gateway).auth);
                remoteClient.fetchDeviceStatus();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onAccessoryRemoved(NDGateway gateway,
                                   NDAccessory accessory) {
    }

    @Override
    public void onAccessoryPaired(NDGateway gateway,
                                  NDAccessory accessory) {
    }

    @Override
    public void onGatewaysReloaded() {
    }

    @Override
    public void onGatewayRemoved(NDGateway gateway) {
        // Removes the id from the service's list first, then drops only the first matching local
        // session and hangs up its tunnels in the service.
        synchronized(sessionLock) {
            if (remoteClient != null) {
                try {
                    remoteClient.removeGateway(gateway.getID());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            for ( Iterator<RemoteNDGateway> iterator = sessions.values().iterator();
                  iterator.hasNext();) {
                RemoteNDGateway session = iterator.next();
                if (gateway.getID().equals(session.getGatewayId())) {
                    if (remoteClient != null) {
                        try {
                            remoteClient.hangupTunnel(session.getGatewayId());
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

    /**
     * Local sessions are cleared first, then the service closes every tunnel.
     */
    public void clearSessions() {
        synchronized(sessionLock) {
            sessions.clear();
            if ( remoteClient != null) {
                try {
                    remoteClient.hangupAllTunnel();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void stopCloudDiscovery() {
        AppLog.warn("RemoteConnectionMgr", "stopCloudDiscovery");
        if ( remoteClient != null) {
            try {
                remoteClient.stopCloudDiscovery();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // unbindService throws IllegalArgumentException when not bound. That case is
        // caught here.
        try {
            // Unbinds only after the stop call, so the service can queue its disconnect while the
            // binding is still held.
            context.unbindService(serviceConnection);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        GatewayManager.getInstance(context).removeAssociationChangeListener(this);
    }

    /**
     * Synchronized, so threads racing on the first call share one instance.
     */
    public static synchronized RemoteConnectionManager getInstance(Context context) {
        if (instance == null) {
            instance = new RemoteConnectionManager(context);
        }
        return instance;
    }

    private RemoteConnectionManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Stores the callback and connection, listens for association changes and binds with
     * BIND_AUTO_CREATE, which creates the service if needed. The rest of the setup happens in
     * onServiceConnected.
     */
    public void startCloudDiscovery(ServiceDiscoveryTask.IServiceDiscoveryCallback<GenericNDGateway> cb,
                                    ServiceConnection conn) {
        AppLog.warn("RemoteConnectionMgr", "startCloudDiscovery,  pid: " + android.os.Process.myPid());

        discoveryCallback = cb;
        externalConnection = conn;
        GatewayManager.getInstance(context).addAssociationChangeListener(this);
        Intent intent = new Intent(context, RemoteClientService.class);
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Unlike the service's registerSession, this opens no tunnels; it only stores the gateway
     * data, or refreshes it for a known id.
     */
    public void addOrUpdateSession(RemoteNDGateway gateway) {
        AppLog.debugTagged("RemoteConnectionMgr", "onCloudServiceDiscoveryUpdate(): " + gateway.getGatewayId());
        synchronized(sessionLock) {
            if (!sessions.containsKey(gateway.getGatewayId())) {
                sessions.put(gateway.getGatewayId(), gateway);
            }
            else {
                RemoteNDGateway session = sessions.get(gateway.getGatewayId());
                AppLog.errorTagged("RemoteConnectionMgr", "on cloud service discovery on map: " + session.getGatewayId());
                session.updateGateway(gateway.getGateway());
            }
        }
    }

    /**
     * Returns false when unbound or when the binder call fails.
     */
    public boolean isRemoteRegistered() {
        boolean isRegistered = false;
        if ( remoteClient != null) {
            try {
                isRegistered = remoteClient.isRegistered();
            } catch (RemoteException e) {
                isRegistered = false;
            }
        }

        return isRegistered;
    }

    private final RemoteServiceCallback.Stub remoteCallback = new RemoteServiceCallback.Stub() {

        @Override
        public void onRemoteGatewayInfoUpdate(String info) throws RemoteException {
            // Runs on a binder thread of this process.
            AppLog.debugTagged("RemoteConnectionMgr", "onRemoteGatewayInfoUpdate: " + info);
            byte[] packetData = Base64.decode(info, Base64.NO_WRAP);
            GenericNDGateway gateway = (GenericNDGateway)packetFinder.createDevice(packetData);
            if (gateway != null) {
                RemoteNDGateway remoteGateway = new RemoteNDGateway(context, gateway);
                // The auth comes from the gateway that GatewayManager knows locally; ids it does
                // not know are logged and ignored.
                NDHttpGateway localNDGateway = (GenericNDGateway)GatewayManager.
                        getInstance(context).getNDGateway(remoteGateway.getGatewayId());
                if (localNDGateway != null) {
                    remoteGateway.getGateway().auth = localNDGateway.auth;
                    addOrUpdateSession(remoteGateway);
                }
                else {
                    AppLog.debugTagged("RemoteConnectionMgr", "ClientEventCallback(): localNDGateway not found");
                }
            }
        }

        @Override
        public void onRemoteGatewayPortUpdate(String id, int type, String ipv4, int port) throws RemoteException {
            RemoteNDGateway session;
            synchronized(sessionLock) {
                // Looks the session up under the lock, then patches it outside the lock.
                session = sessions.get(id);
            }
            if (session == null) {
                return;
            }

            GenericNDGateway gateway = session.getGateway();
            // The address is always updated; type picks the port field: 1 sets
            // secured_service_port, 0 sets mqttPort and 2 sets cameraStreamingPort. For example,
            // (id, 2, addr, p) sets cameraStreamingPort to p, and any other type changes only the
            // address.
            gateway.service_address_v4 = ipv4;
            switch (type) {
                case 1:
                    gateway.secured_service_port = port;
                    break;
                case 0:
                    gateway.mqttPort = port;
                    break;
                case 2:
                    gateway.cameraStreamingPort = port;
                    break;
                default:
                    break;
            }
            // Called for every update of a known session, including types that set no port.
            discoveryCallback.onServiceDiscoveryUpdate(gateway);
        }
    };

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            AppLog.debugTagged("RemoteConnectionMgr", "onServiceConnected: " + className + ", " + service.toString());
            // wrap the binder in the remote service interface
            remoteClient = RemoteService.Stub.asInterface(service);
            try {
                // Order matters: the service's manager sends the app uuid when it starts the
                // client, and it queries only listed ids, so both are set before
                // startCloudDiscovery.
                remoteClient.setAppUUID(ApplicationHelper.getAppName(context));
                remoteClient.registerCallback(remoteCallback);
                final List<NDGateway> associatedNDGatewayList = GatewayManager.getInstance(context).getAssociatedNDGatewayList();
                // Ids and auths are added in one loop, giving the same index order that
                // setGatewayList expects.
                ArrayList<String> ids = new ArrayList<>(associatedNDGatewayList.size());
                ArrayList<String> auths = new ArrayList<>(associatedNDGatewayList.size());
                for ( NDGateway gateway : associatedNDGatewayList) {
                    ids.add(gateway.getID());
                    auths.add(((GenericNDGateway)gateway).auth);
                }
                remoteClient.setGatewayList(ids, auths);
                remoteClient.startCloudDiscovery();
                // The caller is told only after setup succeeds; a RemoteException skips this.
                if ( externalConnection != null) {
                    externalConnection.onServiceConnected(className, service);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Cleared so later calls stop using the lost binder.
            remoteClient = null;
            if ( externalConnection != null) {
                externalConnection.onServiceDisconnected(arg0);
            }
        }

        @Override
        public void onBindingDied(ComponentName name) {
            // onBindingDied exists only from API 26, so the caller's method is called only there.
            if ( externalConnection != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                externalConnection.onBindingDied(name);
            }
        }
    };
}
