/*
 * Shows one meter's sale-energy alert rule and sends the user's changes to a view model that holds
 * the rule at the cloud. Views are bound, the view model is obtained, and listeners and observers
 * are attached before the cloud refresh starts, so its first answer reaches the observers. Every
 * rule update, whether from the settings stream or after a change result, goes through showRule.
 * showRule raises the binding flag while it writes the switch, so the switch listener does not
 * send the written state back as a user change.
 */
package com.quavofen.ecogenie.ui.dashboard.consumption.reverse;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import app.ui.base.AccessoryFragment;
import com.quavofen.ecogenie.cloudapi.data.ThresholdRule;
import com.quavofen.ecogenie.ui.dashboard.saleenergy.viewmodel.SaleEnergyAlertResult;
import com.quavofen.ecogenie.ui.dashboard.saleenergy.viewmodel.SaleEnergyRuleViewModel;
import com.quavofen.ecogenie.ui.dashboard.saleenergy.viewmodel.SaleEnergyViewModelFactory;
import com.quavofen.nextenergy.R;
import com.mirilin.lib.accessory.device.NDAccessory;

/**
 * Sale-energy alert of one meter: on/off, the number of days averaged, or a fixed threshold. The
 * rule lives at the cloud (SaleEnergyRuleViewModel); this page shows it and sends changes.
 */
public class SaleEnergyAlertFragment extends AccessoryFragment<NDAccessory> {

    /**
     * Scoped to this fragment through ViewModelProvider(this), so it outlives the view and
     * configuration changes while the fragment lives.
     */
    private SaleEnergyRuleViewModel viewModel;
    private Switch alertSwitch;
    private TextView daysText;
    private EditText thresholdInput;
    private ProgressBar progress;
    /**
     * True only while showRule writes the controls; the switch listener ignores changes made
     * during that time.
     */
    private boolean binding;

    @Override
    protected void bindViews(View view) {
        alertSwitch = view.findViewById(R.id.fragment_sale_energy_alert_switch);
        daysText = view.findViewById(R.id.fragment_sale_energy_alert_days_tv);
        thresholdInput = view.findViewById(R.id.fragment_sale_energy_alert_threshold_et);
        progress = view.findViewById(R.id.fragment_sale_energy_alert_progress);

        viewModel = new ViewModelProvider(this, new SaleEnergyViewModelFactory(getContext(), getArguments()))
                .get(SaleEnergyRuleViewModel.class);

        alertSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A programmatic setChecked from showRule also fires this listener; without the
                // guard, each redraw would send an enable or disable request.
                if (binding) {
                    return;
                }
                if (isChecked) {
                    viewModel.enableAlert(getContext());
                } else {
                    viewModel.disableAlert(getContext());
                }
            }
        });
        daysText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Single-choice list of the view model's day options, pre-checked at its selected
                // index. The tapped index goes to selectAvgDay and the dialog closes at once, with
                // no confirm button.
                new AlertDialog.Builder(getContext())
                        .setSingleChoiceItems(viewModel.getDayOptions(getContext()), viewModel.getSelectedIndex(),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        viewModel.selectAvgDay(getContext(), which);
                                        dialog.dismiss();
                                    }
                                })
                        .show();
            }
        });
        view.findViewById(R.id.fragment_sale_energy_alert_threshold_save_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    viewModel.enableThreshold(getContext(), Integer.parseInt(thresholdInput.getText().toString()));
                } catch (IllegalArgumentException e) {
                    // Covers an empty or non-numeric entry as well as zero and negative values.
                    thresholdInput.setError(getString(R.string.str_sale_energy_alert_threshold_invalid));
                }
            }
        });

        // The observers are tied to the view's lifecycle, so they stop when the view is destroyed
        // even if the fragment stays.
        viewModel.settingsLive.observe(getViewLifecycleOwner(), new Observer<ThresholdRule>() {
            @Override
            public void onChanged(ThresholdRule rule) {
                showRule(rule);
            }
        });
        viewModel.loadingLive.observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean loading) {
                // A null loading value counts as not loading.
                progress.setVisibility(Boolean.TRUE.equals(loading) ? View.VISIBLE : View.GONE);
            }
        });
        viewModel.eventLive.observe(getViewLifecycleOwner(), new Observer<SaleEnergyAlertResult>() {
            @Override
            public void onChanged(SaleEnergyAlertResult result) {
                // The progress bar is also hidden here, so a result ends the spinner even if no
                // loading update follows.
                progress.setVisibility(View.GONE);
                showResult(result);
                // Redraws from the rule the view model now holds, so controls the user changed
                // return to the stored rule when the change did not apply.
                showRule(viewModel.getSettings());
            }
        });
        // Runs only after all three observers are registered.
        viewModel.refreshSettingsFromCloud(getContext());
    }

    private void showRule(ThresholdRule rule) {
        binding = true;
        // The switch is on when the rule is a days-average one or has a positive threshold. For
        // example, a DAYS_AVG rule with threshold 0 turns the switch on, shows the days label and
        // clears the input; a null rule turns the switch off and clears both fields.
        boolean daysAvg = rule != null && ThresholdRule.PeriodType.DAYS_AVG.toString().equals(rule.dataCategory);
        boolean threshold = rule != null && rule.threshold > 0;
        alertSwitch.setChecked(daysAvg || threshold);
        daysText.setText(daysAvg ? viewModel.getDaysLabel(getContext()) : "");
        thresholdInput.setText(threshold ? String.valueOf(rule.threshold) : "");
        binding = false;
    }

    private void showResult(SaleEnergyAlertResult result) {
        int message;
        switch (result) {
            case UPDATE_SUCCESS:
                message = R.string.str_sale_energy_alert_update_success;
                break;
            case FEATURE_NOT_SUPPORT:
                message = R.string.str_sale_energy_alert_not_supported;
                break;
            case DEVICE_LOST_CONNECTION:
                message = R.string.str_sale_energy_alert_lost_connection;
                break;
            // UPDATE_FAIL and any other result show the generic failure message.
            default:
                message = R.string.str_sale_energy_alert_update_fail;
                break;
        }
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onValue(NDAccessory newAccessory) {
    }

    @Override
    protected String getLogTag() {
        return "SaleEnergyAlert";
    }

    @Override
    public int getTitleResId() {
        return R.string.str_sale_energy_alert_title;
    }

    @Override
    public String getServiceName() {
        return "SaleEnergyAlertFragment";
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_sale_energy_alert;
    }
}
