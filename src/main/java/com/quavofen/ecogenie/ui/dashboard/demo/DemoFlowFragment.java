/*
 * Shows a static description page for one of six demo types, each pairing a title resource with a
 * description resource. The type travels in the fragment arguments as its constant name and is
 * read back as soon as the arguments are set.
 */
package com.quavofen.ecogenie.ui.dashboard.demo;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.ui.base.BaseFragment;
import com.quavofen.nextenergy.R;

/**
 * Page shown in place of a tab or card detail while the user is signed out by hand (demo mode):
 * it tells what the real page offers once a gateway is set up.
 */
public class DemoFlowFragment extends BaseFragment {

    public enum DemoFlowType {
        ControlTab(R.string.homepage_control_tab, R.string.str_demo_flow_control),
        AutomationTab(R.string.homepage_automation_tab, R.string.str_demo_flow_automation),
        NotifyTab(R.string.homepage_notify_tab, R.string.str_demo_flow_notify),
        ManageTab(R.string.homepage_manager_tab, R.string.str_demo_flow_manage),
        ConsumpCard(R.string.lab_nav_eug, R.string.str_demo_flow_consumption),
        BudgetCard(R.string.monthly_budget, R.string.str_demo_flow_budget);

        final int titleRes;
        final int descriptionRes;

        DemoFlowType(int titleRes, int descriptionRes) {
            this.titleRes = titleRes;
            this.descriptionRes = descriptionRes;
        }
    }

    /**
     * Used when no arguments have been set.
     */
    private DemoFlowType type = DemoFlowType.ControlTab;

    public static DemoFlowFragment newInstance(DemoFlowType type) {
        DemoFlowFragment fragment = new DemoFlowFragment();
        Bundle args = new Bundle();
        args.putString("demo_flow_type", type.name());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // The arguments must hold a constant name under demo_flow_type; newInstance always puts
        // one there, and valueOf throws on any other string. The type is known from the moment the
        // arguments are attached, before the view is inflated.
        type = DemoFlowType.valueOf(args.getString("demo_flow_type"));
    }

    @Override
    protected void onViewInflated(View view) {
        ((TextView) view.findViewById(R.id.fragment_demo_flow_description)).setText(type.descriptionRes);
    }

    @Override
    public int getTitleResId() {
        return type.titleRes;
    }

    @Override
    public String getServiceName() {
        // For example, BudgetCard gives demo_flow_BudgetCard.
        return "demo_flow_" + type.name();
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_dashboard_demo_flow;
    }
}
