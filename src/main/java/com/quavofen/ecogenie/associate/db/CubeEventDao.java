/*
 * Abstract Room DAO for EventMessage records of each device, where the concrete methods wrap
 * abstract queries. insertAll(deviceId, records) clears a time window and then inserts the batch.
 * observe and observeRange pick a limit flag from endSecond before delegating.
 */
package com.quavofen.ecogenie.associate.db;

import androidx.lifecycle.LiveData;

import app.model.EventMessage;
import app.model.EventMessage.MessageStatus;

import java.util.List;

public abstract class CubeEventDao {

    /**
     * 刷新数据库record表记录接口
     */
    public void insertAll(String deviceId, List<EventMessage> records) {
        // An empty list does nothing, so no rows are deleted. Otherwise deleteRange gets the first
        // record's createdAt as start and the last record's as end, then the batch is inserted, so
        // the list's order decides which bound is which.
        if (records.size() > 0) {
            this.deleteRange(deviceId, records.get(0).createdAt,
                    records.get(records.size() - 1).createdAt);
            this.insertAll(records);
        }
    }

    public LiveData<List<EventMessage>> observe(
          String deviceId,
          long startSecond,
          long endSecond) {
        // endSecond above 0 passes "islimit", while 0 or a negative value passes "noLimit"; for
        // example, endSecond 0 gives "noLimit". queryRange receives this flag string as
        // identifier.
        return this.queryRange(
              deviceId,
              endSecond > 0 ? "islimit" : "noLimit",
              startSecond,
              endSecond);
    }

    public LiveData<List<EventMessage>> observeRange(
          String deviceId,
          long startSecond,
          long endSecond) {
        // Same flag choice as observe, but delegates to queryRangeOrdered.
        return this.queryRangeOrdered(
              deviceId,
              endSecond > 0 ? "islimit" : "noLimit",
              startSecond,
              endSecond);
    }

    public abstract void insert(EventMessage record);

    public abstract LiveData<List<EventMessage>> observeByType(String deviceId, String messageType);

    abstract LiveData<List<EventMessage>> queryRange(String deviceId, String identifier, long startSecond, long endSecond);

    abstract LiveData<List<EventMessage>> queryRangeOrdered(String deviceId, String identifier, long startSecond, long endSecond);

    public abstract void insertAll(List<EventMessage> records);

    public abstract void deleteRange(String deviceId, long start, long end);

    public abstract void update(String deviceId, String messageType, long start, long end, String payload);

    public abstract int count(String deviceId);

    public abstract EventMessage query(String deviceId);

    public abstract void delete(String deviceId);

    public abstract void updateStatus(String deviceId, int flags, int mask);

    public abstract LiveData<Integer> observeCount(List<MessageStatus> statuses);

    public abstract LiveData<Integer> observeUnreadCount();
}
