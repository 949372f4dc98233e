/*
 * Tests the sensor history screen under Robolectric. Each test waits until the app has filed the
 * sensor, records readings, and attaches the fragment to a bare activity. Loading is asynchronous,
 * so each test polls with await. The chart's private point list and the scroll view's private lock
 * flag are read by reflection. The first test checks hourly averaging and the title. The second
 * checks that a cancelled touch gives scrolling back to the page.
 */
package com.quavofen.nextenergy.test.core;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.base.HistoryDetailFragment;

import com.mirilin.lib.accessory.device.NDAccessory;
import com.mirilin.lib.internal.gateway.GenericNDGateway;
import com.quavofen.ecogenie.ui.dashboard.widget.GradientFilledLineChart;
import com.quavofen.ecogenie.ui.dashboard.widget.LockableScrollView;
import com.quavofen.nextenergy.R;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The history screen of a sensor asks the gateway for the day's hourly aggregation and
 * charts the average of each hour that has readings.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryDetailFragmentTest extends GatewayTestBase {

    /**
     * One minute in milliseconds (60 s × 1000).
     */
    private static final long MINUTE = 60_000L;

    @Test
    public void dayTabChartsTheHourlyAveragesOfTheSensor() throws Exception {
        // Waits until the app has filed the sensor before getAccessory is asked for it.
        GenericNDGateway gw = connectWithSensorFiled();
        NDAccessory pixi = gw.getAccessory(PIXI);

        // Truncating to the start of the current hour gives the timestamps that the hourly buckets
        // use, so the expected point times can be compared exactly.
        Calendar hour = Calendar.getInstance();
        hour.set(Calendar.MINUTE, 0);
        hour.set(Calendar.SECOND, 0);
        hour.set(Calendar.MILLISECOND, 0);
        // At 14:37, for example, hour becomes 14:00, threeHoursAgo is 11:00 and oneHourAgo is
        // 13:00.
        long threeHoursAgo = hour.getTimeInMillis() - 180 * MINUTE;
        long oneHourAgo = hour.getTimeInMillis() - 60 * MINUTE;
        // Both of these readings fall inside the 11:00–12:00 bucket, a minute apart, so the chart
        // shows a single averaged point for them.
        standIn.recordValue(PIXI, "ff01", "11", 20.0, threeHoursAgo + MINUTE);
        standIn.recordValue(PIXI, "ff01", "11", 24.5, threeHoursAgo + 2 * MINUTE);
        // The 12:00 hour gets no reading, so it yields no point and the chart ends up with exactly
        // two points.
        standIn.recordValue(PIXI, "ff01", "11", 30.0, oneHourAgo + MINUTE);

        // The fragment asks for the same key, "11", that the readings were recorded under.
        HistoryDetailFragment fragment = HistoryDetailFragment.newInstance(pixi, "11");
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // commitNow attaches the fragment synchronously, so getView() below is already non-null.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        GradientFilledLineChart chart = fragment.getView().findViewById(R.id.chart_view);
        // The chart fills in later than the commit, so this polls until both hourly points are
        // there.
        await("chart data", () -> shownPoints(chart).size() == 2);
        List<GradientFilledLineChart.DataPoint> points = shownPoints(chart);
        // A point carries its bucket's start time, not the time of its first reading
        // (threeHoursAgo + MINUTE).
        assertEquals(threeHoursAgo, points.get(0).timestamp);
        // (20 + 24.5) / 2, rounded half-up to one digit
        assertEquals(22.3, points.get(0).value, 0.001);
        assertEquals(oneHourAgo, points.get(1).timestamp);
        assertEquals(30.0, points.get(1).value, 0.001);
        // The title is the history format string with the temperature label put into it.
        assertEquals(activity.getString(R.string.str_environmental_information_chart_history,
                activity.getString(R.string.temperature)), fragment.getTitle(activity));
    }

    @Test
    public void aCancelledTouchOnTheChartGivesTheScrollingBack() throws Exception {
        // Only the minute is zeroed here, so the single reading sits somewhere in the current hour
        // and gives one point.
        GenericNDGateway gw = connectWithSensorFiled();
        Calendar hour = Calendar.getInstance();
        hour.set(Calendar.MINUTE, 0);
        standIn.recordValue(PIXI, "ff01", "11", 20.0, hour.getTimeInMillis());

        HistoryDetailFragment fragment = HistoryDetailFragment.newInstance(gw.getAccessory(PIXI), "11");
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        GradientFilledLineChart chart = fragment.getView().findViewById(R.id.chart_view);
        // Waiting for data first means the chart is populated before any touch is sent.
        await("chart data", () -> shownPoints(chart).size() == 1);
        LockableScrollView page = fragment.getView().findViewById(R.id.lockable_scroll_view);

        // A press on the chart locks the page; the parent taking the gesture over must unlock it.
        long t = SystemClock.uptimeMillis();
        // The arguments are downTime, eventTime, action, x, y and metaState; the press lands at
        // (10, 10) inside the chart.
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        await("page locked", () -> !scrollingEnabled(page));
        // The cancel shares the press's downTime and comes 10 ms later, as when a parent takes the
        // gesture over.
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_CANCEL, 10, 10, 0));
        await("page scrolls again", () -> scrollingEnabled(page));
    }

    /**
     * Reads the private scrollingEnabled flag by reflection; renaming that field makes
     * getDeclaredField throw NoSuchFieldException.
     */
    private static boolean scrollingEnabled(LockableScrollView view) throws Exception {
        Field field = LockableScrollView.class.getDeclaredField("scrollingEnabled");
        field.setAccessible(true);
        return field.getBoolean(view);
    }

    /** The points the chart was given to draw. */
    @SuppressWarnings("unchecked")
    private static List<GradientFilledLineChart.DataPoint> shownPoints(GradientFilledLineChart chart) throws Exception {
        // Reads the private dataPoints field; the await callers call this again on every poll, so
        // they always see the field's current list.
        Field field = GradientFilledLineChart.class.getDeclaredField("dataPoints");
        field.setAccessible(true);
        return (List<GradientFilledLineChart.DataPoint>) field.get(chart);
    }

    /** A user opens the history from the app's own accessory list: the app has filed the sensor. */
    private GenericNDGateway connectWithSensorFiled() throws Exception {
        GenericNDGateway gw = connect();
        // `manager` comes from the base class; its findAccessory stays null until the app has
        // filed the sensor.
        await("the sensor filed by the app", () -> manager.findAccessory(PIXI) != null);
        return gw;
    }
}
