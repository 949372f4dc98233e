package com.quavofen.ecogenie.associate.db;

import androidx.lifecycle.LiveData;

import app.model.Message2;
import app.model.Message2.MessageStatus;

import java.util.List;

/**
 * Abstract Room DAO. The concrete helpers only pick arguments for the abstract queries.
 */
public abstract class CubeEventDao {

    /**
     * 刷新数据库record表记录接口
     */
    public void insertAll(String deviceId, List<Message2> records) {
        // An empty list does nothing. The deleted range runs from the first record's createdAt to
        // the last record's, so records are expected in createdAt order.
        if (records.size() > 0) {
            this.deleteRange(deviceId, records.get(0).createdAt,
                    records.get(records.size() - 1).createdAt);
            this.insertAll(records);
        }
    }

    public LiveData<List<Message2>> observe(
          String deviceId,
          long startSecond,
          long endSecond) {
        // Any endSecond above 0 passes "islimit". Otherwise "noLimit" is passed; for example,
        // endSecond 0 gives "noLimit".
        return this.queryRange(
              deviceId,
              endSecond > 0 ? "islimit" : "noLimit",
              startSecond,
              endSecond);
    }

    public LiveData<List<Message2>> observeRange(
          String deviceId,
          long startSecond,
          long endSecond) {
        return this.queryRangeOrdered(
              deviceId,
              endSecond > 0 ? "islimit" : "noLimit",
              startSecond,
              endSecond);
    }

    public abstract void insert(Message2 record);

    public abstract LiveData<List<Message2>> observeByType(String deviceId, String messageType);

    abstract LiveData<List<Message2>> queryRange(String deviceId, String identifier, long startSecond, long endSecond);

    abstract LiveData<List<Message2>> queryRangeOrdered(String deviceId, String identifier, long startSecond, long endSecond);

    public abstract void insertAll(List<Message2> records);

    public abstract void deleteRange(String deviceId, long start, long end);

    public abstract void update(String deviceId, String messageType, long start, long end, String payload);

    public abstract int count(String deviceId);

    public abstract Message2 query(String deviceId);

    public abstract void delete(String deviceId);

    public abstract void updateStatus(String deviceId, int flags, int mask);

    public abstract LiveData<Integer> observeCount(List<MessageStatus> statuses);

    public abstract LiveData<Integer> observeUnreadCount();
}
