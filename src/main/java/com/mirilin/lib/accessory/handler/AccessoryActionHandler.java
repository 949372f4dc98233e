/*
 * Callbacks an accessory uses to report that sensor data listeners were added or removed, and to
 * send a named configuration value for that accessory with a result callback.
 */
package com.mirilin.lib.accessory.handler;

import android.os.Handler;

import com.mirilin.lib.accessory.device.NDAccessory;

/**
 * AccessoryActionHandler. Every accessory must have an instance of this to
 * configure states.
 */
public interface AccessoryActionHandler {

    void onSensorDataListenerAdded(NDAccessory nda);

    void onSensorDataListenerRemoved(NDAccessory nda, boolean willRetain);

    void configAccessoryWithPayload(NDAccessory nda, String configure, Object value, NDAccessory.INDAccessoryResultCallback callback);

    void configAccessoryWithPayload(NDAccessory nda, String configure, Object value, NDAccessory.INDAccessoryResultCallback callback, Handler handler);

}
