/*
 * Holds a device's cloud registration: uuid, category, push token, region, parent id and the app
 * ids registered for it. addAppId grows the appIds array by one, copying the old entries. hasAppId
 * does a linear search of that array and logs a debug line when the id is missing. The fields are
 * public, so they can also be set directly without the accessors.
 */
package com.quavofen.ecogenie.cloudapi.data;

import android.text.TextUtils;

import app.log.AppLog;
/**
 * Device registration info.
 */
public class DeviceRegistration {
    public String uuid;
    public String[] appIds;
    public String category;
    public String lastUpdated;
    public String token;
    public String region;

    public String parentId;

    public DeviceRegistration() {
    }

    public String getUuid() {
        return uuid;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getCategory() {
        return category;
    }

    public String getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(String lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getRegion() {
        return region;
    }

    public void addAppId(String newAppId) {
        // The new array is one longer than the old one, or length 1 when there was none. With two
        // ids, the array becomes length 3 and the new id goes last. No duplicate check is made
        // here; callers use hasAppId for that.
        int len = appIds == null ? 1 : appIds.length + 1;
        String[] newArray = new String[len];
        if (appIds != null) {
            for (int i = 0; i < appIds.length; i++) {
                newArray[i] = appIds[i];
            }
        }
        newArray[len - 1] = newAppId;

        appIds = newArray;
    }

    public boolean hasAppId(String newAppId) {
        // A null or empty id, or a registration with no app ids yet, returns false without
        // logging.
        if (appIds != null && !TextUtils.isEmpty(newAppId)) {
            for (String appId : appIds) {
                if (newAppId.equals(appId)) {
                    return true;
                }
            }

            // The given app id is not registered yet.
            AppLog.debug("checkAppIdUpdated(): need update.");
            return false;
        } else {
            return false;
        }
    }

    public String getParentId() {
        return parentId;
    }
}
