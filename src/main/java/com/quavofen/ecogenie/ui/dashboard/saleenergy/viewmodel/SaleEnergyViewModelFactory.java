/*
 * Builds SaleEnergyRuleViewModel with the application context and the accessory_id argument, so
 * the ViewModel can take constructor parameters.
 */
package com.quavofen.ecogenie.ui.dashboard.saleenergy.viewmodel;

import android.content.Context;
import android.os.Bundle;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

public class SaleEnergyViewModelFactory implements ViewModelProvider.Factory {

    private final Context appContext;
    private final String accessoryId;

    public SaleEnergyViewModelFactory(Context context, Bundle args) {
        appContext = context.getApplicationContext();
        // A null Bundle gives an empty id, while a Bundle without the key gives the null that
        // getString returns.
        accessoryId = args == null ? "" : args.getString("accessory_id");
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        // isAssignableFrom also accepts supertypes such as ViewModel itself, and the unchecked
        // cast holds because the requested class can hold this instance.
        if (!modelClass.isAssignableFrom(SaleEnergyRuleViewModel.class)) {
            throw new IllegalArgumentException("Unknown ViewModel class");
        }

        SaleEnergyRuleViewModel vm = new SaleEnergyRuleViewModel(appContext, accessoryId);
        return (T) vm;
    }
}
