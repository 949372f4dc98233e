/*
 * Screen that renames one accessory, on the device and on the server. bindViews builds the name
 * editor, fills in the current name and a default title taken from the model, and prepares a
 * loading dialog the user cannot cancel. onSave shows that dialog and sends the new name to the
 * live accessory. If the device accepts it, the name is also sent to the server through
 * HemsApi.updateAccessory. onAccessoryInfoUpdated treats any update that arrives while the dialog
 * is showing as success. A device failure, or the dialog's timeout callback, shows a failure
 * dialog instead. Editing is enabled only while the accessory is connected and the user has the
 * rename permission. It is disabled whenever the gateway is not available or not connected.
 */
package com.quavofen.ecogenie.ui.devicesetting.accessory.settings;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

import app.api.HemsApi;
import app.api.parser.EmptyParser;
import app.gateway.manager.PermissionChecker;
import app.log.AppLog;
import app.util.DialogHelper;

import com.quavofen.ecogenie.ui.devicesetting.layout.NameEditorPanel;
import com.quavofen.ecogenie.widget.StateDialogBuilder;
import com.quavofen.nextenergy.R;
import com.mirilin.lib.accessory.device.NDAccessory;

public class NameSettingsFragment extends AccessoryBaseFragment
        implements NameEditorPanel.NameEditorListener, StateDialogBuilder.StateListener {

    private NameEditorPanel layout;
    private StateDialogBuilder loadingDialog;

    /**
     * The server result is not acted on, in either callback. Without a context the call is
     * skipped.
     */
    private void rename(String gateway, String accessory, String name) {
        if (getContext() != null) {
            HemsApi.updateAccessory(getContext(), gateway, accessory, name, new HemsApi.ApiCallback<EmptyParser>() {
                @Override
                public void onSuccess(EmptyParser data) {
                }

                @Override
                public void onFailure(Throwable e, int statusCode) {
                }
            });
       }
    }

    @Override
    public void onGatewayReady() { }

    @Override
    public void onGatewayNotConnected() {
        // Handled the same way as an unavailable gateway.
        onGatewayNotAvailable();
    }

    @Override
    public void onGatewayNotAvailable() {
        // layout is created in bindViews, so the view must already be bound.
        layout.setControlsEnabled(false);
    }

    /**
     * Reached through the state listener set on the loading dialog in bindViews. It shows the
     * generic setup failure message, which has a button that only closes it.
     */
    @Override
    public void onDialogTimeout(StateDialogBuilder dialog) {
        try {
            DialogHelper.createDialogFromResIds(
                    getContext(),
                    R.string.str_general_setup_fail,
                    -1,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }
            ).show();
        } catch (DialogHelper.DialogException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onButtonClick(DialogInterface dialog, StateDialogBuilder.ButtonType type, int which) {

    }

    /**
     * Returns null while the fragment is not added, because getResources needs an attached
     * fragment. Otherwise it joins the string for resourceId with the name suffix string.
     */
    private String buildNameWithSuffix(int resourceId) {
        AppLog.debug("addNameSuffix(): " + isAdded());

        if (!isAdded()) {
            return null;
        }

        return getResources().getString(resourceId)
                + getResources().getString(R.string.str_settings_name_suffix);
    }

    /**
     * Model names are matched ignoring case, so "smartmeter" selects the smart meter title. An
     * unknown model leaves the title as it was. model must not be null.
     */
    private void applyDefaultName(String model) {
        if (model.equalsIgnoreCase("SmartMeter")) {
            layout.setTitleText(buildNameWithSuffix(R.string.title_smart_meter));

        } else if (model.equalsIgnoreCase("Pixi-G")) {
            layout.setTitleText(buildNameWithSuffix(R.string.motion_pixi));

        } else if (model.equalsIgnoreCase("Pixi-HT")) {
            layout.setTitleText(buildNameWithSuffix(R.string.thermo_pixi));

        } else if (model.equalsIgnoreCase("Beep-HTIR")) {
            layout.setTitleText(buildNameWithSuffix(R.string.str_settings_pixi_htir_friendly_name));

        } else if (model.equalsIgnoreCase("2JCIE-BL01")) {
            layout.setTitleText(buildNameWithSuffix(R.string.str_settings_omron_env_friendly_name));

        } else if (model.equalsIgnoreCase("2JCIE-BU01")) {
            layout.setTitleText(buildNameWithSuffix(R.string.str_general_omron_rbt));

        } else if (model.equalsIgnoreCase("PWDBoard")) {
            layout.setTitleText(buildNameWithSuffix(R.string.str_general_distribution_board));

        } else if (model.equalsIgnoreCase("ElecWaterHeater")) {
            layout.setTitleText(buildNameWithSuffix(R.string.str_general_ecocute));

        } else if (model.equalsIgnoreCase("SolarPW")) {
            layout.setTitleText(buildNameWithSuffix(R.string.str_general_solar_panel));

        } else if (model.equalsIgnoreCase("StgBattery")) {
            layout.setTitleText(buildNameWithSuffix(R.string.str_general_battery));

        }
    }

    @Override
    protected void bindViews(View view) {
        // Created before everything else, because every later step and callback writes to layout.
        layout = new NameEditorPanel(getContext(), view);

        try {
            // If the record cannot be found, the name and title stay empty. The listener and the
            // loading dialog are still set up.
            layout.setInputText(getAccessoryInfo().getName());
            applyDefaultName(getAccessoryInfo().getModel());

        } catch (AccessoryInfoException e) {
            e.printStackTrace();
        }

        layout.setListener(this);

        try {
            loadingDialog = DialogHelper.createOptionDialog(getActivity(),
                    null,
                    R.string.str_general_loading_setting_dialog_msg);
            // With both cancel options off, the dialog closes only through dismissNow or its
            // auto-dismiss.
            loadingDialog.setTouchOutsideCancelable(false);
            loadingDialog.setCancelable(false);
            loadingDialog.setAutoDismiss(10000L, true);
            loadingDialog.setStateListener(this);
        } catch (DialogHelper.DialogException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSave() {
        // accessory is set only between onInitAccessoryList and onPause. Outside that window the
        // else branch shows a disconnected toast.
        if (accessory != null) {
            if (layout.getNameEditor().isValid()) {
                // Keeps the dialog from being shown a second time while a rename is already in
                // progress.
                if (loadingDialog != null && !loadingDialog.isDialogShowing()) {
                    loadingDialog.show();
                }

                // The name is read once and kept final, so the callback sends exactly what was
                // submitted.
                final String name = layout.getInputText();
                accessory.setName(name, new NDAccessory.INDAccessoryResultCallback() {
                                @Override
                                public void onSuccess(NDAccessory accessory, Void data) {
                                    // The device accepted the name, so the server record is
                                    // updated next. The dialog stays open until
                                    // onAccessoryInfoUpdated or the timeout.
                                    rename(accessory.getHostID(), accessory.getID(), name);
                                }

                                @Override
                                public void onFailure(NDAccessory accessory, Throwable error) {
                                    // The failure dialog is shown only while the loading dialog is
                                    // still open. A failure that arrives after the timeout
                                    // therefore shows nothing more.
                                    if (loadingDialog.isDialogShowing()) {
                                        loadingDialog.dismissNow();

                                        try {
                                            DialogHelper.createDialogFromResIds(
                                                    getContext(),
                                                    R.string.str_general_setup_fail,
                                                    -1,
                                                    null).show();
                                        } catch (DialogHelper.DialogException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
            }
        } else {
            // Builds the message from the stored name followed by the disconnected text.
            try {
                Toast.makeText(getContext(),
                        getAccessoryInfo().getName()
                                + getString(R.string.str_settings_device_disconnected),
                        Toast.LENGTH_SHORT).show();

            } catch (AccessoryInfoException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    void onAccessoryReady() { }

    @Override
    void setNameEditable(boolean enable) {
        // Both conditions must hold. A connected accessory without the rename permission stays
        // read-only.
        if (enable && PermissionChecker.hasPermission(getActivity(), gatewayId, PermissionChecker.Feature2.CHANGE_ACCESSORY_NAME, false )) {
            layout.setControlsEnabled(true);
        } else {
            layout.setControlsEnabled(false);
        }
    }

    @Override
    public void onAccessoryInfoUpdated(NDAccessory accessory) {
        // The base class updates the banner and calls setNameEditable before the dialog is
        // handled.
        super.onAccessoryInfoUpdated(accessory);

        // An open loading dialog means a rename is pending, so any info update that arrives now is
        // reported as success.
        if (loadingDialog != null && loadingDialog.isDialogShowing()) {
            loadingDialog.dismissNow();

            try {
                DialogHelper.createDialogFromResIds(
                        getContext(),
                        R.string.str_settings_rename_success,
                        -1,
                        null).show();
            } catch (DialogHelper.DialogException e) {
                e.printStackTrace();
            }
        }

        // Recomputes the title each time the accessory reports new info.
        applyDefaultName(accessory.getModel());
    }

    @Override
    public String getServiceName() {
        return "NDAccessoryNameSettingsFragment";
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_dashboard_name_settings;
    }

    @Override
    public int getTitleResId() {
        return R.string.str_settings_system_setting;
    }

    @Override
    protected String getLogTag() {
        return "NameSettings";
    }
}
