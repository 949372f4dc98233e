package com.quavofen.ecogenie.associate.db;

import app.model.Config;

import java.util.List;

/**
 * Service areas are kept per user in service_area_new; every delete and lookup takes userId.
 */
public interface ServiceAreaDao {

  void insert(Config serviceArea);

  void insertAll(List<Config> serviceAreas);

  void setCurrent(String userId, int areaId);

  void deleteByUser(String userId);

  Config query(String userId, String deviceUuid);

  void deleteExcept(String userId, List<Integer> areaIds);
}
