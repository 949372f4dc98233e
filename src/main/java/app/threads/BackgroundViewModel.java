/*
 * Keeps one BackgroundLiveData for the life of the view model. connect stops any running thread,
 * stores the new name and quit mode, and returns the same LiveData. The next start, when the
 * LiveData next becomes active, uses those settings.
 */
package app.threads;

import android.app.Application;

import androidx.lifecycle.LiveData;

public class BackgroundViewModel extends androidx.lifecycle.AndroidViewModel {

    private final BackgroundLiveData liveData;

    public BackgroundViewModel(Application application) {
        super(application);
        liveData = new BackgroundLiveData();
    }

    public LiveData<BackgroundThread> connect(String name, boolean quitSafely) {
        // stop existing background thread
        liveData.stopThread();
        // configure a new background thread
        liveData.configure(name, quitSafely);
        return liveData;
    }
}
