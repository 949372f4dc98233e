/*
 * Builds the distribution board setup flow on the shared setup flow activity. createInitialStep
 * gives an intro page tagged "set pwd board 01" at step 0, with its texts and image passed as
 * resource IDs. createFragment maps that tag to cube selection and the cube selection tag to
 * accessory scanning at step 0, returning null for anything else.
 */
package com.quavofen.ecogenie.ui.accessorysetup.pwdboard;

import android.os.Bundle;

import com.quavofen.ecogenie.ui.accessorysetup.flow.BaseSetupFlowActivity;
import com.quavofen.nextenergy.R;
import app.ui.base.BaseFlowFragment;

public class PWDBoardSetupFlowActivity extends BaseSetupFlowActivity {
    @Override
    public BaseFlowFragment createInitialStep() {
        BaseFlowFragment tempFragment = new BaseFlowFragment();
        tempFragment.setFlowTag("set pwd board 01");
        tempFragment.setHeaderIconRes(getHeaderIconRes());
        tempFragment.setCurrentStep(0);

        Bundle args = new Bundle();
        args.putInt("title_res_id", R.string.str_set_distribution_board_headline);
        args.putInt("subtitle_res_id", R.string.str_ready_to_set_echonet_lite_device_to_app);
        args.putInt("next_res_id", R.string.str_general_next_step);
        args.putInt("image_res_id", R.drawable.ic_set_pwd_board_page01);
        tempFragment.setArguments(args);
        return tempFragment;
    }

    @Override
    protected BaseFlowFragment createFragment(String flowTag, Bundle args) {
        // The fragment comes from the switch alone, whatever the base call returns; the String
        // switch throws NullPointerException if flowTag is null.
        super.createFragment(flowTag, args);
        switch (flowTag) {
            case "flow set select cube":
                return createScanAccessoryStep(0);
            case "set pwd board 01":
                return createSelectCubeStep();
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(R.string.str_distribution_board_setup);
    }

    @Override
    public int getHeaderIconRes() {
        return R.drawable.setup_pwd_board_icon;
    }

    /**
     * Returns zero dots, unlike the three of the smart meter flow.
     */
    @Override
    public int getDotCount() {
        return 0;
    }
}
