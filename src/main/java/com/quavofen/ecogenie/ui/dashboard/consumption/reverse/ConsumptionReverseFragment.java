/*
 * Charts reverse (exported) cumulative energy for one card as bars per day, week, month or year,
 * and fills a detail table beneath the chart. onGatewayReady and onRangeChanged both go through
 * loadChartData, which saves the query time and a loading token. It then picks a remote path or a
 * local path. The remote path runs a gateway fee query on an executor task and turns the returned
 * periods into bars with buildChartData; the local path asks the card and gets its answer through
 * onUsageLoaded or onError. Both paths end in renderChart, which drops results whose token is
 * stale and then configures the chart for the current range. bindCard sets the title resources
 * that renderChart later formats.
 */
package com.quavofen.ecogenie.ui.dashboard.consumption.reverse;

import android.annotation.SuppressLint;
import android.os.Bundle;

import com.quavofen.ecogenie.ui.dashboard.DashboardActivity;
import com.quavofen.ecogenie.ui.dashboard.data.card.consumption.EnergyBaseCard;
import com.quavofen.ecogenie.ui.dashboard.data.card.consumption.SaleEnergyCardData;
import com.quavofen.ecogenie.ui.dashboard.data.card.solar.SolarPowerCard;
import com.quavofen.ecogenie.ui.dashboard.consumption.BaseConsumptionChartFragment;
import com.quavofen.ecogenie.ui.dashboard.consumption.InstantChartFragment;
import com.quavofen.ecogenie.ui.dashboard.devicelist.EnergyDataCache;
import com.quavofen.ecogenie.ui.dashboard.widget.ConsumptionChart;
import com.quavofen.ecogenie.ui.dashboard.widget.ConsumptionChart.ChartException;
import com.quavofen.ecogenie.ui.dashboard.widget.ConsumptionChart.DataRange;
import com.quavofen.ecogenie.widget.paging.ListItem;
import com.quavofen.nextenergy.R;
import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.internal.accessory.device.NDEnergyDevice;
import com.mirilin.lib.internal.gateway.operation.execute.ExecuteManager;
import com.mirilin.lib.internal.parser.ChargeEventJsonParser;

import app.electricity.plan.ConsumptionChartBuilder;
import app.electricity.plan.ConsumptionChartBuilder.ConsumptionChartData;
import app.electricity.plan.ConsumptionChartBuilder.CostGroup;
import app.electricity.plan.ConsumptionChartBuilder.PeriodData;
import app.electricity.plan.ElectricityPlanFactory;
import app.electricity.plan.MeterPlan;
import app.electricity.plan.RatePlan;
import app.energy.plan.EpmQueryBuilder;
import app.ui.base.CardFragment;
import app.ui.base.CardFragment.CardDataException;
import app.util.CalendarHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class ConsumptionReverseFragment extends BaseConsumptionChartFragment<ConsumptionChart.DataPoint, SaleEnergyCardData>
        implements EnergyBaseCard.ConsumptionCallback {
	
	/**
	 * Set on every load; a negative value means nothing has been queried yet, so onGatewayReady
	 * falls back to the current time.
	 */
	private long lastQueryTime = -1;
	/**
	 * Token returned by showLoading for the latest load; renderChart ignores any result arriving
	 * after a newer load has changed getLoadAttempts().
	 */
	private int requestToken = -1;
	/**
	 * Default title, replaced in bindCard once the card type is known.
	 */
	private int titleRes = R.string.lab_tit_pei;
	/**
	 * The list title resources below are zero until bindCard runs, and renderChart uses them as
	 * format strings.
	 */
	private int dayListTitleRes;
	private int weekListTitleRes;
	private int monthListTitleRes;
	private int yearListTitleRes;
	private int totalTitleRes;
	
	/**
	 * Every load, whether from a range change or gateway readiness, enters here. When the card
	 * data can't be read, the fragment falls into the same loading state 1 used for each empty or
	 * failed outcome in this class.
	 */
	private void loadChartData(ConsumptionChart.DataRange range, long queryTime) {
		this.lastQueryTime = queryTime;
		requestToken = showLoading();
		try {
			if (getCardData().isVersionSupported()) {
				loadRemoteChart(range, queryTime);
			} else {
				loadLocalChart(range, queryTime);
			}
		} catch (CardDataException e) {
			e.printStackTrace();
			super.setLoadingState(1);
		}
	}
	
	@Deprecated
	private void loadLocalChart(ConsumptionChart.DataRange range, long queryTime) throws CardDataException {
		// The local path asks the cache for the first timestamp with the flag true; the remote
		// path passes false.
		EnergyDataCache cache = EnergyDataCache.getInstance(getContext());
		long firstDataTime = cache.getFirstDataTimestamp(getCardData().getHostId(),
				getCardData().getAccessoryId(), true);
		
		long queryStartTime;
		long minStartTime;
		
		// Both times are aligned to the start of the same kind of period, so the check below
		// compares whole periods. Month and year use the card's billing day rather than calendar
		// boundaries. Example: a day-range query at 15:00 on a day before the first recorded day
		// gives a query start earlier than the first day's start, so nothing is loaded.
		switch (range) {
		case DATA_RANGE_DAY:
			queryStartTime = CalendarHelper.getStartOfDay(queryTime);
			minStartTime = CalendarHelper.getStartOfDay(firstDataTime);
			break;
		case DATA_RANGE_WEEK:
			queryStartTime = CalendarHelper.getWeekStart(queryTime);
			minStartTime = CalendarHelper.getWeekStart(firstDataTime);
			break;
		case DATA_RANGE_MONTH:
			queryStartTime = CalendarHelper.getMonthDayCalendar(
					queryTime, getCardData().getBillingDay()).getTimeInMillis();
			minStartTime = CalendarHelper.getMonthDayCalendar(
					firstDataTime, getCardData().getBillingDay()).getTimeInMillis();
			break;
		case DATA_RANGE_YEAR:
			queryStartTime = CalendarHelper.getStartOfYear(queryTime, getCardData().getBillingDay());
			minStartTime = CalendarHelper.getStartOfYear(firstDataTime, getCardData().getBillingDay());
			break;
		default:
			queryStartTime = CalendarHelper.getStartOfDay(queryTime);
			minStartTime = CalendarHelper.getStartOfDay(firstDataTime);
			break;
		}
		
		// Nothing to show before the first recorded data
		if (queryStartTime < minStartTime) {
			super.setLoadingState(1);
			
			return;
		}
		
		// The card answers through onUsageLoaded or onError on this fragment.
		getCardData().queryCumulativeData(range, queryTime, this);
	}
	
	private void loadRemoteChart(final ConsumptionChart.DataRange range, final long queryTime)
			throws CardDataException {
		EnergyDataCache cache = EnergyDataCache.getInstance(getContext());
		final long firstDataTime = cache.getFirstDataTimestamp(
				getCardData().getHostId(), getCardData().getAccessoryId(), false);

		// A custom-code plan built with zero values and the billing day of the current rate plan;
		// it is used only to build the query window. createPlan may return null, and that is
		// checked inside the task.
		final RatePlan plan = ElectricityPlanFactory.createPlan(getContext(),
				MeterPlan.MiriLin_Custom.getCode(),
				0,
				getRatePlan().getBillingDay(),
				0.0,
				0.0);

		final SaleEnergyCardData card = (SaleEnergyCardData) getCardData();
		// The query building and the gateway call run on the ExecuteManager executor instead of
		// the calling thread.
		UrgentRunnableTask task = new UrgentRunnableTask(new Runnable() {
			@Override
			public void run() {
				if (plan == null) {
					setLoadingState(1);

					return;
				}

				// Starts as DAY, so any range not listed below queries by day.
				EpmQueryBuilder.TimeInterval interval = EpmQueryBuilder.TimeInterval.DAY;
				switch (range) {
				case DATA_RANGE_DAY:
					interval = EpmQueryBuilder.TimeInterval.DAY;
					break;
				case DATA_RANGE_WEEK:
					interval = EpmQueryBuilder.TimeInterval.WEEK;
					break;
				case DATA_RANGE_MONTH:
					interval = EpmQueryBuilder.TimeInterval.MONTH;
					break;
				case DATA_RANGE_YEAR:
					interval = EpmQueryBuilder.TimeInterval.YEAR;
					break;
				}

				EpmQueryBuilder.QueryResult queryResult = EpmQueryBuilder.buildQuery(plan, queryTime, interval);
				if (queryResult == null) {
					setLoadingState(1);
					
					return;
				}

				// When the whole query window ends before the first recorded data, the gateway is
				// not contacted at all.
				if (queryResult.getEndTime() < firstDataTime) {
					setLoadingState(1);
					
					return;
				}
				
				card.getGateway().getReverseElectricityFee(card.getEnergyDevice(), queryResult.getJson(),
						new NDGateway.INDGatewayResultCallback<ChargeEventJsonParser.ChargeEventData>() {
					
					@Override
					public void onSuccess(NDGateway gateway, ChargeEventJsonParser.ChargeEventData data) {
						// The callback can arrive after the fragment is detached; without a host,
						// getContext and the chart calls below cannot be used.
						if (!isAdded()) {
							return;
						}
						
						try {
							ConsumptionChartData chartData = ConsumptionChartBuilder.buildChart(getContext(),
									data, getRatePlan());

							if (!chartData.hasCost()) {
								setLoadingState(1);
								
								return;
							}

							List<PeriodData> periods = chartData.periods;
							// For time-based meter plans the card merges the returned periods by
							// the displayed range before they become bars.
							if (plan.getMeterPlan().isTimeBased()) {
								periods = card.mergeByPeriod(periods, range);
							}
							
							List<ConsumptionChart.DataPoint> chartPoints = buildChartData(periods);
							showChart(queryTime, chartPoints);
						} catch (CardDataException e) {
							e.printStackTrace();
							
							setLoadingState(1);
						}
					}

					@Override
					public void onFailure(NDGateway gateway, Throwable e) {
						if (!isAdded()) {
							return;
						}
						
						setLoadingState(1);
					}
				});
			}
		});
		ExecuteManager.getInstance().executeOnExecutor(task);
	}

	@Override
	public void onGatewayReady() {
		long queryTime = lastQueryTime < 0 ? System.currentTimeMillis() : lastQueryTime;
		if (getDataRange() == ConsumptionChart.DataRange.DATA_RANGE_MONTH) {
			// For the month range, the query time passes through adjustToPreviousMonth before
			// loading.
			queryTime = adjustToPreviousMonth(queryTime, false);
		}

		loadChartData(getDataRange(), queryTime);
	}
	
	@Override
	public int getTitleResId() {
		return titleRes;
	}

	@Override
	public ChartType getChartType() {
		return ChartType.ConsumptionReverse;
	}

	@Override
	public NDEnergyDevice.EnergyType getEnergyType() {
		return NDEnergyDevice.EnergyType.CUMULATIVE_REVERSE;
	}

	@Override
	public void updateDetailTable(String title, String[] titles,
			List<ConsumptionChart.DataPoint> data) {
		// The base class writes the title and header first; after that, one summary row is
		// appended per data point.
		super.updateDetailTable(title, titles, data);

		for (ConsumptionChart.DataPoint point : data) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(point.getTimestamp());

			String[] columns = new String[] { 
			};
			int[] gravities = new int[] { 
			};
			int[] layoutWeights = new int[] { 
			};
			addDetailView(createSummaryRow(columns, gravities, layoutWeights));
		} 
	}

	/**
	 * Turns each period into one bar. Its single value is the net of all group usages, while sum
	 * totals only the non-negative usages and decides which bar is highlighted. Example: usages
	 * 3.0 and -5.0 give a net of -2.0 and a sum of 3.0, so the bar is clamped to 0. Ties for the
	 * maximum keep the earliest period, and when every sum is zero the first bar is highlighted.
	 */
	private List<ConsumptionChart.DataPoint> buildChartData(List<PeriodData> periods)
			throws CardDataException {
		List<ConsumptionChart.DataPoint> points = new ArrayList<ConsumptionChart.DataPoint>(0);
		int maxIndex = 0;
		double maxValue = 0.0f;

		for (int i = 0, n = periods.size(); i < n; i++) {
			List<Double> usages = new ArrayList<Double>(0);
			for (CostGroup group : periods.get(i).groups) {
				usages.add(group.usage);
			}
			
			double[] values = new double[1];
			double sum = 0.0;
			
			boolean hasReverse = false;
			for (int j = 0, m = usages.size(); j < m; j++) {
				if (usages.get(j) >= 0.0) {
					sum += usages.get(j);
					hasReverse = true;
				}
				
				values[0] += usages.get(j);
			}
			
			// A negative net total is shown as zero when positive usage exists
			if (hasReverse && sum > 0.0 && values[0] < 0.0) {
				values[0] = 0.0;
			}

			if (sum > maxValue) {
				maxValue = sum;
				maxIndex = i;
			}

			ConsumptionChart.DataPoint point = new ConsumptionChart.DataPoint(values, values,
					getCardData().getBarColors(), periods.get(i).startTime);
			points.add(point);
		}
		
		// Highlight the period with the highest usage
		try {
			// Swaps the highlighted bar to line colors. An empty period list makes get(0) throw,
			// which lands in the catch together with card data failures.
			points.get(maxIndex).setColors(getCardData().getLineColors());
		} catch (Exception e) {
			// no-op
		}

		return points;
	}

	/**
	 * The year range uses the "y" button format; week and month use the "d" format with a
	 * generated label for solar cards or the nav label otherwise. The day range uses the instant
	 * label, and if the card data can't be read the result falls back to the "d" format with the
	 * nav label.
	 */
	private String buildButtonLabel(ConsumptionChart.DataRange range) {
		try {
			SaleEnergyCardData card = (SaleEnergyCardData) getCardData();

			if (DataRange.DATA_RANGE_YEAR == range) {
				if (card instanceof SolarPowerCard) {
					return String.format(
							getString(R.string.str_energy_chart_btn_y),
							getString(R.string.str_energy_chart_generated));
				} else {
					return String.format(
							getString(R.string.str_energy_chart_btn_y),
							getString(R.string.lab_nav_peg));
				}
			} else if (DataRange.DATA_RANGE_MONTH == range
					|| DataRange.DATA_RANGE_WEEK == range) {
				if (card instanceof SolarPowerCard) {
					return String.format(
							getString(R.string.str_energy_chart_btn_d),
							getString(R.string.str_energy_chart_generated));
				} else {
					return String.format(
							getString(R.string.str_energy_chart_btn_d),
							getString(R.string.lab_nav_peg));
				}
			} else {
				return String.format(
						getString(R.string.str_energy_chart_btn_d),
						getString(R.string.str_energy_chart_instant));
			}
		} catch (CardDataException e) {
			e.printStackTrace();
		}

		return String.format(getString(R.string.str_energy_chart_btn_d),
				getString(R.string.lab_nav_peg));
	}

	@Override
	protected void bindCard(SaleEnergyCardData data) {
		// A null card leaves the current title resources unchanged.
		if (data == null) {
			return;
		}

		// Detaches any listener on the card before the titles are chosen.
		data.setListener(null);
		// Solar cards get solar-panel titles, and all other cards get the nav titles. Both share
		// the same total title.
		if (data instanceof SolarPowerCard) {
			titleRes = R.string.str_general_solar_panel;

			dayListTitleRes = R.string.str_solar_panel_generated_power_list_d;
			weekListTitleRes = R.string.str_solar_panel_generated_power_list_w;
			monthListTitleRes = R.string.str_solar_panel_generated_power_list_m;
			yearListTitleRes = R.string.str_solar_panel_generated_power_list_y;
			totalTitleRes = R.string.lab_list_tpoe;
		} else {
			titleRes = R.string.lab_nav_peg;

			dayListTitleRes = R.string.lab_list_pel_d;
			weekListTitleRes = R.string.lab_list_pel_w;
			monthListTitleRes = R.string.lab_list_pel_m;
			yearListTitleRes = R.string.lab_list_pel_y;
			totalTitleRes = R.string.lab_list_tpoe;
		}
	}

	@SuppressLint("SimpleDateFormat")
	private SimpleDateFormat createDateFormat(DataRange range) {
		SimpleDateFormat format = new SimpleDateFormat("");
		switch (range) {
		case DATA_RANGE_DAY:
			format = new SimpleDateFormat("");
			break;
		case DATA_RANGE_WEEK:
		case DATA_RANGE_MONTH:
			format = new SimpleDateFormat(
					getString(R.string.str_pattern_chart_range_month_2));
			break;
		case DATA_RANGE_YEAR:
			format = new SimpleDateFormat(
					getString(R.string.str_pattern_chart_range_year_2));
			break;
		default:
			break;
		}

		return format;
	}

	@Override
	public void onRangeChanged(DataRange range, long queryTime) {
		loadChartData(range, queryTime);
	}

	/**
	 * Drills down from a tapped bar. A day bar opens InstantChartFragment with the bar's start
	 * time and theme 3 for solar cards or 2 otherwise. A week or month bar switches to the day
	 * range at that time, and a year bar switches to the month range.
	 */
	@Override
	public void onPointSelected(long rangeStartTime, DataRange range) {
		setCalendarTime(rangeStartTime);

		switch (getDataRange()) {
		case DATA_RANGE_DAY:
			try {
				SaleEnergyCardData card = (SaleEnergyCardData) getCardData();
				Bundle args = new Bundle();
				args.putLong("query_time", rangeStartTime);
				if (card instanceof SolarPowerCard) {
					args.putInt("theme", 3);
				} else {
					args.putInt("theme", 2);
				}
				((DashboardActivity) getActivity()).showFragment(CardFragment.create(
						(Class) InstantChartFragment.class, (EnergyBaseCard) getCardData(), args));
			} catch (CardDataException e) {
				e.printStackTrace();
			}

			break;
		case DATA_RANGE_WEEK:
		case DATA_RANGE_MONTH:
			selectRangeAt(DataRange.DATA_RANGE_DAY, rangeStartTime);

			break;
		case DATA_RANGE_YEAR:
			selectRangeAt(DataRange.DATA_RANGE_MONTH, rangeStartTime);

			break;
		default:
			break;
		}
	}

	@Override
	public void onUsageLoaded(long queryTime, List<ConsumptionChart.DataPoint> data,
			boolean isRemote) {
		// Only remote results are drawn; local results are treated like the empty state.
		if (isRemote) {
			showChart(queryTime, data);
		} else {
			setLoadingState(1);
		}
	}

	public void showChart(long queryTime, List<ConsumptionChart.DataPoint> data) {
		// Always passes null for the cost groups.
		renderChart(queryTime, data, null);
	}

	@SuppressLint("SimpleDateFormat")
	public void renderChart(long queryTime, List<ConsumptionChart.DataPoint> data,
			Map<String, CostGroup> groups) {
		// Results can arrive after the fragment has left its activity, and string lookups below
		// need it attached.
		if (!isAdded()) {
			return;
		}
		
		// Ignore results of an outdated request
		if (requestToken != getLoadAttempts()) {
			return;
		}
		
		hideLoading();
		setContentHidden(false);

		// Earlier bars are cleared before the chart is reconfigured, so a new range never mixes
		// with old data.
		getConsumptionChart().clearData();
		Calendar c = Calendar.getInstance();
		try {
			getConsumptionChart().setCallback(this);
			getConsumptionChart().reset();
			getConsumptionChart().setDataDigits(2);
			getConsumptionChart().setValueVisible(false);
			getConsumptionChart().setUnitY(getString(R.string.str_general_kwh));
			getConsumptionChart().setDataAggregateRange(getDataRange());

			c.setTimeInMillis(queryTime);

			String[] columns = new String[] { 
			};

			switch (getDataRange()) {
			case DATA_RANGE_DAY:
				getConsumptionChart().setUnitX(
						getString(R.string.lab_list_t));
				String dayButtonLabel = buildButtonLabel(ConsumptionChart.DataRange.DATA_RANGE_DAY);

				getConsumptionChart().setInfoBtnTimeFormat(this);
				getConsumptionChart().setDateFormat(new SimpleDateFormat(
						dayButtonLabel), null);
				getConsumptionChart().setDrawStartEndX(false);

				String title = String.format(getString(dayListTitleRes),
						(new SimpleDateFormat("")).format(c.getTime()));
				c.setTimeInMillis(queryTime);
				updateDetailTable(title, columns, data);
				break;
			case DATA_RANGE_WEEK:
				getConsumptionChart()
						.setUnitX(getString(R.string.lab_list_w));
				String weekButtonLabel = buildButtonLabel(ConsumptionChart.DataRange.DATA_RANGE_WEEK);

				getConsumptionChart().setInfoBtnTimeFormat(this);
				getConsumptionChart().setDateFormat(new SimpleDateFormat(
						weekButtonLabel), null);
				getConsumptionChart().setDrawStartEndX(false);

				// The week title needs at least one point: the first point's timestamp is taken as
				// the week start, and six days later is the end, so a Monday start gives a Sunday
				// end.
				SimpleDateFormat weekFormat = new SimpleDateFormat("");

				c.setTimeInMillis(data.get(0).getTimestamp());
				String weekStartText = weekFormat.format(c.getTime());
				c.add(Calendar.DATE, 6);
				String weekEndText = weekFormat.format(c.getTime());

				String weekTitle = String.format(
						getString(weekListTitleRes), weekStartText,
						weekEndText);
				updateDetailTable(weekTitle, columns, data);

				break;
			case DATA_RANGE_MONTH:
				getConsumptionChart()
						.setUnitX(getString(R.string.lab_list_d));
				String monthButtonLabel = buildButtonLabel(ConsumptionChart.DataRange.DATA_RANGE_MONTH);
				getConsumptionChart().setInfoBtnTimeFormat(this);
				getConsumptionChart().setDateFormat(new SimpleDateFormat(
						monthButtonLabel), null);
				getConsumptionChart().setDrawStartEndX(true);

				SimpleDateFormat monthFormat = new SimpleDateFormat(
						getString(R.string.str_pattern_chart_data_button_text_range_year));

				// c still holds queryTime here, so the title names the month of the query.
				String monthTitle = String.format(
						getString(monthListTitleRes),
						monthFormat.format(c.getTime()));
				updateDetailTable(monthTitle, columns, data);
				break;
			case DATA_RANGE_YEAR:
				// Move each point one month forward
				for (ConsumptionChart.DataPoint point : data) {
					c = Calendar.getInstance();
					c.setTimeInMillis(point.getTimestamp());
					c.add(Calendar.MONTH, 1);

					point.setTimestamp(c.getTimeInMillis());
				}

				getConsumptionChart()
						.setUnitX(getString(R.string.lab_list_m));
				String yearButtonLabel = buildButtonLabel(ConsumptionChart.DataRange.DATA_RANGE_YEAR);
				getConsumptionChart().setInfoBtnTimeFormat(this);
				getConsumptionChart().setDateFormat(new SimpleDateFormat(
						yearButtonLabel), null);
				getConsumptionChart().setDrawStartEndX(false);

				SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy");

				// The shifting loop reassigned c, so it is reset to the query time before the year
				// title is formatted.
				c.setTimeInMillis(queryTime);
				String yearTitle = String.format(
						getString(yearListTitleRes),
						yearFormat.format(c.getTime()));
				updateDetailTable(yearTitle, columns, data);

				break;
			default:
				break;
			}

			// Bars are added only after the axes, formats and table are set, under the range's
			// name as key.
			getConsumptionChart().addBarData(getDataRange().toString(), data);
		} catch (ChartException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onError(Throwable t) {
		// Card query failures end in the same loading state as every other empty result here.
		setLoadingState(1);
	}

	@Override
	public boolean hasGateway() {
		return true;
	}

	@Override
	public boolean shouldShowSummary() {
		return false;
	}
	
	/**
	 * Writes nothing to the bundle and does not call the superclass method.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {}
	
}
