/*
 * Shows one accessory's events a day at a time, with a date header, a list refreshable from top or
 * bottom, a connection banner and a loading dialog. startTime and endTime hold the window in epoch
 * millis; they and pendingQuery are guarded by queryLock. syncSpecifyDay and syncOneMoreDay post a
 * query to syncHandler, a background thread alive from onResume to onPause, but only while the
 * gateway is READY_TO_USE; a later switch to ready re-queries the current window. Subclasses
 * supply the presenter, which tracks the list and the observed range, and the sync agent whose
 * callbacks hide the spinners.
 */
package com.quavofen.ecogenie.ui.notification.events;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.log.AppLog;
import app.gateway.manager.GatewayManager;
import app.model.Accessory;
import app.ui.base.AccessoryFragment;
import app.util.DialogHelper;

import com.quavofen.ecogenie.ui.devicesetting.layout.ConnectionStatusBanner;
import com.quavofen.ecogenie.ui.notification.eventsync.EventSyncAgent;
import com.quavofen.ecogenie.ui.notification.event.base.EventListController;
import com.quavofen.ecogenie.widget.StateDialogBuilder;
import com.quavofen.ecogenie.widget.recyclerview.layoutmanager.AttachableLayoutManager;
import com.quavofen.nextenergy.R;
import com.mirilin.lib.accessory.device.NDAccessory;
import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.internal.event.zeh.ZEHSchedule;
import com.mirilin.lib.internal.gateway.GenericNDGateway;
import com.mirilin.lib.internal.gateway.nd.MiriLinGateway;
import com.mirilin.lib.utils.CalendarUtils;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public abstract class BaseEventListFragment<T extends NDAccessory, K extends EventListController> extends AccessoryFragment<T>
        implements EventSyncAgent.SyncListener, MiriLinGateway.INDExtendedGatewayStatusChangeListener,
        SwipyRefreshLayout.OnRefreshListener, StateDialogBuilder.StateListener {

    /**
     * SimpleDateFormat is not thread-safe and is used from both the main thread and the sync
     * thread, so the query runnables and updateDateText lock on it.
     */
    protected SimpleDateFormat dateFormat = new SimpleDateFormat("E, MMM d");
    protected RecyclerView recyclerView;
    protected AttachableLayoutManager layoutManager;
    protected StateDialogBuilder loadingDialog;
    protected boolean dateChanged;
    protected Accessory accessoryInfo2;
    protected SwipyRefreshLayout refreshLayout;


    /**
     * Runs query tasks on syncThread; it is null from onPause until the next onResume.
     */
    protected Handler syncHandler;

    protected TextView dateText;
    private ConnectionStatusBanner connectionBanner;
    private K presenter;

    /**
     * Created with the constructing thread's looper; showLoading posts dialog changes to it, so
     * they run there even when called from the sync thread.
     */
    protected Handler handler = new Handler();
    protected HandlerThread syncThread;


    /**
     * -1 in both means no window yet; onResume then sets today through initTimeRange unless saved
     * state restored other values.
     */
    protected long startTime = -1;
    protected long endTime = -1;
    /**
     * The latest query built and not yet finished, kept so a newer request can remove it from
     * syncHandler before it runs; the task clears it when done.
     */
    private Runnable pendingQuery = null;
    private final Object queryLock = new Object();

    protected abstract K createPresenter();

    protected abstract EventSyncAgent createSyncWorker();

    /**
     * Keeps the date header on the day of the first visible item; timestamps of 0 or less leave
     * the header unchanged.
     */
    protected RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        Calendar calendar = Calendar.getInstance();

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            int childPosition = layoutManager.findFirstVisibleItemPosition();
            long timestamp = getPresenter().getTimestampAt(childPosition);
            if (timestamp > 0) {
                calendar.setTimeInMillis(timestamp);
                updateDateText(calendar);
            }
        }
    };

    private View.OnClickListener dateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the Calendar set by updateDateText, so the picker opens on the day shown;
            // with no tag, the click does nothing.
            Calendar calendar = (Calendar) v.getTag();
            if (calendar != null) {
                DatePickerDialog dialog = new DatePickerDialog(
                        getActivity(),
                        dateSetListener,
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DATE)
                );
                Calendar today = Calendar.getInstance();
                // Selectable dates run from 1 January 2013 (Calendar month 0 is January) up to
                // now; the same Calendar is reused for the minimum after the maximum has been
                // read.
                dialog.getDatePicker().setMaxDate(today.getTimeInMillis());
                today.set(2013, 0, 1);
                dialog.getDatePicker().setMinDate(today.getTimeInMillis());
                dialog.show();
            }
        }
    };


    DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year,
                              int monthOfYear, int dayOfMonth) {
            dateChanged = true;
            Calendar calendar = Calendar.getInstance();
            // set keeps the current time of day, which setDateRange then aligns to the day's start
            // and end.
            calendar.set(year, monthOfYear, dayOfMonth);
            updateDateText(calendar);
            setDateRange(calendar);
            // The window and the sync are already moved by setDateRange, so the presenter is
            // switched to the new day last.
            getPresenter().observeRange(BaseEventListFragment.this, startTime, endTime);
        }
    };

    private void hideRefreshing() {
        // View.post runs the change on the UI thread whichever thread calls this.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(false);
            }
        });
    }

    protected void showLoading(final boolean show) {
        // The show path checks isAdded again when the runnable runs, because the fragment may have
        // been removed after posting.
        if (!isAdded()) {
            return;
        }
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (show) {
                    if (isAdded()) {
                        loadingDialog.show();
                    }
                } else {
                    if (loadingDialog.isDialogShowing()) {
                        AppLog.debugTagged(getLogTag(), "dismiss");
                        loadingDialog.dismissNow();
                    }
                }
            }
        });
    }

    @Override
    public void onAvailabilityChanged(
            NDGateway gateway,
            NDGateway.Availability availability) {
        // The presenter learns the new availability before the banner changes or any sync is
        // queued.
        getPresenter().setAvailability(availability);
        switch (availability) {
            case READY_TO_USE:
                connectionBanner.setStatus(ConnectionStatusBanner.ConnectionStatus.CONNECTED);
                // Queries the current window now that the gateway is ready, covering a request
                // that was skipped while it was not.
                syncSpecifyDay();
                break;
            case NOT_AVAILABLE:
            case NOT_CONNECTED:
                // No query is posted until READY_TO_USE comes back, so the loading dialog is
                // closed here.
                showLoading(false);
                connectionBanner.setStatus(ConnectionStatusBanner.ConnectionStatus.DISCONNECT);
                break;
            default:
                break;
        }
    }

    @Override
    public void onGatewayInfoUpdated(NDGateway gateway) {

    }

    @Override
    public void onZEHScheduleUpdated(NDGateway gateway,
                                     ZEHSchedule zehSchedule) {

    }

    @Override
    public void onCameraVideoRecorded(NDGateway gateway, long recordTime) {

    }

    @Override
    public void onPause() {
        super.onPause();
        showLoading(false);
        // Teardown order: stop gateway callbacks, stop observing, mark events read, drop queued
        // queries, then quit the thread.
        gateway.removeStatusChangeListener(this);
        getPresenter().unobserve(this);
        getPresenter().markAllAsRead();
        syncHandler.removeCallbacksAndMessages(null);
        syncThread.quit();
        // onResume builds a handler only when this is null, so clearing it makes the next resume
        // bind a handler to the new thread's looper.
        syncHandler = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new thread is started on each resume because onPause quit the previous one.
        syncThread = new HandlerThread("event_sync_thread");
        syncThread.start();
        if (syncHandler == null) {
            syncHandler = new Handler(syncThread.getLooper());
        }

        if (startTime == -1 && endTime == -1 ) {
            initTimeRange();
        }

        // The view and presenter are hooked up and observing before the status listener is added,
        // since a READY_TO_USE callback can start a sync.
        layoutManager.attach(this, recyclerView);
        getPresenter().attachRecyclerView(recyclerView);
        getPresenter().observe(this, startTime, endTime);
        gateway.addStatusChangeListener(this);
    }

    /**
     * startTime and endTime are read when the task runs, not when it is built, so a window change
     * between posting and running is used.
     */
    protected Runnable createQueryTask() {
        return new Runnable() {
            @Override
            public void run() {
                synchronized (queryLock) {
                    synchronized (dateFormat) {
                        AppLog.debugTagged(getLogTag(),
                                "query: " + dateFormat.format(startTime)
                                        + " ~ " + dateFormat.format(endTime));
                    }
                    showLoading(true);
                    createSyncWorker()
                            .syncEvents(gateway, accessoryInfo2, startTime, endTime, syncHandler);
                    pendingQuery = null;
                }
            }
        };
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys "st" and "et" must match those read in onViewStateRestored.
        outState.putLong("st", startTime);
        outState.putLong("et", endTime);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            // Restored values are not -1, so onResume keeps this window instead of resetting it to
            // today.
            startTime = savedInstanceState.getLong("st");
            endTime = savedInstanceState.getLong("et");
        }
    }

    protected void syncSpecifyDay() {
        synchronized (queryLock) {
            if (pendingQuery != null) {
                // Removing the older task keeps it from running after a newer request; if it
                // already ran, the call has no effect.
                syncHandler.removeCallbacks(pendingQuery);
            }
            pendingQuery = createQueryTask();
            if (gateway.getAvailability() == NDGateway.Availability.READY_TO_USE) {
                AppLog.info(getLogTag(), "syncSpecifyDay!!");
                syncHandler.post(pendingQuery);
            } else {
                AppLog.warn(getLogTag(), "not able to sync specify day, wait for ready to use: "
                        + dateFormat.format(startTime) + " ~ " + dateFormat.format(endTime));
            }
        }
    }

    protected final K getPresenter() {
        return presenter;
    }

    /**
     * Widens the window one day back but fetches only the new day: with a window of 5 March,
     * startTime becomes the start of 4 March, the query covers 4 March only, and endTime stays at
     * the end of 5 March.
     */
    protected void syncOneMoreDay() {
        synchronized (queryLock) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(startTime);
            calendar.add(Calendar.DATE, -1);
            calendar = CalendarUtils.alignToStartOfTheDay(calendar);
            startTime = calendar.getTimeInMillis();
            calendar = CalendarUtils.alignToEndOfTheDay(calendar);

            long end = calendar.getTimeInMillis();
            if (pendingQuery != null) {
                syncHandler.removeCallbacks(pendingQuery);
            }
            pendingQuery = createQueryTaskUntil(end);

            if (gateway.getAvailability() == NDGateway.Availability.READY_TO_USE) {
                syncHandler.post(pendingQuery);
            } else {
                AppLog.warn(getLogTag(), "not able to sync one more day, wait for ready to use: "
                        + dateFormat.format(startTime) + " ~ " + dateFormat.format(end));
            }
        }
    }


    protected void initTimeRange() {
        synchronized (queryLock) {
            // Does nothing once endTime is set, so a top pull re-syncs the current window rather
            // than jumping to today.
            if (endTime == -1) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(System.currentTimeMillis());
                // The end is taken first and the start is aligned from the same Calendar, so both
                // bounds fall on today.
                calendar = CalendarUtils.alignToEndOfTheDay(calendar);
                endTime = calendar.getTimeInMillis();
                calendar = CalendarUtils.alignToStartOfTheDay(calendar);
                startTime = calendar.getTimeInMillis();
            }
        }
    }

    @Override
    protected void bindViews(View view) {

        connectionBanner = new ConnectionStatusBanner(
                view.findViewById(R.id.fragment_event_connection_banner), R.layout.fragment_event_list_v2_alt);
        connectionBanner.setClickListener(faqClickListener);


        refreshLayout = view.findViewById(R.id.fragment_event_list_swipy_refresh);
        dateText = view.findViewById(R.id.fragment_event_list_date_tv);
        recyclerView = view.findViewById(R.id.fragment_event_list_recycler_view);
        layoutManager = new AttachableLayoutManager(getContext());

        // The presenter survives view recreation; only the first bindViews creates it.
        if (getPresenter() == null) {
            presenter = createPresenter();
        }

        refreshLayout.setOnRefreshListener(this);
        // accessoryInfo2 may be null here. getTitle then falls back to the base title.
        gateway = (GenericNDGateway) GatewayManager.getInstance(getActivity()).getNDGateway(gatewayId);
        // This accessory is what the query tasks pass to the sync agent and what getTitle shows.
        accessoryInfo2 = GatewayManager.getInstance(getActivity()).findAccessory(accessoryId);
        recyclerView.addOnScrollListener(scrollListener);
        dateText.setOnClickListener(dateClickListener);
        // The header starts on today, whatever window a restore later brings.
        updateDateText(Calendar.getInstance());

        // Built once per fragment instance and reused across view recreation.
        if (loadingDialog == null) {
            try {
                loadingDialog = DialogHelper.createOptionDialog(getActivity(), this, R.string.str_general_loading);
                loadingDialog.setTouchOutsideCancelable(false);
                loadingDialog.setCancelable(true);
                // The dialog closes itself after getLoadingTimeout milliseconds, 15000 unless a
                // subclass overrides it.
                loadingDialog.setAutoDismiss(getLoadingTimeout(), true);
            } catch (DialogHelper.DialogException e) {
                e.printStackTrace();
            }
        }
    }

    protected long getLoadingTimeout() {
        return 15000L;
    }

    @Override
    public void onSyncFailure(NDGateway gateway, Throwable error) {
        // The isAdded check skips view updates when the result arrives after the fragment has been
        // removed.
        if (isAdded()) {
            hideRefreshing();
            showLoading(false);
            AppLog.warn(getLogTag(), "sync error: " + error.getMessage());
        }
    }

    @Override
    public void onSyncSuccess(NDGateway gateway) {
        if (isAdded()) {
            hideRefreshing();
            showLoading(false);
            AppLog.info(getLogTag(), "sync success!");
        }
    }

    @Override
    public void onRefresh(SwipyRefreshLayoutDirection direction) {
        switch (direction) {
            case TOP:
                // A top pull clears its spinner at once and relies on the loading dialog; a bottom
                // pull keeps its spinner until a sync callback calls hideRefreshing.
                refreshLayout.setRefreshing(false);
                initTimeRange();
                syncSpecifyDay();
                break;
            case BOTTOM:
                syncOneMoreDay();
                break;
        }
        // Runs after either branch has moved the window, so the presenter observes the widened
        // range after a bottom pull.
        getPresenter().observeRange(this, startTime, endTime);
    }


    protected void updateDateText(Calendar calendar) {
        String text;
        synchronized (dateFormat) {
            text = dateFormat.format(calendar.getTime());
        }
        // Comparing first skips redundant updates during scrolling; the tag changes only together
        // with the text.
        if (!dateText.getText().equals(text)) {
            dateText.setTag(calendar);
            dateText.setText(text);
        }
    }

    /**
     * Same as createQueryTask but with a fixed end; startTime is still read when the task runs.
     */
    protected Runnable createQueryTaskUntil(final long until) {
        return new Runnable() {
            @Override
            public void run() {
                synchronized (queryLock) {
                    synchronized (dateFormat) {
                        AppLog.debugTagged(getLogTag(), "query: " + dateFormat.format(startTime) +
                                " ~ " + dateFormat.format(until));
                    }
                    showLoading(true);
                    createSyncWorker()
                            .syncEvents(gateway, accessoryInfo2, startTime, until, syncHandler);
                    pendingQuery = null;
                }
            }

        };
    }

    /**
     * Makes the picked day the whole window; picking 10 June gives start of 10 June to end of 10
     * June, then queues a sync for it.
     */
    protected void setDateRange(Calendar calendar) {
            synchronized (queryLock) {
                calendar = CalendarUtils.alignToEndOfTheDay(calendar);
                endTime = calendar.getTimeInMillis();
                calendar = CalendarUtils.alignToStartOfTheDay(calendar);
                startTime = calendar.getTimeInMillis();
            }
        syncSpecifyDay();
    }

    @Override
    public String getTitle(Context context) {
        if (accessoryInfo2!=null){
            return accessoryInfo2.getName();
        }else {
            return super.getTitle(context);
        }
    }

    @Override
    protected void onValue(T accessory) {

    }

    private final View.OnClickListener faqClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openUrl(getString(R.string.hyperlink_device_list_faq));
        }
    };

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_event_list_v2;
    }

    @Override
    public void onDialogTimeout(StateDialogBuilder dialog) {
        AppLog.warn(getLogTag(), "loading timeout: " + getLoadingTimeout());
    }

    @Override
    public void onButtonClick(DialogInterface dialogInterface, StateDialogBuilder.ButtonType buttonType, int state) {

    }
}
