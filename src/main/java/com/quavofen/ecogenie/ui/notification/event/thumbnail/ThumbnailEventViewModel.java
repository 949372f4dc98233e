/*
 * Exposes one repository query: the observed booking status for a gateway and a thumbnail key,
 * which is the LiveData counterpart of the synchronous lookup the thumbnail item makes.
 */
package com.quavofen.ecogenie.ui.notification.event.thumbnail;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import app.model.AssociationManager;
import app.model.Booking;

public class ThumbnailEventViewModel extends AndroidViewModel {
    private AssociationManager repository;
    public ThumbnailEventViewModel(Application application) {
        super(application);
        this.repository = AssociationManager.initialize(application);
    }

    public LiveData<Booking> getEventThumbnail(String gatewayId, String thumbnailUrl){
        return repository.observeCubeStatus(gatewayId, thumbnailUrl);
    }

}
