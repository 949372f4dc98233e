/*
 * Extends the V1 layout with five trailing fields: vendor_id, device_id and state as uint16,
 * capability_flag as uint32, and secured_service_port as uint16. These add 12 bytes, for 200 in
 * total. createDevice copies them only when the packet's version is at least 2, and returns null
 * unless the gateway reports itself valid.
 */
package com.mirilin.lib.internal.discovery;

import com.mirilin.lib.internal.NDConfig;
import com.mirilin.lib.internal.conn.ConnUtils;
import com.mirilin.lib.internal.gateway.impl.NDGatewayImpl;

import java.util.Arrays;

public class ServiceDiscoveryPacketV2 extends ServiceDiscoveryPacketV1 {

    private final int LEN_VENDOR_ID     = 2;
    private final int LEN_DEVICE_ID     = 2;
    private final int LEN_STATE         = 2;
    private final int LEN_CAPABILITY_FLAG = 4;
    private final int LEN_SECURED_SERVICE_PORT = 2;

    private int vendor_id;                  // uint16 big endian
    private int device_id;                  // uint16 big endian
    private int state;                  // uint16 big endian
    private int capability_flag;                  // uint32 big endian
    private int secured_service_port;                  // uint16 big endian

    @Override
    public String dump()
    {
        String str = "";

        str += "magic1: " + magic1 + "\n";
        str += "magic2: " + magic2 + "\n";
        str += "version: " + version + "\n";
        str += "device_type: " + device_type + "\n";
        str += "device_name: " + device_name + "\n";
        str += "device_serial: " + device_serial + "\n";
        str += "device_uid: " + device_uid + "\n";
        str += "service_address_v4: " + service_address_v4 + "\n";
        str += "service_address_v6: " + service_address_v6 + "\n";
        str += "service_port: " + service_port + "\n";
        str += "service_interface: " + service_interface + "\n";
        str += "password_protected: " + password_protected + "\n";
        str += "battery_voltage: " + battery_voltage + "\n";

        str += "vendor_id: " + vendor_id + "\n";
        str += "device_id: " + device_id + "\n";
        str += "state: " + state + "\n";
        str += "capability_flag: " + capability_flag + "\n";
        str += "secured_service_port: " + secured_service_port + "\n";

        return str;
    }

    /* (non-Javadoc)
     * @see com.mirilin.lib.internal.discovery.ServiceDiscoveryPacketV1#init(byte[])
     */
    @Override
    public void init(byte[] data)
    {
        // Parses the V1 portion first and continues from offset 188. So vendor_id is read at 188,
        // state at 192, capability_flag at 194 and secured_service_port at 198.
        super.init(data);

        vendor_id = ConnUtils.getBigEndianInteger16(Arrays.copyOfRange(data, offset, offset + LEN_VENDOR_ID));
        offset += LEN_VENDOR_ID;    // uint16 big endian

        device_id = ConnUtils.getBigEndianInteger16(Arrays.copyOfRange(data, offset, offset + LEN_DEVICE_ID));
        offset += LEN_DEVICE_ID;    // uint16 big endian

        state = ConnUtils.getBigEndianInteger16(Arrays.copyOfRange(data, offset, offset + LEN_STATE));
        offset += LEN_STATE;    // uint16 big endian

        capability_flag = ConnUtils.getBigEndianInteger32(Arrays.copyOfRange(data, offset, offset + LEN_CAPABILITY_FLAG));
        offset += LEN_CAPABILITY_FLAG;    // uint32 big endian

        secured_service_port = ConnUtils.getBigEndianInteger16(Arrays.copyOfRange(data, offset, offset + LEN_SECURED_SERVICE_PORT));
        offset += LEN_SECURED_SERVICE_PORT;    // uint16 big endian

    }

    @Override
    public NDGatewayImpl createDevice()
    {
        // Fills mNDGatewayImpl with the V1 fields; the gateway is kept in that field, so the
        // return value is not needed.
        super.createDevice();


        // A version 1 packet still has bytes at these positions, but they are not copied; the
        // gateway keeps the values GatewayFactory gave it.
        if (version >= 2) {
            mNDGatewayImpl.vendor_id = vendor_id;
            mNDGatewayImpl.device_id = device_id;
            mNDGatewayImpl.state = state;
            mNDGatewayImpl.capability_flag = capability_flag;
            mNDGatewayImpl.secured_service_port = secured_service_port;

        }

        // An invalid gateway becomes null, which both discovery loops skip as "no device".
        if (mNDGatewayImpl.isValid())
            return mNDGatewayImpl;

        return null;
    }

    @Override
    public NDGatewayImpl createDevice(byte[] packet) {
        // A fresh instance is needed here too, so the offset starts at zero.
        ServiceDiscoveryPacketV2 packetV2 = new ServiceDiscoveryPacketV2();
        packetV2.init(packet);

        return packetV2.createDevice();
    }

    @Override
    public int getPacketSize() {
        return NDConfig.SERVICE_DISCOVERY_PACKET_SIZE_V2;
    }

    @Override
    public int getPort() {
        return NDConfig.SERVICE_DISCOVERY_PORT;
    }
}
