/*
 * Runs the storage battery setup as a flow of pages keyed by string tags. createInitialStep builds
 * the first page tagged "set storage battery 01", and its argument bundle carries the title,
 * subtitle, button text and image resource IDs. createFragment then leads from that tag to the
 * cube selection step, and from "flow set select cube" to the scan step with argument 0. Any
 * unmatched tag returns null.
 */
package com.quavofen.ecogenie.ui.accessorysetup.storagebattery;

import android.os.Bundle;

import com.quavofen.ecogenie.ui.accessorysetup.flow.BaseSetupFlowActivity;
import com.quavofen.nextenergy.R;
import app.ui.base.BaseFlowFragment;

public class StorageBatterySetupFlowActivity extends BaseSetupFlowActivity {

    @Override
    public int getDotCount() {
        return 0;
    }

    @Override
    public int getHeaderIconRes() {
        return R.drawable.setup_storage_battery_icon;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setTitle(R.string.str_battery_setup);
    }

    // Returns the page that follows the page with the given tag.
    @Override
    protected BaseFlowFragment createFragment(String tag, Bundle args) {
        // The value from the base class is ignored; the page comes only from the switch.
        super.createFragment(tag, args);

        BaseFlowFragment fragment = null;
        switch (tag) {
            case "flow set select cube":
                fragment = createScanAccessoryStep(0);
                break;
            case "set storage battery 01":
                fragment = createSelectCubeStep();
                break;
        }

        return fragment;
    }

    @Override
    public BaseFlowFragment createInitialStep() {
        BaseFlowFragment page = new BaseFlowFragment();
        // Must equal the case label in createFragment, so that the next step can be resolved.
        page.setFlowTag("set storage battery 01");
        page.setHeaderIconRes(getHeaderIconRes());
        page.setCurrentStep(0);
        Bundle arg = new Bundle();
        arg.putInt("title_res_id", R.string.str_set_battery_headline);
        arg.putInt("subtitle_res_id", R.string.str_ready_to_set_echonet_lite_device_to_app);
        arg.putInt("next_res_id", R.string.str_general_next_step);
        arg.putInt("image_res_id", R.drawable.ic_set_storage_battery_page01);
        page.setArguments(arg);

        return page;
    }
}
