package com.mirilin.lib.gateway;

/**
 * The gateway manager extends from the basic manager, it can cache manipulated gateway to storage
 * or access folder. By using it, you no need to add association in runtime,
 * you can restore gateways from cache.
 */
public interface CachedGatewayManager extends NDGatewayManager {

    /**
     * Add an existed gateway to the manager
     *
     * @param id      gateway id
     * @param pid     gateway's PID
     * @param name    gateway's name
     * @param deviceId this gateway's owner or device whom hold the gateway
     */
    void addAssociatedGateway(String id, String pid, String name, String deviceId);

    /**
     * When you restore gateway, you must get gateway's pid, this method as a key of gateway id
     *
     * @param id gateway id
     * @return gateway's PID
     */
    String getPid(String id);

    /**
     * Just reset gateway list without save
     */
    void removeGateways();
}
