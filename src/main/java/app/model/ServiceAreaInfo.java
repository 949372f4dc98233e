package app.model;

/**
 * Defaults: memberCount 1 and accessRole 2; other fields stay zero or null.
 */
public class ServiceAreaInfo {
    public int memberCount = 1;
    public int accessRole = 2;
    public int serviceAreaId;
    public String areaName;
    public String userId;
    public String ownerName;

}
