/*
 * Runs the three-step sign-up flow of basic info, email verification and username, whose step
 * numbers 0 to 2 match getDotCount. One SignUpInfo is handed to the basic-info and verify
 * presenters and is read at the end, where its user id, email and password are returned as
 * RESULT_OK extras. createFragment receives the finished step's tag and bundle and builds the next
 * fragment with its presenter. onBackPressed asks the current fragment before leaving a step.
 */
package com.quavofen.ecogenie.ui.singup;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import app.ui.activity.BaseFlowActivity;
import app.ui.base.BaseFlowFragment;

import com.quavofen.ecogenie.ui.singup.fragment.SetUsernameFragment;
import com.quavofen.ecogenie.ui.singup.fragment.SignupBasicInfoFragment;
import com.quavofen.ecogenie.ui.singup.fragment.VerifyEmailFragment;
import com.quavofen.ecogenie.ui.singup.model.SignUpInfo;
import com.quavofen.ecogenie.ui.singup.presenter.SignUpPresenterImpl;
import com.quavofen.ecogenie.ui.singup.presenter.UsernamePresenterImpl;
import com.quavofen.ecogenie.ui.singup.presenter.VerifyPresenterImpl;
import com.quavofen.nextenergy.R;

import java.util.HashMap;
import java.util.Map;

public class SignupFlowActivity extends BaseFlowActivity {

    /**
     * Created with the activity and passed to SignUpPresenterImpl and VerifyPresenterImpl; the
     * "user name" case reads the user id, email and password from it.
     */
    private SignUpInfo signupData = new SignUpInfo();

    /**
     * Create the fragment that follows the step with the given key
     */
    @Override
    protected BaseFlowFragment createFragment(final String key, Bundle bundle) {
        switch (key) {
            case "basic info":
                VerifyEmailFragment verifyFrag = new VerifyEmailFragment();
                verifyFrag.setFlowTag("email verify");
                verifyFrag.setCurrentStep(1);
                // The incoming bundle is reused, so keys from the finished step reach the verify
                // fragment alongside the resource ids.
                if (bundle == null) {
                    bundle = new Bundle();
                }
                bundle.putInt("title_res_id", R.string.str_signup_verify_email_title);
                bundle.putInt("subtitle_res_id", R.string.str_general_verify_code_sent);
                bundle.putInt("next_res_id", R.string.str_general_next_step);

                verifyFrag.setArguments(bundle);
                // The presenter is built with the fragment and not stored here.
                new VerifyPresenterImpl(this, signupData, verifyFrag);
                return verifyFrag;
            case "email verify":
                SetUsernameFragment setUserNameFrag = new SetUsernameFragment();
                setUserNameFrag.setFlowTag("user name");
                setUserNameFrag.setCurrentStep(2);
                if (bundle == null) {
                    bundle = new Bundle();
                }
                bundle.putInt("title_res_id", R.string.str_signup_set_username_title);
                bundle.putInt("subtitle_res_id", R.string.str_signup_set_username_subtitle);
                bundle.putInt("next_res_id", R.string.str_general_next);
                bundle.putInt("sub_next_res_id", R.string.str_general_skip);

                setUserNameFrag.setArguments(bundle);

                // The username presenter gets the email from the bundle, not from signupData; it
                // is null when the bundle holds no email.
                Map<String, String> data = new HashMap<>();
                data.put("email", bundle.getString("email"));
                new UsernamePresenterImpl(this, setUserNameFrag, 1, data);
                return setUserNameFrag;
            case "user name": {
                // Only these three fields go back to the caller.
                Bundle newBundle = new Bundle();
                newBundle.putString("user_id", signupData.getUserId());
                newBundle.putString("email", signupData.getEmail());
                newBundle.putString("password", signupData.getPassword());

                Intent resultIntent = new Intent();
                resultIntent.putExtras(newBundle);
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
        // There is no savedInstanceState check here, so each create, a restored one included,
        // installs a fresh first step and a new back stack entry.
        super.onCreate(savedInstanceState);
        SignupBasicInfoFragment basicInfoFrag = new SignupBasicInfoFragment();
        basicInfoFrag.setFlowTag("basic info");
        basicInfoFrag.setCurrentStep(0);
        new SignUpPresenterImpl(this, signupData, basicInfoFrag);
        Bundle args = new Bundle();
        args.putInt("title_res_id", R.string.str_signup_basic_info_title);
        args.putInt("next_res_id", R.string.str_general_next_step);
        basicInfoFrag.setArguments(args);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.content_fragment_container, basicInfoFrag);
        fragmentTransaction.addToBackStack(basicInfoFrag.getFlowTag());
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.show(basicInfoFrag);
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

    /**
     * Every finish, including the one in the "user name" case, plays the left-to-right slide
     * animation.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
    }

    @Override
    public void onBackPressed() {
        // Back is allowed by default, including when currentFragment is null or not a
        // BaseFlowFragment.
        boolean allowBack = true;
        // Back is ignored while the current fragment handles it in isLocationRequired.
        if (currentFragment instanceof BaseFlowFragment) {
            allowBack = !currentFragment.isLocationRequired();
        }
        if (allowBack) {
            super.onBackPressed();
        }
    }
}
