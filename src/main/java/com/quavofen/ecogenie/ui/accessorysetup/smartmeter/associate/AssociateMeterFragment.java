/*
 * Collects a smart meter ID and password, pairs the meter through the gateway held by
 * SmartMeterSetupFlowActivity, and reports the outcome in a StateDialogBuilder dialog. onCreate
 * registers four dialog states keyed by id. onCreateView sets up input filters and format rules,
 * and restores any inputs saved in the activity's ChoiceGroup. Tapping next validates both fields
 * and calls pairMeter, which shows a loading dialog, starts a 180-second TimeoutThread and sends
 * the pair request. The success or failure callback stops the timer and switches the dialog to a
 * state, and buttons in that dialog either retry or finish the setup.
 */
package com.quavofen.ecogenie.ui.accessorysetup.smartmeter.associate;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import app.log.AppLog;
import app.analytics.AnalyticsTracker;
import app.ui.activity.BaseFlowActivity;
import app.ui.base.BaseFlowFragment;
import app.util.DialogHelper;

import com.quavofen.ecogenie.ui.accessorysetup.smartmeter.SmartMeterSetupFlowActivity;
import com.quavofen.ecogenie.widget.StateDialogBuilder;
import com.quavofen.ecogenie.widget.TintableImageView;
import com.quavofen.ecogenie.widget.edittext.MaskedEditText;
import com.quavofen.ecogenie.widget.edittext.RegexEditText;
import com.quavofen.ecogenie.widget.edittext.filter.RegexInputFilter;
import com.quavofen.ecogenie.widget.edittext.rule.FormatRule;
import com.quavofen.nextenergy.R;
import com.mirilin.lib.accessory.device.NDAccessory;
import com.mirilin.lib.accessory.device.smartmeter.NDSmartMeter;
import com.mirilin.lib.gateway.NDGateway;

public class AssociateMeterFragment extends BaseFlowFragment implements StateDialogBuilder.StateListener, MaskedEditText.OnMaskedEditorActionListener {
    /**
     * Background timer that, unless interrupted first, posts onTimeout to the Handler made in its
     * constructor once timeoutMillis has passed since start(). new Handler() binds to the
     * constructing thread's looper, so the timer must be built on a thread that has one; pairMeter
     * builds it on the UI thread.
     */
    private static class TimeoutThread extends Thread {
        public interface TimeoutListener {
            void onTimeout();
        }

        /**
         * 1000 ms × 3 × 60 = 180000 ms, or 180 seconds; the constructor sets the same value again
         * through configure.
         */
        private int timeoutMillis = 1000 * 3 * 60;
        private long startTime = -1;
        private TimeoutListener listener;
        private Handler handler;

        public TimeoutThread(TimeoutListener listener) {
            configure(1000 * 3 * 60, listener);
        }

        @Override
        public void run() {
            // Polls once per second and compares elapsed time with startTime. An interrupt during
            // the sleep returns without calling the listener, which is how a finished pairing
            // cancels the timeout.
            while (System.currentTimeMillis() - startTime < timeoutMillis) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
            }

            // Posted so that onTimeout runs on the handler's looper thread, where it can change
            // the dialog.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onTimeout();
                }
            });
        }

        @Override
        public synchronized void start() {
            // Recorded before the thread starts, so run() measures the timeout from the moment
            // start() is called.
            startTime = System.currentTimeMillis();
            super.start();
        }

        private void configure(int timeoutMillis, TimeoutListener listener) {
            this.timeoutMillis = timeoutMillis;
            this.listener = listener;
            this.handler = new Handler();
        }
    }

    private MaskedEditText idInput;

    private RegexEditText pwInput;
    private StateDialogBuilder.DialogState[] dialogConfigs;
    private TimeoutThread timeoutThread;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Dialog states are keyed by id. 403, 404 and 409 are matched against the code of a failed
        // pairing in onFailure, 404 is also shown on timeout, and 1 is the success state.
        StateDialogBuilder.DialogState[] configs = new StateDialogBuilder.DialogState[4];

        StateDialogBuilder.DialogState dialogState = new StateDialogBuilder.DialogState();
        dialogState.setId(403);
        dialogState.setMessageRes(R.string.str_smartmeter_setup_associate_dialog_error_msg_recheck_idpw);
        dialogState.setCancelable(false);
        dialogState.setPositiveRes(R.string.str_general_ok);
        configs[0] = dialogState;

        StateDialogBuilder.DialogState dialogState2 = new StateDialogBuilder.DialogState();
        dialogState2.setId(404);
        dialogState2.setMessageRes(R.string.str_smartmeter_setup_associate_dialog_error_msg_notfound);
        dialogState2.setCancelable(false);
        dialogState2.setPositiveRes(R.string.str_general_ok);
        // Only the not-found state offers a retry button; pressing it makes onButtonClick rerun
        // the next-button path.
        dialogState2.setNegativeRes(R.string.str_general_retry);
        configs[1] = dialogState2;

        StateDialogBuilder.DialogState dialogState3 = new StateDialogBuilder.DialogState();
        dialogState3.setId(409);
        dialogState3.setMessageRes(R.string.str_smartmeter_setup_associate_dialog_error_msg_multi_sm);
        dialogState3.setCancelable(false);
        dialogState3.setPositiveRes(R.string.str_general_ok);
        configs[2] = dialogState3;

        StateDialogBuilder.DialogState dialogState4 = new StateDialogBuilder.DialogState();
        dialogState4.setId(1);
        // The success text is built by formatting the generic add-accessory body with the smart
        // meter name.
        String body = String.format(getString(R.string.str_settings_add_accessory_msg_body),getString(R.string.str_general_smart_meter));
        dialogState4.setMessage(body);
        dialogState4.setCancelable(false);
        dialogState4.setPositiveRes(R.string.str_general_ok);
        configs[3] = dialogState4;

        this.dialogConfigs = configs;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_flow_set_smartmeter_associate, container, false);
        this.setupHeader(v);

        TextView title = v.findViewById(R.id.fragment_flow_set_smartmeter_associate_title_tv);
        this.idInput = (MaskedEditText) v.findViewById(R.id.fragment_flow_set_smartmeter_associate_id_met);
        this.pwInput = (RegexEditText) v.findViewById(R.id.fragment_flow_set_smartmeter_associate_pw_et);
        this.helpIcon = (TintableImageView) v.findViewById(R.id.fragment_flow_base_help_iv);

        FormatRule pwRule = new FormatRule();
        // isValid passes only when the password is exactly 12 characters, all in the 7-bit ASCII
        // range; the error string is paired with this rule.
        pwRule.setPattern("^[\\x00-\\x7F]{12,12}$", getString(R.string.str_smartmeter_setup_associate_pw_error));
        this.pwInput.setFormatRules(new FormatRule[]{pwRule});

        FormatRule idRule = new FormatRule();
        // The ID rule requires exactly 32 ASCII characters.
        idRule.setPattern("^[\\x00-\\x7F]{32,32}$", getString(R.string.str_smartmeter_setup_associate_id_error));
        this.idInput.setFormatRules(new FormatRule[]{idRule});
        // Typed ID characters must match A-F, a digit or whitespace, up to 19 characters, with an
        // AllCaps filter last. The password accepts letters, digits and whitespace, up to 12
        // characters.
        this.idInput.setFilters(new InputFilter[]{new RegexInputFilter("[A-F\\d\\s]"), new InputFilter.LengthFilter(19), new InputFilter.AllCaps()});
        this.pwInput.setFilters(new InputFilter[]{new RegexInputFilter("[A-Za-z\\d\\s]"), new InputFilter.LengthFilter(12)});
        this.idInput.setOnMaskedEditorActionListener(this);

        this.nextText = (TextView) v.findViewById(R.id.fragment_flow_set_smartmeter_associate_next_tv);

        if (this.titleResId > 0)
            title.setText(this.titleResId);

        if (this.nextResId > 0)
            this.nextText.setText(this.nextResId);

        // Restores the inputs saved when the help icon was tapped: the group's items fill the ID
        // field and its label fills the password field.
        SmartMeterSetupFlowActivity.ChoiceGroup choiceGroup = ((SmartMeterSetupFlowActivity) getActivity()).getChoiceGroup();
        if (choiceGroup != null) {
            this.idInput.setInputString(choiceGroup.getItems());
            this.pwInput.setInputString(choiceGroup.getLabel());
        }

        this.nextText.setOnClickListener(this);
        this.helpIcon.setOnClickListener(this);

        return v;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Before leaving for help, the current inputs are stored on the activity so that
        // onCreateView can restore them later; the ID is saved in its raw form.
        if (id == R.id.fragment_flow_base_help_iv) {
            SmartMeterSetupFlowActivity.ChoiceGroup choiceGroup = new SmartMeterSetupFlowActivity.ChoiceGroup(this.idInput.getRawInputString(), this.pwInput.getInputString());
            ((SmartMeterSetupFlowActivity) getActivity()).setChoiceGroup(choiceGroup);

            super.onClick(v);
        } else if (id == R.id.fragment_flow_set_smartmeter_associate_next_tv && getActivity() instanceof BaseFlowActivity) {
            // The masked ID text is what gets paired and logged; the password is logged only as
            // asterisks.
            final String rawId = this.idInput.getInputString();
            final String pw = this.pwInput.getInputString();
            AppLog.debugTagged("AssociateMeterFragment", "Input SmartMeter ID: " + rawId);
            AppLog.debugTagged("AssociateMeterFragment", "Input SmartMeter PW: ***");

            // If either field fails its format rule, the recheck dialog is shown instead of
            // pairing; an error while creating that dialog is only printed.
            if (!this.idInput.isValid() || !this.pwInput.isValid()) {
                android.app.AlertDialog dialog = null;
                try {
                    dialog = DialogHelper.createDialogFromResIds(getContext(), R.string.str_smartmeter_setup_associate_dialog_error_msg_recheck_idpw, R.string.str_general_ok, null);
                    dialog.show();
                } catch (DialogHelper.DialogException e) {
                    e.printStackTrace();
                }
            } else {
                this.pairMeter(rawId, pw);
            }
        }
    }

    /**
     * Shows a non-cancelable loading dialog with the four registered states, restarts the timeout
     * and sends the pairing request. Each outcome ends in one dialog state: 1 on success, the
     * exception code on failure, or 404 when 180 s pass first. If the dialog cannot be created, no
     * request is sent.
     */
    private void pairMeter(String id, String pw) {
        final StateDialogBuilder dialog;
        try {
            dialog = DialogHelper.createOptionDialog(this.getContext(), this, R.string.str_general_loading_dialog_msg);
            dialog.registerStates(this.dialogConfigs);
            dialog.setCancelable(false);
            dialog.setTouchOutsideCancelable(false);
            dialog.show();

            // Any earlier timer is interrupted, so only the newest request, such as one from a
            // retry, can trigger a timeout.
            if (timeoutThread != null)
                timeoutThread.interrupt();

            timeoutThread = new TimeoutThread(new TimeoutThread.TimeoutListener() {
                @Override
                public void onTimeout() {
                    onDialogTimeout(dialog);
                    timeoutThread = null;
                }
            });
            timeoutThread.start();
            // Captured locally so the callbacks stop the timer this request started, even if
            // timeoutThread is later replaced or cleared.
            final TimeoutThread pairTimer = timeoutThread;

            ((SmartMeterSetupFlowActivity) this.getActivity()).getGateway().pairSmartMeter(id, pw, new NDGateway.INDGatewayResultCallback<Void>() {
                @Override
                public void onSuccess(NDGateway target, Void result) {
                    NDSmartMeter smartMeter = findSmartMeter(target);
                    // Assertion
                    if (smartMeter == null) {
                        AppLog.debugTagged("AssociateMeterFragment", "pairSmartMeter(): success but not find Paired SmartMeter");
                    } else {
                        pairTimer.interrupt();
                        AnalyticsTracker.getInstance(getContext()).setFlag("Has_Smart_Meter");
                        AnalyticsTracker.getInstance(getContext()).createEvent("st_add_smart_meter_ok").send();
                        dialog.showStateImmediately(1);
                    }
                }

                @Override
                public void onFailure(NDGateway target, Throwable error) {
                    pairTimer.interrupt();
                    // The code stays -1 for errors that are not NDSmartMeterException; no
                    // registered dialog state has that id.
                    int code = -1;
                    if (error instanceof NDSmartMeter.NDSmartMeterException) {
                        NDSmartMeter.NDSmartMeterException exception = (NDSmartMeter.NDSmartMeterException) error;
                        code = exception.getCode();
                    }

                    dialog.showStateImmediately(code);

                    AnalyticsTracker tracker = AnalyticsTracker.getInstance(getContext());
                    AnalyticsTracker.Event event = tracker.createEvent("st_add_smart_meter_fail");
                    event.put("errorCode", code);
                    event.send();
                }
            });
        } catch (DialogHelper.DialogException e) {
            e.printStackTrace();
        }
    }

    /**
     * Retry on the not-found dialog re-enters onClick with the next view, so the inputs are
     * validated again and a new pairing with a new timer starts. OK on the success state ends the
     * setup flow. Buttons of the other states get no action here.
     */
    @Override
    public void onButtonClick(DialogInterface dialog, StateDialogBuilder.ButtonType which, int id) {
        if (id == 404) {
            if (which.equals(StateDialogBuilder.ButtonType.NEGATIVE))
                this.onClick(this.nextText);
        } else if (id == 1)
            if (this.getActivity() instanceof SmartMeterSetupFlowActivity)
                ((SmartMeterSetupFlowActivity) this.getActivity()).finishSetup();
    }

    @Override
    public void onDestroy() {
        // Stops the timer so it cannot post a timeout after the fragment is destroyed.
        if (timeoutThread != null) {
            timeoutThread.interrupt();
            timeoutThread = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDialogTimeout(StateDialogBuilder dialog) {
        AppLog.debugTagged("AssociateMeterFragment", "smart meter pair timeout from dialog 180 seconds");
        dialog.showStateImmediately(404);
    }

    /**
     * Returns the first gateway accessory whose model is exactly "SmartMeter", cast to
     * NDSmartMeter, or null when none matches.
     */
    private NDSmartMeter findSmartMeter(NDGateway gateway) {
        for (NDAccessory accessory : gateway.getAccessories()) {
            if (accessory.getModel().equals("SmartMeter"))
                return (NDSmartMeter) accessory;
        }

        return null;
    }

    /**
     * Only the last mask section is handled. There, IME_ACTION_NEXT moves focus to the password,
     * and any action returns true to mark it consumed. Earlier sections return false and are left
     * to the caller.
     */
    @Override
    public boolean onActionSelected(MaskedEditText v, int index, int number, KeyEvent event) {
        if (index == v.getMaskSections().size() - 1) {
            if (number == EditorInfo.IME_ACTION_NEXT)
                this.pwInput.requestInputFocus(getActivity(), true);

            return true;
        }

        return false;
    }
}
