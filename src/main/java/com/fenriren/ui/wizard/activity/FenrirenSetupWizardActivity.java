/*
 * Hosts the setup wizard. It reads setup info and a step-3 flag from its launch intent, puts a
 * GatewayWizardFragment in the steps frame, and decides how to finish when the user presses next,
 * exits or goes back. Callers launch it with start and get RESULT_WIZARD_COMPLETED or
 * RESULT_WIZARD_ABORTED in onActivityResult. The exit decision comes from which of the three steps
 * the step fragment reports as done.
 */
package com.fenriren.ui.wizard.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import app.analytics.AnalyticsTracker;
import app.ui.base.BaseFragment;
import setup.wizard.fragment.GatewayWizardFragment;
import app.fenriren.signin.FenrirenSelectGatewayFragment;
import app.fenriren.signin.FenrirenSetupBaseFragment;

import com.quavofen.ecogenie.ui.wizard.activity.WizardBaseActivity;
import com.quavofen.nextenergy.R;
import com.fenriren.ui.setup.data.FenrirenSetupInfo;

/**
 * Display the wizard to guide user to complete the setup
 */
public class FenrirenSetupWizardActivity extends WizardBaseActivity {
    /**
     * Result code set by closeWizard.
     */
    public static final int RESULT_WIZARD_COMPLETED = 200;

    /**
     * Result code set only when the user exits before any step is done.
     */
    public static final int RESULT_WIZARD_ABORTED = 202;

    private static final String EXTRA_SETUP_INFO = "setup_info";

    /**
     * Used both as the intent extra key and as the fragment argument key, so the flag passes
     * through unchanged.
     */
    static final String EXTRA_STEP3_FLAG = "step3_flag";
    private FenrirenSetupInfo setupInfo;
    private int step3Flag = 0;

    /**
     * The context must be an Activity, since it is cast in order to start for result.
     */
    public static void start(Context context, FenrirenSetupInfo info, int step3Flag, int requestCode) {
        Intent intent = new Intent(context, FenrirenSetupWizardActivity.class);
        intent.putExtra(EXTRA_SETUP_INFO, info);
        intent.putExtra(EXTRA_STEP3_FLAG, step3Flag);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // The class loader must be set before reading the extra, so FenrirenSetupInfo can be
        // unmarshalled from the intent.
        intent.setExtrasClassLoader(FenrirenSetupInfo.class.getClassLoader());
        setupInfo = intent.getParcelableExtra(EXTRA_SETUP_INFO);
        // Defaults to 0 when the extra is absent.
        step3Flag = intent.getIntExtra(EXTRA_STEP3_FLAG, 0);

        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_STEP3_FLAG, step3Flag);

        // The fragment is added only on first creation; after recreation the fragment manager
        // restores it, and adding another would stack a second copy.
        if (savedInstanceState == null) {
            GatewayWizardFragment f = new GatewayWizardFragment();
            f.setArguments(bundle);
            FragmentTransaction t = getSupportFragmentManager().beginTransaction();
            t.replace(R.id.fragment_flow_wizard_container_steps_frame, f);
            t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            t.setPrimaryNavigationFragment(f);
            t.commitAllowingStateLoss();
        }

        AnalyticsTracker.getInstance(this).event("sv_step_guide_main").send();
    }

    @Override
    public void onBackPressed() {
        // On the gateway selection screen, back closes the wizard with the completed result;
        // everywhere else it goes through the exit logic.
        if (getSupportFragmentManager().findFragmentById(R.id.fragment_flow_wizard_root) instanceof FenrirenSelectGatewayFragment) {
            closeWizard();
        } else {
            onExitWizard();
        }
    }

    @Override
    protected void onNextAction() {
        // Relies on the steps frame holding the GatewayWizardFragment that onCreate placed there.
        FenrirenSetupBaseFragment f = getStepsFragment();
        ((GatewayWizardFragment) f).onNextStepClicked();
    }

    @Override
    protected void onExitWizard() {
        GatewayWizardFragment f =
                (GatewayWizardFragment)
                        getSupportFragmentManager().findFragmentById(R.id.fragment_flow_wizard_container_steps_frame);

        // With no step done, the result is aborted. With only step 1 done, the wizard closes as
        // completed. With steps 1 and 2 done, it goes to the next page if the setup info is
        // complete, otherwise it closes. Any other combination, such as step 3 done without step
        // 1, is logged as going to the dashboard and closes.
        if (!f.isStep1Done() && !f.isStep2Done() && !f.isStep3Done()) {
            AnalyticsTracker.getInstance(this).event("act_step_guide_skip").send();
            setResult(RESULT_WIZARD_ABORTED);
            finish();
        } else if (f.isStep1Done() && !f.isStep2Done() && !f.isStep3Done()) {
            AnalyticsTracker.getInstance(this).event("act_step_guide_skip").send();
            closeWizard();
        } else if (f.isStep1Done() && f.isStep2Done()) {
            AnalyticsTracker.getInstance(this).event("act_step_guide_skip").send();
            if (setupInfo == null || !setupInfo.isComplete()) {
                closeWizard();
            } else {
                f.showNextPage();
            }
        } else {
            AnalyticsTracker.getInstance(this).event("act_step_guide_go_to_dashboard").send();
            closeWizard();
        }
    }

    public void closeWizard() {
        setResult(RESULT_WIZARD_COMPLETED);
        finish();
        // Called after finish so the activity closes with no exit animation.
        overridePendingTransition(0, 0);
    }

    public FenrirenSetupInfo getSetupInfo() {
        return setupInfo;
    }

    private FenrirenSetupBaseFragment getStepsFragment() {
        return (FenrirenSetupBaseFragment)
                getSupportFragmentManager().findFragmentById(R.id.fragment_flow_wizard_container_steps_frame);
    }

    public void showRootFragment(BaseFragment f, Bundle args) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(
                R.anim.enter_from_right,
                R.anim.exit_to_left,
                R.anim.enter_from_left,
                R.anim.exit_to_right);
        ft.replace(R.id.fragment_flow_wizard_root, f);
        // The fragment is added to the back stack under its service name, so back pops it and
        // restores the previous root fragment.
        ft.addToBackStack(f.getServiceName());
        ft.commit();
    }
}
