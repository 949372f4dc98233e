/*
 * Keeps one remote gateway reachable through three local tunnel endpoints, one each for its ports
 * 80 (http), 8883 (mqtt) and 8554 (camera). openTunnels builds a TunnelConnection per port with
 * this object as its listener. When a tunnel reports it is connected, onTunnelConnected reads the
 * tunnel's local proxy host and port, writes them into the wrapped gateway's address fields and
 * passes them to the update listener with a type code. checkTunnels rebuilds tunnels whose legs
 * are all idle and re-reports the endpoints of live ones. disconnectTunnels hangs up both legs of
 * every tunnel.
 */
package com.quavofen.ecogenie.ndgateway.remote;

import android.content.Context;

import app.log.AppLog;
import com.mirilin.lib.internal.gateway.GenericNDGateway;

public class RemoteNDGateway implements TunnelConnection.TunnelListener {
    private final String tag = RemoteNDGateway.class.getSimpleName();
    /**
     * Its address and port fields are overwritten with tunnel endpoints as each tunnel connects,
     * so afterwards they hold the local proxy endpoint, not the gateway's own address.
     */
    private GenericNDGateway gateway = null;
    private Context context;

    /**
     * Null until openTunnels or createTunnel runs. Each field then holds the latest
     * TunnelConnection created for its port.
     */
    private TunnelConnection httpTunnel;
    private TunnelConnection mqttTunnel;
    private TunnelConnection cameraTunnel;

    private GatewayUpdateListener updateListener;

    public RemoteNDGateway(Context context, GenericNDGateway gateway) {
        this.gateway = gateway;
        this.context = context;
    }

    public void setUpdateListener(GatewayUpdateListener listener) {
        updateListener = listener;
    }

    // type: 0 = mqtt tunnel, 1 = http tunnel, 2 = camera tunnel
    public interface GatewayUpdateListener {
        void onGatewayUpdate(RemoteNDGateway gateway, int type, String host, int tunneledPort);
    }

    public GenericNDGateway getGateway() {
        return gateway;
    }

    public String getGatewayId() {
        return getGateway().getID();
    }

    /**
     * closeTunnel skips null fields, so this can run before openTunnels. Relay_P2P ends both the
     * P2P and the relay leg.
     */
    public void disconnectTunnels() {
        closeTunnel(httpTunnel);
        closeTunnel(mqttTunnel);
        closeTunnel(cameraTunnel);
    }

    /**
     * These port numbers must match the cases in createTunnel and onTunnelConnected; any other
     * port would create no tunnel.
     */
    public void openTunnels() {
        createTunnel(80, TunnelConnection.TunnelType.Relay_P2P);
        createTunnel(8883, TunnelConnection.TunnelType.Relay_P2P);
        createTunnel(8554, TunnelConnection.TunnelType.Relay_P2P);
    }

    /**
     * Copies the tunnel-derived address and ports from the current object into the new one before
     * adopting it, so a refreshed gateway record keeps the endpoints of tunnels already open.
     */
    public void updateGateway(GenericNDGateway gateway){
        gateway.service_address_v4 = this.gateway.service_address_v4;
        gateway.secured_service_port = this.gateway.secured_service_port;
        gateway.mqttPort = this.gateway.mqttPort;
        gateway.cameraStreamingPort = this.gateway.cameraStreamingPort;
        this.gateway = gateway;
    }

    @Override
    public void onTunnelConnected(String tunnelId, TunnelConnection.TunnelType tunnelType) {
        // tunnelId is the tunnel key "<gateway id>:<port>", so the second field is the remote
        // port. For example "abc:8883" gives 8883, which selects the mqtt tunnel and type 0. An
        // unknown port returns with no update.
        int port = Integer.parseInt(tunnelId.split(":")[1]);
        TunnelConnection connection;
        String host;
        int callbackPort;
        int type = -1;
        switch (port) {
            case 80:
                AppLog.info(tag,"RemoteNDGateway: " + "\t " + getGateway().getName() + "\t http tunnel connected - IP:[ " + httpTunnel.getProxyHost() + " ]," + "	" + "Port:[ " + httpTunnel.getProxyPort() + " ]");
                connection = httpTunnel;
                type = 1;
                break;
            case 8883:
                AppLog.info(tag, "RemoteNDGateway: " + "\t " + getGateway().getName() + "\t mqtt tunnel connected - IP:[ " + mqttTunnel.getProxyHost() + " ]," + "	" + "Port:[ " + mqttTunnel.getProxyPort() + " ]");
                connection = mqttTunnel;
                type = 0;
                break;
            case 8554:
                AppLog.info(tag, "RemoteNDGateway: " + "\t " + getGateway().getName() + "\t camera tunnel connected - IP:[ " + cameraTunnel.getProxyHost() + " ]," + "	" + "Port:[ " + cameraTunnel.getProxyPort() + " ]");
                connection = cameraTunnel;
                type = 2;
                break;
            default:
                return;
        }

        // getProxyPort yields the P2P port when that call is up, else the relay port, else -1.
        host = connection.getProxyHost();
        callbackPort = connection.getProxyPort();

        // A missing host or a negative port, such as -1 when neither leg is in call, hangs the
        // tunnel up and suppresses the update.
        boolean dropTunnel = closeIfInvalid(connection);
        if (dropTunnel){
            AppLog.debugTagged(tag, "drop " +  (type == 1 ? "httpTunnel" :
                                                         type == 0 ? "mqttTunnel" : "cameraTunnel"));
            return;
        }

        // All three types write the same shared host field; only the port field differs per type.
        if (type == 1) {
            getGateway().service_address_v4 = host;
            getGateway().secured_service_port = callbackPort;
        }
        else if (type == 0) {
            getGateway().service_address_v4 = host;
            getGateway().mqttPort = callbackPort;
        }
        else {
            getGateway().service_address_v4 = host;
            getGateway().cameraStreamingPort = callbackPort;
        }

        if (updateListener != null) {
            if (!dropTunnel){
                AppLog.debugTagged(tag, "update to NDGateway");
                updateListener.onGatewayUpdate(RemoteNDGateway.this, type, host, callbackPort);
            }
        }
    }

    @Override
    public void onTunnelDisconnected(String tunnelId, TunnelConnection.TunnelType tunnelType) {
        AppLog.warn(tag,"Tunnel disconnect: " + tunnelId);
    }

    @Override
    public void onTunnelFailed(String tunnelId, TunnelConnection.TunnelType tunnelType) {
        AppLog.warn(tag,"Tunnel connection failed: " + tunnelId);
    }

    private void closeTunnel(TunnelConnection connection) {
        if (connection != null) {
            connection.hangup(TunnelConnection.TunnelType.Relay_P2P);
        }
    }

    /**
     * Returns true when the tunnel was hung up. Callers treat false as a usable endpoint.
     */
    private boolean closeIfInvalid(TunnelConnection connection) {
        if (connection.getProxyHost() == null || connection.getProxyPort() < 0) {
            closeTunnel(connection);
            return true;
        }
        return false;
    }

    /**
     * Replaces the field for the given port with a new TunnelConnection built from the wrapped
     * gateway's id and auth, then starts it. Other ports only log.
     */
    private void createTunnel(int port, TunnelConnection.TunnelType tunnelType) {
        AppLog.info(tag, "createTunnelAndTryPunch : " + getGateway().getName());
        TunnelConnection tunnel = null;
        switch (port) {
            case 80:
                httpTunnel = new TunnelConnection(context, RemoteNDGateway.this, port);
                tunnel = httpTunnel;
                break;
            case 8883:
                mqttTunnel = new TunnelConnection(context, RemoteNDGateway.this, port);
                tunnel = mqttTunnel;
                break;
            case 8554:
                cameraTunnel = new TunnelConnection(context, RemoteNDGateway.this, port);
                tunnel = cameraTunnel;
        }
        if (tunnel != null) {
            tunnel.setListener(this);
            // A null type falls back to racing both legs.
            if (tunnelType == null) {
                tunnel.connect(TunnelConnection.TunnelType.Relay_P2P);
            } else {
                tunnel.connect(tunnelType);
            }
        }
    }

    /**
     * Needs openTunnels and setUpdateListener first, since all three fields and the listener are
     * used without null checks. Each tunnel is rebuilt only when neither leg is connecting or
     * connected.
     */
    public void checkTunnels() {
        if (!httpTunnel.isActive()) {
            createTunnel(80, TunnelConnection.TunnelType.Relay_P2P);
        } else if (!closeIfInvalid(httpTunnel)){
            AppLog.debugTagged(tag, "httpTunnel update: " + httpTunnel.getProxyPort());
            updateListener.onGatewayUpdate(RemoteNDGateway.this, 1, httpTunnel.getProxyHost(), httpTunnel.getProxyPort());
        }
        if (!mqttTunnel.isActive()) {
            createTunnel(8883, TunnelConnection.TunnelType.Relay_P2P);
        } else if (!closeIfInvalid(mqttTunnel)){
            AppLog.debugTagged(tag, "mqttTunnel update: " + mqttTunnel.getProxyPort());
            updateListener.onGatewayUpdate(RemoteNDGateway.this, 0, mqttTunnel.getProxyHost(), mqttTunnel.getProxyPort());
        }
        if (!cameraTunnel.isActive()) {
            createTunnel(8554, TunnelConnection.TunnelType.Relay_P2P);
        } else if (!closeIfInvalid(cameraTunnel)){
            AppLog.debugTagged(tag, "cameraTunnel update: " + cameraTunnel.getProxyPort());
            updateListener.onGatewayUpdate(RemoteNDGateway.this, 2, cameraTunnel.getProxyHost(), cameraTunnel.getProxyPort());
        }
    }
}
