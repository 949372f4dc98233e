package com.mirilin.lib.accessory.device.omron;

import com.mirilin.lib.accessory.device.omron.listener.INDOmronRbtDataListener;
import com.mirilin.lib.accessory.handler.AccessoryActionHandler;

/**
 * Omron 2JCIE-BU01 accessory
 *
 * @see NDOmronSensor
 */
public class NDOmronRbtSensor extends NDOmronSensor<INDOmronRbtDataListener> {

    /**
     * Command: notify when ECO2 changed<br>
     * SDK should call <b>{@link #notifyECO2ValueUpdate(int)}</b> to notify data.<br>
     * APP should call <b>{@link INDOmronRbtDataListener#onCO2ValueUpdated(NDOmronRbtSensor, int)}</b> to receive data.
     */
    public static final String COMMAND_CO2 = "command_CO2";

    /**
     * Command: notify when ETVOC changed<br>
     * SDK should call <b>{@link #notifyETVOCValueUpdate(int)}</b> to notify data.<br>
     * APP should call <b>{@link INDOmronRbtDataListener#onETVOCValueUpdated(NDOmronRbtSensor, int)}</b> to receive data.
     */
    public static final String COMMAND_ETVOC = "command_etvoc";

    // eCO2
    private int eCO2 = -1;

    // eTVOC
    private int eTVOC = -1;


    /**
     * Constructor
     *
     * @param uuid         uuid of accessory
     * @param hostId       id of the gateway that hosts the accessory
     * @param serialNumber serial number of accessory
     * @param manufacturer manufacturer of accessory
     * @param handler command class
     */
    public NDOmronRbtSensor(String uuid, String hostId, String serialNumber, String manufacturer, AccessoryActionHandler handler) {
        super(uuid, hostId, serialNumber, manufacturer, "2JCIE-BU01", handler);
    }

    /**
     * Call this method when receive ECO2 value
     *
     * @param value eCO2
     */
    public void notifyECO2ValueUpdate(int value) {
        // eCO2 is stored before notifyDataChanged since dispatchSensorData passes the field, not
        // the argument.
        noteCommandHasValue(COMMAND_CO2);
        eCO2 = value;
        notifyDataChanged(COMMAND_CO2);
    }

    /**
     * Call this method when receive ETVOC value
     *
     * @param value eTVOC
     */
    public void notifyETVOCValueUpdate(int value) {
        noteCommandHasValue(COMMAND_ETVOC);
        eTVOC = value;
        notifyDataChanged(COMMAND_ETVOC);
    }

    /**
     * Base readings go out first, then eCO2 and eTVOC. A false retain sends nothing.
     */
    @Override
    protected void provideRetain(boolean retain) {
        super.provideRetain(retain);
        if (retain) {
            notifyDataChanged(COMMAND_CO2);
            notifyDataChanged(COMMAND_ETVOC);
        }
    }

    /**
     * When connected, only this new listener receives the current eCO2 and eTVOC, sent after the
     * shared readings from the base.
     */
    @Override
    public void addSensorDataListener(INDOmronRbtDataListener listener) {
        super.addSensorDataListener(listener);
        if (connected) {
            notifyDataChanged(COMMAND_CO2, listener);
            notifyDataChanged(COMMAND_ETVOC, listener);
        }
    }

    /**
     * Shared commands are dispatched by the base switch. Only COMMAND_CO2 and COMMAND_ETVOC are
     * handled here, and any other string reaches default without a callback.
     */
    @Override
    protected void dispatchSensorData(String command, INDOmronRbtDataListener listener) {
        super.dispatchSensorData(command, listener);

        switch (command) {
            case COMMAND_CO2:
                listener.onCO2ValueUpdated(this, eCO2);
                break;
            case COMMAND_ETVOC:
                listener.onETVOCValueUpdated(this, eTVOC);
                break;
            default:
                break;
        }
    }
}
