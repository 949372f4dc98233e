/*
 * Wraps one gateway found by cloud discovery and manages up to three RemoteTunnels to it, for HTTP
 * port 80, MQTT over TLS port 8883 and RTSP port 8554. tryToPunchRemote opens all three, and
 * RemoteTunnel reports back through the ConnectionCallBack methods. onConnected writes the
 * tunnel's IP and port into the wrapped NDGatewayImpl and passes them to the
 * IOnTunnelConnectedListener. checkTunnelAlive reopens tunnels that are down and republishes live
 * ones. A tunnel that reports a null IP or a negative port is hung up instead of published.
 */
package com.mirilin.lib.internal.gateway.remote;

import android.content.Context;

import com.mirilin.lib.NDContext;
import com.mirilin.lib.internal.gateway.impl.NDGatewayImpl;
import com.mirilin.lib.utils.LogUtil;

public class RemoteNDGateway implements RemoteTunnel.ConnectionCallBack {

    private final String TAG = RemoteNDGateway.class.getSimpleName();
    private NDGatewayImpl ndGateway;
    private Context mContext;
    private RemoteTunnel httpTunnel;
    private RemoteTunnel mqttTunnel;
    private RemoteTunnel cameraTunnel;
    private final int DEFAULT_HTTP_PORT = 80;
    /**
     * 8883 is the standard port for MQTT over TLS.
     */
    private final int BROKER_SSl_PORT = 8883;
    private final int RTSP_OVER_HTTP_PORT = 8554;
    private IOnTunnelConnectedListener onTunnelConnectedListener;

    /**
     * The context is used for creating tunnels and for looking up local gateways.
     */
    public RemoteNDGateway(Context context, NDGatewayImpl device) {
        this.ndGateway = device;
        this.mContext = context;
    }

    public NDGatewayImpl getCloudNDGateway() {
        return ndGateway;
    }

    /**
     * Follows the currently wrapped gateway, which setCloudNDGateway can swap.
     */
    public String getID() {
        return getCloudNDGateway().getID();
    }

    /**
     * Copies the address and tunnel ports from the old gateway onto newVal, so a rediscovered
     * gateway keeps the tunnel details already set. This changes the object passed in.
     */
    public void setCloudNDGateway(NDGatewayImpl newVal) {
        newVal.service_address_v4 = this.ndGateway.service_address_v4;
        newVal.secured_service_port = this.ndGateway.secured_service_port;
        newVal.mqttPort = this.ndGateway.mqttPort;
        newVal.cameraStreamingPort = this.ndGateway.cameraStreamingPort;
        this.ndGateway = newVal;
    }

    public void setOnTunnelConnectedListener(IOnTunnelConnectedListener listener) {
        onTunnelConnectedListener = listener;
    }


    /**
     * The port picks which tunnel field is replaced; any other port creates no tunnel. A null mode
     * falls back to Relay_P2P.
     */
    private void createTunnelAndTryPunch(int port, RemoteTunnel.ConnectionModes modes) {
        LogUtil.LOGI(TAG, "createTunnelAndTryPunch : " + this.getCloudNDGateway().getName());
        RemoteTunnel tunnel = null;
        switch (port) {
            case BROKER_SSl_PORT:
                mqttTunnel = new RemoteTunnel(mContext, this, BROKER_SSl_PORT);
                tunnel = mqttTunnel;
                break;
            case DEFAULT_HTTP_PORT:
                httpTunnel = new RemoteTunnel(mContext, this, DEFAULT_HTTP_PORT);
                tunnel = httpTunnel;
                break;
            case RTSP_OVER_HTTP_PORT:
                cameraTunnel = new RemoteTunnel(mContext, this, RTSP_OVER_HTTP_PORT);
                tunnel = cameraTunnel;
                break;
        }
        if (tunnel != null) {
            tunnel.registerConnectionCallBack(this);
            if (modes == null)
                tunnel.connectRemote(RemoteTunnel.ConnectionModes.Relay_P2P);
            else
                tunnel.connectRemote(modes);
        }
    }

    /**
     * Tunnels never created are null and are skipped.
     */
    public void hangupAll() {
        hangupTunnel(httpTunnel);
        hangupTunnel(mqttTunnel);
        hangupTunnel(cameraTunnel);
    }

    private void hangupTunnel(RemoteTunnel tunnel) {
        if (tunnel != null) {
            tunnel.hangup(RemoteTunnel.ConnectionModes.Relay_P2P);
        }
    }

    /**
     * Fills all three tunnel fields, which checkTunnelAlive needs before it can run.
     */
    public void tryToPunchRemote() {
        createTunnelAndTryPunch(DEFAULT_HTTP_PORT, RemoteTunnel.ConnectionModes.Relay_P2P);
        createTunnelAndTryPunch(BROKER_SSl_PORT, RemoteTunnel.ConnectionModes.Relay_P2P);
        createTunnelAndTryPunch(RTSP_OVER_HTTP_PORT, RemoteTunnel.ConnectionModes.Relay_P2P);
    }

    // Port types passed to the listener: 0 = MQTT, 1 = secured HTTP, 2 = camera streaming
    public void checkTunnelAlive() {
        // All three tunnels and the listener must already exist. Each tunnel is recreated only
        // when neither connecting nor connected.
        if (!httpTunnel.isConnectingOrConnected()) {
            // For each tunnel, one that is down is recreated. A live tunnel with a usable IP and
            // port is republished to the listener. A live tunnel without one is hung up by
            // needDropTunnel and waits for the next check to be recreated.
            createTunnelAndTryPunch(DEFAULT_HTTP_PORT, RemoteTunnel.ConnectionModes.Relay_P2P);
        } else {
            if (!needDropTunnel(httpTunnel)) {
                LogUtil.LOGD(TAG, "httpTunnel update: " + httpTunnel.tunnelPort());
                onTunnelConnectedListener.onTunnelConnected(this, RemoteClientService.TUNNEL_TYPE_HTTP, httpTunnel.tunnelIP(), httpTunnel.tunnelPort());
            }
        }

        if (!mqttTunnel.isConnectingOrConnected()) {
            createTunnelAndTryPunch(BROKER_SSl_PORT, RemoteTunnel.ConnectionModes.Relay_P2P);
        } else {
            if (!needDropTunnel(mqttTunnel)) {
                LogUtil.LOGD(TAG, "mqttTunnel update: " + mqttTunnel.tunnelPort());
                onTunnelConnectedListener.onTunnelConnected(this, RemoteClientService.TUNNEL_TYPE_MQTT, mqttTunnel.tunnelIP(), mqttTunnel.tunnelPort());
            }
        }
        if (!cameraTunnel.isConnectingOrConnected()) {
            createTunnelAndTryPunch(RTSP_OVER_HTTP_PORT, RemoteTunnel.ConnectionModes.Relay_P2P);
        } else {
            if (!needDropTunnel(cameraTunnel)) {
                LogUtil.LOGD(TAG, "cameraTunnel update: " + cameraTunnel.tunnelPort());
                onTunnelConnectedListener.onTunnelConnected(this, RemoteClientService.TUNNEL_TYPE_RTSP, cameraTunnel.tunnelIP(), cameraTunnel.tunnelPort());
            }
        }
    }


    @Override
    public void onConnected(String key, RemoteTunnel.ConnectionModes modes) {
        // The -1 and null placeholders are replaced in every case that reaches the listener.
        int update_port_type = -1, update_port = -1;
        String update_IP = null;
        // Expects a key of the form id:port, as rePunch also assumes; for example, a key ending in
        // ":8883" selects the MQTT branch. A key with no colon throws
        // ArrayIndexOutOfBoundsException, and a port that is not a number throws
        // NumberFormatException.
        String[] tunnelKey = key.split(":");
        boolean needDrop;
        int connect_to_port = Integer.parseInt(tunnelKey[1]);

        switch (connect_to_port) {
            case DEFAULT_HTTP_PORT:
                LogUtil.LOGI(TAG, "RemoteNDGateway: \t " + this.getCloudNDGateway().getName() + "\t http tunnel connected - IP:[ " + httpTunnel.tunnelIP() + " ],\tPort:[ " + httpTunnel.tunnelPort() + " ]");
                needDrop = needDropTunnel(httpTunnel);
                if (needDrop) {
                    LogUtil.LOGD(TAG, "drop httpTunnel");
                    return;
                }
                // Stored on the current gateway, so a later setCloudNDGateway keeps the address
                // and port.
                getCloudNDGateway().service_address_v4 = httpTunnel.tunnelIP();
                getCloudNDGateway().secured_service_port = httpTunnel.tunnelPort();
                update_port_type = RemoteClientService.TUNNEL_TYPE_HTTP;
                update_IP = httpTunnel.tunnelIP();
                update_port = httpTunnel.tunnelPort();

                break;
            case BROKER_SSl_PORT:
                LogUtil.LOGI(TAG, "RemoteNDGateway: \t " + this.getCloudNDGateway().getName() + "\t mqtt tunnel connected - IP:[ " + mqttTunnel.tunnelIP() + " ],\tPort:[ " + mqttTunnel.tunnelPort() + " ]");
                needDrop = needDropTunnel(mqttTunnel);
                if (needDrop) {
                    LogUtil.LOGD(TAG, "drop mqttTunnel");
                    return;
                }
                getCloudNDGateway().service_address_v4 = mqttTunnel.tunnelIP();
                getCloudNDGateway().mqttPort = mqttTunnel.tunnelPort();
                update_port_type = RemoteClientService.TUNNEL_TYPE_MQTT;
                update_IP = mqttTunnel.tunnelIP();
                update_port = mqttTunnel.tunnelPort();
                break;
            case RTSP_OVER_HTTP_PORT:
                LogUtil.LOGI(TAG, "RemoteNDGateway: \t " + this.getCloudNDGateway().getName() + "\t camera tunnel connected - IP:[ " + cameraTunnel.tunnelIP() + " ],\tPort:[ " + cameraTunnel.tunnelPort() + " ]");
                needDrop = needDropTunnel(cameraTunnel);
                if (needDrop) {
                    LogUtil.LOGD(TAG, "drop cameraTunnel");
                    return;
                }
                getCloudNDGateway().service_address_v4 = cameraTunnel.tunnelIP();
                getCloudNDGateway().cameraStreamingPort = cameraTunnel.tunnelPort();
                update_port_type = RemoteClientService.TUNNEL_TYPE_RTSP;
                update_IP = cameraTunnel.tunnelIP();
                update_port = cameraTunnel.tunnelPort();
                break;
            default:
                // Ports that match none of the three tunnels are ignored.
                return;
        }
        if (onTunnelConnectedListener != null && !needDrop) {
            LogUtil.LOGD(TAG, "update to NDGateway");
            onTunnelConnectedListener.onTunnelConnected(this, update_port_type, update_IP, update_port);
        }
    }

    @Override
    public void onDisconnected(String key, RemoteTunnel.ConnectionModes modes) {
        // Only logged here; checkTunnelAlive reopens the tunnel on its next run.
        LogUtil.LOGW(TAG, "Tunnel disconnect: " + key);
    }

    @Override
    public void onConnectionFailed(String key, RemoteTunnel.ConnectionModes modes) {
        LogUtil.LOGW(TAG, "Tunnel connection failed: " + key);
    }

    /**
     * Hanging up is a side effect, so a dropped tunnel is already closed when this returns true.
     */
    private boolean needDropTunnel(RemoteTunnel tunnel) {
        if (tunnel.tunnelIP() == null || tunnel.tunnelPort() < 0) {
            hangupTunnel(tunnel);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Hangs up the tunnel for the key's port, then reopens it only if the local gateway with that
     * ID exists, is remote and has timed out. An unknown port hangs up nothing, but a matching
     * gateway still leads to createTunnelAndTryPunch, which creates nothing for that port.
     */
    private void rePunch(String key, RemoteTunnel.ConnectionModes modes) {
        String[] tunnelKey = key.split(":");
        String deviceId = tunnelKey[0];
        int connect_to_port = Integer.parseInt(tunnelKey[1]);

        switch (connect_to_port) {
            case DEFAULT_HTTP_PORT:
                httpTunnel.hangup(modes);
                break;
            case BROKER_SSl_PORT:
                mqttTunnel.hangup(modes);
                break;
            case RTSP_OVER_HTTP_PORT:
                cameraTunnel.hangup(modes);
                break;
            default:
                break;
        }
        NDGatewayImpl gateway = (NDGatewayImpl) NDContext.getNDContext(mContext).getGatewayManager().getNDGateway(deviceId);
        if (gateway != null && gateway.isRemote() && gateway.isTimeout()) {
            LogUtil.LOGW(TAG, "Tunnel rePunch port: " + connect_to_port);
            createTunnelAndTryPunch(connect_to_port, modes);
        }
    }

    /**
     * port_type is one of the RemoteClientService.TUNNEL_TYPE_* constants.
     */
    public interface IOnTunnelConnectedListener {
        void onTunnelConnected(RemoteNDGateway gateway, int port_type, String address_v4, int port_number);
    }

}
