/*
 * Declares accessory storage: list and delete by an id string, insert one Accessory.
 */
package com.quavofen.ecogenie.associate.db;

import app.model.Accessory;
import java.util.List;

public interface AccessoryDao {

    List<Accessory> queryByCube(String acc_id);

    void insert(Accessory accessory);

    int delete(String acc_id);
}
