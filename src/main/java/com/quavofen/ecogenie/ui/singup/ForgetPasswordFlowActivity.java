/*
 * Runs a two-screen password recovery flow. onCreate shows ForgotPasswordFragment with the email
 * passed in the starting intent. createFragment is given the flow tag of the step just finished
 * and supplies the next step or ends the activity: finishing "forget pw 01" opens
 * ResetPasswordFragment, and finishing "forget pw 02" returns that step's bundle as RESULT_OK
 * extras.
 */
package com.quavofen.ecogenie.ui.singup;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import app.ui.activity.BaseFlowActivity;
import app.ui.base.BaseFlowFragment;

import com.quavofen.ecogenie.ui.singup.fragment.ForgotPasswordFragment;
import com.quavofen.ecogenie.ui.singup.fragment.ResetPasswordFragment;
import com.quavofen.nextenergy.R;

public class ForgetPasswordFlowActivity extends BaseFlowActivity {

    /**
     * Create the fragment that follows the step with the given key
     */
    @Override
    protected BaseFlowFragment createFragment(final String key, Bundle bundle) {
        // key is the tag that setFlowTag gave the finished step; an unknown key returns null.
        switch (key) {
            case "forget pw 01":
                ResetPasswordFragment resetPwFrag = new ResetPasswordFragment();
                resetPwFrag.setFlowTag("forget pw 02");
                resetPwFrag.setCurrentStep(-1);
                Bundle args = new Bundle();
                args.putInt("title_res_id", R.string.str_signin_forgot_pw_reset_pw_2_title);
                args.putInt("subtitle_res_id", R.string.str_general_verify_code_sent);
                args.putInt("next_res_id", R.string.str_general_done);
                // Only the email carries over; without a bundle the reset step gets no email.
                if (bundle != null) {
                    args.putString("email", bundle.getString("email"));
                }
                resetPwFrag.setArguments(args);
                return resetPwFrag;
            case "forget pw 02": {
                Intent resultIntent = new Intent();
                // The last step's whole bundle becomes the result extras before the activity
                // finishes.
                resultIntent.putExtras(bundle);
                setResult(RESULT_OK, resultIntent);
                finish();
                return null;
            }
            default:
                return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored activity keeps its restored step.
        if (savedInstanceState != null) {
            return;
        }
        ForgotPasswordFragment forgotPawFrag = new ForgotPasswordFragment();
        forgotPawFrag.setFlowTag("forget pw 01");
        forgotPawFrag.setCurrentStep(-1);
        Bundle args = new Bundle();
        args.putInt("title_res_id", R.string.str_signin_forgot_pw_reset_pw_1_title);
        args.putInt("subtitle_res_id", R.string.str_signin_forgot_pw_reset_pw_1_subtitle);
        args.putInt("next_res_id", R.string.str_signup_basic_info_send);
        args.putString("email", getIntent().getStringExtra("email"));
        forgotPawFrag.setArguments(args);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.content_fragment_container, forgotPawFrag);
        // The back stack entry is named by the step's flow tag.
        fragmentTransaction.addToBackStack(forgotPawFrag.getFlowTag());
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.show(forgotPawFrag);
        fragmentTransaction.commit();
    }

    /**
     * To get logo and title image's resource id
     */
    @Override
    public int getHeaderIconRes() {
        return R.drawable.signup_flow_icon;
    }

    /**
     * To get total page number
     */
    @Override
    public int getDotCount() {
        return 3;
    }
}
