/*
 * Declares storage of AssociatedCube records keyed by user id and uuid: insert, single and
 * filtered lookups, an auth token update, and deletes of one cube or of all cubes of a user.
 */
package com.quavofen.ecogenie.associate.db;

import app.model.AssociatedCube;

import java.util.List;

public interface CubeDao {
    void insert(AssociatedCube cube);

    AssociatedCube query(String userId, String uuid);

    List<AssociatedCube> queryAssociated(String userId);

    List<AssociatedCube> queryByServiceArea(String userId, int serviceAreaId);

    List<String> queryUuidsOutside(String userId, List<Integer> serviceAreaIds);

    List<AssociatedCube> queryAll(String userId);

    void updateAuthToken(String uuid, String userId, String auth);

    int delete(String userId, String uuid);

    void deleteByUser(String userId);
}
