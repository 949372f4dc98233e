/*
 * Drives the consumption comparison card. Two bars, left for the previous period's cost and right
 * for the current one, get their heights from ConstraintLayout guidelines, with titles and cost
 * texts above them. Four tabs choose the period. A tab click stores the period in the card data,
 * collapses both bars and redraws them from that period's TabCost. updateBars shows
 * EnergyItemHolder's data-incomplete panel whenever the TabCost is missing or not ready; otherwise
 * it fills in the bars and texts. Views are looked up once in the constructor, and onBindCard
 * wires the detail button and the tabs.
 */
package com.quavofen.ecogenie.ui.dashboard.card.holder.base;

import android.graphics.Color;
import android.text.Html;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.recyclerview.widget.RecyclerView;

import app.util.CalendarHelper;
import com.quavofen.ecogenie.ui.dashboard.data.card.consumption.ConsumptionDataCard;
import com.quavofen.nextenergy.R;

import java.text.SimpleDateFormat;

public class ConsumptionCardHolder extends EnergyItemHolder<ConsumptionDataCard> {

    /**
     * The left bar always uses the neutral colour. The right bar and the current-cost text use the
     * under colour when the current cost is at or below the previous one, and the over colour when
     * it is higher.
     */
    private final int barNeutralColor = Color.rgb(192, 192, 188);
    private final int barOverColor = Color.rgb(227, 87, 102);
    private final int barUnderColor = Color.rgb(18, 134, 130);

    protected Guideline leftBarGuideline;
    protected Guideline rightBarGuideline;

    protected TextView lastTitle;
    protected TextView lastCost;
    protected TextView currTitle;
    protected TextView currCost;

    protected TextView detailButton;

    protected View leftBar;
    protected View rightBar;

    protected TextView dayTab;
    protected TextView weekTab;
    protected TextView monthTab;
    protected TextView yearTab;
    protected TextView selectedTab;

    /**
     * The previously selected tab takes the clicked tab's current selected state, which is
     * normally false, and the clicked tab then flips to selected. Tapping the tab that is already
     * selected does nothing at all.
     */
    View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (selectedTab == null) {
                selectedTab = (TextView) v;
            } else if (selectedTab.equals(v)) {
                return;
            } else {
                selectedTab.setSelected(v.isSelected());
            }

            v.setSelected(!v.isSelected());
            selectedTab = (TextView) v;

            // Rate 0 gives guidePercent 1, so both bars start empty. They stay empty if updateBars
            // finds the TabCost missing or not ready.
            setGuidelinePosition(leftBarGuideline, 0);
            setGuidelinePosition(rightBarGuideline, 0);

            switch (v.getId()) {
                case R.id.dashboard_card_consump_day_tab:
                    getData().setPeriod(ConsumptionDataCard.TimeRange.DAY);
                    break;
                case R.id.dashboard_card_consump_week_tab:
                    getData().setPeriod(ConsumptionDataCard.TimeRange.WEEK);
                    break;
                case R.id.dashboard_card_consump_month_tab:
                    getData().setPeriod(ConsumptionDataCard.TimeRange.MONTH);
                    break;
                case R.id.dashboard_card_consump_year_tab:
                    getData().setPeriod(ConsumptionDataCard.TimeRange.YEAR);
                    break;
            }
            updateBars();
        }
    };

    /**
     * Both formats use the default locale. "M/dd" prints the month without padding and the day
     * padded to two digits.
     */
    protected SimpleDateFormat monthDayFormat = new SimpleDateFormat("M/dd");
    protected SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy");

    public ConsumptionCardHolder(View itemView, RecyclerView.Adapter adapter) {
        super(itemView, adapter);

        ConstraintLayout barConstraintLayout;

        barConstraintLayout = getItemView().findViewById(R.id.dashboard_card_consump_chart_constraint_layout);

        leftBarGuideline = getItemView().findViewById(R.id.dashboard_card_consump_bar_left_bar_guideline);
        rightBarGuideline = getItemView().findViewById(R.id.dashboard_card_consump_bar_right_bar_guideline);

        lastTitle = getItemView().findViewById(R.id.dashboard_card_consump_last_title_textview);
        lastCost = getItemView().findViewById(R.id.dashboard_card_consump_last_cost_textview);
        currTitle = getItemView().findViewById(R.id.dashboard_card_consump_curr_title_textview);
        currCost = getItemView().findViewById(R.id.dashboard_card_consump_curr_cost_textview);

        leftBar = getItemView().findViewById(R.id.dashboard_card_consump_bar_left_bar);
        rightBar = getItemView().findViewById(R.id.dashboard_card_consump_bar_right_bar);

        detailButton = getItemView().findViewById(R.id.dashboard_card_consump_detail_button);

        dayTab = getItemView().findViewById(R.id.dashboard_card_consump_day_tab);
        weekTab = getItemView().findViewById(R.id.dashboard_card_consump_week_tab);
        monthTab = getItemView().findViewById(R.id.dashboard_card_consump_month_tab);
        yearTab = getItemView().findViewById(R.id.dashboard_card_consump_year_tab);
    }

    @Override
    public CardStyle getCardStyle() {
        return CardStyle.createWhiteTitle(R.string.lab_tit_eui, R.drawable.bg_consumption_card_sm_header, R.drawable.ic_consumption_card);
    }

    @Override
    public void onBindCard() {
        detailButton.setOnClickListener(this);

        // setTabListener also calls selectTab, which reads getData(), so the card data must be
        // bound before onBindCard runs.
        setTabListener(tabClickListener);
    }

    @Override
    protected int getAccessoryDisconnectReason() {
        return R.string.str_homepage_smart_meter_offline_error;
    }

    @Override
    public void onConnected() {
        super.onConnected();
        updateDetailButton();
    }

    @Override
    public void onDisconnected() {
        super.onDisconnected();
        updateDetailButton();
    }

    @Override
    public void refreshFull() {
        super.refreshFull();
        updateDetailButton();

        // The bars are drawn on a full refresh only while the connection is both connected and
        // available. Otherwise the previous bar state stays.
        if (getData().getConnectionState().isConnected()) {
            if (getData().getConnectionState().isAvailable()) {
                updateBars();
            }
        }
    }

    @Override
    public void refreshWithPayload(int message) {
        super.refreshWithPayload(message);

        // For 301 and 65531, a card that is not loaded shows the incomplete panel unless the
        // current period's TabCost is ready. A loaded card is left alone. 401 and 65524 refresh
        // both the detail button and the bars.
        switch (message) {
            case 301:
            case 65531:
                if (!getData().isLoaded()) {
                    ConsumptionDataCard.TabCost tc = getData().getTabCost(getData().getPeriod());
                    if (tc != null && tc.isReady()) {
                        showDataIncomplete(false);
                    } else {
                        showDataIncomplete(true);
                    }
                }
                break;
            case 401:
            case 65524:
                updateDetailButton();
                updateBars();
                break;
        }

    }

    /**
     * Replaces the click listener on all four tabs and then re-syncs their highlight from the
     * data.
     */
    protected void setTabListener(View.OnClickListener listener) {
        dayTab.setOnClickListener(listener);
        weekTab.setOnClickListener(listener);
        monthTab.setOnClickListener(listener);
        yearTab.setOnClickListener(listener);

        selectTab();
    }

    private void updateDetailButton() {
        if (getData().isFirmwareChecked() && getData().getConnectionState().isConnected()) {
            detailButton.setEnabled(true);
        } else {
            detailButton.setEnabled(false);
        }
    }

    /**
     * Clears all four tabs first, so that only the tab matching getSelectedPeriod ends up
     * highlighted.
     */
    private void selectTab() {
        dayTab.setSelected(false);
        weekTab.setSelected(false);
        monthTab.setSelected(false);
        yearTab.setSelected(false);

        switch (getData().getSelectedPeriod()) {
            case DAY:
                selectedTab = dayTab;
                break;
            case WEEK:
                selectedTab = weekTab;
                break;
            case MONTH:
                selectedTab = monthTab;
                break;
            case YEAR:
                selectedTab = yearTab;
                break;
        }

        selectedTab.setSelected(true);
    }

    /**
     * A missing or not-ready TabCost returns early and leaves the bars and texts as they were.
     * Only the ready case clears the loading flag.
     */
    private void updateBars() {
        ConsumptionDataCard.TabCost tabCost = getData().getTabCost(getData().getPeriod());

        if (tabCost == null) {
            showDataIncomplete(true);
            return;
        } else {
            if (tabCost.isReady()) {
                showDataIncomplete(false);
                getData().setLoading(false);
            } else {
                showDataIncomplete(true);
                return;
            }
        }

        String lastCostString;
        String currCostString;
        String lastTitleString = "";
        String currTitleString = "";

        // Re-syncs the tab highlight with getSelectedPeriod, which the click listener does not set
        // directly.
        selectTab();

        int last = tabCost.lastCost;
        int curr = tabCost.currentCost;
        // Examples: last 0 gives rates (0, 1). Last 50 and current 20 give (1, 0.4). Current -5 is
        // clamped to 0, giving (1, 0). Last 50 and current 80 give (0.625, 1) with the over
        // colour. The larger cost always fills its bar.
        leftBar.setBackgroundColor(barNeutralColor);
        if (last <= 0) {
            rightBar.setBackgroundColor(barUnderColor);
            currCost.setTextColor(barUnderColor);
            animateBars(0, 1);
        } else if (curr <= last) {
            rightBar.setBackgroundColor(barUnderColor);
            currCost.setTextColor(barUnderColor);
            animateBars(1, Math.max(curr, 0) * 1.f / last);
        } else {
            rightBar.setBackgroundColor(barOverColor);
            currCost.setTextColor(barOverColor);
            animateBars(last * 1.f / curr, 1);
        }

        switch (getData().getPeriod()) {
            case DAY:
                lastTitleString = getContext().getString(R.string.str_dashboard_card_consump_yesterday_title);
                currTitleString = getContext().getString(R.string.str_dashboard_card_consump_today_title);
                break;
            case WEEK:
            case MONTH:
                lastTitleString = formatRange(tabCost.lastRange, monthDayFormat);
                currTitleString = formatRange(tabCost.currentRange, monthDayFormat);
                break;
            case YEAR:
                lastTitleString = formatRange(tabCost.lastRange, yearFormat);
                currTitleString = formatRange(tabCost.currentRange, yearFormat);
                break;
        }

        // A previous cost of zero or less shows "--". A negative current cost shows "0".
        lastCostString = String.format(getContext().getString(R.string.str_dashboard_card_consump_cost), last > 0 ? Integer.toString(last) : "--");
        currCostString = String.format(getContext().getString(R.string.str_dashboard_card_consump_cost), curr >= 0 ? Integer.toString(curr) : "0");

        lastTitle.setText(lastTitleString);
        currTitle.setText(currTitleString);

        lastCost.setText(Html.fromHtml(lastCostString));
        currCost.setText(Html.fromHtml(currCostString));
    }

    /**
     * Moves both bar guidelines to the given rates from a runnable handed to postToUi.
     */
    private void animateBars(float leftPath, float rightPath) {
        final float leftP = leftPath;
        final float rightP = rightPath;

        postToUi(new Runnable() {
            @Override
            public void run() {
                setGuidelinePosition(leftBarGuideline, leftP);
                setGuidelinePosition(rightBarGuideline, rightP);
            }
        });
    }

    /**
     * guidePercent is 1 - rate, so rate 1 gives 0, rate 0 gives 1, and rate 0.4 gives 0.6. A new
     * rate must be set again through setLayoutParams to take effect.
     */
    protected void setGuidelinePosition(Guideline barGuideline, float rate) {
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) barGuideline.getLayoutParams();
        params.guidePercent = 1 - rate;
        barGuideline.setLayoutParams(params);
    }

    /**
     * A null range gives an empty title. SimpleDateFormat.equals compares patterns, so only
     * yearFormat matches. That case prints the start year alone; every other case prints the start
     * and end joined by a hyphen.
     */
    private String formatRange(Pair<Long, Long> lastRange, SimpleDateFormat dateFormat) {
        if (lastRange == null) {
            return "";
        }
        String startTime = CalendarHelper.formatTime(lastRange.first, dateFormat);
        String endTime = CalendarHelper.formatTime(lastRange.second, dateFormat);

        if (dateFormat.equals(yearFormat)) {
            return startTime;
        } else {
            return startTime + "-" + endTime;
        }
    }

    @Override
    public int dataIncompletePanelId() {
        // Ids for EnergyItemHolder's data-incomplete panel and its stub on this card.
        return R.id.dashboard_card_consump_virgin_panel;
    }

    @Override
    public int dataIncompleteStubId() {
        return R.id.dashboard_card_consump_virgin_viewstub;
    }

}
