/*
 * Helpers for hex formatting, big-endian integer decoding, and building HTTP connection builders
 * for a gateway. Port 443 selects HTTPS and the secure builder, and any other port selects plain
 * HTTP. Every URL ends in the fixed API path.
 */
package com.mirilin.lib.internal.conn;

import com.mirilin.lib.internal.gateway.impl.base.NDHttpGateway;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ConnUtils {
    private static final String TAG = "ConnUtils";

    private static final String HTTP_IP_PORT = "http://(ip):(port)";
    private static final String HTTPS_IP_PORT = "https://(ip):(port)";

    public static String bytes2Hex(byte[] data) {
        StringBuilder result = new StringBuilder();
        // Each byte becomes two lowercase hex digits, and a negative byte prints unsigned. For
        // example, {-1, 10} gives "ff0a".
        for (byte tmp : data) {
            result.append(String.format("%02x", tmp));
        }
        return result.toString();
    }

    /**
     * Left-pads to four bytes with zeros. For example, {0x12, 0x34} becomes {0, 0, 0x12, 0x34},
     * and an empty array becomes all zeros.
     */
    private static byte[] get4Bytes(byte[] bytes) {
        if (bytes.length > 4) {
            throw new IllegalArgumentException();
        }
        byte[] result = new byte[4];
        switch (bytes.length) {
        case 0:
            result[0] = 0;
            result[1] = 0;
            result[2] = 0;
            result[3] = 0;
            break;
        case 1:
            result[0] = 0;
            result[1] = 0;
            result[2] = 0;
            result[3] = bytes[0];
            break;
        case 2:
            result[0] = 0;
            result[1] = 0;
            result[2] = bytes[0];
            result[3] = bytes[1];
            break;
        case 3:
            result[0] = 0;
            result[1] = bytes[0];
            result[2] = bytes[1];
            result[3] = bytes[2];
            break;
        case 4:
            result[0] = bytes[0];
            result[1] = bytes[1];
            result[2] = bytes[2];
            result[3] = bytes[3];
            break;
        }
        return result;
    }

    /**
     * Because of the zero padding, the result is unsigned, from 0 to 65535. For example, {0xFF,
     * 0xFF} gives 65535, not -1. More than two bytes throws IllegalArgumentException.
     */
    public static int getBigEndianInteger16(byte[] bytes) {
        if (bytes.length > 2) {
            throw new IllegalArgumentException();
        }
        byte[] int32bytes = get4Bytes(bytes);
        return getBigEndianInteger32(int32bytes);
    }

    public static int getBigEndianInteger32(byte[] bytes) {
        if (bytes.length != 4) {
            throw new IllegalArgumentException();
        }
        return ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN).getInt();
    }

    public static ConnectionBuilder getConnectionBuilder(NDHttpGateway gateway) {
        // Only the exact port 443 selects the secure builder.
        if (gateway.secured_service_port == 443) {
            return new SecurityConnectionBuilder(getURL(gateway), true);
        } else {
            return new ConnectionBuilder(getURL(gateway));
        }
    }

    private static String getURL(NDHttpGateway gateway) {
        String url = "";
        if (gateway.secured_service_port == 443) {
            url = HTTPS_IP_PORT.replace("(ip)", gateway.service_address_v4).replace("(port)", String.valueOf(gateway.secured_service_port));
        } else {
            url = HTTP_IP_PORT.replace("(ip)", gateway.service_address_v4).replace("(port)", String.valueOf(gateway.secured_service_port));
        }
        return url + "/mirilin.api";
    }

    /**
     * The boolean passed here is true only for port 443.
     */
    public static UploadConnectionBuilder getUploadConnectionBuilder(NDHttpGateway gateway) {
        if (gateway.secured_service_port == 443) {
            return new UploadConnectionBuilder(getURL(gateway), true);
        } else {
            return new UploadConnectionBuilder(getURL(gateway), false);
        }
    }
}
