/*
 * Drives the electric-plan screen for one accessory. init loads the plan the plan manager holds,
 * renders it through applyPlan and subscribes for updates, which onPlanChanged renders the same
 * way while the presenter is started. The user's picks of company, project, usage contract, level
 * and billing day are kept in meterPlan, billingType, selectedLevelIndex and billingDay and echoed
 * to the view. submitCurrentPlan or updateManualPlan turn those picks into a RatePlan through
 * ElectricityPlanFactory and send it with updatePlan. Most select and show methods dereference
 * meterPlan, which applyPlan sets only when a plan is held, so init must come first.
 */
package com.quavofen.ecogenie.ui.electricplan.presenter;

import android.content.Context;
import android.text.TextUtils;

import app.api.HemsApi;
import app.api.parser.EmptyParser;
import app.electricity.plan.Company;
import app.electricity.plan.ElectricityPlanFactory;
import app.electricity.plan.ElectricityPlanManager;
import app.electricity.plan.ElectricityPlanManager.PlanListener;
import app.electricity.plan.MeterPlan;
import app.electricity.plan.RatePlan;
import app.gateway.manager.GatewayManager;
import app.log.AppLog;
import app.model.Accessory;

import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.gateway.NDGatewayFWVersion;
import com.mirilin.lib.internal.gateway.GenericNDGateway;
import com.mirilin.lib.parser.Result;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Presenter for Electric plan screen
 */
public class ElectricPlanPresenterImpl<K extends Accessory> implements ElectricPlanPresenter<K>, PlanListener {
    /**
     * Checked by onPlanChanged and the firmware callback, so results that arrive after stop() are
     * dropped.
     */
    private boolean started = false;
    private final ElectricPlanView view;
    private Context context;

    /**
     * Accessory id, used as the key for subscribing to and unsubscribing from plan updates.
     */
    private String accountId;
    /**
     * Host id of the accessory, used to look up the gateway when checking its firmware.
     */
    private String gatewayId;

    private MeterPlan meterPlan;
    /**
     * Chooses between the KVA and KW variants of trend-night plans and is Normal for every other
     * plan; meterPlan.codeFor(billingType) gives the plan code to submit.
     */
    private MeterPlan.PlanUnit billingType;
    /**
     * Index into both the level labels for billingType and the plan's capacity keys.
     */
    private int selectedLevelIndex = 0;

    private int billingDay = 1;

    /**
     * Last RatePlan received from the plan manager, either at init or through onPlanChanged.
     */
    private RatePlan electricityPlan;

    private ElectricityPlanManager planRepository;
    /**
     * Kept so the loading dialog's cancel listener can mark the pending firmware request as
     * cancelled.
     */
    private FirmwareVersionCallback firmwareCallback;

    public ElectricPlanPresenterImpl(Context context, ElectricPlanView view) {
        this.context = context;
        this.view = view;
        planRepository = ElectricityPlanManager.getInstance(context);
    }

    /**
     * Parameters for the template passed to showPlanDetails. For the custom plan, basic_fee is the
     * current step's used fee and level_fee is the first fee of the first usage season, both
     * formatted for the default locale (in a US locale, 1234.5 becomes "1,234.5"). For other
     * plans, company, plan and level are added only when non-empty.
     */
    private Map<String, String> buildPlanInfo() {
        Map<String, String> paramMap = new HashMap<>();

        NumberFormat defaultNumberFormat = NumberFormat.getInstance();
        if (MeterPlan.MiriLin_Custom.getCode() == this.electricityPlan.getPlanId()) {
            double basicRate = electricityPlan.getCurrentStep().getUsedFee();
            double stepRate = electricityPlan.getUsageFee().getUsageSeasons().get(0).getFees().get(0).getFee();

            paramMap.put("basic_fee", defaultNumberFormat.format(basicRate));
            paramMap.put("level_fee", defaultNumberFormat.format(stepRate));
        } else {
            String company = this.meterPlan.getCompany().getName(this.context);
            if (!TextUtils.isEmpty(company)) {
                paramMap.put("company", company);
            }
            String projectName = this.meterPlan.getLabel(this.context);
            if (!TextUtils.isEmpty(projectName)) {
                paramMap.put("plan", projectName);
            }
            if (!this.meterPlan.isMeterLightA()) {
                // MeterLightA plans carry no level, so the level key is left out for them.
                String level = this.meterPlan.getLabels(this.context, billingType)[selectedLevelIndex];
                if (!TextUtils.isEmpty(level)) {
                    paramMap.put("level", level);
                }
            }
        }

        return paramMap;
    }

    /**
     * Does nothing while no plan is held. Otherwise it derives meterPlan, billingDay and
     * billingType from the held plan, then shows either custom mode with its two rates or the
     * provider's plan, level and usage contract.
     */
    private void applyPlan() {
        if (this.electricityPlan != null) {
            meterPlan = MeterPlan.fromCode(this.electricityPlan.getPlanId());
            billingDay = this.electricityPlan.getBillingDay();
            billingType = getBillingType(electricityPlan.getPlanId());

            view.showCompanyName(meterPlan.getCompany().getName(this.context));
            if (Company.MiriLin.getId() == meterPlan.getCompany().getId()) {
                view.setCustomMode(true);

                double basicRate = electricityPlan.getCurrentStep().getUsedFee();
                double stepRate = electricityPlan.getUsageFee().getUsageSeasons().get(0).getFees().get(0).getFee();

                view.showManualPlan(basicRate, stepRate);
            } else {
                // The level index is found by matching the plan's start capacity against its
                // capacity keys, so with keys {30, 40, 50} and a start capacity of 40 it becomes
                // 1. The last match wins, and it stays 0 when nothing matches.
                selectedLevelIndex = 0;
                for (int i = 0; i < electricityPlan.getCapacityKeys().length; i++) {
                    if (electricityPlan.getCapacityKeys()[i] == electricityPlan.getStartCapacity()) {
                        selectedLevelIndex = i;
                    }
                }

                view.setCustomMode(false);
                view.showPlanName(meterPlan.getLabel(this.context));
                if (meterPlan.isMeterLightA()) {
                    view.showLevel(null);
                    view.showUsageName(null);
                } else {
                    view.showLevel(meterPlan.getLabels(this.context, billingType)[selectedLevelIndex]);
                    // Normal plans have no contract variant, so an empty usage name is shown.
                    view.showUsageName(billingType == MeterPlan.PlanUnit.Normal ? "" : meterPlan.getContractLabel(this.context, billingType));
                }
            }
            view.setBillingDay(billingDay);
            // Must run after the fields above are set, because buildPlanInfo reads meterPlan,
            // billingType and selectedLevelIndex.
            view.showPlanDetails(meterPlan.codeFor(billingType), buildPlanInfo());
        }

    }

    /**
     * An index at or past the label count leaves selectedLevelIndex unchanged and clears the shown
     * level. A NullPointerException inside the try is only printed.
     */
    public void selectLevel(int index) {
        String[] levels = meterPlan.getLabels(context, billingType);
        try {
            if (levels.length > index) {
                selectedLevelIndex = index;
                view.showLevel(levels[index]);
            } else {
                view.showLevel(null);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * After this, plan updates and firmware results are ignored because started is false.
     */
    public void stop() {
        planRepository.unsubscribe(accountId, this);
        started = false;
    }

    @Override
    public void start() {
        started = true;
    }

    public void init(K accessory) {
        AppLog.debugTagged("ElectricPlan", "start()");
        // Started before the plan is applied and the subscription is made, so onPlanChanged
        // accepts updates from the first one.
        start();

        this.accountId = accessory.getId();
        this.gatewayId = accessory.getHostId();
        this.electricityPlan = planRepository.getPlan(accessory.getId());
        // The held plan (the default one for a meter with none yet) is shown until the cloud's
        // plan arrives through onPlanChanged, so a provider can be chosen from the start.
        applyPlan();

        planRepository.subscribe(accessory.getId(), this, null);
    }

    /**
     * Picking the company already selected does nothing. MiriLin switches to the custom plan. Any
     * other company selects its first meter plan and resets the level and usage contract to index
     * 0. If that company has no plans, meterPlan keeps the old company's plan and an error is
     * logged.
     */
    public void selectCompany(int companyIndex) {
        Company[] companies = Company.supportedCompanies();
        try {
            if (companies.length > companyIndex) {
                Company company = companies[companyIndex];
                if (this.meterPlan.getCompany().getId() != company.getId()) {

                    view.showCompanyName(company.getName(this.context));

                    if (Company.MiriLin.getId() == company.getId()) {
                        this.meterPlan = MeterPlan.MiriLin_Custom;
                        view.setCustomMode(true);
                    } else {
                        view.setCustomMode(false);

                        if (company.getMeterPlans().length > 0) {
                            this.meterPlan = company.getMeterPlans()[0];
                            view.showPlanName(this.meterPlan.getLabel(this.context));

                            if (this.meterPlan.isMeterLightA()) {
                                view.showLevel(null);
                                view.showUsageName(null);
                            } else {
                                // selectLevel runs first because selectUsageLevel shows the label
                                // at selectedLevelIndex, which selectLevel(0) resets when labels
                                // exist.
                                selectLevel(0);
                                selectUsageLevel(0);
                            }
                        } else {
                            AppLog.errorTagged("ElectricPlan", company.getName(this.context) + "Support plan list is empty. ");
                        }
                    }
                    AppLog.debugTagged(
                            "ElectricPlan",
                            "Select company: " + this.meterPlan.getCompany().getName(context)
                                    + ", switch project: " + this.meterPlan.getLabel(this.context));
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks among the current company's plans. An out-of-range index or the plan already selected
     * does nothing.
     */
    public void selectProject(int projectIndex) {
        MeterPlan[] projects = meterPlan.getCompany().getMeterPlans();
        if (projectIndex >= 0 && projects.length > projectIndex) {
            if (meterPlan.getCode() != projects[projectIndex].getCode()) {
                meterPlan = projects[projectIndex];

                view.showPlanName(meterPlan.getLabel(this.context));
                if (meterPlan.isMeterLightA()) {
                    view.showLevel(null);
                    view.showUsageName(null);
                } else {
                    selectLevel(0);
                    selectUsageLevel(0);
                }

                AppLog.debugTagged("ElectricPlan", "Project selected: " + meterPlan.getLabel(context) + ": " + meterPlan.getCode());
            }
        }
    }

    /**
     * Trend-night plans use a separate code for each unit: a plan id equal to the KVA code maps to
     * KVA, and any other id maps to KW. Every other plan is Normal.
     */
    private MeterPlan.PlanUnit getBillingType(int planId) {
        MeterPlan meterPlan = MeterPlan.fromCode(planId);
        if (meterPlan.isTrendNight()) {
            return planId == meterPlan.codeFor(MeterPlan.PlanUnit.KVA) ? MeterPlan.PlanUnit.KVA : MeterPlan.PlanUnit.KW;
        } else {
            return MeterPlan.PlanUnit.Normal;
        }
    }

    public void requestCurrentPlan(K accessory) {
        AppLog.debugTagged("ElectricPlan", "getCurrentPlan()");
        // The view is reset before the cloud sync is requested; the presenter itself is notified
        // of plan changes through onPlanChanged.
        view.resetPlanView();
        planRepository.syncPlanFromCloud(accessory.getHostId(), accessory.getId(), accessory.getName(), accessory.model);
    }

    /**
     * For trend-night plans, an out-of-range index falls back to the first unit type. The level
     * label is shown again because the labels differ by unit.
     */
    public void selectUsageLevel(int index) {
        if (meterPlan.isTrendNight()) {
            if (meterPlan.getUnitTypes().length > index) {
                billingType = meterPlan.getUnitTypes()[index];
            } else {
                billingType = meterPlan.getUnitTypes()[0];
            }
            view.showUsageName(meterPlan.getContractLabel(this.context, billingType));
            view.showLevel(meterPlan.getLabels(this.context, billingType)[selectedLevelIndex]);
        } else {
            billingType = MeterPlan.PlanUnit.Normal;
            view.showUsageName("");
            view.showLevel(meterPlan.getLabels(this.context, MeterPlan.PlanUnit.Normal)[selectedLevelIndex]);
        }
    }

    public void setBillingDay(int billingDay) {
        this.billingDay = billingDay;
        view.setBillingDay(billingDay);
    }

    /**
     * Passes the stored billing day to setBillingDayRange.
     */
    public void showBillingDay() {
        view.setBillingDayRange(billingDay);
    }

    /**
     * Lists the contract label of each unit type and preselects the current billingType, or index
     * 0 if none matches.
     */
    public void showUsageLevels() {
        String[] items = new String[meterPlan.getUnitTypes().length];
        int selectedIndex = 0;

        for (int i = 0; i < meterPlan.getUnitTypes().length; i++) {
            items[i] = meterPlan.getContractLabel(this.context, meterPlan.getUnitTypes()[i]);
            if (billingType == meterPlan.getUnitTypes()[i]) {
                selectedIndex = i;
            }
        }
        view.showUsageContractChoices(items, selectedIndex);
    }

    /**
     * Offers the level labels for the current billing type, with the current level index
     * preselected.
     */
    public void showUsageContract() {
        AppLog.debugTagged("ElectricPlan", "selectUsageContract(): " + meterPlan.getLabel(this.context));
        String[] levels = meterPlan.getLabels(this.context, billingType);
        view.showUsageLevelChoices(levels, selectedLevelIndex);
    }

    /**
     * Preselects the company of the current meterPlan, or index 0. A NullPointerException is only
     * printed.
     */
    public void showCompanies() {
        Company[] companies = Company.supportedCompanies();
        try {
            CharSequence[] items = new CharSequence[companies.length];
            int selectedIndex = 0;
            for (int i = 0; i < companies.length; i++) {
                items[i] = companies[i].getName(this.context);
                if (companies[i].getId() == meterPlan.getCompany().getId()) {
                    selectedIndex = i;
                }
            }

            view.showCompanyChoices(items, selectedIndex);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * A plan is built with capacity -1 only to read its symbol and capacity keys. When the factory
     * returns null, the map stays empty. MeterLightA plans get only the plan id and billing day.
     * Symbol "A" adds amp_level, kVA or kW adds amp_size, and in both cases the value is the
     * capacity key at selectedLevelIndex.
     */
    private Map<String, Object> buildSelectionParams(int planCode) {
        Map<String, Object> planParams = new HashMap<>();
        RatePlan plan = ElectricityPlanFactory.createPlan(this.context, planCode, -1, this.billingDay);
        if (plan != null) {
            AppLog.debug("getSelectedParams(): " + plan.getSymbol());
            planParams.put("electricity_plan_id", planCode);
            planParams.put("billing_day", billingDay);

            if (meterPlan.isMeterLightA()) {
                return planParams;
            }

            if ("A".equalsIgnoreCase(plan.getSymbol())) {
                planParams.put("amp_level", plan.getCapacityKeys()[selectedLevelIndex]);
            } else if ("kVA".equalsIgnoreCase(plan.getSymbol()) || "kW".equalsIgnoreCase(plan.getSymbol())) {
                planParams.put("amp_size", plan.getCapacityKeys()[selectedLevelIndex]);
            }
        }

        return planParams;
    }

    /**
     * Companies whose id is below Hokkaido's show their meter plans directly. For the others the
     * project list depends on the gateway firmware: a cached version decides at once, a legacy
     * version yielding getAvailablePlans and a current one getMeterPlans. Without a cached
     * version, a cancellable loading dialog is shown and the version is fetched asynchronously. If
     * the gateway is not found, no list is shown.
     */
    public void checkFirmwareAndSelect() {
        Company company = this.meterPlan.getCompany();

        if (company.getId() >= Company.Hokkaido.getId()) {
            NDGateway gateway = GatewayManager.getInstance(this.context).getNDGateway(gatewayId);
            if (gateway != null) {
                Result.FirmwareInfo info = ((GenericNDGateway) gateway).getCachedFwVersion();
                if (info != null) {
                    if (isFirmwareLegacy(info.software)) {
                        showProjects(company.getAvailablePlans());
                    } else {
                        showProjects(company.getMeterPlans());
                    }
                } else {
                    firmwareCallback = new FirmwareVersionCallback();
                    view.showCancellableLoading(true, dialogInterface -> firmwareCallback.cancel());
                    gateway.getFirmwareVersion(firmwareCallback);
                }
            }
        } else {
            showProjects(this.meterPlan.getCompany().getMeterPlans());
        }
    }

    /**
     * Both results are ignored once cancelled or stopped. The company is read from meterPlan when
     * the result arrives, not when the request was made.
     */
    private class FirmwareVersionCallback implements NDGateway.INDGatewayResultCallback<Result.FirmwareInfo> {
        private boolean cancelled = false;

        @Override
        public void onSuccess(NDGateway nd_GW, Result.FirmwareInfo result) {
            if (started && !cancelled) {
                view.setFirmwareChecking(false);

                if (isFirmwareLegacy(result.software)) {
                    showProjects(meterPlan.getCompany().getAvailablePlans());
                } else {
                    showProjects(meterPlan.getCompany().getMeterPlans());
                }
            }
        }

        @Override
        public void onFailure(NDGateway nd_GW, Throwable error) {
            if (started && !cancelled) {
                view.setFirmwareChecking(false);
                // A failed fetch falls back to the meter plans, the same list a current firmware
                // gets.
                showProjects(meterPlan.getCompany().getMeterPlans());
            }
        }

        public void cancel() {
            cancelled = true;
        }
    }

    /**
     * Preselects the entry whose code matches the current meterPlan, or index 0.
     */
    private void showProjects(MeterPlan[] projects) {

        CharSequence[] items = new CharSequence[projects.length];
        int selectedIndex = 0;
        for (int i = 0; i < projects.length; i++) {
            items[i] = projects[i].getLabel(this.context);
            if (projects[i].getCode() == meterPlan.getCode()) {
                selectedIndex = i;
            }
        }

        view.showProjectChoices(items, selectedIndex);
    }

    /**
     * Submits the custom plan with capacity key 1 and the stored billing day. The outcome reaches
     * the view through onPlanSaved or showSubmitError.
     */
    public void updateManualPlan(K accessory, float basic, float level) {
        AppLog.debugTagged("ElectricPlan", "UpdateManualPlan: " + basic + "/" + level);

        view.setFirmwareChecking(true);
        submitPlan(accessory, MeterPlan.MiriLin_Custom.getCode(), 1, billingDay, basic, level);
    }

    /**
     * basic and rate are used only for the custom plan code; any other code is built from capacity
     * key and start day alone.
     */
    private void submitPlan(K accessory, int planCode, int capacityKey, int startDay, double basic, double rate) {
        RatePlan plan;
        if (planCode == MeterPlan.MiriLin_Custom.getCode()) {
            plan = ElectricityPlanFactory.createPlan(this.context, MeterPlan.MiriLin_Custom.getCode(), capacityKey, startDay, basic, rate);

        } else {
            plan = ElectricityPlanFactory.createPlan(this.context, planCode, capacityKey, startDay);
        }

        planRepository.updatePlan(accessory.getHostId(), accessory.getId(), accessory.getName(), plan,
                new HemsApi.ApiCallback<EmptyParser>() {
                    @Override
                    public void onSuccess(EmptyParser object) {
                        view.onPlanSaved();
                    }

                    @Override
                    public void onFailure(Throwable e, int errorCode) {
                        view.showSubmitError(errorCode, e.getMessage());
                    }
                });
    }

    /**
     * The capacity key comes from amp_level or amp_size and stays -1 when neither is present, as
     * for MeterLightA plans. For example, with symbol "kW", keys {6, 8, 10} and level index 2,
     * capacity key 10 is submitted.
     */
    public void submitCurrentPlan(K accessory) {
        int planCode = meterPlan.codeFor(billingType);
        Map<String, Object> args = buildSelectionParams(planCode);

        int billingDay = (int) args.get("billing_day");
        int capacityKey = -1;
        if (args.containsKey("amp_level")) {
            capacityKey = (int) args.get("amp_level");
        } else if (args.containsKey("amp_size")) {
            capacityKey = (int) args.get("amp_size");
        }

        view.setFirmwareChecking(true);
        submitPlan(accessory, planCode, capacityKey, billingDay, 0, 0);
    }

    // Unknown firmware or firmware older than 3.2.46 counts as legacy
    private boolean isFirmwareLegacy(String version) {
        boolean isLegacy = true;
        if (version != null) {
            // The version string is parsed and compared with the library against 3.2.46; a true
            // result marks the firmware as not legacy.
            if (NDGatewayFWVersion.isVersionHigherOrEqual(NDGatewayFWVersion.stringToFirmwareVersion(version), "3.2.46")) {
                isLegacy = false;
            } else {
                isLegacy = true;
            }
        }
        return isLegacy;
    }

    @Override
    public void onPlanChanged(RatePlan plan) {
        // The plan name is logged before the started check, so plan must be non-null.
        AppLog.debugTagged("ElectricPlan", "onElectricityPlanChanged(): " + plan.getPlanName());
        if (started) {
            // While started, the loading indicator is hidden, the new plan replaces the held one
            // and the screen is rendered again.
            view.showLoading (false, 0);

            electricityPlan = plan;
            applyPlan();
        }
    }
}
