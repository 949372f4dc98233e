/*
 * Lifecycle observer with one handler for each lifecycle event plus ON_ANY, all of them empty;
 * NDLifecycleObserver_LifecycleAdapter dispatches events to them.
 */
package com.quavofen.ecogenie.application;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

public class NDLifecycleObserver implements LifecycleObserver {

    /**
     * Runs on every event, in addition to that event's own handler.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_ANY)
    public void onAny() {

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void onCreate() {

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onPause() {

    }


    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {

    }
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onStop() {

    }
}
