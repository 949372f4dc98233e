/*
 * Runs the first-time setup wizard by putting a SmartMeterWizardFragment into the base layout's
 * steps frame and forwarding each Next or Add-accessory tap to it. Leaving the wizard by Finish,
 * Skip or Back goes through onExitWizard, which either finishes to hand sign-up credentials back
 * to the caller or opens the dashboard as a fresh task. A successful result from request code 100
 * sets signedUp and copies that result intent onto this activity's own result, and signedUp then
 * decides which exit path runs.
 */
package com.quavofen.ecogenie.ui.wizard.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import app.analytics.AnalyticsTracker;
import app.setup.wizard.SmartMeterWizardFragment;

import com.quavofen.ecogenie.ui.dashboard.DashboardActivity;
import com.quavofen.nextenergy.R;

public class FirstSetupWizardActivity extends WizardBaseActivity {

    /**
     * Set when SignupFlowActivity came back with the new account's credentials.
     */
    private boolean signedUp = false;

    /**
     * The cast requires an Activity context; any other Context throws ClassCastException.
     */
    public static void start(Context context, int requestCode) {
        Intent starter = new Intent(context, FirstSetupWizardActivity.class);
        ((Activity) context).startActivityForResult(starter, requestCode);
    }

    @Override
    protected void onNextAction() {
        // Relies on the steps frame holding the fragment added in onCreate or restored with the
        // activity.
        SmartMeterWizardFragment fragment =
                (SmartMeterWizardFragment) getSupportFragmentManager().findFragmentById(
                        R.id.fragment_flow_wizard_container_steps_frame);
        fragment.launchNextStep();
    }

    @Override
    protected void onExitWizard() {
        // After a sign-up, IntroActivity signs in with the credentials set as this screen's result.
        if (signedUp) {
            finish();
        } else {
            openDashboard();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 100 is SmartMeterWizardFragment's request code for SignupFlowActivity.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            signedUp = true;
            // The sign-up result intent is passed through unchanged, so the caller of start()
            // receives it when this activity finishes.
            setResult(RESULT_OK, data);
        }
    }

    public void openDashboard() {
        Intent intent = new Intent(this, DashboardActivity.class);
        // NEW_TASK with CLEAR_TASK empties the back stack, so Back from the dashboard cannot
        // return to the wizard.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // Back does not step back through wizard pages; it exits the wizard like Skip.
        AnalyticsTracker.getInstance(this).event("act_step_guide_back").send();
        onExitWizard();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new SmartMeterWizardFragment goes into the steps frame on a fresh start; a restored
        // activity keeps the one it had.
        if (savedInstanceState == null) {
            SmartMeterWizardFragment smartMeterWizardFragment = new SmartMeterWizardFragment();

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_flow_wizard_container_steps_frame, smartMeterWizardFragment);
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.show(smartMeterWizardFragment);
            transaction.commit();
        }

        // Sent on every create, including recreation after a configuration change.
        AnalyticsTracker.getInstance(this).event("sv_step_guide_main").send();
    }

}
