/*
 * Exposes a SmaMeM meter as an NDEnergyDevice, using the base class getters for id, host and name.
 * Only the two cumulative types map to characteristic codes, which pass through
 * TopicGenerator.get4Hex and are lower-cased. INSTANT falls through to null.
 */
package com.mirilin.lib.internal.accessory.device.limited.smame;

import com.mirilin.lib.accessory.device.limited.smame.NDSmaMeM;
import com.mirilin.lib.accessory.handler.AccessoryActionHandler;
import com.mirilin.lib.internal.accessory.device.NDEnergyDevice;
import com.mirilin.lib.internal.mqtt.TopicGenerator;

/**
 * {@link NDSmaMeM}クラスのサブクラスです。, {@hide j18n page_guide }
 * Extended NDSmaMem class.
 *
 * クライアントが自由に利用してよい機能で拡張しています。, {@hide j18n page_guide }
 * You can use any feature which is armed for you.
 *
 */
public class NDExtendedSmaMeM extends NDSmaMeM implements NDEnergyDevice {
    public NDExtendedSmaMeM(String uuid, String hostId, String serialNumber, String manufacturer, AccessoryActionHandler
            handler) {
        super(uuid, hostId, serialNumber, manufacturer, handler);
    }

    /**
     * Callers must handle a null result, which INSTANT produces here.
     */
    @Override
    public String getEnergyCharType(NDEnergyDevice.EnergyType type) {
        switch (type) {
            case CUMULATIVE_NORMAL:
                return TopicGenerator.get4Hex("5EE0").toLowerCase();
            case CUMULATIVE_REVERSE:
                return TopicGenerator.get4Hex("5EE3").toLowerCase();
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

    /**
     * The same service code comes back whatever type is passed, including INSTANT, which has no
     * characteristic.
     */
    @Override
    public String getEnergyServiceType(NDEnergyDevice.EnergyType type) {
        return TopicGenerator.get4Hex("025E").toLowerCase();
    }
}
