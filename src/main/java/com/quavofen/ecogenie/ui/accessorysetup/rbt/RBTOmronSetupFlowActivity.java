/*
 * Builds the RBT setup flow. Its intro, tagged "set rbt 01", starts at step 1 rather than 0. The
 * switch sends the intro tag to cube selection and "flow set select cube" to the accessory scan,
 * which is numbered step 2. Case order in the switch has no effect, and tags not listed return
 * null.
 */
package com.quavofen.ecogenie.ui.accessorysetup.rbt;

import android.os.Bundle;

import com.quavofen.ecogenie.ui.accessorysetup.flow.BaseSetupFlowActivity;
import com.quavofen.nextenergy.R;
import app.ui.base.BaseFlowFragment;

/**
 * Activity for setting up an RBT unit.
 */
public class RBTOmronSetupFlowActivity extends BaseSetupFlowActivity {

    @Override
    public BaseFlowFragment createInitialStep() {
        BaseFlowFragment tempFragment = new BaseFlowFragment();
        tempFragment.setFlowTag("set rbt 01");
        tempFragment.setHeaderIconRes(getHeaderIconRes());
        tempFragment.setCurrentStep(1);

        Bundle args = new Bundle();
        args.putInt("title_res_id", R.string.str_set_rbt_headline);
        args.putInt("subtitle_res_id", R.string.str_set_rbt_sub_headline);
        args.putInt("next_res_id", R.string.str_general_next_step);
        args.putInt("image_res_id", R.drawable.ic_set_rbt_page01);
        tempFragment.setArguments(args);
        return tempFragment;
    }

    @Override
    protected BaseFlowFragment createFragment(String flowTag, Bundle args) {
        // The result of the base call is not returned; the switch picks the step, and a null tag
        // makes it throw NullPointerException.
        super.createFragment(flowTag, args);
        switch (flowTag) {
            case "set rbt 01":
                return createSelectCubeStep();
            case "flow set select cube":
                return createScanAccessoryStep(2);
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(R.string.str_rbt_setup);
    }

    @Override
    public int getHeaderIconRes() {
        return R.drawable.setup_rbt_icon;
    }

    /**
     * Dot count of zero even though the steps here are numbered 1 and 2.
     */
    @Override
    public int getDotCount() {
        return 0;
    }
}
