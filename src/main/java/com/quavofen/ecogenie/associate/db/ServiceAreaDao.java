/*
 * Declares insert, delete and lookup operations on service-area rows grouped by user, including a
 * lookup of the area that a device uuid belongs to.
 */
package com.quavofen.ecogenie.associate.db;

import app.model.ServiceAreaInfo;

import java.util.List;

public interface ServiceAreaDao {

  void insert(ServiceAreaInfo serviceArea);

  void insertAll(List<ServiceAreaInfo> serviceAreas);

  void setCurrent(String userId, int areaId);

  void deleteByUser(String userId);

  ServiceAreaInfo query(String userId, String deviceUuid);

  void deleteExcept(String userId, List<Integer> areaIds);
}
