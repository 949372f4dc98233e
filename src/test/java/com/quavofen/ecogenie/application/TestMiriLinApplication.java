package com.quavofen.ecogenie.application;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import com.quavofen.ecogenie.ndgateway.remote.RemoteClientService;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Robolectric uses this class (Test + the manifest's application name) in place of
 * MiriLinApplication, to give the app what a phone's process would give it:
 * - Picasso's singleton lives in a static field and may be set once per process, while the host
 *   starts the app anew for every test inside one process: it is cleared before each start.
 * - On a phone, bindService reaches RemoteClientService in its own ":cloudclient" process; the host
 *   runs one process and hands out no binder, so the service's own binder is registered here.
 */
public class TestMiriLinApplication extends MiriLinApplication {
    @Override
    public void onCreate() {
        try {
            Field singleton = Picasso.class.getDeclaredField("singleton");
            singleton.setAccessible(true);
            singleton.set(null, null);

            RemoteClientService relay = new RemoteClientService();
            Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
            attach.setAccessible(true);
            attach.invoke(relay, this);
            shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, RemoteClientService.class),
                    relay.onBind(new Intent(this, RemoteClientService.class)));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
