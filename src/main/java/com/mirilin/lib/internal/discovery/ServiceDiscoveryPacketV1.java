/*
 * Parses a fixed-layout discovery datagram into public fields by advancing a running offset
 * through the bytes, then copies them into a gateway from GatewayFactory. Strings are read with
 * MiscUtil.trimByteArray and 16-bit fields as big-endian through ConnUtils, in declaration order,
 * 188 bytes in all. Subclasses call init first and continue from the offset it leaves, so each
 * instance parses only one packet. For that reason createDevice(byte[]) builds a fresh instance
 * per datagram.
 */
package com.mirilin.lib.internal.discovery;

import com.mirilin.lib.internal.NDConfig;
import com.mirilin.lib.internal.conn.ConnUtils;
import com.mirilin.lib.internal.gateway.GatewayFactory;
import com.mirilin.lib.internal.gateway.impl.NDGatewayImpl;
import com.mirilin.lib.utils.LogUtil;
import com.mirilin.lib.utils.MiscUtil;

import java.util.Arrays;
import java.util.regex.Pattern;

class ServiceDiscoveryPacketV1 extends ServiceDiscoveryPacket {

    private static final Pattern PATTERN = Pattern.compile(
            "^(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");

    public String magic1;   // 8 byte
    public String magic2;   // 8 byte
    public int version;          // uint16 big endian
    public int device_type;      // uint16 big endian
    public String device_name;   // 32 byte
    public String device_serial; // 16 byte
    public String device_uid;    // 36 byte
    public String service_address_v4;    // 16 byte
    public String service_address_v6;    // 46 byte
    public int service_port;     // uint16 big endian
    public String service_interface; // 16 byte
    public int password_protected;    // uint16 big endian
    public int battery_voltage;  // uint16 big endian

    /**
     * These lengths sum to 188 bytes, and each field starts where the previous one ends. For
     * example, version is at offset 16, device_name at 20, service_port at 166 and battery_voltage
     * at 186.
     */
    private final int LEN_MAGIC1         = 8;
    private final int LEN_MAGIC2         = 8;
    private final int LEN_VERSION        = 2;
    private final int LEN_DEVICE_TYPE    = 2;
    private final int LEN_DEVICE_NAME    = 32;
    private final int LEN_DEVICE_SERIAL  = 16;
    private final int LEN_DEVICE_UID     = 36;
    private final int LEN_SERVICE_ADDRESS_V4 = 16;
    private final int LEN_SERVICE_ADDRESS_V6 = 46;
    private final int LEN_SERVICE_PORT   = 2;
    private final int LEN_SERVICE_INTERFACE = 16;
    private final int LEN_PASSWORD_PROTECTED = 2;
    private final int LEN_BATTERY_VOLTAGE = 2;
    /**
     * The offset only grows, so calling init twice on one instance would start the second parse
     * past the first layout.
     */
    protected int offset         = 0;
    protected NDGatewayImpl mNDGatewayImpl;

    public static boolean validate(String ip)
    {
        // An empty string also passes, so a packet without an IPv4 address is not logged as an IP
        // error.
        return PATTERN.matcher(ip).matches() || ip.length() == 0;
    }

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

        return str;
    }

    /**
     * Each step reads at offset and then advances by that field's length, so reordering a step
     * shifts every later field. Arrays.copyOfRange pads with zeros when the range runs past the
     * end of the data.
     */
    protected void init(byte[] data)
    {
        magic1 = MiscUtil.trimByteArray(data, offset, LEN_MAGIC1);
        offset += LEN_MAGIC1;    // 8 byte ;

        magic2 = MiscUtil.trimByteArray(data, offset, LEN_MAGIC2);
        offset += LEN_MAGIC2;    // 8 byte ;

        version = ConnUtils.getBigEndianInteger16(Arrays.copyOfRange(data, offset, offset + LEN_VERSION));
        offset += LEN_VERSION;        // uint16 big endian

        device_type = ConnUtils.getBigEndianInteger16(Arrays.copyOfRange(data, offset, offset + LEN_DEVICE_TYPE));
        offset += LEN_DEVICE_TYPE;    // uint16 big endian

        device_name = MiscUtil.trimByteArray(data, offset, LEN_DEVICE_NAME);
        offset += LEN_DEVICE_NAME;

        device_serial = MiscUtil.trimByteArray(data, offset, LEN_DEVICE_SERIAL);
        offset += LEN_DEVICE_SERIAL;

        device_uid = MiscUtil.trimByteArray(data, offset, LEN_DEVICE_UID);
        offset += LEN_DEVICE_UID;        // 36 byte

        service_address_v4 = MiscUtil.trimByteArray(data, offset, LEN_SERVICE_ADDRESS_V4);
        offset += LEN_SERVICE_ADDRESS_V4;        // 16 byte

        service_address_v6 = MiscUtil.trimByteArray(data, offset, LEN_SERVICE_ADDRESS_V6);
        offset += LEN_SERVICE_ADDRESS_V6;        // 46 byte

        service_port = ConnUtils.getBigEndianInteger16(Arrays.copyOfRange(data, offset, offset + LEN_SERVICE_PORT));
        offset += LEN_SERVICE_PORT;    // uint16 big endian

        service_interface = MiscUtil.trimByteArray(data, offset, LEN_SERVICE_INTERFACE);
        offset += LEN_SERVICE_INTERFACE;    // 16 byte

        password_protected = ConnUtils.getBigEndianInteger16(Arrays.copyOfRange(data, offset, offset + LEN_PASSWORD_PROTECTED));
        offset += LEN_PASSWORD_PROTECTED;    // uint16 big endian

        battery_voltage = ConnUtils.getBigEndianInteger16(Arrays.copyOfRange(data, offset, offset + LEN_BATTERY_VOLTAGE));
        offset += LEN_BATTERY_VOLTAGE;

        // fall back to the AP address when the reported IPv4 address is malformed
        if (! validate(service_address_v4)) {
            LogUtil.LOGE("MiriLin", "IP error: " + service_address_v4);
            // Invalid addresses on any other interface are kept as received. Only "ap" gets the
            // fixed address.
            if (service_interface.equals("ap")) {
                service_address_v4 = "192.168.100.1";
            }
        }
    }

    @Override
    public String toString() {
        return device_name;
    }

    @Override
    public NDGatewayImpl createDevice() {
        // storage_type and timestamp are set here rather than parsed. This V1 version returns the
        // gateway without any isValid check.
        mNDGatewayImpl = GatewayFactory.createGateway();
        mNDGatewayImpl.storage_type = 1;
        mNDGatewayImpl.timestamp = System.currentTimeMillis();

        mNDGatewayImpl.magic1 = magic1;
        mNDGatewayImpl.magic2 = magic2;
        mNDGatewayImpl.version = version;
        mNDGatewayImpl.device_type = device_type;
        mNDGatewayImpl.device_name = device_name;
        mNDGatewayImpl.device_serial = device_serial;
        mNDGatewayImpl.device_uid = device_uid;

        mNDGatewayImpl.service_address_v4 = service_address_v4;
        mNDGatewayImpl.service_address_v6 = service_address_v6;

        mNDGatewayImpl.service_port = service_port;
        mNDGatewayImpl.service_interface = service_interface;

        mNDGatewayImpl.password_protected = password_protected;
        mNDGatewayImpl.battery_voltage = battery_voltage;

        return mNDGatewayImpl;
    }

    @Override
    public NDGatewayImpl createDevice(byte[] packet) {
        // A new parser per packet means the offset starts at zero and no fields remain from an
        // earlier packet.
        ServiceDiscoveryPacketV1 packetV1 = new ServiceDiscoveryPacketV1();
        packetV1.init(packet);

        return packetV1.createDevice();
    }

    @Override
    public int getPacketSize() {
        return NDConfig.SERVICE_DISCOVERY_PACKET_SIZE_V1;
    }

    @Override
    public int getPort() {
        return NDConfig.SERVICE_DISCOVERY_PORT;
    }
}
