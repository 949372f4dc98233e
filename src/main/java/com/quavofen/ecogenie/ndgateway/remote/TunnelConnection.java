/*
 * Brings up one TCP proxy to a single port on a remote device by racing a P2P call over UDP
 * against a call through a TCP relay, both on a shared cloud client. connect retries every three
 * seconds until the cloud client manager reports it is running, then starts the requested calls on
 * worker threads. The call callbacks turn library state numbers into leg states: a relay in call
 * is declared connected only after a 1.5 second grace period, and a P2P call that arrives sooner
 * wins while the relay is hung up. changeConnectionState reports transitions to the TunnelListener
 * under the key "<remote id>:<port>".
 */
package com.quavofen.ecogenie.ndgateway.remote;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import app.log.AppLog;
import app.log.StackLogger;

import com.quavofen.nextenergy.R;

import io.mirilin.ndcloudclient.TcpProxyOverTcpRelayCall;
import io.mirilin.ndcloudclient.TcpProxyOverUdpCall;

class TunnelConnection {

    enum ConnectionState {CONNECTING, CONNECTED, DISCONNECTING, DISCONNECTED, ERROR, NONE}
    public enum TunnelType {Relay_P2P, Relay, P2P}


    private Context context;

    private String remoteId;
    private String auth;
    private String tunnelKey;
    private int port;

    private TcpProxyOverUdpCall p2pCall;
    private TcpProxyOverTcpRelayCall relayCall;

    /**
     * Shared by both legs and set to "localhost" by either callback, but never cleared, so a
     * non-null host alone does not mean a leg is live; getProxyPort decides that.
     */
    private String proxyHost;
    private int p2pProxyPort;
    private int relayProxyPort;

    /**
     * Written by changeConnectionState and by the start and hangup threads; isActive and
     * isConnected read them without locking.
     */
    private ConnectionState p2pState = ConnectionState.NONE;
    private ConnectionState relayState = ConnectionState.NONE;
    private TunnelListener listener = null;
    /**
     * Bound to the Looper of the thread that constructs the tunnel, so connect retries and the
     * relay grace task run on that thread.
     */
    private Handler handler = new Handler();
    private int retryCount = 0;
    /**
     * Replaced on each connect; each failed leg appends one formatted line.
     */
    private StringBuilder connectLog;
    // relay call states: 3 = in call, 4 = failed, 5 = terminated
    private TcpProxyOverTcpRelayCall.TcpProxyOverTcpRelayCallCallBack relayCallback = new TcpProxyOverTcpRelayCall.TcpProxyOverTcpRelayCallCallBack() {
        public void CallActionFailedCallback(TcpProxyOverTcpRelayCall call, int action, int reason) {

            // Kept for the failure message written when the relay call later reports state 4.
            relayErrorCode = reason;
            AppLog.warn("Relay","Relay CallActionFailedCallback action " + action + " reason " + reason);
            changeConnectionState(TunnelType.Relay, ConnectionState.ERROR);

        }

        public void CallStateChangedCallback(TcpProxyOverTcpRelayCall call, int state) {
            // Stored so the P2P callback, ConnectRelayTask and getProxyPort can see whether the
            // relay is in call (3).
            relayCallState = state;
            AppLog.debugTagged("Relay" ,"Relay CallStateChangedCallback " + state);

            switch (state) {
                case 3:
                    AppLog.info("Relay", "In call we can connect remote at port " + call.getProxyServerPort());
                    proxyHost = "localhost";
                    relayProxyPort = call.getProxyServerPort();
                    // If P2P is already in call the relay is never promoted. Otherwise P2P gets
                    // 1500 ms to catch up before ConnectRelayTask marks the relay connected.
                    if (p2pCallState != 5) {
                        relayTimeoutTask = new ConnectRelayTask();
                        handler.postDelayed(relayTimeoutTask, 1500);
                    }
                    break;
                case 4:
                    AppLog.debugTagged("RemoteAccessTunnelV2", "P2P CallStateChangedCallback: TCP_PROXY_OVER_TCP_RELAY_CALL_STATE_FAILED");
                    // The destroy runs on its own thread, so the state change below can be
                    // reported before it finishes.
                    hangupRelay();
                    changeConnectionState(TunnelType.Relay, ConnectionState.ERROR);
                    connectLog.append("Relay: " + String.format(context.getString(R.string.str_remote_tunnel_connect_failed), remoteId, relayErrorCode));
                    connectLog.append("\n");
                    break;
                case 5:
                    AppLog.debugTagged("RemoteAccessTunnelV2", "P2P CallStateChangedCallback: TCP_PROXY_OVER_TCP_RELAY_CALL_STATE_TERMINATED");

                    hangupRelay();
                    changeConnectionState(TunnelType.Relay, ConnectionState.DISCONNECTED);
                    break;
                default:
                    break;
            }
        }
    };
    private int relayErrorCode;
    private int relayCallState;
    private int p2pErrorCode;
    private int p2pCallState;
    // p2p call states: 5 = in call, 6 = failed, 7 = terminated
    private TcpProxyOverUdpCall.TcpProxyOverUdpCallCallback p2pCallback = new TcpProxyOverUdpCall.TcpProxyOverUdpCallCallback() {
        public void CallActionFailedCallback(TcpProxyOverUdpCall call, int action, int reason) {
            p2pErrorCode = reason;
            AppLog.warn("P2P","CallActionFailedCallback action: " + action + " reason: " + reason);
            changeConnectionState(TunnelType.P2P, ConnectionState.ERROR);
        }

        public void CallStateChangedCallback(TcpProxyOverUdpCall call, int state) {
            p2pCallState = state;
            AppLog.warn("P2P","P2P CallStateChangedCallback " + state);

            switch (state) {
                case 5:
                    AppLog.info("P2P", "In call we can connect remote at port " + call.getProxyServerPort());
                    proxyHost = "localhost";
                    p2pProxyPort = call.getProxyServerPort();

                    // Relay not in call: P2P is reported connected at once.
                    if (relayCallState != 3) {
                        changeConnectionState(TunnelType.P2P, ConnectionState.CONNECTED);
                    } else if (relayState != ConnectionState.CONNECTED) {
                        handler.removeCallbacks(relayTimeoutTask);
                        hangupRelay();
                        changeConnectionState(TunnelType.P2P, ConnectionState.CONNECTED);
                    }

                    break;
                case 6:
                    AppLog.debugTagged("RemoteAccessTunnelV2", "P2P CallStateChangedCallback: TCP_PROXY_OVER_UDP_CALL_STATE_FAILED");

                    hangupP2P();
                    changeConnectionState(TunnelType.P2P, ConnectionState.ERROR);
                    connectLog.append("P2P: " + String.format(context.getString(R.string.str_remote_tunnel_connect_failed), remoteId, p2pErrorCode));
                    connectLog.append("\n");
                    break;
                case 7:
                    hangupP2P();
                    AppLog.debugTagged("RemoteAccessTunnelV2", "P2P CallStateChangedCallback: TCP_PROXY_OVER_UDP_CALL_STATE_TERMINATED");

                    changeConnectionState(TunnelType.P2P, ConnectionState.DISCONNECTED);
                    break;
                default:
                    break;
            }
        }
    };
    private ConnectRelayTask relayTimeoutTask;
    private boolean relayDestroyed = false;
    private boolean p2pDestroyed = false;
    private final Object p2pLock = new Object();
    private final Object relayLock = new Object();
    private CloudClientManager connectionManager;

    /**
     * Reads the remote id and auth once; the key "<id>:<port>" is what RemoteNDGateway parses to
     * recover the port.
     */
    TunnelConnection(Context context, RemoteNDGateway gateway, int port) {
        this.context = context;
        this.remoteId = gateway.getGateway().getID();
        this.auth = gateway.getGateway().auth;
        this.tunnelKey = gateway.getGateway().getID() + ":" + port;
        this.port = port;

        this.connectionManager = CloudClientManager.getInstance(context);
    }

    /**
     * Runs on a new thread under p2pLock, so it waits for a P2P start in progress. The flag keeps
     * destroy from running twice on one call object; startCalls clears it for each new call.
     */
    private void hangupP2P() {
        new Thread(new Runnable() {
            public void run() {
                synchronized (p2pLock) {
                    AppLog.debugTagged("RemoteAccessTunnelV2", "hangupP2P(), " + remoteId + ":" + port);
                    retryCount = 0;
                    // Only pending connect retries are cancelled; the relay grace timer keeps
                    // running.
                    handler.removeCallbacksAndMessages(TunnelConnection.this);

                    if (p2pCall != null && !p2pDestroyed) {
                        StackLogger.logCaller("hangupP2P()");
                        p2pCall.destroy();
                        p2pState = ConnectionState.NONE;
                        p2pDestroyed = true;
                    }
                }
            }
        }).start();
    }

    private void hangupRelay() {
        new Thread(new Runnable() {
            public void run() {
                synchronized (relayLock) {
                    AppLog.debugTagged("RemoteAccessTunnelV2", "hangupRelay(), " + remoteId + ":" + port);
                    retryCount = 0;

                    // A null token clears every pending runnable on the handler, including the
                    // relay grace task and connect retries for either leg.
                    handler.removeCallbacksAndMessages(null);

                    if ((relayCall != null) && !relayDestroyed) {
                        StackLogger.logCaller("hangupRelay()");
                        relayCall.destroy();
                        relayState = ConnectionState.NONE;
                        relayDestroyed = true;
                    }
                }

            }
        }).start();
    }

    public String getProxyHost(){
        return proxyHost;
    }

    /**
     * P2P takes precedence: with the P2P call in state 5 its port is returned even if the relay is
     * also in call.
     */
    public int getProxyPort(){
        if ( p2pCallState == 5){
            return p2pProxyPort;
        }
        else if ( relayCallState == 3){
            return relayProxyPort;
        } else
            return -1;
    }

    /**
     * A leg in ERROR, DISCONNECTED or NONE counts as inactive.
     */
    public boolean isActive(){
        if (p2pState == ConnectionState.CONNECTED || p2pState == ConnectionState.CONNECTING
            ||  relayState == ConnectionState.CONNECTED || relayState == ConnectionState.CONNECTING){
            return true;
        }
        return false;
    }

    /**
     * Relay_P2P reaches the default branch and hangs up both legs, each on its own thread.
     */
    public void hangup(TunnelType tunnelType){
        switch (tunnelType){
            case P2P:
                hangupP2P();
                break;
            case Relay:
                hangupRelay();
                break;
            default:
                hangupRelay();
                hangupP2P();
                break;
        }
    }

    public boolean isConnected() {
        return (p2pState == ConnectionState.CONNECTED || relayState ==ConnectionState.CONNECTED);
    }

    public void connect(final TunnelType type){
        connectLog  = new StringBuilder(64);
        // state 4: cloud client running
        if (connectionManager.getState() != 4) {
            retryCount++;
            // The runnable carries this object as its token, so hangupP2P's token-based removal
            // cancels a pending retry; retries repeat every 3000 ms until the state is 4.
            handler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    connect(type);
                }
            }, this, SystemClock.uptimeMillis() + 3000);
        }
        else {
            retryCount = 0;
            // Any type other than Relay or P2P starts both calls so they race.
            if (TunnelType.Relay == type) {
                startCalls(null, relayCallback);
            }
            else if (TunnelType.P2P == type){
                startCalls(p2pCallback, null);
            }
            else {
                startCalls(p2pCallback, relayCallback);
            }
        }
    }

    public void setListener(TunnelListener listener) {
        this.listener = listener;
    }


    public interface TunnelListener {
        void onTunnelFailed(String tunnelId,  TunnelType type);
        void onTunnelConnected(String tunnelId, TunnelType type);
        void onTunnelDisconnected(String tunnelId, TunnelType type);
    }

    /**
     * Each call is created and started on its own thread while holding its leg's lock, so a hangup
     * of that leg waits until call() returns. A null callback skips that leg.
     */
    private void startCalls(final TcpProxyOverUdpCall.TcpProxyOverUdpCallCallback p2pCb, final TcpProxyOverTcpRelayCall.TcpProxyOverTcpRelayCallCallBack relayCb) {
        if (p2pCb != null ) {
            new Thread(new Runnable() {
                public void run() {
                    synchronized (p2pLock) {
                        StackLogger.logCaller("Calling P2P: " + remoteId);
                        p2pCall = new TcpProxyOverUdpCall(connectionManager.getCloudClient(), port);
                        p2pCall.setCallback(p2pCb);
                        p2pDestroyed = false;

                        AppLog.info("RemoteAccessTunnelV2", "callRemote(): P2P: " + remoteId + ":" + port);
                        // Set before call() so isActive already reports the tunnel busy while the
                        // call is placed.
                        p2pState = ConnectionState.CONNECTING;
                        p2pCall.call(remoteId, auth);
                    }
                }
            }).start();
        }
        else
            AppLog.info("RemoteAccessTunnelV2","p2pCallback null");

        if ( relayCb !=null) {
            new Thread(new Runnable() {
                public void run() {

                    synchronized (relayLock) {

                        StackLogger.logCaller("Calling Relay: " + remoteId);
                        relayCall = new TcpProxyOverTcpRelayCall(connectionManager.getCloudClient(), port);
                        relayCall.setCallback(relayCb);
                        relayDestroyed = false;

                        AppLog.info("RemoteAccessTunnelV2", "callRemote(): Relay: " + remoteId + ":" + port);
                        relayState = ConnectionState.CONNECTING;
                        relayCall.call(remoteId, auth);

                    }
                }
            }).start();
        }
        else
            AppLog.info("RemoteAccessTunnelV2","relayCallback null");



    }


    /**
     * Only CONNECTED, DISCONNECTED and ERROR reach the listener; other states are only stored, and
     * with no listener every state is only stored.
     */
    private void changeConnectionState(TunnelType tunnelType, ConnectionState state) {
        AppLog.debugTagged("RemoteAccessTunnelV2" ,"changeConnectionState():" + remoteId + "/" + port +": " + tunnelType + "/" + state);
        if (tunnelType == TunnelType.P2P) {
            p2pState = state;
            if (state == ConnectionState.CONNECTED) {
                if (listener != null) listener.onTunnelConnected(tunnelKey, tunnelType);
            } else if (state == ConnectionState.DISCONNECTED) {
                if (listener != null) listener.onTunnelDisconnected(tunnelKey, tunnelType);
            } else if (state == ConnectionState.ERROR) {
                if (listener != null) listener.onTunnelFailed(tunnelKey, tunnelType);
            }
        }

        else if (tunnelType == TunnelType.Relay) {
            relayState = state;
            if (state == ConnectionState.CONNECTED) {
                if (listener != null) listener.onTunnelConnected(tunnelKey, tunnelType);
            } else if (state == ConnectionState.DISCONNECTED) {
                if (listener != null) listener.onTunnelDisconnected(tunnelKey, tunnelType);
            } else if (state == ConnectionState.ERROR) {
                if (listener != null) listener.onTunnelFailed(tunnelKey, tunnelType);
            }
        }
    }

    /**
     * Posted 1500 ms after the relay is in call; removed by the P2P callback or by hangupRelay.
     */
    private class ConnectRelayTask implements Runnable {
        @Override
        public void run() {
            // A P2P call in call during the grace period wins; otherwise the relay becomes the
            // connected leg.
            if (p2pCallState != 5) {
                changeConnectionState(TunnelType.Relay, ConnectionState.CONNECTED);
            }
        }
    }
}
