/*
 * Builds the beep accessory setup sequence as a chain of BaseFlowFragment steps keyed by flow tag.
 * createInitialStep supplies the prepare screen, and createFragment maps the tag of each finished
 * step to the next one: prepare leads to ready-to-pair, ready-to-pair to gateway selection, and
 * gateway selection to the accessory scan inherited from BaseSetupFlowActivity.
 */
package com.quavofen.ecogenie.ui.accessorysetup.beep;

import android.os.Bundle;

import app.ui.base.BaseFlowFragment;
import com.quavofen.ecogenie.ui.accessorysetup.flow.BaseSetupFlowActivity;
import com.quavofen.nextenergy.R;

/**
 * Setup flow for a beep accessory: prepare, ready to pair, choose gateway, then scan.
 */
public class BeepSetupFlowActivity extends BaseSetupFlowActivity {

    /**
     * Called by the base onCreate on a fresh start; its tag "set beep prepare" is the key
     * createFragment later matches to build the ready-to-pair step.
     */
    @Override
    public BaseFlowFragment createInitialStep() {
        BaseFlowFragment fragment = new BaseFlowFragment();
        fragment.setFlowTag("set beep prepare");
        fragment.setHeaderIconRes(getHeaderIconRes());
        fragment.setCurrentStep(0);

        // The fragment takes its title, subtitle, button label and image from these resource ids.
        Bundle args = new Bundle();
        args.putInt("title_res_id", R.string.str_control_beep_adding_guide_title_1);
        args.putInt("subtitle_res_id", R.string.str_beep_setup_prepare_subtitle);
        args.putInt("next_res_id", R.string.str_general_next_step);
        args.putInt("image_res_id", R.drawable.ic_set_beep_prepare);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected BaseFlowFragment createFragment(String tag, Bundle params) {
        // The base call must run first, because for the select-cube tag it stores the gateway name
        // and BSSID from params, which createScanAccessoryStep then reads.
        super.createFragment(tag, params);

        BaseFlowFragment fragment;
        switch (tag) {
            case "set beep prepare": {
                fragment = new BaseFlowFragment();
                fragment.setFlowTag("set beep ready");
                fragment.setDotCount(0);

                Bundle args = new Bundle();
                args.putInt("title_res_id", R.string.str_beep_setup_ready_to_pair_title);
                args.putInt("subtitle_res_id", R.string.str_beep_setup_ready_to_pair_subtitle);
                args.putInt("next_res_id", R.string.str_general_next_step);
                args.putInt("image_res_id", R.drawable.ic_set_beep_ready_to_pair);
                fragment.setArguments(args);

                return fragment;
            }
            case "flow set select cube": {
                // The 0 is passed on as the scan fragment's current step.
                return createScanAccessoryStep(0);
            }
            case "set beep ready": {
                return createSelectCubeStep();
            }
        }
        // Any other tag, including the scan step's own "flow set scan accessory", yields null
        // here.
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base onCreate reads the setup config from the intent and, on a fresh start, shows
        // the initial step.
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(R.string.str_beep_setup);
    }

    @Override
    public int getHeaderIconRes() {
        return R.drawable.setup_beep_icon;
    }

    @Override
    public int getDotCount() {
        return 0;
    }
}
