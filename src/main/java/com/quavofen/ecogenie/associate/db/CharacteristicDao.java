/*
 * Declares deletion of characteristic rows by uuid, returning an int.
 */
package com.quavofen.ecogenie.associate.db;

public interface CharacteristicDao {
    int delete(String uuid);
}
