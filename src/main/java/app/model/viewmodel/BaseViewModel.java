/*
 * Android view model base that obtains the association repository from the application in its
 * constructor and gives subclasses access to it through a final getter.
 */
package app.model.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

import app.model.AssociationManager;

public class BaseViewModel extends AndroidViewModel {
    
    private AssociationManager repository;
    
    public BaseViewModel(Application application) {
        super(application);
        repository = AssociationManager.initialize(application);
    }
    
    protected final AssociationManager getRepository() {
        return repository;
    }
}
