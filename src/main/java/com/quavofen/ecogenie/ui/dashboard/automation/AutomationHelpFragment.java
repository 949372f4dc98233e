/*
 * Shows the one-touch schedule help page. Tapping its help text opens the schedule FAQ link
 * through openUrl.
 */
package com.quavofen.ecogenie.ui.dashboard.automation;

import android.view.View;
import android.widget.TextView;

import app.ui.base.BaseFragment;

import com.quavofen.nextenergy.R;

public class AutomationHelpFragment extends BaseFragment implements View.OnClickListener
{
    private TextView helpTextView;



    @Override
    protected void onViewInflated(View v)
    {
        helpTextView = v.findViewById(R.id.fragment_dashboard_automation_help_tv);


        helpTextView.setOnClickListener(this);
    }

    @Override
    public String getServiceName()
    {
        return "AutomationHelp";
    }

    @Override
    public int getLayoutResId()
    {
        return R.layout.fragment_dashboard_automation_help;
    }

    @Override
    public int getTitleResId()
    {
        return R.string.str_automation_schedule_hems_one_touch_page_title;
    }

    /**
     * Only the help text is given this listener in onViewInflated, so any other ID falls through
     * to the default case and nothing happens.
     */
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.fragment_dashboard_automation_help_tv:
                openUrl(getString(R.string.hyperlink_zeh_schedule_faq));
                break;

            default:
                break;
        }
    }
}
