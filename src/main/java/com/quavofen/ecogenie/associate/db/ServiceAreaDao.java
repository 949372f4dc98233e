package com.quavofen.ecogenie.associate.db;

import app.model.Config;

import java.util.List;

/**
 * Service areas are kept per user in service_area_new; every delete and lookup takes userId.
 */
public interface ServiceAreaDao {

  void insertServiceArea(Config serviceArea);

  void insertServiceAreas(List<Config> serviceAreas);

  void deleteByUserAndAreaId(String userId, int areaId);

  void deleteByUser(String userId);

  Config getByUserAndCubeUuid(String userId, String deviceUuid);

  void deleteByUserExcludingAreaIds(String userId, List<Integer> areaIds);
}
