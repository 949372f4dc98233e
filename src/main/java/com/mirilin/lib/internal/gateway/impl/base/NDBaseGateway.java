/*
 * Abstract base gateway whose public fields hold one device's discovery record, with predicates
 * that read those fields. The string service_interface carries link status: "unknown" marks a dead
 * entry, "ap" a direct link and "p2p" a remote one. timeout() is the only method here that writes
 * the fields. It marks the entry dead and backdates its timestamp so that isTimeout reports it as
 * expired.
 */
package com.mirilin.lib.internal.gateway.impl.base;

import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.internal.NDConfig;
import com.mirilin.lib.internal.discovery.GenericServiceDiscoveryManager;

public abstract class NDBaseGateway implements NDGateway {

    protected static final String TAG = "NDGateway";

    private static final String MAGIC_1 = "LINKNEXT";
    private static final String MAGIC_2 = "SRVCDSCY";

    public int                  battery_voltage;
    public int                  vendor_id;
    public int                  device_type;
    /**
     * String fields default to "" so the equals checks below work on a fresh object; ble_address
     * has no default and starts null.
     */
    public String               device_uid       = "";
    public int                  service_port;

    public int                  state;
    public long                 capability_flag;
    public String               service_address_v4  = "";
    public String               service_address_v6  = "";
    public int                  secured_service_port;
    public int                  password_protected;
    public int                  device_id;
    public long                 timestamp;
    public String               service_interface  = "";

    public int                  storage_type        = NDConfig.STORAGE_UNKNOW;

    public String               magic1 = "";
    public String               magic2 = "";
    public int                  version;

    public String               ble_address;

    public String               device_name = "";
    public String               device_serial = "";
    public String               fw_version = "";

    @Override
    public String getName() {
        return device_name;
    }

    public boolean isAlive() {
        // An empty service_interface counts as alive; only the exact value "unknown", as set by
        // timeout(), makes this false.
        return !service_interface.equals("unknown");
    }

    @Override
    public boolean isCameraConnected() {
        // True when the camera capability bit is set; for example, if that constant is 0x4 and
        // capability_flag is 0x6, the AND gives 0x4, which is nonzero.
        return ((capability_flag & NDConfig.MIRILIN_DEVICE_CAPABILITY_CAMERA_SERVICE) != 0);
    }

    @Override
    public boolean isDirectLinked() {
        return service_interface.equals("ap");
    }

    public boolean isNotYetConfigured() {
        return state == NDConfig.MIRILIN_DEVICE_STATE_NOT_YET_CONFIGURED;
    }

    public boolean isRemote() {
        return service_interface.equals("p2p");
    }

    public boolean isTimeout() {
        // Elapsed time must strictly exceed the LAN timeout; for example, a timestamp 10000 ms old
        // with a 5000 ms timeout gives true.
        return System.currentTimeMillis() - timestamp > GenericServiceDiscoveryManager.getDiscoveryTimeout(GenericServiceDiscoveryManager.TimeoutType.LAN);
    }

    public boolean isValid() {
        // Both magic strings must match exactly, and device_id must equal one of the four listed
        // device ids.
        if (!MAGIC_1.equals(magic1) || !MAGIC_2.equals(magic2)) {
            return false;
        }
        if (NDConfig.MIRILIN_DEVICE_ID_PLUG == device_id || NDConfig.MIRILIN_DEVICE_ID_NDOO == device_id || NDConfig.MIRILIN_DEVICE_ID_CUBE == device_id || NDConfig.MIRILIN_DEVICE_ID_CUBE_J == device_id) {
            return true;
        }
        return false;
    }

    public void timeout() {
        service_interface = "unknown";
        storage_type = NDConfig.STORAGE_UNKNOW;
        // Backdating by the REMOTE timeout means isTimeout returns true right away whenever the
        // REMOTE timeout is longer than the LAN one; otherwise it returns true once the remaining
        // difference has passed.
        timestamp = System.currentTimeMillis() - GenericServiceDiscoveryManager.getDiscoveryTimeout(GenericServiceDiscoveryManager.TimeoutType.REMOTE);
    }
}
