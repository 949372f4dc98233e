/*
 * Provides one shared Room database, stored in the file association.db, whose gateway DAO persists
 * known gateways.
 */
package com.mirilin.lib.internal.gateway.database;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

public abstract class AssociateDatabase extends RoomDatabase {
    private static AssociateDatabase mInstance = null;

    public abstract GatewayDao gatewayDao();
    public static AssociateDatabase getAssociateDatabase(Context context){
        // Built on the first call from the application context, so contexts passed later are
        // ignored; main-thread queries are allowed, and a version change drops the data instead of
        // migrating it.
        if(mInstance == null){
            mInstance = Room.databaseBuilder(
                    context.getApplicationContext(),
                    AssociateDatabase.class,
                    "association.db")
                    .allowMainThreadQueries().fallbackToDestructiveMigration().build();
        }
        return mInstance;
    }

}
