/*
 * Accessory row typed to the imported NDOmronRbtSensor class, so updateFromAccessory takes only
 * that class; its title comes from str_general_omron_rbt, with a matching icon.
 */
package com.quavofen.ecogenie.ui.dashboard.item.accessory;

import android.content.Context;

import com.quavofen.nextenergy.R;
import com.mirilin.lib.accessory.device.omron.NDOmronRbtSensor;

public class OmronRbtItem extends AccessoryItem<NDOmronRbtSensor> {

    public OmronRbtItem(final Context context, final String accessoryId, final String gatewayId) {
        super(context, accessoryId, gatewayId);
    }

    @Override
    public String getTitle() {
        return getContext().getString(R.string.str_general_omron_rbt);
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_device_list_omron_rbt;
    }
}
