/*
 * Holds the sale-energy alert rule for one accessory and keeps it in sync between the local cache,
 * HemsApi and the UI. The constructor resolves the accessory and seeds settingsLive from
 * SaleEnergyAlertStorage. The public actions build a candidate ThresholdRule, skip the call when
 * it matches the current state, and send it through HemsApi; on success they write the cache and
 * post the new rule. Results reach the UI through three LiveData: settingsLive for the rule,
 * loadingLive for progress and eventLive for SaleEnergyAlertResult outcomes. Only accessories
 * where isSmartMeter or isPwdBoard is true have command codes; any other accessory ends in
 * FEATURE_NOT_SUPPORT.
 */
package com.quavofen.ecogenie.ui.dashboard.saleenergy.viewmodel;

import android.content.Context;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

import app.api.HemsApi;
import app.gateway.manager.GatewayManager;
import app.model.Accessory;
import app.log.AppLog;
import app.log.DiagnosticsReport;

import com.quavofen.ecogenie.cloudapi.data.ThresholdRule;
import com.quavofen.ecogenie.ui.dashboard.saleenergy.storage.SaleEnergyAlertStorage;
import com.quavofen.nextenergy.R;
import com.mirilin.lib.accessory.device.limited.LimitedNDAccessory;

import java.util.Objects;

public class SaleEnergyRuleViewModel extends ViewModel {
    /**
     * All three LiveData are written with postValue, so updates can come from any thread and reach
     * observers asynchronously. The getters below read the last value already set, which can lag
     * behind a post that is still pending.
     */
    public final MutableLiveData<ThresholdRule> settingsLive = new MutableLiveData<>();
    public final MutableLiveData<Boolean> loadingLive = new MutableLiveData<>();
    public final MutableLiveData<SaleEnergyAlertResult> eventLive = new MutableLiveData<>();

    /**
     * Null when findAccessory found no match for the id; each action checks it with requireNonNull
     * and reports DEVICE_LOST_CONNECTION.
     */
    private final Accessory accessory;

    public SaleEnergyRuleViewModel(Context context, String accessoryId) {
        GatewayManager gatewayManager = GatewayManager.getInstance(context);

        accessory = gatewayManager.findAccessory(accessoryId);
        loadInitialSettings(context);
    }

    /**
     * Reads the cache only while settingsLive is still empty. A missing accessory posts a default
     * rule instead, so observers receive a first value either way.
     */
    private void loadInitialSettings(Context context) {
        try {
            Objects.requireNonNull(accessory);
            if (settingsLive.getValue() == null) {
                ThresholdRule settings = SaleEnergyAlertStorage.loadSettings(context, accessory.hostId);
                settingsLive.postValue(settings);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            settingsLive.postValue(new ThresholdRule());
        }
    }

    /**
     * Turns the alert on as a one-day average unless the current category already equals DAYS_AVG.
     * With no settings, getType returns an empty string, which counts as not yet enabled.
     */
    public void enableAlert(Context context) {
        if (!getType().equals(ThresholdRule.PeriodType.DAYS_AVG.toString())) {
            applyDaysAvg(context, 1);

        } else {
            AppLog.debugTagged("SaleEnergyRuleVM", "enableAlert(): Current state is already enabled, do nothing.");
        }
    }

    /**
     * Rejects zero and negative values before doing anything else, so 0 throws
     * IllegalArgumentException. A value equal to the current threshold does nothing. Any other
     * value pushes a THRESHOLD rule over 1 day with that value. FeatureNotSupportException comes
     * from the command helpers that pushSettings calls.
     */
    public void enableThreshold(Context context, int threshold) throws IllegalArgumentException {
        if (threshold <= 0) {
            throw new IllegalArgumentException("enableAlertWithThreshold(): Invalid value " + threshold);
        }
        if (getThreshold() != threshold) {
            try {
                loadingLive.postValue(true);

                Objects.requireNonNull(accessory);
                ThresholdRule settings = new ThresholdRule(ThresholdRule.PeriodType.THRESHOLD.toString(), "day", 1, threshold);
                pushSettings(context, settings);
            } catch (NullPointerException npe) {
                npe.printStackTrace();
                eventLive.postValue(SaleEnergyAlertResult.DEVICE_LOST_CONNECTION);
            } catch (LimitedNDAccessory.FeatureNotSupportException fne) {
                fne.printStackTrace();
                eventLive.postValue(SaleEnergyAlertResult.FEATURE_NOT_SUPPORT);
            }
        } else {
            AppLog.debugTagged("SaleEnergyRuleVM", "enableAlertWithThreshold(): value not changed: " + threshold);
        }
    }

    /**
     * Acts only when days or threshold is positive, so a rule with both at 0 counts as disabled.
     * It deletes both rule commands on the server. On success the cache entry is reset to {} and
     * settingsLive gets a default ThresholdRule; on failure the current rule stays as it is.
     */
    public void disableAlert(final Context context) {
        if (getDays() > 0 || getThreshold() > 0) {
            try {
                loadingLive.postValue(true);

                Objects.requireNonNull(accessory);
                // The callbacks keep only the application context, so an Activity passed in is not
                // held while the request is pending.
                final Context appContext = context.getApplicationContext();
                HemsApi.deleteBuiltinRules(appContext, accessory.getHostId(), accessory.getId(), daysCommand(accessory), thresholdCommand(accessory), new HemsApi.ApiCallback<Void>() {
                    @Override
                    public void onSuccess(Void res) {
                        SaleEnergyAlertStorage.clearSettings(appContext, accessory.hostId);
                        settingsLive.postValue(new ThresholdRule());
                        eventLive.postValue(SaleEnergyAlertResult.UPDATE_SUCCESS);
                    }

                    @Override
                    public void onFailure(Throwable throwable, int code) {
                        eventLive.postValue(SaleEnergyAlertResult.UPDATE_FAIL);
                    }
                });
            } catch (NullPointerException npe) {
                npe.printStackTrace();
                eventLive.postValue(SaleEnergyAlertResult.DEVICE_LOST_CONNECTION);
            } catch (LimitedNDAccessory.FeatureNotSupportException fne) {
                fne.printStackTrace();
                eventLive.postValue(SaleEnergyAlertResult.FEATURE_NOT_SUPPORT);
            }
        } else {
            AppLog.debugTagged("SaleEnergyRuleVM", "disableAlert(): Current state is already disabled, do nothing.");
        }
    }

    /**
     * Converts a position in getDayOptions to a day count: index 0 means 1 day and index 6 means 7
     * days. getSelectedIndex performs the reverse mapping.
     */
    public void selectAvgDay(final Context context, int index) {
        final int days = index + 1;
        AppLog.debugTagged("SaleEnergyRuleVM", "selectAvgDay(): " + days);
        applyDaysAvg(context, days);
    }

    /**
     * Compares the candidate with the current rule using ThresholdRule.equals. For example,
     * choosing 3 days when settingsLive already holds an equal DAYS_AVG, day, 3, 0 rule sends
     * nothing.
     */
    private void applyDaysAvg(final Context context, final int days) {
        ThresholdRule settings = new ThresholdRule(ThresholdRule.PeriodType.DAYS_AVG.toString(), "day", days, 0);
        if (!settings.equals(settingsLive.getValue())) {
            try {
                loadingLive.postValue(true);

                Objects.requireNonNull(accessory);
                pushSettings(context, settings);
            } catch (NullPointerException npe) {
                npe.printStackTrace();
                eventLive.postValue(SaleEnergyAlertResult.DEVICE_LOST_CONNECTION);
            } catch (LimitedNDAccessory.FeatureNotSupportException fne) {
                fne.printStackTrace();
                eventLive.postValue(SaleEnergyAlertResult.FEATURE_NOT_SUPPORT);
            }
        } else {
            AppLog.debugTagged("SaleEnergyRuleVM", "setDays(): The same with current value, do nothing.");
        }
    }

    /**
     * The caller must have checked that accessory is non-null. The command helpers run while the
     * call arguments are built, so an unsupported accessory throws before any request is made. The
     * cache and settingsLive change only on success, so a failure leaves the old rule in place.
     */
    private void pushSettings(final Context context, final ThresholdRule settings) {
        final Context appContext = context.getApplicationContext();
        HemsApi.setBuiltinRules(appContext, accessory.getHostId(), accessory.getId(),
                daysCommand(accessory), thresholdCommand(accessory), settings, new HemsApi.ApiCallback<Void>() {
                    @Override
                    public void onSuccess(Void unused) {
                        SaleEnergyAlertStorage.saveSettings(appContext, accessory.hostId, settings);
                        settingsLive.postValue(settings);
                        eventLive.postValue(SaleEnergyAlertResult.UPDATE_SUCCESS);
                    }

                    @Override
                    public void onFailure(Throwable throwable, int code) {
                        eventLive.postValue(SaleEnergyAlertResult.UPDATE_FAIL);
                    }
                });
    }

    /**
     * Treats the server's rule as the source of truth and overwrites the cache with it. On success
     * it clears loadingLive and posts no event; on failure it posts UPDATE_FAIL.
     */
    public void refreshSettingsFromCloud(final Context context) {
        AppLog.debugTagged("SaleEnergyRuleVM", "getSettingsFromCloud()");
        try {
            final Context appContext = context.getApplicationContext();
            loadingLive.postValue(true);

            Objects.requireNonNull(accessory);
            HemsApi.getBuiltinRules(appContext, accessory.getHostId(), accessory.getId(),
                    daysCommand(accessory), thresholdCommand(accessory),
                    new HemsApi.ApiCallback<ThresholdRule>() {
                        @Override
                        public void onSuccess(ThresholdRule settings) {
                            DiagnosticsReport.logDebug("SaleEnergyRuleVM", "getSettingsFromCloud(): "
                                    + settings.dataCategory + "/" + settings.periodLength + "/" + settings.threshold);
                            SaleEnergyAlertStorage.saveSettings(appContext, accessory.hostId, settings);
                            settingsLive.postValue(settings);
                            loadingLive.postValue(false);
                        }

                        @Override
                        public void onFailure(Throwable throwable, int code) {
                            eventLive.postValue(SaleEnergyAlertResult.UPDATE_FAIL);
                        }
                    });
        } catch (NullPointerException npe) {
            npe.printStackTrace();
            eventLive.postValue(SaleEnergyAlertResult.DEVICE_LOST_CONNECTION);
        } catch (LimitedNDAccessory.FeatureNotSupportException fne) {
            fne.printStackTrace();
            eventLive.postValue(SaleEnergyAlertResult.FEATURE_NOT_SUPPORT);
        }
    }

    /**
     * Maps the accessory kind to a command code written as four lowercase hex digits. For example,
     * "288" parses to 0x288 and is formatted as 0288, and "C1" becomes 00c1. Any other accessory
     * throws FeatureNotSupportException, which the callers turn into a FEATURE_NOT_SUPPORT event.
     */
    private String daysCommand(Accessory accessory) {
        if (accessory.isSmartMeter()) {
            return String.format("%04x", Integer.parseInt("288", 16));
        } else if (accessory.isPwdBoard()) {
            return String.format("%04x", Integer.parseInt("287", 16));
        } else {
            throw new LimitedNDAccessory.FeatureNotSupportException();
        }
    }

    /**
     * Follows the same format and rules as daysCommand; "88e3" already has four digits, so it
     * comes back as 88e3.
     */
    private String thresholdCommand(Accessory accessory) {
        if (accessory.isSmartMeter()) {
            return String.format("%04x", Integer.parseInt("88e3", 16));
        } else if (accessory.isPwdBoard()) {
            return String.format("%04x", Integer.parseInt("C1", 16));
        } else {
            throw new LimitedNDAccessory.FeatureNotSupportException();
        }
    }

    public ThresholdRule getSettings() {
        return settingsLive.getValue();
    }

    /**
     * These three getters fall back to an empty string or 0 when no rule has been posted yet. The
     * callers read those fallbacks as the disabled or unset state.
     */
    private String getType() {
        try {
            ThresholdRule settings = settingsLive.getValue();
            Objects.requireNonNull(settings);
            return settings.dataCategory;
        } catch (NullPointerException npe) {
            npe.printStackTrace();
            return "";
        }
    }

    private int getDays() {
        try {
            ThresholdRule settings = settingsLive.getValue();
            Objects.requireNonNull(settings);
            return settings.periodLength;
        } catch (NullPointerException npe) {
            npe.printStackTrace();
            return 0;
        }
    }

    private int getThreshold() {
        try {
            ThresholdRule settings = settingsLive.getValue();
            Objects.requireNonNull(settings);
            return settings.threshold;
        } catch (NullPointerException npe) {
            npe.printStackTrace();
            return 0;
        }
    }

    public CharSequence[] getDayOptions(Context context) {
        return context.getResources().getTextArray(R.array.sold_select_avg_day_items);
    }

    /**
     * Maps periodLength to the label at index days - 1 in the same array that getDayOptions
     * returns, so 2 days gives the second label. When days is 0, idx is -1 and the array access
     * throws, so an empty string is returned; a day count past the end of the array gives the same
     * result.
     */
    public String getDaysLabel(Context context) {
        int days = getDays();
        int idx = days - 1;
        try {
            CharSequence[] dayLabels = context.getResources().getTextArray(R.array.sold_select_avg_day_items);
            return dayLabels[idx].toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Index used to preselect a day option. A day count of 0 (no rule) falls back to index 0;
     * otherwise the index is days - 1, so 5 days gives 4.
     */
    public int getSelectedIndex() {
        int days = getDays();
        return days > 0 ? days - 1 : 0;
    }

    /**
     * Threshold with a kWh suffix; with no rule set, getThreshold returns 0, giving "0 kWh".
     */
    public String getThresholdLabel() {
        return getThreshold() + " kWh";
    }
}
