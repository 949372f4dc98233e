/*
 * Event list for a smart meter. Loading is inherited from CloudEventsFragment, so events come from
 * the cloud API, and this class adds only the factory, the service name and the log tag.
 */
package com.quavofen.ecogenie.ui.notification.events;

import android.os.Bundle;

import com.mirilin.lib.accessory.device.smartmeter.NDSmartMeter;

public class SmartMeterEventsFragment extends CloudEventsFragment<NDSmartMeter> {

    public static SmartMeterEventsFragment newInstance(String accessoryId, String gatewayId) {

        SmartMeterEventsFragment f = new SmartMeterEventsFragment();

        Bundle args = new Bundle();
        args.putString("accessory_id",accessoryId);
        args.putString("gateway_id",gatewayId);
        f.setArguments(args);

        return f;

    }

    @Override
    public String getServiceName() {
        return "SmartMeterEventsFragment";
    }


    @Override
    protected String getLogTag() {
        return "SmartMeterEvents";
    }
}
