/*
 * Runs a setup flow made of an intro page, then cube selection, then an accessory scan.
 * createFragment picks each next step from the tag of the step just finished, and any unlisted tag
 * yields null. The title and header icon are fixed for this flow.
 */
package com.quavofen.ecogenie.ui.accessorysetup.ecocute;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import app.ui.base.BaseFlowFragment;
import com.quavofen.ecogenie.ui.accessorysetup.flow.BaseSetupFlowActivity;
import com.quavofen.nextenergy.R;

public class EcoCuteSetupFlowActivity extends BaseSetupFlowActivity {

    @Override
    public BaseFlowFragment createInitialStep() {
        // The intro step is a plain BaseFlowFragment configured only through its bundle (title,
        // subtitle, next-button text, image); its tag matches the first case in createFragment.
        BaseFlowFragment fragment = new BaseFlowFragment();
        fragment.setFlowTag("set ECOCUTE 01");
        fragment.setHeaderIconRes(getHeaderIconRes());
        fragment.setCurrentStep(0);
        Bundle b = new Bundle();
        b.putInt("title_res_id", R.string.str_set_ecocute_headline);
        b.putInt("subtitle_res_id", R.string.str_ready_to_set_echonet_lite_device_to_app);
        b.putInt("next_res_id", R.string.str_general_next_step);
        b.putInt("image_res_id", R.drawable.ic_set_ecocute_page01);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    protected BaseFlowFragment createFragment(String tag, Bundle args) {
        // The result of super is discarded; the step returned comes from the switch.
        super.createFragment(tag, args);
        switch (tag) {
            case "set ECOCUTE 01":
                return createSelectCubeStep();
            case "flow set select cube":
                return createScanAccessoryStep(0);
        }

        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the theme provides a support action bar, otherwise actionBar is null.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.str_ecocute_setup);
    }

    @Override
    public int getDotCount() {
        return 0;
    }

    @Override
    public int getHeaderIconRes() {
        return R.drawable.setup_ecocute_icon;
    }

}
