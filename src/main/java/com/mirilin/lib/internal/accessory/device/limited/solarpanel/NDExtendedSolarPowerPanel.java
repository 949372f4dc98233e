/*
 * Exposes a solar power panel as an NDEnergyDevice, taking id, host and name from the base class.
 * Only CUMULATIVE_REVERSE and INSTANT map to characteristic codes, each passed through
 * TopicGenerator.get4Hex and lower-cased. CUMULATIVE_NORMAL yields null.
 */
package com.mirilin.lib.internal.accessory.device.limited.solarpanel;

import com.mirilin.lib.accessory.device.limited.solarpanel.NDSolarPowerPanel;
import com.mirilin.lib.accessory.handler.AccessoryActionHandler;
import com.mirilin.lib.internal.accessory.device.NDEnergyDevice;
import com.mirilin.lib.internal.mqtt.TopicGenerator;

/**
 * {@link NDSolarPowerPanel}クラスのサブクラスです。, {@hide j18n page_guide }
 * Extended NDSolarPowerPanel class.
 *
 * クライアントが自由に利用してよい機能で拡張しています。, {@hide j18n page_guide }
 * You can use any feature which is armed for you.
 *
 */
public class NDExtendedSolarPowerPanel extends NDSolarPowerPanel implements NDEnergyDevice {
    public NDExtendedSolarPowerPanel(String uuid, String hostId, String serialNumber, String manufacturer, AccessoryActionHandler handler) {
        super(uuid, hostId, serialNumber, manufacturer, handler);
    }

    /**
     * CUMULATIVE_NORMAL matches no case and reaches the null return, so callers must check the
     * result.
     */
    @Override
    public String getEnergyCharType(NDEnergyDevice.EnergyType type) {
        switch (type) {
            case CUMULATIVE_REVERSE:
                return TopicGenerator.get4Hex("E1").toLowerCase();
            case INSTANT:
                return TopicGenerator.get4Hex("E0").toLowerCase();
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
     * The type argument is unused; all types share one service code, even CUMULATIVE_NORMAL, which
     * has no characteristic.
     */
    @Override
    public String getEnergyServiceType(NDEnergyDevice.EnergyType type) {
        return TopicGenerator.get4Hex("279").toLowerCase();
    }
}
