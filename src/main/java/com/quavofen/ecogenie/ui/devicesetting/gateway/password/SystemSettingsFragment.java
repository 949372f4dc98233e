/*
 * Shows the gateway's system settings screen: a name editor, rows for the admin password, direct
 * link, firmware update and camera frequency, and dialogs for saving a name or choosing 50 or 60
 * Hz. onViewInflated binds the rows and reads the gateway, onResume asks the gateway for its
 * firmware version, and onGatewayInfoUpdated refreshes the name editor and either loads the camera
 * frequency or hides that row. Row clicks are checked against gateway state and Wi-Fi permission,
 * then passed to the hosting activity as named events through DeviceSettingsListener. Gateway
 * status callbacks enable or disable the controls together, and the cached cameraFrequency lets
 * the dialog preselect the current value and skip unchanged saves.
 */
package com.quavofen.ecogenie.ui.devicesetting.gateway.password;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import app.api.HemsApi;
import app.devicesettings.DeviceSettingsListener;
import app.gateway.manager.GatewayManager;
import app.gateway.manager.PermissionChecker;
import app.log.AppLog;
import app.util.DialogHelper;

import com.quavofen.ecogenie.ui.devicesetting.layout.NameEditorPanel;
import com.quavofen.ecogenie.ui.devicesetting.layout.SettingsItemConstraintLayout;
import com.quavofen.ecogenie.widget.StateDialogBuilder;
import com.quavofen.ecogenie.widget.edittext.RegexEditText;
import com.quavofen.ecogenie.widget.edittext.rule.FormatRule;
import com.quavofen.ecogenie.widget.edittext.rule.MaxLengthRule;
import com.quavofen.nextenergy.R;
import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.internal.gateway.GenericNDGateway;
import com.mirilin.lib.parser.Result;

public class SystemSettingsFragment extends SettingsBaseFragment implements View.OnClickListener, NameEditorPanel.NameEditorListener,
    NDGateway.INDGatewayStatusChangeListener, StateDialogBuilder.StateListener {
    /**
     * Labels and values are matched by index, so both arrays must keep the same order and length;
     * index 1 is shown as "60 Hz" and sends 60.
     */
    private final String[] frequencyLabels = new String[]{
            "50 Hz",
            "60 Hz",
    };

    private final int[] frequencyValues = new int[]{
            50,
            60
    };

    private SettingsItemConstraintLayout securityItem;
    private SettingsItemConstraintLayout firmwareItem;
    private SettingsItemConstraintLayout cameraFrequencyItem;

    private AlertDialog dialog;
    private StateDialogBuilder progressDialog;

    private DeviceSettingsListener listener;

    private NDGateway gateway;

    private NameEditorPanel nameSettings;

    /**
     * Last frequency the gateway reported or confirmed, in Hz; it stays -1 until
     * loadCameraFrequency succeeds, and with -1 the dialog opens with no option checked.
     */
    private int cameraFrequency = -1;
    /**
     * Option last tapped in the frequency dialog, read by its OK button; it keeps its value from
     * one dialog to the next and is -1 until the first tap.
     */
    private int selectedIndex = -1;

    @Override
    public int getTitleResId() {
        return R.string.str_settings_system_setting;
    }

    private void showFirmwareVersion(String ver) {
        firmwareItem.setSubtitleTextView(ver);
    }

    /**
     * Maps cameraFrequency to its position in frequencyValues, e.g. 60 gives 1, and returns -1 for
     * any value not in the array, including the unloaded -1.
     */
    private int findFrequencyIndex() {
        for (int i = 0; i < frequencyValues.length; i++) {
            if (cameraFrequency == frequencyValues[i]) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Asks the gateway for its firmware info and shows the software string as the firmware row's
     * subtitle; on failure the subtitle is left as it was, and with no gateway nothing is
     * requested.
     */
    private void fetchFirmwareVersion() {
        if (gateway != null) {
            gateway.getFirmwareVersion(new NDGateway.INDGatewayResultCallback<Result.FirmwareInfo>() {
                @Override
                public void onSuccess(NDGateway ndGateway, Result.FirmwareInfo firmwareInfo) {
                    showFirmwareVersion(firmwareInfo.software);
                }

                @Override
                public void onFailure(NDGateway ndGateway, Throwable throwable) {
                }
            });
        }
    }

    @Override
    protected void onViewInflated(View view) {
        // The hosting activity must implement DeviceSettingsListener, or this cast throws
        // ClassCastException.
        this.listener = (DeviceSettingsListener)getActivity();

        nameSettings = new NameEditorPanel(getContext(), view.findViewById(R.id.dashboard_system_settings_name));
        nameSettings.setListener(this);
        // The gateway field is assigned only at the end of this method, so on first inflation it
        // is still null here and only the title is set; onGatewayInfoUpdated runs this again
        // later.
        refreshNameSettings();

        securityItem = view.findViewById(R.id.dashboard_system_settings_security);
        securityItem.setTitleTextView(R.string.str_settings_admin_password);
        securityItem.setSubtitleTextView(R.string.str_settings_security_settings_description);
        securityItem.setOnClickListener(this);

        firmwareItem = view.findViewById(R.id.dashboard_system_settings_firmware);
        firmwareItem.setTitleTextView(R.string.str_settings_fw_update);
        firmwareItem.setOnClickListener(this);

        cameraFrequencyItem = view.findViewById(R.id.dashboard_system_settings_cam_frequency);
        cameraFrequencyItem.setTitleTextView(R.string.str_settings_camera_frequency);
        cameraFrequencyItem.setOnClickListener(this);

        // The direct-link (AP mode) password screen is reached from its own row.
        view.findViewById(R.id.dashboard_system_settings_direct_link).setOnClickListener(this);

        gateway = getGateway();
    }

    /**
     * Reads the frequency from the connected camera; both callbacks check isAdded so that a reply
     * arriving after the fragment is detached touches neither its views nor its resources.
     */
    private void loadCameraFrequency(final GenericNDGateway gateway) {
        gateway.getCameraFrequency(
                new NDGateway.INDGatewayResultCallback<Integer>() {
                    @SuppressLint("DefaultLocale")
                    @Override
                    public void onSuccess(NDGateway ndGateway, Integer frequencyInHz) {
                        int frequency = frequencyInHz;
                        if (isAdded()) {
                            cameraFrequency = frequency;
                            cameraFrequencyItem.setSubtitleTextView(String.format("%d Hz", frequency));
                        }
                    }

                    @Override
                    public void onFailure(NDGateway ndGateway, Throwable throwable) {
                        if (isAdded()) {
                            cameraFrequencyItem.setSubtitleTextView(getString(R.string.str_settings_fetch_camera_frequency_fail));
                        }
                    }
                }
        );
    }

    private void showCameraFrequencyDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // -1 shows the list with nothing checked.
        final int currentIndex = findFrequencyIndex();

        builder.setTitle(R.string.str_settings_camera_frequency)
            .setSingleChoiceItems(frequencyLabels, currentIndex, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    selectedIndex = which;
                }
            }).setNegativeButton(R.string.str_general_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int which) {
                    // Rejects the unset -1 and any index past the end of frequencyValues, so
                    // pressing OK without a tap sends nothing.
                    if (selectedIndex >= 0 && selectedIndex <= frequencyValues.length - 1) {
                        final int frequency = frequencyValues[selectedIndex];

                        // Choosing the frequency already in effect only closes the dialog, with no
                        // gateway request.
                        if (cameraFrequency == frequency) {
                            dialog.dismiss();
                        } else if (gateway != null) {
                            ((GenericNDGateway)gateway).setCameraFrequency(frequency, new NDGateway.INDGatewayResultCallback<Void>() {
                                @SuppressLint("DefaultLocale")
                                @Override
                                public void onSuccess(NDGateway ndGateway, Void aVoid) {
                                    if (isAdded()) {
                                        // The cache and subtitle change only after the gateway
                                        // confirms, so a failed request leaves the old value
                                        // shown.
                                        cameraFrequency = frequency;
                                        cameraFrequencyItem.setSubtitleTextView(String.format("%d Hz", frequency));
                                        dialog.dismiss();
                                        try {
                                            DialogHelper.createDialogFromResIds(getContext(), R.string.str_settings_change_camera_frequency_success, android.R.string.ok, null).show();
                                        } catch (DialogHelper.DialogException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(NDGateway ndGateway, Throwable throwable) {
                                    if (isAdded()) {
                                        dialog.dismiss();
                                        try {
                                            DialogHelper.createDialogFromResIds(getContext(), R.string.str_settings_change_camera_frequency_fail, android.R.string.ok, null).show();
                                        } catch (DialogHelper.DialogException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
            });

        // Kept in the field so onGatewayNotAvailable can dismiss it when the gateway becomes unavailable.
        dialog = builder.create();
        DialogHelper.tintButtons(getContext(), dialog);

        dialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dashboard_system_settings_security:
                // Each row acts only when isGatewayReady is true, isGatewayConnected is false and
                // validateWifi passes for that row's feature; otherwise the click is ignored. The
                // string passed to onDataReceived tells the activity which row was chosen.
                if (isGatewayReady() && !isGatewayConnected() && validateWifi(PermissionChecker.Feature.SECURITY)) {
                    listener.onDataReceived("SystemSecurity", null);
                }
                break;
            case R.id.dashboard_system_settings_direct_link:
                if (isGatewayReady() && !isGatewayConnected() && validateWifi(PermissionChecker.Feature.SECURITY)) {
                    listener.onDataReceived("SystemDirectLink", null);
                }
                break;
            case R.id.dashboard_system_settings_firmware:
                if (isGatewayReady() && !isGatewayConnected() && validateWifi(PermissionChecker.Feature.FW_UPDATE)) {
                    listener.onDataReceived("FirmwareUpdate", null);
                }
                break;
            case R.id.dashboard_system_settings_cam_frequency:
                if (isGatewayReady() && !isGatewayConnected() && validateWifi(PermissionChecker.Feature.CAMERA_FREQ)) {
                    // Unlike the other rows, the camera row both notifies the activity and opens
                    // the frequency dialog itself.
                    listener.onDataReceived("SystemCamFreq", null);

                    showCameraFrequencyDialog();
                }
                break;
            default:
                break;
        }
    }


    /**
     * Sets the editor's title, rules and text from the gateway. A gateway with a custom name
     * allows up to 32 characters and shows its full name in the title; otherwise the limit is 20
     * and the title shows the first 12 characters of the name. These rules replace the defaults
     * NameEditorPanel sets.
     */
    private void refreshNameSettings() {
        if (getActivity() != null) {
            nameSettings.setTitleRes(R.string.str_settings_cube_location);
            String rawName = "";

            if (gateway != null) {
                int maxLength = 32;
                GatewayManager gatewayManager = GatewayManager.getInstance(getActivity());

                if (gatewayManager.hasCustomName(gateway)) {
                    rawName = gateway.getName();
                } else {
                    maxLength = 20;
                    rawName = gateway.getName().substring(0, 12);
                }

                RegexEditText editText = nameSettings.getNameEditor();
                FormatRule emptyRule = new FormatRule();
                // The pattern requires a non-whitespace first character, so empty input and input
                // with a leading space both fail.
                emptyRule.setPattern("^\\S[\\w\\d\\s\\S]{0,}$", getActivity().getString(R.string.str_error_empty_input_message));
                editText.setFormatRules(
                        new FormatRule[]{emptyRule,
                                new MaxLengthRule(maxLength,
                                        FormatRule.RuleFlag.LE,
                                        getActivity().getResources().getString(R.string.str_error_char_upper_bound_message))});
                // The editor holds the display name from GatewayManager, while the title shows
                // rawName in parentheses after the location label.
                String guiName = gatewayManager.getDisplayName(gateway);
                nameSettings.setInputText(guiName);

                String title = String.format("%s (%s)", getString(R.string.str_settings_cube_location), rawName);
                nameSettings.setTitleText(title);
            }
        }
    }

    @Override
    public void onSave() {
        // Does nothing when the editor's rules fail or there is no gateway yet.
        if (!nameSettings.getNameEditor().isValid() || gateway == null) {
            return;
        }

        // Because the typed text is all the editor validates, the 20-character limit for a
        // default-named gateway applies to the typed part only, not to the prefixed result.
        GatewayManager gatewayManager = GatewayManager.getInstance(getActivity());
        // Without a custom name, the default name prefix is kept in front of the input
        String gatewayName = gatewayManager.hasCustomName(gateway) ?
                nameSettings.getInputText() : gatewayManager.getDefaultName(gateway) + nameSettings.getInputText();

        try {
            // The user cannot cancel the progress dialog; it is closed by either gateway callback
            // or by onDialogTimeout. If creating it throws, the exception is only printed and the
            // rename still goes ahead.
            progressDialog = DialogHelper.createOptionDialog(getContext(), this, R.string.str_general_saving);
            progressDialog.setCancelable(false);
            progressDialog.setTouchOutsideCancelable(false);
            progressDialog.setAutoDismiss(10000L, true);
            progressDialog.show();
        } catch (DialogHelper.DialogException e) {
            e.printStackTrace();
        }

        gateway.setName(gatewayName, new NDGateway.INDGatewayResultCallback<Void>() {
            @Override
            public void onSuccess(NDGateway ndGateway, Void aVoid) {
                if (isAdded()) {
                    // The backend rename uses the name the gateway now reports; a failure there is
                    // only logged and does not change the success message shown below.
                    HemsApi.renameDevice(getActivity(), ndGateway.getID(), ndGateway.getName(), new HemsApi.ApiCallback<Void>() {
                        @Override
                        public void onSuccess(Void result) { }

                        @Override
                        public void onFailure(Throwable error, int code) {
                            AppLog.errorTagged("SystemSettingsFrag", String.format("update device name fail:%s", error.getMessage()));
                        }
                    });

                    progressDialog.dismissNow();
                    try {
                        DialogHelper.createDialogFromResIds(getContext(), R.string.str_settings_rename_success, -1, null).show();
                    } catch (DialogHelper.DialogException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(NDGateway ndGateway, Throwable throwable) {
                // On failure no message is shown and the editor keeps the typed text.
                progressDialog.dismissNow();
            }
        });
    }

    /**
     * Handled like onGatewayNotAvailable: the frequency dialog is closed and all four controls are disabled
     * until onGatewayReady (gateway ready again).
     */
    @Override
    public void onGatewayNotConnected() {
        onGatewayNotAvailable();
    }

    @Override
    public void onGatewayNotAvailable() {
        // Closing the frequency dialog stops a pending choice from being sent while the gateway is
        // unavailable; a setCameraFrequency request already in flight still runs its callbacks.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

        nameSettings.setControlsEnabled(false);
        securityItem.setEnable(false);
        firmwareItem.setEnable(false);
        cameraFrequencyItem.setEnable(false);
    }

    @Override
    public void onButtonClick(final DialogInterface dialog, StateDialogBuilder.ButtonType buttonType, int buttonTextResId) {

    }

    @Override
    public void onGatewayReady() {
        // Reenables each control that onGatewayNotAvailable disabled; the camera row's visibility
        // is left to onGatewayInfoUpdated.
        nameSettings.setControlsEnabled(true);
        securityItem.setEnable(true);
        firmwareItem.setEnable(true);
        cameraFrequencyItem.setEnable(true);
    }

    @Override
    public void onDialogTimeout(StateDialogBuilder dialog) {
        // Reached when the saving dialog reports a timeout; the rename request itself is not
        // cancelled.
        dialog.dismissNow();
    }

    /**
     * Runs on each gateway info update: it re-reads the name and, only while a camera is
     * connected, shows the camera row with a fresh frequency request. The cast requires a
     * GenericNDGateway.
     */
    @Override
    public void onGatewayInfoUpdated(NDGateway ndGateway) {
        refreshNameSettings();

        GenericNDGateway genericGateway = (GenericNDGateway)ndGateway;
        boolean isCameraConnected = genericGateway.isCameraConnected();

        if (isCameraConnected) {
            cameraFrequencyItem.setVisibility(View.VISIBLE);
            loadCameraFrequency(genericGateway);
        } else {
            AppLog.info("SystemSettingsFrag", "camera not connected");
            cameraFrequencyItem.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The version is requested again each time the fragment returns to the foreground, not
        // only on first display.
        fetchFirmwareVersion();
    }

    @Override
    public String getServiceName() {
        return "SystemSettingsFragment";
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_dashboard_system_settings;
    }
}
