/*
 * Extends the thermo sensor so that humidity and temperature updates also carry a trigger flag,
 * which reaches only listeners implementing the extended listener interface. Each notify method
 * records that the command has a value, stores the reading and its flag, then calls
 * notifyDataChanged for that command. dispatchSensorData chooses the extended callback by command
 * and listener type, and hands every other case to the base class. When a listener is added while
 * connected, the stored readings are replayed to it.
 */
package com.mirilin.lib.internal.accessory.device.pixi;

import com.mirilin.lib.accessory.device.pixi.NDThermoPixi;
import com.mirilin.lib.accessory.device.pixi.listener.INDThermoPixiDataListener;
import com.mirilin.lib.accessory.handler.AccessoryActionHandler;
import com.mirilin.lib.internal.accessory.device.pixi.listener.INDExtendedThermoPixiDataListener;

public class NDExtendedThermoPixi extends NDThermoPixi {
    /**
     * Trigger flags from the most recent update. dispatchSensorData reads them together with the
     * stored reading.
     */
    private boolean temperatureTrigger = false;
    private boolean humidityTrigger = false;

    public NDExtendedThermoPixi(String uuid, String hostId, String serialNumber, String manufacturer, AccessoryActionHandler handler) {
        super(uuid, hostId, serialNumber, manufacturer, handler);
    }

    @Override
    public void notifyHumidityUpdate(boolean isTriggered, double humidity) {
        this.noteCommandHasValue("command_humidity");
        this.humidity = humidity;
        // The flag is stored before notifyDataChanged so that a dispatch during that call sees the
        // fresh flag.
        this.humidityTrigger = isTriggered;
        this.notifyDataChanged("command_humidity");
    }

    @Override
    public void notifyTemperatureUpdate(boolean isTriggered, double temperature) {
        this.noteCommandHasValue("command_temperature");
        this.temperature = temperature;
        this.temperatureTrigger = isTriggered;
        this.notifyDataChanged("command_temperature");
    }

    @Override
    public void addSensorDataListener(INDThermoPixiDataListener listener) {
        super.addSensorDataListener(listener);
        // Only extended listeners get this replay, and only while connected.
        if ((this.connected) && (listener instanceof INDExtendedThermoPixiDataListener)) {
            // A temperature is replayed only when it is above -100, and a humidity only when it is
            // above 0. A humidity reading of exactly 0 is therefore not replayed.
            if (temperature > -100) {
                notifyDataChanged("command_temperature", listener);
            }
            if (humidity > 0) {
                notifyDataChanged("command_humidity", listener);
            }
        }
    }

    @Override
    protected void dispatchSensorData(String command, INDThermoPixiDataListener listener) {
        switch (command) {
            case "command_humidity":
                // An extended listener gets the trigger flag, and the break skips base dispatch. A
                // plain listener falls through to the base handling.
                if ((listener instanceof INDExtendedThermoPixiDataListener)) {
                    ((INDExtendedThermoPixiDataListener) listener).onHumidityUpdated(this, humidityTrigger, humidity);
                    break;
                }
                super.dispatchSensorData(command, listener);
                break;
            case "command_temperature":
                if ((listener instanceof INDExtendedThermoPixiDataListener)) {
                    ((INDExtendedThermoPixiDataListener) listener).onTemperatureUpdated(this, temperatureTrigger, temperature);
                    break;
                }
                super.dispatchSensorData(command, listener);
                break;
            default:
                super.dispatchSensorData(command, listener);
                break;
        }
    }

}
