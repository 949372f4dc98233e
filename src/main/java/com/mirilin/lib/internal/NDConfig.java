/*
 * Holds the library's shared static configuration values: a debug flag, markers and host names for
 * gateway discovery and signaling, ports, packet sizes and timeouts, device identifiers, interface
 * labels, a default address and port, and storage type codes. Nothing here has behavior; callers
 * read the fields directly. DBG is the only field that is not final, so any code can set it at
 * runtime and every reader then sees that shared value.
 */
package com.mirilin.lib.internal;

/**
 * Configuration Class.
 */
public final class NDConfig {

    // ---s------------------------------------------------------------------------------------- //
    //  System                                                                                   //
    // ---e------------------------------------------------------------------------------------- //

    public static boolean DBG;

    // ---s------------------------------------------------------------------------------------- //
    //  Gateway Service                                                                          //
    // ---e------------------------------------------------------------------------------------- //

    public static final String MAGIC1 = "LINKNEXT";
    public static final String MAGIC2 = "SRVCDSCY";

    /**
     * Signaling server configurations
     */
    public static final String SIGNALING_SERVER = "newsignaling.gateway-vendor.example";
    public static final String SIGNALING_SERVER_V1 = "signaling.gateway-vendor.example";
    /**
     * SIGNALING_SERVER_V2 holds the same host string as SIGNALING_SERVER, but they are separate
     * constants, so editing one does not change the other.
     */
    public static final String SIGNALING_SERVER_V2 = "newsignaling.gateway-vendor.example";

    /**
     * Staging Singnaling server
     */
    public static final String STAGING_SIGNALING_SERVER = "signaling-staging.gateway-vendor.example";
    public static final String STAGING_NEW_SIGNALING_SERVER = "newsignaling-staging.gateway-vendor.example";

    /**
     * Signaling server port number (number 443 for https)
     */
    public static final int SIGNALING_SERVER_PORT = 443;

    public static final int SERVICE_DISCOVERY_PORT = 54321;
    /**
     * V2 and V3 packets are both 200 bytes and V1 is 188, so packet length can single out V1 but
     * cannot tell V2 from V3.
     */
    public static final int SERVICE_DISCOVERY_PACKET_SIZE_V1 = 188;
    public static final int SERVICE_DISCOVERY_PACKET_SIZE_V2 = 200;
    public static final int SERVICE_DISCOVERY_PACKET_SIZE_V3 = 200;

    /**
     * 1 * 60 * 1000 gives 60000 ms, the unit being milliseconds as the trailing comment states.
     */
    public static final int DISCOVERY_TIMEOUT = 1 * 60 * 1000; // 1min
    /**
     * 2 * 60 * 1000 gives 120000 ms, twice the local discovery window.
     */
    public static final int DISCOVERY_REMOTE_TIMEOUT = 2 * 60 * 1000; // 2min

    // Mirilin Device Capability
    public static final long MIRILIN_DEVICE_CAPABILITY_CAMERA_SERVICE = (1 << 18);

    /**
     * Device identifiers run consecutively from 7 to 11, and each one is distinct.
     */
    public static final int MIRILIN_DEVICE_ID_PLUG = 7;
    public static final int MIRILIN_DEVICE_ID_RADIO = 8;
    public static final int MIRILIN_DEVICE_ID_NDOO = 9;
    public static final int MIRILIN_DEVICE_ID_CUBE = 10;
    public static final int MIRILIN_DEVICE_ID_CUBE_J = 11;

    public static final int MIRILIN_DEVICE_STATE_NOT_YET_CONFIGURED = 0;

    public static final String MIRILIN_API = "/mirilin.api";

    public static final int GATEWAY_SD_VERSION_WITH_FW_INFO = 3;

    public static final String MIRILIN_GATEWAY_SERVICE_INTERFACE_UNKNOWN = "unknown";
    public static final String MIRILIN_GATEWAY_SERVICE_INTERFACE_BLE = "ble";
    public static final String MIRILIN_GATEWAY_SERVICE_INTERFACE_STA = "sta";
    public static final String MIRILIN_GATEWAY_SERVICE_INTERFACE_P2P = "p2p";
    public static final String MIRILIN_GATEWAY_SERVICE_INTERFACE_AP = "ap";

    // ---s------------------------------------------------------------------------------------- //
    //  Other Services                                                                           //
    // ---e------------------------------------------------------------------------------------- //

    public static final String DEFAULT_IP = "192.168.100.1";
    /**
     * 554 is the standard RTSP port, used here together with DEFAULT_IP.
     */
    public static final int DEFAULT_RTSP_PORT = 554;

    // ---s------------------------------------------------------------------------------------- //
    //  Storage                                                                                  //
    // ---e------------------------------------------------------------------------------------- //

    public static final int STORAGE_UNKNOW = -1;
    /**
     * Storage codes are -1 for unknown and 0, 1 and 2 for the known kinds, so any negative value
     * falls outside the known set.
     */
    public static final int STORAGE_LOCAL = 0;
    public static final int STORAGE_MIRILIN = 1;
    public static final int STORAGE_DROPBOX = 2;
}
