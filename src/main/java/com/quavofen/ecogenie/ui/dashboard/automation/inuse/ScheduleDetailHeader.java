/*
 * Drives the header of the schedule detail page. It shows a wrapping row of gateway tabs built
 * from ScheduleEntry items, plus a title, a footer, and a reset area with smart-mode and standby
 * buttons. Each tab's tag holds its entry key, and the selected tab is marked by disabling it,
 * which its background paints in the highlight color. setupGatewayItems starts with the first tab
 * selected, highlightSelected moves the selection by key, and updateHeader switches between the
 * manual and one-tap layouts. One listener serves the tabs and both reset buttons.
 */
package com.quavofen.ecogenie.ui.dashboard.automation.inuse;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.DimensionUtils;

import com.quavofen.ecogenie.ui.dashboard.schedule.model.ScheduleEntry;
import com.quavofen.ecogenie.widget.AutoNextLineLinearLayout;
import com.quavofen.nextenergy.R;

import java.util.List;

public class ScheduleDetailHeader {
  private Object lock = new Object();
  private Context context;
  private TextView titleView;
  private TextView footerView;
  private LinearLayout resetLayout;
  private TextView smartModeView;
  private TextView standbyView;
  private AutoNextLineLinearLayout waterfallLayout;

  public ScheduleDetailHeader(View parent) {
    this.context = parent.getContext();
    this.waterfallLayout = parent.findViewById(R.id.zeh_schedule_detail_item_head_gateway_waterfall_layout);
    this.titleView = parent.findViewById(R.id.zeh_schedule_detail_item_head_title);
    this.footerView = parent.findViewById(R.id.zeh_schedule_detail_item_head_footer);
    this.resetLayout = parent.findViewById(R.id.zeh_schedule_detail_item_head_reset_layout);
    this.smartModeView = parent.findViewById(R.id.zeh_schedule_detail_item_head_smart_mode_textview);
    this.standbyView = parent.findViewById(R.id.zeh_schedule_detail_item_head_standby_textview);
  }

  public void setupGatewayItems(List<ScheduleEntry> gateways, View.OnClickListener tabActionListener) {
    synchronized (this.lock) {
      this.waterfallLayout.removeAllViews();
      for (ScheduleEntry item : gateways) {
        StateListDrawable selector = new StateListDrawable();
        // Each tab gets its own mutated copy of the drawable, so setColor does not recolor the
        // shared resource.
        GradientDrawable normalShape = (GradientDrawable) context.getResources().getDrawable(R.drawable.bg_base_flow_next_btn_normal).getConstantState().newDrawable().mutate();
        normalShape.setColor(0xFFF2F2F2);

        GradientDrawable pressedShape = (GradientDrawable) context.getResources().getDrawable(R.drawable.bg_base_flow_next_btn_normal).getConstantState().newDrawable().mutate();
        pressedShape.setColor(0xFFFFD60B);

        // StateListDrawable uses the first state set that matches. A disabled (selected) or
        // pressed tab is drawn yellow, and the empty set matches everything else, so it must come
        // last.
        selector.addState(new int[]{-android.R.attr.state_enabled}, pressedShape);
        selector.addState(new int[]{android.R.attr.state_pressed}, pressedShape);
        selector.addState(new int[]{}, normalShape);

        TextView newTab = new TextView(context);
        // Each tab is 26dp high and at least 70dp wide, with 13dp horizontal and 4dp vertical
        // padding.
        newTab.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, DimensionUtils.dpToPx(26)));
        newTab.setMinWidth(DimensionUtils.dpToPx(70));
        newTab.setGravity(Gravity.CENTER);

        int horizontalPadding = DimensionUtils.dpToPx(13);
        int verticalPadding = DimensionUtils.dpToPx(4);
        newTab.setBackground(selector);
        newTab.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        newTab.setText(item.label);
        // The key in the tag is what highlightSelected compares against.
        newTab.setTag(item.key);

        waterfallLayout.addView(newTab);
        newTab.setOnClickListener(tabActionListener);
      }

      // The first gateway starts selected. An empty list leaves no tab selected.
      if (waterfallLayout.getChildCount() > 0) {
        this.waterfallLayout.getChildAt(0).setEnabled(false);
        this.waterfallLayout.getChildAt(0).setClickable(false);
      }

      // The two reset buttons get the listener even when there are no gateways.
      this.smartModeView.setOnClickListener(tabActionListener);
      this.standbyView.setOnClickListener(tabActionListener);
    }

  }

  public void highlightSelected(String id) {
    synchronized (this.lock) {
      for (int i = 0; i < this.waterfallLayout.getChildCount(); i++) {
        View child = this.waterfallLayout.getChildAt(i);
        // The matching tab is disabled and every other tab is re-enabled, so an unknown id leaves
        // every tab enabled.
        if (child.getTag().toString().equals(id)) {
          child.setEnabled(false);
          child.setClickable(false);
        } else {
          child.setEnabled(true);
          child.setClickable(true);
        }
      }
    }
  }

  /**
   * Update header.
   * @param isManual whether the manual page is shown
   * @param standbyDisable whether the reset layout stays hidden in manual mode
   */
  public void updateHeader(boolean isManual, boolean standbyDisable) {
    synchronized (this.lock) {
      // Manual mode hides the tabs and the footer and shows the reset area unless standbyDisable
      // is set. One-tap mode always hides the reset area.
      if (isManual) {
        this.titleView.setText(R.string.str_automation_schedule_hems_manual_page_copy);
        this.waterfallLayout.setVisibility(View.GONE);
        this.footerView.setVisibility(View.GONE);
        if(!standbyDisable) {
          this.resetLayout.setVisibility(View.VISIBLE);
        }else{
          this.resetLayout.setVisibility(View.GONE);
        }
      } else {
        this.titleView.setText(R.string.str_automation_schedule_hems_one_tap_page_copy);
        this.resetLayout.setVisibility(View.GONE);
        this.waterfallLayout.setVisibility(View.VISIBLE);
        this.footerView.setVisibility(View.VISIBLE);
      }
    }
  }
}
