/*
 * Adds firmware details on top of V2. For packets whose version reaches
 * NDConfig.GATEWAY_SD_VERSION_WITH_FW_INFO, device_serial is taken as the firmware version and
 * wrapped in a FirmwareInfo stored on the gateway.
 */
package com.mirilin.lib.internal.discovery;

import com.mirilin.lib.internal.NDConfig;
import com.mirilin.lib.internal.gateway.impl.NDGatewayImpl;
import com.mirilin.lib.parser.Result;

public class ServiceDiscoveryPacketV3 extends ServiceDiscoveryPacketV2 {

    private Result.FirmwareInfo info;

    @Override
    public NDGatewayImpl createDevice()
    {
        // The V2 result may be null, but mNDGatewayImpl is still set, so the firmware fields are
        // added and validity is checked again below.
        super.createDevice();

        if (version >= NDConfig.GATEWAY_SD_VERSION_WITH_FW_INFO) {
            // device_serial carries the firmware version here
            mNDGatewayImpl.fw_version = mNDGatewayImpl.device_serial;
            // On the fresh instance made by createDevice(byte[]), info is null, so each packet
            // gets its own FirmwareInfo.
            if (info == null) {
                info = new Result.FirmwareInfo("",
                        mNDGatewayImpl.fw_version,
                        "",
                        "");
            }

            mNDGatewayImpl.cachedVersion = info;
        }

        if (mNDGatewayImpl.isValid())
            return mNDGatewayImpl;

        return null;
    }

    @Override
    public NDGatewayImpl createDevice(byte[] packet) {
        ServiceDiscoveryPacketV3 packetV3 = new ServiceDiscoveryPacketV3();
        packetV3.init(packet);

        return packetV3.createDevice();
    }

    @Override
    public int getPacketSize() {
        return NDConfig.SERVICE_DISCOVERY_PACKET_SIZE_V3;
    }

    @Override
    public int getPort() {
        return NDConfig.SERVICE_DISCOVERY_PORT;
    }
}
