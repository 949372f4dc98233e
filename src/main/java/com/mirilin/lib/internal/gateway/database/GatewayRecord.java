/*
 * One stored gateway row; uuid is the primary key, and name and authToken may be null.
 */
package com.mirilin.lib.internal.gateway.database;

public class GatewayRecord {
    public String uuid;

    public String name;
    public int deviceType;
    public long capabilityFlag;
    public String authToken;
}
