package com.quavofen.ecogenie.ui.dashboard.saleenergy.viewmodel;

/**
 * Outcome of a sale-energy alert change, reported through SaleEnergyRuleViewModel.eventLive.
 */
public enum SaleEnergyAlertResult {
    UPDATE_SUCCESS,
    UPDATE_FAIL,
    FEATURE_NOT_SUPPORT,
    DEVICE_LOST_CONNECTION
}
