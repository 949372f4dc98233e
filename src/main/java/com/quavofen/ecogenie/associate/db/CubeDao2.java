package com.quavofen.ecogenie.associate.db;

import androidx.lifecycle.LiveData;

import app.model.Booking;

import java.util.List;

public interface CubeDao2 {

    void insertCubes(List<Booking> cubes);

    /**
     * LiveData counterpart of getByUserAndUuid, taking the same userId and cubeId.
     */
    LiveData<Booking> observeByUserAndUuid(String userId, String cubeId);

    Booking getByUserAndUuid(String userId, String cubeId);

    void deleteByUser(String userId);
}
