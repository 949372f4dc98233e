/*
 * Binds one card view that holds a list of accessory rows, a title and subtitle chosen by schedule
 * mode, a "more" link, a three-state turn-on button and a loading overlay. The overlay is inflated
 * lazily from a stub. The turn-on button stays disabled until setTurnOnState(ENABLE) is called.
 */
package com.quavofen.ecogenie.ui.dashboard.automation.inuse;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.quavofen.ecogenie.ui.dashboard.schedule.model.ScheduleEntry;
import com.quavofen.ecogenie.ui.dashboard.schedule.status.ScheduleDeviceHelper;
import com.quavofen.nextenergy.R;

public class AllDeviceCard extends AccessoryListView {

  private CardView card;
  private TextView titleView;
  private TextView contentView;
  private TextView moreView;
  private TextView turnOnView;


  /**
   * Controls both the label and the enabled state of the turn-on button.
   */
  public enum TurnOnState {
    ENABLE,
    DISABLE,
    STARTED,

  }

  public AllDeviceCard(Context context, View view) {
    super(context);
    card = (CardView) view;
    tableLayout = (TableLayout) view.findViewById(R.id.fragment_dashboard_automation_tab_all_device_card_accessory_tablelayout);
    maskView = (View) view.findViewById(R.id.fragment_dashboard_automation_tab_all_device_card_mask_view);
    titleView = view.findViewById(R.id.fragment_dashboard_automation_tab_all_device_card_title_tv);
    contentView = view.findViewById(R.id.fragment_dashboard_automation_tab_all_device_card_content_tv);
    moreView = view.findViewById(R.id.fragment_dashboard_automation_tab_all_device_card_more_tv);
    turnOnView = view.findViewById(R.id.fragment_dashboard_automation_tab_all_device_card_turn_on_tv);

    //default is disable
    turnOnView.setEnabled(false);
    turnOnView.setClickable(false);

  }

  public void setClickListener(View.OnClickListener onClickListener) {
    moreView.setOnClickListener(onClickListener);
    turnOnView.setOnClickListener(onClickListener);
    // The "more" link, the turn-on button and the whole card share one listener, so the listener
    // must tell them apart by view.
    card.setOnClickListener(onClickListener);
  }

  public void setLoading(boolean loading) {
    synchronized (this) {
      // The stub exists only until its first inflate. After that it is gone from the hierarchy,
      // and the overlay is found by its own id. If hide is called before any show, loadingView is
      // null, which the check below handles.
      ViewStub loadingStub = card.findViewById(R.id.fragment_dashboard_automation_tab_all_device_card_loading_stub);
      View loadingView = card.findViewById(R.id.fragment_dashboard_automation_tab_all_device_card_loading);

      if (loading) {
        if (loadingStub != null) {
          loadingView = loadingStub.inflate();
        }

        // Integer.MAX_VALUE read as ARGB is 0x7FFFFFFF, which is white at about half opacity.
        loadingView.setBackgroundColor(Integer.MAX_VALUE);
        loadingView.setVisibility(View.VISIBLE);
      } else {
        if (loadingView != null) {
          loadingView.setVisibility(View.GONE);
        }
      }
    }
  }

  @Override
  protected void addRow(TableLayout layout, ScheduleEntry item) {
    // The label goes into the row's second cell. The tag lets indexOfKey find this row later.
    TableRow row = (TableRow) LayoutInflater.from(this.context).inflate(R.layout.zeh_schedule_all_device_accessory_item, null);
    ((TextView) row.getChildAt(1)).setText(item.label);
    row.setTag(item);
    layout.addView(row);
  }

  public void setModeView(ScheduleDeviceHelper.ScheduleMode mode) {
    // AUTO and MANUAL share the same texts and show "more". IIJ hides "more" and marks the button
    // as already started. Any other mode leaves the card unchanged.
    switch (mode) {
      case AUTO:
      case MANUAL: {
        moreView.setVisibility(View.VISIBLE);
        moreView.setClickable(true);
        titleView.setText(R.string.str_general_automation_schedule_hems_one_tap);
        contentView.setText(R.string.str_automation_schedule_hems_one_tap_subtitle);
      }
      ;
      break;
      case IIJ: {
        moreView.setVisibility(View.GONE);
        moreView.setClickable(false);
        titleView.setText(R.string.str_automation_schedule_hems_non_ecogenie_service_title);
        contentView.setText(R.string.str_automation_schedule_hems_non_ecogenie_service_subtitle);
        setTurnOnState(TurnOnState.STARTED);
      }
      ;
      break;
      default: {
      }
      ;
      break;
    }
  }

  public void setTurnOnState(TurnOnState state) {
    synchronized (this) {
      // ENABLE and DISABLE show the same label and differ only in whether the button is enabled
      // and clickable. STARTED shows the already-on text with the button disabled.
      switch (state) {
        case ENABLE: {
          turnOnView.setText(R.string.str_general_turn_on);
          turnOnView.setEnabled(true);
          turnOnView.setClickable(true);
        }
        ;
        break;
        case DISABLE: {
          turnOnView.setText(R.string.str_general_turn_on);
          turnOnView.setEnabled(false);
          turnOnView.setClickable(false);

        }
        ;
        break;
        case STARTED: {
          turnOnView.setText(R.string.str_general_turnd_on_already);
          turnOnView.setEnabled(false);
          turnOnView.setClickable(false);
        }
        ;
        break;
        default:
          break;
      }
    }
  }
}
