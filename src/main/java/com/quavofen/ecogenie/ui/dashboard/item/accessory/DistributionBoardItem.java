/*
 * Accessory row for a distribution board, with its title from str_general_distribution_board. It
 * extends AccessoryItem without a type argument, so updateFromAccessory takes any NDAccessory.
 */
package com.quavofen.ecogenie.ui.dashboard.item.accessory;

import android.content.Context;

import com.quavofen.nextenergy.R;

public class DistributionBoardItem extends AccessoryItem {
    public DistributionBoardItem(final Context context, final String accessoryId, final String gatewayId) {
        super(context, accessoryId, gatewayId);
    }

    @Override
    public String getTitle() {
        return getContext().getString(R.string.str_general_distribution_board);
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_device_list_pwd_board;
    }
}
