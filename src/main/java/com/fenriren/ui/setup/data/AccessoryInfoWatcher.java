/*
 * Waits for one info update from an accessory, then unregisters itself and hands the gateway and
 * accessory to the ready listener; destroy events are ignored.
 */
package com.fenriren.ui.setup.data;

import app.log.AppLog;
import com.mirilin.lib.accessory.device.NDAccessory;
import com.mirilin.lib.gateway.NDGateway;

public class AccessoryInfoWatcher implements NDAccessory.IStatusChangeListener {

    public interface AccessoryReadyListener {
        void onAccessoryReady(NDGateway gateway, NDAccessory accessory);
    }

    private NDGateway gateway;
    private AccessoryReadyListener listener;

    /**
     * Creating the watcher is enough to start watching, because the constructor registers it on
     * the accessory.
     */
    public AccessoryInfoWatcher(NDGateway gateway, NDAccessory accessory, AccessoryReadyListener listener) {
        this.gateway = gateway;
        this.listener = listener;
        accessory.addStatusChangeListener(this);
    }

    @Override
    public void onAccessoryDestroy(NDAccessory accessory) {

    }

    @Override
    public void onAccessoryInfoUpdated(NDAccessory accessory) {
        AppLog.debug("onAccessoryInfoUpdated(): " + accessory.getName());
        // Unregistering first makes the watcher fire once: later info updates from the same
        // accessory no longer reach the listener.
        accessory.removeStatusChangeListener(this);
        if (listener != null) {
            listener.onAccessoryReady(gateway, accessory);
        }
    }
}
