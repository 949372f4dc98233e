/*
 * Keeps one process-wide cloud signaling client, connects and tears it down under clientLock, and
 * turns its device-status events into remote gateway objects. When the client reports state 4
 * (registered) or a keep-alive event, getDeviceStatus asks on a new thread for the status of the
 * known gateway IDs. A status reply of type 1 is forwarded raw to the registered callback, then
 * decoded from Base64 into a gateway, given the auth stored for its ID and merged into
 * remoteNDGatewayMap. The parallel ID and auth lists are guarded by gatewayListUpdateLock, and the
 * gateway map by lock. Tunnel connections reported by gateways go back to the same callback.
 */
package com.mirilin.lib.internal.gateway.remote;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;

import com.mirilin.lib.internal.NDConfig;
import com.mirilin.lib.internal.discovery.IServiceDiscoveryPacketFinder;
import com.mirilin.lib.internal.discovery.ServiceDiscoveryPacketV3;
import com.mirilin.lib.internal.gateway.impl.NDGatewayImpl;
import com.mirilin.lib.internal.gateway.remote.aidl.IRemoteServiceCallback;
import com.mirilin.lib.utils.LogUtil;

import io.mirilin.ndcloudclient.DeviceStatus;
import io.mirilin.ndcloudclient.LinkNextCloudClient;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Acts as the tunnel-connected listener of every newly discovered gateway, so port updates from
 * all of them funnel into onTunnelConnected.
 */
class CloudClientManager implements RemoteNDGateway.IOnTunnelConnectedListener {
	private static final String TAG = "CloudClientManager";

	public interface IServiceDiscoveryListener {
		public void onCloudServiceDiscoveryUpdate(RemoteNDGateway remoteNDGw);
	}
	private IServiceDiscoveryListener cloudClientListener;
	
	private static CloudClientManager mInstance;
	/**
	 * Set only on the first getInstance call, always to the application context.
	 */
	private static Context mContext;
	
	/**
	 * Replaced on each real connect and set to null on disconnect; state callbacks from any other
	 * instance are ignored.
	 */
	public  static LinkNextCloudClient mCloudClient;
	private String mAppUUID;
	/**
	 * The two lists are parallel: the auth at index i belongs to the gateway ID at index i. Both
	 * stay null until setGatewayList, which stores the caller's lists as given.
	 */
	private List<String> mGatewayIdList;
	private List<String> mAuthList;

	/**
	 * Last state reported by the current client; 4 means registered, and disconnect resets it to
	 * 0.
	 */
	private int mCloudClientState;
	/**
	 * True after a disconnect, which makes the next connect build a new client.
	 */
	private boolean isClientHangup;

	private String mSignalingDNS = "relay.example";
	private IServiceDiscoveryPacketFinder finder = new ServiceDiscoveryPacketV3();

	private final Object clientLock = new Object();

	private boolean isSuspend = false;
	
	private IRemoteServiceCallback callback;

	private Map<String, RemoteNDGateway> remoteNDGatewayMap = new HashMap<String, RemoteNDGateway>();
	private final Object gatewayListUpdateLock = new Object();

	
	/**
	 * Finds the gateway's index in the ID list and returns the auth at that index, e.g. IDs [A, B]
	 * with auths [x, y] gives y for B. Returns null when the lists are unset or the ID is unknown.
	 */
	private String getAuth(String gatewayID) {
		synchronized (gatewayListUpdateLock) {
			if (mGatewayIdList != null) {
				int index = mGatewayIdList.indexOf(gatewayID);
				if (index >= 0) {
					return mAuthList.get(index);
				}
			}
			return null;
		}
	}
	
	private LinkNextCloudClient.LinkNextCloudClientCallback cloudClientCallback = new LinkNextCloudClient.LinkNextCloudClientCallback() {
		@Override
		public void ClientActionFailedCallback(LinkNextCloudClient client,
				int action, int failedReason) {
			LogUtil.LOGW(TAG, "ClientActionFailedCallback action: " + action + " failedReason: " + failedReason);

		}

		@Override
		public void ClientEventCallback(LinkNextCloudClient client, int event, Object obj) {
			switch (event) {
			case 1:
				// keep alive
				LogUtil.LOGD(TAG, "ClientEventCallback event: Keep Alive");
				
				// Each keep-alive triggers a fresh status request for all known gateways.
				getDeviceStatus();
				break;
			case 2:
				break;
			case 3:
				break;
			case 6:
				// device status
				LogUtil.LOGD(TAG, "ClientEventCallback event: Device status");
				
				if (obj instanceof DeviceStatus) {
					DeviceStatus deviceStatus = (DeviceStatus) obj;
					if ( deviceStatus.type == 0 ) {
						if (deviceStatus.statusCode == 0) {
							LogUtil.LOGW(TAG, "Device uuid " + deviceStatus.uuid + ": Device status not found");
						}
					} else if ( deviceStatus.type == 1 ) {
						LogUtil.LOGD(TAG, "Device uuid " + deviceStatus.uuid +" status in base64 " + deviceStatus.statusString);
						
						
						// The raw Base64 status goes to the callback before any decoding, even for
						// devices the finder later rejects.
						if( callback != null ){
							try {
								callback.onRemoteGatewayInfoUpdate(deviceStatus.statusString);
							} catch (RemoteException e) {
								e.printStackTrace();
							}
						}else{
							LogUtil.LOGD(TAG, "no callback to notify");
						}
						
						// Decode status string and check compatibility
						byte [] statusRawData = Base64.decode(deviceStatus.statusString, Base64.NO_WRAP);
						// A null result means the finder did not accept the data, and nothing more
						// is done with this status.
						NDGatewayImpl cloudNDGateway = (NDGatewayImpl)finder.createDevice(statusRawData);

						if (cloudNDGateway != null) {
							RemoteNDGateway remoteNDGw = new RemoteNDGateway(mContext, cloudNDGateway);
							
							String auth = getAuth(remoteNDGw.getID());
							// Only gateways whose ID is in the configured list, and so have an
							// auth, enter discovery; others are dropped.
							if (auth != null) {
								remoteNDGw.getCloudNDGateway().auth = auth;
								onCloudServiceDiscoveryUpdate(remoteNDGw);
							} else {
								LogUtil.LOGD(TAG, "ClientEventCallback(): localNDGateway not found");
							}
							
						}
						
					}
				}
				break;
			default:
				break;
			}
		}

		@Override
		public void ClientStateChangedCallback(LinkNextCloudClient client,
				int state) {
			
			// Only the current client may change the state, so a late event from a replaced client
			// cannot overwrite it.
			if (client != mCloudClient) {
				LogUtil.LOGW(TAG, "This maybe an old LinkNextCloudClient StateChangedCallback, skip it...");
				return;
			}
			mCloudClientState = state;
			
			LogUtil.LOGI(TAG, "ClientStateChangedCallback state: " + state);
			
			switch (state) {
			case 0:
				LogUtil.LOGD(TAG, "DISCONNECTED");
				break;
			case 1:
				break;
			case 2:
				break;
			case 3:
				break;
			case 4:
				LogUtil.LOGD(TAG, "REGISTERED");
				// Registration is the first point at which status requests are allowed, so all
				// gateways are queried now.
				getDeviceStatus();
				
				break;
			default:
				break;
			}
		}
	};

	private CloudClientManager() {
		
	}
	
	/**
	 * The lazy creation happens once; later calls return the same instance and ignore their
	 * context.
	 */
	static CloudClientManager getInstance(Context ctx) {
		if (mInstance == null) {
			mContext = ctx.getApplicationContext();
			mInstance = new CloudClientManager();
		}
		return mInstance;
	}
	
	/**
	 * Does nothing until setGatewayList has supplied lists; a known ID is skipped, so no auth is
	 * appended twice and the indices stay aligned.
	 */
	public void addGateway(String gatewayID, String auth) {
		synchronized (gatewayListUpdateLock) {
			if ( mGatewayIdList != null) {
				if (!mGatewayIdList.contains(gatewayID)) {
					mGatewayIdList.add(gatewayID);
					mAuthList.add(auth);
				}
			}
		}
	}
	
	public void connectCloudClient() {
        LogUtil.LOGD(TAG, "connectCloudClient()");
		
		Handler handler = new Handler(Looper.getMainLooper());
		
		synchronized (clientLock) {
			// A new client is built only when none exists or the previous one was hung up;
			// otherwise an existing registered client just refreshes the status.
			if (mCloudClient == null || isClientHangup) {
				LogUtil.LOGI(TAG, "do connectCloudClient()");
				mCloudClient = new LinkNextCloudClient(mSignalingDNS, NDConfig.SIGNALING_SERVER_PORT, handler);
				// The callback is attached before start is called, so the state changes that
				// follow reach cloudClientCallback.
				mCloudClient.setCallback(cloudClientCallback);
				isClientHangup = false;
				mCloudClient.start(1, mAppUUID);
			}else{
				// already registered: only refresh the device status
				if( mCloudClientState == 4 )
					getDeviceStatus();
			}
		}
	}
	
	public void disconnectCloudClient() {
		LogUtil.LOGD(TAG, "disconnectCloudClient()");
		synchronized (clientLock) {
			if (mCloudClient != null && !isClientHangup) {
				LogUtil.LOGI(TAG, "do disconnectCloudClient()");
				// Pending messages and the callback are dropped before destroy, so no queued event
				// of the old client reaches this manager.
				mCloudClient.getCloudClientCallbackHandler().removeCallbacksAndMessages(null);
				mCloudClient.setCallback(null);
				mCloudClient.destroy();
				// Resetting the state makes any getDeviceStatus thread still pending return
				// without a request.
				mCloudClientState = 0;
				isClientHangup = true;
				mCloudClient = null;
			}
		}
	}
	
	public LinkNextCloudClient getCloudClient(){
		return mCloudClient;
	}
	
	public void getDeviceStatus() {
		// The "all" argument makes the request cover every ID in the gateway list.
		getDeviceStatus("all");
	}
	
	@TargetApi(11)
	public void getDeviceStatus(final String gatewayID) {
		// Runs off the caller's thread and does nothing unless the client is registered and the
		// gateway list is non-empty.
		new Thread(new Runnable() {
			@Override
			public void run() {
				LogUtil.LOGD(TAG, "thread mCloudClientState: " + mCloudClientState);
				if (mCloudClientState != 4) {
					return;
				}

				LogUtil.LOGD(TAG, "get device status");
				synchronized (gatewayListUpdateLock) {
					if (mGatewayIdList == null || mGatewayIdList.size() <= 0) {
						return;
					}
					// "all" requests every known gateway as a ':'-separated list
					String uuids = null;
					// IDs [A, B, C] are joined as "A:B:C".
					if ( gatewayID.equals("all") ) {
						for (String uuid : mGatewayIdList) {
							if (uuids == null )
								uuids = uuid;
							else
								uuids += ":" + uuid;
						}
					}else{
						uuids = gatewayID;
					}
					
					// The client is read once into a local, so the null check and the request use
					// the same instance even if disconnect runs meanwhile.
					LinkNextCloudClient client = mCloudClient;
					if (client == null) {
						LogUtil.LOGD(TAG, "LinkNextCloudClient is null.");
					} else if (uuids == null) {
						LogUtil.LOGD(TAG, "No Orbitel device in list.");
					} else {
						LogUtil.LOGD(TAG, uuids);
						client.getDeviceStatus(uuids);
					}
				}
			}
		}).start();
	}
	
	public int getState() {
		return mCloudClientState;
	}

	public boolean isRegistered() {
		return (mCloudClientState == 4);
	}
	
	public boolean isSuspend() {
		return isSuspend;
	}
	
	/**
	 * On first sight a gateway is stored, gets this manager as listener and starts hole punching.
	 * On a repeat sight the stored object is kept, takes the new gateway data and only has its
	 * tunnel checked.
	 */
	public void onCloudServiceDiscoveryUpdate(RemoteNDGateway remoteNDGw){
		synchronized (lock) {
			if (!remoteNDGatewayMap.containsKey(remoteNDGw.getID())) {
				remoteNDGatewayMap.put(remoteNDGw.getID(), remoteNDGw);
				LogUtil.LOGD(TAG, "on cloud service discovery update: " + remoteNDGw.getID());
				
				remoteNDGw.setOnTunnelConnectedListener(this);
				remoteNDGw.tryToPunchRemote();
			}else{
				RemoteNDGateway storedGateway = remoteNDGatewayMap.get(remoteNDGw.getID());
				LogUtil.LOGD(TAG, "on cloud service discovery on map: " + storedGateway.getID());
				storedGateway.setCloudNDGateway(remoteNDGw.getCloudNDGateway());
				storedGateway.checkTunnelAlive();
			}
		}
	}
	
    public void removeAllRemoteGateway(){
    	synchronized (lock) {
    		// Every tunnel is hung up before the map is emptied.
    		for( RemoteNDGateway remoteNDGw : remoteNDGatewayMap.values() ){
    			remoteNDGw.hangupAll();
    		}
    		remoteNDGatewayMap.clear();
    	}
    }
	  
    public void removeGateway(String gatewayID){
		synchronized (gatewayListUpdateLock) {
			if ( mGatewayIdList != null) {
				int index = mGatewayIdList.indexOf(gatewayID);
				if ( index >= 0 ){
					// ID and auth are removed at the same index, keeping the two lists aligned.
					mGatewayIdList.remove(index);
					mAuthList.remove(index);
				}
			}
		}
	}
    
    public void removeRemoteGateway(String gatewayID){
    	synchronized (lock) {
    		Iterator<RemoteNDGateway> iterator = remoteNDGatewayMap.values().iterator();
    		while( iterator.hasNext() ){
    			RemoteNDGateway remoteNDGw = iterator.next();
    			// Only the first gateway with a matching ID is hung up and removed.
    			if( gatewayID.equals(remoteNDGw.getID()) ){
    				remoteNDGw.hangupAll();
    				iterator.remove();
    				break;
    			}
    		}
    	}
    }
	
	public void setAppUUID(String uuid) {
		mAppUUID = uuid;
	}
	
	public void setCloudClientListener(IServiceDiscoveryListener listener) {
		this.cloudClientListener = listener;
	}
	
	
	public void setGatewayList(List<String> uuidList, List<String> authList) {
		synchronized (gatewayListUpdateLock) {
			mGatewayIdList = uuidList;
			mAuthList = authList;
		}
	}
	
	public void setRemoteServiceCallback(IRemoteServiceCallback callback){
		this.callback = callback;
	}
	
	public void setSuspend(boolean suspend) {
		isSuspend = suspend;
	}

	/**
	 * Guards remoteNDGatewayMap; as an instance field it is set up at construction, before any
	 * method uses it.
	 */
	private final Object lock = new Object();

	@Override
	public void onTunnelConnected(RemoteNDGateway remoteNDGw, int type, String ip, int port) {
		// With no callback set, the tunnel port and address are simply dropped.
		if (this.callback != null) {
			try {
				this.callback.onRemoteGatewayPortUpdate(remoteNDGw.getID(), type, ip, port);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
}
