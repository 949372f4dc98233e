package com.quavofen.ecogenie.application;

import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;

/**
 * Robolectric uses this class (Test + the manifest's application name) in place of
 * MiriLinApplication. The host creates a new application for every test inside one process, while
 * Picasso's singleton lives in a static field and may be set only once per process; it is cleared
 * here so that each test's start can install its own, as a fresh process would.
 */
public class TestMiriLinApplication extends MiriLinApplication {
    @Override
    public void onCreate() {
        try {
            Field singleton = Picasso.class.getDeclaredField("singleton");
            singleton.setAccessible(true);
            singleton.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
