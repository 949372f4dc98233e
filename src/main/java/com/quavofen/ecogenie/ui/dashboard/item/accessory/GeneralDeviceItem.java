/*
 * Accessory row with a fixed English title that is not localised, drawn with the same icon as
 * ThermoPixiItem; it extends AccessoryItem without a type argument.
 */
package com.quavofen.ecogenie.ui.dashboard.item.accessory;

import android.content.Context;

import com.quavofen.nextenergy.R;

public class GeneralDeviceItem extends AccessoryItem {
    public GeneralDeviceItem(final Context context, final String accessoryId, final String gatewayId) {
        super(context, accessoryId, gatewayId);
    }

    @Override
    public String getTitle() {
        return "general device";
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_device_list_thermo;
    }
}
