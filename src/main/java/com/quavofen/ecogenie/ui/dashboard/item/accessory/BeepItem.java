/*
 * Accessory row typed to NDBeep, so updateFromAccessory takes only NDBeep instances; its title
 * comes from a settings friendly-name string and it has its own beep icon.
 */
package com.quavofen.ecogenie.ui.dashboard.item.accessory;

import android.content.Context;

import com.quavofen.nextenergy.R;
import com.mirilin.lib.internal.accessory.device.beep.NDBeep;

public class BeepItem extends AccessoryItem<NDBeep> {
    public BeepItem(final Context context, final String accessoryId, final String gatewayId) {
        super(context, accessoryId, gatewayId);
    }

    @Override
    public String getTitle() {
        return getContext().getString(R.string.str_settings_pixi_htir_friendly_name);
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_device_list_beep;
    }
}
