/*
 * Shows a budget card's billing-month chart: daily usage bars for this month, a line for last
 * period's usage, the remaining budget in an extra title view, and a per-day detail table. On each
 * resume it connects to a background thread through LiveData. When that thread arrives, the
 * observer gives its handler to the card data and registers the fragment as chart-data listener;
 * onPause undoes both. The card data then calls onFeesUpdated with fee entries for both months,
 * which builds chart points and hands them to onChartsUpdated, and that method posts all view work
 * onto the fragment's own handler.
 */
package com.quavofen.ecogenie.ui.dashboard.budget;

import android.graphics.Color;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import app.gateway.manager.PermissionChecker;
import app.threads.BackgroundThread;
import app.threads.BackgroundViewModel;
import app.ui.base.CardFragment;
import app.util.CalendarHelper;
import app.util.FeeHelper;
import app.log.DiagnosticsReport;

import com.quavofen.ecogenie.ui.dashboard.DashboardActivity;
import com.quavofen.ecogenie.ui.dashboard.data.card.consumption.EnergyCardData;
import com.quavofen.ecogenie.ui.dashboard.consumption.BaseConsumptionChartFragment;
import com.quavofen.ecogenie.ui.dashboard.widget.ConsumptionChart;
import com.quavofen.nextenergy.R;
import com.mirilin.lib.internal.accessory.device.NDEnergyDevice;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class BudgetChartFragment extends BaseConsumptionChartFragment<ConsumptionChart.DataPoint, EnergyCardData> implements EnergyCardData.ChartDataListener {
	@Override
	public int[] getMenuItemIds() {
		// The edit item is offered only when the host has the budget-setting feature; if the card
		// data is unavailable the exception is swallowed and an empty menu results.
		boolean hasBudgetSettingPermission = false;
		try {
			String hostId = getCardData().getHostId();
			hasBudgetSettingPermission = PermissionChecker.hasFeature(getActivity(), hostId, PermissionChecker.Feature2.BUDGET_SETTING);
		} catch (CardFragment.CardDataException e) {
			e.printStackTrace();
		}
		if (hasBudgetSettingPermission) {
			return new int[]{R.id.dashboard_menu_edit};
		} else {
			return new int[]{};
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The click is consumed (true) even when creating the setting fragment throws.
		if (item.getItemId() == R.id.dashboard_menu_edit && getActivity() instanceof DashboardActivity) {
			try {
				((DashboardActivity)getActivity()).showFragment(CardFragment.create(BudgetSettingFragment.class, getCardData(), null));
			} catch (CardFragment.CardDataException e) {
				e.printStackTrace();
			}
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public int getTitleResId() {
		return R.string.electricity_usage_compare;
	}

	@Override
	public void onPause() {
		try {
			getCardData().removeListener(this);
		} catch (CardFragment.CardDataException e) {
			e.printStackTrace();
		}
		// monthData is only assigned in onResume, so the null check covers a pause that arrives
		// first.
		if (monthData != null) {
			monthData.removeObservers(this);
		}
		super.onPause();
	}

	@Override
	public boolean shouldShowSummary() {
		return false;
	}

	LiveData<BackgroundThread> monthData;
	@Override
	public void onResume() {
		super.onResume();
		// A fresh connection and observer are made on every resume, matching the removal in
		// onPause.
		monthData = ViewModelProviders.of(this).get(BackgroundViewModel.class).connect("budget_chart_fragment", true);
		monthData.observe(this, monthObserver);
	}

	@Override
	public boolean hasGateway() {
		return false;
	}
	@Override
	public void onGatewayReady() {}

	@Override
	public ChartType getChartType() {
		return ChartType.Budget;
	}

	@Override
	public NDEnergyDevice.EnergyType getEnergyType() {
		return NDEnergyDevice.EnergyType.CUMULATIVE_NORMAL;
	}

	/**
	 * Day labels for the table, e.g. March 7 gives "3/7".
	 */
	final SimpleDateFormat dayFormat = new SimpleDateFormat("M/d");

	/**
	 * Created with the fragment, so posted chart work runs on that creating thread's looper rather
	 * than the background thread that delivers fees.
	 */
	Handler handler = new Handler();
	@Override
	public void onFeesUpdated(final List<FeeHelper.FeeEntry> currMonth, final List<FeeHelper.FeeEntry> lastMonth) {
		// Fee callbacks can arrive after the fragment is detached; getString and views would then
		// be unusable.
		if (!isAdded()) {
			return;
		}

		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Calendar cal = Calendar.getInstance();

		int[] barColors = new int[] {
				Color.rgb(254, 206, 58)
		};

		List<ConsumptionChart.DataPoint> currMonthData = new ArrayList<>(currMonth.size());
		int idx = 0;
		// Each current-month entry becomes one point with degree as primary value and fee as
		// secondary value, indexed 0, 1, 2 in list order.
		for (FeeHelper.FeeEntry entry : currMonth) {
			ConsumptionChart.DataPoint point = new ConsumptionChart.DataPoint(new double[] { entry.getDegree() }, new double[] { entry.getFee() }, barColors, idx);
			currMonthData.add(point);
			idx++;
		}

		// Only the first entry's timestamp is logged, as a check of which month was received.
		if (currMonth != null && !currMonth.isEmpty()) {
			cal.setTimeInMillis(currMonth.get(0).getTimestamp());
			DiagnosticsReport.logDebug("BudgetChart", "onMonthDataChange(): currMonth= " + sdf.format(cal.getTime()));
		}

		barColors = new int[] {
				Color.rgb(254, 206, 58)
		};

		List<ConsumptionChart.DataPoint> lastMonthData = new ArrayList<>(lastMonth.size());
		idx = 0;
		for (FeeHelper.FeeEntry entry : lastMonth) {
			// Last-month points carry no secondary values, so only their degree is drawn.
			ConsumptionChart.DataPoint point = new ConsumptionChart.DataPoint(new double[] { entry.getDegree() }, new double[0], barColors, idx);
			lastMonthData.add(point);
			idx++;
		}

		if (lastMonth != null && !lastMonth.isEmpty()) {
			cal.setTimeInMillis(lastMonth.get(0).getTimestamp());
			DiagnosticsReport.logDebug("BudgetChart", "onMonthDataChange(): lastMonth= " + sdf.format(cal.getTime()));
		}

		onChartsUpdated(currMonthData, lastMonthData);
	}

	@Override
	public void onRangeChanged(ConsumptionChart.DataRange range, long timestamp) {}

	@Override
	protected void bindViews(View rootView) {
		super.bindViews(rootView);
		// budgetValueView must be bound here before onChartsUpdated writes the remaining budget
		// into it.
		ConstraintLayout extraTitle = (ConstraintLayout) inflateExtraTitle(R.layout.view_component_budget_title);

		budgetValueView = extraTitle.findViewById(R.id.view_component_budget_title_left_value);
	}

	TextView budgetValueView;

	private Handler refreshHandler;
	Observer<BackgroundThread> monthObserver = new Observer<BackgroundThread>() {
		@Override
		public void onChanged(BackgroundThread backgroundThread) {
			// Null emissions are ignored; each non-null one sets the handler and adds the listener
			// again.
			if (backgroundThread != null) {
				refreshHandler = backgroundThread.getHandler();
			} else {
				return;
			}

			try {
				getCardData().setHandler(refreshHandler);
				getCardData().addListener(BudgetChartFragment.this);
			} catch (CardFragment.CardDataException e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	public void updateDetailTable(String tableTitle, String[] header, List<ConsumptionChart.DataPoint> detailListData) {
		super.updateDetailTable(tableTitle, header, detailListData);
		try {
			// Row labels come from the billing month's day timestamps starting at index 1, so the
			// first point is labelled with the second entry; if there are more points than
			// remaining days, the index exception is caught and later rows are not added.
			List<Long> tsRange = CalendarHelper.getCurrentMonthDays(getCardData().getRatePlan().getBillingDay());
			int idx = 1;
			for (ConsumptionChart.DataPoint p : detailListData) {
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(p.getTimestamp());
				String currMonthStr = "--";
				// Current column is secondary sum plus extra value, e.g. 1.2 + 0.3 gives "1.50";
				// it shows "--" if that total or the primary sum is negative.
				if (p.getSecondarySum()+p.getExtraValue() < 0 || p.getPrimarySum() < 0) {
					currMonthStr = "--";
				} else {
					currMonthStr = String.format("%.02f", p.getSecondarySum()+p.getExtraValue());
				}
				String lastMonthStr = "--";
				// A negative primary sum marks last period's value as missing.
				if (p.getPrimarySum() < 0) {
					lastMonthStr = "--";
				} else {
					lastMonthStr = String.format("%.02f", p.getPrimarySum());
				}

				String[] formatArr = new String[]{dayFormat.format(tsRange.get(idx)), currMonthStr, lastMonthStr};
				// Three columns of equal weight, all in footnote style.
				TableRow summary_row = createSummaryRow(formatArr,
						new int[]{1, 1, 1},
						new int[]{R.style.Footnote, R.style.Footnote, R.style.Footnote});

				addDetailView(summary_row);

				idx++;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onChartsUpdated(final List<ConsumptionChart.DataPoint> currData, final List<ConsumptionChart.DataPoint> lastData) {
		// Callers may be on the background thread, so every view update is posted to the
		// fragment's handler.
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					// The chart's x range runs from the first to the last day timestamp of the
					// current billing month.
					List<Long> tsRange = CalendarHelper.getCurrentMonthDays(getCardData().getRatePlan().getBillingDay());
					final long from = tsRange.get(0);
					final long to = tsRange.get(tsRange.size()-1);

					final Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis(from);

					// Calendar.MONTH is zero-based, so March yields 3 in the table title.
					updateDetailTable(String.format("%d%s%s", (cal.get(Calendar.MONTH) + 1), getString(R.string.lab_seg_m), getString(R.string.lab_nav_eug)),
							new String[]{getString(R.string.lab_list_d), getString(R.string.lab_list_c), getString(R.string.lab_list_tu)}, currData);

					// Set Budget data
					try {
						// A negative budget is treated as unset and shown as "--"; otherwise the
						// remaining amount is shown with two decimals.
						if (getCardData().getBudget() < 0) {
							budgetValueView.setText("--");
						} else {
							budgetValueView.setText(String.format("%.2f", getCardData().getRemaining()));
						}
					} catch (CardFragment.CardDataException e) {
						e.printStackTrace();
					}
					// The chart is reset and cleared before configuration so series from an
					// earlier update are not drawn twice; this month goes in as bars, last period
					// as a line.
					getConsumptionChart().reset();
					getConsumptionChart().setCallback(BudgetChartFragment.this);
					getConsumptionChart().clearData();
					getConsumptionChart().setDataDigits(1);
					getConsumptionChart().setUnitY(getString(R.string.str_general_kwh));
					getConsumptionChart().setUnitInfo(getString(R.string.lab_val_cur));
					getConsumptionChart().setUnitX(getString(R.string.lab_list_d));
					getConsumptionChart().setDataAggregateRange(ConsumptionChart.DataRange.DATA_RANGE_MONTH);
					getConsumptionChart().setRange(true, true, from, to);
					getConsumptionChart().addBarData(getString(R.string.this_month), currData, ConsumptionChart.MarkerStyle.DOT);
					getConsumptionChart().addLineData(getString(R.string.usage_last_period), lastData, ConsumptionChart.MarkerStyle.LINE);
				} catch (ConsumptionChart.ChartException e) {
					e.printStackTrace();
				} catch (CardFragment.CardDataException e) {
					e.printStackTrace();
				}
			}
		});
	}
}
