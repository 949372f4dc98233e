package com.quavofen.ecogenie.associate.db;

import androidx.lifecycle.LiveData;

import app.model.Booking;

import java.util.List;

public interface VideoRecordDao {

    void insertAll(List<Booking> cubes);

    /**
     * LiveData counterpart of query, taking the same userId and cubeId.
     */
    LiveData<Booking> observe(String userId, String cubeId);

    Booking query(String userId, String cubeId);

    void delete(String userId);
}
