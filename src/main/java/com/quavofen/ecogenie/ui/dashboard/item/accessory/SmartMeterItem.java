/*
 * Accessory row typed to NDSmartMeter, so updateFromAccessory takes only smart meter instances;
 * its title comes from title_smart_meter, with the smart meter icon.
 */
package com.quavofen.ecogenie.ui.dashboard.item.accessory;

import android.content.Context;

import com.quavofen.nextenergy.R;
import com.mirilin.lib.accessory.device.smartmeter.NDSmartMeter;

public class SmartMeterItem extends AccessoryItem<NDSmartMeter> {

    public SmartMeterItem(final Context context, final String accessoryId, final String gatewayId) {
        super(context, accessoryId, gatewayId);
    }

    @Override
    public String getTitle() {
        return getContext().getString(R.string.title_smart_meter);
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_device_list_smart_meter;
    }
}
