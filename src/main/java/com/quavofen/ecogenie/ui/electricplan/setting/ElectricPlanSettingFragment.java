/*
 * Lets the user view and change an accessory's electricity contract, acting as the view half of a
 * presenter pair. Spinner clicks in bindViews forward to the ElectricPlanPresenterImpl. Its
 * answers arrive through the ElectricPlanView callbacks, which open choice dialogs whose OK
 * buttons send the picked index back through select calls. Two modes share the screen: preset
 * plans picked from spinners, and a manual plan typed as a basic fee and a charge, switched by
 * setCustomMode and read by submitPlan. The presenter is built in onCreate, asked for the current
 * plan once the activity exists, re-initialized on each resume and stopped on pause. The
 * progressDialog field is shared by the firmware-check, cancellable-loading and save-result paths.
 */
package com.quavofen.ecogenie.ui.electricplan.setting;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.electricity.plan.Company;
import app.ui.base.AccessoryFragment;
import app.util.DialogHelper;
import app.util.KeyboardUtils;
import app.log.AppLog;
import com.quavofen.ecogenie.ui.electricplan.presenter.ElectricPlanPresenter;
import com.quavofen.ecogenie.ui.electricplan.presenter.ElectricPlanPresenterImpl;
import com.quavofen.ecogenie.ui.electricplan.presenter.ElectricPlanView;
import com.quavofen.ecogenie.widget.InfoDialog;
import com.quavofen.ecogenie.widget.SpinnerEditText;
import com.quavofen.ecogenie.widget.edittext.RegexEditText;
import com.quavofen.ecogenie.widget.edittext.rule.FormatRule;
import com.quavofen.nextenergy.R;
import com.mirilin.lib.accessory.device.NDAccessory;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.Map;

public class ElectricPlanSettingFragment<K extends NDAccessory> extends AccessoryFragment<K> implements ElectricPlanView<K>,
        RegexEditText.OnRegexEditorActionListener{

    /**
     * Built in onCreate, and only when the fragment was given arguments; the lifecycle, click and
     * dialog handlers below all call through it.
     */
    private ElectricPlanPresenterImpl presenter;
    private TextView currentPlanText;
    private TextView sendText;
    private SpinnerEditText companySpinner;
    private SpinnerEditText projectSpinner;
    private SpinnerEditText usageSpinner;
    private SpinnerEditText billingSpinner;
    private SpinnerEditText contractTypeSpinner;
    private RegexEditText basicFeeEdit;
    private RegexEditText chargeEdit;
    private AlertDialog progressDialog;
    private ProgressBar loadingBar;

    /**
     * Pending selections of the open choice dialogs: each starts at the index the presenter passed
     * in, follows the radio buttons or picker while the dialog is up, and reaches the presenter
     * only when OK is pressed.
     */
    private int companyIndex;
    private int projectIndex;
    private int usageIndex;
    private int countingWayIndex;
    /**
     * Set by setCustomMode; decides whether submitPlan sends the typed fees or only the accessory
     * for the preset plan.
     */
    private boolean manualMode = false;
    /**
     * True from the moment the project dialog opens until submitPlan or the plan info popup clears
     * it; only while it holds can showPlanName raise that popup.
     */
    private boolean projectChanged = false;


    @Override
    public int getTitleResId() {
        return R.string.contract_settings;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_electric_plan_setting;
    }

    @Override
    public String getServiceName() {
        return "ElectricPlanFragment";
    }

    @Override
    protected String getLogTag() {
        return "ElectricPlan";
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppLog.debug("ElectricPlanFragment::onActivityCreated()");

        // Asks once for the plan already stored for this accessory; skipped when no accessory info
        // is attached yet.
        if (accessoryInfo != null) {
            presenter.requestCurrentPlan(accessoryInfo);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            presenter = new ElectricPlanPresenterImpl<>(getActivity(), this);
        }
    }

    @Override
    public void onPause() {
        // The presenter is stopped before the base pause runs, and onResume initializes it again,
        // so each visible period starts with a fresh init.
        presenter.stop();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-initializes on every resume, then offers the billing day notice, which still shows as
        // long as it has not been confirmed.
        if (accessoryInfo != null) {
            presenter.init(accessoryInfo);
        }
        showBillingDayDialog();
    }

    public void showBillingDayDialog() {
        if (getActivity() == null) return;
        // The flag defaults to true, so the notice reappears on each resume until the user presses
        // confirm.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs.getBoolean("billing_day_dialog", true)) {
            // Title and body both come from string resources; only the confirm listener below
            // clears the flag.
            InfoDialog infoDialog = DialogHelper.createMessageDialog(getActivity(), getString(R.string.str_setting_sm_plan_issue_date_popup_title),
                    getString(R.string.str_setting_sm_plan_issue_date_popup_discription));
            infoDialog.setCanceledOnTouchOutside(false);
            infoDialog.setListener(new InfoDialog.ConfirmListener() {
                @SuppressLint("ApplySharedPref")
                @Override
                public void onConfirm(InfoDialog dialog) {
                    dialog.dismiss();
                    // Re-checks the activity because the fragment may have detached while the
                    // dialog was open; commit writes the flag before returning, unlike apply.
                    if (getActivity() != null) {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        // The billing day notice is shown only once
                        prefs.edit().putBoolean("billing_day_dialog", false).commit();
                    }
                }
            });
            infoDialog.show();
        }
    }

    @Override
    public void setCustomMode(boolean customMode) {
        manualMode = customMode;
        // Only the three plan spinners and the two fee fields swap; the company and billing
        // spinners stay visible in both modes.
        if(customMode){
            projectSpinner.setVisibility(View.GONE);
            usageSpinner.setVisibility(View.GONE);
            contractTypeSpinner.setVisibility(View.GONE);
            basicFeeEdit.setVisibility(View.VISIBLE);
            chargeEdit.setVisibility(View.VISIBLE);
        }else{
            projectSpinner.setVisibility(View.VISIBLE);
            usageSpinner.setVisibility(View.VISIBLE);
            contractTypeSpinner.setVisibility(View.VISIBLE);
            basicFeeEdit.setVisibility(View.GONE);
            chargeEdit.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onValue(K accessory) {
        // Runs when new accessory data arrives and re-initializes the presenter with it, but only
        // while attached to an activity.
        if (getActivity() != null && accessoryInfo != null) {
            presenter.init(accessoryInfo);
        }
    }

    @Override
    public void onValue(ElectricPlanPresenter<K> value) {
        // The presenter is made in onCreate; nothing hands one in.
    }

    @Override
    public void showPlanDetails(int companyId, Map<String, String> details) {
        StringBuilder formatInfo = new StringBuilder();
        NumberFormat numberFormat = NumberFormat.getInstance();
        // The MiriLin id marks a manual plan. The summary reads label, basic fee, charge, joined
        // by full-width commas, and details must hold "basic_fee" and "level_fee".
        if(Company.MiriLin.getId() == companyId){
            numberFormat.setMaximumFractionDigits(2);
            // Fee values are printed from the map text as given, not passed through numberFormat.
            formatInfo.append(String.format(Locale.getDefault(), "%1$s，%2$s%3$s，%4$s%5$s",
                    getString(R.string.str_setting_electric_manual_elec_plan),
                    getString(R.string.basic_fee), details.get("basic_fee"),
                    getString(R.string.str_electric_plan_setting_charge), details.get("level_fee")));
        }else {
            // Each part needs the one before it: without "company" nothing is shown, "plan" is
            // read only after company, and "level" only after plan. For example company "A", plan
            // "B" and no level gives "A", a full-width comma, the project label and "B".
            if (details.containsKey("company")) {
                formatInfo.append(details.get("company"));
                if(details.containsKey("plan")){
                    formatInfo.append("，").append(getString(R.string.str_setting_electric_plan_project)).append(Character.toChars(32)).append(details.get("plan"));
                    if(details.containsKey("level")){
                        formatInfo.append("，").append(getString(R.string.str_setting_electric_plan_usage)).append(Character.toChars(32)).append(details.get("level"));
                    }
                }
            }
        }
        // A non-manual company with none of the keys clears the label to an empty string.
        currentPlanText.setText(formatInfo.toString());
    }

    @Override
    protected void bindViews(View view) {
        // All views come from the layout named by getLayoutResId; the callbacks below assume these
        // fields were set here.
        currentPlanText = view.findViewById(R.id.electric_plan_setting_current_tv);
        companySpinner = view.findViewById(R.id.electric_plan_setting_spinner_company);
        projectSpinner = view.findViewById(R.id.electric_plan_setting_spinner_project);
        usageSpinner = view.findViewById(R.id.electric_plan_setting_spinner_usage);
        billingSpinner = view.findViewById(R.id.electric_plan_setting_spinner_billing);
        contractTypeSpinner = view.findViewById(R.id.electric_plan_setting_spinner_contract_type);

        // Clicks only forward to the presenter; no dialog is opened here.
        companySpinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.showCompanies();
            }
        });
        // Unlike the other spinners, the project spinner calls checkFirmwareAndSelect rather than
        // a plain show call.
        projectSpinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.checkFirmwareAndSelect();
            }
        });
        usageSpinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.showUsageContract();
            }
        });
        billingSpinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.showBillingDay();
            }
        });
        // The names cross over: the contract type spinner calls showUsageLevels, while the usage
        // spinner above calls showUsageContract.
        contractTypeSpinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.showUsageLevels();
            }
        });
        basicFeeEdit = view.findViewById(R.id.electric_plan_setting_edittext_basic_fee);
        chargeEdit = view.findViewById(R.id.electric_plan_setting_edittext_charge);
        // Both fields report keyboard actions to onEditorAction2, which chains focus from basic
        // fee to charge.
        basicFeeEdit.setOnRegexEditorActionListener(this);
        chargeEdit.setOnRegexEditorActionListener(this);
        // Each fee must be non-empty and a number of up to 5 digits with up to 2 decimals; commas are ignored
        FormatRule[] basicFeeRules = new FormatRule[2];
        FormatRule basicFeeEmptyRule = new FormatRule();
        // Matches only when the first character is not whitespace, so empty input and input
        // starting with a space both fail.
        basicFeeEmptyRule.setPattern("^\\S[\\w\\d\\s\\S]{0,}$", getResources().getString(R.string.str_general_msg_cannot_be_empty));
        basicFeeRules[0] = basicFeeEmptyRule;
        // Drops commas before matching, so grouped text written by showManualPlan, such as
        // "12,345.6", is checked as "12345.6".
        FormatRule basicFeeNumberRule = new FormatRule() {
            @Override
            public boolean isValid(CharSequence content) {
                String input = content.toString().replace(",", "");
                return super.isValid(input);
            }
        };
        basicFeeNumberRule.setPattern("^([0-9]{1,5}+(\\.[0-9]{0,2}))|([0-9]{1,5})$", getString(R.string.str_settings_energy_manual_error));
        basicFeeRules[1] = basicFeeNumberRule;
        basicFeeEdit.setFormatRules(basicFeeRules);
        // The charge field gets the same two rules, built as separate objects rather than sharing
        // the basic fee array.
        FormatRule[] chargeRules = new FormatRule[2];
        FormatRule chargeEmptyRule = new FormatRule();
        chargeEmptyRule.setPattern("^\\S[\\w\\d\\s\\S]{0,}$", getResources().getString(R.string.str_general_msg_cannot_be_empty));
        chargeRules[0] = chargeEmptyRule;
        FormatRule chargeNumberRule = new FormatRule() {
            @Override
            public boolean isValid(CharSequence content) {
                String input = content.toString().replace(",", "");
                return super.isValid(input);
            }
        };
        chargeNumberRule.setPattern("^([0-9]{1,5}+(\\.[0-9]{0,2}))|([0-9]{1,5})$", getString(R.string.str_settings_energy_manual_error));
        chargeRules[1] = chargeNumberRule;
        chargeEdit.setFormatRules(chargeRules);
        sendText = view.findViewById(R.id.electric_plan_setting_send_tv);
        sendText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This label is the only submit path shown, and submitPlan covers both modes.
                submitPlan();
            }
        });
        loadingBar = view.findViewById(R.id.electric_plan_setting_loading_pb);
    }

    @Override
    public boolean onEditorAction2(RegexEditText v, int actionId, KeyEvent event) {
        // Basic fee hands focus to the charge field and returns true; charge drops focus and hides
        // the keyboard, returning false, as any other field does.
        if(R.id.electric_plan_setting_edittext_basic_fee == v.getId()) {
            chargeEdit.requestInputFocus(getActivity(), false);
            return true;
        }else if(R.id.electric_plan_setting_edittext_charge == v.getId()) {
            chargeEdit.clearFocus();
            KeyboardUtils.hideKeyboard(getActivity());
            return false;
        }
        return false;
    }

    private void submitPlan() {
        // Cleared so that a later showPlanName no longer raises the plan info popup for an earlier
        // project pick.
        projectChanged = false;
        if(manualMode) {
            // Nothing is sent unless both fields pass their rules; basic fee is checked first and
            // stops the submit on failure.
            if (!basicFeeEdit.isValid()) {
                return;
            }
            if (!chargeEdit.isValid()) {
                return;
            }
            String basicFeeString = basicFeeEdit.getInputString();
            String chargeString = chargeEdit.getInputString();
            try {
                // Commas are stripped again before parsing, so "1,234.5" becomes 1234.5, then
                // narrowed to float for the presenter. A parse failure is only printed and nothing
                // is sent.
                double basicFee = Double.parseDouble(basicFeeString.replace(",", ""));
                double charge = Double.parseDouble(chargeString.replace(",", ""));
                presenter.updateManualPlan(accessoryInfo, (float) basicFee, (float) charge);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }else{
            // Preset mode passes only the accessory; the spinner choices already reached the
            // presenter through its select calls.
            presenter.submitCurrentPlan(accessoryInfo);
        }
    }

    @Override
    public void showManualPlan(double basicFee, double charge) {
        // Shows at most two decimals with comma grouping and a dot decimal mark. For example,
        // 1234.567 shows as "1,234.57", and validation strips the commas again.
        NumberFormat nf = NumberFormat.getInstance(Locale.US);
        nf.setMaximumFractionDigits(2);
        basicFeeEdit.setInputString(nf.format(basicFee));
        chargeEdit.setInputString(nf.format(charge));
    }

    @Override
    public void showLevel(String levelString) {
        // A null level hides the usage spinner entirely instead of showing an empty label.
        if (levelString == null) {
            usageSpinner.setVisibility(View.GONE);
        } else {
            usageSpinner.setDisplayText(levelString);
            usageSpinner.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showPlanName(String planName) {
        projectSpinner.setDisplayText(planName);
        // Short-circuit order matters: planName is compared only when attached and projectChanged,
        // against four plan names taken from string resources.
        if (getActivity() != null && projectChanged && (planName.equals(getString(R.string.str_power_contract_planM_B))
                || planName.equals(getString(R.string.str_power_contract_planM_C))
                || planName.equals(getString(R.string.str_power_contract_planL_B))
                || planName.equals(getString(R.string.str_power_contract_planL_C)))) {
            // Posted so the popup opens after the current message finishes; clearing
            // projectChanged inside keeps it to one popup per project pick.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    Dialog dialog = new PlanInfoDialog(getActivity(), getString(R.string.str_power_contract_planM_L_popup_title),
                            getString(R.string.str_power_contract_planM_L_popup_subtitle));
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                    projectChanged = false;
                }
            });
        }
    }

    @Override
    public void showUsageName(String usageName) {
        // A null or empty name hides the contract type spinner.
        if (!TextUtils.isEmpty(usageName)) {
            contractTypeSpinner.setDisplayText(usageName);
            contractTypeSpinner.setVisibility(View.VISIBLE);
        } else {
            contractTypeSpinner.setVisibility(View.GONE);
        }
    }

    @Override
    public void showCompanyName(String companyName) {
        companySpinner.setDisplayText(companyName);
    }

    @Override
    public void showProjectChoices(CharSequence[] choices, int choiceIndex) {
        // Set as soon as the dialog opens, so it stays true even if the user cancels.
        projectChanged = true;
        projectIndex = choiceIndex;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.str_setting_electric_plan_project);
        // Radio taps only update projectIndex; the presenter hears the choice on OK, and cancel
        // drops it. OK without a tap re-sends choiceIndex.
        builder.setSingleChoiceItems(choices, choiceIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                projectIndex = which;
            }
        });
        builder.setPositiveButton(R.string.str_general_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                presenter.selectProject(projectIndex);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.str_general_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void showCompanyChoices(CharSequence[] choices, int choiceIndex) {
        // Same pending-index pattern as the project dialog, but it leaves projectChanged
        // untouched.
        companyIndex = choiceIndex;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.provider);
        builder.setSingleChoiceItems(choices, choiceIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                companyIndex = which;
            }
        });
        builder.setPositiveButton(R.string.str_general_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                presenter.selectCompany(companyIndex);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.str_general_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    @Override
    public void showUsageLevelChoices(String[] usageLevels, int selectedIndex) {
        // Same pattern again, storing into countingWayIndex and reporting through selectLevel.
        countingWayIndex = selectedIndex;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.str_power_contract_counting_way);
        builder.setSingleChoiceItems(usageLevels, selectedIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                countingWayIndex = which;
            }
        });
        builder.setPositiveButton(R.string.str_general_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                presenter.selectLevel(countingWayIndex);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.str_general_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    @Override
    public void showUsageContractChoices(String[] choices, int selectedIndex) {
        usageIndex = selectedIndex;
        AlertDialog.Builder usageBuilder = new AlertDialog.Builder(getActivity());
        usageBuilder.setTitle(R.string.str_setting_electric_plan_usage);
        final NumberPicker np = new NumberPicker(getActivity());
        np.setMinValue(0);
        // choices must be non-empty: the picker spans 0 to length minus 1, and Android's
        // NumberPicker rejects a negative maximum.
        np.setMaxValue(choices.length - 1);
        np.setDisplayedValues(choices);
        np.setValue(selectedIndex);
        // usageIndex follows scrolling, so OK reports the last entry scrolled to, or selectedIndex
        // if the picker never moved.
        np.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                usageIndex = newVal;
            }
        });
        // Blocking descendant focus keeps the picker's text field from taking focus and opening
        // the keyboard, so values are only scrolled.
        np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        usageBuilder.setView(np);
        usageBuilder.setPositiveButton(R.string.str_general_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                presenter.selectUsageLevel(usageIndex);
                dialog.dismiss();
            }
        });
        usageBuilder.setNegativeButton(getString(R.string.str_general_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        usageBuilder.create().show();
    }

    @Override
    public void setFirmwareChecking(boolean isChecking) {
        if (isChecking) {
            try {
                // Each show creates a new dialog in progressDialog; hiding dismisses whatever that
                // field holds, so this method and showCancellableLoading close each other's
                // dialogs. If creation throws, the error is printed and no dialog appears.
                progressDialog = DialogHelper.createProgressDialog(getContext(), R.string.str_general_processing_wait, 0, null);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
            } catch (DialogHelper.DialogException e) {
                e.printStackTrace();
            }
        } else {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    @Override
    public void showLoading(boolean isLoading, int pageNumber) {
        // Hides the inline bar whatever the arguments are; resetPlanView is what makes it visible
        // again.
        loadingBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void showCancellableLoading(boolean isLoading, DialogInterface.OnCancelListener cancelListener) {
        if (isLoading) {
            try {
                progressDialog = DialogHelper.createProgressDialog(getContext(), R.string.str_general_processing_wait, 0, null);
                progressDialog.setCanceledOnTouchOutside(false);
                // Same as setFirmwareChecking, except that cancelling the dialog is reported to
                // cancelListener.
                progressDialog.setOnCancelListener(cancelListener);
                progressDialog.show();
            } catch (DialogHelper.DialogException e) {
                e.printStackTrace();
            }
        } else {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    @Override
    public void resetPlanView() {
        // The only shown place that makes the inline loading bar visible.
        loadingBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPlanSaved() {
        // Closes any progress dialog before the success dialog is shown.
        setFirmwareChecking(false);
        try {
            DialogHelper.createDialogFromResIds(getContext(), R.string.str_setting_electric_plan_change_success, 0, null).show();
        } catch (DialogHelper.DialogException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showSubmitError(int errorCode, String errMsg) {
        // Shows a fixed failure text; errorCode and errMsg are not displayed.
        setFirmwareChecking(false);
        try {
            DialogHelper.createDialogFromResIds(getContext(), R.string.str_setting_electric_plan_change_fail, 0, null).show();
        } catch (DialogHelper.DialogException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setBillingDay(int day) {
        // Appends the day suffix string to the number, so 15 shows as "15" followed by that
        // string.
        billingSpinner.setDisplayText(day + getString(R.string.str_general_day));
    }

    @Override
    public void setBillingDayRange(final int currentDay) {
        if (getActivity() == null) return;
        // Create an AlertDialog.Builder object

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        final NumberPicker picker = new NumberPicker(getActivity());
        builder.setView(picker);
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // The range is fixed at 1 to 28 whatever currentDay is; wrapping lets scrolling past 28
        // come back to 1.
        picker.setMaxValue(28);
        picker.setMinValue(1);
        picker.setValue(currentDay);
        picker.setWrapSelectorWheel(true);

        // Add some buttons to the dialog
        builder.setPositiveButton(R.string.str_general_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The picker value is read only on OK; cancel leaves the billing day unchanged.
                int value = picker.getValue();
                presenter.setBillingDay(value);
            }
        });

        builder.setNegativeButton(R.string.str_general_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        builder.create().show();
    }

    /**
     * InfoDialog variant that also reveals the plan detail panel after the base dialog has built
     * its content.
     */
    private static class PlanInfoDialog extends InfoDialog {
        public PlanInfoDialog(Context context, String title, String content) {
            super(context, title, content);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // After the first inflate the stub is replaced by the panel, so the panel is looked up
            // first and the stub is inflated only when the panel is missing.
            ViewStub stub = findViewById(R.id.ele_plan_info_detail_panel_viewstub);
            View inflated = findViewById(R.id.ele_plan_info_detail_panel);
            if (inflated == null) inflated = stub.inflate();
            inflated.setVisibility(View.VISIBLE);
        }
    }
}
