/*
 * Builds the Omron accessory setup flow on the shared setup flow activity. The intro page is made
 * from string and image resources at step 0. createFragment then maps flow tags to later steps:
 * the intro tag leads to cube selection, and the cube selection tag leads to accessory scanning at
 * step 0. Any other tag yields null.
 */
package com.quavofen.ecogenie.ui.accessorysetup.omron;

import android.os.Bundle;

import com.quavofen.ecogenie.ui.accessorysetup.flow.BaseSetupFlowActivity;
import com.quavofen.nextenergy.R;
import app.ui.base.BaseFlowFragment;

public class OmronSetupFlowActivity extends BaseSetupFlowActivity {
    @Override
    public BaseFlowFragment createInitialStep() {
        BaseFlowFragment tempFragment = new BaseFlowFragment();
        tempFragment.setFlowTag("set omron 01");
        tempFragment.setHeaderIconRes(getHeaderIconRes());
        tempFragment.setCurrentStep(0);

        Bundle args = new Bundle();
        args.putInt("title_res_id", R.string.str_set_omron_headline);
        args.putInt("subtitle_res_id", R.string.str_omron_setup_01_sub_title);
        args.putInt("next_res_id", R.string.str_general_next_step);
        args.putInt("image_res_id", R.drawable.ic_set_omron_page01);
        tempFragment.setArguments(args);
        return tempFragment;
    }

    @Override
    protected BaseFlowFragment createFragment(String flowTag, Bundle args) {
        // The returned fragment comes only from the switch below, not from the base call; a null
        // flowTag makes this String switch throw NullPointerException.
        super.createFragment(flowTag, args);
        switch (flowTag) {
            case "flow set select cube":
                return createScanAccessoryStep(0);
            case "set omron 01":
                return createSelectCubeStep();
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(R.string.str_omron_setup);
    }

    @Override
    public int getHeaderIconRes() {
        return R.drawable.setup_omron_icon;
    }

    /**
     * A dot count of zero, while the smart meter flow uses three for its steps 0 to 2.
     */
    @Override
    public int getDotCount() {
        return 0;
    }
}
