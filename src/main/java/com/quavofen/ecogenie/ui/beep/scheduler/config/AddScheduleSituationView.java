/*
 * Offers a choice between two schedule situations, opening or closing the AC, and opens the
 * matching situation configuration page. The constructor makes this page the click listener of
 * both option layouts. A click maps the tapped layout to a SituationType, builds a
 * SituationConfigPresenter on a freshly inflated configuration layout and passes it to the
 * activity's navigator. onShow sets the top bar title and hides the top bar each time the page
 * appears.
 */
package com.quavofen.ecogenie.ui.beep.scheduler.config;

import android.view.View;
import android.widget.RelativeLayout;

import app.log.AppLog;
import com.quavofen.ecogenie.ui.beep.scheduler.HTIRScheduleActivityV2;
import com.quavofen.ecogenie.ui.beep.scheduler.navigation.ActivityPage;
import com.quavofen.ecogenie.ui.beep.scheduler.navigation.PageNavigator;
import com.quavofen.nextenergy.R;

public class AddScheduleSituationView extends ActivityPage implements View.OnClickListener {

    private String logTag = "AddScheduleSelect";

    private RelativeLayout openAcLayout;
    private RelativeLayout closeAcLayout;

    /**
     * Both option layouts must exist in root, since a missing id leaves a null field and setting
     * its listener throws.
     */
    public AddScheduleSituationView (HTIRScheduleActivityV2 activity, View root) {
        super(activity, root);
        openAcLayout = root.findViewById(R.id.view_beep_scheduling_select_situation_rl_openAC);
        closeAcLayout = root.findViewById(R.id.view_beep_scheduling_select_situation_rl_closeAC);
        openAcLayout.setOnClickListener(this);
        closeAcLayout.setOnClickListener(this);
    }

    /**
     * Each call inflates a new layout and creates a new presenter, so every click builds a
     * separate page.
     */
    private void showSituationConfig(SituationConfigPresenter.SituationType situation) {
        SituationConfigPresenter situationConfigPresenter =
                new SituationConfigPresenter(getActivity(),
                        PageNavigator.inflateView(getContext(), R.layout.view_beep_config_scheduling_situation),
                        situation);
        // A navigation failure is only printed, and the user stays on this page.
        try {
            getActivity().getNavigator().navigateTo(situationConfigPresenter, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onShow() {
        // This page names itself and hides the function button; the situation page shows it again.
        getActivity().getTopBar().setTitle(getContext().getResources().getString(R.string.str_control_add_schedule));
        getActivity().getTopBar().setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        PageNavigator.disableClicksBriefly(v);
        // Clicks from any view other than the two option layouts do nothing.
        switch (v.getId()) {
            case R.id.view_beep_scheduling_select_situation_rl_openAC:
                AppLog.debugTagged(logTag, "click openAC");
                showSituationConfig(SituationConfigPresenter.SituationType.OPEN_AC);
                break;
            case R.id.view_beep_scheduling_select_situation_rl_closeAC:
                AppLog.debugTagged(logTag, "click closeAC");
                showSituationConfig(SituationConfigPresenter.SituationType.CLOSE_AC);
                break;
        }
    }
}
