/*
 * Holds the latest temperature and humidity from one NDBeep sensor as a dashboard card with view
 * type 5. Once attached with a handler, it listens for sensor data; each reading is stored and
 * notifyReset is called, and a battery change only calls notifyReset. The diff methods compare
 * both readings so that list updates notice value changes.
 */
package com.quavofen.ecogenie.ui.dashboard.data.card.device;

import android.content.Context;
import android.os.Handler;

import com.quavofen.ecogenie.widget.paging.ThreadSafeList;
import com.quavofen.ecogenie.ui.dashboard.data.card.BaseCardData;
import com.mirilin.lib.internal.accessory.device.beep.NDBeep;
import com.mirilin.lib.internal.accessory.device.beep.listener.INDBeepDataListener;
import com.mirilin.lib.internal.gateway.GenericNDGateway;

public class BeepSensorCard extends BaseCardData<BeepSensorCard, NDBeep> implements INDBeepDataListener {
    /**
     * Package-private; the diff methods read it directly on both compared cards.
     */
    double temperature;
    double humidity;

    public BeepSensorCard(Context context, GenericNDGateway owner, String accessoryId) {
        super(context, 5, owner, accessoryId);
    }

    @Override
    public Object getChangePayload(BeepSensorCard first, BeepSensorCard second) {
        ThreadSafeList diff = new ThreadSafeList<>();
        diff.add(computeChanges(first, second));

        // Any change in the sensor values replaces the payload with a full update.
        if (first.temperature != second.temperature || first.humidity != second.humidity) {
            diff.clear();
            // Whatever computeChanges returned is dropped, so the payload list holds only 65535.
            diff.add(65535);
        }

        return diff;
    }

    @Override
    public void onBatteryLevelChanged(NDBeep beep, int batteryLevel) {
        // The battery level is not stored; the card is only reset.
        notifyReset();
    }

    @Override
    public void onHumidityUpdated(NDBeep beep, double humidity) {
        this.humidity = humidity;
        notifyReset();
    }

    @Override
    public void onTemperatureUpdated(NDBeep beep, double temperature) {
        this.temperature = temperature;
        notifyReset();
    }

    public double getHumidity() {
        return humidity;
    }

    public double getTemperature() {
        return temperature;
    }

    @Override
    public void onAccessoryAttached(final NDBeep device, Handler handler) {
        // With a null handler no listener is registered, so the readings stay at their defaults.
        if (handler != null) {
            device.addSensorDataListener(this, handler);
        }
    }

    @Override
    public void onAccessoryDetached(final NDBeep device) {
        device.removeSensorDataListener(this);
    }

    @Override
    public boolean areContentsTheSame(BeepSensorCard first, BeepSensorCard second) {
        // Any difference in either reading returns false before superRet is used; otherwise the
        // result is whether getChangePayload returned null.
        boolean superRet = (getChangePayload(first, second) == null);
        if (first.temperature != second.temperature || first.humidity != second.humidity) {
            return false;
        } else {
            return superRet;
        }
    }

    @Override
    public int getViewType() {
        return 5;
    }
}
