/*
 * Settings screen for one accessory linked to a gateway. It shows rows for the name, energy plan,
 * battery level, meter signal strength and removal, and it picks which rows appear from the
 * accessory's model string. Rows are enabled from gateway readiness, accessory connection and
 * permissions. When the accessory is reported ready, the listener matching its concrete type is
 * registered; that listener writes battery or signal readings into the row subtitles and is
 * removed in onDestroy. Gateway state callbacks and setNameEditable all lead to
 * updateItemsEnabled, which reads the shared accessoryConnected flag through isGatewayReady.
 */
package com.quavofen.ecogenie.ui.devicesetting.accessory.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import app.log.AppLog;
import app.gateway.manager.GatewayManager;
import app.gateway.manager.PermissionChecker;
import app.devicesettings.DeviceSettingsListener;
import app.core.main.util.StringResolver;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.quavofen.ecogenie.ui.devicesetting.layout.SettingsItemConstraintLayout;
import com.quavofen.nextenergy.R;
import com.mirilin.lib.accessory.device.NDAccessory;
import com.mirilin.lib.accessory.device.omron.NDOmronEnvSensor;
import com.mirilin.lib.accessory.device.omron.listener.INDOmronEnvDataListener;
import com.mirilin.lib.accessory.device.pixi.NDMotionPixi;
import com.mirilin.lib.accessory.device.pixi.NDThermoPixi;
import com.mirilin.lib.accessory.device.pixi.listener.INDMotionPixiDataListener;
import com.mirilin.lib.accessory.device.pixi.listener.INDThermoPixiDataListener;
import com.mirilin.lib.accessory.device.smartmeter.NDSmartMeter;
import com.mirilin.lib.accessory.device.smartmeter.listener.INDSmartMeterDataListener;
import com.mirilin.lib.gateway.NDGateway;
import com.mirilin.lib.internal.accessory.device.beep.NDBeep;
import com.mirilin.lib.internal.accessory.device.beep.listener.INDBeepDataListener;
import com.mirilin.lib.internal.gateway.GenericNDGateway;
import com.mirilin.lib.internal.gateway.impl.base.NDBaseGateway;

import java.util.ArrayList;
import java.util.List;

public class AccessorySettingsFragment extends AccessoryBaseFragment implements View.OnClickListener {

    /**
     * Rows that hideAccessoryViews hides when a gateway info update shows the accessory-setting
     * permission is missing; filled in bindViews.
     */
    private List<View> accessoryViews = new ArrayList<>();
    /**
     * Accessory connection state, set only through setNameEditable; isGatewayReady(false) returns
     * it once the gateway is ready.
     */
    private boolean accessoryConnected = false;
    /**
     * Created on the first remove tap and reused for every later one.
     */
    private BottomSheetDialog deleteBottomSheet;

    private TextView associatedTextView;

    private SettingsItemConstraintLayout nameSettingsItem;
    private SettingsItemConstraintLayout energyProgramItem;
    private SettingsItemConstraintLayout batteryLevelItem;
    private SettingsItemConstraintLayout removeItem;
    private SettingsItemConstraintLayout smartMeterRssiItem;

    /**
     * Host activity used as the navigation target; it stays null if the host does not implement
     * DeviceSettingsListener.
     */
    private DeviceSettingsListener navigator;

    /**
     * Only battery changes are used here, and the level is sorted into three text labels rather
     * than shown as a number.
     */
    private final INDBeepDataListener beepListener = new INDBeepDataListener() {
        @Override
        public void onTemperatureUpdated(NDBeep ndBeep, double temperature) {
        }

        @Override
        public void onHumidityUpdated(NDBeep ndBeep, double humidity) {
        }

        @Override
        public void onBatteryLevelChanged(NDBeep ndBeep, int batteryLevel) {
            // Callbacks can arrive after the fragment is detached, and getString needs an attached
            // fragment, so nothing is done then.
            if (AccessorySettingsFragment.this.isAdded()) {
                AppLog.info("NDAccessorySettings", "Beep::onBatteryLevelChanged(): " + batteryLevel);

                // Levels 81 and up read high, 61 to 80 read mid, and anything lower reads low; for
                // example, 70 fails the first test and passes the second, giving the mid label.
                if (batteryLevel >= 81){
                    setBatteryText(getString(R.string.str_beep_battery_level_high));
                }else if (batteryLevel >= 61){
                    setBatteryText(getString(R.string.str_beep_battery_level_mid));
                }else {
                    setBatteryText(getString(R.string.str_beep_battery_level_low));
                }
            }
        }
    };
    private final INDThermoPixiDataListener thermoPixiListener = new INDThermoPixiDataListener() {
        @Override
        public void onTemperatureUpdated(NDThermoPixi accessory, double temperature) {

        }

        @Override
        public void onHumidityUpdated(NDThermoPixi accessory, double humidity) {

        }

        @Override
        public void onButtonClicked(NDThermoPixi accessory, long timestamp) {
        }

        @Override
        public void onBatteryLevelChanged(NDThermoPixi accessory, int batteryLevel) {
            if (AccessorySettingsFragment.this.isAdded()) {
                // The level number is joined to a resolved suffix string, so 55 becomes "55"
                // followed by that suffix.
                String batteryLevelStr = batteryLevel + StringResolver.resolve("68");
                AccessorySettingsFragment.this.setBatteryText(batteryLevelStr);
            }
        }
    };
    /**
     * As with the thermo listener, only battery changes reach the screen; the other motion events
     * are ignored here.
     */
    private final INDMotionPixiDataListener motionPixiListener = new INDMotionPixiDataListener() {
        @Override
        public void onBatteryLevelChanged(NDMotionPixi accessory, int batteryLevel) {
            if (AccessorySettingsFragment.this.isAdded()) {
                String batteryLevelStr = batteryLevel + StringResolver.resolve("68");
                AccessorySettingsFragment.this.setBatteryText(batteryLevelStr);
            }
        }

        @Override
        public void onButtonClicked(NDMotionPixi accessory, long timeMs) {

        }

        @Override
        public void onMotionDetected(NDMotionPixi accessory, long sequence) {

        }

        @Override
        public void onSensitivityUpdated(NDMotionPixi accessory, NDMotionPixi.Sensitivity sensitivity) {

        }
    };
    /**
     * Only signal strength is shown on this screen; instant power updates are ignored.
     */
    private final INDSmartMeterDataListener smartMeterListener = new INDSmartMeterDataListener() {
        @Override
        public void onInstantPowerUpdated(NDSmartMeter ndSmartMeter, int power) {

        }

        @SuppressLint("DefaultLocale")
        @Override
        public void onSignalStrengthUpdated(NDSmartMeter ndSmartMeter, int signalStrength) {
            if (AccessorySettingsFragment.this.isAdded()) {
                float rssi = (float) signalStrength * 1.0F;
                String quality;
                // The thresholds are inclusive: -60 and above is good, -61 to -80 is weak, and
                // anything below -80 gets the poorest label.
                if (signalStrength >= -60) {
                    quality = AccessorySettingsFragment.this.getString(R.string.str_settings_signal_strength_good);
                } else if (signalStrength >= -80) {
                    quality = AccessorySettingsFragment.this.getString(R.string.str_settings_signal_strength_weak);
                } else {
                    quality = AccessorySettingsFragment.this.getString(R.string.str_settings_signal_strength_sucks);
                }

                // A reading of -72 gives the weak label followed by "(-72.0 ", a resolved unit
                // string and ")"; String.format uses the device's default locale here, so the
                // decimal separator can vary.
                String rssiString = String.format("%s (%.1f %s)", quality, rssi, StringResolver.resolve("88f3"));

                // Unlike battery updates, this writes the subtitle directly without checking
                // gateway readiness.
                AccessorySettingsFragment.this.smartMeterRssiItem.setSubtitleTextView(rssiString);
            }
        }
    };

    /**
     * Battery level is the only environment reading shown, using the same number-plus-suffix text
     * as the Pixi listeners.
     */
    private final INDOmronEnvDataListener omronEnvListener = new INDOmronEnvDataListener() {
        @Override
        public void onErrorStatusUpdated(NDOmronEnvSensor accessory, int errors) {

        }

        @Override
        public void onBatteryLevelChanged(NDOmronEnvSensor accessory, int batteryLevel) {
            if (AccessorySettingsFragment.this.isAdded()) {
                String batteryLevelStr = batteryLevel + StringResolver.resolve("68");
                AccessorySettingsFragment.this.setBatteryText(batteryLevelStr);
            }
        }

        @Override
        public void onTemperatureUpdated(NDOmronEnvSensor accessory, double temperature) {

        }

        @Override
        public void onHumidityUpdated(NDOmronEnvSensor accessory, double humidity) {

        }

        @Override
        public void onAmbientLightUpdated(NDOmronEnvSensor accessory, int light) {

        }

        @Override
        public void onSoundNoiseUpdated(NDOmronEnvSensor accessory, double soundNoise) {

        }

        @Override
        public void onUVIndexUpdated(NDOmronEnvSensor accessory, double uvIndex) {

        }

        @Override
        public void onAtmosphericPressureUpdated(NDOmronEnvSensor accessory, double pressure) {

        }

        @Override
        public void onDiscomfortIndexUpdated(NDOmronEnvSensor accessory, double index) {

        }

        @Override
        public void onHeatstrokeRiskUpdated(NDOmronEnvSensor accessory, double heatstrokeRisk) {

        }
    };


    /**
     * This only hides rows; passing false changes nothing, so a row hidden once stays hidden until
     * the view is rebuilt.
     */
    private void hideAccessoryViews(boolean isHide){
        if(isHide){
            for(View v: accessoryViews){
                v.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shared readiness check used for enabling rows, handling clicks and showing battery text. It
     * returns false when there is no gateway or its availability is not READY_TO_USE. Past that
     * point, passing true skips the accessory check and passing false returns accessoryConnected.
     * Removal passes true; the name, energy plan and battery display pass false.
     */
    private boolean isGatewayReady(boolean isOfflineAvailable) {
        boolean value = false;
        if (getGateway() == null) {
            AppLog.debug("NDAccessorySettings", "gateway is null, return false.");
        } else {
            if (getGateway().getAvailability() != NDGateway.Availability.READY_TO_USE) {
                AppLog.debug("NDAccessorySettings", "gateway is not Ready To Use, return false.");
            } else {
                if (isOfflineAvailable){
                    AppLog.debug("NDAccessorySettings", "doesn't need check accessory connection status, return true.");
                    value = true;
                }else {
                    AppLog.debug("NDAccessorySettings", "return accessory connection status: " + accessoryConnected);

                    if (accessoryConnected) {
                        value = true;
                    } else {
                        value = false;
                    }
                }

            }
        }
        return value;
    }

    /**
     * Battery text is dropped, not queued, while the fragment is detached or the gateway or
     * accessory is not ready, so the row keeps its previous subtitle.
     */
    private void setBatteryText(String batteryTxt) {
        if (isAdded()) {
            if (this.isGatewayReady(false)) {
                this.batteryLevelItem.setSubtitleTextView(batteryTxt);
            }
        }
    }

    /**
     * Dispatches on the concrete accessory type because each type takes its own listener
     * interface; an accessory of none of these types gets no listener.
     */
    private void registerSensorListener() {
        if (accessory instanceof NDBeep) {
            ((NDBeep) accessory).addSensorDataListener(beepListener);
        }  else if (accessory instanceof NDThermoPixi) {
            ((NDThermoPixi) accessory).addSensorDataListener(thermoPixiListener);
        } else if (accessory instanceof NDMotionPixi) {
            ((NDMotionPixi) accessory).addSensorDataListener(motionPixiListener);
        } else if (accessory instanceof NDSmartMeter) {
            ((NDSmartMeter) accessory).addSensorDataListener(smartMeterListener);
        }  else if (accessory instanceof NDOmronEnvSensor) {
            ((NDOmronEnvSensor) accessory).addSensorDataListener(omronEnvListener);
        }
    }

    /**
     * Looks up the gateway and accessory again through GatewayManager by id, and stops silently if
     * either is missing. It goes ahead only when the offline-tolerant ready check passes,
     * isGatewayAvailable() returns false and the add/remove permission check passes; the result
     * callback does nothing on success or failure.
     */
    private void unpairAccessory() {
        if (isGatewayReady(true)) {
            if (!isGatewayAvailable()) {
                if (PermissionChecker.checkPermission(getActivity(), gatewayId, PermissionChecker.Feature.ADD_REMOVE_DEVICE)) {
                    GatewayManager manager = GatewayManager.getInstance(getContext());
                    NDGateway gateway = manager.getNDGateway(this.gatewayId);
                    if (gateway != null) {
                        NDAccessory accessory = gateway.getAccessory(this.accessoryId);
                        if (accessory != null) {
                            gateway.unpairAccessory(accessory, new NDGateway.INDGatewayResultCallback<Void>() {
                                @Override
                                public void onSuccess(NDGateway gateway, Void aVoid) {
                                }

                                @Override
                                public void onFailure(NDGateway gateway, Throwable t) {
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    /**
     * Mirrors registerSensorListener so that the same listener instance is removed; the null check
     * covers destruction before an accessory was set.
     */
    private void unregisterSensorListener() {
        if (accessory != null) {
            if (accessory instanceof NDBeep) {
                ((NDBeep) accessory).removeSensorDataListener(beepListener);
            }  else if (accessory instanceof NDThermoPixi) {
                ((NDThermoPixi) accessory).removeSensorDataListener(thermoPixiListener);
            } else if (accessory instanceof NDMotionPixi) {
                ((NDMotionPixi) accessory).removeSensorDataListener(motionPixiListener);
            } else if (accessory instanceof NDSmartMeter) {
                ((NDSmartMeter) accessory).removeSensorDataListener(smartMeterListener);
            } else if (accessory instanceof NDOmronEnvSensor) {
                ((NDOmronEnvSensor) accessory).removeSensorDataListener(omronEnvListener);
            }
        }
    }

    /**
     * Recomputes every row's enabled state from scratch, so it can run after any state change.
     * Without a ready gateway and a connected accessory, the name, energy plan, battery and signal
     * rows are disabled. With them, battery and signal are enabled, and name and energy plan also
     * need the accessory-setting permission.
     */
    private void updateItemsEnabled() {

        if (!isGatewayReady(false)) {
            this.nameSettingsItem.setEnable(false);
            this.energyProgramItem.setEnable(false);
            this.batteryLevelItem.setEnable(false);
            this.smartMeterRssiItem.setEnable(false);
        } else {
            this.batteryLevelItem.setEnable(true);
            this.smartMeterRssiItem.setEnable(true);
            if (PermissionChecker.hasPermission(getContext(), gatewayId, PermissionChecker.Feature.ACCESSORY_SETTING, false)) {
                this.nameSettingsItem.setEnable(true);
                this.energyProgramItem.setEnable(true);
            } else {
                this.nameSettingsItem.setEnable(false);
                this.energyProgramItem.setEnable(false);
            }
        }
        // Removal uses the offline-tolerant check and is also disabled while the gateway is
        // remote.
        if (isGatewayReady(true)) {
            // The gateway is cast to GenericNDGateway here; isRemote is read through the
            // NDBaseGateway type.
            NDBaseGateway gateway = (GenericNDGateway) getGateway();
            this.removeItem.setEnable(!gateway.isRemote());
        } else {
            this.removeItem.setEnable(false);
        }
    }

    @Override
    public void onGatewayNotConnected() {
        // A lost connection is handled like unavailability, by rerunning the enable logic.
        this.onGatewayNotAvailable();
    }

    @Override
    protected void bindViews(View view) {
        // Each row gets its title here; arrows are turned off for the read-only battery and signal
        // rows and turned on for removal.
        this.nameSettingsItem = view.findViewById(R.id.nd_accessory_name_settings);
        this.nameSettingsItem.setTitleTextView(R.string.str_settings_system_setting);
        this.batteryLevelItem = view.findViewById(R.id.nd_accessory_battery_level);
        this.batteryLevelItem.setTitleTextView(R.string.str_general_battery_level);
        this.batteryLevelItem.setArrowVisible(false);
        this.energyProgramItem = view.findViewById(R.id.nd_accessory_energy_program);
        this.energyProgramItem.setTitleTextView(R.string.str_settings_energy_plan);
        this.smartMeterRssiItem = view.findViewById(R.id.nd_accessory_smart_meter_rssi);
        this.smartMeterRssiItem.setTitleTextView(R.string.str_settings_meter_signal_strength);
        this.smartMeterRssiItem.setArrowVisible(false);
        this.removeItem = view.findViewById(R.id.nd_accessory_remove);
        this.removeItem.setTitleTextView(R.string.str_settings_remove_device);
        this.removeItem.setArrowVisible(true);
        // Only these three rows get the fragment as their click listener, so the battery and
        // signal rows stay display-only.
        this.nameSettingsItem.setOnClickListener(this);
        this.energyProgramItem.setOnClickListener(this);
        this.removeItem.setOnClickListener(this);

        // Name and remove rows are always in the hideable set; the energy plan row joins it only
        // for the two meter-like models below.
        accessoryViews.add(this.nameSettingsItem);
        accessoryViews.add(this.removeItem);

        // The model string decides visibility. SmartMeter keeps energy plan and signal but hides
        // battery, PWDBoard keeps only energy plan, and any other model hides energy plan and
        // signal. The second check hides battery for four more models.
        try {
            if (this.getAccessoryInfo().getModel().equals("SmartMeter") || this.getAccessoryInfo().getModel().equals("PWDBoard")) {
                accessoryViews.add(this.energyProgramItem);
                this.batteryLevelItem.setVisibility(View.GONE);
                if(this.getAccessoryInfo().getModel().equals("PWDBoard")){
                    this.smartMeterRssiItem.setVisibility(View.GONE);
                }
            } else {
                this.energyProgramItem.setVisibility(View.GONE);
                this.smartMeterRssiItem.setVisibility(View.GONE);
            }

            if(this.getAccessoryInfo().getModel().equals("2JCIE-BU01") ||
                    this.getAccessoryInfo().getModel().equals("SolarPW")||
                    this.getAccessoryInfo().getModel().equals("ElecWaterHeater") ||
                    this.getAccessoryInfo().getModel().equals("StgBattery")){
                this.batteryLevelItem.setVisibility(View.GONE);
            }

        } catch (AccessoryInfoException e) {
            // If the accessory info cannot be read, the stack trace is printed and the rows keep
            // their layout visibility.
            e.printStackTrace();
        }

        // Filled with the linked gateway's name later, in onActivityCreated.
        associatedTextView = view.findViewById(R.id.textview_associated);
    }

    @Override
    public void onGatewayNotAvailable() {
        this.updateItemsEnabled();
    }

    @Override
    public void onGatewayReady() {
        this.updateItemsEnabled();
    }

    @Override
    void setNameEditable(boolean canEdit) {
        // The incoming flag is stored as the accessory connection state, and enable states are
        // then recomputed with it.
        this.accessoryConnected = canEdit;
        this.updateItemsEnabled();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Context context = this.getContext();
        if (context instanceof DeviceSettingsListener) {
            this.navigator = (DeviceSettingsListener) context;
        }
        // The linked-gateway label is set only when the gateway field is already known; otherwise
        // the layout text stays.
        if(gateway != null){
            associatedTextView.setText(String.format(this.getString(R.string.str_dashboard_card_linked_gateway), gateway.getDisplayName()));
        }
    }

    @Override
    public void onClick(View v) {
        // Handles both the settings rows and the bottom sheet buttons, because
        // createDeleteBottomSheet registers this fragment as the buttons' listener.
        switch (v.getId()) {
            case R.id.bottom_sheet_cancel_textview:
                deleteBottomSheet.dismiss();
                break;
            case R.id.bottom_sheet_remove_textview:
                unpairAccessory();
                break;
            case R.id.nd_accessory_energy_program:
                // Hands the host a route name with no payload; both the ready check and the
                // permission check must pass, otherwise the tap does nothing.
                if (this.isGatewayReady(false)) {
                    if (PermissionChecker.hasPermission(getActivity(), gatewayId, PermissionChecker.Feature.ELE_PLAN_SETTING, false)) {
                        this.navigator.onDataReceived("AccessoryEnergyProgram", null);
                    }
                }
                break;
            case R.id.nd_accessory_name_settings:
                if (this.isGatewayReady(false)) {
                    if (PermissionChecker.hasPermission(getActivity(), gatewayId, PermissionChecker.Feature.CHANGE_ACCESSORY_NAME, false)) {
                        this.navigator.onDataReceived("AccessoryNameSettings", null);
                    }
                }
                break;
            case R.id.nd_accessory_remove:
                // Removal tolerates an offline accessory, so it uses the true variant of the ready
                // check.
                if (this.isGatewayReady(true)) {
                    if (PermissionChecker.hasPermission(this.getActivity(), this.gatewayId, PermissionChecker.Feature.ADD_REMOVE_DEVICE, false)) {

                        // Keeps a single dialog instance for the fragment's lifetime instead of
                        // inflating a new one on each tap.
                        if(deleteBottomSheet == null){
                            deleteBottomSheet = createDeleteBottomSheet(getActivity(), this);
                        }

                        deleteBottomSheet.show();
                    }
                }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with registration in onAccessoryReady, so the accessory stops calling into this
        // fragment once it is destroyed.
        this.unregisterSensorListener();
    }

    @Override
    public void onGatewayInfoUpdated(NDGateway gateway) {
        // Updates for other gateways are ignored; the match is made by gateway ID.
        if (gateway.getID().equals(this.getGateway().getID())) {
            hideAccessoryViews(!PermissionChecker.checkPermission(getContext(), this.gatewayId, PermissionChecker.Feature.ACCESSORY_SETTING));
        }
    }

    @Override
    void onAccessoryReady() {
        // Registration waits for this callback because the accessory field decides which listener
        // type is used.
        this.registerSensorListener();
    }

    /**
     * Inflates the delete layout without a parent and wires both buttons to the given listener;
     * the sheet is cancelable, so it can also be dismissed without either button.
     */
    public BottomSheetDialog createDeleteBottomSheet(Context context, View.OnClickListener listener) {
        BottomSheetDialog bottomSheet = new BottomSheetDialog(context);

        View dialogView = LayoutInflater.from(context).inflate(R.layout.delete_bottom_sheet_view, null);
        bottomSheet.setContentView(dialogView);
        bottomSheet.setCancelable(true);
        TextView sheetRemove = dialogView.findViewById(R.id.bottom_sheet_remove_textview);

        TextView sheetCancel = dialogView.findViewById(R.id.bottom_sheet_cancel_textview);

        sheetRemove.setOnClickListener(listener);
        sheetCancel.setOnClickListener(listener);
        return bottomSheet;
    }

    @Override
    public String getServiceName() {
        // Fixed identifiers returned to the base class for the service name, layout, title and log
        // tag.
        return "NDAccessorySettingsFragment";
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_dashboard_nd_accessory_settings;
    }

    @Override
    public int getTitleResId() {
        return R.string.settings;
    }

    @Override
    protected String getLogTag() {
        return "AccessorySetting";
    }
}
