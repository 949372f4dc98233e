package com.quavofen.nextenergy.test.shell;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import com.quavofen.ecogenie.ndgateway.remote.RemoteClientService;

import org.robolectric.Robolectric;

/**
 * On a phone the app binds RemoteClientService in its ":cloudclient" process. The host runs one
 * process and hands bindService no binder of its own, so the service's binder is handed over here.
 */
final class RelayBinding {
    private RelayBinding() {
    }

    static IBinder install(Application app) {
        IBinder binder = Robolectric.buildService(RemoteClientService.class).create().get()
                .onBind(new Intent(app, RemoteClientService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RemoteClientService.class), binder);
        return binder;
    }
}
