/*
 * Connects a SaleEnergyCardData card to board readings. getSensorListener lazily creates one
 * PWDBoardListener. getEnergyDevice falls back to the placeholder board from getBoard whenever
 * getAccessory returns null.
 */
package com.quavofen.ecogenie.ui.dashboard.data.card.pwdboard;

import android.content.Context;

import com.quavofen.ecogenie.ui.dashboard.data.card.consumption.SaleEnergyCardData;
import com.quavofen.ecogenie.ui.dashboard.data.card.listeners.PWDBoardListener;
import com.quavofen.ecogenie.ui.dashboard.data.card.listeners.SensorListenerBase;
import com.mirilin.lib.internal.accessory.device.NDEnergyDevice;
import com.mirilin.lib.internal.accessory.device.limited.pwdboard.NDExtendedPWDBoard;
import com.mirilin.lib.internal.gateway.GenericNDGateway;

public class PWDBoardCardC extends SaleEnergyCardData<PWDBoardCardC, NDExtendedPWDBoard>
{
    /**
     * This field is filled on the first getSensorListener call and kept, so the card uses one
     * listener instance from then on.
     */
    private PWDBoardListener sensorListener;

    /**
     * Supplies the fixed code 14 with the gateway and accessory id to SaleEnergyCardData.
     */
    public PWDBoardCardC(Context context, GenericNDGateway gateway, String accessoryId)
    {
        super(context, 14, gateway, accessoryId);
    }

    protected NDExtendedPWDBoard getBoard()
    {
        // Builds a placeholder board from the accessory and host ids on the first call only; later
        // calls reuse the instance in placeholderAccessory.
        placeholderAccessory = placeholderAccessory == null ? new NDExtendedPWDBoard(getAccessoryId(), getHostId(), "", "", null) : placeholderAccessory;

        return placeholderAccessory;
    }

    @Override
    protected SensorListenerBase<NDExtendedPWDBoard> getSensorListener()
    {
        if (sensorListener == null)
        {
            sensorListener = new PWDBoardListener();
        }

        return sensorListener;
    }

    /**
     * The live accessory from getAccessory is returned when present, and the cast throws
     * ClassCastException if it is not an NDEnergyDevice. A null accessory yields the placeholder
     * instead, so callers always receive a device.
     */
    @Override
    public NDEnergyDevice getEnergyDevice()
    {
        NDEnergyDevice accessory = (NDEnergyDevice) getAccessory();

        if (accessory != null)
        {
            return accessory;
        }

        return getBoard();
    }

    @Override
    public void applyStatus(NDExtendedPWDBoard accessory, int value)
    { }
}
