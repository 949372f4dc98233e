/*
 * Bound Android service that exposes the cloud client manager through the IRemoteService AIDL
 * binder. Most binder calls delegate straight to the CloudClientManager singleton. Connect and
 * disconnect are instead posted to a dedicated HandlerThread, so they run in order on one thread.
 * A disconnect hangs up all remote gateways, destroys the client, quits the worker looper and
 * drops the handler and manager references, and the next connect then starts a fresh worker
 * thread.
 */
package com.mirilin.lib.internal.gateway.remote;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.mirilin.lib.internal.gateway.remote.aidl.IRemoteService;
import com.mirilin.lib.internal.gateway.remote.aidl.IRemoteServiceCallback;
import com.mirilin.lib.utils.LogUtil;

import java.util.List;

public class RemoteClientService extends Service {
	private String TAG = "RemoteClient";
	
    public static final int TUNNEL_TYPE_MQTT   = 0x00;
    public static final int TUNNEL_TYPE_HTTP   = 0x01;
    public static final int TUNNEL_TYPE_RTSP   = 0x02;
	
	private CloudClientManager mCloudClientMgr;
	
	private HandlerThread clientWorkerThread;
	private Handler workerThreadHandler;
	
	private final IRemoteService.Stub mBinder = new IRemoteService.Stub() {
		
		@Override
		public boolean isRegistered() throws RemoteException {
			return getCloudClientManager().isRegistered();
		}

		@Override
		public void startCloudDiscovery() throws RemoteException {
			LogUtil.LOGD(TAG, "startCloudDiscovery, "+" pid: " + android.os.Process.myPid());
			// Clears the suspend flag before the connect is queued.
			getCloudClientManager().setSuspend(false);			
			connectCloudClient();
		}
		
		@Override
		public void stopCloudDiscovery() throws RemoteException {
			getCloudClientManager().setSuspend(true);
			disconnectCloudClient();
		}
		
		@Override
		public void setAppUUID(String uuid) throws RemoteException {
			getCloudClientManager().setAppUUID(uuid);
		}
		
		@Override
		public void fetchDeviceStatus() {
			getCloudClientManager().getDeviceStatus();
		}
		
		@Override
		public void setGatewayList(List<String> uuidList, List<String> authList) {
			getCloudClientManager().setGatewayList(uuidList, authList);
		}

		@Override
		public void addGateway(String uuid, String auth)
				throws RemoteException {
			
			getCloudClientManager().addGateway(uuid, auth);
		}

		@Override
		public void removeGateway(String uuid) throws RemoteException {
			getCloudClientManager().removeGateway(uuid);
		}
		
		
		@Override
		public void setCallback(IRemoteServiceCallback callback)
				throws RemoteException {
			getCloudClientManager().setRemoteServiceCallback(callback);
		}


		@Override
		public void hangupTunnel(String gatewayID) throws RemoteException {
			getCloudClientManager().removeRemoteGateway(gatewayID);
		}
		
		@Override
		public void hangupAllTunnel() throws RemoteException {
			getCloudClientManager().removeAllRemoteGateway();
		}

		@Override
		public void createTunnel(String gatewayID, String url, int type)
				throws RemoteException {
			
		}

		@Override
		public void checkTunnelAlive(String gatewayID) throws RemoteException {
			
		}

		@Override
		public void tryToPunchRemote(String gatewayID) throws RemoteException {
			
		}
		
	};
	
	/**
	 * Synchronized on the service, the same monitor the disconnect runnable uses while clearing
	 * the handler. It builds a new worker thread when none is alive or the handler was cleared.
	 * Otherwise it cancels a disconnect still queued, so a later connect overrides it and repeated
	 * disconnects collapse into one.
	 */
	private synchronized Handler getWorkerThreadHandler(){
		if ( !isAlive() || workerThreadHandler == null ) {
			clientWorkerThread = new HandlerThread("CloudClientWorkerThread");
			clientWorkerThread.start();
			workerThreadHandler = new Handler(clientWorkerThread.getLooper());
		}else{
			// a pending disconnect is cancelled when the worker is reused
			workerThreadHandler.removeCallbacks(disconnectRunnable);
		}
		return workerThreadHandler;
	}

	private final Runnable connectRunnable = new Runnable() {
		@Override
		public void run() {
			// A runnable that runs after its thread was retired does nothing.
			if( isAlive() )
				getCloudClientManager().connectCloudClient();
		}
	};
	 
	private final Runnable disconnectRunnable = new Runnable() {
		@Override
		public void run() {
			if( isAlive() ) {
		        LogUtil.LOGD(TAG,"invoke disconnectCloudClient");
		 		// Gateways are hung up before the client is destroyed.
		 		getCloudClientManager().removeAllRemoteGateway();
		 		getCloudClientManager().disconnectCloudClient();
		 		
		 		// Clearing the handler under the service monitor makes the next
		 		// getWorkerThreadHandler call start a new thread.
		 		synchronized (RemoteClientService.this) {
		 			if ( Looper.myLooper() != null)
		 				Looper.myLooper().quit();
		 			clientWorkerThread.interrupt();
		 			workerThreadHandler = null;
		 			mCloudClientMgr = null;
		 		}
			}
		}
	};
	
	private boolean isAlive(){
		// An interrupted worker counts as retired, even if its looper is still running.
		if ( clientWorkerThread == null || clientWorkerThread.isInterrupted() )
			return false;
		return true;
	}
	
	private void stopThread(){
	    clientWorkerThread.interrupt();
	}
	 
	
	public void connectCloudClient() {
		LogUtil.LOGD(TAG,"post connectCloudClient");
		// Handler.post returns false once the looper has quit. The thread is then marked
		// interrupted so getWorkerThreadHandler builds a new one, and the post is repeated there.
		if ( !getWorkerThreadHandler().post(connectRunnable) ) {
			stopThread();
			getWorkerThreadHandler().post(connectRunnable);
		}
	}

	public void disconnectCloudClient() {
		LogUtil.LOGD(TAG,"post disconnectCloudClient");
		if ( !getWorkerThreadHandler().post(disconnectRunnable) ) {
			stopThread();
			getWorkerThreadHandler().post(disconnectRunnable);
		}
	}
	
	public CloudClientManager getCloudClientManager(){
		// Re-fetched after a disconnect cleared it, and it resolves to the same process-wide
		// singleton.
		if( mCloudClientMgr == null ) mCloudClientMgr = CloudClientManager.getInstance(this);
		return mCloudClientMgr;
	}

	 
    @Override
    public IBinder onBind( Intent intent ){
        return mBinder;
    }
 
    @Override
    public void onDestroy(){
    	// Kills the current process, which ends the worker thread and the cloud client along with
    	// it.
    	android.os.Process.killProcess(android.os.Process.myPid());
        super.onDestroy();
    }
    
}
