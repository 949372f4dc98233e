package com.quavofen.ecogenie.widget.recyclerview.layoutmanager;

import android.content.Context;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A vertical LinearLayoutManager that puts itself on a RecyclerView for as long as its owner
 * lives, and takes itself off again when the owner is destroyed.
 */
public class AttachableLayoutManager extends LinearLayoutManager implements LifecycleObserver {

    private RecyclerView attachedView;

    public AttachableLayoutManager(Context context) {
        super(context);
    }

    /**
     * Repeated calls with the same view do nothing.
     */
    public void attach(LifecycleOwner owner, RecyclerView recyclerView) {
        if (attachedView == recyclerView && recyclerView.getLayoutManager() == this) {
            return;
        }
        if (attachedView != null && attachedView.getLayoutManager() == this) {
            attachedView.setLayoutManager(null);
        }
        attachedView = recyclerView;
        recyclerView.setLayoutManager(this);
        owner.getLifecycle().addObserver(this);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    void detach() {
        if (attachedView != null && attachedView.getLayoutManager() == this) {
            attachedView.setLayoutManager(null);
        }
        attachedView = null;
    }
}
