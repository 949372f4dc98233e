/*
 * Runs the solar panel setup as a flow of pages keyed by string tags. createInitialStep builds the
 * first page tagged "set solar power 01" and passes its title, subtitle, button text and image as
 * resource IDs in its argument bundle. When the flow advances, createFragment maps that tag to the
 * cube selection step and "flow set select cube" to the scan step. Any other tag yields no page.
 */
package com.quavofen.ecogenie.ui.accessorysetup.solarpower;

import android.os.Bundle;

import com.quavofen.ecogenie.ui.accessorysetup.flow.BaseSetupFlowActivity;
import com.quavofen.nextenergy.R;
import app.ui.base.BaseFlowFragment;

public class SolarPowerSetupFlowActivity extends BaseSetupFlowActivity {

    @Override
    public int getDotCount() {
        return 0;
    }

    @Override
    public int getHeaderIconRes() {
        return R.drawable.setup_solar_power_icon;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setTitle(R.string.str_solar_panel_setup);
    }

    // Returns the page that follows the page with the given tag.
    @Override
    protected BaseFlowFragment createFragment(String tag, Bundle args) {
        // The base result is discarded; only the switch below decides which page is returned.
        super.createFragment(tag, args);

        BaseFlowFragment fragment = null;
        // A tag that matches no case leaves fragment null; a null tag makes the switch throw
        // NullPointerException.
        switch (tag) {
            case "flow set select cube":
                fragment = createScanAccessoryStep(0);
                break;
            case "set solar power 01":
                fragment = createSelectCubeStep();
                break;
        }

        return fragment;
    }

    @Override
    public BaseFlowFragment createInitialStep() {
        BaseFlowFragment page = new BaseFlowFragment();
        // This tag must match the "set solar power 01" case in createFragment, or the first page
        // leads nowhere.
        page.setFlowTag("set solar power 01");
        page.setHeaderIconRes(getHeaderIconRes());
        page.setCurrentStep(0);
        Bundle arg = new Bundle();
        arg.putInt("title_res_id", R.string.str_set_solar_panel_headline);
        arg.putInt("subtitle_res_id", R.string.str_ready_to_set_echonet_lite_device_to_app);
        arg.putInt("next_res_id", R.string.str_general_next_step);
        arg.putInt("image_res_id", R.drawable.ic_set_solar_power_page01);
        page.setArguments(arg);

        return page;
    }
}
