/*
 * Drives a three-step first-setup guide: signing in, having a gateway associated with the account,
 * and having at least one accessory on a gateway. Each resume runs refreshSteps, which checks
 * sign-in, reconnects and fetches the account's gateways, and subscribes to their accessory
 * changes. The accessory callbacks then complete step 3. The three done flags are only ever set to
 * true here, and updateWizardProgress turns them into logo and button changes on the host
 * activity. launchNextStep starts the flow of the first unchecked step, and onPause drops the
 * accessory subscriptions.
 */
package app.setup.wizard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.account.session.UserAccountManager;
import app.analytics.AnalyticsTracker;
import app.gateway.manager.GatewayManager;

import com.quavofen.ecogenie.ui.accessorysetup.AccessorySetupLauncher;
import com.quavofen.ecogenie.ui.accessorysetup.smartmeter.SmartMeterSetupFlowActivity;
import com.quavofen.ecogenie.ui.cubesetup.CubeSetupFlowActivity;
import com.quavofen.ecogenie.ui.singup.SignupFlowActivity;
import com.quavofen.ecogenie.ui.wizard.activity.FirstSetupWizardActivity;
import com.quavofen.ecogenie.ui.wizard.widget.GuideWizardItem;
import com.quavofen.nextenergy.R;
import com.mirilin.lib.accessory.device.NDAccessory;
import com.mirilin.lib.gateway.NDGateway;

import java.util.List;

public class SmartMeterWizardFragment extends BaseWizardFragment implements NDGateway.IAccessoriesChangeListener {

    private UserAccountManager accountManager;

    private GuideWizardItem step1Item, step2Item, step3Item;

    /**
     * These flags drive updateWizardProgress, while launchNextStep looks at the items' checked
     * state instead.
     */
    private boolean hasStep1Done = false, hasStep2Done = false, hasStep3Done = false;
    /**
     * Position in the accessory_items array chosen in the step 3 dialog; reset to 0 each time the
     * dialog opens.
     */
    private int selectedAccessoryIndex = 0;
    /**
     * Gateways subscribed to in the latest refreshSteps; onPause unsubscribes exactly these.
     */
    private List<NDGateway> gatewayList;

    private void refreshSteps() {
        // Step 1 is only ever marked, never unmarked: once set, the flag stays true for the
        // fragment's life.
        if (accountManager.isSignedIn()) {
            hasStep1Done = true;
            step1Item.updateChecked(hasStep1Done, R.string.str_wizard_step1_done);
            step1Item.setHighLight(false);
        } else {
            step1Item.setHighLight(true);
        }

        // Gateways are looked up only after sign-in, since the reconnect uses the signed-in user's
        // id.
        if (hasStep1Done) {
            GatewayManager.getInstance(getContext()).reconnectGateway(accountManager.getUserId());
            gatewayList = GatewayManager.getInstance(getContext()).getAssociatedNDGatewayList();
            // Subscribing each gateway is what later completes step 3 through onInitAccessoryList
            // and onAccessoryPaired.
            for (NDGateway gateway : gatewayList) {
                gateway.addAccessoriesChangeListener(this);
            }
            // Any associated gateway completes step 2. With none, step 2 is highlighted and
            // progress is refreshed from the flags so far.
            if (gatewayList.size() > 0) {
                hasStep2Done = true;
                step2Item.updateChecked(hasStep2Done, R.string.str_wizard_step2_done);
                step2Item.setHighLight(false);
            } else {
                step2Item.setHighLight(true);
                updateWizardProgress();
            }
        }
    }

    @Override
    public void onAccessoryPaired(NDGateway ndGateway, NDAccessory ndAccessory) {
        // A newly paired accessory completes step 3 even if the initial list was empty.
        hasStep3Done = true;
        step3Item.updateChecked(hasStep3Done, R.string.str_step_guide_01_step3_sub_headline_done);
        step3Item.setHighLight(false);
        updateWizardProgress();
    }

    @Override
    public void onAccessoryRemoved(NDGateway ndGateway, NDAccessory ndAccessory) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched here because refreshSteps in onResume relies on it.
        accountManager = UserAccountManager.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_flow_wizard_smartmeter, container, false);
        step1Item = view.findViewById(R.id.fragment_flow_wizard_smartmeter_item_step1);
        step2Item = view.findViewById(R.id.fragment_flow_wizard_smartmeter_item_step2);
        step3Item = view.findViewById(R.id.fragment_flow_wizard_smartmeter_item_step3);
        // All items start unchecked; refreshSteps in onResume marks the completed ones.
        step1Item.setChecked(false);
        step2Item.setChecked(false);
        step3Item.setChecked(false);
        return view;
    }

    @Override
    public void onInitAccessoryList(NDGateway ndGateway, List<NDAccessory> list) {
        // Called per gateway, so one gateway with accessories is enough. For example, with two
        // gateways reporting 2 and then 0 accessories, step 3 stays done but the second call
        // highlights it again.
        if (list != null && list.size() > 0) {
            hasStep3Done = true;
            step3Item.updateChecked(hasStep3Done, R.string.str_step_guide_01_step3_sub_headline_done);
            step3Item.setHighLight(false);
        } else {
            step3Item.setHighLight(true);
        }
        updateWizardProgress();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Null only if refreshSteps never got past step 1.
        if (gatewayList != null) {
            for (NDGateway gateway : gatewayList) {
                gateway.removeAccessoriesChangeListener(this);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshSteps();
    }

    public void updateWizardProgress() {
        // The host must be FirstSetupWizardActivity or the casts fail. All three done gives the
        // step 3 logo plus the add-accessory and finish buttons. Steps 1 and 2 give the buttons
        // only, with the logo untouched. Step 1 alone, or steps 1 and 3 without 2, gives the step
        // 2 logo. Nothing done changes nothing.
        if (hasStep1Done && hasStep2Done && hasStep3Done) {
            ((FirstSetupWizardActivity) getActivity()).setLogoStep3();
            ((FirstSetupWizardActivity) getActivity()).showAddAccessoryButton();
            ((FirstSetupWizardActivity) getActivity()).showFinishButton();
        } else if (hasStep1Done && hasStep2Done) {
            ((FirstSetupWizardActivity) getActivity()).showAddAccessoryButton();
            ((FirstSetupWizardActivity) getActivity()).showFinishButton();
        } else if (hasStep1Done) {
            ((FirstSetupWizardActivity) getActivity()).setLogoStep2();
        }
    }

    public void launchNextStep() {
        // The first unchecked item picks the action, so steps run in order, and the context must
        // be an Activity for the casts. Sign-up returns under request code 100 and the setup flow
        // under 101.
        if (!step1Item.isChecked()) {
            AnalyticsTracker.getInstance(getContext()).event("act_step_guide_sign_up").send();
            Intent intent = new Intent(getContext(), SignupFlowActivity.class);
            ((Activity) getContext()).startActivityForResult(intent, 100);
            ((Activity) getContext()).overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
        } else if (!step2Item.isChecked()) {
            AnalyticsTracker.getInstance(getContext()).event("act_step_guide_add_cube").send();
            CubeSetupFlowActivity.start(getActivity(), 101);
        } else {
            // Reset so the dialog always opens with the first entry preselected; OK uses that
            // index if the user taps no other entry.
            selectedAccessoryIndex = 0;
            AnalyticsTracker.getInstance(getContext()).event("act_step_guide_add_accessory").send();
            AlertDialog.Builder accessoryListDialog = new AlertDialog.Builder(getContext());
            accessoryListDialog.setSingleChoiceItems(R.array.accessory_items, selectedAccessoryIndex, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Tapping an entry only records it; setup starts from the positive button.
                    selectedAccessoryIndex = which;
                }
            });
            accessoryListDialog.setTitle(R.string.str_step_guide_01_step3_add_accessory_dialog_title);
            accessoryListDialog.setNegativeButton(R.string.str_general_cancel, null);
            accessoryListDialog.setPositiveButton(R.string.str_general_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Maps the chosen position to the string resource of that array entry.
                    // getResourceId gives -1 for a non-resource entry, which matches no case, so
                    // nothing launches. The TypedArray is recycled before the id is used, as the
                    // API requires.
                    TypedArray constantItems = getResources().obtainTypedArray(R.array.accessory_items);
                    int contantResId = constantItems.getResourceId(selectedAccessoryIndex, -1);
                    constantItems.recycle();
                    // Example: if the selected entry is str_general_smart_meter, the smart meter
                    // flow starts through SmartMeterSetupFlowActivity with 0 instead of
                    // AccessorySetupLauncher. Every other case logs its own event and launches the
                    // matching setup type.
                    switch (contantResId) {
                        case R.string.str_general_battery:
                            AnalyticsTracker.getInstance(getContext()).event("act_step_guide_add_storage_battery").send();
                            AccessorySetupLauncher.start(getContext(), AccessorySetupLauncher.SetupType.STORAGE_BATTERY);
                            break;
                        case R.string.str_general_solar_panel:
                            AnalyticsTracker.getInstance(getContext()).event("act_step_guide_add_solar_power").send();
                            AccessorySetupLauncher.start(getContext(), AccessorySetupLauncher.SetupType.SOLAR_POWER);
                            break;
                        case R.string.str_general_smart_meter:
                            AnalyticsTracker.getInstance(getContext()).event("act_step_guide_add_smart_meter").send();
                            SmartMeterSetupFlowActivity.startSetupFlow(getActivity(), 0);
                            break;
                        case R.string.str_accessory_omron:
                            AnalyticsTracker.getInstance(getContext()).event("act_step_guide_add_omron_env").send();
                            AccessorySetupLauncher.start(getContext(), AccessorySetupLauncher.SetupType.OMRON_ENV);
                            break;
                        case R.string.str_general_omron_rbt:
                            AnalyticsTracker.getInstance(getContext()).event("act_step_guide_add_omron_rbt").send();
                            AccessorySetupLauncher.start(getContext(), AccessorySetupLauncher.SetupType.OMRON_RBT);
                            break;
                        case R.string.str_settings_motion_thermo_pixi:
                            AnalyticsTracker.getInstance(getContext()).event("act_step_guide_add_pixi").send();
                            AccessorySetupLauncher.start(getContext(), AccessorySetupLauncher.SetupType.PIXI);
                            break;
                        case R.string.str_general_distribution_board:
                            AnalyticsTracker.getInstance(getContext()).event("act_step_guide_add_pwd_board").send();
                            AccessorySetupLauncher.start(getContext(), AccessorySetupLauncher.SetupType.PWDBOARD);
                            break;
                        case R.string.str_general_ecocute:
                            AnalyticsTracker.getInstance(getContext()).event("act_step_guide_add_ecocute").send();
                            AccessorySetupLauncher.start(getContext(), AccessorySetupLauncher.SetupType.ECOCUTE);
                            break;
                        case R.string.accessory_beep:
                            AnalyticsTracker.getInstance(getContext()).event("act_step_guide_add_beep").send();
                            AccessorySetupLauncher.start(getContext(), AccessorySetupLauncher.SetupType.BEEP);
                            break;
                    }
                }
            });
            accessoryListDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Runs when the dialog is cancelled, such as by a back press or a touch
                    // outside, not when OK is chosen.
                    AnalyticsTracker.getInstance(getContext()).event("act_step_guide_accessory_menu_cancel").send();
                }
            });
            accessoryListDialog.show();
        }

    }
}
