package app.devicesettings.callback;

/**
 * Callbacks for a change in the gateway's availability: ready, not connected or not available.
 */
public interface SetupActionListener {
    void onGatewayReady();

    void onGatewayNotConnected();

    void onGatewayNotAvailable();
}
