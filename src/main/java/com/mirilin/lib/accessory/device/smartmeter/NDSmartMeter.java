/*
 * Keeps the latest instant electric usage and signal strength reported for one smart meter and
 * passes them to INDSmartMeterDataListener callbacks. Each notify method marks its command as
 * having a value, stores the number, then calls notifyDataChanged with the command name.
 * dispatchSensorData maps a command name to the matching listener method and reads the stored
 * field. Newly added listeners and a retain call both replay the two stored values.
 */
package com.mirilin.lib.accessory.device.smartmeter;

import com.mirilin.lib.accessory.device.NDAccessory;
import com.mirilin.lib.accessory.device.smartmeter.listener.INDSmartMeterDataListener;
import com.mirilin.lib.accessory.handler.AccessoryActionHandler;

/**
 * NDSmartMeter
 */
public class NDSmartMeter extends NDAccessory<INDSmartMeterDataListener, AccessoryActionHandler> {

    /**
     * instant electric usage
     */
    public static final String COMMAND_INTSANT = "command_instant";

    /**
     * signal strength (RSSI)
     */
    public static final String COMMAND_RSSI = "command_rssi";

    /**
     * instant stays at -1 and rssi at 0 until the first update, and these are the values replayed
     * if a replay happens before any update arrives.
     */
    private int instant = -1;
    private int rssi = 0;

    public NDSmartMeter(String uuid, String hostId, String serialNumber, String manufacturer, AccessoryActionHandler handler) {
        super(uuid, hostId, serialNumber, manufacturer, "SmartMeter", handler);
    }

    public void notifyInstantElectricUsageUpdate(int useage) {
        noteCommandHasValue(COMMAND_INTSANT);
        // The field is written before notifyDataChanged, so a listener reading it through
        // dispatchSensorData sees the new usage.
        instant = useage;
        notifyDataChanged(COMMAND_INTSANT);
    }

    public void notifySignalStrengthUpdate(int rssi) {
        noteCommandHasValue(COMMAND_RSSI);
        this.rssi = rssi;
        notifyDataChanged(COMMAND_RSSI);
    }

    @Override
    protected void provideRetain(boolean willRetain) {
        if (willRetain) {
            notifyDataChanged(COMMAND_INTSANT);
            notifyDataChanged(COMMAND_RSSI);
        }
    }

    @Override
    public void addSensorDataListener(INDSmartMeterDataListener listener) {
        super.addSensorDataListener(listener);

        // A new listener gets both current values at once only while connected, and they go to
        // that listener alone.
        if (connected) {
            notifyDataChanged(
                    COMMAND_INTSANT
                    , listener
            );
            notifyDataChanged(
                    COMMAND_RSSI
                    , listener
            );
        }
    }

    @Override
    protected void onSensorDataReceived(String commandName, Object commandValue) {
    }

    @Override
    protected void dispatchSensorData(String commandName, INDSmartMeterDataListener listener) {
        // A command name other than the two constants matches no case, so no listener is called.
        switch (commandName) {
            case COMMAND_INTSANT:
                listener.onInstantPowerUpdated(this, instant);
                break;

            case COMMAND_RSSI:
                listener.onSignalStrengthUpdated(this, rssi);
                break;
        }
    }

    public static class NDSmartMeterException extends Exception {

        final int code;

        public NDSmartMeterException(int code, String message) {
            super(message);
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
