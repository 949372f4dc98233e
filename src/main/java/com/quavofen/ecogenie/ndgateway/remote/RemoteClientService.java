/*
 * Bound service that exposes the cloud manager through the RemoteService binder. Most binder calls
 * go straight to the cached CloudClientManager. Starting and stopping discovery instead post
 * runnables to a single HandlerThread worker, so the client is built and torn down in order, away
 * from binder threads. obtainWorkerHandler creates the worker on demand and cancels a pending
 * disconnect when new work arrives; the disconnect runnable retires the worker when no other work
 * is queued, and destroying the service ends its own process.
 */
package com.quavofen.ecogenie.ndgateway.remote;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import app.log.AppLog;
import com.quavofen.ecogenie.ndgateway.remote.aidl.RemoteService;
import com.quavofen.ecogenie.ndgateway.remote.aidl.RemoteServiceCallback;

import java.util.List;

public class RemoteClientService extends Service {
    /**
     * Cached lazily; the disconnect runnable clears it and getCloudClientManager fetches it again.
     */
    private CloudClientManager cloudManager;
    private String logTag = "RemoteClient";

    /**
     * The thread and its handler are replaced together, inside methods synchronized on the
     * service.
     */
    private HandlerThread workerThread;
    private Handler workerHandler;

    /**
     * Its methods run on binder threads, so connect and disconnect are queued to the worker rather
     * than run here.
     */
    private final RemoteService.Stub binder = new RemoteService.Stub() {
        @Override
        public void registerCallback(RemoteServiceCallback callback) throws RemoteException {
            getCloudClientManager().setRemoteListener(callback);
        }

        @Override
        public void addGateway(String id, String auth) throws RemoteException {
            getCloudClientManager().addDevice(id, auth);
        }

        @Override
        public void fetchDeviceStatus() throws RemoteException {
            getCloudClientManager().requestDeviceStatus();
        }

        @Override
        public void hangupAllTunnel() throws RemoteException {
            getCloudClientManager().closeAllSessions();
        }

        @Override
        public void hangupTunnel(String gid) throws RemoteException {
            getCloudClientManager().removeSession(gid);
        }

        @Override
        public boolean isRegistered() throws RemoteException {
            return getCloudClientManager().isRegistered();
        }

        @Override
        public void removeGateway(String id) throws RemoteException {
            getCloudClientManager().removeDevice(id);
        }

        @Override
        public void setAppUUID(String uuid) throws RemoteException {
            getCloudClientManager().setAppUuid(uuid);
        }

        @Override
        public void setGatewayList(List<String> idList, List<String> authList) throws RemoteException {
            getCloudClientManager().setDeviceList(idList, authList);
        }

        @Override
        public void startCloudDiscovery() throws RemoteException {
            AppLog.debugTagged(logTag, "startCloudDiscovery,  pid: " + android.os.Process.myPid());

            // The manager's method for this has an empty body.
            getCloudClientManager().onCloudDiscoveryStateChanged(false);

            // Calls the service's queued connect, not the manager's method directly.
            connectCloudClient();
        }

        @Override
        public void stopCloudDiscovery() throws RemoteException {
            getCloudClientManager().onCloudDiscoveryStateChanged(true);
            disconnectCloudClient();
        }

        @Override
        public void tryToPunchRemote(String gid) throws RemoteException {
        }


        @Override
        public void checkTunnelAlive(String gid) throws RemoteException {
        }

        @Override
        public void createTunnel(String gid, String host, int port) throws RemoteException {
        }
    };

    private final Runnable connectRunnable = new Runnable() {
        @Override
        public void run() {
            // After a disconnect has interrupted the worker, a connect still running on it is
            // skipped.
            if (isWorkerAlive()) {
                getCloudClientManager().connectCloudClient();
            }
        }
    };
    /**
     * Sessions are closed before the cloud client is destroyed. Unless more work was posted
     * meanwhile, the worker looper is then quit and
     * the thread interrupted, so isWorkerAlive turns false and the next obtainWorkerHandler starts
     * a fresh thread. Clearing cloudManager only drops this field; getInstance still returns the
     * same cached singleton.
     */
    private final Runnable disconnectRunnable = new Runnable() {
        @Override
        public void run() {
            if (isWorkerAlive()) {
                AppLog.debugTagged(logTag, "invoke disconnectCloudClient");
                getCloudClientManager().closeAllSessions();
                getCloudClientManager().disconnectCloudClient();

                // Holds the service lock so obtainWorkerHandler cannot hand out this handler while
                // it is being retired. post(Runnable) queues messages with what 0, so
                // hasMessages(0) sees any runnable still pending.
                synchronized (RemoteClientService.this) {
                    // a connect posted while this ran is still queued; keep the worker for it
                    if (workerHandler.hasMessages(0))
                        return;
                    // The runnable runs on the worker, so myLooper is the worker's looper;
                    // quitting it discards anything left in its queue.
                    if ( Looper.myLooper() != null)
                        Looper.myLooper().quit();
                    // The interrupt flag is what isWorkerAlive checks, so later calls build a new
                    // thread.
                    workerThread.interrupt();

                    workerHandler = null;
                    cloudManager = null;
                }
            }
        }
    };

    /**
     * Reuses a live handler and cancels a queued disconnect, so a start that follows a stop keeps
     * the worker and the client. Otherwise it starts a new thread and handler.
     */
    private synchronized Handler obtainWorkerHandler() {
        if ( isWorkerAlive() && workerHandler != null) {
            workerHandler.removeCallbacks(disconnectRunnable);
            return workerHandler;
        }
        workerThread = new HandlerThread("CloudClientWorkerThread");
        workerThread.start();
        // getLooper waits until the new thread has prepared its looper, so the handler is bound to
        // the worker.
        workerHandler = new Handler(workerThread.getLooper());

        return workerHandler;
    }

    private boolean isWorkerAlive() {
        // Alive means not interrupted; it does not test whether the thread is still running.
        return workerThread != null && !workerThread.isInterrupted();
    }

    private void interruptWorker() {
        workerThread.interrupt();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // terminate the service process
        android.os.Process.killProcess(android.os.Process.myPid());

        super.onDestroy();
    }

    public synchronized void disconnectCloudClient() {
        AppLog.debugTagged(logTag, "post disconnectCloudClient");
        // post returns false once the worker's looper has quit. Interrupting the worker then makes
        // the second obtainWorkerHandler build a fresh thread, and the post is retried there.
        if ( !obtainWorkerHandler().post(disconnectRunnable)) {
            interruptWorker();
            obtainWorkerHandler().post(disconnectRunnable);
        }
    }

    public CloudClientManager getCloudClientManager() {
        if (cloudManager == null) {
            // getInstance returns the same cached manager, so clearing the field never creates a
            // second manager.
            cloudManager = CloudClientManager.getInstance(this);
        }

        return cloudManager;
    }

    public synchronized void connectCloudClient() {
        AppLog.debugTagged(logTag, "post connectCloudClient");
        if ( !obtainWorkerHandler().post(connectRunnable)) {
            interruptWorker();
            obtainWorkerHandler().post(connectRunnable);
        }
    }
}
