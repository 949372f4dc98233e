package com.mirilin.lib.internal.gateway.database;

import android.content.Context;

import androidx.room.h;
import androidx.room.i;

public abstract class AssociateDatabase extends i {
    private static AssociateDatabase mInstance = null;

    public abstract GatewayDao gatewayDao();
    /**
     * Hands out one shared instance, built on first call. The application context is used so that
     * no passed-in activity is held.
     */
    public static AssociateDatabase getAssociateDatabase(Context context){
        if(mInstance == null){
            mInstance = h.a(
                    context.getApplicationContext(),
                    AssociateDatabase.class,
                    "association.db")
                    .a().c().b();
        }
        return mInstance;
    }

}
