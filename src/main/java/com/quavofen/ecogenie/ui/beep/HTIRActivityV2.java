/*
 * Drives an IR blaster accessory that sits behind a gateway. The activity finds the gateway from
 * intent extras, binds the accessory when the gateway lists it, and passes user actions from its
 * fragments to a BeepAgent, which sends them over MQTT. Replies come back through
 * onRawMessageUpdated and are routed to the shown fragments. At most one command waits for a reply
 * at a time: queueKey adds a PendingRequest only to an empty queue, and a reply, a timeout, a send
 * failure or onPause removes it. Schedules are kept per gateway through ScheduleManagerV2, and
 * onResume and onPause attach and detach the listeners.
 */
package com.quavofen.ecogenie.ui.beep;

import com.quavofen.ecogenie.ui.beep.cursor.ListCursor;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.account.session.UserAccountManager;
import app.util.DialogHelper;
import app.gateway.manager.GatewayManager;
import app.ui.activity.BaseFragmentActivity;
import app.ui.base.BaseFragment;
import app.log.AppLog;
import app.log.ConnectivityUtil;
import app.log.DiagnosticsReport;
import app.log.DialogUtil;
import app.log.ToastUtil;
import api.cloud.client.IrdbFeedbackClient;

import com.quavofen.ecogenie.ui.beep.scheduler.HTIRScheduleActivityV2;
import com.quavofen.ecogenie.widget.StateDialogBuilder;
import com.quavofen.nextenergy.R;
import com.mirilin.lib.accessory.device.NDAccessory;
import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.internal.accessory.device.beep.NDBeep;
import com.mirilin.lib.internal.accessory.device.beep.listener.INDBeepDataListener;
import com.mirilin.lib.internal.gateway.GenericNDGateway;
import com.mirilin.lib.internal.mqtt.notifier.BeepNotifier;
import com.mirilin.scheduler.NDSchedule;
import com.mirilin.scheduler.ScheduleManagerV2;
import com.mirilin.scheduler.ScheduleTime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONException;
import org.json.JSONObject;

public class HTIRActivityV2 extends BaseFragmentActivity implements BeepSetupFragment.Listener, BeepFragment.ControlListener,
        BeepController, LearnByMatchFragment.FeedbackSender, BeepFragment.NavigationListener, CompoundButton.OnCheckedChangeListener, INDBeepDataListener,
        NDAccessory.IStatusChangeListener, NDBeep.INDBeepRawMessageListener,
        NDGateway.INDGatewayStatusChangeListener, NDGateway.IAccessoriesChangeListener {

    /**
     * Maps each action to the action name it is grouped under, for example every confirm action
     * and control-key-map map to bridle-device-id. The value is passed only to queueKey, which
     * logs it. Actions with no entry, such as confirm-by-brand, pass null.
     */
    private static final Map<String, String> actionMap;
    static {
        Map<String, String> tmpMap = new HashMap<>();
        tmpMap.put("learn-by-identify", "learn-by-identify");
        tmpMap.put("query-brand", "query-brand");
        tmpMap.put("query-by-brand", "query-by-brand");
        tmpMap.put("bridle-device-id", "bridle-device-id");
        tmpMap.put("control-key-map", "bridle-device-id");
        tmpMap.put("confirm-by-identify", "bridle-device-id");
        tmpMap.put("confirm-by-brand-model", "bridle-device-id");
        tmpMap.put("confirm-by-brand-remote", "bridle-device-id");
        tmpMap.put("air-conditioner-power", "air-conditioner-power");
        tmpMap.put("air-conditioner-temperature", "air-conditioner-temperature");
        tmpMap.put("air-conditioner-mode", "air-conditioner-mode");
        tmpMap.put("air-conditioner-volume", "air-conditioner-volume");
        // Wrapping the map makes it read-only after the static block runs.
        actionMap = Collections.unmodifiableMap(tmpMap);
    }

    private Toolbar toolbar;
    private ProgressDialog progressDialog;
    private BeepFragment controlFragment;
    private UserAccountManager deviceManager;
    private Context context;
    private Handler handler;
    /**
     * Starts as an immutable empty list and is replaced by ScheduleListener with the gateway's
     * list.
     */
    private List<NDSchedule> schedules = Collections.emptyList();
    private ScheduleListener scheduleListener;

    private String accessoryId;
    private String gatewayId;
    private NDBeep beep;
    private NDGateway gateway;
    /**
     * Stays null until onInitAccessoryList finds the accessory, so every path that dereferences it
     * needs the accessory to be bound first.
     */
    private BeepAgent irController;

    /**
     * Holds at most one entry, because queueKey adds only to an empty queue and every other use
     * only polls.
     */
    private Queue<PendingRequest> pendingRequests;

    private ScheduleManagerV2 scheduleManager;

    /**
     * A no-argument Handler binds to the looper of the thread that builds the activity, so the
     * timeouts and delayed schedule toggles posted to it run on that thread.
     */
    public HTIRActivityV2() {
        new ArrayList<>();
        scheduleListener = new ScheduleListener();
        pendingRequests = new LinkedList<>();
        // Empty ids, not null, let createRootFragment find a missing extra with TextUtils.isEmpty.
        accessoryId = "";
        gatewayId = "";
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Posted Runnables run without handleMessage, so this switch does nothing for any
                // message.
                switch (msg.what) {
                    default:
                        break;
                }
            }
        };
    }


    private void showDefaultFragment() {
        showFragment(BeepSetupFragment.newInstance());
    }

    /**
     * Schedules are looked up by gatewayId, not accessoryId, in line with ScheduleListener.
     */
    private void refreshSchedules() {
        if (controlFragment != null) {
            controlFragment.setScheduleList(scheduleManager.getScheduleList(gatewayId));
        }
    }

    @Override
    public void onNextClicked() {
        popFragment();
    }

    /**
     * Flag 1 is FragmentManager.POP_BACK_STACK_INCLUSIVE, so the top entry itself is removed. An
     * empty back stack is left as it is.
     */
    private void popFragment() {
        androidx.fragment.app.FragmentManager fragmentManager = getSupportFragmentManager();
        int backStackCount = fragmentManager.getBackStackEntryCount();
        if (backStackCount > 0) {
            fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(backStackCount - 1)
                    .getId(), 1);
        }
    }

    /**
     * Builds "<name> <disconnected text>". With no bound accessory the name is empty, and the text
     * starts with a space. Pressing OK finishes the activity.
     */
    private void showDisconnectedDialog() {
        try {
            DialogHelper.createDialog(context,
                    String.format("%1$s %2$s", beep != null ? beep.getName() : "", getString(R.string.str_settings_device_disconnected)),
                    getString(R.string.str_general_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).show();
        } catch (DialogHelper.DialogException e) {
            // If the dialog can't be built, the error is only logged and the activity stays open.
            e.printStackTrace();
        }
    }

    /**
     * Opens the schedule editor in add mode with the air-con capabilities of the current key map.
     */
    @Override
    public void onRemoteShown() {
        try {
           startActivity(HTIRScheduleActivityV2.newAddIntent(this, gatewayId, accessoryId, Objects.requireNonNull(irController.getKeyMap().getAirConConfig())
                   .getCapabilities()));
        } catch (NullPointerException e) {
            // requireNonNull turns a missing air-con config into a NullPointerException. A null
            // irController does the same. Either way the exception is caught here and no screen
            // opens.
            e.printStackTrace();
        }
    }

    @Override
    public void onAddRequested() {
        // A bridle id of -1 is treated here, and in onAccessoryInfoUpdated, as a state that hasn't
        // been read yet, so adding is refused with a toast.
        if (irController.getBridleDeviceId() != -1) {
            if (!irController.hasUnknownDevice()) {
                try {
                    // Uses the same device id 65534 and model name as the reset request in
                    // onResetRequested, but without the reset flag.
                    irController.bridleDeviceWithModel(65534L, "Air Con",
                            true, null);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (MqttException e) {
                    e.printStackTrace();
                }
            }
            // The guide is shown whether or not the bridle call above failed.
            showPairingGuide();
        } else {
            ToastUtil.showToast(this, getString(R.string.str_general_unknow_error));
        }
    }

    /**
     * Confirming the guide shows the setup page. Cancelling does nothing.
     */
    private void showPairingGuide() {
        showGuidingDialog(R.string.str_control_beep_pairing_guide_title, R.string.str_control_beep_pairing_guide_desc,
                R.drawable.beep_setup_guide, new GuidingDialog.DialogCallback() {
                    @Override
                    public void onConfirm() {
                        showDefaultFragment();
                    }

                    @Override
                    public void onCancel() {}
                });
    }

    @Override
    public void onResetRequested() {
        if (accessoryId + "/controllers" != null) {
            try {
                // The payload is the bridle-device-id read from readBridleState plus value,
                // model_name and reset=1. It goes straight through beep.controlBeep, not through
                // queueKey, so no timeout or wait dialog is started.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("type", beep.getModel());
                jsonObject.put("action", "bridle-device-id");
                jsonObject.put("value", 65534);
                jsonObject.put("model_name", "Air Con");
                jsonObject.put("reset", 1);
                beep.controlBeep(jsonObject.toString(), null);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                showDisconnectedDialog();
            }
        }
    }

    /**
     * Returns the new request only when the queue was empty, and null otherwise. Every caller that
     * gets null skips its timeout. Most callers also skip sending.
     */
    private PendingRequest queueKey(String action, String accessoryType) {
        PendingRequest pending = null;
        if (pendingRequests.isEmpty()) {
            pending = new PendingRequest(handler, action, accessoryType);
            pendingRequests.offer(pending);
            AppLog.debugTagged("BEEP_IR100", "addKeyToQueue(): " + action + "/" + accessoryType);
        }

        return pending;
    }

    @Override
    protected void initViews() {
        // getExtras() must not be null here. A missing key falls back to "".
        accessoryId = getIntent().getExtras().containsKey("uuid") ?
                getIntent().getStringExtra("uuid") : "";
        gatewayId = getIntent().getExtras().containsKey("gateway_id") ?
                getIntent().getStringExtra("gateway_id") : "";
        // Can be null for an unknown gateway id. onResume and onPause check for that, but
        // onCommandSent and sendMapCommand dereference it.
        gateway = GatewayManager.getInstance(this).getNDGateway(gatewayId);
    }

    @Override
    public BaseFragment createRootFragment() {
        if (TextUtils.isEmpty(accessoryId)) {
            // finish() only schedules closing, so the method goes on and still creates and returns
            // the control fragment.
            finish();
        }

        controlFragment = BeepFragment.newInstance(accessoryId);

        return controlFragment;
    }

    /**
     * Confirming moves on to matching by identification for the chosen brand. Cancelling pops back
     * to the page tagged "FragmentBeep".
     */
    private void showLearnByIdGuide(final String brand) {
        showGuidingDialog(R.string.str_control_learn_by_id, R.string.str_control_guide_learn_by_id,
                R.drawable.img_beep_aircon, new GuidingDialog.DialogCallback() {
                    @Override
                    public void onConfirm() {
                        showIdentifyFragment(brand);
                    }

                    @Override
                    public void onCancel() {
                         popFragmentTo("FragmentBeep");
                    }
                });
    }

    private void showIdentifyFragment(String brand) {
        showFragment(LearnByMatchFragment.newInstance(brand));
    }

    private void showGuidingDialog(int title, int content, int imageResId, GuidingDialog.DialogCallback callback) {
        GuidingDialog guidingDialog = GuidingDialog.newInstance(title, content, imageResId);
        // Style 0 is DialogFragment.STYLE_NORMAL, drawn with the full-screen theme.
        guidingDialog.setStyle(0, R.style.Dialog_FullScreen);
        guidingDialog.setListener(callback);
        guidingDialog.show(getSupportFragmentManager().beginTransaction(), "guiding_dialog");
    }

    /**
     * Receives change events for every id, and acts only on the one equal to gatewayId, since
     * schedules are stored per gateway.
     */
    class ScheduleListener implements ScheduleManagerV2.ScheduleChangeListener {

        @Override
        public void onScheduleChanged(String accessoryId) {
            // Dismissed before the id check, so any schedule change ends the saving spinner shown
            // by onCheckedChanged.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            AppLog.debugTagged("BEEP_IR100", "onScheduleChanged(): " + accessoryId);

            if (gatewayId.equals(accessoryId)) {
                schedules = scheduleManager.getScheduleList(accessoryId);
                controlFragment.setScheduleList(schedules);
                controlFragment.refreshScheduleList();
            }
        }
    }

    /**
     * Publishes a bridle-device-id read to "<accessoryId>/controllers" and waits up to 10 s for
     * the reply.
     */
    public void readBridleState() {
        AppLog.info("BEEP_IR100", "readBridleState()");
        String topic = accessoryId + "/controllers";
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", beep.getModel());
            jsonObject.put("action", "bridle-device-id");

            // The gateway is cast to GenericNDGateway to reach its MQTT client. If the gateway
            // isn't READY_TO_USE or has no client, nothing is sent and nothing is queued.
            GenericNDGateway mGateway = (GenericNDGateway) GatewayManager.getInstance(context).getNDGateway(gatewayId);
            if (mGateway != null && mGateway.getAvailability() == NDGateway.Availability.READY_TO_USE
                    && mGateway.getClient() != null) {
                // QoS 2, not retained.
                mGateway.getClient().publish(topic, jsonObject.toString().getBytes(), 2, false);

                // The publish has already gone out, so a busy queue only skips the timeout and
                // dialog, not the request. When timeoutTask fires while its dialog is still
                // showing, it calls this method again, so an unanswered read can repeat.
                PendingRequest pending = queueKey("bridle-device-id", actionMap.get("bridle-device-id"));
                if (pending != null) {
                    pending.startTimeout(10, getString(R.string.str_control_reading), true);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    /**
     * Ties one outstanding request to a wait dialog and to a timeout Runnable posted on the
     * activity handler.
     */
    private class PendingRequest {

        private Handler handler = null;
        private StateDialogBuilder dialog;

        /**
         * Only the handler is kept. The action and extra arguments are not stored.
         */
        public PendingRequest(Handler handler, String action, String extra) {
            this.handler = handler;
        }

        public void startTimeout(int second, String message, boolean showDialog) {
            // Seconds become milliseconds, for example 35 gives 35000. The same delay sets both
            // the dialog's auto-dismiss and timeoutTask.
            final int times = second * 1000;

            if (showDialog) {
                try {

                    dialog = DialogHelper.createOptionDialog(context, new StateDialogBuilder.StateListener() {
                        @Override
                        public void onDialogTimeout(StateDialogBuilder dialog) {
                            // When the dialog times out with no current fragment reported, the
                            // control page is reset to the agent's key map.
                            if (getCurrentFragment() == null) {
                                controlFragment.setKeyMap(irController.getKeyMap());
                            }
                        }

                        @Override
                        public void onButtonClick(DialogInterface dialog,
                                                  StateDialogBuilder.ButtonType type, int which) {
                            // A button press only stops the timeout. The queue entry stays until a
                            // reply polls it.
                            handler.removeCallbacks(timeoutTask);
                        }

                    }, R.string.str_general_processing_wait);

                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            handler.removeCallbacks(timeoutTask);
                            // On cancel, the timeout is stopped and the control page shows the
                            // agent's key map again.
                            controlFragment.setKeyMap(irController.getKeyMap());
                        }
                    });

                    dialog.setCancelable(false);
                    dialog.setAutoDismiss(times, true);
                    dialog.setTouchOutsideCancelable(false);
                    dialog.show();

                } catch (DialogHelper.DialogException e) {
                    e.printStackTrace();
                }
            }

            // Posted even when showDialog is false or the dialog failed to build. In that case
            // timeoutTask only clears the queue, because its dialog check fails.
            handler.postDelayed(timeoutTask, times);
        }

        /**
         * Leaves the queue alone, since the callers have already polled the entry.
         */
        public void cancelTimeout() {
            handler.removeCallbacks(timeoutTask);
            if (dialog != null && dialog.isDialogShowing()) {
                dialog.dismissNow();
            }
        }

        /**
         * This removes the head of the queue, not a match for this request. Because of the
         * one-request rule, the head is this request. The poll must come before
         * readBridleState(), so that its queueKey() finds an empty queue and can queue the
         * re-read.
         */
        Runnable timeoutTask = new Runnable() {

            @Override
            public void run() {

                AppLog.debugTagged("BEEP_IR100", "Timeout");
                // Removes any other posting of the same Runnable, so a second startTimeout on this
                // request can't fire again later.
                handler.removeCallbacks(timeoutTask);
                pendingRequests.poll();

                if (dialog != null && dialog.isDialogShowing()) {
                    readBridleState();
                    dialog.dismissNow();
                }
            }
        };
    }

    /**
     * The token is only logged. The head is returned whatever it holds, which works because the
     * queue has at most one entry, so any reply is taken as the answer to the outstanding request.
     */
    private PendingRequest findKeyInQueue(String token) {
        AppLog.debugTagged("BEEP_IR100",
                "findKeyInQueue(): " + token + ", size=" + pendingRequests.size());
        if (!pendingRequests.isEmpty()) {
            return pendingRequests.poll();
        }
        return null;
    }

    /**
     * Works like findKeyInQueue: messageId is only logged and the head is polled.
     */
    private PendingRequest pollPendingRequest(long messageId) {
        AppLog.debugTagged("BEEP_IR100",
                "findKeyInQueue(): " + messageId + ", size=" + pendingRequests.size());
        if (!pendingRequests.isEmpty()) {
            return pendingRequests.poll();
        }
        return null;
    }

    @Override
    public int getMenuRes() {
        return R.menu.menu_ir_control;
    }

    /**
     * Starts the schedule manager on the gateway and subscribes to its status and accessory
     * events. onPause undoes each of these.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (gateway != null) {
            scheduleManager.start(gateway);
            gateway.addStatusChangeListener(this);
            gateway.addAccessoriesChangeListener(this);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
        AppLog.debugTagged("BEEP_IR100", "Checked: " + isChecked);
        // The toggle's tag must be a ScheduleGroup, or the casts here and in the delayed task
        // throw.
        AppLog.debugTagged("BEEP_IR100", "Schedule Id: " + ((ScheduleGroup) buttonView.getTag()).getId());

        // The progress dialog is built once and reused. ScheduleListener dismisses it.
        if (progressDialog == null) {
            progressDialog = DialogUtil.createProgressDialog(HTIRActivityV2.this, "",
                    getResources().getString(R.string.str_general_saving), true, new DialogUtil.CancelCallback() {
                        @Override
                        public void onCancelled() {

                        }
                    });
        }
        progressDialog.show();

        final CompoundButton button = buttonView;
        // After 500 ms, an expired schedule that is switched on gets its dates moved forward. Then
        // the enable flag is set and the gateway's whole schedule list is synchronized.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ScheduleGroup scheduleGroup = (ScheduleGroup) button.getTag();
                if (isChecked && scheduleGroup.isExpired2()) {
                    refreshScheduleTime(scheduleGroup);
                }
                scheduleGroup.setEnable(isChecked);
                try {
                    scheduleManager.synchronize(context, gatewayId, null);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (MqttException e) {
                    e.printStackTrace();
                }
            }
        }, 500L);
    }

    /**
     * Moves the first schedule to its next date. For a group, the entry at index 1 is then moved
     * to the first date after the first schedule's new timestamp, so the second entry stays after
     * the first.
     */
    private void refreshScheduleTime(ScheduleGroup scheduleGroup) {
        ScheduleTime schedule = scheduleGroup.getSchedule();
        schedule.updateDate();

        if (scheduleGroup.isGroup()) {
            long targetTimestamp = schedule.getTimestamp();

            schedule = scheduleGroup.getScheduleAt(1).getSchedule();
            schedule.updateDateAfterBaseTime(targetTimestamp);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored activity keeps its restored root page, so the control page is found again.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BeepFragment) {
                controlFragment = (BeepFragment) fragment;
            }
        }
        // The view, toolbar and managers are set up after the fragment search. The toolbar's back
        // arrow goes through onBackPressed.
        setContentView(R.layout.activity_base_container);
        toolbar = findViewById(R.id.activity_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setElevation(0.0F);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Dialogs, readBridleState and ReportTask all use this activity context.
        context = this;
        deviceManager = UserAccountManager.getInstance(this);
        scheduleManager = ScheduleManagerV2.getInstance();

    }

    /**
     * Undoes onResume and onInitAccessoryList: listeners are removed and the schedule manager
     * stops.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (gateway != null) {
            scheduleManager.stop(gateway);
            gateway.removeStatusChangeListener(this);
            gateway.removeAccessoriesChangeListener(this);
        }

        if (beep != null) {
            beep.removeSensorDataListener(this);
            beep.removeStatusChangeListener(this);
            beep.removeRawMessageListener(this);
        }

        scheduleManager.removeChangeListener(scheduleListener);

        // Drops the outstanding request and cancels its timeout and dialog, so timeoutTask can't
        // run on a paused activity. The argument is only logged.
        PendingRequest pending = pollPendingRequest(0);
        if (pending != null) {
            pending.cancelTimeout();
        }
    }

    @Override
    public int getContainerId() {
        return R.id.activity_fragment_container;
    }

    @Override
    public void setTitle(CharSequence title) {
        // The title goes to the toolbar, which exists only after onCreate.
        toolbar.setTitle(title);
    }

    /**
     * The guide is shown through its own fragment transaction, and then the top back-stack page is
     * popped.
     */
    @Override
    public void onBrandSelected(String brand) {
        showLearnByIdGuide(brand);
        popFragment();
    }

    /**
     * Sensor values are dropped while there is no control page.
     */
    @Override
    public void onHumidityUpdated(NDBeep beep, double humidity) {
        if (controlFragment != null) {
            controlFragment.setHumidity(humidity);
        }
    }

    @Override
    public void onSensorSelected(String scheduleType) {
        try {
            // Opens the schedule editor for an existing schedule of the given type. A missing
            // air-con config is handled as in onRemoteShown.
            startActivity(HTIRScheduleActivityV2.newEditIntent(this, gatewayId, accessoryId, scheduleType,
                    Objects.requireNonNull(irController.getKeyMap().getAirConConfig()).getCapabilities()));
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTemperatureUpdated(NDBeep beep, double temperature) {
        if (controlFragment != null) {
            controlFragment.setTemperature(temperature);
        }
    }

    @Override
    public void onBatteryLevelChanged(NDBeep beep, int batteryLevel) {

    }

    @Override
    public void onGatewayInfoUpdated(NDGateway gateway) {

    }

    @Override
    public void onAvailabilityChanged(NDGateway gateway, NDGateway.Availability availability) {
        // The beep is bound again through onInitAccessoryList once the gateway lists it.
    }

    @Override
    public void onAccessoryInfoUpdated(NDAccessory accessory) {
        AppLog.debugTagged("BEEP_IR100", "onAccessoryInfoUpdated(): " + accessory.getName());
        // An accessory that connects before any bridle state is known triggers a read of that
        // state.
        if (accessory.isConnected() && irController.getBridleDeviceId() == -1) {
            readBridleState();
        }
        setTitle(accessory.getName());
    }

    @Override
    public void onAccessoryDestroy(NDAccessory accessory) {
        // Unlike onInitAccessoryList, the id is matched case-sensitively. OK and cancel both close
        // the activity.
        if (accessory.getID().equals(accessoryId)) {
            try {
                AlertDialog dialog = DialogHelper.createDialogFromResIds(HTIRActivityV2.this, R.string.str_settings_accessory_status_not_connected_title,
                        R.string.str_general_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });
                dialog.show();
            } catch (DialogHelper.DialogException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onInitAccessoryList(NDGateway ndGateway, List<NDAccessory> list) {
        AppLog.debugTagged("BEEP_IR100", "onInitAccessoryList()");
        for (final NDAccessory accessory : list) {
            if (accessory.getID().equalsIgnoreCase(accessoryId)) {

                beep = (NDBeep) accessory;
                setTitle(beep.getName());
                // An existing agent is pointed at the new beep object rather than replaced.
                if (irController == null) {
                    irController = new BeepAgent(beep);
                } else {
                    irController.setDevice(beep);
                }

                // Each call adds another IrResultListener to the agent.
                irController.addListener(new IrResultListener());

                beep.addSensorDataListener(this);
                beep.addStatusChangeListener(this);
                beep.addRawMessageListener(this);

                // The schedule listener is registered only once the accessory is bound, and then
                // the list is loaded straight away.
                scheduleManager.registerChangeListener(scheduleListener);

                refreshSchedules();
                break;
            }
        }
    }

    @Override
    public void onAccessoryPaired(NDGateway ndGateway, NDAccessory ndAccessory) {

    }

    @Override
    public void onAccessoryRemoved(NDGateway ndGateway, NDAccessory ndAccessory) {

    }

    /**
     * Sends IR database feedback. The library id comes from the agent's key map, so an accessory
     * must be bound.
     */
    @Override
    public void sendFeedback(String action, String brandName, String modelName, String commandName, int irdbVersion) {
        AppLog.info("BEEP_IR100", "onAirconLearnSuccess(): " + action + ": " + brandName + ", " + modelName + ", " + commandName + ", " + irdbVersion);
        String libraryId = irController.getKeyMap().getDatabaseVersion();
        IrdbFeedbackClient.IrRemoteInfo info = new IrdbFeedbackClient.IrRemoteInfo(brandName, modelName,
                commandName, irdbVersion, libraryId);
        ReportTask task = new ReportTask(action);
        task.execute(info);
    }

    /**
     * Runs one feedback upload off the main thread and shows a progress dialog while it runs.
     * Cancelling the dialog cancels the task with interruption.
     */
    private class ReportTask extends AsyncTask<IrdbFeedbackClient.IrRemoteInfo, Void, Boolean> {

        private final ProgressDialog progressDialog;
        private final String actionType;

        public ReportTask(String action) {
            actionType = action;
            progressDialog = DialogUtil.createProgressDialog(context, "",
                    getString(R.string.str_general_updating), true, false, new DialogUtil.CancelCallback() {
                        @Override
                        public void onCancelled() {
                            ReportTask.this.cancel(true);
                        }
                    });
        }

        @Override
        protected Boolean doInBackground(IrdbFeedbackClient.IrRemoteInfo... params) {
            // Only the first argument is used, and nothing is sent when none is given.
            if (params != null && params.length > 0) {
                IrdbFeedbackClient.IrRemoteInfo remoteInfo = params[0];
                IrdbFeedbackClient feedbackClient = new IrdbFeedbackClient(deviceManager.getCredentialsProvider());
                try {
                    // Without internet access, nothing is sent. Only "MATCH" and "BRAND_CANDIDATE"
                    // send anything. Any exception is logged, and the result is null on every
                    // path.
                    if (ConnectivityUtil.isInternetReachable()) {
                        String accId = HTIRActivityV2.this.accessoryId;
                        String gatewayId = HTIRActivityV2.this.gatewayId;
                        if (actionType.equals("MATCH")) {
                            feedbackClient.submitMatch(accId, gatewayId, remoteInfo, true);
                        } else if (actionType.equals("BRAND_CANDIDATE")) {
                            feedbackClient.submitBrandCandidate(accId, gatewayId, remoteInfo, true);
                        }
                    }
                } catch (Exception e) {
                    AppLog.info("BEEP_IR100", "ReportTask::Exception, " + e.getMessage());
                }
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (result != null) {
                AppLog.info("BEEP_IR100", "ReportTask::onPostExecute(), " + result);
            } else {
                AppLog.info("BEEP_IR100", "ReportTask::onPostExecute(), Exception");
            }
        }
    }

    @Override
    public void onCommandSent(String action, int key) {
        AppLog.debugTagged("BEEP_IR100", "sendAirConControl(): " + action + "/" + key);
        // Requires a connected beep and a gateway in READY_TO_USE. A null gateway isn't checked
        // here.
        if (beep == null || !beep.isConnected() || gateway.getAvailability() != NDGateway.Availability.READY_TO_USE) {
            showDisconnectedDialog();
        } else if (action != null) {
            try {
                PendingRequest pending = queueKey(action, actionMap.get(action));
                if (pending != null) {
                    // The send comes before startTimeout, so a send that throws leaves no posted
                    // timeout. Polling in the catch blocks then frees the queue for the next
                    // command.
                    irController.sendControl(action, key, null);
                    // A 35 s wait, longer than the 30 s used in sendMapCommand.
                    pending.startTimeout(35, getString(R.string.str_control_on_transmitting), true);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                pendingRequests.poll();
            } catch (MqttException e) {
                e.printStackTrace();
                pendingRequests.poll();
            }
        }
    }

    @Override
    public void sendMapCommand(String action, Map<String, Object> params) {
        AppLog.info("BEEP_IR100", "sendControl(): " + action);
        // Dispatches on the action string. Any action not listed is ignored, and numeric "value"
        // params must be Integer for the casts to work.
        if (beep != null && beep.isConnected() && gateway.getAvailability() == NDGateway.Availability.READY_TO_USE) {
            if ("learn-by-identify".equals(action)) {
                // Learn-by-identify isn't queued and has no timeout. A string brand_name is used
                // if present; otherwise an Integer value is used.
                try {
                    if (params.containsKey("brand_name")) {
                        AppLog.info("BEEP_IR100", "sendControl(): ACTION_LEARN_BY_ID: " + params.get("brand_name"));
                        irController.learnByIdentity((String) params.get("brand_name"), null);
                    } else if (params.containsKey("value")) {
                        AppLog.info("BEEP_IR100",
                                "sendControl(): ACTION_LEARN_BY_ID test: " + ((Integer) params.get("value")).intValue());
                        irController.learnByIdentify(((Integer) params.get("value")).intValue(), null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (MqttException e) {
                    e.printStackTrace();
                }
            } else if ("query-brand".equals(action)) {
                try {
                    AppLog.info("BEEP_IR100", "sendControl(): ACTION_QUERY_BRAND");
                    PendingRequest pending = queueKey(action, actionMap.get(action));
                    if (pending != null) {
                        // From here on, startTimeout runs before the agent call. If that call
                        // throws, the entry stays queued until its timeout polls it or a reply
                        // arrives.
                        pending.startTimeout(30, getString(R.string.str_control_reading), true);
                        irController.queryBrand(null);
                    } else {
                        AppLog.info("BEEP_IR100", "sendControl(): ACTION_QUERY_BRAND error");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (MqttException e) {
                    e.printStackTrace();
                }
            } else if ("confirm-by-identify".equals(action)) {
                try {
                    AppLog.info("BEEP_IR100",
                            "sendControl(): ACTION_CONFIRM_BY_ID: " + ((Integer) params.get("value")).intValue());
                    PendingRequest pending = queueKey(action, actionMap.get(action));
                    if (pending != null) {
                        pending.startTimeout(30, getString(R.string.str_control_reading), true);
                        irController.confirmCandidate("confirm-by-identify", ((Integer) params.get("value")).intValue(), null);
                    } else {
                        AppLog.info("BEEP_IR100", "sendControl(): ACTION_CONFIRM_BY_ID error");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (MqttException e) {
                    e.printStackTrace();
                }
            } else if ("confirm-by-brand".equals(action)) {
                try {
                    AppLog.info("BEEP_IR100",
                            "sendControl(): ACTION_CONFIRM_BY_BRAND: " + ((Integer) params.get("value")).intValue());
                    // confirm-by-brand has no actionMap entry, so null is queued as its group.
                    PendingRequest pending = queueKey(action, actionMap.get(action));
                    if (pending != null) {
                        pending.startTimeout(30, getString(R.string.str_control_reading), true);
                        irController.confirmCandidate("confirm-by-brand", ((Integer) params.get("value")).intValue(), null);
                    } else {
                        AppLog.info("BEEP_IR100", "sendControl(): ACTION_CONFIRM_BY_BRAND error");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (MqttException e) {
                    e.printStackTrace();
                }
            } else if ("query-by-brand".equals(action)) {
                try {
                    AppLog.info("BEEP_IR100", "sendControl(): ACTION_QUERY_BY_BRAND: " + params.get("brand_name"));
                    PendingRequest pending = queueKey(action, actionMap.get(action));
                    if (pending != null) {
                        pending.startTimeout(30, getString(R.string.str_control_reading), true);
                        irController.queryByBrand((String) params.get("brand_name"), null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (MqttException e) {
                    e.printStackTrace();
                }
            } else if ("confirm-by-brand-model".equals(action)) {
                try {
                    AppLog.info("BEEP_IR100",
                            "sendControl(): ACTION_CONFIRM_BY_MODEL: " + params.get("brand_name") + "|"
                            + params.get("model_name"));
                    PendingRequest pending = queueKey(action, actionMap.get(action));
                    if (pending != null) {
                        pending.startTimeout(30, getString(R.string.str_control_on_transmitting), true);
                        irController.confirmByBrandModel((String) params.get("brand_name"), (String) params.get("model_name"), null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (MqttException e) {
                    e.printStackTrace();
                }
            } else if ("confirm-by-brand-remote".equals(action)) {
                try {
                    AppLog.info("BEEP_IR100",
                            "sendControl(): ACTION_CONFIRM_BY_REMOTE: " + params.get("brand_name") + "|"
                            + params.get("remote_name"));
                    PendingRequest pending = queueKey(action, actionMap.get(action));
                    if (pending != null) {
                        pending.startTimeout(30, getString(R.string.str_control_on_transmitting), true);
                        irController.confirmByBrandRemote((String) params.get("brand_name"), (String) params.get("remote_name"), null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (MqttException e) {
                    e.printStackTrace();
                }
            } else if ("bridle-device-id".equals(action)) {
                try {
                    AppLog.info("BEEP_IR100",
                            "sendControl(): ACTION_CONTROL_KEYMAP: " + ((Integer) params.get("value")).intValue());
                    PendingRequest pending = queueKey(action, actionMap.get(action));
                    if (pending != null) {
                        pending.startTimeout(30, getString(R.string.str_control_on_transmitting), true);
                        irController.bridleDeviceId(((Integer) params.get("value")).intValue(), null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (MqttException e) {
                    e.printStackTrace();
                }
            } else if ("learn-by-key".equals(action) && params.containsKey("value")) {
                AppLog.info("BEEP_IR100",
                        "sendControl(): ACTION_LEARN_BY_KEY: " + ((Integer) params.get("value")).intValue());
                // Only value 0 does anything: it interrupts learning. Other values are logged and
                // ignored.
                if (((Integer) params.get("value")).intValue() == 0) {
                    try {
                        irController.interruptLearning(null);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            showDisconnectedDialog();
        }
    }

    @Override
    public void onRawMessageUpdated(NDBeep beep, final String topic, final MqttMessage msg) {
        // The topic must have a "/" followed by a number, or this line throws. Only the beep
        // communication channel is handled.
        String[] topicArray = topic.split("/", 2);
        // only messages on the beep communication channel are handled here
        if (Long.parseLong(topicArray[1]) == BeepNotifier.IID_BEEP_COMMUNICATION) {
            try {
                AppLog.info("BEEP_IR100", "HTIRActivity::onRawMessageUpdated(): " + msg);
                JSONObject jsonObject = new JSONObject(msg.toString());
                String action = jsonObject.getString("action");
                if ("mqtt-queue-number".equals(action)) {
                    // The value is the number of commands waiting. A toast shows only for more
                    // than one, for example 3 gives "<processing>(3)".
                    int number = jsonObject.getInt("value");
                    if (number > 1) {
                        ToastUtil.showToast(HTIRActivityV2.this, getString(R.string.str_general_processing) + "(" + number + ")");
                    }
                } else {
                    // Any other action clears the outstanding request and stops its timeout, then
                    // the raw payload is handed to irController.
                    PendingRequest pending = findKeyInQueue(action);
                    if (pending != null) {
                        pending.cancelTimeout();
                    }
                    irController.processMessage(msg.toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Forwards agent results to the current fragment when it implements the listener interface.
     * Control acknowledgements and bridle changes are handled here.
     */
    class IrResultListener implements BeepAgent.BeepAgentListener {

        @Override
        public void onAirconControlAck(String key, int ack) {
            AppLog.info("BEEP_IR100", key + ":" + ack);
            // Ack values 3 and 4095 each show an error dialog and log a diagnostics entry. Any
            // other ack is only logged. OK puts the agent's key map back on the control page.
            if (ack == 3) {
                DialogUtil.showMessageDialog(HTIRActivityV2.this.context, getString(R.string.str_general_error),
                        getString(R.string.str_general_alert_error),
                        new DialogUtil.OkListener() {
                            @Override
                            public void onOk() {
                                controlFragment.setKeyMap(irController.getKeyMap());
                            }
                        });
                DiagnosticsReport.logError("Beep", "IR control error (0xFFFF): " + key + "/" + ack
                );
            } else if (ack == 4095) {
                DiagnosticsReport.logError("Beep", "IR control timeout (0xFFF): " + key + "/" + ack
                );

                DialogUtil.showMessageDialog(HTIRActivityV2.this.context, getString(R.string.str_general_error),
                        getString(R.string.str_general_alert_error),
                        new DialogUtil.OkListener() {
                            @Override
                            public void onOk() {
                                controlFragment.setKeyMap(irController.getKeyMap());
                            }
                        });
            }
        }

        @Override
        public void onKeyLearned(int signature, int ack) {
            Fragment fragment = getCurrentFragment();
            if (fragment instanceof BeepAgent.BeepAgentListener) {
               ((BeepAgent.BeepAgentListener) fragment).onKeyLearned(signature, ack);
            }
        }

        @Override
        public void onCandidateList(ListCursor cursor) {
            AppLog.debugTagged("BEEP_IR100", "onLearnByIdResult(): " + cursor.getKey());
            Fragment fragment = getCurrentFragment();
            if (fragment instanceof BeepAgent.BeepAgentListener) {
                ((BeepAgent.BeepAgentListener) fragment).onCandidateList(cursor);
            }
        }

        @Override
        public void onBrandList(int state, List<String> brandList) {
            AppLog.debugTagged("BEEP_IR100", "onQueryBrandResult()");
            Fragment fragment = getCurrentFragment();
            if (fragment instanceof BeepAgent.BeepAgentListener) {
               ((BeepAgent.BeepAgentListener) fragment).onBrandList(state, brandList);
            }
        }

        @Override
        public void onBrandModelList(int state, String brandName, Map<String, Object> modelList) {
            AppLog.debugTagged("BEEP_IR100", "onQueryByBrandResult(): " + state);
            Fragment fragment = getCurrentFragment();
            if (fragment instanceof BeepAgent.BeepAgentListener) {
               ((BeepAgent.BeepAgentListener) fragment).onBrandModelList(state, brandName, modelList);
            }
        }

        @Override
        public void onBridleChanged(BridleKeyMap newKeyMap) {
            // Passes the agent's current key map, not the newKeyMap argument. The control page
            // always gets it, and the current fragment gets it only when it is a different page,
            // so no page is updated twice.
            AppLog.debugTagged("BEEP_IR100", "onKeyMapChanged(): " + irController.getBridleDeviceId() + ":" + irController.getKeyMap().getModelName());
            Fragment fragment = getCurrentFragment();
            if (fragment instanceof BeepAgent.BeepAgentListener && fragment != controlFragment) {
                ((BeepAgent.BeepAgentListener) fragment).onBridleChanged(irController.getKeyMap());
            }
            controlFragment.setKeyMap(irController.getKeyMap());
        }
    }
}
