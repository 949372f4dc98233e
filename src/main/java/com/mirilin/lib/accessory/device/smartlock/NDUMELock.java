/*
 * Fixes NDSmartLock to the base listener type and a constant model. It adds PIN setting, which
 * travels over the same raw-control command as rawControlSmartLock.
 */
package com.mirilin.lib.accessory.device.smartlock;

import com.mirilin.lib.accessory.device.NDAccessory;
import com.mirilin.lib.accessory.device.smartlock.listener.INDSmartLockDataListener;
import com.mirilin.lib.accessory.handler.AccessoryActionHandler;

public class NDUMELock extends NDSmartLock<INDSmartLockDataListener> {
    public NDUMELock(String uuid, String hostId, String serialNumber, String manufacturer, AccessoryActionHandler actionHandler) {
        // The model is always fixed to "LinkeyV1".
        super(uuid, hostId, serialNumber, manufacturer, "LinkeyV1", actionHandler);
    }

    /**
     * Sends the PIN string as the COMMAND_RAW_CONTROL_LOCK payload. This is equivalent to
     * rawControlSmartLock(pinCode, callback).
     */
    public void setUmePin(String pinCode, NDAccessory.INDAccessoryResultCallback callback) {
        handler.configAccessoryWithPayload(this, COMMAND_RAW_CONTROL_LOCK, pinCode, callback);
    }
}
