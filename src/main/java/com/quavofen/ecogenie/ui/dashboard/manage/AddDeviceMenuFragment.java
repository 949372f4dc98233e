/*
 * Shows a menu of accessory kinds that can be added, and hands each tap to AccessorySetupLauncher
 * with the matching setup type. onViewInflated looks up the ten menu rows and registers this
 * fragment as their one shared click listener. onClick maps the tapped view's id to a SetupType.
 * Each onResume checks again whether any gateway is associated and enables or disables every row
 * except the gateway row, so the menu reflects gateways added or removed while the screen was in
 * the background.
 */
package com.quavofen.ecogenie.ui.dashboard.manage;

import android.view.View;

import app.gateway.manager.GatewayManager;
import app.ui.base.BaseFragment;

import com.quavofen.ecogenie.ui.accessorysetup.AccessorySetupLauncher;
import com.quavofen.ecogenie.ui.dashboard.widget.AddDeviceMenuItemView;
import com.quavofen.nextenergy.R;

public class AddDeviceMenuFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Menu rows bound in onViewInflated; gatewayItem is the only row whose enabled state onResume
     * never touches.
     */
    AddDeviceMenuItemView gatewayItem;
    AddDeviceMenuItemView meterItem;
    AddDeviceMenuItemView pixiItem;
    AddDeviceMenuItemView beepItem;
    AddDeviceMenuItemView omronEnvItem;
    AddDeviceMenuItemView omronRbtItem;
    AddDeviceMenuItemView solarPanelItem;
    AddDeviceMenuItemView storageBatteryItem;
    AddDeviceMenuItemView ecocuteItem;
    AddDeviceMenuItemView pwdBoardItem;

    /**
     * Set on each onResume; true when the associated gateway list holds at least one entry.
     */
    boolean hasGateway = false;

    /**
     * The ids looked up here must match the case labels in onClick, or a tap on that row does
     * nothing.
     */
    @Override
    protected void onViewInflated(View view) {

        gatewayItem = view.findViewById(R.id.fragment_dashboard_manager_add_accessory_menu_gateway);
        meterItem = view.findViewById(R.id.fragment_dashboard_manager_add_accessory_menu_meter);
        pixiItem = view.findViewById(R.id.fragment_dashboard_manager_add_accessory_menu_pixi);
        beepItem = view.findViewById(R.id.fragment_dashboard_manager_add_accessory_menu_beep);
        omronEnvItem = view.findViewById(R.id.fragment_dashboard_manager_add_accessory_menu_omron_env);
        omronRbtItem = view.findViewById(R.id.fragment_dashboard_manager_add_accessory_menu_omron_rbt);
        solarPanelItem = view.findViewById(R.id.fragment_dashboard_manager_add_accessory_menu_solar_panel);
        storageBatteryItem = view.findViewById(R.id.fragment_dashboard_manager_add_accessory_menu_storage_battery);
        ecocuteItem = view.findViewById(R.id.fragment_dashboard_manager_add_accessory_menu_ecocute);
        pwdBoardItem = view.findViewById(R.id.fragment_dashboard_manager_add_accessory_menu_pwd_board);

        gatewayItem.setOnClickListener(this);
        meterItem.setOnClickListener(this);
        pixiItem.setOnClickListener(this);
        beepItem.setOnClickListener(this);
        omronEnvItem.setOnClickListener(this);
        omronRbtItem.setOnClickListener(this);
        solarPanelItem.setOnClickListener(this);
        storageBatteryItem.setOnClickListener(this);
        ecocuteItem.setOnClickListener(this);
        pwdBoardItem.setOnClickListener(this);
    }

    /**
     * Dispatches on the clicked view's id, and an id outside the ten cases falls through the
     * switch with no action. Some setup types differ from the row names: the meter row starts
     * SMART_METER, the solar_panel row starts SOLAR_POWER and the pwd_board row starts PWDBOARD.
     * The gateway case stays reachable with no gateway because onResume never disables that row.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.fragment_dashboard_manager_add_accessory_menu_beep:
                AccessorySetupLauncher.start(getActivity(), AccessorySetupLauncher.SetupType.BEEP);
                break;
            case R.id.fragment_dashboard_manager_add_accessory_menu_ecocute:
                AccessorySetupLauncher.start(getActivity(), AccessorySetupLauncher.SetupType.ECOCUTE);
                break;
            case R.id.fragment_dashboard_manager_add_accessory_menu_gateway:
                AccessorySetupLauncher.start(getActivity(), AccessorySetupLauncher.SetupType.GATEWAY);
                break;
            case R.id.fragment_dashboard_manager_add_accessory_menu_meter:
                AccessorySetupLauncher.start(getActivity(), AccessorySetupLauncher.SetupType.SMART_METER);
                break;
            case R.id.fragment_dashboard_manager_add_accessory_menu_omron_env:
                AccessorySetupLauncher.start(getActivity(), AccessorySetupLauncher.SetupType.OMRON_ENV);
                break;
            case R.id.fragment_dashboard_manager_add_accessory_menu_omron_rbt:
                AccessorySetupLauncher.start(getActivity(), AccessorySetupLauncher.SetupType.OMRON_RBT);
                break;
            case R.id.fragment_dashboard_manager_add_accessory_menu_pixi:
                AccessorySetupLauncher.start(getActivity(), AccessorySetupLauncher.SetupType.PIXI);
                break;
            case R.id.fragment_dashboard_manager_add_accessory_menu_pwd_board:
                AccessorySetupLauncher.start(getActivity(), AccessorySetupLauncher.SetupType.PWDBOARD);
                break;
            case R.id.fragment_dashboard_manager_add_accessory_menu_solar_panel:
                AccessorySetupLauncher.start(getActivity(), AccessorySetupLauncher.SetupType.SOLAR_POWER);
                break;
            case R.id.fragment_dashboard_manager_add_accessory_menu_storage_battery:
                AccessorySetupLauncher.start(getActivity(), AccessorySetupLauncher.SetupType.STORAGE_BATTERY);
                break;
        }
    }

    /**
     * Runs on every return to the foreground, for example after finishing gateway setup launched
     * from this menu. An empty associated list gives hasGateway false and greys out the nine
     * non-gateway rows; one or more entries enables them. It reads the row fields set in
     * onViewInflated, so it depends on that having run first.
     */
    @Override
    public void onResume() {
        super.onResume();
        // every accessory except the gateway itself needs an associated gateway
        hasGateway = GatewayManager.getInstance(getContext()).getAssociatedNDGatewayList().size() > 0;
        meterItem.setEnabled(hasGateway);
        pixiItem.setEnabled(hasGateway);
        beepItem.setEnabled(hasGateway);
        omronEnvItem.setEnabled(hasGateway);
        omronRbtItem.setEnabled(hasGateway);
        solarPanelItem.setEnabled(hasGateway);
        storageBatteryItem.setEnabled(hasGateway);
        ecocuteItem.setEnabled(hasGateway);
        pwdBoardItem.setEnabled(hasGateway);
    }

    @Override
    public String getServiceName() {
        return "Add Accessory Menu";
    }

    /**
     * The inflated layout must contain all ten item ids looked up in onViewInflated.
     */
    @Override
    public int getLayoutResId() {
        return R.layout.fragment_dashboard_manager_add_accessory_menu;
    }

    @Override
    public int getTitleResId() {
        return R.string.add_device;
    }
}
