/*
 * Shows the settings screen for one accessory, whose record is looked up in GatewayManager from
 * the "accessoryId" intent extra. onCreate does that lookup before super.onCreate, and
 * createRootFragment builds the root settings fragment from the record. onDataReceived opens the
 * name editor or the electric plan screen, depending on the tag. updateDisconnectState sets the
 * connection banner, and AccessoryBaseFragment.onAccessoryInfoUpdated calls it with the
 * accessory's connection state.
 */
package com.quavofen.ecogenie.ui.devicesetting.accessory;

import android.os.Bundle;

import app.devicesettings.DeviceSettingsActivity;
import app.devicesettings.DeviceSettingsListener;
import app.gateway.manager.GatewayManager;
import app.log.AppLog;
import app.log.ToastUtil;
import app.model.Accessory;
import app.ui.base.AccessoryFragment;
import app.ui.base.BaseFragment;

import com.quavofen.ecogenie.ui.devicesetting.accessory.settings.AccessoryBaseFragment;
import com.quavofen.ecogenie.ui.devicesetting.accessory.settings.AccessorySettingsFragment;
import com.quavofen.ecogenie.ui.devicesetting.accessory.settings.NameSettingsFragment;
import com.quavofen.ecogenie.ui.devicesetting.layout.ConnectionStatusBanner;
import com.quavofen.ecogenie.ui.electricplan.setting.ElectricPlanSettingFragment;
import com.quavofen.nextenergy.R;
import com.mirilin.lib.accessory.device.NDAccessory;
import com.mirilin.lib.gateway.NDGateway;

public class NDAccessorySettingsActivity extends DeviceSettingsActivity implements DeviceSettingsListener, NDGateway.INDGatewayStatusChangeListener {

    /**
     * Stored accessory record. It can stay null if the lookup by accessoryId finds nothing.
     */
    private Accessory accessoryInfo;

    /**
     * Live device object, set only when the electric plan screen is opened.
     */
    private NDAccessory accessory;
    private String accessoryId;
    private GatewayManager gatewayManager;
    private AccessorySettingsFragment settingsFragment;

    @Override
    public BaseFragment createRootFragment() {
        // AccessoryBaseFragment.newInstance returns null when accessoryInfo is null, because it
        // catches the NullPointerException, so settingsFragment can be null here.
        settingsFragment = AccessoryBaseFragment.newInstance(AccessorySettingsFragment.class, accessoryInfo, null);
        return settingsFragment;
    }

    @Override
    public void onDataReceived(String tag, Bundle data) {

        // Looks the record up again if onCreate found nothing. gatewayManager is fetched here too,
        // because the electric plan branch uses it.
        if (accessoryInfo == null) {
            gatewayManager = GatewayManager.getInstance(this);
            accessoryInfo = gatewayManager.findAccessory(accessoryId);
        }
        // tag must not be null. Tags other than the two handled here do nothing.
        if (tag.equals("AccessoryNameSettings")) {
            showFragment(AccessoryBaseFragment.newInstance(NameSettingsFragment.class, accessoryInfo, null));

        } else if (tag.equals("AccessoryEnergyProgram")) {
            // The live NDAccessory is needed here, not just the stored info. If it is null, the
            // accessory or its gateway is not available right now, so a toast is shown instead.
            NDGateway ndGateway = accessoryInfo != null ? gatewayManager.getNDGateway(accessoryInfo.getHostId()) : null;
            accessory = ndGateway != null ? ndGateway.getAccessory(accessoryInfo.getId()) : null;
            if (accessory != null) {
                AppLog.debug("NDAccessorySettingsActivity::gotoFragment(): " +
                        accessoryInfo.getId() + ": " + accessory.getName() + ": " + accessory.isConnected() );
                showFragment(AccessoryFragment.createWithAccessory(ElectricPlanSettingFragment.class, accessory, null));
            } else {
                ToastUtil.showToast(this, getString(R.string.str_settings_device_disconnected));
            }
        }
    }

    /**
     * With no gateway the banner shows DISCONNECT. A remote gateway leaves the banner unchanged. A
     * local gateway shows ACCESSORY_DISCONNECT when disconnect is true and the banner is not
     * already in that state. In every other case, a repeated disconnect included, the banner is
     * recomputed from the gateway's availability.
     */
    public void updateDisconnectState(boolean disconnect) {
        if (getGateway() != null) {

            if (!getGateway().isRemote()) {
                if (disconnect && getConnectionBanner().getStatus() != ConnectionStatusBanner.ConnectionStatus.ACCESSORY_DISCONNECT) {
                    getConnectionBanner().setStatus(ConnectionStatusBanner.ConnectionStatus.ACCESSORY_DISCONNECT);
                } else {
                    updateForAvailability(getGateway().getAvailability());
                }
            }
        }else {
            getConnectionBanner().setStatus(ConnectionStatusBanner.ConnectionStatus.DISCONNECT);
        }


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        String gatewayId = getIntent().getStringExtra("uuid");
        // Keeps the id so onDataReceived can retry the lookup later.
        accessoryId = getIntent().getStringExtra("accessoryId");
        gatewayManager = GatewayManager.getInstance(this);
        // The record is resolved before super.onCreate so the base class setup already has it.
        // createRootFragment passes this field to AccessoryBaseFragment.newInstance.
        accessoryInfo = gatewayManager.findAccessory(accessoryId);

        super.onCreate(savedInstanceState);
    }

}
