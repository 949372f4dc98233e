/*
 * Accessory row typed to NDThermoPixi, so updateFromAccessory takes only that class; its title
 * comes from the thermo_pixi string and its icon is shared with GeneralDeviceItem.
 */
package com.quavofen.ecogenie.ui.dashboard.item.accessory;

import android.content.Context;

import com.quavofen.nextenergy.R;
import com.mirilin.lib.accessory.device.pixi.NDThermoPixi;

public class ThermoPixiItem extends AccessoryItem<NDThermoPixi> {

    public ThermoPixiItem(final Context context, final String accessoryId, final String gatewayId) {
        super(context, accessoryId, gatewayId);
    }

    @Override
    public String getTitle() {
        return getContext().getString(R.string.thermo_pixi);
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_device_list_thermo;
    }

}
