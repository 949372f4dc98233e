/*
 * Exposes a PWD board as an NDEnergyDevice. The id, host and name come from the base class
 * getters. Each EnergyType maps to a fixed code, passed through TopicGenerator.get4Hex and
 * lower-cased. All three energy types are mapped, and every type shares one service type.
 */
package com.mirilin.lib.internal.accessory.device.limited.pwdboard;

import com.mirilin.lib.accessory.device.limited.pwdboard.NDPWDBoard;
import com.mirilin.lib.accessory.handler.AccessoryActionHandler;
import com.mirilin.lib.internal.accessory.device.NDEnergyDevice;
import com.mirilin.lib.internal.mqtt.TopicGenerator;

/**
 * {@link NDPWDBoard}クラスのサブクラスです。, {@hide j18n page_guide }
 * Extended NDPWDBoard class.
 *
 * クライアントが自由に利用してよい機能で拡張しています。, {@hide j18n page_guide }
 * You can use any feature which is armed for you.
 *
 */
public class NDExtendedPWDBoard extends NDPWDBoard implements NDEnergyDevice {

    public NDExtendedPWDBoard(String uuid, String hostId, String serialNumber, String manufacturer, AccessoryActionHandler
            handler) {
        super(uuid, hostId, serialNumber, manufacturer, handler);
    }

    /**
     * A null type throws NullPointerException at the switch, as switching on an enum does.
     */
    @Override
    public String getEnergyCharType(NDEnergyDevice.EnergyType type) {
        switch (type) {
            case CUMULATIVE_NORMAL:
                        return TopicGenerator.get4Hex("C0").toLowerCase();
            case CUMULATIVE_REVERSE:
                        return TopicGenerator.get4Hex("C1").toLowerCase();
            case INSTANT:
                        return TopicGenerator.get4Hex("C6").toLowerCase();
        }
        // No current constant reaches this line; the compiler needs a return after a switch
        // without a default.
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
     * The type argument is ignored: every energy type gets the same service code.
     */
    @Override
    public String getEnergyServiceType(NDEnergyDevice.EnergyType type) {
        return TopicGenerator.get4Hex("287").toLowerCase();
    }
}
