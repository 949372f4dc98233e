/*
 * Accessory row typed to the imported environment sensor class, so updateFromAccessory takes only
 * that class; its title comes from a settings friendly-name string.
 */
package com.quavofen.ecogenie.ui.dashboard.item.accessory;

import android.content.Context;

import com.quavofen.nextenergy.R;
import com.mirilin.lib.accessory.device.omron.NDOmronEnvSensor;

public class OmronEnvItem extends AccessoryItem<NDOmronEnvSensor> {
    public OmronEnvItem(final Context context, final String accessoryId, final String gatewayId) {
        super(context, accessoryId, gatewayId);
    }

    @Override
    public String getTitle() {
        return getContext().getString(R.string.str_settings_omron_env_friendly_name);
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_device_list_omron_env;
    }
}
