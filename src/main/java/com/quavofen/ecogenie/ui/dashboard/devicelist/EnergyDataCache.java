/*
 * Stores per-accessory energy figures in a private SharedPreferences file: base timestamps and
 * values (normal and reverse), a has-data flag, a budget, the remaining budget, and consumption
 * values keyed by timestamp. Every key has the form "gateway;accessory;name", and this is what
 * lets removeEntries delete all entries of a gateway or an accessory when GatewayManager reports
 * its removal. Getters return -1 (or false) when nothing is stored. The single instance registers
 * itself as an association listener when it is first created.
 */
package com.quavofen.ecogenie.ui.dashboard.devicelist;

import android.content.Context;
import android.content.SharedPreferences;

import app.gateway.manager.GatewayManager;
import app.log.AppLog;
import com.mirilin.lib.accessory.device.NDAccessory;
import com.mirilin.lib.accessory.device.limited.pwdboard.NDPWDBoard;
import com.mirilin.lib.accessory.device.smartmeter.NDSmartMeter;
import com.mirilin.lib.gateway.NDGateway;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;

public class EnergyDataCache implements GatewayManager.AccessoryAssociationListener {

    private Context context;

    private String prefsName = "cached_smartmeter";
    private String hasDataKey = "has_data";
    private String baseTimeKey = "base_time";
    private String baseValueKey = "base_value";
    private String revBaseTimeKey = "rev_base_time";
    private String revBaseValueKey = "rev_base_value";
    private String budgetKey = "budget";
    private String budgetLeftKey = "budget_left";

    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private SharedPreferences prefs;

    /**
     * Holds the application context so the singleton does not keep a caller's Activity alive.
     */
    private EnergyDataCache(Context context) {
        this.context = context.getApplicationContext();

        prefs = this.context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

        // Cache version check
        int cachedVersion = prefs.getInt("version", -1);
        // A file without a version, or with a lower one, is wiped and stamped 1, discarding any
        // data in it; commit writes synchronously, so this is done before the first read.
        if (cachedVersion < 1) {
            prefs.edit().clear().putInt("version", 1).commit();
        }

        GatewayManager.getInstance(this.context).addAssociationChangeListener(this);
    }


    private static EnergyDataCache instance;

    /**
     * Creates the instance on first call; later calls return it and ignore the context they pass.
     */
    public static final EnergyDataCache getInstance(Context context) {
        if(instance == null) {
            instance = new EnergyDataCache(context);
        }
        return instance;
    }

    /**
     * Pass a gatewayId to delete every key of that gateway, or pass null for it to delete every
     * key whose second segment equals accessoryId; keys with fewer than two ";"-separated parts,
     * such as "version", are skipped.
     */
    private synchronized void removeEntries(String gatewayId, String accessoryId) {
        SharedPreferences.Editor edit = prefs.edit();

        Set<String> keys = prefs.getAll().keySet();
        boolean needCommit = false;
        for (String key : keys) {
            String[] values = key.split(";");
            if (values.length < 2) {
                continue;
            }
            String gw = values[0];
            String ac = values[1];
            if(null != gatewayId) {
                // remove entries for gateway
                if(gw.equals(gatewayId)){
                    AppLog.debugTagged("EnergyDataChecker", "remove CacheData Key: [ " + key + " ]");
                    edit.remove(key);
                    needCommit = true;
                }
            } else {
                // remove entry for accessory ac
                if (ac.equals(accessoryId)) {
                    AppLog.debugTagged("EnergyDataChecker", "remove CacheData Key: [ " + key + " ]");
                    edit.remove(key);
                    needCommit = true;
                }
            }
        }

        if(needCommit){
            edit.commit();
        }

    }

    public float getFirstValue(String gw, String ac, boolean isRev) {

        String valueKey;
        if (isRev) {
            valueKey = revBaseValueKey;
        } else {
            valueKey = baseValueKey;
        }

        // -1 means no base value was stored for this gateway, accessory and direction.
        float value = prefs.getFloat(buildKey(gw, ac, valueKey), -1);

        AppLog.debugTagged("EnergyDataChecker", "getCacheFirstDataTimestamp(): " + buildKey(gw, ac, valueKey) + "/" + value);
        return value;
    }

    public boolean hasFirstData(String gw, String ac) {
        return prefs.getBoolean(buildKey(gw, ac, hasDataKey), false);
    }

    /**
     * Sets the flag once either direction has a stored base timestamp greater than 0; nothing here
     * clears it, only removeEntries does.
     */
    public synchronized void updateHasFirstData(String gw, String ac) {

        long firstDataTimestamp = getFirstDataTimestamp(gw, ac, false);
        long revFirstDataTimestamp = getFirstDataTimestamp(gw, ac, true);

        AppLog.debugTagged("EnergyDataChecker", "updateHasFirstData: normal ts: " + firstDataTimestamp + "  rev ts: " + revFirstDataTimestamp);

        if (firstDataTimestamp > 0 || revFirstDataTimestamp > 0) {
            if (!hasFirstData(gw, ac)) {
                prefs.edit().putBoolean(buildKey(gw, ac, hasDataKey), true).apply();
            }
        }
    }

    @Override
    public void onGatewaysReloaded() {

    }

    @Override
    public void onAccessoryPaired(NDGateway gateway, NDAccessory accessory) {

    }

    @Override
    public void onAccessoryRemoved(NDGateway gateway, NDAccessory accessory) {
        // Only smart meter and distribution board accessories get their entries purged on removal.
        if(accessory instanceof NDSmartMeter || accessory instanceof NDPWDBoard) {
            removeEntries(null, accessory.getID());
        }
    }

    @Override
    public void onGatewayAssociated(NDGateway gateway) {

    }

    @Override
    public void onGatewayRemoved(NDGateway gateway) {
        removeEntries(gateway.getID(), null);
    }

    private String buildKey(String gw, String ac, String valueKey){
        return gw + ";" + ac + ";" + valueKey;
    }

    public float getBudgetLeft(String gw, String ac) {
        return prefs.getFloat(buildKey(gw, ac, budgetLeftKey), -1);
    }

    /**
     * The timestamp and the value are written in one edit, so the two keys for a direction are
     * saved together.
     */
    public synchronized void setFirstData(String gw, String ac, long timestamp, float value, boolean isRev) {

        AppLog.debugTagged("EnergyDataChecker", "setCacheFirstData(): " + ac + "/" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(timestamp)) + "/" + value);

        String timeKey;
        String valueKey;
        if (isRev) {
            timeKey = revBaseTimeKey;
            valueKey = revBaseValueKey;
        } else {
            timeKey = baseTimeKey;
            valueKey = baseValueKey;
        }
        prefs.edit().putLong(buildKey(gw, ac, timeKey), timestamp).putFloat(buildKey(gw, ac, valueKey), value).apply();
    }

    public long getFirstDataTimestamp(String gw, String ac, boolean isRev) {

        String timeKey;
        if (isRev) {
            timeKey = revBaseTimeKey;
        } else {
            timeKey = baseTimeKey;
        }

        // Returns -1 when nothing is stored; the log line then formats that -1 as a date anyway.
        long timestamp = prefs.getLong(buildKey(gw, ac, timeKey), -1);

        AppLog.debugTagged("EnergyDataChecker", "getCacheFirstDataTimestamp(): " + buildKey(gw, ac, timeKey) + "/" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(timestamp)));

        return timestamp;
    }

    public synchronized void setBaseConsumption(String gw, String ac, long timestamp, float value) {
        // Each consumption value gets its own key, whose last segment is the timestamp in decimal.
        prefs.edit().putFloat(buildKey(gw, ac, String.valueOf(timestamp)), value).apply();
    }

    public double getBaseConsumption(String gw, String ac, long timestamp) {
        // Going through the float's String form avoids float widening artifacts: 0.1f widened
        // directly is 0.10000000149011612, while parsing "0.1" gives 0.1. A missing entry yields
        // -1.0.
        double value = Double.parseDouble(String.valueOf(prefs.getFloat(buildKey(gw, ac, String.valueOf(timestamp)), -1)));
        AppLog.debugTagged("EnergyDataChecker", "getBaseConsumptionAmount amount from preferences: " + dateFormat.format(new Date(timestamp)) + value + " at " + dateFormat.format(new Date(timestamp)));
        return value;
    }

    public synchronized void setBudget(String gw, String ac, int budget) {
        prefs.edit().putInt(buildKey(gw, ac, budgetKey), budget).apply();
    }

    public int getBudget(String gw, String ac) {
        return prefs.getInt(buildKey(gw, ac, budgetKey), -1);
    }

    public synchronized void setBudgetLeft(String gw, String ac, float value) {
        prefs.edit().putFloat(buildKey(gw, ac, budgetLeftKey), value).apply();
    }
}
