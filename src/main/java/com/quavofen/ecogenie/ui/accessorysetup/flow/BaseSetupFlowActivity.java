/*
 * Shared base for accessory setup flows that holds the data carried from one step to the next.
 * onCreate reads the target device ids and firmware version from the intent's SetupConfig, then
 * shows the subclass's initial step on a fresh start. createFragment records the gateway chosen in
 * the select-cube step, and createScanAccessoryStep hands that gateway and the target devices to
 * the scan fragment. Subclasses call super.createFragment before building their next step so these
 * values are already set.
 */
package com.quavofen.ecogenie.ui.accessorysetup.flow;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import app.ui.activity.BaseFlowActivity;
import app.ui.base.BaseFlowFragment;
import com.quavofen.ecogenie.ui.accessorysetup.SetupConfig;
import com.quavofen.ecogenie.ui.accessorysetup.chooseaccessory.ChooseAccessoryFragment;
import com.quavofen.ecogenie.ui.accessorysetup.chooseaccessory.ChooseCubeFragment;
import com.quavofen.nextenergy.R;

/**
 * Base activity for accessory setup flows. Provides the gateway selection and accessory scan
 * steps, while the first step is supplied by each subclass.
 */
public abstract class BaseSetupFlowActivity extends BaseFlowActivity {

    /**
     * Gateway name and BSSID stay null until createFragment sees the select-cube tag, so a scan
     * step built before that gets null values.
     */
    private String gatewayName;
    private String gatewayBssid;
    private String targetFirmware;

    /**
     * Starts as an empty array, so when the intent carries no usable config the scan step gets an
     * empty list rather than null.
     */
    private int[] targetDevices = new int[]{};
    abstract public BaseFlowFragment createInitialStep();

    public ChooseCubeFragment createSelectCubeStep(){
        ChooseCubeFragment fragment = new ChooseCubeFragment();
        fragment.setFlowTag("flow set select cube");
        fragment.setCurrentStep(0);

        Bundle args = new Bundle();
        args.putInt("title_res_id", R.string.str_general_choose_associate_gateway);
        // target_fw is left out of the arguments when the config gave no firmware version.
        if (getTargetFirmware() != null) {
            args.putString("target_fw", getTargetFirmware());
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getHeaderIconRes() {
        return R.drawable.setup_omron_icon;
    }

    @Override
    public int getDotCount() {
        return 0;
    }

    public int[] getTargetDevices() {
        return targetDevices;
    }

    public String getTargetFirmware() {
        return targetFirmware;
    }

    public String getGatewayBssid() {
        return gatewayBssid;
    }

    /**
     * Stores the gateway chosen in the select-cube step; the next step is left to subclasses.
     */
    @Override
    protected BaseFlowFragment createFragment(String tag, Bundle params) {
        // Every tag, the select-cube one included, returns null here, so subclasses must build the
        // next fragment themselves.
        switch (tag) {
            case "flow set select cube": {
                setGatewayName(params.getString("target_gateway"));
                setGatewayBssid(params.getString("target_gateway_bssid"));
                break;
            }
        }
        return null;
    }

    public String getGatewayName() {
        return gatewayName;
    }

    public BaseFlowFragment createScanAccessoryStep(int panelImageRes) {
        ChooseAccessoryFragment fragment = new ChooseAccessoryFragment();
        fragment.setFlowTag("flow set scan accessory");
        // The int argument becomes the fragment's current step index.
        fragment.setCurrentStep(panelImageRes);

        Bundle params = new Bundle();
        // The gateway keys match the ones createFragment reads, so the gateway chosen earlier is
        // passed straight on to the scan.
        params.putIntArray("target_devices", getTargetDevices());

        params.putString("target_gateway", getGatewayName());
        params.putString("target_gateway_bssid", getGatewayBssid());

        fragment.setArguments(params);
        return fragment;
    }

    public void setGatewayBssid(String gatewayBssid) {
        this.gatewayBssid = gatewayBssid;
    }

    public void setGatewayName(String gatewayName) {
        this.gatewayName = gatewayName;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The config is read on every create, recreation included, so target devices and firmware
        // come back from the intent even when saved state exists.
        Bundle args = getIntent().getExtras();
        if (args != null) {
            SetupConfig config = SetupConfig.fromBundle(args);
            if (config != null) {
                targetDevices = config.getIds();
                targetFirmware = config.getVersion();
            }
        }

        // After recreation the fragment manager restores the existing steps, so adding the initial
        // step again would put a duplicate on the stack.
        if (savedInstanceState != null) {
            return;
        }
        BaseFlowFragment fragment = createInitialStep();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_fragment_container, fragment);
        // The flow tag names the back stack entry for this first step.
        transaction.addToBackStack(fragment.getFlowTag());
        // As primary navigation fragment, its child fragment manager gets the first chance to
        // handle back presses.
        transaction.setPrimaryNavigationFragment(fragment);
        transaction.commit();
    }
}
