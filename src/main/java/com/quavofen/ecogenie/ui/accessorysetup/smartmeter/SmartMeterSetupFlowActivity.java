/*
 * Runs the smart meter setup as a chain of fragments keyed by flow tag. onCreate pushes the intro
 * page ("set sm 01", step -1), and createFragment turns the tag of the current step into the next
 * step. The chain runs from gateway selection (step 0) through the light check (step 1) to meter
 * association (step 2). Steps 01 to 03 can instead open a help WebViewFragment when openNext gets
 * a "web" flag, which onHelpClicked and openWebView supply. The chosen gateway and a choice group
 * live on the activity behind getters and setters, and only the gateway's ID survives recreation.
 */
package com.quavofen.ecogenie.ui.accessorysetup.smartmeter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import app.gateway.manager.GatewayManager;
import app.ui.activity.BaseFlowActivity;
import app.ui.base.BaseFlowFragment;
import app.ui.base.WebViewFragment;

import com.quavofen.ecogenie.ui.accessorysetup.smartmeter.associate.AssociateMeterFragment;
import com.quavofen.ecogenie.ui.accessorysetup.smartmeter.associate.CubeSelectFragment;
import com.quavofen.ecogenie.widget.InfoDialog;
import com.quavofen.nextenergy.R;
import com.mirilin.lib.gateway.NDGateway;

import java.util.ArrayList;
import java.util.List;

public class SmartMeterSetupFlowActivity extends BaseFlowActivity {
    /**
     * Only its ID goes into the saved state; onCreate looks it up again through GatewayManager
     * after recreation.
     */
    private NDGateway gateway;
    /**
     * One WebViewFragment is shared by all three help pages; each request overwrites its tag and
     * arguments before returning it.
     */
    private BaseFlowFragment webFragment;
    /**
     * Not part of the saved state, so after recreation it stays null until setChoiceGroup is
     * called again.
     */
    private ChoiceGroup choiceGroup;

    public NDGateway getGateway() {
        return gateway;
    }

    public ChoiceGroup getChoiceGroup() {
        return choiceGroup;
    }

    /**
     * This method should be called when the setup flow ends, in order to complete result delivery process.
     */
    public void finishSetup() {
        // The result is set before finish so it reaches the activity that called startSetupFlow.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Starts this activity for a result.
     *
     * @param context     Calling context, must be an activity.
     * @param requestCode Code for the result that will be delivered back to calling activity.
     */
    public static void startSetupFlow(Context context, int requestCode) {
        // The cast throws ClassCastException for a context that is not an Activity, such as an
        // application context.
        Intent intent = new Intent(context, SmartMeterSetupFlowActivity.class);
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    @Override
    public void onHelpClicked(BaseFlowFragment fragment, InfoDialog.ConfirmListener listener) {
        // Help is routed through openNext with "web" set to true, so createFragment returns the
        // WebViewFragment for the same tag. Any other tag is ignored, and a null tag makes the
        // switch throw NullPointerException.
        String flowTag = fragment.getFlowTag();
        switch (flowTag) {
            case "set sm 01":
            case "set sm 02":
            case "set sm 03":
                Bundle args = new Bundle();
                args.putBoolean("web", true);
                openNext(fragment, args);
                break;
        }
    }

    @Override
    protected BaseFlowFragment createFragment(String flowTag, Bundle args) {
        BaseFlowFragment fragment;
        Bundle bundle;
        // Unlisted tags, the "web" tags, and "set sm 03" without the help flag all fall through to
        // null. For example, "set sm choose cube" always yields the light check tagged "set sm 02"
        // at step 1.
        switch (flowTag) {
            case "set sm 01":
                // Help page of the first step, otherwise the gateway selection
                if (args != null && args.getBoolean("web", false)) {
                    if (webFragment == null) {
                        webFragment = new WebViewFragment();
                    }
                    webFragment.setFlowTag("set sm 01 web");
                    bundle = new Bundle();
                    // Steps 01 and 03 share this help link resource, while step 02 has its own.
                    bundle.putString("url", getString(R.string.hyperlink_set_sm01_03_help));
                    webFragment.setArguments(bundle);
                    return webFragment;
                }
                fragment = new CubeSelectFragment();
                // This tag is what the next case maps to the light check page.
                fragment.setFlowTag("set sm choose cube");
                fragment.setCurrentStep(0);
                bundle = new Bundle();
                bundle.putInt("title_res_id", R.string.str_general_choose_associate_gateway);
                fragment.setArguments(bundle);
                return fragment;
            case "set sm choose cube":
                // After choosing a gateway, the user is asked to check the cube's light
                fragment = new BaseFlowFragment();
                fragment.setFlowTag("set sm 02");
                fragment.setCurrentStep(1);
                bundle = new Bundle();
                bundle.putInt("title_res_id", R.string.str_general_check_cube_light);
                bundle.putInt("subtitle_res_id", R.string.str_smartmeter_setup_02_subtitle);
                bundle.putInt("next_res_id", R.string.str_general_next_step);
                bundle.putInt("image_res_id", R.drawable.ic_set_smartmeter_page2);
                bundle.putInt("sub_next_res_id", R.string.str_smartmeter_setup_02_no_green_light);
                fragment.setArguments(bundle);
                return fragment;
            case "set sm 02":
                // Help page of the light check, otherwise the association step
                if (args != null && args.getBoolean("web", false)) {
                    if (webFragment == null) {
                        webFragment = new WebViewFragment();
                    }
                    webFragment.setFlowTag("set sm 02 web");
                    bundle = new Bundle();
                    bundle.putString("url", getString(R.string.hyperlink_set_sm_02_help));
                    webFragment.setArguments(bundle);
                    return webFragment;
                }
                // Association takes step 2, the last of the three dots counted by getDotCount.
                fragment = new AssociateMeterFragment();
                fragment.setFlowTag("set sm 03");
                fragment.setCurrentStep(2);
                bundle = new Bundle();
                bundle.putInt("title_res_id", R.string.str_smartmeter_setup_associate_title);
                bundle.putInt("next_res_id", R.string.str_general_next_step);
                fragment.setArguments(bundle);
                return fragment;
            case "set sm 03":
                // The association step only leads to its help page
                if (args != null && args.getBoolean("web", false)) {
                    if (webFragment == null) {
                        webFragment = new WebViewFragment();
                    }
                    webFragment.setFlowTag("set sm 03 web");
                    bundle = new Bundle();
                    bundle.putString("url", getString(R.string.hyperlink_set_sm01_03_help));
                    webFragment.setArguments(bundle);
                    return webFragment;
                }
        }

        return null;
    }

    @Override
    public void openWebView(BaseFlowFragment fragment, Bundle args) {
        // Shows the help page of steps 02 and 03
        String flowTag = fragment.getFlowTag();
        // Step 01 is not listed, so its help page opens only through a direct onHelpClicked call.
        switch (flowTag) {
            case "set sm 02":
            case "set sm 03":
                onHelpClicked(fragment, null);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // super.onCreate has already restored the back stack, so returning here avoids pushing a
        // second intro page on top.
        if (savedInstanceState != null) {
            // The restored step works on the gateway chosen before.
            gateway = GatewayManager.getInstance(this).getNDGateway(savedInstanceState.getString("gateway_id"));
            return;
        }
        // Initial fragment param is made here in order to reuse fragment framework for it
        BaseFlowFragment initialFragment = new BaseFlowFragment();
        // The intro page gets step -1, outside the 0 to 2 range of the dotted steps.
        initialFragment.setFlowTag("set sm 01");
        initialFragment.setCurrentStep(-1);
        Bundle args = new Bundle();
        args.putInt("title_res_id", R.string.str_smartmeter_setup_01_title);
        args.putInt("subtitle_res_id", R.string.str_smartmeter_setup_01_subtitle);
        args.putInt("next_res_id", R.string.str_general_begin_label);
        args.putInt("image_res_id", R.drawable.ic_set_smartmeter_page1);
        initialFragment.setArguments(args);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_fragment_container, initialFragment);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // Adding the intro to the back stack under its tag leaves the count at 1 while it is
        // shown, which onBackPressed depends on.
        transaction.addToBackStack(initialFragment.getFlowTag());
        transaction.setPrimaryNavigationFragment(initialFragment);
        transaction.commit();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gateway != null) {
            outState.putString("gateway_id", gateway.getID());
        }
    }

    public void setChoiceGroup(ChoiceGroup choiceGroup) {
        this.choiceGroup = choiceGroup;
    }

    public void setGateway(NDGateway gateway) {
        this.gateway = gateway;
    }

    @Override
    public void onBackPressed() {
        // With only the intro on the stack, popping it would empty the container, so the activity
        // finishes instead.
        if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public int getHeaderIconRes() {
        return R.drawable.setup_smart_meter_icon;
    }

    @Override
    public int getDotCount() {
        return 3;
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }

    /**
     * Holds a list of strings and a label. The constructor copies the given items into its own
     * list, so later changes to the caller's list do not reach it, but getItems hands out that
     * internal list itself.
     */
    public static class ChoiceGroup {
        private List<String> items = new ArrayList<>();
        private String label = "";

        public ChoiceGroup(List<String> items, String label) {
            // A null list makes addAll throw NullPointerException.
            this.items.addAll(items);
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

        public List<String> getItems() {
            return items;
        }
    }
}
