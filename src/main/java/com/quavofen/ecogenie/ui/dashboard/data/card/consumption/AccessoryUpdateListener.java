/*
 * Defines two callbacks, typed to the accessory, that deliver its status code and its cumulative
 * power reading.
 */
package com.quavofen.ecogenie.ui.dashboard.data.card.consumption;

import com.mirilin.lib.accessory.device.NDAccessory;

public interface AccessoryUpdateListener<T extends NDAccessory>
{
    void onStatusUpdated(T accessory, int status);

    void onCumulativeUpdated(T accessory, double cumulativePower);
}
