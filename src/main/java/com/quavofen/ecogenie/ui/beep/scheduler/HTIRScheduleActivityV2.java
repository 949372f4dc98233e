/*
 * Drives the add-or-edit flow for one schedule. The flow's inputs come from the extras that
 * newAddIntent or newEditIntent put on the launching intent. onCreate reads them, looks up the
 * gateway through GatewayManager and sets up the shared PageNavigator on the layout's frame. It
 * then opens either the situation picker for a new schedule or the config page for the given
 * schedule ID. Pages reach the gateway, IDs and TopBar through the public getters. Back presses
 * first try to pop a page, and every finish path tears the navigator down.
 */
package com.quavofen.ecogenie.ui.beep.scheduler;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.gateway.manager.GatewayManager;
import app.ui.activity.base.BaseActivity;

import com.quavofen.ecogenie.ui.beep.scheduler.config.AddScheduleSituationView;
import com.quavofen.ecogenie.ui.beep.scheduler.config.SituationConfigPresenter;
import com.quavofen.ecogenie.ui.beep.scheduler.navigation.PageNavigator;
import com.quavofen.nextenergy.R;
import com.mirilin.lib.internal.gateway.GenericNDGateway;

/**
 * 手机-排程-任务流程Activity
 * 子界面Presenter们裝载在下層視窗管理器之中
 * 總Activity則實作TopBar
 */
public class HTIRScheduleActivityV2 extends BaseActivity implements View.OnClickListener {
    /**
     * Wraps the title, back and function views of the top bar. Pages change the label, visibility
     * and action of the function button, and the activity's onClick routes taps to runFuncAction.
     */
    public static class TopBar {
        public interface OnFuncClickListener {
            void onFuncClick();
        }

        private HTIRScheduleActivityV2 activity;
        private ImageView backButton;
        private TextView titleView;
        private TextView funcView;
        private OnFuncClickListener funcListener;

        public TopBar(HTIRScheduleActivityV2 activity, View container) {
            this.activity = activity;

            backButton = container.findViewById(R.id.beep_scheduler_topbar_ivBack);
            titleView = container.findViewById(R.id.beep_scheduler_topbar_tvTitle);
            funcView = container.findViewById(R.id.beep_scheduler_topbar_tvFunc);

            // Both buttons share the activity as their click listener, and onClick tells them
            // apart by view ID.
            backButton.setOnClickListener(activity);
            funcView.setOnClickListener(activity);
        }

        public void setTitle(String title) {
            titleView.setText(title);
        }

        /** The pages pair it with setFuncVisibility: it shows or hides the function button. */
        public void setVisibility(int visibility) {
            funcView.setVisibility(visibility);
        }

        public void setFuncVisibility(int visibility) {
            funcView.setVisibility(visibility);
        }

        /**
         * A false accessable makes the button INVISIBLE, so it keeps its layout space. The label
         * is still set, and the previous listener is replaced even when the new one is null.
         */
        public void setFuncButton(String label, boolean accessable, OnFuncClickListener listener) {
            int visibility;
            if (accessable) {
                visibility = View.VISIBLE;
            }
            else {
                visibility = View.INVISIBLE;
            }

            funcView.setVisibility(visibility);
            funcView.setText(label);

            funcListener = listener;
        }

        /**
         * The keyboard is hidden before the page's action runs, so input in a focused field is
         * closed first. With no listener set, a tap only hides the keyboard.
         */
        public void runFuncAction() {
            activity.hideKeyboard();
            if (funcListener != null) {
                funcListener.onFuncClick();
            }
        }
    }

    /**
     * Extra keys shared by the two intent factories and onCreate, so the names must stay in step.
     */
    private static final String KEY_MODE = "mode";
    private static final String KEY_GATEWAY_ID = "gateway_id";
    private static final String KEY_SCHEDULE_ID = "schedule_id";
    private static final String KEY_SENSOR_ID = "sensor_id";
    private static final String KEY_CAPABILITY = "capability";

    public static final int MODE_ADD = 0;
    public static final int MODE_EDIT = 1;

    /**
     * Add mode carries no schedule ID. onCreate rejects edit mode unless one is present.
     */
    public static Intent newAddIntent(Context context, String gatewayId, String sensorId, int capability) {
        Intent intent = new Intent(context, HTIRScheduleActivityV2.class);
        intent.putExtra(KEY_MODE, MODE_ADD);
        intent.putExtra(KEY_GATEWAY_ID, gatewayId);
        intent.putExtra(KEY_SENSOR_ID, sensorId);
        intent.putExtra(KEY_CAPABILITY, capability);
        return intent;
    }

    public static Intent newEditIntent(Context context, String gatewayId, String sensorId, String scheduleId, int capability) {
        Intent intent = new Intent(context, HTIRScheduleActivityV2.class);
        intent.putExtra(KEY_MODE, MODE_EDIT);
        intent.putExtra(KEY_GATEWAY_ID, gatewayId);
        intent.putExtra(KEY_SCHEDULE_ID, scheduleId);
        intent.putExtra(KEY_SENSOR_ID, sensorId);
        intent.putExtra(KEY_CAPABILITY, capability);
        return intent;
    }

    private PageNavigator navigator;
    private TopBar topBar;

    private GenericNDGateway gateway;
    private int capability;
    private String gatewayId;
    /**
     * onCreate overwrites this with the extra whenever extras exist, so the initial value only
     * remains when the activity finishes for missing extras.
     */
    private String sensorId = "4e445049-5849-5555-4944-98072dae193d";
    private String scheduleId;

    /**
     * Shows a short toast, returns RESULT_CANCELED and closes, which also runs the overridden
     * finish.
     */
    private void finishWithMissingExtra() {
        Toast.makeText(this, "necessary extra value missing", Toast.LENGTH_SHORT).show();
        setResult(RESULT_CANCELED, null);
        finish();
    }

    public void finishOk() {
        setResult(RESULT_OK);
        finish();
    }

    public void finishCancelled() {
        setResult(RESULT_CANCELED);
        finish();
    }

    public TopBar getTopBar() {
        return topBar;
    }

    public PageNavigator getNavigator() {
        return navigator;
    }

    public String getGatewayId() {
        return gatewayId;
    }

    public int getCapability() {
        return capability;
    }

    public String getSensorId() {
        return sensorId;
    }

    public GenericNDGateway getGateway() {
        return gateway;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_beep_scheduler);

        // Frame in which the navigator swaps page views in and out.
        FrameLayout container = findViewById(R.id.beep_scheduling_subview_frame);

        // init
        topBar = new TopBar(this, findViewById(R.id.beep_scheduler_ll_topbar));
        // The title stays blank and the function button stays invisible until a page configures
        // them.
        topBar.setTitle("");
        topBar.setFuncButton("", false, null);

        // The navigator comes from getInstance, so it is bound to this activity and container here
        // and released in finish.
        PageNavigator pageNavigator = PageNavigator.getInstance();
        pageNavigator.init(this, container);
        navigator = pageNavigator;

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Bundle.getInt returns 0 for a missing key, so a bundle without a mode extra is
            // treated as MODE_ADD.
            int activityMode = bundle.getInt(KEY_MODE);
            gatewayId = bundle.getString(KEY_GATEWAY_ID);

            GatewayManager gatewayManager = GatewayManager.getInstance(this);
            gateway = (GenericNDGateway) gatewayManager.getNDGateway(gatewayId);

            sensorId = bundle.getString(KEY_SENSOR_ID);
            scheduleId = bundle.getString(KEY_SCHEDULE_ID);
            // Falls back to 65534 when the caller supplied no capability extra.
            capability = bundle.getInt(KEY_CAPABILITY, 65534);

            switch (activityMode) {
                case MODE_ADD: {
                    // Add mode needs the gateway, gateway ID and sensor ID. If building the page
                    // throws, the error is only printed and the activity stays open.
                    if (gateway != null && gatewayId != null && sensorId != null) {
                        try {
                            View addSelectView = PageNavigator.getInstance()
                                    .inflateLayout(R.layout.view_beep_add_scheduling_select_situation, null);
                            AddScheduleSituationView addScheduleView =
                                    new AddScheduleSituationView(this, addSelectView);
                            navigator.navigateTo(addScheduleView, false);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    else {
                        finishWithMissingExtra();
                    }
                    break;
                }
                case MODE_EDIT: {
                    // Edit mode also needs the schedule ID. Unlike add mode, a failure while
                    // building the page cancels the activity.
                    if (gateway != null && gatewayId != null && scheduleId != null && sensorId != null) {
                        try {
                            View appbar = PageNavigator.getInstance().inflateLayout(
                                    R.layout.view_beep_config_scheduling_situation, null);
                            SituationConfigPresenter createScheduleView
                                    = new SituationConfigPresenter(this, appbar, scheduleId);
                            getNavigator().navigateTo(createScheduleView, false);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            finishCancelled();
                        }
                    }
                    else {
                        finishWithMissingExtra();
                    }
                    break;
                }
                default:
                    finishWithMissingExtra();
                    break;
            }

        }
        else {
            finishWithMissingExtra();
        }
    }

    /**
     * The navigator is assigned in onCreate before any finish call can happen, so it is set here.
     * It is released before the activity closes.
     */
    @Override
    public void finish() {
        navigator.destroy();
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // Hides the keyboard so it does not outlive the page being left.
        hideKeyboard();
        // navigateBack returns false when there is no page to pop. Only then does the activity
        // report cancellation and let the default back handling close it.
        try {
            // 先判斷子狀態
            if (!navigator.navigateBack()) {
                // 不是子狀態才走父狀態
                setResult(RESULT_CANCELED);
                super.onBackPressed();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the two top bar views are handled, and taps from other views are ignored.
        switch (v.getId()) {
            case R.id.beep_scheduler_topbar_ivBack:
                onBackPressed();
                break;
            case R.id.beep_scheduler_topbar_tvFunc:
                topBar.runFuncAction();
                break;
        }
    }

    /**
     * Uses the focused view's window token to close the soft keyboard. It does nothing when no
     * view has focus.
     */
    public void hideKeyboard() {
        View v = getCurrentFocus();
        if (v != null) {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

}
