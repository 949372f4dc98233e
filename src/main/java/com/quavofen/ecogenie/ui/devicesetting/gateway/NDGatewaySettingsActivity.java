/*
 * Hosts the gateway settings screens, starting from a GatewaySettingsFragment as the root
 * fragment. onDataReceived takes a label string with an optional Bundle and matches it against a
 * fixed set of names. When checkPermission passes for the feature tied to that label, it shows the
 * matching fragment, or for member management it starts a separate activity. Labels that match
 * nothing, and requests that fail the permission check, produce no action in this class.
 */
package com.quavofen.ecogenie.ui.devicesetting.gateway;

import android.content.Intent;
import android.os.Bundle;

import app.core.client.account.sync.ServiceAreaManager;
import app.devicesettings.DeviceSettingsActivity;
import app.devicesettings.DeviceSettingsListener;
import app.gateway.manager.PermissionChecker;
import app.model.ServiceAreaInfo;
import app.ui.base.BaseFragment;

import com.quavofen.ecogenie.ui.devicesetting.gateway.password.ChangeAdminPasswordFragment;
import com.quavofen.ecogenie.ui.devicesetting.gateway.password.CubeResetFragment;
import com.quavofen.ecogenie.ui.devicesetting.gateway.password.DirectLinkSettingsFragment;
import com.quavofen.ecogenie.ui.devicesetting.gateway.password.FirmwareUpdateFragment;
import com.quavofen.ecogenie.ui.devicesetting.gateway.password.GatewaySettingsFragment;
import com.quavofen.ecogenie.ui.devicesetting.gateway.password.SelectWifiFragment;
import com.quavofen.ecogenie.ui.devicesetting.gateway.password.SetWifiPasswordFragment;
import com.quavofen.ecogenie.ui.devicesetting.gateway.password.SettingAddNetworkFragment;
import com.quavofen.ecogenie.ui.devicesetting.gateway.password.SystemSettingsFragment;
import com.quavofen.ecogenie.ui.user.SettingsMemberMgrActivity;
import com.quavofen.nextenergy.R;
import com.mirilin.lib.gateway.NDGateway;

public class NDGatewaySettingsActivity extends DeviceSettingsActivity implements NDGateway.INDGatewayStatusChangeListener, DeviceSettingsListener {

	/**
	 * Set by createRootFragment, so it refers to whichever root fragment was built most recently.
	 */
	GatewaySettingsFragment rootFragment;

	@Override
	public BaseFragment createRootFragment() {
		this.rootFragment = new GatewaySettingsFragment();
		return this.rootFragment;
	}

    @Override
    public int getMenuRes() {
        return R.menu.menu_dashboard;
    }

	@Override
	public void onDataReceived(String dataLabel, Bundle data) {
		// compareTo returning 0 means an exact, case-sensitive match, so "selectwifi" matches no
		// branch. A null dataLabel would throw NullPointerException here.
		if (dataLabel.compareTo("SelectWifi") == 0) {
			if(this.checkPermission(PermissionChecker.Feature2.WIFI_SETTING)) {
				this.showFragment(new SelectWifiFragment());
			}
		} else if (dataLabel.compareTo("SystemSettings") == 0) {
			if(this.checkPermission(PermissionChecker.Feature2.RESET_DEFAULT)) {
				this.showFragment(new SystemSettingsFragment());
			}
		} else if (dataLabel.compareTo("SystemSecurity") == 0) {
			if(this.checkPermission(PermissionChecker.Feature2.CHANGE_PASSWORD)) {
				this.showFragment(new ChangeAdminPasswordFragment());
			}
		} else if (dataLabel.compareTo("SystemDirectLink") == 0) {
			// Unlike the Wi-Fi screens, this screen is gated by the CHANGE_PASSWORD feature, the
			// same one that gates SystemSecurity.
			if(this.checkPermission(PermissionChecker.Feature2.CHANGE_PASSWORD)) {
				this.showFragment(new DirectLinkSettingsFragment());
			}
		} else if (dataLabel.compareTo("FirmwareUpdate") == 0) {
			if(this.checkPermission(PermissionChecker.Feature2.OTA)) {
				this.showFragment(new FirmwareUpdateFragment());
			}
		} else if (dataLabel.compareTo("SystemReset") == 0) {
			if(this.checkPermission(PermissionChecker.Feature2.RESET_DEFAULT)) {
				CubeResetFragment systemResetFrg = new CubeResetFragment();
				// The incoming Bundle is passed through unchanged as the fragment's arguments;
				// this is the only fragment in this method that receives the caller's data
				// directly.
				systemResetFrg.setArguments(data);
				this.showFragment(systemResetFrg);
			}
		} else if (dataLabel.compareTo("MemberManagement") == 0) {
			if(this.checkPermission(PermissionChecker.Feature2.MEMBER)) {
				Intent intent = new Intent(this, SettingsMemberMgrActivity.class);
				Bundle bundle = new Bundle();
				// The service area is looked up by the current gateway's ID. When no area is
				// found, the intent is neither filled nor started, so the tap has no visible
				// effect.
				ServiceAreaInfo servAreaConfig = ServiceAreaManager.getInstance(this).findServiceArea(this.getGateway().getID());
				if (servAreaConfig != null) {
					bundle.putLong("serv_area_id", servAreaConfig.serviceAreaId);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
		} else if (dataLabel.compareTo("SetWifiPassword") == 0) {
			if(this.checkPermission(PermissionChecker.Feature2.WIFI_SETTING)) {
				SetWifiPasswordFragment fragment = new SetWifiPasswordFragment();
				Bundle args = new Bundle();
				// The fragment's title and next-step button text are passed as string resource IDs
				// under fixed keys.
				args.putInt("title_res_id", R.string.enter_wifi_password);
				args.putInt("next_res_id", R.string.str_general_next_step);
				// When data is null, no "scanResult" entry is added, so the fragment receives only
				// the two resource IDs.
				if (data != null) {
					args.putParcelable("scanResult",data.getParcelable("scanResult"));
				}
				fragment.setArguments(args);
				this.showFragment(fragment);
			}
		} else if (dataLabel.compareTo("SetAnotherNetwork") == 0) {
			if(this.checkPermission(PermissionChecker.Feature2.WIFI_SETTING)) {
				SettingAddNetworkFragment frg = new SettingAddNetworkFragment();
				Bundle frgDataBundle = new Bundle();
				// These are the same two keys used for SetWifiPassword but with different strings;
				// the incoming data Bundle is not used here.
				frgDataBundle.putInt("title_res_id", R.string.str_cube_setup_071_title);
				frgDataBundle.putInt("next_res_id", R.string.str_set_cube_wifi_add_other_network);
				frg.setArguments(frgDataBundle);
				this.showFragment(frg);
			}
		}
	}
}
