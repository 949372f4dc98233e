/*
 * Remembers the last known name of each gateway, keyed by gateway ID, and a map from accessory ID
 * to accessory name for each, so callers can tell whether an incoming update really renamed
 * something. All public methods synchronize on the cache. A gateway must be recorded through
 * updateGateway before accessory updates for it are kept, and removing a gateway drops its
 * accessory names with it.
 */
package com.fenriren.ui.setup.data;

import android.text.TextUtils;

import app.log.AppLog;
import com.mirilin.lib.accessory.device.NDAccessory;
import com.mirilin.lib.gateway.NDGateway;

import java.util.HashMap;
import java.util.Map;

public class DeviceInfoCache {

    /**
     * Holds one gateway's cached name and its accessory names; instances are reached only through
     * gatewayCache under the outer lock.
     */
    private class CachedGateway {
        String gatewayName;
        final Map<String, String> accessoryNames;

        public CachedGateway(NDGateway g) {
            gatewayName = g.getName();
            accessoryNames = new HashMap<>();
        }

        /**
         * Returns true only when the incoming name differs and is non-empty. An empty or null
         * incoming name keeps the cached name and reports no change, so cached "Hub" with incoming
         * "" gives false.
         */
        public boolean refreshName(NDGateway g) {
            if (!TextUtils.equals(gatewayName, g.getName())) {
                if (!TextUtils.isEmpty(g.getName())) {
                    gatewayName = g.getName();
                    AppLog.debugTagged("CachedDeviceInfos", "updateGateway(): changed: " + g.getName());
                    return true;
                }
            }
            AppLog.debugTagged("CachedDeviceInfos", "updateGateway():" + g.getName());
            return false;
        }

        /**
         * The first sighting of an accessory ID is stored but returns false, so only a later
         * rename counts: "Lamp" then "Lamp 2" returns true. Unlike the gateway name, an empty new
         * name is stored.
         */
        public boolean refreshAccessory(NDAccessory a) {
            if (!accessoryNames.containsKey(a.getID())) {
                AppLog.debugTagged("CachedDeviceInfos", "updateAccessory(): add: " + a.getName());
                accessoryNames.put(a.getID(), a.getName());
            } else if (!TextUtils.equals(accessoryNames.get(a.getID()), a.getName())) {
                accessoryNames.put(a.getID(), a.getName());
                AppLog.debugTagged("CachedDeviceInfos", "updateAccessory(): changed: " + a.getName());
                return true;
            }
            return false;
        }

        public void forgetAccessory(NDAccessory a) {
            accessoryNames.remove(a.getID());
        }
    }

    private final Map<String, CachedGateway> gatewayCache;

    public DeviceInfoCache() {
        gatewayCache = new HashMap<>();
    }

    public synchronized void clearAll() {
        gatewayCache.clear();
    }

    public synchronized void removeGateway(String id) {
        AppLog.debugTagged("CachedDeviceInfos", "remove(): " + id);
        gatewayCache.remove(id);
    }

    public synchronized boolean hasGateway(String gwID) {
        return gatewayCache.containsKey(gwID);
    }

    public synchronized boolean updateGateway(NDGateway gateway) {
        CachedGateway g = gatewayCache.get(gateway.getID());
        // The first update for a gateway only creates its entry and reports no change.
        if (g == null) {
            AppLog.debugTagged("CachedDeviceInfos", "updateGateway(): " + gateway.getName());
            CachedGateway cg = new CachedGateway(gateway);
            gatewayCache.put(gateway.getID(), cg);
            return false;
        } else {
            return g.refreshName(gateway);
        }
    }

    public synchronized boolean updateAccessory(NDAccessory a) {
        CachedGateway cg = gatewayCache.get(a.getHostID());
        // Accessories whose host gateway was never recorded are not cached at all.
        if (cg == null) {
            AppLog.warn("CachedDeviceInfos", "updateAccessory(): " +
                    "Abnormal situation, gateway info is not ready. " + a.getName());
            return false;
        } else {
            return cg.refreshAccessory(a);
        }

    }

    public synchronized void removeAccessory(NDAccessory a) {
        AppLog.debugTagged("CachedDeviceInfos", "removeAccessory(): " + a.getName());
        CachedGateway cg = gatewayCache.get(a.getHostID());
        if (cg != null) {
            cg.forgetAccessory(a);
        }
    }
}
