/*
 * Keeps the latest readings of the accessory reported as SmaMe-TypeM and passes them to registered
 * listeners. Values arrive as command/data pairs in onSensorDataReceived and are cached in fields.
 * dispatchSensorData later reads those fields to call the listener. The connection type is cached
 * too, but it reaches callers only through getConnectionType and never through a listener
 * callback. Every command in allCommandSet is notified again on a forced retain, and when a
 * listener is added while connected.
 */
package com.mirilin.lib.accessory.device.limited.smame;

import android.os.Handler;

import com.mirilin.lib.accessory.device.limited.LimitedNDAccessory;
import com.mirilin.lib.accessory.device.limited.smame.listener.INDSmaMeMDataListener;
import com.mirilin.lib.accessory.handler.AccessoryActionHandler;

public class NDSmaMeM extends LimitedNDAccessory<INDSmaMeMDataListener, AccessoryActionHandler> {

    public static final String COMMAND_CUMULATIVE_ELECTRIC_ENERGY_NORMAL = "smart-meter.cumulative-amount-electric-energy-n";
    public static final String COMMAND_CUMULATIVE_ELECTRIC_ENERGY_REVERSE = "smart-meter.cumulative-amount-electric-energy-r";
    public static final String COMMAND_CONNECTION_TYPE = "connection_type";

    private double mCumulativeElectricEnergyNormal;
    private double mCumulativeElectricEnergyReverse;

    private String connectionType;
    /**
     * Listeners are notified in this array's order, both on a forced retain and when a listener
     * joins.
     */
    private String[] allCommandSet = new String[]{
            COMMAND_CUMULATIVE_ELECTRIC_ENERGY_NORMAL,
            COMMAND_CUMULATIVE_ELECTRIC_ENERGY_REVERSE,
            COMMAND_CONNECTION_TYPE
    };

    public NDSmaMeM(String uuid, String hostId, String serialNumber, String manufacturer, AccessoryActionHandler handler) {
        super(uuid, hostId, serialNumber, manufacturer, "SmaMe-TypeM", handler);
    }

    public ConnectionType getConnectionType() {
        // Returns null before any connection type has been received, or unless the string is
        // exactly usb1, usb2 or rs485.
        for (ConnectionType type : ConnectionType.values()) {
            if (type.name().equals(connectionType)) {
                return type;
            }
        }
        return null;
    }

    @Override
    protected void onSensorDataReceived(String command, Object data) {
        // A command with no case is ignored and leaves all fields unchanged, while a null command
        // throws NullPointerException from the String switch.
        switch (command) {
            case COMMAND_CUMULATIVE_ELECTRIC_ENERGY_NORMAL:
                // data must be a boxed Double. A Float or Integer throws ClassCastException, and
                // null throws NullPointerException on unboxing.
                mCumulativeElectricEnergyNormal = (double) data;
                break;
            case COMMAND_CUMULATIVE_ELECTRIC_ENERGY_REVERSE:
                mCumulativeElectricEnergyReverse = (double) data;
                break;
            case COMMAND_CONNECTION_TYPE:
                connectionType = (String) data;
        }
    }

    @Override
    protected void provideRetain(boolean forceNotify) {
        if (forceNotify) {
            for (String sensor : allCommandSet) {
                notifyDataChanged(sensor);
            }
        }
    }

    @Override
    public void addSensorDataListener(INDSmaMeMDataListener listener, Handler handler) {
        super.addSensorDataListener(listener, handler);
        // A new listener gets every cached value at once only when connected. Before any reading
        // has arrived, the energy totals it receives are the 0.0 field defaults.
        if (connected) {
            for (String sensor : allCommandSet) {
                notifyDataChanged(sensor, listener);
            }
        }
    }

    @Override
    protected void dispatchSensorData(String command, INDSmaMeMDataListener listener) {
        switch (command) {
            case COMMAND_CUMULATIVE_ELECTRIC_ENERGY_NORMAL:
                // The boolean is true for the normal-direction total and false for the reverse
                // one. The connection_type command has no case here and produces no callback.
                listener.onCumulativeElectricEnergyUpdated(this, mCumulativeElectricEnergyNormal, true);
                break;
            case COMMAND_CUMULATIVE_ELECTRIC_ENERGY_REVERSE:
                listener.onCumulativeElectricEnergyUpdated(this, mCumulativeElectricEnergyReverse, false);
                break;
        }
    }

    public enum ConnectionType {
        usb1, usb2, rs485
    }
}
