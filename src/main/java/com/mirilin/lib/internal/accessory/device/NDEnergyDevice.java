/*
 * Declares what an energy-reporting accessory exposes: its host, id and name, plus characteristic
 * and service type strings for each EnergyType.
 */
package com.mirilin.lib.internal.accessory.device;

public interface NDEnergyDevice {

    enum EnergyType {
        CUMULATIVE_NORMAL, CUMULATIVE_REVERSE, INSTANT
    }

    String getEnergyCharType(EnergyType type);

    String getEnergyDeviceHostId();

    String getEnergyDeviceId();

    String getEnergyDeviceName();

    String getEnergyServiceType(EnergyType type);
}
