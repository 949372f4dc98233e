/*
 * Automation dashboard tab holding a two-page ViewPager: page 0 is AutomationAllDeviceFragment and
 * page 1 is AutomationInuseFragment, with titles loaded from strings on each resume. The pager
 * adapter is created once, and both child fragments keep a reference to it. Through that reference
 * they can switch pages: showGatewayPage selects a gateway on page 1 and moves there, and
 * resetToFirstPage returns to page 0. In debug mode a settings menu item lets one associated
 * gateway's ZEH schedule be reset to AUTO.
 */
package com.quavofen.ecogenie.ui.dashboard.automation;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.gateway.manager.GatewayManager;
import app.ui.base.BaseFragment;
import app.log.AppLog;
import com.google.android.material.tabs.TabLayout;
import com.quavofen.ecogenie.application.MiriLinApplication;
import com.quavofen.ecogenie.ui.dashboard.schedule.status.ScheduleDeviceHelper;
import com.quavofen.nextenergy.R;
import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.internal.event.zeh.ZEHSchedule;
import com.mirilin.lib.internal.gateway.GenericNDGateway;

import java.util.ArrayList;
import java.util.List;

public class AutomationMainFragment extends BaseFragment {
  private ViewPager viewPager;
  private TabLayout tabLayout;
  /**
   * Static and shared by every instance. Its length of 2 fixes the page count, even before
   * onResume fills in the titles.
   */
  private static final String[] pageTitles = new String[2];

  private AutomationPagerAdapter pagerAdapter;

  @TargetApi(android.os.Build.VERSION_CODES.M)
  @Override
  protected void onViewInflated(View v) {
    viewPager = (ViewPager) v.findViewById(R.id.fragment_dashboard_automation_main_view_pager);
    tabLayout = v.findViewById(R.id.fragment_dashboard_automation_main_tab);
  }

  @Override
  public int[] getMenuItemIds() {
    // The settings item is offered only in debug mode; otherwise the base class decides the menu.
    if (MiriLinApplication.debugMode) {
      return new int[]{
              R.id.dashboard_menu_settings
      };
    }
    return super.getMenuItemIds();
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    if (MiriLinApplication.debugMode && item.getItemId() == R.id.dashboard_menu_settings) {
      // The dialog's item index `which` maps back into this same list, so the list must stay in
      // name order.
      final List<NDGateway> gateways = GatewayManager.getInstance(getContext()).getAssociatedNDGatewayList();
      final List<CharSequence> items = new ArrayList<>(gateways.size());

      for (NDGateway gw : gateways) {
        items.add(gw.getName());
      }

      AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
      builder.setTitle("Reset ZEH schedule to Auto");
      builder.setItems(items.toArray(new CharSequence[items.size()]), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          AppLog.debugTagged("tab_automation_main", "Use Eng Mode reset to Auto [" + gateways.get(which).getName() + "]");
          GenericNDGateway gateway = (GenericNDGateway) gateways.get(which);
          // A fresh schedule with only the AUTO mode set. Both result callbacks are empty, so
          // success or failure is not reported.
          ZEHSchedule schedule = new ZEHSchedule();
          schedule.setMode(ScheduleDeviceHelper.ScheduleMode.AUTO.getMode());
          gateway.setZEHSchedule(schedule, new NDGateway.INDGatewayResultCallback<Void>() {
            @Override
            public void onFailure(NDGateway pNdGateway, Throwable pThrowable) {
            }

            @Override
            public void onSuccess(NDGateway pNdGateway, Void pV) {
            }
          });
        }
      });
      builder.show();
      // Returning true marks the item as handled, so the base class does not see it.
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {

  }

  @Override
  public void onResume() {
    super.onResume();

    pageTitles[0] = getString(R.string.str_automation_recommend_schedule_list_page);
    pageTitles[1] = getString(R.string.str_automation_using_schedule_list_page);

    // The adapter is kept across resumes, so the child fragments and their adapter references
    // survive. The pager view is re-attached each time.
    if (pagerAdapter == null) {
      pagerAdapter = new AutomationPagerAdapter(getChildFragmentManager());
    }

    pagerAdapter.setViewPager(viewPager);

    viewPager.setAdapter(pagerAdapter);
    tabLayout.setupWithViewPager(viewPager);
  }

  /**
   * Owns both child fragments and gives each a reference back to itself, so the pages can drive
   * page changes.
   */
  public class AutomationPagerAdapter extends FragmentPagerAdapter {
    ViewPager viewPager;

    /**
     * Default instances; instantiateItem replaces them if the fragment manager hands back restored
     * ones.
     */
    AutomationAllDeviceFragment recommendFragment = new AutomationAllDeviceFragment();
    AutomationInuseFragment usingFragment = new AutomationInuseFragment();

    AutomationPagerAdapter(FragmentManager fm) {
      super(fm);

      recommendFragment.setPagerAdapter(this);
      usingFragment.setPagerAdapter(this);
    }

    @Override
    public Fragment getItem(int position) {
      // getItem is called to instantiate the fragment for the given page.
      if (position == 0) {
        return recommendFragment;
      }
      return usingFragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      // The fragment manager may hand back a restored instance instead of calling getItem.
      Object item = super.instantiateItem(container, position);
      // Rebinding the references makes showGatewayPage reach the fragment that is actually on
      // screen.
      if (item instanceof AutomationAllDeviceFragment) {
        recommendFragment = (AutomationAllDeviceFragment) item;
        recommendFragment.setPagerAdapter(this);
      } else if (item instanceof AutomationInuseFragment) {
        usingFragment = (AutomationInuseFragment) item;
        usingFragment.setPagerAdapter(this);
      }
      return item;
    }

    /**
     * The gateway is selected before the page switch. Without a pager only the selection happens.
     */
    void showGatewayPage(final NDGateway gateway) {
      usingFragment.selectGatewayById(gateway.getID());

      if (viewPager != null) {
        viewPager.setCurrentItem(1, true);
      }
    }

    void resetToFirstPage() {
      if (viewPager != null) {
        viewPager.setCurrentItem(0, true);
      }
    }

    @Override
    public CharSequence getPageTitle(int position) {
      // Positions 0 and 1 map to the stored titles; any other position gives null.
      switch (position) {
        case 0:
        case 1:
          return pageTitles[position];
      }
      return null;
    }

    @Override
    public int getCount() {
      return pageTitles.length;
    }

    void setViewPager(ViewPager viewPager) {
      this.viewPager = viewPager;
    }
  }

  @Override
  public String getServiceName() {
    return "tab_automation_main";
  }

  @Override
  public int getLayoutResId() {
    return R.layout.fragment_dashboard_automation_main;
  }

  @Override
  public int getTitleResId() {
    return R.string.str_general_automation;
  }
}
