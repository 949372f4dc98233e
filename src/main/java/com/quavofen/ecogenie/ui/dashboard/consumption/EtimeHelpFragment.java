/*
 * Shows a help table for one period-based meter plan, with one entry per tariff period giving a
 * coloured label, the period's time slots and its first level rate. onViewInflated gets the plan's
 * PeriodPlan from PlanCalculatorFactory, turns each slot's start time and length in hours into a
 * time range, and passes each period to addHelpLevelRow. That method inflates the row layout into
 * the table and finds the new labels by counting back from the last child.
 */
package com.quavofen.ecogenie.ui.dashboard.consumption;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.electricity.plan.MeterPlan;
import app.ui.base.BaseFragment;
import app.util.DimensionUtils;

import com.quavofen.ecogenie.widget.ViewStyler;
import com.quavofen.nextenergy.R;

import electricity.plan.PeriodPlan;
import electricity.plan.PlanCalculatorFactory;
import app.energy.service.plan.model.UsagePeriod;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class EtimeHelpFragment extends BaseFragment {

    /**
     * These colours are indexed by period number together with levelDescription, so the plan must
     * have no more than three periods, or the loop throws ArrayIndexOutOfBoundsException.
     */
    int[] levelColors = new int[]{
            R.color.chart_bar_peak_color1,
            R.color.chart_bar_peak_color2,
            R.color.chart_bar_peak_color5
    };
    TableLayout helpTable;


    @Override
    public String getServiceName() {
        return null;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_dashboard_consumption_etime_help;
    }

    @Override
    protected void onViewInflated(View view) {
        helpTable = view.findViewById(R.id.fragment_dashboard_consumption_etime_help_level_table);

        String[] levelDescription = new String[]{
                getString(R.string.str_energy_charge_plan_etime3plus_info_1),
                getString(R.string.str_energy_charge_plan_etime3plus_info_2),
                getString(R.string.str_energy_charge_plan_etime3plus_info_3)
        };
        PeriodPlan periods = (PeriodPlan) PlanCalculatorFactory.createCalculator(getContext(), MeterPlan.Hokkaido_Etime3Plus.getCode());
        // One calendar is reused for every slot, and only the hour and minute are set. The date
        // stays wherever an earlier add left it.
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat formatter = new SimpleDateFormat(getString(R.string.str_pattern_etime_helper_format));
        for (int i = 0; i < periods.getPeriodCount(); i++) {
            StringBuilder periodDescription = new StringBuilder();
            UsagePeriod p = periods.getPeriod(i);
            for (int j = 0; j < p.getSlots().size(); j++) {
                calendar.set(Calendar.HOUR_OF_DAY, p.getSlots().get(j).getStartHour());
                calendar.set(Calendar.MINUTE, p.getSlots().get(j).getStartMinute());
                periodDescription.append(formatter.format(calendar.getTime()));

                // The end time is the start time plus the slot's length in hours, and it rolls
                // past midnight. For example, a start of 22:00 with 10 hours ends at 08:00.
                calendar.add(Calendar.HOUR_OF_DAY, p.getSlots().get(j).getHours());
                periodDescription.append(" ~ " + formatter.format(calendar.getTime()));

                // Slots are separated by line breaks, with none after the last slot.
                if (j < p.getSlots().size()-1) {
                    periodDescription.append("\n");
                }
            }
            // Only the first level rate of each period is shown.
            addHelpLevelRow(levelDescription[i], levelColors[i], periodDescription.toString(),
                    String.format("", p.getLevelRates().get(0).getRate()));
        }
    }

    @Override
    public int getTitleResId() {
        return R.string.str_power_contract_plan_etime3plus;
    }

    private void addHelpLevelRow(String title, int levelColorId, String timePeriodDescription, String cost) {
        // Inflating into helpTable appends the item layout's rows to the table.
        LayoutInflater.from(getContext()).inflate(R.layout.view_component_etime_help_level_item, helpTable);
        // The title row is taken as the third child from the end and the period and cost row as
        // the second from the end. For example, in a table that had no children before this call
        // and gains three rows, these are rows 0 and 1.
        int previousRowIdx = helpTable.getChildCount() - 3;
        TextView titleLabel = (TextView) ((TableRow) helpTable.getChildAt(previousRowIdx)).getChildAt(0);
        TextView timePeriodLabel = (TextView) ((TableRow) helpTable.getChildAt(previousRowIdx + 1)).getChildAt(0);
        TextView costLabel = (TextView) ((TableRow) helpTable.getChildAt(previousRowIdx + 1)).getChildAt(1);

        titleLabel.setText(title);
        ViewStyler styler = new ViewStyler();
        // The label gets a 10dp square icon in the level colour, resolved from its colour
        // resource.
        styler.setIconDrawable(titleLabel, ContextCompat.getColor(getContext(),levelColorId), 0, 0,
                DimensionUtils.dpToPx(10), DimensionUtils.dpToPx(10));
        timePeriodLabel.setText(timePeriodDescription);
        costLabel.setText(cost);
    }
}
