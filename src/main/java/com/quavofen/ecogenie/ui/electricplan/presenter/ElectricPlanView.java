/*
 * Display callbacks the presenter drives: showing the current selections, choice dialogs with a
 * preselected index, loading and busy states, and the outcome of a submit. The view also receives
 * its presenter through ValueCallback.
 */
package com.quavofen.ecogenie.ui.electricplan.presenter;

import android.content.DialogInterface;

import app.callbacks.ValueCallback;

import com.mirilin.lib.accessory.device.NDAccessory;

import java.util.Map;

/**
 * Interface for the Electric plan screen
 */
public interface ElectricPlanView<T extends NDAccessory> extends ValueCallback<ElectricPlanPresenter<T>> {
    /**
     * templateResId receives meterPlan.codeFor(billingType), and parameters holds the keys
     * basic_fee, level_fee, company, plan and level built by the presenter.
     */
    void showPlanDetails(int templateResId, Map<String, String> parameters);
    void showLoading(boolean visible, int resId);
    void showCancellableLoading(boolean visible, DialogInterface.OnCancelListener cancelHandler);
    void showManualPlan(double basic, double level);
    void showCompanyChoices(CharSequence[] companies, int selectedIndex);
    void showUsageContractChoices(String[] planTypes, int selectedIndex);
    void showUsageLevelChoices(String[] levels, int selectedIndex);
    void showProjectChoices(CharSequence[] projectNames, int selectedIndex);

    void setFirmwareChecking(boolean enabled);
    void setCustomMode(boolean customMode);
    void resetPlanView();
    void setBillingDay(int billingDay);
    void setBillingDayRange(int maxBillingDay);

    /**
     * The presenter passes null here and to showUsageName to clear these fields for MeterLightA
     * plans, and an empty usage name for Normal plans.
     */
    void showLevel(String levelName);
    void showPlanName(String planName);
    void showUsageName(String level);
    void showCompanyName(String company);
    void showSubmitError(int errorCode, String message);
    void onPlanSaved();
}
