/*
 * Accessory row typed to NDMotionPixi, so updateFromAccessory takes only that class; its title
 * comes from the motion_pixi string and it uses the motion icon.
 */
package com.quavofen.ecogenie.ui.dashboard.item.accessory;

import android.content.Context;

import com.quavofen.nextenergy.R;
import com.mirilin.lib.accessory.device.pixi.NDMotionPixi;

public class MotionPixiItem extends AccessoryItem<NDMotionPixi> {

    public MotionPixiItem(final Context context, final String accessoryId, final String gatewayId) {
        super(context, accessoryId, gatewayId);
    }

    @Override
    public String getTitle() {
        return getContext().getString(R.string.motion_pixi);
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_device_list_motion;
    }
}
