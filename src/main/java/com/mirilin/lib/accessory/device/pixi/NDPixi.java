package com.mirilin.lib.accessory.device.pixi;

import com.mirilin.lib.accessory.device.NDAccessory;
import com.mirilin.lib.accessory.handler.AccessoryActionHandler;

/**
 * Base accessory
 * Contains common data sent from Pixi series
 */
abstract class NDPixi<T, H extends AccessoryActionHandler> extends NDAccessory<T, H> {

    // Battery level
    protected int batteryLevel = -1;

    // Click time
    protected long clickTime = -1;


    /**
     * Constructor
     *
     * @param uuid         uuid of accessory
     * @param hostId       id of the gateway that hosts the accessory
     * @param serialNumber serial number of accessory
     * @param manufacturer manufacturer of accessory
     * @param model   model name of accessory
     * @param handler command class
     */
    NDPixi(String uuid, String hostId, String serialNumber, String manufacturer, String model, H handler) {
        // Subclasses supply the model and their own command strings. batteryLevel and clickTime
        // start at -1 and are written by the subclasses' notify methods.
        super(uuid, hostId, serialNumber, manufacturer, model, handler);
    }

    /**
     * Call this method when receive battery level
     *
     * @param value Battery level
     */
    public abstract void notifyBatteryLevelChanged(int value);

    /**
     * Call this method when button clicked
     *
     * @param value Click time
     */
    public abstract void notifyButtonClick(long value);
}
