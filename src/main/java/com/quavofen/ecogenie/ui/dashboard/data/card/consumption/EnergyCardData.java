/*
 * Keeps one energy card's monthly budget, its usage for the current and previous billing periods,
 * and the remaining budget derived from them. fetchBudget asks HemsApi for the budget through
 * BudgetLoader, which retries on failure. budgetCallback stores the result and calls
 * loadUsageData. loadUsageData picks one of two paths by isVersionSupported: gateway charge events
 * become chart points, or FeeHelper daily amounts become fee entries. Either way it starts two
 * requests in a TaskGroup, and the group marks the card initialized once both have signalled.
 * Listeners hear about new data only when both period lists are filled, and a load requested
 * before the firmware is known is deferred until onFirmwareVersion.
 */
package com.quavofen.ecogenie.ui.dashboard.data.card.consumption;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;

import com.quavofen.ecogenie.ui.dashboard.devicelist.EnergyDataCache;
import com.quavofen.ecogenie.ui.dashboard.data.card.CountdownTask;
import com.quavofen.ecogenie.ui.dashboard.widget.ConsumptionChart;
import com.quavofen.ecogenie.widget.paging.ListItem;
import com.quavofen.ecogenie.widget.paging.ThreadSafeList;
import com.quavofen.nextenergy.R;
import com.mirilin.lib.accessory.device.NDAccessory;
import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.gateway.NDGatewayFWVersion;
import com.mirilin.lib.internal.accessory.device.NDEnergyDevice;
import com.mirilin.lib.internal.gateway.GenericNDGateway;
import com.mirilin.lib.internal.gateway.operation.execute.ExecuteManager;
import com.mirilin.lib.internal.gateway.operation.execute.TaskRunnableBasic;
import com.mirilin.lib.internal.parser.ChargeEventJsonParser;

import app.api.HemsApi;
import app.electricity.plan.ConsumptionChartBuilder;
import app.electricity.plan.RatePlan;
import app.energy.plan.EpmQueryBuilder;
import app.gateway.manager.GatewayManager;
import app.util.CalendarHelper;
import app.util.FeeHelper;
import app.log.AppLog;
import electricity.plan.PricingPlan;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public abstract class EnergyCardData<DATA extends EnergyCardData, K extends NDAccessory>
        extends EnergyBaseCard<DATA, K> implements ListItem.SelectableItem {
    /**
     * -1 means no budget is set, which is what isBudgetUnset tests; the first constructor replaces
     * it with 1200 through initDefaults.
     */
    private int budget = -1;
    /**
     * Remaining budget as last stored by setUnitPrice, which also caches it; -1 after reset.
     */
    private float unitPrice = -1;
    private String unitLabel = "\u5186"; // "円"
    /**
     * The fee lists are filled on the path for unsupported versions and the point lists on the
     * other path; each path loads a current and a previous billing period.
     */
    private List<FeeHelper.FeeEntry> currentFees = new ArrayList<>();
    private List<FeeHelper.FeeEntry> previousFees = new ArrayList<>();
    private List<ConsumptionChart.DataPoint> currentPoints = new ArrayList<>();
    private List<ConsumptionChart.DataPoint> previousPoints = new ArrayList<>();
    /**
     * Guarded by listenerLock in addListener, removeListener and both notify methods.
     */
    public List<ChartDataListener> listeners = new ArrayList<>();
    private final Object dataLock = new Object();
    private final Object listenerLock = new Object();
    /**
     * -1 until a current-period result arrives, so hasData stays false; resetTotals sets both
     * totals to 0 before positive values are summed in.
     */
    private double accumulatedCost = -1;
    private double accumulatedDegree = -1;
    private boolean pendingLoad = false;
    private TaskGroup taskGroup = null;

    /**
     * Builds a card with no gateway and the fixed device id shown, then seeds a budget of 1200 and
     * a remaining amount of 946.2, so the card has figures before any fetch.
     */
    public EnergyCardData(Context context, int cardId) {
        super(context, cardId, null, "demo_sm");
        loadUnitLabel();
		initDefaults(); // Use default values
    }

    /**
     * Takes the used fee of the rate plan's current step once any consumption has been summed, and
     * its unused fee while accumulatedDegree is 0 or -1.
     */
    public double getTotalValue() {
        if (accumulatedDegree > 0) {
            return getRatePlan().getCurrentStep().getUsedFee();
        }

        return getRatePlan().getCurrentStep().getUnusedFee();
    }

    private void loadUnitLabel() {
        unitLabel = getContext().getResources().getString(R.string.lab_val_cur);
    }

    /**
     * On supported versions, and on other versions with no summed degrees, the cost is the summed
     * period cost plus getTotalValue. Otherwise the billing data prices the summed degrees alone:
     * with 100 degrees the cost is calculateCharge(100).
     */
    private double computeCost() {
        return isVersionSupported()
                ? accumulatedCost + getTotalValue()
                : accumulatedDegree > 0
                ? getBillingData().calculateCharge(accumulatedDegree)
                : accumulatedCost + getTotalValue();
    }

    public int getBudget() {
        return budget;
    }

	private void initDefaults() {
		budget = 1200; // 月予算
		unitPrice = 946.2f; // 今月使える額を設定します
	}

    public void fetchBudget() {
        new BudgetLoader(getContext(), getEnergyDevice(), 5, budgetCallback).fetch();
    }

    /**
     * Budget minus cost, narrowed to float: a budget of 1200 and a cost of 253.8 give 946.2.
     */
    public float getRemaining() {
        return Double.valueOf(getBudget() - computeCost()).floatValue();
    }

    public String getUnitLabel() {
        return unitLabel;
    }

    /**
     * Skipped until markInitialized has run, so only an initialized card reloads its usage.
     */
    @Override
    public void refreshView() {
        if (isInitialized()) {
            loadUsageData();
        }
    }

    public boolean isBudgetUnset() {
        return budget == -1;
    }

    public boolean hasData() {
        return accumulatedCost != -1;
    }

    public void reset() {
        setBudget(-1);
        setUnitPrice(-1);
    }

    /**
     * Running setBudget again with the same value skips the cache write but still stores the
     * remaining amount recomputed by getRemaining. A card that has a budget but no usage yet is
     * then reported with 301.
     */
    @Override
    public void markInitialized() {
        super.markInitialized();
        setBudget(budget);

        if (!hasData() && !isBudgetUnset()) {
            notifyAdapter(301);
        }
    }

    /**
     * Emptying all four lists matters because loadUsageData returns early while both lists of its
     * path are non-empty, and a reload would otherwise be skipped.
     */
    @Override
    public void clearSavedState() {
        fetchBudget();
        currentPoints.clear();
        currentFees.clear();
        previousPoints.clear();
        previousFees.clear();
    }

    /**
     * Notifies 601 on every call with -1, even if the budget did not change. The budget is stored
     * and cached only when it changes, and a negative budget first clears the remaining amount.
     * The remaining amount is recomputed on every call.
     */
    @SuppressLint("ApplySharedPref")
    public void setBudget(int budget) {
        if (budget == -1) {
            notifyAdapter(601);
        }

        // Update only if changed
        if (this.budget != budget) {
            this.budget = budget;
            EnergyDataCache.getInstance(getContext()).setBudget(getHostId(), getAccessoryId(), budget);

            if (this.budget < 0) {
                // Reset if invalid value
                setUnitPrice(-1);
            }
        }

        setUnitPrice(getRemaining());
    }

    /**
     * Requires both lists, so when the first of the two requests finishes nobody is notified and
     * the second one triggers the call; the lock on this is taken before listenerLock.
     */
    private synchronized void notifyTariffsUpdated() {
        if (currentFees.size() > 0 && previousFees.size() > 0) {
            synchronized (listenerLock) {
                for (ChartDataListener listener : listeners) {
                    listener.onFeesUpdated(currentFees, previousFees);
                }
            }
        }
    }

    private synchronized void notifyChartsUpdated() {
        if (currentPoints.size() > 0 && previousPoints.size() > 0) {
            synchronized (listenerLock) {
                for (ChartDataListener listener : listeners) {
                    listener.onChartsUpdated(currentPoints, previousPoints);
                }
            }
        }
    }

    /**
     * Without a firmware check the load is only deferred. When the data of the active path is
     * already complete it returns without a request. Otherwise it starts exactly two tasks, one
     * for the current period and one for the previous.
     */
    private void loadUsageData() {
        if (isFirmwareChecked()) {
            List<CallbackTask> tasks = new ArrayList<>(0);

            if (isVersionSupported()) {
                if (currentPoints.size() > 0 && previousPoints.size() > 0) {
                    return;
                }

                // The period starts on the rate plan's billing day as CalendarHelper resolves it,
                // and the previous period starts one month earlier: a start on day 15 gives a
                // previous start on day 15 of the month before.
                final RatePlan ratePlan = getRatePlan();
                Calendar ratePlanCal = Calendar.getInstance();
                long startTime = CalendarHelper.getMonthDayCalendar(
                        ratePlanCal.getTimeInMillis(), ratePlan.getBillingDay()).getTimeInMillis();

                ratePlanCal.setTimeInMillis(startTime);
                ratePlanCal.add(Calendar.MONTH, -1);

                long prevStartTime = ratePlanCal.getTimeInMillis();
                final long firstPeriod = startTime;

                tasks.add(new ChargeEventTask(gateway, getEnergyDevice(), ratePlan, startTime,
						new NDGateway.INDGatewayResultCallback<ChargeEventJsonParser.ChargeEventData>() {
							@Override
							public void onSuccess(NDGateway gateway, ChargeEventJsonParser.ChargeEventData result) {
								synchronized (dataLock) {
									final ConsumptionChartBuilder.ConsumptionChartData data =
											ConsumptionChartBuilder.buildChart(getContext(), result, getRatePlan());

									// Replaces the current points and collapses each point to
									// single-element arrays holding its sums. Points are
									// renumbered 0, 1, 2 and so on and share one colour. Only
									// positive values count toward the totals: degree sums of 3,
									// -1 and 2 give accumulatedDegree 5.
									currentPoints = data.toChartItems(false);
									final int[] colors = {Color.rgb(254, 206, 58)};
									int index = 0;

									resetTotals();

									for (ConsumptionChart.DataPoint point : currentPoints) {
										point.setPrimaryValues(new double[]{point.getPrimarySum()});
										point.setSecondaryValues(new double[]{point.getSecondarySum()});
										point.setTimestamp(index++);
										point.setColors(colors);

										for (double degree : point.getPrimaryValues()) {
											if (degree > 0) {
												accumulatedDegree += degree;
											}
										}

										for (double fee : point.getSecondaryValues()) {
											if (fee > 0) {
												accumulatedCost += fee;
											}
										}
									}

									// For this meter type the summed cost is replaced by
									// RatePlan.adjustedFee for the period that starts at
									// firstPeriod.
									if (ratePlan.getMeterPlan().isMeterLightA()) {
										accumulatedCost = RatePlan.adjustedFee((float) accumulatedCost, ratePlan, firstPeriod);
									}
								}

								notifyChartsUpdated();
							}

							@Override
							public void onFailure(NDGateway gateway, Throwable t) {
							}
						}, getHandler()));

				tasks.add(new ChargeEventTask(gateway, getEnergyDevice(), ratePlan, prevStartTime,
						new NDGateway.INDGatewayResultCallback<ChargeEventJsonParser.ChargeEventData>() {
							@Override
							public void onSuccess(NDGateway gateway, ChargeEventJsonParser.ChargeEventData result) {
								synchronized (dataLock) {
									final int[] colors = {Color.rgb(254, 206, 58)};
									final ConsumptionChartBuilder.ConsumptionChartData data =
											ConsumptionChartBuilder.buildChart(getContext(), result, getRatePlan());

									// The previous period's points get the same reshaping, but the
									// totals are left alone, so cost and degree always describe
									// the current period.
									previousPoints = data.toChartItems(false);
									int index = 0;

									for (ConsumptionChart.DataPoint point : previousPoints) {
										point.setPrimaryValues(new double[]{point.getPrimarySum()});
										point.setSecondaryValues(new double[]{point.getSecondarySum()});
										point.setTimestamp(index++);
										point.setColors(colors);
									}

									notifyChartsUpdated();
								}
							}

							@Override
							public void onFailure(NDGateway gateway, Throwable t) {
							}
						}, getHandler()));
            } else {
                if (currentFees.size() > 0 && previousFees.size() > 0) {
                    return;
                }

                getBillingData();
                // Day timestamps for the current and previous billing month, both derived from the
                // same billing day.
                final List<Long> curr = CalendarHelper.getCurrentMonthDays(getRatePlan().getBillingDay());
                final List<Long> prev = CalendarHelper.getPreviousMonthDays(getRatePlan().getBillingDay());

                tasks.add(new EnergyDataTask(getContext(), getEnergyDevice(), curr,
						getBillingData(), new NDGateway.INDGatewayResultCallback<List<FeeHelper.FeeEntry>>() {
							@Override
							public void onSuccess(NDGateway gateway, List<FeeHelper.FeeEntry> result) {
								synchronized (dataLock) {
									// Replaces the current fees and then recomputes both totals
									// from positive degrees and fees only; an entry with a fee of
									// -5 adds nothing.
									currentFees.clear();
									currentFees.addAll(result);

									resetTotals();

									for (FeeHelper.FeeEntry entry : result) {
										if (entry.getDegree() > 0) {
											accumulatedDegree += entry.getDegree();
										}
										if (entry.getFee() > 0) {
											accumulatedCost += entry.getFee();
										}
									}

									notifyTariffsUpdated();
								}
							}

							@Override
							public void onFailure(NDGateway gateway, Throwable t) {

							}
						}));

                tasks.add(new EnergyDataTask(getContext(), getEnergyDevice(), prev,
						getBillingData(), new NDGateway.INDGatewayResultCallback<List<FeeHelper.FeeEntry>>() {
							@Override
							public void onSuccess(NDGateway gateway, List<FeeHelper.FeeEntry> result) {
								synchronized (dataLock) {
									// Previous-month fees are only stored for the charts and never
									// enter the totals.
									previousFees.clear();
									previousFees.addAll(result);

									notifyTariffsUpdated();
								}
							}

							@Override
							public void onFailure(NDGateway gateway, Throwable t) {
							}
						}));
            }

            // The group's countdown is sized to the two tasks, so the card is marked initialized
            // only after both have signalled, whether they succeeded or failed.
            taskGroup = new TaskGroup(tasks);
            ExecuteManager.getInstance().executeOnExecutor(taskGroup);
        } else {
            // onFirmwareVersion clears this flag, removes the listener and runs the load.
            pendingLoad = true;
            // Registers this card for firmware updates of its host, delivered on the card's
            // handler.
            GatewayManager.getInstance(getContext()).addFirmwareUpdateListener(getHostId(), this, getHandler());
        }
    }

    private void resetTotals() {
        accumulatedDegree = 0;
        accumulatedCost = 0;
    }

    /**
     * Float comparison is exact, so only a changed value is cached and reported with 602; repeated
     * calls with the same amount do nothing.
     */
    @SuppressLint("ApplySharedPref")
    private void setUnitPrice(float unit) {
        if (unitPrice != unit) {
            unitPrice = unit;
            EnergyDataCache.getInstance(getContext()).setBudgetLeft(getHostId(), getAccessoryId(), unit);
            notifyAdapter(602);
        }
    }

    @Override
    public void onFirmwareVersion(String modemId, NDGatewayFWVersion version) {
        super.onFirmwareVersion(modemId, version);

        // Only a load deferred by loadUsageData resumes here, and the listener is dropped first so
        // later version updates do not load again.
        if (pendingLoad) {
            pendingLoad = false;
            GatewayManager.getInstance(getContext()).removeFirmwareUpdateListener(getHostId(), this);
            loadUsageData();
        }
    }

    /**
     * Unlike the other constructor, this skips initDefaults, so the budget and remaining amount
     * stay -1 until a fetch or cache read sets them.
     */
    public EnergyCardData(Context context, int cardId, GenericNDGateway gateway, String deviceId) {
        super(context, cardId, gateway, deviceId);
        loadUnitLabel();
    }

    /**
     * Duplicates are ignored. A new listener gets the data of the active path at once, still under
     * listenerLock, if both of its lists are filled.
     */
    public void addListener(ChartDataListener listener) {
        synchronized (listenerLock) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);

                if (isVersionSupported()) {
                    if (previousPoints.isEmpty() || currentPoints.isEmpty()) {
                        // Nothing to show yet; fetching the budget starts the data load
                        fetchBudget();
                    } else {
                        listener.onChartsUpdated(currentPoints, previousPoints);
                    }
                } else {
                    if (previousFees.isEmpty() || currentFees.isEmpty()) {
                        // Nothing to show yet; fetching the budget starts the data load
                        fetchBudget();
                    } else {
                        listener.onFeesUpdated(currentFees, previousFees);
                    }
                }
            }
        }
    }

    public void removeListener(ChartDataListener listener) {
        synchronized (listenerLock) {
            if (listeners.contains(listener)) {
                listeners.remove(listener);
            }
        }
    }

    @Override
    public void setSelectionFlags(int selectionFlags) {
        notifyAdapter(selectionFlags);
    }

    /**
     * The payload list always starts with the computeChanges result. 65524 is added when the
     * firmware-checked state differs. Then 301 is added if the new item has no data, or else 601
     * or 602 is added when budget or remaining changed. For example, a budget moving from 1200 to
     * 1000 on an item with data adds 602.
     */
    @Override
    public Object getChangePayload(DATA oldItem, DATA newItem) {
        ThreadSafeList<Object> updates = new ThreadSafeList<>();

        updates.add(computeChanges(oldItem, newItem));

        if (oldItem.isFirmwareChecked() != newItem.isFirmwareChecked()) {
            // The firmware check has changed
            updates.add(Integer.valueOf(65524));
        }

        if (!newItem.hasData()) {
            // No data contained, trigger no data layout
            updates.add(Integer.valueOf(301));
        } else if (oldItem.getBudget() != newItem.getBudget() ||
                oldItem.getRemaining() != newItem.getRemaining()) {
            if (newItem.getBudget() == -1) {
                // Budget not set
                updates.add(Integer.valueOf(601));
            } else {
                updates.add(Integer.valueOf(602));
            }
        }

        return updates;
    }

    /**
     * Mirrors the checks of getChangePayload, and also counts a change in hasData, so any
     * difference that would yield a payload entry makes the contents differ.
     */
    @Override
    public boolean areContentsTheSame(DATA oldItem, DATA newItem) {
        return computeChanges(oldItem, newItem).getItems().isEmpty() &&
                oldItem.isFirmwareChecked() == newItem.isFirmwareChecked() &&
                oldItem.getBudget() == newItem.getBudget() &&
                oldItem.getRemaining() == newItem.getRemaining() &&
                oldItem.hasData() == newItem.hasData();
    }

    /**
     * Starts the card's data tasks and finishes the card once all of them have completed.
     */
    class TaskGroup extends CountdownTask {
        List<CallbackTask> callbacks;

        TaskGroup(List<CallbackTask> callbacks) {
            super(callbacks.size());
            // A copy, so later changes to the caller's list do not alter the tasks the group
            // attaches.
            this.callbacks = new ArrayList<>(callbacks);
        }

        @Override
        protected void onComplete() {
            // Clearing the loading state comes before markInitialized, which reapplies the budget
            // and stores a new remaining amount from the freshly summed cost.
            notifyLoading(false);
            markInitialized();
            taskGroup = null;
        }

        @Override
        protected void execute() {
            for (CallbackTask callback : callbacks) {
                // Attaching hands each task to this group; each task starts its request in onReady
                // and calls signalTask when done.
                callback.attach(this);
            }
        }

        @Override
        public TaskRunnableBasic.TaskPriority getPriority() {
            return TaskRunnableBasic.TaskPriority.URGENT;
        }
    }

    /**
     * Wraps the card's callback for one request. Only one of pricingPlan or ratePlan is set,
     * depending on the constructor, and the other stays null.
     */
    abstract class CallbackTask<T> extends CountdownTask.CountdownCallback
            implements NDGateway.INDGatewayResultCallback<T> {
        NDGateway.INDGatewayResultCallback<T> callback;
        NDEnergyDevice device;
        RatePlan ratePlan;
        Handler handler;
        PricingPlan pricingPlan;

        CallbackTask(NDEnergyDevice device, PricingPlan pricingPlan,
                     NDGateway.INDGatewayResultCallback<T> callback, Handler handler) {
            this.callback = callback;
            this.device = device;
            this.pricingPlan = pricingPlan;
            this.handler = handler;
        }

        CallbackTask(NDEnergyDevice device, RatePlan ratePlan,
                     NDGateway.INDGatewayResultCallback<T> callback, Handler handler) {
            this.callback = callback;
            this.device = device;
            this.ratePlan = ratePlan;
            this.handler = handler;
        }
    }

    /**
     * Loads usage cost and consumption for the given days.
     */
    class EnergyDataTask extends CallbackTask<List<FeeHelper.FeeEntry>> {
        Context context;
        List<Long> timestamps;

        EnergyDataTask(Context context, NDEnergyDevice device, List<Long> timestamps,
                       PricingPlan pricingPlan, NDGateway.INDGatewayResultCallback<List<FeeHelper.FeeEntry>> callback) {
            // No handler is passed, so FeeHelper receives only this task as its callback.
            super(device, pricingPlan, callback, null);
            this.context = context;
            this.timestamps = timestamps;
        }

        @Override
        public void onReady() {
            FeeHelper.getConsumptionAmounts(context, device, timestamps, pricingPlan, this);
        }

        /**
         * The card's callback runs before the countdown advances, so the fees are stored before
         * the group can complete; on failure only the countdown advances and the card's callback
         * is not called.
         */
        @Override
        public void onSuccess(NDGateway gateway, List<FeeHelper.FeeEntry> result) {
            callback.onSuccess(gateway, result);
            signalTask();
        }

        @Override
        public void onFailure(NDGateway gateway, Throwable error) {
            signalTask();
        }
    }

    class ChargeEventTask extends CallbackTask<ChargeEventJsonParser.ChargeEventData> {
        GenericNDGateway genericGateway;
        long timestamp;

        ChargeEventTask(GenericNDGateway gateway, NDEnergyDevice device, RatePlan ratePlan,
                        long timestamp, NDGateway.INDGatewayResultCallback<ChargeEventJsonParser.ChargeEventData> callback, Handler handler) {
            super(device, ratePlan, callback, handler);
            this.genericGateway = gateway;
            this.timestamp = timestamp;
        }

        @Override
        public void onReady() {
            // If no month query can be built, the task signals at once so the group still
            // completes.
            final EpmQueryBuilder.QueryResult result = EpmQueryBuilder.buildQuery(ratePlan,
                    timestamp, EpmQueryBuilder.TimeInterval.MONTH);
            if (result != null) {
                genericGateway.getElectricityFee(device, result.getJson(), this, handler);
            } else {
                signalTask();
            }
        }

        @Override
        public void onSuccess(NDGateway gateway, ChargeEventJsonParser.ChargeEventData result) {
            callback.onSuccess(gateway, result);
            signalTask();
        }

        @Override
        public void onFailure(NDGateway gateway, Throwable error) {
            signalTask();
        }

    }

    /**
     * Retries the budget request on failure: with maxAttempts 5, attempts reach 1 to 5, and only
     * the fifth failure is forwarded, after five requests in all.
     */
    class BudgetLoader implements HemsApi.ApiCallback<Integer> {
        int attempts = 0;
        Context context;
        NDEnergyDevice device;
        int maxAttempts;
        HemsApi.ApiCallback<Integer> callback;

        BudgetLoader(Context context, NDEnergyDevice device, int maxAttempts,
                     HemsApi.ApiCallback<Integer> callback) {
            this.context = context;
            this.device = device;
            this.maxAttempts = maxAttempts;
            this.callback = callback;
        }

        void fetch() {
            attempts++;
            HemsApi.getMonthlyBudget(context, device, this);
        }

        @Override
        public void onSuccess(Integer result) {
            AppLog.debug("BudgetCardData", "getBudget onSuccess invoked: " + result);
            callback.onSuccess(result);
        }

        @Override
        public void onFailure(Throwable t, int errorCode) {
            AppLog.debug("BudgetCardData", "getBudget onError invoked: " + t.getMessage());

            if (attempts < maxAttempts) {
                fetch();
            } else {
                callback.onFailure(t, errorCode);
            }
        }
    }

    /**
     * A successful fetch stores the budget; a result of -1 marks the card initialized at once, and
     * usage is loaded in both cases.
     */
    private HemsApi.ApiCallback<Integer> budgetCallback = new HemsApi.ApiCallback<Integer>() {
        @Override
        public void onSuccess(final Integer result) {
            setBudget(result);

            if (result == -1) {
                markInitialized();
            }

            loadUsageData();
        }

        @Override
        public void onFailure(Throwable t, int errorCode) {
            // Restores the cached budget and remaining amount straight into the fields, so
            // setBudget finds no change and writes no cache entry but still recomputes the
            // remaining amount; no usage load is started on this path.
            budget = EnergyDataCache.getInstance(getContext()).getBudget(getHostId(), getAccessoryId());
            unitPrice = EnergyDataCache.getInstance(getContext()).getBudgetLeft(getHostId(), getAccessoryId());
			setBudget(budget);
        }
    };

    /**
     * Each path uses one of the two callbacks, and both receive the card's current and previous
     * lists.
     */
    public interface ChartDataListener {
        void onFeesUpdated(List<FeeHelper.FeeEntry> current, List<FeeHelper.FeeEntry> previous);

        void onChartsUpdated(List<ConsumptionChart.DataPoint> current, List<ConsumptionChart.DataPoint> previous);
    }
}
