/*
 * Shows a scrollable guide for linking the phone to the cube and routes its three buttons through
 * the hosting BaseFlowActivity. The buttons lead to a settings step, the next step, or an online
 * manual in a web view. A parentTag from the arguments is passed to the next step together with a
 * fromDLGuide flag. The scroll offset is kept in CubeSetupFlowActivity through its retry-count
 * accessors: it is saved when next is pressed and restored when the view is built. The next button
 * is enabled again on resume and whenever a gateway is discovered.
 */
package com.quavofen.ecogenie.ui.cubesetup.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import app.ui.activity.BaseFlowActivity;
import app.ui.base.BaseGatewayFragment;

import com.quavofen.ecogenie.ui.cubesetup.CubeSetupFlowActivity;
import com.quavofen.nextenergy.R;
import com.mirilin.lib.gateway.NDGateway;

public class DirectLinkGuideFragment extends BaseGatewayFragment implements View.OnClickListener {
    /**
     * Never changed in this class, so the stage-3 layout is the one inflated.
     */
    private boolean useStage3Layout = true;
    private ScrollView scrollView;
    private TextView settingsText;
    private String parentTag = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Defaults to null when the argument is absent; onClick forwards it unchanged.
            parentTag = getArguments().getString("parentTag", null);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;

        if (useStage3Layout)
            view = inflater.inflate(R.layout.fragment_flow_setup_cube_direct_link_guide_stage_3, container, false);
        else
            view = inflater.inflate(R.layout.fragment_flow_setup_cube_direct_link_guide, container, false);

        this.scrollView = view.findViewById(R.id.cube_setup_dl_scroll_view);
        // Restores the offset saved in onClick as the activity's retry count; for example, a saved
        // value of 300 scrolls the guide down 300 px.
        if (getActivity() instanceof CubeSetupFlowActivity)
            this.scrollView.setScrollY(((CubeSetupFlowActivity) getActivity()).getRetryCount());

        this.nextText = view.findViewById(R.id.fragment_flow_setup_cube_dl_next_tv);

        if (this.nextResId > 0)
            this.nextText.setText(this.nextResId);
        else
            this.nextText.setVisibility(View.GONE);

        this.nextText.setOnClickListener(this);

        this.settingsText = view.findViewById(R.id.fragment_flow_setup_cube_dl_setting_tv);
        this.settingsText.setOnClickListener(this);

        view.findViewById(R.id.fragment_flow_dl_guide_online_manual_btn).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fragment_flow_setup_cube_dl_setting_tv:
                if (getActivity() instanceof BaseFlowActivity) {
                    Bundle args = new Bundle();
                    args.putBoolean("settings", true);
                    ((BaseFlowActivity) getActivity()).openNext(this, args);
                }
                break;
            case R.id.fragment_flow_setup_cube_dl_next_tv:
                if (getActivity() instanceof BaseFlowActivity) {
                    Bundle args = new Bundle();
                    args.putBoolean("fromDLGuide", true);
                    args.putString("parentTag", parentTag);
                    ((BaseFlowActivity) getActivity()).openNext(this, args);
                    // Saved after openNext, so the guide reopens at the same offset.
                    if (getActivity() instanceof CubeSetupFlowActivity)
                        ((CubeSetupFlowActivity) getActivity()).setRetryCount(scrollView.getScrollY());
                }
                break;
            case R.id.fragment_flow_dl_guide_online_manual_btn:
                if (getActivity() instanceof BaseFlowActivity) {
                    Bundle args = new Bundle();
                    args.putBoolean("web", true);
                    ((BaseFlowActivity) getActivity()).openWebView(this, args);
                }
                break;
            default:
                // Any other view falls through to the base class handler.
                super.onClick(v);
                break;
        }
    }

    @Override
    public void onDiscovered(NDGateway gateway) {
        this.nextText.setEnabled(true);
    }

    @Override
    public void onResume() {
        this.nextText.setEnabled(true);
        super.onResume();
    }
}
