/*
 * Adds a cumulative energy reading to the smart meter and exposes it through the energy device
 * interface. notifyCumulativeEnergyUsageUpdate stores the value and raises COMMAND_CUMULATIVE.
 * dispatchSensorData then delivers that command only to extended listeners and passes all other
 * commands to the base class.
 */
package com.mirilin.lib.internal.accessory.device.smartmeter;

import com.mirilin.lib.accessory.device.smartmeter.NDSmartMeter;
import com.mirilin.lib.accessory.device.smartmeter.listener.INDSmartMeterDataListener;
import com.mirilin.lib.accessory.handler.AccessoryActionHandler;
import com.mirilin.lib.internal.accessory.device.NDEnergyDevice;
import com.mirilin.lib.internal.accessory.device.smartmeter.listener.INDExtendedSmartMeterDataListener;
import com.mirilin.lib.internal.mqtt.TopicGenerator;

public class NDExtendedSmartMeter extends NDSmartMeter implements NDEnergyDevice {
    public static final String COMMAND_CUMULATIVE = "command_cumulative";

    /**
     * Double.MIN_VALUE is the smallest positive double, not the most negative. It serves as the
     * "no reading yet" marker checked in addSensorDataListener.
     */
    private double cumulative = Double.MIN_VALUE;

    public NDExtendedSmartMeter(String uuid, String hostId, String serialNumber, String manufacturer, AccessoryActionHandler handler) {
        super(uuid, hostId, serialNumber, manufacturer, handler);
    }

    @Override
    public String getEnergyCharType(EnergyType type) {
        // If none of the three cases match the type, the method returns null.
        switch (type) {
        case INSTANT:
            return TopicGenerator.get4Hex("88e7").toLowerCase();
        case CUMULATIVE_NORMAL:
            return TopicGenerator.get4Hex("88e0").toLowerCase();
        case CUMULATIVE_REVERSE:
            return TopicGenerator.get4Hex("88e3").toLowerCase();
        }
        return null;
    }

    @Override
    public String getEnergyDeviceHostId() {
        return getHostID();
    }

    @Override
    public String getEnergyDeviceId() {
        return getID();
    }

    @Override
    public String getEnergyDeviceName() {
        return getName();
    }

    @Override
    public String getEnergyServiceType(EnergyType type) {
        // The same service type is returned whatever the energy type.
        return TopicGenerator.get4Hex("288").toLowerCase();
    }
    
    public void notifyCumulativeEnergyUsageUpdate(double energy) {
        noteCommandHasValue(COMMAND_CUMULATIVE);
        this.cumulative = energy;
        notifyDataChanged(COMMAND_CUMULATIVE);
    }
    
    @Override
    public void addSensorDataListener(INDSmartMeterDataListener listener) {
        super.addSensorDataListener(listener);
        // The value must exceed Double.MIN_VALUE to be replayed, so a reported cumulative of 0 or
        // below is never replayed to a new listener.
        if ((this.connected) && (listener instanceof INDExtendedSmartMeterDataListener) && (cumulative > Double.MIN_VALUE)) {
            notifyDataChanged(COMMAND_CUMULATIVE, listener);
        }
    }

    @Override
    protected void dispatchSensorData(String command, INDSmartMeterDataListener listener) {
        switch (command) {
            case COMMAND_CUMULATIVE:
                // A plain listener receives nothing for this command, because the base dispatch is
                // not called here.
                if ((listener instanceof INDExtendedSmartMeterDataListener)) {
                    ((INDExtendedSmartMeterDataListener) listener).onCumulativePowerUsageUpdated(this, cumulative);
                }
                break;
            default:
                super.dispatchSensorData(command, listener);
                break;
        }
    }

}
