/*
 * Displays the rate plan attached to a dashboard energy card and lets the user open the plan
 * settings. While resumed, the fragment is subscribed to ElectricityPlanManager for the card's
 * accessory. Each onPlanChanged callback sets the activity title and passes the RatePlan to a
 * DetailRenderer. The renderer clears the card container, inflates a layout chosen by the plan's
 * MeterPlan, fills that layout's TextViews with formatted fees and tier bounds, and shows or hides
 * the description label. bindViews caches the views and carries an already rendered card over to a
 * newly inflated container.
 */
package com.quavofen.ecogenie.ui.dashboard.budget;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quavofen.ecogenie.ui.dashboard.DashboardActivity;
import com.quavofen.ecogenie.ui.dashboard.data.card.consumption.EnergyCardData;
import com.quavofen.ecogenie.ui.electricplan.setting.ElectricPlanSettingFragment;
import com.quavofen.ecogenie.widget.paging.ListItem;
import com.quavofen.nextenergy.R;
import app.electricity.plan.Company;
import app.electricity.plan.ElectricityPlanManager;
import app.electricity.plan.MeterPlan;
import app.electricity.plan.RatePlan;
import app.gateway.manager.PermissionChecker;
import app.ui.base.AccessoryFragment;
import app.ui.base.CardFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Card fragment that is both the plan listener registered with ElectricityPlanManager and the
 * listener set on its EnergyCardData. It implements ListItem.ItemPositionListener with an empty
 * body. All rendering runs through the single DetailRenderer field, using the four cached views
 * that bindViews assigns.
 */
public class BudgetPlanDetailFragment extends CardFragment<EnergyCardData> implements ListItem.ItemPositionListener, ElectricityPlanManager.PlanListener {

    /**
     * Parent of the inflated plan card. It is kept across bindViews calls so the rendered card can
     * be moved into the next view hierarchy instead of being lost.
     */
    private FrameLayout cardContainer;
    private TextView titleView;
    private TextView descriptionView;
    private TextView changeButton;

    /**
     * One renderer per fragment. It keeps no state of its own, so reusing it for every plan update
     * is enough.
     */
    private DetailRenderer renderer = new DetailRenderer();

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_dashboard_budget_plan_detail;
    }

    @Override
    protected String getLogTag() {
        // Tag that the CardFragment base class uses for this fragment's logging.
        return "BudgetDetail";
    }

    /**
     * Unsubscribe mirrors the subscribe in onResume and must pass the same accessory id and
     * listener instance, so no plan callbacks reach the fragment while it is paused. If
     * getCardData throws CardDataException, the trace is printed and the unsubscribe is skipped.
     */
    @Override
    public void onPause() {
        super.onPause();

        try {
            ElectricityPlanManager.getInstance(getContext()).unsubscribe(getCardData().getAccessoryId(), this);
        } catch (CardDataException e) {
            e.printStackTrace();
        }
    }


    /**
     * Subscribing here, after super.onResume, means plan updates reach onPlanChanged only while
     * the fragment is in the foreground. The third argument is passed as null. If the card data is
     * unavailable, the exception is printed and the fragment stays unsubscribed until the next
     * resume.
     */
    @Override
    public void onResume() {
        super.onResume();

        try {
            ElectricityPlanManager.getInstance(getContext()).subscribe(getCardData().getAccessoryId(), this, null);
        } catch (CardDataException e) {
            e.printStackTrace();
        }
    }

    /**
     * Position changes from the paging list are ignored; the method exists only to satisfy
     * ListItem.ItemPositionListener.
     */
    @Override
    public void onPositionChanged(int i) {

    }

    @Override
    public String getServiceName() {
        return "BudgetPlanDetailFragment";
    }

    @Override
    protected void bindCard(EnergyCardData data) {
        if (data != null) {
            data.setListener(this);
        }
    }

    @Override
    public void onPlanChanged(RatePlan ratePlan) {

        if (getActivity() != null) {
            getActivity().setTitle(ratePlan.getMeterPlan().getName(getContext(), MeterPlan.PlanUnit.Normal));
        }
        renderPlan(ratePlan);
    }

    @Override
    protected void bindViews(View view) {

        if (cardContainer == null) {
            cardContainer = view.findViewById(R.id.fragment_budget_setting_detail_describe_cardview_container);
        } else {
            // Move the already inflated card views over to the new container
            final List<View> oldChildren = new ArrayList<>(cardContainer.getChildCount());
            for (int i = 0; i < cardContainer.getChildCount(); ++i) {
                oldChildren.add(cardContainer.getChildAt(i));
            }
            // Detaching the children from the old container is required before adding them
            // elsewhere. Android throws IllegalStateException when addView receives a view that
            // still has a parent.
            cardContainer.removeAllViews();
            cardContainer = view.findViewById(R.id.fragment_budget_setting_detail_describe_cardview_container);
            // Re-adding each child at its original index keeps the order. For example, children A
            // and B at indexes 0 and 1 land at 0 and 1 again.
            for (int i = 0; i < oldChildren.size(); ++i) {
                cardContainer.addView(oldChildren.get(i), i);
            }
        }
        // These three views are re-fetched on every bind, so they always point into the current
        // layout, unlike the container, whose children are carried over.
        titleView = view.findViewById(R.id.fragment_budget_plan_detail_title);
        descriptionView = view.findViewById(R.id.fragment_budget_plan_detail_description_tv);
        changeButton = view.findViewById(R.id.fragment_budget_plan_change_tv);

        // The click handler reads the card data at click time rather than at bind time, so it uses
        // whatever card is bound when the user taps.
        changeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The settings screen opens only when PermissionChecker allows the
                    // ELE_PLAN_SETTING feature for the card's host id, with the last flag passed
                    // as false. The settings fragment is created with the card's accessory info
                    // and shown through the hosting DashboardActivity.
                    if (PermissionChecker.isAllowed(getContext(), getCardData().getHostId(), PermissionChecker.Feature2.ELE_PLAN_SETTING, false)) {
                        ((DashboardActivity)getActivity()).showFragment(AccessoryFragment.createWithInfo(ElectricPlanSettingFragment.class, getCardData().getAccessoryInfo(), null));
                    } else {
                        // When permission is refused, the user only sees a long toast with this
                        // string resource and no navigation happens.
                        Toast.makeText(getContext(), R.string.str_general_remote_connection_through_wifi, Toast.LENGTH_LONG).show();
                    }
                } catch (CardDataException e) {
                    // A CardDataException from getHostId or getAccessoryInfo is printed, and the
                    // click then does nothing.
                    e.printStackTrace();
                }
            }
        });
    }

    private void renderPlan(RatePlan plan) {

        renderer.render(titleView, descriptionView, cardContainer, plan);
    }

    /**
     * Non-static inner class, so it can call the fragment's getString and getContext while filling
     * text. It turns one RatePlan into a card in three ordered steps: pick a layout, fill its
     * fields, and set the description label.
     */
    private class DetailRenderer {

        public void render(TextView titleTextView, TextView descTextView, FrameLayout container, RatePlan ratePlan) {
            // Clearing comes first because several layouts share view ids, such as the
            // electricity_plan_b ones. Without it, findViewById could return a view from a
            // previously rendered plan instead of the new card.
            container.removeAllViews();
            // Inflating with attachToRoot true adds the layout's views straight into the
            // container. That is why fillPlanDetails can then find them through
            // container.findViewById.
            LayoutInflater.from(titleTextView.getContext()).inflate(getLayoutForPlan(ratePlan), container, true);
            // Must run after the inflate. Each case looks up ids that exist only in the layout
            // getLayoutForPlan chose for the same MeterPlan.
            fillPlanDetails(titleTextView, container, ratePlan);
            updateUnitLabel(descTextView, ratePlan);
        }

        private int getLayoutForPlan(RatePlan plan) {
            // Maps each MeterPlan to the layout whose view ids fillPlanDetails uses for that plan.
            // Plans with the same fee structure share a layout, and any plan not listed returns
            // -1.
            MeterPlan meterPlan = plan.getMeterPlan();
            switch (meterPlan) {
                case Tokyo_MeterLightA:
                case Chubu_MeterLightA:
                case Hokkaido_MeterLightA:
                case Tohoku_MeterLightA:
                    return R.layout.view_component_electricity_plan_a_detail_cardview_v2;
                case Tokyo_MeterLightB:
                case Chubu_MeterLightB:
                case Hokkaido_MeterLightB:
                case Tohoku_MeterLightB:
                // Tohoku_TrendE_NetValue is grouped with the B plans here and in fillPlanDetails,
                // so it gets the same three-tier card.
                case Tohoku_TrendE_NetValue:
                    return R.layout.view_component_electricity_plan_b_detail_cardview_v2;
                case Tokyo_MeterLightC:
                case Chubu_MeterLightC:
                case Hokkaido_MeterLightC:
                    return R.layout.view_component_electricity_plan_c_detail_cardview_v2;
                case Hokkaido_EnetokuM_B:
                case Hokkaido_EnetokuL_B:
                    return R.layout.view_component_electricity_plan_ml_b_detail_cardview_v2;
                case Hokkaido_EnetokuM_C:
                case Hokkaido_EnetokuL_C:
                    return R.layout.view_component_electricity_plan_ml_c_detail_cardview_v2;
                case Hokkaido_SeasonPlusB:
                case Hokkaido_SeasonPlusC:
                    return R.layout.view_component_electricity_plan_enetoku_season_plus_detail_cardview_v2;
                case Hokkaido_Etime3Plus:
                    return R.layout.view_component_electricity_plan_etime3_detail_cardview_v2;
                case MiriLin_Custom:
                    return R.layout.view_component_electricity_plan_manual_detail_cardview_v2;

                // These five Tohoku plans share one time-meter layout. fillPlanDetails fills it
                // with a night-time fee plus three daytime tiers.
                case Tohoku_TimeMeterLightA:
                case Tohoku_TimeMeterLightB:
                case Tohoku_TrendNight8:
                case Tohoku_TrendNight10:
                case Tohoku_TrendNight12:
                    return R.layout.view_component_electricity_plan_tohoku_time_meter_light_cardview;
                // The S variants get their own layout with a single daytime tier, matching the
                // shorter fill branch for them.
                case Tohoku_TimeMeterLightS:
                case Tohoku_TrendNightS:
                    return R.layout.view_component_electricity_plan_tohoku_time_meter_light_s_cardview;
                // Tohoku_SeasonTimeMeterLight and Tohoku_TrendSummerSave share a layout that has a
                // peak-time row in addition to the night and daytime tiers.
                case Tohoku_SeasonTimeMeterLight:
                case Tohoku_TrendSummerSave:
                    return R.layout.view_component_electricity_plan_tohoku_time_meter_light_summer_cardview;
                // Tohoku_TrendFamily gets a layout filled with two tiers; the fill branch sets no
                // middle tier.
                case Tohoku_TrendFamily:
                    return R.layout.view_component_electricity_plan_tohoku_meter_light_family_cardview;
                case Tohoku_TrendSeasonTime:
                    return R.layout.view_component_electricity_plan_tohoku_time_meter_light_season_cardview;
                case Tohoku_TrendNightHoliday:
                    return R.layout.view_component_electricity_plan_tohoku_time_meter_light_holiday_cardview;
                default:
                    return -1;
            }
        }

        /**
         * Writes plan values into the views of the just-inflated card. Fees come from
         * ratePlan.getUsageFee().getUsageSeasons(): the first index picks a season and the second
         * a fee tier. Each branch therefore needs the plan to have at least the seasons and tiers
         * it indexes. Money values use "%.2f" with the default locale, so 29.8 shows as "29.80",
         * or "29,80" in locales using a decimal comma. A MeterPlan with no case leaves the views
         * untouched.
         */
        @SuppressLint("DefaultLocale")
        private void fillPlanDetails(TextView titleTextView, FrameLayout container, RatePlan ratePlan) {
            MeterPlan meterPlan = ratePlan.getMeterPlan();
            switch (meterPlan) {
                case Tokyo_MeterLightA:
                case Chubu_MeterLightA:
                case Hokkaido_MeterLightA:
                // Plans with a single energy rate. The title view is cleared and hidden, and the
                // per-unit rate is the first fee of the first season.
                case Tohoku_MeterLightA: {
                    titleTextView.setText("");
                    titleTextView.setVisibility(View.GONE);
                    TextView basicFeeTextView = container.findViewById(R.id.electricity_plan_a_basic_fee);
                    basicFeeTextView.setText(String.format("%.2f", ratePlan.getCurrentStep().getUsedFee()));
                    TextView basicFeeSubTitle = container.findViewById(R.id.electricity_plan_a_basic_charge_sub_title);
                    // Uses the last capacity key, at index length - 1, so with three keys it takes
                    // index 2. The array must not be empty. The same key also fills the energy
                    // subtitle below.
                    basicFeeSubTitle.setText(String.format(getString(R.string.basic_charge_a_info), ratePlan.getCapacityKeys()[ratePlan.getCapacityKeys().length - 1]));
                    TextView energySubTitleTextView = container.findViewById(R.id.electricity_plan_a_energy_charge_sub_title);
                    energySubTitleTextView.setText(String.format(getString(R.string.energy_charge_a_info), ratePlan.getCapacityKeys()[ratePlan.getCapacityKeys().length - 1]));
                    TextView energyPerUnitTextView = container.findViewById(R.id.electricity_plan_a_energy_charge_per_unit);
                    energyPerUnitTextView.setText(String.format("%.2f", ratePlan.getUsageFee().getUsageSeasons().get(0).getFees().get(0).getFee()));
                    break;
                }


                case Tokyo_MeterLightB:
                case Chubu_MeterLightB:
                case Hokkaido_MeterLightB:
                case Tohoku_MeterLightB:
                // Three-tier plans, all reading season 0. Fee index 2 is labelled with its upper
                // bound (info_1), index 1 with its lower and upper bounds (info_2), and index 0
                // with its lower bound (info_3). Index 2 is therefore shown first, and the season
                // needs at least three fees.
                case Tohoku_TrendE_NetValue: {
                    titleTextView.setText(meterPlan.describeDefault(getContext()));
                    titleTextView.setVisibility(View.VISIBLE);
                    TextView basicFeeSubTitle = container.findViewById(R.id.electricity_plan_b_basic_charge_sub_title);
                    TextView basicFeeTextView = container.findViewById(R.id.electricity_plan_b_basic_fee);
                    // The start capacity and the symbol are joined by string concatenation and
                    // passed to the format string as a single argument.
                    basicFeeSubTitle.setText(String.format(getString(R.string.basic_charge_b_info), ratePlan.getStartCapacity() + ratePlan.getSymbol()));
                    basicFeeTextView.setText(String.format("%.2f", ratePlan.getCurrentStep().getUsedFee()));
                    TextView feeDetail1SubTitle = container.findViewById(R.id.electricity_plan_b_detail_fee_sub_title);
                    TextView feeDetail1 = container.findViewById(R.id.electricity_plan_b_detail_fee_value);
                    feeDetail1SubTitle.setText(String.format(getString(R.string.energy_charge_b_info_1), String.valueOf(ratePlan.getUsageFee().getUsageSeasons().get(0).getFees().get(2).getUpper())));
                    feeDetail1.setText(String.format("%.2f", ratePlan.getUsageFee().getUsageSeasons().get(0).getFees().get(2).getFee()));
                    TextView between1Title = container.findViewById(R.id.electricity_plan_b_detail_between_title);
                    TextView between1UnitValue = container.findViewById(R.id.electricity_plan_b_detail_between_unit_value);
                    between1Title.setText(String.format(getString(R.string.energy_charge_b_info_2), String.valueOf(ratePlan.getUsageFee().getUsageSeasons().get(0).getFees().get(1).getLower()), String.valueOf(ratePlan.getUsageFee().getUsageSeasons().get(0).getFees().get(1).getUpper())));
                    between1UnitValue.setText(String.format("%.2f", ratePlan.getUsageFee().getUsageSeasons().get(0).getFees().get(1).getFee()));
                    TextView between2Title = container.findViewById(R.id.electricity_plan_b_detail_tail_title);
                    TextView between2UnitValue = container.findViewById(R.id.electricity_plan_b_detail_tail_value);
                    between2Title.setText(String.format(getString(R.string.energy_charge_b_info_3), String.valueOf(ratePlan.getUsageFee().getUsageSeasons().get(0).getFees().get(0).getLower())));
                    between2UnitValue.setText(String.format("%.2f", ratePlan.getUsageFee().getUsageSeasons().get(0).getFees().get(0).getFee()));
                    TextView lowestValue = container.findViewById(R.id.electricity_plan_b_lowest_value);
                    // Only this B branch fills the lowest-charge row, taking it from getMinimumFee
                    // rather than from a fee tier.
                    lowestValue.setText(String.format("%.2f", ratePlan.getMinimumFee()));
                    break;
                }

                case Tokyo_MeterLightC:
                case Chubu_MeterLightC:
                // Same three-tier mapping as the B plans but with the c view ids. The basic-charge
                // subtitle shows the start capacity without a symbol, and no minimum fee is set.
                case Hokkaido_MeterLightC: {
                    titleTextView.setText(meterPlan.describeDefault(getContext()));
                    titleTextView.setVisibility(View.VISIBLE);
                    TextView basicFeeSubTitle = container.findViewById(R.id.electricity_plan_c_basic_charge_sub_title);
                    TextView basicFeeTextView = container.findViewById(R.id.electricity_plan_c_basic_fee);
                    basicFeeSubTitle.setText(String.format(getString(R.string.basic_charge_c_info), String.valueOf(ratePlan.getStartCapacity())));
                    basicFeeTextView.setText(String.format("%.2f", ratePlan.getCurrentStep().getUsedFee()));
                    TextView feeDetail1SubTitle = container.findViewById(R.id.electricity_plan_c_detail_fee_sub_title);
                    TextView feeDetail1 = container.findViewById(R.id.electricity_plan_c_detail_fee_value);
                    feeDetail1SubTitle.setText(String.format(getString(R.string.energy_charge_b_info_1), String.valueOf(ratePlan.getUsageFee().getUsageSeasons().get(0).getFees().get(2).getUpper())));
                    feeDetail1.setText(String.format("%.2f", ratePlan.getUsageFee().getUsageSeasons().get(0).getFees().get(2).getFee()));
                    TextView between1Title = container.findViewById(R.id.electricity_plan_c_detail_between_title);
                    TextView between1UnitValue = container.findViewById(R.id.electricity_plan_c_detail_between_unit_value);
                    between1Title.setText(String.format(getString(R.string.energy_charge_b_info_2), String.valueOf(ratePlan.getUsageFee().getUsageSeasons().get(0).getFees().get(1).getLower()), String.valueOf(ratePlan.getUsageFee().getUsageSeasons().get(0).getFees().get(1).getUpper())));
                    between1UnitValue.setText(String.format("%.2f", ratePlan.getUsageFee().getUsageSeasons().get(0).getFees().get(1).getFee()));
                    TextView between2Title = container.findViewById(R.id.electricity_plan_c_detail_tail_title);
                    TextView between2UnitValue = container.findViewById(R.id.electricity_plan_c_detail_tail_value);
                    between2Title.setText(String.format(getString(R.string.energy_charge_b_info_3), String.valueOf(ratePlan.getUsageFee().getUsageSeasons().get(0).getFees().get(0).getLower())));
                    between2UnitValue.setText(String.format("%.2f", ratePlan.getUsageFee().getUsageSeasons().get(0).getFees().get(0).getFee()));
                    break;
                }


                case Hokkaido_EnetokuM_B:
                // Two-tier plans: fee 1 is labelled with its upper bound and fee 0 with its lower
                // bound. Here the bounds go to String.format as raw numbers rather than through
                // String.valueOf, so the resource's format specifiers must accept the numeric
                // type.
                case Hokkaido_EnetokuL_B: {
                    titleTextView.setText(meterPlan.describeDefault(getContext()));
                    titleTextView.setVisibility(View.VISIBLE);
                    TextView basicFeeSubTitle = container.findViewById(R.id.electricity_plan_ml_b_basic_charge_sub_title);
                    TextView basicFeeTextView = container.findViewById(R.id.electricity_plan_ml_b_basic_fee);
                    basicFeeSubTitle.setText(String.format(getString(R.string.basic_charge_b_info), ratePlan.getStartCapacity() + ratePlan.getSymbol()));
                    basicFeeTextView.setText(String.format("%.2f", ratePlan.getCurrentStep().getUsedFee()));
                    TextView feeDetail1SubTitle = container.findViewById(R.id.electricity_plan_ml_b_detail_fee_sub_title);
                    TextView feeDetail1 = container.findViewById(R.id.electricity_plan_ml_b_detail_fee_value);
                    feeDetail1SubTitle.setText(String.format(getString(R.string.str_energy_charge_planML_info_1), ratePlan.getUsageFee().getUsageSeasons().get(0).getFees().get(1).getUpper()));
                    feeDetail1.setText(String.format("%.2f", ratePlan.getUsageFee().getUsageSeasons().get(0).getFees().get(1).getFee()));
                    TextView lowestTitle = container.findViewById(R.id.electricity_plan_ml_b_lowest_title);
                    TextView lowestValue = container.findViewById(R.id.electricity_plan_ml_b_lowest_value);
                    lowestTitle.setText(String.format(getString(R.string.str_energy_charge_planML_info_2), ratePlan.getUsageFee().getUsageSeasons().get(0).getFees().get(0).getLower()));
                    lowestValue.setText(String.format("%.2f", ratePlan.getUsageFee().getUsageSeasons().get(0).getFees().get(0).getFee()));

                    break;
                }

                case Hokkaido_EnetokuM_C:
                // Same two-tier mapping as the ml_b case, using the ml_c view ids. Setting the
                // basic fee before its subtitle changes nothing visible.
                case Hokkaido_EnetokuL_C: {
                    titleTextView.setText(meterPlan.describeDefault(getContext()));
                    titleTextView.setVisibility(View.VISIBLE);
                    TextView basicFeeTextView = container.findViewById(R.id.electricity_plan_ml_c_basic_fee);
                    TextView basicFeeSubTitle = container.findViewById(R.id.electricity_plan_ml_c_basic_charge_sub_title);
                    basicFeeTextView.setText(String.format("%.2f", ratePlan.getCurrentStep().getUsedFee()));
                    basicFeeSubTitle.setText(String.format(getString(R.string.basic_charge_b_info), ratePlan.getStartCapacity() + ratePlan.getSymbol()));
                    TextView feeDetail1SubTitle = container.findViewById(R.id.electricity_plan_ml_c_detail_fee_sub_title);
                    TextView feeDetail1 = container.findViewById(R.id.electricity_plan_ml_c_detail_fee_value);
                    feeDetail1SubTitle.setText(String.format(getString(R.string.str_energy_charge_planML_info_1), ratePlan.getUsageFee().getUsageSeasons().get(0).getFees().get(1).getUpper()));
                    feeDetail1.setText(String.format("%.2f", ratePlan.getUsageFee().getUsageSeasons().get(0).getFees().get(1).getFee()));
                    TextView lowestTitle = container.findViewById(R.id.electricity_plan_ml_c_lowest_title);
                    TextView lowestValue = container.findViewById(R.id.electricity_plan_ml_c_lowest_value);
                    lowestTitle.setText(String.format(getString(R.string.str_energy_charge_planML_info_2), ratePlan.getUsageFee().getUsageSeasons().get(0).getFees().get(0).getLower()));
                    lowestValue.setText(String.format("%.2f", ratePlan.getUsageFee().getUsageSeasons().get(0).getFees().get(0).getFee()));

                    break;
                }

                case Hokkaido_SeasonPlusB:
                // Reads two seasons with two fees each. body1 and body2 take season 0 fees 1 and
                // 0, and body3 and body4 take the same positions in season 1. The plan needs at
                // least two seasons, each with at least two fees.
                case Hokkaido_SeasonPlusC: {
                    titleTextView.setText(meterPlan.describeDefault(getContext()));
                    titleTextView.setVisibility(View.VISIBLE);
                    TextView basicFeeSubTitle = container.findViewById(R.id.electricity_plan_enetoku_season_plus_basic_charge_sub_title);
                    basicFeeSubTitle.setText(String.format(getString(R.string.basic_charge_b_info), ratePlan.getStartCapacity() + ratePlan.getSymbol()));
                    TextView basicFeeTextView = container.findViewById(R.id.electricity_plan_enetoku_season_plus_basic_fee);
                    basicFeeTextView.setText(String.format("%.2f", ratePlan.getCurrentStep().getUsedFee()));

                    TextView body1 = container.findViewById(R.id.electricity_plan_enetoku_season_plus_detail_body1_fee_value);
                    TextView body2 = container.findViewById(R.id.electricity_plan_enetoku_season_plus_detail_body2_fee_value);
                    body1.setText(String.format("%.2f", ratePlan.getUsageFee().getUsageSeasons().get(0).getFees().get(1).getFee()));
                    body2.setText(String.format("%.2f", ratePlan.getUsageFee().getUsageSeasons().get(0).getFees().get(0).getFee()));

                    TextView body3 = container.findViewById(R.id.electricity_plan_enetoku_season_plus_detail_body3_fee_value);
                    TextView body4 = container.findViewById(R.id.electricity_plan_enetoku_season_plus_detail_body4_fee_value);
                    body3.setText(String.format("%.2f", ratePlan.getUsageFee().getUsageSeasons().get(1).getFees().get(1).getFee()));
                    body4.setText(String.format("%.2f", ratePlan.getUsageFee().getUsageSeasons().get(1).getFees().get(0).getFee()));

                    break;
                }
                // One fee per period: periods 1 to 3 take the first fee of seasons 0, 1 and 2, so
                // the plan needs at least three seasons.
                case Hokkaido_Etime3Plus: {
                    titleTextView.setText(meterPlan.describeDefault(getContext()));
                    titleTextView.setVisibility(View.VISIBLE);

                    TextView basicFeeSubTitle = container.findViewById(R.id.electricity_plan_etime3plus_basic_charge_sub_title);
                    basicFeeSubTitle.setText(String.format(getString(R.string.basic_charge_c_info), String.valueOf(ratePlan.getStartCapacity())));
                    TextView basicFeeTextView = container.findViewById(R.id.electricity_plan_etime3plus_basic_fee);
                    basicFeeTextView.setText(String.format("%.2f", ratePlan.getCurrentStep().getUsedFee()));


                    TextView feeDetailBody1 = container.findViewById(R.id.electricity_plan_etime3plus_detail_period1_value);
                    TextView feeDetailBody2 = container.findViewById(R.id.electricity_plan_etime3plus_detail_period2_value);
                    TextView feeDetailBody3 = container.findViewById(R.id.electricity_plan_etime3plus_detail_period3_value);
                    feeDetailBody1.setText(String.format("%.2f", ratePlan.getUsageFee().getUsageSeasons().get(0).getFees().get(0).getFee()));
                    feeDetailBody2.setText(String.format("%.2f", ratePlan.getUsageFee().getUsageSeasons().get(1).getFees().get(0).getFee()));
                    feeDetailBody3.setText(String.format("%.2f", ratePlan.getUsageFee().getUsageSeasons().get(2).getFees().get(0).getFee()));

                    break;
                }

                // Custom plan with a hidden title, a basic fee and one per-unit rate, the first
                // fee of the first season.
                case MiriLin_Custom: {
                    titleTextView.setText("");
                    titleTextView.setVisibility(View.GONE);
                    TextView basicFeeTextView = container.findViewById(R.id.electricity_plan_manual_basic_fee);
                    basicFeeTextView.setText(String.format("%.2f", ratePlan.getCurrentStep().getUsedFee()));
                    TextView energyPerUnitTextView = container.findViewById(R.id.electricity_plan_manual_energy_charge_per_unit);
                    energyPerUnitTextView.setText(String.format("%.2f", ratePlan.getUsageFee().getUsageSeasons().get(0).getFees().get(0).getFee()));
                    break;
                }

                case Tohoku_TimeMeterLightA:
                case Tohoku_TimeMeterLightB:
                case Tohoku_TrendNight8:
                case Tohoku_TrendNight10:
                case Tohoku_TrendNight12:
                    // From here on, cases have no braces, so their local variables share one
                    // switch scope. That is why later branches use numbered or suffixed names such
                    // as basicFeeSubTitle2; reusing a name here would not compile. These branches
                    // reuse the electricity_plan_b ids, which their own layouts must also define.
                    titleTextView.setText(meterPlan.describeDefault(getContext()));
                    titleTextView.setVisibility(View.VISIBLE);
                    TextView basicFeeSubTitle = container.findViewById(R.id.electricity_plan_b_basic_charge_sub_title);
                    TextView basicFeeTextView = container.findViewById(R.id.electricity_plan_b_basic_fee);
                    basicFeeSubTitle.setText(String.format(getString(R.string.basic_charge_b_info), ratePlan.getStartCapacity() + ratePlan.getSymbol()));
                    basicFeeTextView.setText(String.format("%.2f", ratePlan.getCurrentStep().getUsedFee()));

                    // Night-time charge is the first fee of season 0. The daytime tiers below read
                    // season 1 with the same 2/1/0 index mapping as the B plans, so season 1 needs
                    // at least three fees.
                    TextView nightTimeChargeTextView = container.findViewById(R.id.electricity_plan_nighttime_charge_value);
                    nightTimeChargeTextView.setText(String.format("%.2f", ratePlan.getUsageFee().getUsageSeasons().get(0).getFees().get(0).getFee()));

                    TextView daytimeGrade1Title = container.findViewById(R.id.electricity_plan_daytime_grade1_charge_title);
                    TextView daytimeGrade1 = container.findViewById(R.id.electricity_plan_daytime_grade1_charge_value);
                    daytimeGrade1Title.setText(String.format(getString(R.string.energy_charge_b_info_1), String.valueOf(ratePlan.getUsageFee().getUsageSeasons().get(1).getFees().get(2).getUpper())));
                    daytimeGrade1.setText(String.format("%.2f", ratePlan.getUsageFee().getUsageSeasons().get(1).getFees().get(2).getFee()));

                    TextView daytimeGrade2Title = container.findViewById(R.id.electricity_plan_daytime_grade2_charge_title);
                    TextView daytimeGrade2 = container.findViewById(R.id.electricity_plan_daytime_grade2_charge_value);
                    daytimeGrade2Title.setText(String.format(getString(R.string.energy_charge_b_info_2), String.valueOf(ratePlan.getUsageFee().getUsageSeasons().get(1).getFees().get(1).getLower()), String.valueOf(ratePlan.getUsageFee().getUsageSeasons().get(1).getFees().get(1).getUpper())));
                    daytimeGrade2.setText(String.format("%.2f", ratePlan.getUsageFee().getUsageSeasons().get(1).getFees().get(1).getFee()));

                    TextView daytimeGrade3Title = container.findViewById(R.id.electricity_plan_daytime_grade3_charge_title);
                    TextView daytimeGrade3 = container.findViewById(R.id.electricity_plan_daytime_grade3_charge_value);
                    daytimeGrade3Title.setText(String.format(getString(R.string.energy_charge_b_info_3), String.valueOf(ratePlan.getUsageFee().getUsageSeasons().get(1).getFees().get(0).getLower())));
                    daytimeGrade3.setText(String.format("%.2f", ratePlan.getUsageFee().getUsageSeasons().get(1).getFees().get(0).getFee()));

                    break;


                case Tohoku_TimeMeterLightS:
                case Tohoku_TrendNightS:
                    // S variants show a single daytime tier: season 1 fee 0 with its lower bound.
                    titleTextView.setText(meterPlan.describeDefault(getContext()));
                    titleTextView.setVisibility(View.VISIBLE);
                    TextView basicFeeSubTitle2 = container.findViewById(R.id.electricity_plan_b_basic_charge_sub_title);
                    TextView basicFeeTextView2 = container.findViewById(R.id.electricity_plan_b_basic_fee);
                    basicFeeSubTitle2.setText(String.format(getString(R.string.basic_charge_b_info), ratePlan.getStartCapacity() + ratePlan.getSymbol()));
                    basicFeeTextView2.setText(String.format("%.2f", ratePlan.getCurrentStep().getUsedFee()));

                    TextView lowestTextViewS = container.findViewById(R.id.electricity_plan_b_lowest_value);
                    // Here the lowest-charge row shows the current step's unused fee, not
                    // getMinimumFee as in the B branch.
                    lowestTextViewS.setText(String.format("%.2f", ratePlan.getCurrentStep().getUnusedFee()));

                    TextView nightTimeChargeTextViewS = container.findViewById(R.id.electricity_plan_nighttime_charge_value);
                    nightTimeChargeTextViewS.setText(String.format("%.2f", ratePlan.getUsageFee().getUsageSeasons().get(0).getFees().get(0).getFee()));

                    TextView dayTimeGrade1TitleS = container.findViewById(R.id.electricity_plan_daytime_grade1_charge_title);
                    TextView dayTimeGrade1ChargeS = container.findViewById(R.id.electricity_plan_daytime_grade1_charge_value);
                    dayTimeGrade1TitleS.setText(String.format(getString(R.string.energy_charge_b_info_3), String.valueOf(ratePlan.getUsageFee().getUsageSeasons().get(1).getFees().get(0).getLower())));
                    dayTimeGrade1ChargeS.setText(String.format("%.2f", ratePlan.getUsageFee().getUsageSeasons().get(1).getFees().get(0).getFee()));

                    break;

                case Tohoku_SeasonTimeMeterLight:
                case Tohoku_TrendSummerSave:

                    // Uses three seasons: season 1 fee 0 for the peak-time charge, season 0 fee 0
                    // for night time, and season 2 for the three daytime tiers (fees 2, 1, 0).
                    // Season 2 therefore needs at least three fees.
                    titleTextView.setText(meterPlan.describeDefault(getContext()));
                    titleTextView.setVisibility(View.VISIBLE);

                    TextView basicFeeSubTitle3 = container.findViewById(R.id.electricity_plan_b_basic_charge_sub_title);
                    TextView basicFeeTextView3 = container.findViewById(R.id.electricity_plan_b_basic_fee);
                    basicFeeSubTitle3.setText(String.format(getString(R.string.basic_charge_b_info), ratePlan.getStartCapacity() + ratePlan.getSymbol()));
                    basicFeeTextView3.setText(String.format("%.2f", ratePlan.getCurrentStep().getUsedFee()));

                    TextView peakTimeChargeValue= container.findViewById(R.id.electricity_plan_peak_time_charge_value);
                    peakTimeChargeValue.setText(String.format("%.2f", ratePlan.getUsageFee().getUsageSeasons().get(1).getFees().get(0).getFee()));

                    TextView nightTimeChargeTextViewS2 = container.findViewById(R.id.electricity_plan_nighttime_charge_value);
                    nightTimeChargeTextViewS2.setText(String.format("%.2f", ratePlan.getUsageFee().getUsageSeasons().get(0).getFees().get(0).getFee()));

                    TextView dayTimeGrade1TitleS2 = container.findViewById(R.id.electricity_plan_daytime_grade1_charge_title);
                    TextView dayTimeGrade1ChargeS2 = container.findViewById(R.id.electricity_plan_daytime_grade1_charge_value);
                    dayTimeGrade1TitleS2.setText(String.format(getString(R.string.energy_charge_b_info_1), String.valueOf(ratePlan.getUsageFee().getUsageSeasons().get(2).getFees().get(2).getUpper())));
                    dayTimeGrade1ChargeS2.setText(String.format("%.2f", ratePlan.getUsageFee().getUsageSeasons().get(2).getFees().get(2).getFee()));

                    TextView daytimeGrade2Title2 = container.findViewById(R.id.electricity_plan_daytime_grade2_charge_title);
                    TextView daytimeGrade2Value2 = container.findViewById(R.id.electricity_plan_daytime_grade2_charge_value);
                    daytimeGrade2Title2.setText(String.format(getString(R.string.energy_charge_b_info_2), String.valueOf(ratePlan.getUsageFee().getUsageSeasons().get(2).getFees().get(1).getLower()), String.valueOf(ratePlan.getUsageFee().getUsageSeasons().get(2).getFees().get(1).getUpper())));
                    daytimeGrade2Value2.setText(String.format("%.2f", ratePlan.getUsageFee().getUsageSeasons().get(2).getFees().get(1).getFee()));

                    TextView daytimeGrade3Title2 = container.findViewById(R.id.electricity_plan_daytime_grade3_charge_title);
                    TextView daytimeGrade3Value2 = container.findViewById(R.id.electricity_plan_daytime_grade3_charge_value);
                    daytimeGrade3Title2.setText(String.format(getString(R.string.energy_charge_b_info_3), String.valueOf(ratePlan.getUsageFee().getUsageSeasons().get(2).getFees().get(0).getLower())));
                    daytimeGrade3Value2.setText(String.format("%.2f", ratePlan.getUsageFee().getUsageSeasons().get(2).getFees().get(0).getFee()));
                    break;


                case Tohoku_TrendFamily:
                    // Title hidden like the single-rate plans. Season 0 supplies two tiers: fee 1
                    // labelled with its upper bound and fee 0 with its lower bound. The
                    // middle-tier views are not set.
                    titleTextView.setText("");
                    titleTextView.setVisibility(View.GONE);
                    TextView basicFeeSubTitle4 = container.findViewById(R.id.electricity_plan_b_basic_charge_sub_title);
                    TextView basicFeeTextView4 = container.findViewById(R.id.electricity_plan_b_basic_fee);
                    basicFeeSubTitle4.setText(String.format(getString(R.string.basic_charge_b_info), ratePlan.getStartCapacity() + ratePlan.getSymbol()));
                    basicFeeTextView4.setText(String.format("%.2f", ratePlan.getCurrentStep().getUsedFee()));
                    TextView feeDetail1SubTitle2 = container.findViewById(R.id.electricity_plan_b_detail_fee_sub_title);
                    TextView feeDetail2 = container.findViewById(R.id.electricity_plan_b_detail_fee_value);
                    feeDetail1SubTitle2.setText(String.format(getString(R.string.energy_charge_b_info_1), String.valueOf(ratePlan.getUsageFee().getUsageSeasons().get(0).getFees().get(1).getUpper())));
                    feeDetail2.setText(String.format("%.2f", ratePlan.getUsageFee().getUsageSeasons().get(0).getFees().get(1).getFee()));
                    TextView between2TitleTrendFam = container.findViewById(R.id.electricity_plan_b_detail_tail_title);
                    TextView between2UnitValueTrendFam = container.findViewById(R.id.electricity_plan_b_detail_tail_value);
                    between2TitleTrendFam.setText(String.format(getString(R.string.energy_charge_b_info_3), String.valueOf(ratePlan.getUsageFee().getUsageSeasons().get(0).getFees().get(0).getLower())));
                    between2UnitValueTrendFam.setText(String.format("%.2f", ratePlan.getUsageFee().getUsageSeasons().get(0).getFees().get(0).getFee()));

                    break;

                case Tohoku_TrendSeasonTime:
                    // Indexes seasons 0, 1, 2, 5 and 8, so the plan needs at least nine usage
                    // seasons. Seasons 2, 5 and 8 supply the winter, summer and autumn/spring peak
                    // charges, season 1 the non-peak charge and season 0 the night charge, each
                    // from fee 0.
                    titleTextView.setText(meterPlan.describeDefault(getContext()));
                    titleTextView.setVisibility(View.VISIBLE);

                    TextView basicFeeSubTitle5 = container.findViewById(R.id.electricity_plan_b_basic_charge_sub_title);
                    TextView basicFeeTextView5 = container.findViewById(R.id.electricity_plan_b_basic_fee);
                    basicFeeSubTitle5.setText(String.format(getString(R.string.basic_charge_b_info), ratePlan.getStartCapacity() + ratePlan.getSymbol()));
                    basicFeeTextView5.setText(String.format("%.2f", ratePlan.getCurrentStep().getUsedFee()));

                    TextView seasonPeakitmeWinterValue = container.findViewById(R.id.electricity_plan_daytime_winter_peak_charge_value);
                    seasonPeakitmeWinterValue.setText(String.format("%.2f", ratePlan.getUsageFee().getUsageSeasons().get(2).getFees().get(0).getFee()));

                    TextView seasonPeakitmeSummerValue = container.findViewById(R.id.electricity_plan_daytime_summer_peak_charge_value);
                    seasonPeakitmeSummerValue.setText(String.format("%.2f", ratePlan.getUsageFee().getUsageSeasons().get(5).getFees().get(0).getFee()));

                    TextView seasonPeakitmeAutumnSpringValue = container.findViewById(R.id.electricity_plan_daytime_autumn_spring_peak_charge_value);
                    seasonPeakitmeAutumnSpringValue.setText(String.format("%.2f", ratePlan.getUsageFee().getUsageSeasons().get(8).getFees().get(0).getFee()));

                    TextView seasonNonPeakValue = container.findViewById(R.id.electricity_plan_daytime_non_peak_charge_value);
                    seasonNonPeakValue.setText(String.format("%.2f", ratePlan.getUsageFee().getUsageSeasons().get(1).getFees().get(0).getFee()));

                    TextView seasonNigthValue = container.findViewById(R.id.electricity_plan_nighttime_charge_value);
                    seasonNigthValue.setText(String.format("%.2f", ratePlan.getUsageFee().getUsageSeasons().get(0).getFees().get(0).getFee()));
                    break;

                case Tohoku_TrendNightHoliday:
                    // Three daytime tiers come from usage season 0, with fees 2, 1 and 0 mapped as
                    // in the B plans.
                    titleTextView.setText(meterPlan.describeDefault(getContext()));
                    titleTextView.setVisibility(View.VISIBLE);

                    TextView basicFeeSubTitle6 = container.findViewById(R.id.electricity_plan_b_basic_charge_sub_title);
                    TextView basicFeeTextView6 = container.findViewById(R.id.electricity_plan_b_basic_fee);
                    basicFeeSubTitle6.setText(String.format(getString(R.string.basic_charge_b_info), ratePlan.getStartCapacity() + ratePlan.getSymbol()));
                    basicFeeTextView6.setText(String.format("%.2f", ratePlan.getCurrentStep().getUsedFee()));

                    TextView nightTimeChargeHoliday = container.findViewById(R.id.electricity_plan_nighttime_charge_value);
                    // The night charge in this branch is read from getEffectiveSeasons() rather
                    // than getUsageSeasons(); it is the only branch that uses that list.
                    nightTimeChargeHoliday.setText(String.format("%.2f", ratePlan.getUsageFee().getEffectiveSeasons().get(0).getFees().get(0).getFee()));

                    TextView daytimeGrade12TitleHoliday = container.findViewById(R.id.electricity_plan_daytime_grade1_charge_title);
                    TextView daytimeGrade12ChargeHoliday = container.findViewById(R.id.electricity_plan_daytime_grade1_charge_value);
                    daytimeGrade12TitleHoliday.setText(String.format(getString(R.string.energy_charge_b_info_1), String.valueOf(ratePlan.getUsageFee().getUsageSeasons().get(0).getFees().get(2).getUpper())));
                    daytimeGrade12ChargeHoliday.setText(String.format("%.2f", ratePlan.getUsageFee().getUsageSeasons().get(0).getFees().get(2).getFee()));

                    TextView daytimeGrade2TitleHoliday = container.findViewById(R.id.electricity_plan_daytime_grade2_charge_title);
                    TextView daytimeGrade2ChargeHoliday = container.findViewById(R.id.electricity_plan_daytime_grade2_charge_value);
                    daytimeGrade2TitleHoliday.setText(String.format(getString(R.string.energy_charge_b_info_2), String.valueOf(ratePlan.getUsageFee().getUsageSeasons().get(0).getFees().get(1).getLower()), String.valueOf(ratePlan.getUsageFee().getUsageSeasons().get(0).getFees().get(1).getUpper())));
                    daytimeGrade2ChargeHoliday.setText(String.format("%.2f", ratePlan.getUsageFee().getUsageSeasons().get(0).getFees().get(1).getFee()));

                    TextView daytimeGrade3TitleHoliday = container.findViewById(R.id.electricity_plan_daytime_grade3_charge_title);
                    TextView daytimeGrade3ChargeHoliday = container.findViewById(R.id.electricity_plan_daytime_grade3_charge_value);
                    daytimeGrade3TitleHoliday.setText(String.format(getString(R.string.energy_charge_b_info_3), String.valueOf(ratePlan.getUsageFee().getUsageSeasons().get(0).getFees().get(0).getLower())));
                    daytimeGrade3ChargeHoliday.setText(String.format("%.2f", ratePlan.getUsageFee().getUsageSeasons().get(0).getFees().get(0).getFee()));

                    break;
            }
        }

        /**
         * Shows the plan's period description only for Company.Tohoku plans other than the four
         * listed below. Every other plan gets empty, hidden text, so a label left over from a
         * previously rendered plan never stays visible.
         */
        private void updateUnitLabel(TextView descTextView, RatePlan ratePlan) {
            MeterPlan meterPlan = ratePlan.getMeterPlan();
            if (meterPlan.getCompany() == Company.Tohoku) {
                switch (meterPlan) {
                    case Tohoku_MeterLightA:
                    case Tohoku_MeterLightB:
                    case Tohoku_TrendE_NetValue:
                    case Tohoku_TrendFamily:
                        // The text is cleared as well as hidden, so it is also empty if another
                        // path makes the view visible later.
                        descTextView.setText("");
                        descTextView.setVisibility(View.GONE);
                        break;
                    default:
                        // This branch sets the text and shows the label.
                        descTextView.setText(meterPlan.describePeriod(getContext()));
                        descTextView.setVisibility(View.VISIBLE);
                        break;
                }
            } else {
                descTextView.setText("");
                descTextView.setVisibility(View.GONE);
            }
        }

    }



}
