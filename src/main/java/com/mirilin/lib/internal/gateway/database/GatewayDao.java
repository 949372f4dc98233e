/*
 * Stored-gateway operations: save, list, list auth tokens, update name and capability, delete, and
 * look up one token by uuid.
 */
package com.mirilin.lib.internal.gateway.database;

import java.util.List;

public interface GatewayDao {
    void insertGateway(GatewayRecord gatewayRecord);

    List<GatewayRecord> getGateways();

    List<AuthTuple> getAuthTokens();

    void updateGateway(String uuid, String name, long flag);

    int deleteGateway(String uuid);

    String getAuthToken(String uuid);
}
