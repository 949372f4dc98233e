/*
 * Owns a RecyclerView layout manager that subclasses rebuild whenever a setting changes, and
 * attaches each new one to the bound RecyclerView. onAttach ties it to a lifecycle. The observer
 * restores the saved state in onCreate. In onPause it saves the state, detaches the manager and
 * unregisters itself, so every attachment needs a fresh onAttach call.
 */
package com.quavofen.ecogenie.widget.recyclerview.layoutmanager;

import android.content.Context;
import android.os.Parcelable;

import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;

import com.quavofen.ecogenie.application.NDLifecycleObserver;

abstract class NDLayoutManager<T extends RecyclerView.LayoutManager> {

    private T layoutManager;
    private Context context;
    private RecyclerView recyclerView;
    private Parcelable savedState;

    NDLayoutManager(Context context) {
        // Layout managers are built from the application context, so none of them keeps the
        // context passed in.
        this.context = context.getApplicationContext();
        // initDefaults runs before createLayoutManager so that the first manager sees the
        // defaults. Subclass field initializers have not run yet at this point.
        initDefaults();
        refreshLayoutManager();
    }

    private void attachLayoutManager() {
        if (recyclerView != null) {
            recyclerView.setLayoutManager(layoutManager);
        }
    }

    Context getContext() {
        return context;
    }

    void refreshLayoutManager() {
        this.layoutManager = createLayoutManager();
        attachLayoutManager();
    }

    public void setSavedState(Parcelable state) {
        this.savedState = state;
    }

    public Parcelable getSavedState() {
        return this.savedState;
    }

    public void onAttach(LifecycleOwner owner, RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        owner.getLifecycle().addObserver(new NDLifecycleObserver() {

            @Override
            public void onCreate() {
                super.onCreate();

                Parcelable state = getSavedState();
                if (state != null) {
                    layoutManager.onRestoreInstanceState(getSavedState());
                }
            }

            @Override
            public void onPause() {
                super.onPause();
                setSavedState(layoutManager.onSaveInstanceState());
                NDLayoutManager.this.recyclerView.setLayoutManager(null);
                owner.getLifecycle().removeObserver(this);
            }
        });
        attachLayoutManager();
    }

    abstract void initDefaults();

    abstract T createLayoutManager();

}
