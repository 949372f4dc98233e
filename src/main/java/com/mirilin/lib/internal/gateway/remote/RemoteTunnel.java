package com.mirilin.lib.internal.gateway.remote;

import android.content.Context;
import android.os.Handler;

import com.mirilin.lib.utils.LogUtil;

import io.mirilin.ndcloudclient.TcpProxyOverTcpRelayCall;
import io.mirilin.ndcloudclient.TcpProxyOverUdpCall;

/**
 * Accessible remote ND gateway by both TCP P2P call and TCP Relay call
 * This class handle multiple call activities from both P2P and Relay connection types.
 * Instantiate in default for Relay + P2P => connect simultaneously by default
 * <p>
 * Remote ND Gateway is gateway, on another client, is shared over network (now Internet over Cloud)
 */
class RemoteTunnel {

    private static final String TAG = "RemoteAccessTunnelV2";
    private static final String P2P_TAG = "P2P";
    private static final String RELAY_TAG = "Relay";
    private static final String LOCALHOST = "localhost";
    /**
     * Delay in milliseconds between connectRemote attempts while the cloud client is not ready.
     */
    private static final int CALL_WAIT = 3000;
    /**
     * Serialises P2P call setup and teardown, which run on separate threads.
     */
    private final Object hangupP2PLock = new Object();
    /**
     * Serialises relay call setup and teardown, which run on separate threads.
     */
    private final Object hangupRelayLock = new Object();
    private String mDeviceUid;
    private String mAuthToken;
    private String mClientHandle;

    private RemoteNDGateway tunnelGateway;

    /**
     * This is for service on remote site
     * exp: remote service mapped to protocol (tcp 22), webgui (tcp 80)...
     */
    private int mRemoteServicePort;

    /**
     * connection status of the P2P and Relay channels
     */
    private ConnectionStatus mRelayConnStatus, mP2PConnStatus;
    /**
     * ND cloud client to perform TCP P2P and TCP Relay calls
     */
    private CloudClientManager mCloudClientMgr;

    /**
     * client proxy address and its ports view on P2P or Relay IN CALL state
     */
    private String mProxyIP;
    private int mProxyP2PPort, mProxyRelayPort;

    private TcpProxyOverUdpCall mP2P;
    private TcpProxyOverTcpRelayCall mRelay;
    private ConnectionCallBack mCallback = null;

    private int mP2PStatus, mRelayStatus;
    /**
     * A Handler built without a Looper binds to the creating thread's Looper. The tunnel must
     * therefore be constructed on a thread that has one, and delayed tasks run on that thread.
     */
    private Handler mHandler = new Handler();
    private boolean isRelayHangup = false;
    private boolean isP2PHangup = false;

    RemoteTunnel(Context context, RemoteNDGateway ndGateway, int servicePort) {
        mRelayConnStatus = mP2PConnStatus = ConnectionStatus.NONE;
        mDeviceUid = ndGateway.getCloudNDGateway().getID();
        mAuthToken = ndGateway.getCloudNDGateway().auth;
        // For example, ID "gw1" with service port 80 gives the handle "gw1:80". The same value is
        // passed to every callback.
        mClientHandle = ndGateway.getCloudNDGateway().getID() + ":" + servicePort;
        mRemoteServicePort = servicePort;
        tunnelGateway = ndGateway;

        mCloudClientMgr = CloudClientManager.getInstance(context);
    }

    /**
     * Call remote from this remote ND gateway
     * a null callback skips that connection type
     *
     * @param p2pCallback   call back from Cloud, to catch different step when
     *                      making remote call
     * @param relayCallback call back from Cloud when relay connection
     */
    private void callRemote(
            final TcpProxyOverUdpCall.TcpProxyOverUdpCallCallback p2pCallback,
            final TcpProxyOverTcpRelayCall.TcpProxyOverTcpRelayCallCallBack relayCallback) {

        // Each channel is set up on its own thread, so a slow call() on one does not delay the
        // other.
        if (p2pCallback != null) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    // The lock is shared with hangupP2P, so a hangup waits until the call has been
                    // created and started. Destroy can then never run on a half-built call.
                    synchronized (hangupP2PLock) {
                        LogUtil.LOGV(TAG, "Calling " + P2P_TAG + ": " + mDeviceUid);
                        /**
                         * create the P2P call
                         */
                        mP2P = new TcpProxyOverUdpCall(mCloudClientMgr.getCloudClient(), mRemoteServicePort);
                        /**
                         * register call back when done making call
                         */
                        mP2P.setCallback(p2pCallback);
                        // Clear the flag for the new call object; otherwise hangupP2P would skip
                        // destroying it.
                        isP2PHangup = false;
                        LogUtil.LOGI(TAG, "callRemote(): " + P2P_TAG + ": " + mDeviceUid + ":" + mRemoteServicePort);
                        /**
                         * make the call
                         */
                        // The channel counts as CONNECTING from just before call().
                        mP2PConnStatus = ConnectionStatus.CONNECTING;
                        mP2P.call(mDeviceUid, mAuthToken);
                    }
                }
            }).start();

        } else {
            LogUtil.LOGI(TAG, "p2pCallback null");
        }

        if (relayCallback != null) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    synchronized (hangupRelayLock) {
                        LogUtil.LOGV(TAG, "Calling " + RELAY_TAG + ": " + mDeviceUid);

                        mRelay = new TcpProxyOverTcpRelayCall(mCloudClientMgr.getCloudClient(), mRemoteServicePort);
                        mRelay.setCallback(relayCallback);
                        // Clear the flag for the new call object; otherwise hangupRelay would skip
                        // destroying it.
                        isRelayHangup = false;

                        LogUtil.LOGI(TAG, "callRemote(): " + RELAY_TAG + ": " + mDeviceUid + ":" + mRemoteServicePort);
                        // The channel counts as CONNECTING from just before call().
                        mRelayConnStatus = ConnectionStatus.CONNECTING;
                        mRelay.call(mDeviceUid, mAuthToken);
                    }
                }
            }).start();
        } else {
            LogUtil.LOGI(TAG, "relayCallback null");
        }
    }

    /**
     * update connection status of a channel and notify the callback
     *
     * @param mode   P2P or Relay channel
     * @param status new status of that channel
     */
    private void changeConnectionState(ConnectionModes mode, ConnectionStatus status) {
        LogUtil.LOGD(TAG, "changeConnectionState():" + mDeviceUid + "/" + mRemoteServicePort + ": " + mode + "/" + status);
        if (mode == ConnectionModes.P2P) {

            // The status is stored before notifying, so isConnect() called inside a callback
            // already sees the new state. CONNECTING and NONE update the status without any
            // callback.
            mP2PConnStatus = status;
            /**
             * update new state
             */
            if (status == ConnectionStatus.CONNECTED) {
                if (mCallback != null) {
                    mCallback.onConnected(mClientHandle, mode);
                }

            } else if (status == ConnectionStatus.DISCONNECTED) {
                if (mCallback != null) {
                    mCallback.onDisconnected(mClientHandle, mode);
                }
            } else if (status == ConnectionStatus.ERROR) {
                if (mCallback != null) {
                    mCallback.onConnectionFailed(mClientHandle, mode);
                }
            }
        } else if (mode == ConnectionModes.Relay) {

            mRelayConnStatus = status;
            /**
             * update new state
             */
            if (status == ConnectionStatus.CONNECTED) {
                if (mCallback != null) {
                    mCallback.onConnected(mClientHandle, mode);
                }

            } else if (status == ConnectionStatus.DISCONNECTED) {
                if (mCallback != null) {
                    mCallback.onDisconnected(mClientHandle, mode);
                }
            } else if (status == ConnectionStatus.ERROR) {
                if (mCallback != null) {
                    mCallback.onConnectionFailed(mClientHandle, mode);
                }
            }
        }
    }

    private TcpProxyOverUdpCall.TcpProxyOverUdpCallCallback p2pCallback = new TcpProxyOverUdpCall.TcpProxyOverUdpCallCallback() {

        @Override
        public void CallActionFailedCallback(TcpProxyOverUdpCall call, int action, int reason) {
            LogUtil.LOGW(P2P_TAG, "CallActionFailedCallback action: " + action + " reason: " + reason);
            // An action failure reports an error but does not hang up the call, unlike the failed
            // state.
            changeConnectionState(ConnectionModes.P2P, ConnectionStatus.ERROR);
        }

        @Override
        public void CallStateChangedCallback(TcpProxyOverUdpCall call, int state) {
            // The raw state is stored first so the relay callback, the grace-period task and
            // tunnelPort() can see whether P2P is in call.
            mP2PStatus = state;
            LogUtil.LOGW(P2P_TAG, P2P_TAG + " CallStateChangedCallback " + state);
            switch (state) {
                // P2P in call
                case TcpProxyOverUdpCall.TCP_PROXY_OVER_UDP_CALL_STATE_IN_CALL:
                    LogUtil.LOGI(P2P_TAG, "In call we can connect remote at port " + call.getProxyServerPort());
                    // Both channels expose the tunnel as a proxy port on this device, so the IP is
                    // always localhost.
                    mProxyIP = LOCALHOST;
                    mProxyP2PPort = call.getProxyServerPort();

                    // relay state 3 is in call
                    if (mRelayStatus != 3) {
                        changeConnectionState(ConnectionModes.P2P, ConnectionStatus.CONNECTED);
                    } else {
                        if (mRelayConnStatus != ConnectionStatus.CONNECTED) {
                            // P2P is preferred. When relay is already in call but still waiting in
                            // the P2P grace period, the pending relay report is cancelled and
                            // relay is hung up. If relay was already reported connected, this
                            // branch sends no P2P callback and leaves the P2P status unchanged.
                            mHandler.removeCallbacks(mDelayToWaitP2P);
                            hangupRelay();
                            changeConnectionState(ConnectionModes.P2P, ConnectionStatus.CONNECTED);
                        }
                    }
                    break;
                // P2P failed
                case TcpProxyOverUdpCall.TCP_PROXY_OVER_UDP_CALL_STATE_FAILED:
                    LogUtil.LOGD(TAG, "P2P CallStateChangedCallback: TCP_PROXY_OVER_UDP_CALL_STATE_FAILED");
                    // Hangup runs on its own thread, so the ERROR callback below may fire before
                    // the call is destroyed.
                    hangupP2P();
                    changeConnectionState(ConnectionModes.P2P, ConnectionStatus.ERROR);
                    // A relay call still in its grace period is reported now, because the hangup
                    // also drops the pending grace-period task.
                    if (mRelayStatus == 3 && mRelayConnStatus == ConnectionStatus.CONNECTING) {
                        mHandler.removeCallbacks(mDelayToWaitP2P);
                        changeConnectionState(ConnectionModes.Relay, ConnectionStatus.CONNECTED);
                    }
                    break;
                // P2P terminated
                case TcpProxyOverUdpCall.TCP_PROXY_OVER_UDP_CALL_STATE_TERMINATED:
                    hangupP2P();
                    LogUtil.LOGD(TAG, "P2P CallStateChangedCallback: TCP_PROXY_OVER_UDP_CALL_STATE_TERMINATED");
                    changeConnectionState(ConnectionModes.P2P, ConnectionStatus.DISCONNECTED);
                    // As on failure, a relay call still in its grace period is reported now.
                    if (mRelayStatus == 3 && mRelayConnStatus == ConnectionStatus.CONNECTING) {
                        mHandler.removeCallbacks(mDelayToWaitP2P);
                        changeConnectionState(ConnectionModes.Relay, ConnectionStatus.CONNECTED);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private TcpProxyOverTcpRelayCall.TcpProxyOverTcpRelayCallCallBack relayCallCallback = new TcpProxyOverTcpRelayCall.TcpProxyOverTcpRelayCallCallBack() {

        @Override
        public void CallActionFailedCallback(TcpProxyOverTcpRelayCall call, int action, int reason) {
            LogUtil.LOGW(RELAY_TAG, RELAY_TAG + " CallActionFailedCallback action " + action + " reason " + reason);
            changeConnectionState(ConnectionModes.Relay, ConnectionStatus.ERROR);
        }

        @Override
        public void CallStateChangedCallback(TcpProxyOverTcpRelayCall call, int state) {
            // The raw state is stored first so the P2P callback and tunnelPort() can see whether
            // relay is in call (state 3).
            mRelayStatus = state;
            LogUtil.LOGD(RELAY_TAG, RELAY_TAG + " CallStateChangedCallback " + state);
            switch (state) {
                // relay in call
                case 3:
                    LogUtil.LOGI(RELAY_TAG, "In call we can connect remote at port " + call.getProxyServerPort());

                    mProxyIP = LOCALHOST;
                    mProxyRelayPort = call.getProxyServerPort();
                    // give P2P a moment to come up before settling on relay
                    if (mP2PStatus != TcpProxyOverUdpCall.TCP_PROXY_OVER_UDP_CALL_STATE_IN_CALL) {
                        // Relay is reported connected only after a 1500 ms grace period, and only
                        // if P2P has not reached in-call (state 5) by then. This lets a P2P call
                        // that comes up shortly afterward replace the relay call.
                        mDelayToWaitP2P = new DelayToWaitP2P();
                        mHandler.postDelayed(mDelayToWaitP2P, 1500L);
                    }
                    break;
                // relay failed
                case 4:
                    LogUtil.LOGD(TAG, "P2P CallStateChangedCallback: TCP_PROXY_OVER_TCP_RELAY_CALL_STATE_FAILED");
                    // Hangup runs on its own thread, so the ERROR callback below may fire before
                    // the call is destroyed.
                    hangupRelay();
                    changeConnectionState(ConnectionModes.Relay, ConnectionStatus.ERROR);
                    break;
                // relay terminated
                case 5:
                    LogUtil.LOGD(TAG, "P2P CallStateChangedCallback: TCP_PROXY_OVER_TCP_RELAY_CALL_STATE_TERMINATED");
                    hangupRelay();
                    changeConnectionState(ConnectionModes.Relay, ConnectionStatus.DISCONNECTED);
                    break;
                default:
                    break;
            }
        }
    };

    private DelayToWaitP2P mDelayToWaitP2P;

    private class DelayToWaitP2P implements Runnable {

        @Override
        public void run() {
            // Check again when the task runs, because P2P may have come into call during the wait.
            // In that case relay is never reported connected from here.
            if (mP2PStatus != TcpProxyOverUdpCall.TCP_PROXY_OVER_UDP_CALL_STATE_IN_CALL) {
                changeConnectionState(ConnectionModes.Relay, ConnectionStatus.CONNECTED);
            }
        }
    }

    /**
     * hang-up P2P connection
     */
    private void hangupP2P() {
        new Thread(new Runnable() {
            public void run() {
                synchronized (hangupP2PLock) {
                    LogUtil.LOGD(TAG, "hangupP2P(), " + mDeviceUid + ":" + mRemoteServicePort);
                    // This clears every pending task on the shared handler, not just P2P ones.
                    // That includes the relay grace-period task and any queued connectRemote
                    // retry. It runs before the early return, so even a repeated hangup still
                    // cancels them.
                    mHandler.removeCallbacksAndMessages(null);
                    // Hangup is reached from the failure and terminated states as well as from
                    // hangup(). The flag keeps one call from being destroyed twice.
                    if (mP2P == null || isP2PHangup) return;
                    LogUtil.LOGV(TAG, "hangupP2P()");
                    // The status goes back to NONE without a DISCONNECTED callback. Only the
                    // terminated state reports disconnection.
                    mP2P.destroy();
                    mP2PConnStatus = ConnectionStatus.NONE;
                    isP2PHangup = true;
                }
            }
        }).start();
    }

    /**
     * hang-up Relay connection
     */
    private void hangupRelay() {
        new Thread(new Runnable() {
            public void run() {
                synchronized (hangupRelayLock) {
                    LogUtil.LOGD(TAG, "hangupRelay(), " + mDeviceUid + ":" + mRemoteServicePort);
                    // Same as in hangupP2P: all pending handler tasks are dropped, including the
                    // grace-period task and connectRemote retries, even when no call is destroyed.
                    mHandler.removeCallbacksAndMessages(null);
                    if (mRelay == null || isRelayHangup) return;
                    LogUtil.LOGV(TAG, "hangupRelay()");
                    mRelay.destroy();
                    mRelayConnStatus = ConnectionStatus.NONE;
                    isRelayHangup = true;
                }
            }
        }).start();
    }

    /**
     * make P2P and/or Relay connections to this remote gateway,
     * retrying later while the cloud client is not connected yet
     *
     * @param mode P2P or Relay mode employed in connecting remote gateway
     */
    public void connectRemote(final ConnectionModes mode) {

        // cloud client state 4: ready to make calls
        if (mCloudClientMgr.getState() != 4) {
            // Retries every CALL_WAIT (3000 ms) with no limit until the cloud client reaches state
            // 4. Retries share mHandler, so any hangup cancels them.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    connectRemote(mode);
                }
            }, CALL_WAIT);
            return;
        }

        if (ConnectionModes.Relay == mode) {
            callRemote(null, relayCallCallback);
        } else if (ConnectionModes.P2P == mode) {
            callRemote(p2pCallback, null);
        } else {
            // is for ConnectionModes.Relay_P2P
            callRemote(p2pCallback, relayCallCallback);
        }
    }

    /**
     * @return shared authentication token
     */
    public String authToken() {
        return mAuthToken;
    }

    /**
     * @return ND Gateway device UID
     */
    public String deviceUID() {
        return mDeviceUid;
    }

    /**
     * @return unique identifier for remote ndgateway, determined by
     * gateway.getID() + servicePort
     */
    public String handle() {
        return mClientHandle;
    }

    /**
     * @return the IP that device is connecting to a closest proxy over Internet on Relay or P2P channel
     */
    public String tunnelIP() {
        return mProxyIP;
    }

    /**
     * @return the port that device is connecting to a closest proxy over Internet on Relay or P2P channel
     */
    public int tunnelPort() {
        // P2P takes precedence when both are in call. Returns -1 while neither channel is in call.
        if (mP2PStatus == TcpProxyOverUdpCall.TCP_PROXY_OVER_UDP_CALL_STATE_IN_CALL) {
            return mProxyP2PPort;
        } else if (mRelayStatus == 3) {
            return mProxyRelayPort;
        } else {
            return -1;
        }
    }

    /**
     * check if current remote gateway is connected
     *
     * @return true if connected
     */
    public boolean isConnect() {
        // True if either channel has been reported connected. Relay counts only after its grace
        // period has ended.
        return mP2PConnStatus == ConnectionStatus.CONNECTED || mRelayConnStatus == ConnectionStatus.CONNECTED;
    }

    /**
     * check if current remote gateway is connecting or connected
     *
     * @return true if connecting or connected
     */
    public boolean isConnectingOrConnected() {
        return mP2PConnStatus == ConnectionStatus.CONNECTED ||
                mP2PConnStatus == ConnectionStatus.CONNECTING ||
                mRelayConnStatus == ConnectionStatus.CONNECTED ||
                mRelayConnStatus == ConnectionStatus.CONNECTING;
    }

    /**
     * P2P: Point to Point connection allow Cloud transfer data directly between
     * 2 Clients, through Cloud Server.
     * Relay: All the data have to relay at Cloud's Server and hence the
     * pressure on server-side
     */
    public enum ConnectionModes {Relay_P2P, Relay, P2P}

    /**
     * For possible states of a Tunnel/Call
     */
    enum ConnectionStatus {
        CONNECTING,
        CONNECTED,
        DISCONNECTING,
        DISCONNECTED,
        ERROR,
        NONE,
    }

    /**
     * @return a #RemoteNDGateway associated with this tunnel
     */
    public RemoteNDGateway getTunnelGateway() {
        return tunnelGateway;
    }

    /**
     * @return remote service protocol port that this tunnel is connect to
     * or servicing for
     */
    public int servicePort() {
        return mRemoteServicePort;
    }

    /**
     * hang up the given connection type, or both
     *
     * @param mode P2P or Relay mode employed in connecting remote gateway
     */
    public void hangup(ConnectionModes mode) {
        switch (mode) {
            case Relay:
                hangupRelay();
                break;
            case P2P:
                hangupP2P();
                break;
            case Relay_P2P:
            // Relay_P2P and any other value hang up both channels.
            default:
                hangupRelay();
                hangupP2P();
                break;
        }
    }

    public void registerConnectionCallBack(ConnectionCallBack callback) {
        // Replaces any earlier callback. Passing null silences notifications, since every notify
        // is null-checked.
        mCallback = callback;
    }

    /**
     * Call back mechanism to provide necessary updates from
     * concurrent P2P and Relay call activities
     */
    public interface ConnectionCallBack {

        /**
         * P2P or Relay connection is open successfully.
         *
         * @param handle unique identifier for remote gateway & service port (see {@link RemoteTunnel#handle()})
         * @param mode   P2P or Relay mode employed in connecting remote gateway
         */
        void onConnected(String handle, ConnectionModes mode);

        /**
         * open P2P or Relay connection failed
         *
         * @param handle unique identifier for remote gateway & service port (see {@link RemoteTunnel#handle()})
         * @param mode   P2P or Relay mode employed in connecting remote gateway
         */
        void onConnectionFailed(String handle, ConnectionModes mode);

        /**
         * open P2P or Relay connection disconnected
         *
         * @param handle unique identifier for remote gateway & service port (see {@link RemoteTunnel#handle()})
         * @param mode   P2P or Relay mode employed in connecting remote gateway
         */
        void onDisconnected(String handle, ConnectionModes mode);
    }
}
