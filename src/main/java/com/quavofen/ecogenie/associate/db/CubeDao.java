package com.quavofen.ecogenie.associate.db;

import app.model.AssociatedCube;

import java.util.List;

public interface CubeDao {
    void insert(AssociatedCube cube);

    /**
     * Returns null when no cube matches both user and uuid.
     */
    AssociatedCube findByUserAndUuid(String userId, String uuid);

    List<AssociatedCube> findByUserId(String userId);

    List<AssociatedCube> findByUserIdAndServiceArea(String userId, int serviceAreaId);

    List<String> findUuidsByUserExcludingServiceAreas(String userId, List<Integer> serviceAreaIds);

    List<AssociatedCube> findAuthorizedByUserId(String userId);

    /**
     * Argument order is uuid, userId, auth.
     */
    void updateAuth(String uuid, String userId, String auth);

    int deleteByUserAndUuid(String userId, String uuid);

    void deleteByUserId(String userId);
}
