/*
 * Drives a three-step setup guide: sign in, associate a gateway, then either add an accessory
 * (mode 0) or associate a smart meter (mode 1). The mode comes from the step3_flag argument. Each
 * onResume re-reads the sign-in state and the associated gateways and registers this fragment as
 * an accessory listener on each gateway, and onPause unregisters it. Gateway callbacks settle step
 * 3. Every state change goes through updateWizardProgress, which tells the hosting wizard activity
 * which logo and buttons to show. onNextStepClicked starts the flow for the first step that is not
 * yet checked.
 */
package setup.wizard.fragment;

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
import app.fenriren.signin.FenrirenSelectGatewayFragment;
import app.fenriren.signin.FenrirenSetupBaseFragment;

import com.quavofen.ecogenie.ui.accessorysetup.AccessorySetupLauncher;
import com.quavofen.ecogenie.ui.accessorysetup.AccessorySetupLauncher.SetupType;
import com.quavofen.ecogenie.ui.accessorysetup.smartmeter.SmartMeterSetupFlowActivity;
import com.quavofen.ecogenie.ui.cubesetup.CubeSetupFlowActivity;
import com.quavofen.ecogenie.ui.singup.SignupFlowActivity;
import com.quavofen.ecogenie.ui.wizard.widget.GuideWizardItem;
import com.quavofen.nextenergy.R;
import com.fenriren.ui.wizard.activity.FenrirenSetupWizardActivity;
import com.mirilin.lib.accessory.device.NDAccessory;
import com.mirilin.lib.accessory.device.smartmeter.NDSmartMeter;
import com.mirilin.lib.gateway.NDGateway;

import java.util.List;

public class GatewayWizardFragment extends FenrirenSetupBaseFragment implements
        NDGateway.IAccessoriesChangeListener
{

    /**
     * The step flags are only ever set to true in this class; nothing here clears them, so a step
     * marked done stays done for the fragment's lifetime.
     */
    private boolean step1Done = false;
    private UserAccountManager manager;
    private boolean step2Done = false;
    private boolean step3Done = false;
    /**
     * Stays null until a signed-in resume loads it, which is why onPause checks it before
     * unregistering.
     */
    private List<NDGateway>    gateways;
    private GuideWizardItem    stepOneItem;
    private GuideWizardItem    stepTwoItem;
    private GuideWizardItem    stepThreeItem;
    // 0: add an accessory as step 3, 1: associate a smart meter as step 3
    private int                step3Flag;
    /**
     * Held while onInitAccessoryList scans a list for a smart meter.
     */
    private Object             lock = new Object();


    @Override
    public void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        manager = UserAccountManager.getInstance(getActivity());
    }


    @Override
    public void setArguments(Bundle args)
    {
        super.setArguments(args);
        // Read here, so the arguments must be set before onCreateView builds step 3. A Bundle
        // without step3_flag yields 0, the add-accessory mode, and null args would throw.
        step3Flag = args.getInt("step3_flag");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {

        // Both modes use the smart-meter wizard layout; mode 1 only swaps the icon and text of
        // step 3.
        View v = inflater.inflate(
                R.layout.fragment_flow_wizard_smartmeter, container, false);
        stepOneItem = v
                .findViewById(R.id.fragment_flow_wizard_smartmeter_item_step1);
        stepTwoItem = v
                .findViewById(R.id.fragment_flow_wizard_smartmeter_item_step2);
        stepThreeItem = v
                .findViewById(R.id.fragment_flow_wizard_smartmeter_item_step3);
        if (step3Flag == 1)
        {
            stepThreeItem
                    .setIcon(R.drawable.ic_ecogenie2_wizard_setup_associate_smartmeter);
            stepThreeItem
                    .setDescribe(R.string.str_wizard_describe_associate_smartmeter);
        }
        // All items start unchecked; loadGatewayState fills in their real state on each resume.
        stepOneItem.setChecked(false);
        stepTwoItem.setChecked(false);
        stepThreeItem.setChecked(false);
        return v;
    }


    @Override
    public void onResume()
    {

        super.onResume();

        // check sign in status
        loadGatewayState();
    }


    @Override
    public void onPause()
    {

        super.onPause();

        // clean up listener
        if (gateways != null)
        {
            // Mirrors the registration in loadGatewayState, so no accessory callbacks reach this
            // fragment while it is paused.
            for (NDGateway gw : gateways)
            {
                gw.removeAccessoriesChangeListener(this);
            }
        }
    }


    /**
     * Runs on every resume, so it must tolerate repeated calls. When not signed in it only
     * highlights step 1 and leaves the wizard untouched. When signed in it reconnects the
     * gateways, fetches the associated list and marks step 2 done if the list is not empty.
     */
    private void loadGatewayState()
    {

        if (manager.isSignedIn())
        {
            step1Done = true;
            stepOneItem.updateChecked(step1Done, R.string.str_wizard_step1_done);
            stepOneItem.setHighLight(false);
        }
        else
        {
            stepOneItem.setHighLight(true);
        }

        if (step1Done)
        {
            GatewayManager.getInstance(getContext()).reconnectGateway(
                    manager.getUserId());
            // The list is replaced on each resume, and onPause unregisters from whichever list was
            // loaded last.
            gateways = GatewayManager.getInstance(getContext())
                    .getAssociatedNDGatewayList();

            // Registering here is the only way step 3 learns about accessories, through the
            // callbacks further down.
            for (NDGateway gw : gateways)
            {
                gw.addAccessoriesChangeListener(this);
            }

            if (gateways.size() > 0)
            {
                step2Done = true;
                stepTwoItem.updateChecked(step2Done,
                        R.string.str_wizard_step2_done);
                stepTwoItem.setHighLight(false);
                // Called in both branches so the logo always reflects step 2. With zero gateways
                // only step 1 is done, so updateWizardProgress picks setLogoStep2.
                updateWizardProgress();
            }
            else
            {
                stepTwoItem.setHighLight(true);
                updateWizardProgress();
            }
        }

    }


    /**
     * The host must be a FenrirenSetupWizardActivity, or the casts throw. Finish and add-accessory
     * buttons appear only in mode 0; in mode 1 the next button handles completion instead. When
     * not signed in, nothing changes.
     */
    public void updateWizardProgress()
    {

        // Example: signed in with one gateway and no accessories takes the second branch, which
        // shows the add-accessory button in mode 0 and the step-3 logo in both modes.
        if (step1Done && step2Done && step3Done)
        {
            if (step3Flag == 0)
            {
                ((FenrirenSetupWizardActivity) getActivity())
                        .showFinishButton();
                ((FenrirenSetupWizardActivity) getActivity())
                        .showAddAccessoryButton();
            }
            ((FenrirenSetupWizardActivity) getActivity()).setLogoStep3();
        }
        else if (step1Done && step2Done)
        {
            if (step3Flag == 0)
            {
                ((FenrirenSetupWizardActivity) getActivity())
                        .showAddAccessoryButton();
            }
            ((FenrirenSetupWizardActivity) getActivity()).setLogoStep3();
        }
        else if (step1Done)
        {
            ((FenrirenSetupWizardActivity) getActivity()).setLogoStep2();
        }
    }


    /**
     * Any pairing completes step 3, whatever the mode or accessory type, and then refreshes the
     * wizard buttons and logo.
     */
    @Override
    public void onAccessoryPaired(NDGateway gateway, NDAccessory accessory)
    {

        step3Done = true;
        stepThreeItem.updateChecked(step3Done,
                R.string.str_step_guide_01_step3_sub_headline_done);
        stepThreeItem.setHighLight(false);
        updateWizardProgress();
    }


    @Override
    public void onAccessoryRemoved(NDGateway gateway, NDAccessory accessory)
    {

    // do nothing
    }


    /**
     * Receives one gateway's accessory list. Mode 0 needs any accessory, while mode 1 needs at
     * least one NDSmartMeter. A call can only raise step3Done, so an empty list from one gateway
     * never undoes a match found on another.
     */
    @Override
    public void onInitAccessoryList(NDGateway gateway,
            List<NDAccessory> accessories)
    {

        if (step3Flag == 0)
        {
            // Null and empty lists both leave step 3 as it was.
            if (accessories != null && accessories.size() > 0)
            {
                step3Done = true;
                stepThreeItem.updateChecked(step3Done,
                        R.string.str_step_guide_01_step3_sub_headline_done);
            }
        }
        else if (step3Flag == 1)
        {
            if (accessories != null && accessories.size() > 0)
            {
                synchronized (lock)
                {
                    for (NDAccessory acc : accessories)
                    {
                        // The first smart meter found is enough, so the loop stops there.
                        if (acc instanceof NDSmartMeter)
                        {
                            step3Done = true;
                            stepThreeItem.updateChecked(step3Done,
                                    R.string.str_wizard_describe_associate_smartmeter_done);
                            break;
                        }
                    }
                }
            }
        }
        // The highlight follows the flag, so the unfinished step stays emphasised after every list
        // update, even in a mode the branches above do not handle.
        stepThreeItem.setHighLight(!step3Done);
        updateWizardProgress();
    }


    /**
     * Picks the action from the items' checked state, not from the step flags: sign-up first, then
     * gateway setup, then the step-3 action for the current mode.
     */
    public void onNextStepClicked()
    {

        if (!stepOneItem.isChecked())
        {
            AnalyticsTracker.getInstance(getContext()).track("act_step_guide_sign_up").send();
            // The host Activity starts the sign-up flow, so its result goes to that Activity and
            // not to this fragment.
            Intent intent = new Intent(getContext(), SignupFlowActivity.class);
            ((Activity) getContext()).startActivityForResult(intent,
                    100);
            ((Activity) getContext()).overridePendingTransition(
                    R.anim.enter_from_right, R.anim.exit_to_left);
        }
        else if (!stepTwoItem.isChecked())
        {
            AnalyticsTracker.getInstance(getContext()).track("act_step_guide_add_cube")
                    .send();
            CubeSetupFlowActivity.start(getActivity(),
                    101);
            ((Activity) getContext()).overridePendingTransition(
                    R.anim.enter_from_right, R.anim.exit_to_left);
        }
        else if (step3Flag == 0)
        {
            // Reset so that pressing OK without touching the list uses the preselected first
            // entry, index 0.
            selectedAccessoryIndex = 0;
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setSingleChoiceItems(R.array.accessory_items, 0,
                    new DialogInterface.OnClickListener()
                    {

                        @Override
                        public void onClick(DialogInterface dialog,
                                int which)
                        {

                            selectedAccessoryIndex = which;
                        }
                    });
            builder.setTitle(
                    R.string.str_step_guide_01_step3_add_accessory_dialog_title);
            builder.setNegativeButton(R.string.str_general_cancel, null);
            builder.setPositiveButton(R.string.str_general_ok,
                    new DialogInterface.OnClickListener()
                    {

                        @Override
                        public void onClick(DialogInterface dialog,
                                int which)
                        {

                            // The array entries are string resource IDs, and the selected index
                            // picks one of them. The switch matches on those IDs, so reordering
                            // the array changes only the display order, not which flow each label
                            // starts. An ID not listed, or -1 when the entry is not a resource,
                            // starts nothing.
                            TypedArray arrays = getResources()
                                    .obtainTypedArray(R.array.accessory_items);
                            int type = arrays.getResourceId(
                                    selectedAccessoryIndex, -1);
                            arrays.recycle();
                            switch (type)
                            {
                            case R.string.accessory_beep:
                                AnalyticsTracker.getInstance(getContext())
                                        .track("act_step_guide_add_beep").send();
                                AccessorySetupLauncher.start(getContext(),
                                        SetupType.BEEP);
                                break;
                            case R.string.str_accessory_omron:
                                AnalyticsTracker.getInstance(getContext())
                                        .track("act_step_guide_add_omron_env").send();
                                AccessorySetupLauncher.start(getContext(),
                                        SetupType.OMRON_ENV);
                                break;
                            case R.string.str_general_battery:
                                AnalyticsTracker.getInstance(getContext())
                                        .track("act_step_guide_add_storage_battery")
                                        .send();
                                AccessorySetupLauncher.start(getContext(),
                                        SetupType.STORAGE_BATTERY);
                                break;
                            case R.string.str_general_distribution_board:
                                AnalyticsTracker.getInstance(getContext())
                                        .track("act_step_guide_add_pwd_board").send();
                                AccessorySetupLauncher.start(getContext(),
                                        SetupType.PWDBOARD);
                                break;
                            case R.string.str_general_ecocute:
                                AnalyticsTracker.getInstance(getContext())
                                        .track("act_step_guide_add_ecocute").send();
                                AccessorySetupLauncher.start(getContext(),
                                        SetupType.ECOCUTE);
                                break;
                            case R.string.str_general_omron_rbt:
                                AnalyticsTracker.getInstance(getContext())
                                        .track("act_step_guide_add_omron_rbt")
                                        .send();
                                AccessorySetupLauncher.start(getContext(),
                                        SetupType.OMRON_RBT);
                                break;
                            case R.string.str_general_smart_meter:
                                AnalyticsTracker.getInstance(getContext())
                                        .track("act_step_guide_add_smart_meter")
                                        .send();
                                AccessorySetupLauncher.start(getContext(),
                                        SetupType.SMART_METER);
                                break;
                            case R.string.str_general_solar_panel:
                                AnalyticsTracker.getInstance(getContext())
                                        .track("act_step_guide_add_solar_power")
                                        .send();
                                AccessorySetupLauncher.start(getContext(),
                                        SetupType.SOLAR_POWER);
                                break;
                            case R.string.str_settings_motion_thermo_pixi:
                                AnalyticsTracker.getInstance(getContext())
                                        .track("act_step_guide_add_pixi").send();
                                AccessorySetupLauncher.start(getContext(),
                                        SetupType.PIXI);
                                break;
                            }

                        }
                    });
            builder.show();
        }
        else if (step3Flag == 1)
        {
            // The event is tracked on every mode-1 click, including the click that closes the
            // wizard.
            AnalyticsTracker.getInstance(getContext())
                    .track("act_step_guide_add_smart_meter").send();
            // Once step 3 is checked, the button closes the wizard instead of starting another
            // smart meter setup.
            if (stepThreeItem.isChecked())
            {
                ((FenrirenSetupWizardActivity) getActivity()).closeWizard();
            }
            else
            {
                SmartMeterSetupFlowActivity.startSetupFlow(getActivity(), 0);
            }
        }
    }

    /**
     * Carries the dialog choice from the single-choice listener to the OK listener. It has to be a
     * field because an anonymous listener cannot assign to a local variable.
     */
    private int selectedAccessoryIndex = 0;


    /**
     * The step flags are exposed read-only so the host can query progress; they reflect the last
     * resume and the callbacks received since then.
     */
    public boolean isStep1Done()
    {

        return step1Done;
    }


    public boolean isStep2Done()
    {

        return step2Done;
    }


    public boolean isStep3Done()
    {

        return step3Done;
    }


    /**
     * Moves on to gateway selection only when checkNetwork(false) passes. The new fragment
     * receives the activity's setup info before it is shown as root, so the host must be a
     * FenrirenSetupWizardActivity.
     */
    public void showNextPage()
    {

        if (checkNetwork(false))
        {
            FenrirenSelectGatewayFragment fragment = new FenrirenSelectGatewayFragment();
            fragment.setSetupInfo(
                    ((FenrirenSetupWizardActivity) getActivity())
                            .getSetupInfo());
            ((FenrirenSetupWizardActivity) getActivity())
                    .showRootFragment(fragment, null);
        }
    }

}
